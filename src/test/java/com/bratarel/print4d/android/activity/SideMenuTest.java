/*
 * Tests the display screen's side menu. The toolbar's side_menu item opens and closes the drawer
 * at the END edge, and each item, found by its view tag, must launch or show its target. The HOME
 * item is followed through two result hand-offs back to the launcher activity. WithoutVideo
 * overrides resources so the video string is empty. This lets the second test check that the video
 * item and the divider before it are hidden while every other item stays visible.
 */
package com.bratarel.print4d.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.fragments.WebviewFragment;
import com.bratarel.print4d.android.parser.ChannelParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    /**
     * Items are looked up by view tag inside side_menu_content, not by id.
     */
    private static void item(Activity display, String tag) {
        display.findViewById(R.id.side_menu_content).findViewWithTag(tag).performClick();
    }

    /**
     * `getNextStartedActivity` removes the intent it returns, so successive calls walk through
     * started activities in order.
     */
    private static Intent started(Activity display) {
        return shadowOf(display).getNextStartedActivity();
    }

    @Test
    public void buttonTogglesTheDrawerAndEachItemDoesItsJob() throws Exception {
        AppHost.startServer();
        Activity main = AppHost.launch();
        DisplayActivity display = (DisplayActivity) AppHost.follow(main);
        DrawerLayout drawer = display.findViewById(R.id.drawer_layout);
        MenuItem button = ((Toolbar) display.findViewById(R.id.toolbar)).getMenu().findItem(R.id.side_menu);
        // The drawer state is read only after AppHost.awaitDrawn lets the display draw. The same
        // item closes the drawer again when pressed a second time.
        assertTrue(display.onOptionsItemSelected(button));
        assertTrue(AppHost.awaitDrawn(display, () -> drawer.isDrawerOpen(Gravity.END)));
        display.onOptionsItemSelected(button);
        assertTrue(AppHost.awaitDrawn(display, () -> !drawer.isDrawerOpen(Gravity.END)));

        display.onOptionsItemSelected(button);
        assertTrue(AppHost.awaitDrawn(display, () -> drawer.isDrawerOpen(Gravity.END)));
        item(display, "BOOKMARKS");
        // Opening bookmarks also closes the drawer, as the next check shows.
        assertEquals(BookmarksActivity.class.getName(), started(display).getComponent().getClassName());
        assertTrue(AppHost.awaitDrawn(display, () -> !drawer.isDrawerOpen(Gravity.END)));

        item(display, "VIDEO");
        // Before the package is installed, VIDEO starts an intent carrying the embed URL as data.
        // Afterwards it starts YoutubeActivity with only the video id as an extra.
        assertEquals("http://www.youtube.com/embed/M7lc1UVf-VE", started(display).getDataString());
        AppHost.installPackage("com.google.android.youtube");
        item(display, "VIDEO");
        Intent player = started(display);
        assertEquals(YoutubeActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("M7lc1UVf-VE", player.getStringExtra("YoutubeActivity.EXTRA_VIDEO_ID"));

        item(display, "SCANNER");
        // Camera permission is not granted in this test, so SCANNER first starts the system
        // permission request, which names CAMERA.
        assertEquals(Manifest.permission.CAMERA, started(display).getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);

        item(display, "INFO");
        Activity info = AppHost.follow(display);
        // INFO opens a help activity whose web view loads the bundled help page.
        assertEquals("file:///android_asset/help/help.html",
                shadowOf((WebView) info.findViewById(R.id.helpWebView)).getLastLoadedUrl());

        String basket = "http://localhost:8080/pages/basket.html";
        // BASKET opens no activity. It shows a visible WebviewFragment tagged with the basket URL,
        // which that fragment's web view loads, and sets the title to "Basket".
        item(display, "BASKET");
        Fragment layer = display.getSupportFragmentManager().findFragmentByTag(basket);
        assertTrue(layer instanceof WebviewFragment && layer.isVisible());
        assertEquals(basket, shadowOf((WebView) layer.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Basket", ((TextView) display.findViewById(R.id.title)).getText().toString());

        item(display, "START");
        // START opens a new display for the start asset 1001.
        DisplayActivity start = (DisplayActivity) AppHost.follow(display);
        assertEquals("1001", start.getIntent().getStringExtra("selectedAssetId"));

        item(start, "HOME");
        // HOME finishes the display it is chosen on. Each result is forwarded by hand, which makes
        // the previous display finish too, until main opens a fresh display for 1001.
        assertTrue(start.isFinishing());
        shadowOf(display).receiveResult(start.getIntent(), shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
        assertTrue(display.isFinishing());
        shadowOf(main).receiveResult(display.getIntent(), shadowOf(display).getResultCode(), shadowOf(display).getResultIntent());
        DisplayActivity home = (DisplayActivity) AppHost.follow(main);
        assertEquals("1001", home.getIntent().getStringExtra("selectedAssetId"));
    }

    /** The asset screen as a build whose menu_item_video is empty would show it. */
    public static class WithoutVideo extends DisplayActivity {
        /**
         * Created once and cached, so every call returns the same Resources object.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                // The anonymous Resources returns an empty text only for menu_item_video and
                // defers all other ids to the normal lookup.
                resources = new Resources(getClassLoader()) {
                    @Override
                    public CharSequence getText(int id) {
                        return id == R.string.menu_item_video ? "" : super.getText(id);
                    }
                };
                // Sharing the underlying implementation makes every other resource lookup resolve
                // as it would on the normal Resources.
                resources.setImpl(super.getResources().getImpl());
            }
            return resources;
        }
    }

    @Test
    public void itemWithEmptyValueIsHiddenWithTheDividerBeforeIt() throws Exception {
        JSONObject channel = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/channels/stadtmagazin.json")),
                StandardCharsets.UTF_8)).put("selectedAssetId", "1001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WithoutVideo.class)
                .putExtra("data", ChannelParser.parseChannel(channel.toString())).putExtra("selectedAssetId", "1001");
        // Built straight from the stadtmagazin channel data; no server is needed.
        ViewGroup menu = Robolectric.buildActivity(WithoutVideo.class, intent).setup().get().findViewById(R.id.side_menu_content);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            // Each child adds a space, then "-" if it is not visible, then its tag, or "|" when it
            // has none. In the expected string, "SEARCH -| -VIDEO" means the untagged divider
            // before VIDEO and VIDEO itself are hidden.
            shown.append(child.getVisibility() == View.VISIBLE ? " " : " -").append(child.getTag() == null ? "|" : child.getTag());
        }
        assertEquals("START | HOME | SEARCH -| -VIDEO | SCANNER | BOOKMARKS | INFO | BASKET", shown.toString().trim());
    }
}
