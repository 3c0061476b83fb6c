/*
 * Rebuilds a PushMessage from the JSON string that PushHandler assembles, reading message,
 * assetId, layerId and notification_id.
 */
package com.bratarel.print4d.android.parser;

import android.util.Log;

import com.bratarel.print4d.android.data.PushMessage;

import java.util.Map;

import org.json.JSONObject;

public class PushParser {

    public static final String TAG = PushParser.class.getSimpleName();

    private static final String KEY_MESSAGE = "message";
    private static final String KEY_ASSET_ID = "assetId";
    private static final String KEY_LAYER_ID = "layerId";
    /**
     * Must match the notification_id key that PushHandler writes; unlike the other id keys it uses
     * an underscore.
     */
    private static final String KEY_NOTIFICATION_ID = "notification_id";

    private static final String KEY_ASSET = "asset";
    private static final String KEY_LAYER = "layer";

    public static PushMessage parse(String jsonString) {
        try {
            // Malformed JSON, or a value of the wrong type, lands in the catch, and the method
            // returns null.
            JSONObject json = new JSONObject(jsonString);
            // Absent text and ids become empty strings, and an absent notification_id becomes -1.
            String message = json.has(KEY_MESSAGE) ? json.getString(KEY_MESSAGE) : "";
            String assetId = json.has(KEY_ASSET_ID) ? json.getString(KEY_ASSET_ID) : "";
            String layerId = json.has(KEY_LAYER_ID) ? json.getString(KEY_LAYER_ID) : "";
            int notificationId = json.has(KEY_NOTIFICATION_ID) ? json.getInt(KEY_NOTIFICATION_ID) : -1;
            return new PushMessage(notificationId, message, assetId, layerId);
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
        return null;
    }

    public static PushMessage parse(Map<String, String> data) {
        return null;
    }

}
