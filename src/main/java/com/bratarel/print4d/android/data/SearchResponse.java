package com.bratarel.print4d.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the "search" endpoint: {"assets": [{"id", "title", "previewUrl"}, ...]}. Each entry
 * becomes a PublishedAssetData; without "assets" the list is empty, never null. The search string
 * is not part of the answer; the caller sets it.
 */
public class SearchResponse implements Serializable {

    private static final String ATTR_ASSETS = "assets";

    private List<PublishedAssetData> assets;
    private String searchString;

    /**
     * An entry that is not an object throws, and that fails the whole response.
     */
    public SearchResponse(JSONObject data) throws JSONException {

        assets = new ArrayList<>();

        if (data.has(ATTR_ASSETS)) {
            JSONArray assetArray = data.getJSONArray(ATTR_ASSETS);

            for (int i = 0; i < assetArray.length(); i++) {
                assets.add(new PublishedAssetData(assetArray.getJSONObject(i)));
            }
        }
    }

    public List<PublishedAssetData> getAssets() {
        return assets;
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }
}
