/*
 * Walks a promotion through its life in the promotion detail fragment (tag "promodettag"). The
 * steps are: redeeming it, the 60-second validity window, the "Already redeemed" state after a
 * relaunch, an expired and an open-ended promotion, a redemption whose task finishes after a
 * rotation, and an offer opened as a web layer (tag "offertag"). Redemption is kept as a
 * CachedLayerState in DatabaseHelper. Instead of waiting, the test moves the stored redeem time
 * back to advance the window.
 */
package com.bratarel.print4d.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.data.CachedLayerState;
import com.bratarel.print4d.android.data.PromotionLayerInfo;
import com.bratarel.print4d.android.util.DatabaseHelper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    @Test
    public void promotionIsRedeemedForSixtySecondsAndOfferOpensAsWebLayer() throws Exception {
        AppHost.startServer();
        FragmentActivity display = (FragmentActivity) AppHost.follow(AppHost.launch());
        // Row 1 of the list is the promotion; its subtitle shows the end date in the form "Fri,
        // 31.12.27".
        ListView list = openPromotions(display);
        assertEquals("Running until - Fri, 31.12.27", subtitle(list.getChildAt(1)));
        shadowOf(list).performItemClick(1);
        // The fragment from the list click is only waited on here; the detail checked below comes
        // from reopening the tab.
        View first = display.getSupportFragmentManager().findFragmentByTag("promodettag").getView();
        assertTrue(AppHost.await(() -> first.findViewById(R.id.contentScroll).getVisibility() == View.VISIBLE));
        ViewGroup bar = display.findViewById(R.id.bottomBar);
        // Switching to tab 0 and back to tab 5 rebuilds the detail fragment, so a fresh view is
        // fetched and awaited.
        bar.getChildAt(0).performClick();
        bar.getChildAt(5).performClick();
        View promo = display.getSupportFragmentManager().findFragmentByTag("promodettag").getView();
        assertTrue(AppHost.await(() -> "Running until - Fri, 31.12.27".equals(subtitle(promo))));
        View redeem = promo.findViewById(R.id.redeemButton);
        assertEquals(View.VISIBLE, redeem.getVisibility());

        redeem.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.await(() -> redeem.getVisibility() == View.GONE));
        // The window starts at 60 seconds, shown as 0:60.
        assertEquals("Redeemed, still valid for 0:60", subtitle(promo));
        CachedLayerState state = DatabaseHelper.getInstance().getCachedLayerState("1001-promo");
        // State 1 marks the layer as redeemed.
        assertEquals(1, state.getState());
        redeemedSecondsEarlier(state, 30);
        // After a 30-second shift the remaining time is 30 seconds or slightly less, so the
        // pattern accepts 0:20 to 0:30.
        assertTrue(AppHost.await(() -> subtitle(promo).matches("Redeemed, still valid for 0:(2\\d|30)")));
        redeemedSecondsEarlier(state, 30);
        // Two shifts add up to 60 seconds, which closes the window.
        assertTrue(AppHost.await(() -> "Already redeemed".equals(subtitle(promo))));

        // A fresh launch reads the redeemed state back from the database, so the list row shows it
        // as well.
        FragmentActivity again = (FragmentActivity) AppHost.follow(AppHost.launch());
        list = openPromotions(again);
        assertEquals("Already redeemed", subtitle(list.getChildAt(1)));
        shadowOf(list).performItemClick(1);
        View reopened = again.getSupportFragmentManager().findFragmentByTag("promodettag").getView();
        assertTrue(AppHost.await(() -> "Already redeemed".equals(subtitle(reopened))));
        assertEquals(View.GONE, reopened.findViewById(R.id.redeemButton).getVisibility());

        ((DisplayActivity) again).onPromoSelectedLayer(new PromotionLayerInfo(new JSONObject()
                .put("id", "1001-promo-old").put("title", "Sommeraktion").put("end", "2025-08-31T23:59:59Z")));
        View expired = again.getSupportFragmentManager().findFragmentByTag("promodettag").getView();
        assertTrue(AppHost.await(() -> "Expired - Sun, 31.08.25".equals(subtitle(expired))));
        assertEquals(View.GONE, expired.findViewById(R.id.redeemButton).getVisibility());

        ((DisplayActivity) again).onPromoSelectedLayer(new PromotionLayerInfo(new JSONObject()
                .put("id", "1001-promo-open").put("title", "Dauerangebot")));
        View open = again.getSupportFragmentManager().findFragmentByTag("promodettag").getView();
        assertTrue(AppHost.await(() -> open.findViewById(R.id.redeemButton).getVisibility() == View.VISIBLE));
        assertEquals("", subtitle(open));
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected instead of run. This lets the redeem task finish only after
        // the activity has been recreated by the rotation.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        open.findViewById(R.id.redeemButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.rotate(again);
        held.forEach(Runnable::run);
        // Restores the normal executor so later AsyncTasks run again.
        ShadowPausedAsyncTask.reset();
        AppHost.await(() -> true);
        // The redemption is stored even though the activity that started it was replaced.
        assertEquals(1, DatabaseHelper.getInstance().getCachedLayerState("1001-promo-open").getState());

        FragmentActivity third = (FragmentActivity) AppHost.follow(AppHost.launch());
        // Row 2 is the offer, which opens as a web layer whose URL carries the layer id and
        // libversion=2.
        shadowOf(openPromotions(third)).performItemClick(2);
        WebView web = third.getSupportFragmentManager().findFragmentByTag("offertag").getView().findViewById(R.id.webView);
        assertEquals("http://localhost:8080/assets/1001?layerid=1001-offer&libversion=2", shadowOf(web).getLastLoadedUrl());
    }

    private static ListView openPromotions(FragmentActivity display) throws Exception {
        ((ViewGroup) display.findViewById(R.id.bottomBar)).getChildAt(5).performClick();
        ListView list = display.findViewById(R.id.listOfPromos);
        // The list is complete once it has three rows: app, promotion and offer.
        assertTrue(AppHost.await(() -> list.getChildCount() == 3));
        return list;
    }

    /** The window is timed with the wall clock (new Date()), which the device clock does not move. */
    private static void redeemedSecondsEarlier(CachedLayerState state, int seconds) {
        // The row is deleted and then added again with the earlier time. stateSet is in
        // milliseconds and the long multiply avoids int overflow; 30 seconds becomes 30000.
        DatabaseHelper.getInstance().deleteCachedLayerState(state.getLayerId());
        state.setStateSet(state.getStateSet() - seconds * 1000L);
        DatabaseHelper.getInstance().addCachedLayerState(state);
    }

    private static String subtitle(View view) {
        return ((TextView) view.findViewById(R.id.subtitle)).getText().toString();
    }
}
