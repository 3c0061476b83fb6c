package com.bratarel.print4d.android.data;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeLayerInfo extends LayerInfo
{

   private String youtubeId;

  public YoutubeLayerInfo(JSONObject layerData) throws JSONException
  {
    super(layerData);
    this.layerType = 4;
    this.layerGroupType = 2;
    // The key is spelled "youTubeId". If it is absent, youtubeId stays null.
    if(layerData.has("youTubeId"))
    {
      this.youtubeId = layerData.getString("youTubeId");
    }

  }

  public String getYoutubeId() {
    return youtubeId;
  }
}
