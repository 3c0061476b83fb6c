/*
 * Turns JSON asset descriptions into AssetInfo objects, defaulting absent fields, and parses
 * arrays of them. parseAsset fills layer groups and layer ids through LayerParser and returns null
 * on any exception. parseAssets calls it per element and keeps only the successes, so one bad
 * entry is dropped rather than the whole list.
 */
package com.bratarel.print4d.android.parser;

import android.util.Log;

import com.bratarel.print4d.android.data.AssetInfo;
import com.bratarel.print4d.android.data.LayerGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetParser {

    public static final String TAG = AssetParser.class.getSimpleName();

    private static final String ATTR_ID = "id";
    private static final String ATTR_TITLE = "title";
    private static final String ATTR_PREVIEW_URL = "previewUrl";
    private static final String ATTR_LAYER_GROUPS = "layerGroups";
    private static final String ATTR_LAYERS = "layers";
    private static final String ATTR_LAYER_IDS = "layerIds";
    private static final String ATTR_BOOKMARKED = "bookmarked";
    private static final String ATTR_PUSH_ENABLED = "notify";

     public static AssetInfo parseAsset(JSONObject json) {
        try {

            // A missing id stays null, while a missing title or preview becomes an empty string
            // and missing flags become false.
            String id = json.has(ATTR_ID) ? json.getString(ATTR_ID) : null;
            String title = json.has(ATTR_TITLE) ? json.getString(ATTR_TITLE) : "";
            String preview = json.has(ATTR_PREVIEW_URL) ? json.getString(ATTR_PREVIEW_URL) : "";
            // replace swaps every occurrence of the literal, not only the leading scheme.
            if(preview != null && preview.startsWith("http://")) {
                preview = preview.replace("http://", "https://");
            }
            List<LayerGroup> layerGroups = new ArrayList<>();
            if (json.has(ATTR_LAYER_GROUPS)) {
                layerGroups = LayerParser.parseLayerGroups(json.getJSONArray(ATTR_LAYER_GROUPS));
            } else {
                // An asset with id #search and no layerGroups key gets one AUTO group holding the
                // single id #search_layer.
                if (id != null && id.equals("#search")) {
                    layerGroups.add(new LayerGroup("", "", Collections.singletonList("#search_layer"), LayerGroup.Type.AUTO));
                }
            }
            List<String> layerIds = new ArrayList<>();
            if (json.has(ATTR_LAYER_IDS)) {
                // Only a present key replaces the empty list; optJSONArray returns null when the
                // value is not an array.
                layerIds = LayerParser.parseLayerIds(json.optJSONArray(ATTR_LAYER_IDS));
            }
            boolean isBookmarked = json.has(ATTR_BOOKMARKED) ? json.getBoolean(ATTR_BOOKMARKED) : false;
            boolean pushEnabled = json.has(ATTR_PUSH_ENABLED) ? json.getBoolean(ATTR_PUSH_ENABLED) : false;

            return new AssetInfo(id, title, preview, layerGroups, layerIds, isBookmarked, pushEnabled);

        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
        return null;
    }

    public static List<AssetInfo> parseAssets(JSONArray data) {
        List<AssetInfo> assetInfos = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject json = data.getJSONObject(i);
                AssetInfo assetInfo = parseAsset(json);
                // A null from parseAsset was already logged there, so it is simply skipped.
                if (assetInfo != null) assetInfos.add(assetInfo);
            } catch (Exception e) {
                Log.e(TAG, e.getClass().getSimpleName(), e);
            }
        }
        return assetInfos;
    }
}
