/*
 * Holds the id, title and preview URL of a published asset read from a JSON object, and implements
 * Serializable so Java serialization can carry it along with objects that hold it.
 */
package com.bratarel.print4d.android.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishedAssetData implements Serializable{

  private String assetId;
  private String assetTitle;
  private String previewUrl;


  public PublishedAssetData(JSONObject data) throws JSONException {

    // A null object fails as a JSONException instead of a NullPointerException, so callers handle
    // one exception type.
    if (data == null) {

      throw new JSONException("PublishedAssetData Data is null");
    }

    // Each key is optional; a missing key leaves its field null.
    if (data.has("id")) {

      this.assetId = data.getString("id");
    }
    if (data.has("title")) {

      this.assetTitle = data.getString("title");
    }
    if (data.has("previewUrl")) {

      this.previewUrl = data.getString("previewUrl");
    }

  }


  public String getAssetId() {
    return assetId;
  }

  public void setAssetId(String assetId) {
    this.assetId = assetId;
  }

  public String getAssetTitle() {
    return assetTitle;
  }

  public void setAssetTitle(String assetTitle) {
    this.assetTitle = assetTitle;
  }

  public String getPreviewUrl() {
    return previewUrl;
  }

  public void setPreviewUrl(String previewUrl) {
    this.previewUrl = previewUrl;
  }
}
