/*
 * Immutable holder for the notification id, text, asset id and layer id of a push message, with
 * checks for whether text or an asset id is present.
 */
package com.bratarel.print4d.android.data;

import android.text.TextUtils;

public class PushMessage {


  private int notificationId = -1;
  private String messageText;
  private String assetId;
  private String layerId;

  public PushMessage(int notificationId, String messageText, String assetId, String layerId)
  {
    this.notificationId = notificationId;
    this.messageText = messageText;
    this.assetId = assetId;
    this.layerId = layerId;
  }

  public String getMessageText() {
    return messageText;
  }

  public String getAssetId() {
    return assetId;
  }

  public String getLayerId() {
    return layerId;
  }


  public int getNotificationId() {
    return notificationId;
  }


  /**
   * TextUtils.isEmpty treats both null and an empty string as absent.
   */
  public boolean hasMessage()
  {
    return !TextUtils.isEmpty(messageText);
  }

  public boolean hasAssetId()
  {
    return !TextUtils.isEmpty(assetId);
  }
}
