/*
 * Writes a FileMapping's URL, MIME type, local path and timestamp into a JSON object or its string
 * form; errors are logged and yield null.
 */
package com.bratarel.print4d.android.parser;

import android.util.Log;

import com.bratarel.print4d.android.persistence.FileMapping;

import org.json.JSONObject;

public class FileMappingParser {

    public static final String TAG = FileMappingParser.class.getSimpleName();

    private static final String ATTRIBUTE_URL = "url";
    private static final String ATTRIBUTE_MIME_TYPE = "mimeType";
    private static final String ATTRIBUTE_LOCAL_PATH = "localPath";
    private static final String ATTRIBUTE_TIMESTAMP = "timestamp";

    public static String toJsonString(FileMapping mapping) {
        JSONObject json = null;
        // A null from toJson passes through as null.
        if ((json = toJson(mapping)) != null) {
            return json.toString();
        }
        return null;
    }

    public static JSONObject toJson(FileMapping mapping) {
        try {
            JSONObject json = new JSONObject();
            json.put(ATTRIBUTE_URL, mapping.getUrl());
            // The MIME type is stored as its toString form; a null MIME type throws here and makes
            // toJson return null.
            json.put(ATTRIBUTE_MIME_TYPE, mapping.getMimeType().toString());
            json.put(ATTRIBUTE_LOCAL_PATH, mapping.getLocalPath());
            json.put(ATTRIBUTE_TIMESTAMP, mapping.getTimestamp());
            return json;
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
        return null;
    }
}
