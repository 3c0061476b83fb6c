/*
 * Launches the start asset and opens its info tab (bar child 1). It checks the banner, headline
 * and description, and that the banner image was fetched exactly once. It then opens the
 * promotions list (bar child 5) and picks its first entry, an app layer. The web view's URL must
 * carry the user id, layer, asset and channel as query parameters.
 */
package com.bratarel.print4d.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InfoAndAppLayerTest {

    private StubServer server;

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    @Test
    public void infoTabShowsLayerAndAppLayerLoadsItsUrlWithParameters() throws Exception {
        server = AppHost.startServer();
        final Activity display = AppHost.follow(AppHost.launch());
        final ViewGroup bar = display.findViewById(R.id.bottomBar);
        // Bar children exist only after the asset has loaded, so clicks must wait for them.
        assertTrue(AppHost.await(() -> bar.getChildCount() > 0));

        bar.getChildAt(1).performClick();
        // The info tab counts as loaded once its scroll container becomes visible.
        assertTrue(AppHost.await(() -> display.findViewById(R.id.contentScroll).getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, display.findViewById(R.id.banner).getVisibility());
        // Exactly one request for the banner shows it was loaded once and not fetched again.
        assertEquals(1, server.getRequestCount("images/banner.png"));
        assertEquals("Neu in der Stadt", ((TextView) display.findViewById(R.id.headline)).getText().toString());
        assertTrue(((TextView) display.findViewById(R.id.description)).getText().toString()
                .startsWith("Das Stadtmagazin erscheint jetzt mit digitalen Extras."));

        // the promotions tab is hidden behind "more"; the dialog clicks it the same way
        bar.getChildAt(5).performClick();
        shadowOf((ListView) display.findViewById(R.id.listOfPromos)).performItemClick(0);
        // The auth manager must already hold a user id, because the app layer URL embeds it.
        String user = ManagerProvider.getAuthManager().getUserId();
        assertNotNull(user);
        WebView webView = display.findViewById(R.id.webView);
        // For example, user "u1" gives
        // ...app.html?user=u1&layer=1001-app&asset=1001&channel=stadtmagazin.
        assertEquals("http://localhost:8080/pages/app.html?user=" + user
                + "&layer=1001-app&asset=1001&channel=stadtmagazin", shadowOf(webView).getLastLoadedUrl());
    }
}
