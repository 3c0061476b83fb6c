/*
 * Writes a Bookmark's fields into a JSON object under fixed keys, or into that object's string
 * form; any exception while building is logged and makes both methods return null.
 */
package com.bratarel.print4d.android.parser;

import android.util.Log;

import com.bratarel.print4d.android.data.Bookmark;

import org.json.JSONObject;

public class BookmarkParser {

    public static final String TAG = BookmarkParser.class.getSimpleName();

    private static final String ATTRIBUTE_ASSET_ID = "assetId";
    private static final String ATTRIBUTE_BRAND = "brandName";
    private static final String ATTRIBUTE_CREATION_DATE = "creationDate";
    private static final String ATTRIBUTE_TITLE = "title";
    private static final String ATTRIBUTE_ICON_PATH = "iconPath";
    private static final String ATTRIBUTE_PUSH_ENABLED = "pushEnabled";
    private static final String ATTRIBUTE_IS_SYNCED = "isSynced";
    private static final String ATTRIBUTE_IS_DELETED = "isDeleted";

    public static String toJsonString(Bookmark bookmark) {
        JSONObject json = toJson(bookmark);
        // A null from toJson passes through instead of throwing, so callers must check for null.
        return json != null ? json.toString() : null;
    }

    public static JSONObject toJson(Bookmark bookmark) {
        try {
            JSONObject json = new JSONObject();
            // Android's JSONObject.put removes the key when the value is null, so a bookmark with
            // null fields yields an object without those keys.
            json.put(ATTRIBUTE_ASSET_ID, bookmark.getAssetId());
            json.put(ATTRIBUTE_BRAND, bookmark.getBrandName());
            json.put(ATTRIBUTE_CREATION_DATE, bookmark.getCreationDate());
            json.put(ATTRIBUTE_TITLE, bookmark.getTitle());
            json.put(ATTRIBUTE_ICON_PATH, bookmark.getIconPath());
            // The three flags are written as JSON booleans.
            json.put(ATTRIBUTE_PUSH_ENABLED, bookmark.isPushEnabled());
            json.put(ATTRIBUTE_IS_SYNCED, bookmark.isSynced());
            json.put(ATTRIBUTE_IS_DELETED, bookmark.isDeleted());
            return json;
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
        return null;
    }
}
