/*
 * Parses an info layer through LayerInfo and sets the info type and group codes. It also reads an
 * optional banner URL, which stays null when the key is absent.
 */
package com.bratarel.print4d.android.data;

import com.bratarel.print4d.android.util.Print4DConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoLayerInfo extends LayerInfo {
    private String bannerUrl;

    public InfoLayerInfo(JSONObject j) throws JSONException {
        super(j);

        layerType = Print4DConstants.LAYER_TYPE_INFO;
        layerGroupType = Print4DConstants.LAYER_GROUP_TYPE_INFO;

        if(j.has("bannerUrl")){
            bannerUrl = j.getString("bannerUrl");
        }
    }

    public String getBannerUrl() {
        return bannerUrl;
    }
}
