package com.bratarel.print4d.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.fragments.InfoFragment;
import com.bratarel.print4d.android.fragments.PromoListFragment;
import com.bratarel.print4d.android.parser.ChannelParser;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DisplayActivityTest {

    /**
     * AppHost builds this rule and it wraps every test. The tests that call AppHost.startServer
     * never stop the server themselves.
     */
    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    /** Each child of the bar as label, "-" when hidden, "*" when selected, "!" when it has no icon. */
    private static String tabs(ViewGroup bar) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Every child is cast to TextView, so any other kind of child in the bar makes this
            // throw ClassCastException.
            TextView tab = (TextView) bar.getChildAt(i);
            // Visible tabs get a leading space and hidden ones " -"; index 1 of the compound
            // drawables is the top icon. For example, a selected visible Start followed by a
            // hidden Events reads "*Start -Events".
            out.append(tab.getVisibility() == View.VISIBLE ? " " : " -").append(tab.isSelected() ? "*" : "")
                    .append(tab.getText()).append(tab.getCompoundDrawables()[1] != null ? "" : "!");
        }
        // Trimming removes the leading space of the first visible tab, so the string starts with
        // its marker or label.
        return out.toString().trim();
    }

    /**
     * Opens a dialog and returns its row container. The lookup by tag throws NullPointerException
     * if no dialog fragment with that tag was added after the click and the await.
     */
    private static ViewGroup dialogRows(DisplayActivity display, View opener, String dialogTag, int rowsId) throws Exception {
        opener.performClick();
        AppHost.await(() -> true);
        ViewGroup rows = ((DialogFragment) display.getSupportFragmentManager()
                .findFragmentByTag(dialogTag)).getView().findViewById(rowsId);
        // The dialog is looked up before its rows exist, so this waits until at least one row is
        // present instead of returning an empty list.
        AppHost.await(() -> rows.getChildCount() > 0);
        return rows;
    }

    private static ViewGroup regions(DisplayActivity display) throws Exception {
        // The region dialog is opened by tapping the title view, not a tab.
        return dialogRows(display, display.findViewById(R.id.title), "RegionSelectionDialog", R.id.list_view);
    }

    private static void click(View row) throws Exception {
        // Every click in these tests is followed by an await with an always-true condition before
        // the next view lookup.
        row.performClick();
        AppHost.await(() -> true);
    }

    @Test
    public void tabsMoreDialogTitleAndTopNavigationOpenAssetsAndBackReturns() throws Exception {
        AppHost.startServer();
        Activity main = AppHost.launch();
        DisplayActivity first = (DisplayActivity) AppHost.follow(main);
        ViewGroup bar = first.findViewById(R.id.bottomBar);
        TextView title = first.findViewById(R.id.title);
        FragmentManager fm = first.getSupportFragmentManager();
        assertTrue(AppHost.await(() -> bar.getChildCount() > 0));
        // Seven tabs with icons, Start selected and Events and Promotions hidden; index 6 is More,
        // which the test taps below.
        assertEquals("*Start Info Contact Gallery -Events -Promotions More", tabs(bar));

        // The web fragment's tag is the asset id followed by "-web".
        Fragment web = fm.findFragmentByTag("1001-web");
        WebView webView = web.getView().findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // settitle takes the URL-decoded title parameter and puts it into the title view.
        client.shouldOverrideUrlLoading(webView, "bratarel://settitle?title=Stadtmagazin%20Willkommen");
        assertEquals("Stadtmagazin Willkommen", title.getText().toString());
        // The JSON is URL-encoded into the data parameter; its "t" becomes the title, and its "i"
        // items feed the region dialog opened later.
        client.shouldOverrideUrlLoading(webView, "bratarel://settopnavigationitems?data=" + URLEncoder.encode(
                "{\"t\":\"Stadtmagazin\",\"i\":[{\"t\":\"Start\",\"a\":\"1001\",\"r\":\"1\"},{\"t\":\"Hafenrundfahrt\",\"a\":\"1002\"}]}", "UTF-8"));
        assertEquals("Stadtmagazin", title.getText().toString());

        // More opens LayerGroupsDialog, which here holds two rows.
        ViewGroup groups = dialogRows(first, bar.getChildAt(6), "LayerGroupsDialog", R.id.dialog_layers_content);
        assertEquals(2, groups.getChildCount());
        // The second row shows the hidden Promotions tab. Both it and More are then marked
        // selected, and the title goes back to the settitle text.
        click(groups.getChildAt(1));
        assertEquals("Start Info Contact Gallery -Events -*Promotions *More", tabs(bar));
        Fragment promo = fm.findFragmentByTag(PromoListFragment.TAG);
        assertTrue(promo.isVisible());
        assertEquals("Stadtmagazin Willkommen", title.getText().toString());

        // Back on Start, the same fragment instances are kept. The promo list is detached, not
        // removed, and the navigation title returns.
        click(bar.getChildAt(0));
        assertSame(web, fm.findFragmentByTag("1001-web"));
        assertSame(promo, fm.findFragmentByTag(PromoListFragment.TAG));
        assertTrue(web.isVisible() && promo.isDetached());
        assertEquals("Stadtmagazin", title.getText().toString());

        // The second region row, asset 1002, opens a new DisplayActivity whose bar holds just two
        // tabs.
        click(regions(first).getChildAt(1));
        DisplayActivity second = (DisplayActivity) AppHost.follow(first);
        assertEquals("*Hafen Info", tabs(second.findViewById(R.id.bottomBar)));
        assertEquals("Hafenrundfahrt", ((TextView) second.findViewById(R.id.title)).getText().toString());
        // Back finishes the second screen, and forwarding its result leaves the first screen open.
        second.onBackPressed();
        assertTrue(second.isFinishing());
        shadowOf(first).receiveResult(second.getIntent(), shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        assertFalse(first.isFinishing());

        // The first region row, which has "r" set to "1", finishes the first screen. Main then
        // receives its result and opens a fresh screen that rebuilds all seven tabs.
        click(regions(first).getChildAt(0));
        assertTrue(first.isFinishing());
        shadowOf(main).receiveResult(first.getIntent(), shadowOf(first).getResultCode(), shadowOf(first).getResultIntent());
        DisplayActivity reloaded = (DisplayActivity) AppHost.follow(main);
        assertTrue(AppHost.await(() -> ((ViewGroup) reloaded.findViewById(R.id.bottomBar)).getChildCount() == 7));
    }

    @Test
    public void topNavigationSkipsEntriesWithoutTitleOrAssetAndMarksRootItems() throws Exception {
        // This test needs no server: the channel comes from the stub data file with a selected
        // asset of 1003, and it is parsed straight into the start intent.
        JSONObject channel = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/channels/stadtmagazin.json")),
                StandardCharsets.UTF_8)).put("selectedAssetId", "1003");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class)
                .putExtra("data", ChannelParser.parseChannel(channel.toString())).putExtra("selectedAssetId", "1003");
        DisplayActivity display = Robolectric.buildActivity(DisplayActivity.class, intent).setup().get();
        TextView title = display.findViewById(R.id.title);

        // Of the four items, only Start and Hafen have both "t" and "a"; the item without "a" and
        // the one without "t" are dropped, so the dialog shows two rows.
        display.parseAndShowTopNavigation("{\"t\":\"Regionen\",\"i\":[{\"t\":\"Start\",\"a\":\"1001\",\"r\":\"1\"},"
                + "{\"t\":\"Ohne Asset\"},{\"a\":\"1002\"},{\"t\":\"Hafen\",\"a\":\"1002\",\"r\":\"0\"}]}");
        // This message has no "i" list, and the assertion that follows shows that the title set by
        // the previous call stays in place.
        display.parseAndShowTopNavigation("{\"t\":\"Ohne Liste\"}");
        assertEquals("Regionen", title.getText().toString());
        ViewGroup rows = regions(display);
        assertEquals(2, rows.getChildCount());
        assertEquals("Hafen", ((TextView) rows.getChildAt(1)).getText().toString());
        // Hafen has "r" set to "0", so choosing it keeps this screen open.
        click(rows.getChildAt(1));
        assertFalse(display.isFinishing());

        // Start has "r" set to "1", so the screen finishes with result code 1 and its asset 1001
        // under "main load asset".
        click(regions(display).getChildAt(0));
        assertTrue(display.isFinishing());
        assertEquals(1, shadowOf(display).getResultCode());
        assertEquals("1001", shadowOf(display).getResultIntent().getStringExtra("main load asset"));
    }

    @Test
    public void rotationKeepsTheShownTabAndDropsTheOldScreensChannelAnswer() throws Exception {
        AppHost.startServer();
        DisplayActivity display = (DisplayActivity) AppHost.follow(AppHost.launch());
        ViewGroup bar = display.findViewById(R.id.bottomBar);
        assertTrue(AppHost.await(() -> bar.getChildCount() > 0));
        // Index 5 is the hidden Promotions tab; performClick still selects it.
        click(bar.getChildAt(5));
        ListView promos = display.findViewById(R.id.listOfPromos);
        assertTrue(AppHost.await(() -> promos.getChildCount() == 3));
        // A promotion is opened and then the Info tab is chosen, so rotation has to restore Info
        // rather than the promo list.
        shadowOf(promos).performItemClick(1);
        click(bar.getChildAt(1));

        DisplayActivity turned = (DisplayActivity) AppHost.rotate(display);
        assertFalse(turned.isFinishing());
        ViewGroup turnedBar = turned.findViewById(R.id.bottomBar);
        assertEquals("Start *Info Contact Gallery -Events -Promotions More", tabs(turnedBar));
        Fragment info = turned.getSupportFragmentManager().findFragmentByTag(InfoFragment.TAG);
        assertTrue(info.isVisible());
        // Switching to Start after rotation hides the restored InfoFragment, which shows the tab
        // switching still works on the new instance.
        click(turnedBar.getChildAt(0));
        assertFalse(info.isVisible());

        // AsyncTask work is captured instead of run, so the channel load for asset 1002 is still
        // pending when its screen is rotated away.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Activity loading = AppHost.start(new Intent(turned, DisplayActivity.class).putExtra("selectedAssetId", "1002"));
        DisplayActivity loaded = (DisplayActivity) AppHost.rotate(loading);
        // The executor is reset before the held tasks run, so any task they start runs normally.
        ShadowPausedAsyncTask.reset();
        held.forEach(Runnable::run);
        // Only the rotated instance is checked; it must end up with the 1002 web fragment and the
        // two-tab bar.
        assertTrue(AppHost.await(() -> loaded.getSupportFragmentManager().findFragmentByTag("1002-web") != null));
        assertEquals("*Hafen Info", tabs(loaded.findViewById(R.id.bottomBar)));
        assertTrue(loaded.getSupportFragmentManager().findFragmentByTag("1002-web").isVisible());
    }

    @Test
    public void promotionLayerStartSetsUpTheToolbarAndHomeLeavesAScreenWithoutChannel() throws Exception {
        AppHost.startServer();
        AppHost.register();
        // The layer id 1001-promo makes the screen open the promotion detail fragment and set up a
        // support action bar.
        DisplayActivity promo = (DisplayActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class)
                .putExtra("selectedAssetId", "1001").putExtra("selectedLayerId", "1001-promo"));
        assertTrue(AppHost.await(() -> promo.getSupportFragmentManager().findFragmentByTag("promodettag") != null));
        assertNotNull(promo.getSupportActionBar());

        // Asset 9999 makes loading fail, as the network error view that appears next shows.
        DisplayActivity failed = (DisplayActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class)
                .putExtra("selectedAssetId", "9999"));
        assertTrue(AppHost.await(() -> failed.findViewById(R.id.view_network_error).getVisibility() == View.VISIBLE));
        // The side menu entry tagged HOME finishes the failed screen and returns the start asset
        // id under "main load asset".
        failed.findViewById(R.id.side_menu_content).findViewWithTag("HOME").performClick();
        assertTrue(failed.isFinishing());
        assertEquals(ManagerProvider.getAuthManager().getStartAssetId(),
                shadowOf(failed).getResultIntent().getStringExtra("main load asset"));
    }
}
