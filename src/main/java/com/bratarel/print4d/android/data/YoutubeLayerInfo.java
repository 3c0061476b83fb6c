/*
 * Builds a YouTube layer from JSON, overriding the superclass type and group and keeping the
 * optional youTubeId value.
 */
package com.bratarel.print4d.android.data;

import com.bratarel.print4d.android.util.Print4DConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeLayerInfo extends LayerInfo
{

   private String youtubeId;

  public YoutubeLayerInfo(JSONObject layerData) throws JSONException
  {
    super(layerData);
    this.layerType = Print4DConstants.LAYER_TYPE_YOUTUBE;
    this.layerGroupType = Print4DConstants.LAYER_GROUP_TYPE_GALERY;
    // The key is spelled youTubeId; when it is absent, getYoutubeId returns null.
    if(layerData.has("youTubeId"))
    {
      this.youtubeId = layerData.getString("youTubeId");
    }

  }

  public String getYoutubeId() {
    return youtubeId;
  }
}
