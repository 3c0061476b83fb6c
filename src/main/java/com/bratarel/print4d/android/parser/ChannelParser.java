/*
 * Parses a channel JSON string into ChannelInfo, defaulting absent fields; if the string is
 * malformed or any field access throws, it logs and returns null.
 */
package com.bratarel.print4d.android.parser;

import android.util.Log;

import com.bratarel.print4d.android.data.AssetInfo;
import com.bratarel.print4d.android.data.ChannelInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChannelParser {

    public static final String TAG = ChannelParser.class.getSimpleName();

    private static final String ATTR_ID = "id";
    private static final String ATTR_TITLE = "title";
    private static final String ATTR_BRAND_NAME = "brandName";
    private static final String ATTR_VERSION = "version";
    private static final String ATTR_SELECTED_ASSET_ID = "selectedAssetId";
    private static final String ATTR_LAYERS = "layers";
    private static final String ATTR_ASSETS = "assets";

    public static ChannelInfo parseChannel(String jsonString) {
        try {

            JSONObject json = new JSONObject(jsonString);

            String channelId = json.has(ATTR_ID) ? json.getString(ATTR_ID) : null;
            String title = json.has(ATTR_TITLE) ? json.getString(ATTR_TITLE) : "";
            // A missing version becomes -1; a missing title, brand name or selected asset id
            // becomes an empty string, and a missing id stays null.
            int version = json.has(ATTR_VERSION) ? json.getInt(ATTR_VERSION) : -1;
            String brandName = json.has(ATTR_BRAND_NAME) ? json.getString(ATTR_BRAND_NAME) : "";
            String selectedAssetId = json.has(ATTR_SELECTED_ASSET_ID) ? json.getString(ATTR_SELECTED_ASSET_ID) : "";
            List layers = new ArrayList<>();
            if (json.has(ATTR_LAYERS)) {
                // Layers are parsed before assets because each parsed asset is handed this
                // channel-wide list.
                layers = LayerParser.parseLayers(json.getJSONArray(ATTR_LAYERS));
            }
            List<AssetInfo> assets = new ArrayList<>();
            if (json.has(ATTR_ASSETS)) {
                // Broken asset entries are already dropped inside parseAssets, so one bad asset
                // does not fail the channel; an assets value that is not an array does, through
                // the outer catch.
                assets = AssetParser.parseAssets(json.getJSONArray(ATTR_ASSETS));
                for (AssetInfo asset : assets) {
                    asset.fetchLayers(layers);
                }
            }

            return new ChannelInfo(channelId, title, version, brandName, layers, selectedAssetId, assets);

        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
        return null;
    }
}
