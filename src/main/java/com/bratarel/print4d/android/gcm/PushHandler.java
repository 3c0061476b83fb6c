/*
 * Receives Firebase Cloud Messaging events. A new token goes to the auth manager for push
 * subscription. Each data message is repacked as a JSON string with its text, optional asset and
 * layer ids and a notification id hashed from that text. It is then posted as a notification that
 * opens MainActivity with the JSON as an extra. While the app is in the foreground, the same JSON
 * is parsed into a PushMessage and shown as a dialog on the top activity. That activity learns of
 * the dialog's display and dismissal through PushObserver.
 */
package com.bratarel.print4d.android.gcm;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.activity.ActivityRecord;
import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.MainActivity;
import com.bratarel.print4d.android.data.PushMessage;
import com.bratarel.print4d.android.parser.PushParser;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHandler extends FirebaseMessagingService {

    public static final String TAG = PushHandler.class.getSimpleName();

    private static final String KEY_MESSAGE = "message";

    /**
     * Implemented by activities that coordinate with push dialogs: a true displaysDialog makes
     * showDialog return without showing anything, and the two notify methods report the push
     * dialog being shown or closed.
     */
    public interface PushObserver {
        boolean displaysDialog();

        void notifyDisplay(DialogInterface dialog);

        void notifyDismiss(DialogInterface dialog);
    }

    @Override
    public void onNewToken(String token) {
        ManagerProvider.getAuthManager().subscribeForPushSync(token);
    }

    /**
     * Set in onCreate; generateNotification and removeNotification both rely on it, so neither may
     * run before the service is created.
     */
    private NotificationManager notificationManager;

    private void generateNotification(String message, String appMessage, int notificationId) {

        long when = System.currentTimeMillis();
        String appName = getString(R.string.app_name);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("appMessage", appMessage);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification id doubles as the request code, so distinct pushes get distinct
        // PendingIntents; FLAG_UPDATE_CURRENT makes a repeated id overwrite the older appMessage
        // extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(appName)
                        .setContentText(message)
                        .setWhen(when)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void removeNotification(int notificationId) {
        notificationManager.cancel(notificationId);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        String pushText = data.get(KEY_MESSAGE);
        Log.w(TAG, "Push message received: " + pushText);
        String assetId = null;
        if (data.get("asset") != null) {
            assetId = data.get("asset");
        }
        String layerId = null;
        if (data.get("layer") != null) {
            layerId = data.get("layer");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("message", pushText);
            if (assetId != null && assetId.length() > 0) {
                json.put("assetId", assetId);
            }
            if (layerId != null && layerId.length() > 0) {
                json.put("layerId", layerId);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
        // The hash is taken before the id itself is added, so identical pushes map to one id: two
        // pushes with the same message and asset give the same JSON text, hence the same hash, and
        // the second replaces the first notification.
        int notificationId = json.toString().hashCode();
        try {
            json.put("notification_id", notificationId);
        } catch (JSONException e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
        // The notification is posted even when a dialog follows, so the dialog's buttons can
        // cancel it by this id.
        generateNotification(pushText, json.toString(), notificationId);
        if (ActivityRecord.isAppInForeground()) {
            // PushParser reads notification_id back from the string; the dialog buttons use it to
            // remove the notification.
            PushMessage pushMessage = PushParser.parse(json.toString());
            showDialog(pushMessage);
        }

    }

    /**
     * Builds an alert for the top activity; a push without text shows nothing, and an observer
     * already showing its own dialog gets no push dialog on top of it.
     */
    private void showDialog(final PushMessage push) {
        final AppCompatActivity activity = ActivityRecord.getCurrentOnTop();
        if (activity instanceof PushObserver && ((PushObserver) activity).displaysDialog()) {
            Log.w(TAG, "Activity shows another dialog!");
            return;
        }

        if (push.hasMessage()) {
            final int notificationId = push.getNotificationId();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Not cancelable, so the dialog closes only through its buttons, each of which removes
            // the notification and reports the dismissal.
            builder.setMessage(push.getMessageText()).setCancelable(false);
            // With an asset id there are two buttons: show opens DisplayActivity at that asset and
            // layer, and close only dismisses.
            if (push.hasAssetId()) {
                builder.setPositiveButton(getString(R.string.gcm_message_show_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        removeNotification(notificationId);
                        DisplayActivity.startInstance(activity, push.getAssetId(), push.getLayerId());
                        notifyDialogAction(activity, dialog, false);
                    }
                });
                builder.setNegativeButton(getString(R.string.gcm_message_close_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        removeNotification(notificationId);
                        dialog.cancel();
                        notifyDialogAction(activity, dialog, false);
                    }
                });
            } else {
                builder.setPositiveButton(getString(R.string.gcm_message_close_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        removeNotification(notificationId);
                        dialog.cancel();
                        notifyDialogAction(activity, dialog, false);
                    }
                });
            }

            // Creation and show are posted to the activity's UI thread, and the observer hears of
            // the display only after show.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alert = builder.create();
                    alert.show();
                    notifyDialogAction(activity, alert, true);
                }
            });
        }
    }

    /**
     * Routes a show (true) or dismiss (false) event to the activity's observer; an activity
     * without the interface only gets an error logged, and the dialog still works.
     */
    private void notifyDialogAction(AppCompatActivity activity, DialogInterface alert, boolean show) {
        if (activity instanceof PushObserver) {
            if (show) {
                ((PushObserver) activity).notifyDisplay(alert);
            } else {
                ((PushObserver) activity).notifyDismiss(alert);
            }
        } else {
            Log.e(TAG, "Should implement + " + PushObserver.class.getSimpleName() + " interface!", new IllegalArgumentException());
        }
    }

}
