/*
 * Converts a WebView WebResourceResponse's metadata to JSON and back. The MIME type and encoding
 * are always included; status code, reason phrase and headers are added on Lollipop and later. The
 * body is never written, and rebuilt responses carry a null data stream. toJson returns whatever
 * it filled in before an exception, while the fromJson methods return null.
 */
package com.bratarel.print4d.android.parser;

import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class WebResourceResponseParser {

    public static final String TAG = WebResourceResponseParser.class.getSimpleName();

    private static final String ATTR_MIME_TYPE = "mMimeType";
    private static final String ATTR_ENCODING = "mEncoding";
    private static final String ATTR_STATUS_CODE = "mStatusCode";
    private static final String ATTR_REASON_PHRASE = "mReasonPhrase";
    private static final String ATTR_HEADERS = "mResponseHeaders";

    public static JSONObject toJson(WebResourceResponse response) {
        // The object is created outside the try, so even a null response yields an empty object
        // rather than null, and toJsonString can always call toString.
        JSONObject json = new JSONObject();
        try {

            json.put(ATTR_MIME_TYPE, response.getMimeType());
            json.put(ATTR_ENCODING, response.getEncoding());
            // Status, reason and headers are read only on API level 21 and up, where these getters
            // exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                json.put(ATTR_STATUS_CODE, response.getStatusCode());
                json.put(ATTR_REASON_PHRASE, response.getReasonPhrase());
                json.put(ATTR_HEADERS, new JSONObject(response.getResponseHeaders()));
            }

        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
        return json;
    }

    public static String toJsonString(WebResourceResponse response) {
        return toJson(response).toString();
    }

    public static WebResourceResponse fromJson(JSONObject json) {
        try {
            String mimeType = json.getString(ATTR_MIME_TYPE);
            String encoding = json.getString(ATTR_ENCODING);

            WebResourceResponse response = new WebResourceResponse(mimeType, encoding, null);
            // On Lollipop and later all three keys are required; JSON written on an older device
            // lacks them, so getInt throws and the result is null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int statusCode = json.getInt(ATTR_STATUS_CODE);
                String reasonPhrase = json.getString(ATTR_REASON_PHRASE);
                response.setStatusCodeAndReasonPhrase(statusCode, reasonPhrase);
                JSONObject headerJson = json.getJSONObject(ATTR_HEADERS);
                // Headers are copied key by key into a plain map, with each value read as a
                // string.
                Map<String, String> headers = new HashMap<>();
                Iterator<String> keys = headerJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    headers.put(key, headerJson.getString(key));
                }
                response.setResponseHeaders(headers);
            }

            return response;
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
        return null;
    }

    public static WebResourceResponse fromJsonString(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            return fromJson(json);
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
        return null;
    }
}
