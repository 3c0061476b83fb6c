/*
 * Builds an image layer: LayerInfo parses the shared JSON fields, then the type codes are
 * overwritten with the image type and the gallery group.
 */
package com.bratarel.print4d.android.data;

import com.bratarel.print4d.android.util.Print4DConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLayerInfo extends LayerInfo {

    public ImageLayerInfo(JSONObject j) throws JSONException {
        super(j);

        layerType = Print4DConstants.LAYER_TYPE_IMAGE;
        layerGroupType = Print4DConstants.LAYER_GROUP_TYPE_GALERY;
    }
}
