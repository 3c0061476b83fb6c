/*
 * Tests search from the display screen against the stub server. A query comes either from the
 * search field with the IME search action or from an ACTION_SEARCH intent delivered to the running
 * display. Several hits open SearchResultActivity with a list; a single hit or a reference id
 * opens a display for that asset; no hit or an empty query only toasts. The second test builds its
 * own server data in a temporary folder, adding a channel whose asset has no layers. It then
 * checks three things: an answer arriving while the display is paused shows no toast, that asset
 * is not opened, and an offline failure opens a display showing the network error view.
 */
package com.bratarel.print4d.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.parser.ChannelParser;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Kept in a field so the second test can stop the server partway through.
     */
    private StubServer server;

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    /**
     * `setText` followed by `onEditorAction` with IME_ACTION_SEARCH acts as pressing the
     * keyboard's search key in the field.
     */
    private static void searchField(Activity display, String word) {
        EditText field = display.findViewById(R.id.et_search);
        field.setText(word);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Delivers the search intent through `onNewIntent` of the display already running, instead of
     * starting a new activity.
     */
    private static void searchIntent(Activity display, String word) {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(display,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, word));
    }

    /**
     * Waits for the opened display's bottom bar to get children before reading the asset id, so
     * the asset has been loaded.
     */
    private static String shownAsset(Activity from) throws Exception {
        DisplayActivity opened = (DisplayActivity) AppHost.follow(from);
        assertTrue(AppHost.await(() -> ((ViewGroup) opened.findViewById(R.id.bottomBar)).getChildCount() > 0));
        return opened.getIntent().getStringExtra("selectedAssetId");
    }

    @Test
    public void searchFromFieldAndIntentOpensListSingleHitReferenceIdOrToast() throws Exception {
        server = AppHost.startServer();
        DisplayActivity display = (DisplayActivity) AppHost.follow(AppHost.launch());

        searchField(display, "Stadt");
        SearchResultActivity results = (SearchResultActivity) AppHost.follow(display);
        assertEquals("Stadt", ((TextView) results.findViewById(R.id.title)).getText().toString());
        ListView list = results.findViewById(R.id.listOfResults);
        // Rows are filled only after the server answers, so the test waits. "Stadt" is expected to
        // match two assets.
        assertTrue(AppHost.await(() -> list.getChildCount() == 2));
        assertEquals("Stadtmagazin Willkommen", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        View row = list.getChildAt(1);
        assertEquals("Altstadt Rundgang", ((TextView) row.findViewById(R.id.title)).getText().toString());
        ImageView preview = row.findViewById(R.id.previewImg);
        // the served preview is 120 px wide, the placeholder 48
        assertTrue(AppHost.await(() -> preview.getDrawable().getIntrinsicWidth() == 120));
        // Clicks the second row (position 1, id 1), which opens asset 1003.
        list.performItemClick(row, 1, 1);
        assertEquals("1003", shownAsset(results));
        results.onBackPressed();
        // The back press result is forwarded to the display by hand. The display must handle it
        // without finishing.
        shadowOf(display).receiveResult(results.getIntent(), shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
        assertFalse(display.isFinishing());

        // "Hafen" has a single hit and opens asset 1002 directly. The reference id "P1002" leads
        // to the same asset.
        searchIntent(display, "Hafen");
        assertEquals("1002", shownAsset(display));
        searchField(display, "P1002");
        assertEquals("1002", shownAsset(display));

        for (String word : new String[]{"Zoo", ""}) {
            // The toast shadow is reset on each pass so the wait sees a new toast, not the one
            // from the previous word. The empty query is handled like a miss.
            ShadowToast.reset();
            searchIntent(display, word);
            assertTrue(AppHost.await(() -> ShadowToast.getLatestToast() != null));
            assertEquals(display.getString(R.string.no_tracking_result), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(display).getNextStartedActivity());
        }
    }

    @Test
    public void searchAnswersAreDroppedWhenPausedChannelsWithoutLayersAndOfflineFailuresHandled() throws Exception {
        // The data folder holds the stub's server.json plus channel "leer", whose only asset 2001
        // (reference L2001) has empty layer and group lists.
        File data = temp.newFolder("data");
        Files.copy(Paths.get("stubs/server/data/server.json"), data.toPath().resolve("server.json"));
        Files.write(Files.createDirectory(data.toPath().resolve("channels")).resolve("leer.json"), ("{\"id\":\"leer\",\"title\":\"Leer\","
                + "\"layers\":[],\"assets\":[{\"id\":\"2001\",\"referenceId\":\"L2001\",\"title\":\"Ohne Ebenen\",\"layerIds\":[],\"layerGroups\":[]}]}")
                .getBytes(StandardCharsets.UTF_8));
        server = AppHost.startServer(data);
        String channel = new String(Files.readAllBytes(Paths.get("stubs/server/data/channels/stadtmagazin.json")), StandardCharsets.UTF_8);
        // The display is built directly from the parsed stadtmagazin channel with asset 1001
        // selected. An ActivityController is used so the test can pause and resume it.
        ActivityController<DisplayActivity> controller = Robolectric.buildActivity(DisplayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class).putExtra("selectedAssetId", "1001")
                        .putExtra("data", ChannelParser.parseChannel(new JSONObject(channel).put("selectedAssetId", "1001").toString()))).setup();
        DisplayActivity display = controller.get();

        searchField(display, "Zoo");
        controller.pause();
        AtomicBoolean queuedBehind = new AtomicBoolean();
        // The test treats the callback of a second "Zoo" search as the point by which the first
        // answer has arrived. No toast may have appeared while the display was paused.
        ManagerProvider.getAssetInfoManager().searchByQuery("Zoo", (success, result) -> queuedBehind.set(true));
        assertTrue(AppHost.await(queuedBehind::get));
        assertNull(ShadowToast.getLatestToast());
        controller.resume();

        // Searching the reference of the layerless asset must toast and start no activity.
        searchField(display, "L2001");
        assertTrue(AppHost.await(() -> ShadowToast.getLatestToast() != null));
        assertNull(shadowOf(display).getNextStartedActivity());

        // With the server stopped and no active network, the search fails. The display then starts
        // another display that shows the network error view.
        server.stop();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        searchField(display, "Zoo");
        DisplayActivity error = (DisplayActivity) AppHost.follow(display);
        assertTrue(error.findViewById(R.id.view_network_error).isShown());
    }
}
