package com.bratarel.print4d.android.data;

import com.bratarel.print4d.android.util.Print4DConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class WebsiteLayerInfo extends LayerInfo
{

  public WebsiteLayerInfo(JSONObject layerData) throws JSONException
  {
    // Set after super() so these values win over any set there.
    super(layerData);
    this.layerType = Print4DConstants.LAYER_TYPE_WEBSITE;
    this.layerGroupType = Print4DConstants.LAYER_GROUP_TYPE_GALERY;
  }
}
