/*
 * Builds an offer layer. LayerInfo parses the shared fields, then the constructor sets the offer
 * and promo codes and reads an optional image URL plus start and end times. The dates are parsed
 * the same way as in CalendarLayerInfo, and callers read them as raw timestamps through the
 * getters.
 */
package com.bratarel.print4d.android.data;

import android.util.Log;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.util.Print4DConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares LAYER_GROUP_TYPE_PROMO with AppLayerInfo, so both fall into the same group when filtering
 * by group type.
 */
public class OfferLayerInfo extends LayerInfo {

    /**
     * Milliseconds since the epoch in UTC; 0 when the key is absent or could not be parsed.
     */
    private long startTimestamp;
    private long endTimestamp;

    private String imageUrl;

    public OfferLayerInfo(JSONObject j) throws JSONException {
        super(j);

        layerType = Print4DConstants.LAYER_TYPE_OFFER;
        layerGroupType = Print4DConstants.LAYER_GROUP_TYPE_PROMO;

        if(j.has("imageUrl")) {
            this.imageUrl = j.getString("imageUrl");
        }

        // Z is matched as literal text, so UTC must be set explicitly or the string would be read
        // in the default time zone.
        DateFormat jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Print4DManager.getLocale());
        jsonDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Any exception while reading or parsing is logged and leaves the timestamp at 0, so a bad
        // date does not reject the offer.
        if(j.has("start")){
            try{
                String startDate = j.getString("start");
                if(startDate != null){
                    startTimestamp = jsonDateFormat.parse(startDate).getTime();
                }
            }catch (Exception e) {
                Log.e(this.getClass().getName(), e.getMessage());
            }
        }

        if(j.has("end")){
            try{
                String endDate = j.getString("end");
                if(endDate != null){
                    endTimestamp = jsonDateFormat.parse(endDate).getTime();
                }
            }catch (Exception e) {
                Log.e(this.getClass().getName(), e.getMessage());
            }
        }
    }


    public String getImageUrl() {
        return imageUrl;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }
}
