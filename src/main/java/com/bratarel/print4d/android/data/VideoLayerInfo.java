package com.bratarel.print4d.android.data;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoLayerInfo extends LayerInfo
{
  public VideoLayerInfo(JSONObject layerData) throws JSONException
  {
    // Type 2 in group 2. Set after super() so these values win over any set there.
    super(layerData);
    this.layerType = 2;
    this.layerGroupType = 2;
  }
}
