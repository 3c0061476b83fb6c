/*
 * Checks that a channel fetched for the start asset is kept as cache/assets/1001.json. Once the
 * StubServer is stopped, reopening the start page must build the same title and bottom tabs from
 * that copy.
 */
package com.bratarel.print4d.android.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelCacheTest {

    private StubServer server;

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    /** The title and the labels of the bottom tabs. */
    private static String screen(Activity display) {
        StringBuilder out = new StringBuilder(((TextView) display.findViewById(R.id.title)).getText());
        ViewGroup bar = display.findViewById(R.id.bottomBar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            out.append(' ').append(((TextView) bar.getChildAt(i)).getText());
        }
        return out.toString();
    }

    @Test
    public void channelFetchedByAssetIdIsKeptAndOpensFromTheCopyWithTheServerDown() throws Exception {
        server = AppHost.startServer();
        Activity display = AppHost.follow(AppHost.launch());
        File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache/assets/1001.json");
        // The file can exist before its write is done, so the wait also requires a closing brace;
        // the JSON parse then never sees a partial file.
        assertTrue(AppHost.await(() -> copy.exists() && new String(Files.readAllBytes(copy.toPath())).trim().endsWith("}")));
        assertEquals("stadtmagazin", new JSONObject(new String(Files.readAllBytes(copy.toPath()))).getString("id"));

        server.stop();
        // Opens the start page again through the side-menu entry tagged START, while no server
        // answers.
        display.findViewById(R.id.side_menu_content).findViewWithTag("START").performClick();
        Activity offline = AppHost.follow(display);
        // Waits until the offline screen matches the online one, then pins the exact labels.
        assertTrue(AppHost.await(() -> screen(offline).equals(screen(display))));
        assertEquals("Stadtmagazin Willkommen Start Info Contact Gallery Events Promotions More", screen(offline));
    }
}
