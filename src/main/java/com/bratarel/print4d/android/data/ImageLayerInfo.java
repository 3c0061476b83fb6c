package com.bratarel.print4d.android.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLayerInfo extends LayerInfo {

    /**
     * Fixed type codes set after super() replace whatever the base constructor derived.
     */
    public ImageLayerInfo(JSONObject j) throws JSONException {
        super(j);

        layerType = 1;
        layerGroupType = 2;
    }
}
