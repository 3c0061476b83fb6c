/*
 * Builds a promotion layer from JSON, adding an optional teaser URL and start and end times parsed
 * as UTC milliseconds, and tracks redemption through a cached state row in DatabaseHelper keyed by
 * the layer id. redeem writes state 1 and invalidate writes state 2; a nonzero stateSet in that
 * row is read as the redemption time. The in-memory redeemDate, where 0 means none known, is
 * seeded at construction and refreshed by getCachedLayerState and redeemed.
 */
package com.bratarel.print4d.android.data;

import android.util.Log;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.util.DatabaseHelper;
import com.bratarel.print4d.android.util.Print4DConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionLayerInfo extends LayerInfo
{
  private long startTimestamp;
  private long endTimestamp;
  private long redeemDate;
  private String teaserUrl;


  public PromotionLayerInfo(JSONObject layerData) throws JSONException
  {
    super(layerData);
    // Assigned after the superclass constructor so the promotion type and group replace whatever
    // it set.
    this.layerType = Print4DConstants.LAYER_TYPE_PROMO;
    this.layerGroupType = Print4DConstants.LAYER_GROUP_TYPE_PROMO;


    if(layerData.has("teaserUrl"))
    {
      this.teaserUrl = layerData.getString("teaserUrl");
    }

    // The trailing Z is a quoted literal, so only the UTC zone set next makes the times UTC; text
    // with fractional seconds fails to match.
    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Print4DManager.getLocale());
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    if(layerData.has("start"))
    {
      try {
        String startString = layerData.getString("start");
        if(startString != null)
        {

          this.startTimestamp = sdf.parse(startString).getTime();
        }
      }
      catch(Exception e)
      {

        // A malformed start is only logged: startTimestamp stays 0 and construction continues.
        Log.e(getClass().getName(), e.getMessage());
      }
    }

    if(layerData.has("end"))
    {
      try
      {
        String endString = layerData.getString("end");
        if(endString != null)
        {

          this.endTimestamp = sdf.parse(endString).getTime();
        }
      }
      catch(Exception e)
      {
        Log.e(getClass().getName(), e.getMessage());
      }
    }

    // Without a stored row redeemDate stays 0.
    CachedLayerState cache = DatabaseHelper.getInstance().getCachedLayerState(getLayerId());
    if(cache != null)
    {
      this.redeemDate = cache.getStateSet();
    }
  }

  public String getTeaserUrl() {
    return teaserUrl;
  }

  public long getStartTimestamp() {
    return startTimestamp;
  }

  public long getEndTimestamp() {
    return endTimestamp;
  }

  /**
   * Sets redeemDate to now; an existing row only gets state 1, while a new row also stores now as
   * its stateSet.
   */
  public void redeem()
  {
    CachedLayerState cache = DatabaseHelper.getInstance().getCachedLayerState(getLayerId());
    this.redeemDate = new Date().getTime();
    if(cache != null)
    {

      DatabaseHelper.getInstance().updateCachedLayerState(getLayerId(), 1);
    }
    else
    {

      cache = new CachedLayerState();
      cache.setLayerId(getLayerId());
      cache.setLastUpdate(new Date().getTime());
      cache.setState(1);
      cache.setStateSet(this.redeemDate);
      DatabaseHelper.getInstance().addCachedLayerState(cache);
    }
  }

  /**
   * An existing row gets state 2, and a zero redeemDate is filled from its stateSet. Without a
   * row, the current time is recorded as the redemption, in a new row with state 2.
   */
  public void invalidate()
  {
    CachedLayerState cache = DatabaseHelper.getInstance().getCachedLayerState(getLayerId());
    if(cache != null)
    {

      if(redeemDate == 0)
      {
        redeemDate = cache.getStateSet();
      }
      DatabaseHelper.getInstance().updateCachedLayerState(getLayerId(), 2);
    }
    else
    {

      redeemDate = new Date().getTime();
      cache = new CachedLayerState();
      cache.setLayerId(getLayerId());
      cache.setLastUpdate(new Date().getTime());
      cache.setState(2);
      cache.setStateSet(redeemDate);
      DatabaseHelper.getInstance().addCachedLayerState(cache);
    }
  }

  /**
   * Copies stateSet into redeemDate only when nonzero, so a row without a time never clears a
   * known redemption.
   */
  public CachedLayerState getCachedLayerState()
  {
    CachedLayerState cache = DatabaseHelper.getInstance().getCachedLayerState(getLayerId());
    if(cache != null && cache.getStateSet() != 0)
    {
      redeemDate = cache.getStateSet();
    }

    return cache;
  }

  public void deleteCachedLayerState()
  {
    DatabaseHelper.getInstance().deleteCachedLayerState(getLayerId());
  }

  /**
   * Falls back to the row when redeemDate is 0 and caches its stateSet; since invalidate also
   * writes stateSet, an invalidated promotion counts as redeemed here.
   */
  public boolean redeemed()
  {
    if(redeemDate != 0)
    {
      return true;
    }
    else
    {
      CachedLayerState cache = DatabaseHelper.getInstance().getCachedLayerState(getLayerId());
      if(cache != null && cache.getStateSet() != 0)
      {
        redeemDate = cache.getStateSet();
        return true;
      }
      else
      {
        return false;
      }
    }
  }
}
