/*
 * Tests PushHandler, the FCM service. A new token must be registered as a target on the stub
 * server. Each message posts a notification, and while a DisplayActivity is on top it also shows
 * one dialog. The dialog's buttons open the pushed asset or layer, or just close, and clear the
 * matching notification. A second test shows that the notification id comes from the payload, so
 * an identical push replaces its notification.
 */
package com.bratarel.print4d.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.MainActivity;
import com.bratarel.print4d.android.parser.PushParser;
import com.bratarel.print4d.android.webservices.manager.P4DRestManager;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushHandlerTest {

    private StubServer server;

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    /**
     * The varargs alternate key and value; an odd count runs past the end of the array and throws.
     */
    private static RemoteMessage push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        return message.build();
    }

    /** The FCM service hands the message or token over on its own thread. */
    private static void deliver(Runnable fcm) throws InterruptedException {
        // Joining makes the call return only after the handler has finished on its own thread. UI
        // effects it posts still have to be awaited.
        Thread thread = new Thread(fcm);
        thread.start();
        thread.join();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Returns the intent stored in the notification's PendingIntent, which is what a tap would
     * start.
     */
    private static Intent tapIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static AlertDialog dialogOn(DisplayActivity top) throws Exception {
        // Fails unless the activity reports an open dialog, then returns the newest alert dialog.
        assertTrue(AppHost.await(top::displaysDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * True once a fragment with the tag exists and is visible, waiting for that to happen.
     */
    private static boolean shows(DisplayActivity display, String fragmentTag) throws Exception {
        return AppHost.await(() -> display.getSupportFragmentManager().findFragmentByTag(fragmentTag) != null
                && display.getSupportFragmentManager().findFragmentByTag(fragmentTag).isVisible());
    }

    @Test
    public void tokenIsRegisteredAndMessagesPostNotificationsAndDialogsThatOpenTheirAsset() throws Exception {
        server = AppHost.startServer();
        DisplayActivity display = (DisplayActivity) AppHost.follow(AppHost.launch());
        Application app = RuntimeEnvironment.getApplication();
        PushHandler handler = Robolectric.setupService(PushHandler.class);

        deliver(() -> handler.onNewToken("token-1"));
        assertEquals(1, server.getRequestCount("me/targets"));
        JSONObject target = new JSONObject(P4DRestManager.getServerResult("me/targets", null)).getJSONArray("targets").getJSONObject(0);
        // The registered target has type 2, the token as its connection and the app package as its
        // bundle.
        assertEquals("2 token-1 " + app.getPackageName(),
                target.getString("type") + " " + target.getString("connection") + " " + target.getString("bundle"));

        deliver(() -> handler.onMessageReceived(push("message", "Leserrabatt", "asset", "1001", "layer", "1001-promo")));
        AlertDialog promo = dialogOn(display);
        assertEquals("Leserrabatt", shadowOf(promo).getMessage().toString());
        Notification posted = notifications().getAllNotifications().get(0);
        assertEquals("Print4D", shadowOf(posted).getContentTitle());
        assertEquals("Leserrabatt", shadowOf(posted).getContentText());

        deliver(() -> handler.onMessageReceived(push("message", "Gewinnspiel", "asset", "1001", "layer", "1001-app")));
        assertEquals(2, notifications().size());
        // A second push while a dialog is open adds a notification but leaves the first dialog in
        // place.
        assertSame(promo, ShadowAlertDialog.getLatestAlertDialog());

        // Confirming opens the promotion layer and removes that push's notification, leaving only
        // "Gewinnspiel".
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shows((DisplayActivity) AppHost.follow(display), "promodettag"));
        assertEquals(1, notifications().size());
        Notification game = notifications().getAllNotifications().get(0);
        assertEquals("Gewinnspiel", shadowOf(game).getContentText());

        // The notification's tap intent starts MainActivity, which forwards to a DisplayActivity
        // showing the app layer.
        MainActivity main = (MainActivity) AppHost.start(tapIntent(game));
        DisplayActivity top = (DisplayActivity) AppHost.follow(main);
        assertTrue(shows(top, "apptag"));

        deliver(() -> handler.onMessageReceived(push("message", "Hafenrundfahrt", "asset", "1002")));
        // The negative button dismisses the push and its notification, which brings the count back
        // to 1.
        dialogOn(top).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.await(() -> notifications().size() == 1));
        deliver(() -> handler.onMessageReceived(push("message", "Bis bald")));
        AlertDialog bye = dialogOn(top);
        // A push without an asset has nothing to open, so it shows only a "Close" button.
        assertEquals(View.GONE, bye.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals("Close", bye.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        bye.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.await(() -> notifications().size() == 1 && !top.displaysDialog()));
        // Closing starts no activity.
        assertNull(shadowOf(top).getNextStartedActivity());
    }

    @Test
    public void notificationIdComesFromThePayloadSoAnIdenticalPushReplacesItsNotification() {
        PushHandler handler = Robolectric.setupService(PushHandler.class);
        handler.onMessageReceived(push("message", "Hafen", "asset", "1002"));
        // The same payload gives the same id, so the second post replaces the first.
        handler.onMessageReceived(push("message", "Hafen", "asset", "1002"));
        assertEquals(1, notifications().size());
        handler.onMessageReceived(push("message", "Hafen", "asset", "1003"));
        assertEquals(2, notifications().size());
        for (Notification posted : notifications().getAllNotifications()) {
            // Each notification's id is read back from the "appMessage" extra of its tap intent,
            // and the notification must be stored under that id.
            int id = PushParser.parse(tapIntent(posted).getStringExtra("appMessage")).getNotificationId();
            assertSame(posted, notifications().getNotification(id));
        }
    }
}
