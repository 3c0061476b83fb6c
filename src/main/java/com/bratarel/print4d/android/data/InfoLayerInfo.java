package com.bratarel.print4d.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * bannerUrl stays null when the key is absent.
 */
public class InfoLayerInfo extends LayerInfo {
    private String bannerUrl;

    public InfoLayerInfo(JSONObject j) throws JSONException {
        super(j);

        layerType = 7;
        layerGroupType = 1;

        if(j.has("bannerUrl")){
            bannerUrl = j.getString("bannerUrl");
        }
    }

    public String getBannerUrl() {
        return bannerUrl;
    }
}
