package com.bratarel.print4d.android.data;

import org.json.JSONException;
import org.json.JSONObject;

public class WebsiteLayerInfo extends LayerInfo
{

  public WebsiteLayerInfo(JSONObject layerData) throws JSONException
  {
    // Type 3 in group 2. Set after super() so these values win over any set there.
    super(layerData);
    this.layerType = 3;
    this.layerGroupType = 2;
  }
}
