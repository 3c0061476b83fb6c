package com.bratarel.print4d.android.data;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLayerInfo extends LayerInfo {


    /**
     * Fixed type codes set after super() replace whatever the base constructor derived from
     * "type".
     */
    public AppLayerInfo(JSONObject j) throws JSONException {
        super(j);

        layerType = 8;
        layerGroupType = 5;
    }



}
