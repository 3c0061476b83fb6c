/*
 * Turns a calendar or event layer's JSON into start and end timestamps, an address with
 * coordinates, a continue URL and flags for whether the start and end carry a time of day. The
 * constructor fills the fields once. getCalLabelString and getClockLabelString then build display
 * text from them. Both treat a timestamp of 0 as missing and take their connector words from
 * string resources through the passed Context.
 */
package com.bratarel.print4d.android.data;

import android.content.Context;
import android.util.Log;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.util.Print4DConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarLayerInfo extends LayerInfo {

    /**
     * True only when neither startTime nor endTime was true in the JSON, because absent flags stay
     * false. When set, getClockLabelString returns null.
     */
    private boolean noTime;
    private boolean hasStartTime;
    private boolean hasEndTime;

    /**
     * Milliseconds since the epoch, parsed as UTC. The value is 0 when the key is absent or the
     * string did not parse, and both label methods read 0 as no value.
     */
    private long startTimestamp;
    private long endTimestamp;

    /**
     * Filled from the address object's title key, not from a top-level field.
     */
    private String location;

    // location / address
    private String street;
    private String postCode;
    private String city;
    private String country;

    // location
    private double latitude;
    private double longitude;

    private String continueUrl;

    public CalendarLayerInfo(JSONObject j) throws JSONException {
        super(j);

        layerType = Print4DConstants.LAYER_TYPE_CALENDAR;
        layerGroupType = Print4DConstants.LAYER_GROUP_TYPE_CALENDAR;


        // The pattern matches Z only as literal text, so without setting UTC here the string would
        // be read in the default time zone.
        DateFormat jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Print4DManager.getLocale());
        jsonDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Any failure, including a JSONException from getString or a ParseException, is logged and
        // leaves startTimestamp at 0 instead of rejecting the layer.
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

        // Unlike the string fields, a latitude or longitude that can't be read as a double throws
        // JSONException out of the constructor.
        if(j.has("address")){
            JSONObject address = j.getJSONObject("address");

            if(address.has("latitude")) {
                this.latitude = address.getDouble("latitude");
            }
            if(address.has("longitude")) {
                this.longitude = address.getDouble("longitude");
            }
            if(address.has("title")) {
                this.location = address.getString("title");
            }

            if(address.has("street")) {
                this.street = address.getString("street");
            }
            if(address.has("postCode")) {
                this.postCode = address.getString("postCode");
            }
            if(address.has("city")) {
                this.city = address.getString("city");
            }
            if(address.has("country")) {
                this.country = address.getString("country");
            }
        }


        // Stays null when the key is absent; nothing here reads it except its getter.
        if(j.has("continueUrl")){
            this.continueUrl = j.getString("continueUrl");
        }

        if(j.has("startTime")){
            this.hasStartTime = j.getBoolean("startTime");
        }

        if(j.has("endTime")){
            this.hasEndTime = j.getBoolean("endTime");
        }

        this.noTime = !this.hasStartTime && !this.hasEndTime;

    }


    /**
     * Formats the start as E, dd.MM.yyyy and returns null when there is no start. An end on the
     * same day formats to the identical string and is left out. Otherwise the to-word and the full
     * end date are appended. When the last five characters (.yyyy) of both strings match, the
     * start loses its year, giving E, dd.MM to E, dd.MM.yyyy.
     */
    public String getCalLabelString(Context context){

        if(startTimestamp == 0){
            return null;
        }

        String dateString = "";

        dateString += android.text.format.DateFormat.format("E, dd.MM.yyyy", startTimestamp);

        if(endTimestamp != 0){
            String endDateString = "";

            endDateString += android.text.format.DateFormat.format("E, dd.MM.yyyy", endTimestamp);

            if(!endDateString.equalsIgnoreCase(dateString)){
                // same year: omit the year on the start date
                if(dateString.substring(dateString.length() - 5, dateString.length()).equalsIgnoreCase(endDateString.substring(endDateString.length() - 5, endDateString.length()))){
                    dateString = dateString.substring(0, dateString.length() - 5) + " " + context.getString(R.string.cal_date_to) + " " + endDateString;
                }else{
                    dateString += " " + context.getString(R.string.cal_date_to) + " " + endDateString;
                }
            }
        }

        return dateString;
    }

    /**
     * Returns null when there is no start or when noTime is set. If start and end fall on the same
     * day, compared as dd.MM.yyyy strings, it shows from kk:mm to kk:mm without checking
     * hasStartTime or hasEndTime. Across days it shows only the start time when hasStartTime is
     * set, otherwise only the end time when hasEndTime is set and an end exists, otherwise null. A
     * missing end (0) formats as the epoch's day, so it usually takes the multi-day path.
     */
    public String getClockLabelString(Context context){

        if(startTimestamp == 0 || noTime){
            return null;
        }

        String timeString = null;

        boolean sameDay;

        String startDay = "" + android.text.format.DateFormat.format("dd.MM.yyyy", startTimestamp);
        String endDay = "" + android.text.format.DateFormat.format("dd.MM.yyyy", endTimestamp);
        sameDay = startDay.equalsIgnoreCase(endDay);

        if(startTimestamp != 0){

            if(sameDay){

                timeString = context.getString(R.string.cal_time_from) + " " + android.text.format.DateFormat.format("kk:mm", startTimestamp);
                timeString += " " + context.getString(R.string.cal_time_to) + " " + android.text.format.DateFormat.format("kk:mm", endTimestamp);
            }else{

                if(hasStartTime && startTimestamp != 0){
                    timeString = context.getString(R.string.cal_time_from) + " " + android.text.format.DateFormat.format("kk:mm", startTimestamp);
                }else if(hasEndTime && endTimestamp != 0){
                    timeString = context.getString(R.string.cal_time_to) + " " + android.text.format.DateFormat.format("kk:mm", endTimestamp);
                }
            }
        }

        return timeString;
    }


    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getLocation() {
        return location;
    }

    public boolean isNoTime() {
        return noTime;
    }

    public boolean isHasStartTime() {
        return hasStartTime;
    }

    public boolean isHasEndTime() {
        return hasEndTime;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public String getStreet() {
        return street;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getContinueUrl() {
        return continueUrl;
    }
}
