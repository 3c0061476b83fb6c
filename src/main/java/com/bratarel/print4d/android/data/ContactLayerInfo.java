/*
 * Reads a contact or address layer from the nested contact object: names, company, position, a
 * picture URL, address parts, coordinates and a list of ContactDetail entries. Every key is
 * optional, so any field may stay null or 0. getMapsQuery turns the stored location into a Google
 * Maps search URL, preferring coordinates over the address text.
 */
package com.bratarel.print4d.android.data;

import com.bratarel.print4d.android.util.Print4DConstants;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactLayerInfo extends LayerInfo {

    private String firstName;
    private String lastName;

    private String company;
    private String position;

    private List<ContactDetail> contacts;

    // location
    private String street;
    private String postCode;
    private String city;
    private String country;

    // location
    private double latitude;
    private double longitude;

    public ContactLayerInfo(JSONObject j) throws JSONException {
        super(j);

        // Created before parsing, so getContacts returns an empty list rather than null when the
        // contact object or its details are missing.
        contacts = new ArrayList<ContactDetail>();

        layerType = Print4DConstants.LAYER_TYPE_CONTACT;
        layerGroupType = Print4DConstants.LAYER_GROUP_TYPE_CONTACT;

        if(j.has("contact")){
            JSONObject contact = j.getJSONObject("contact");

            if(contact.has("pictureUrl")) {
                // Replaces the previewUrl that LayerInfo read from the top-level previewUrl key,
                // but only when pictureUrl is present.
                this.previewUrl = contact.getString("pictureUrl");
            }
            if(contact.has("firstName")) {
                this.firstName = contact.getString("firstName");
            }
            if(contact.has("lastName")) {
                this.lastName = contact.getString("lastName");
            }
            if(contact.has("company")) {
                this.company = contact.getString("company");
            }
            if(contact.has("position")) {
                this.position = contact.getString("position");
            }

            if(contact.has("address")){
                JSONObject address = contact.getJSONObject("address");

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

                // Coordinates are read as strings and parsed, so both numbers and numeric strings
                // work. A malformed value becomes 0 instead of failing the whole layer. Since 0
                // also means unknown, getMapsQuery then falls back to the address text.
                if(address.has("latitude")){
                    try{
                        this.latitude = Double.valueOf(address.getString("latitude"));
                    }catch(NumberFormatException e){
                        this.latitude = 0;
                    }
                }
                if(address.has("longitude")){
                    try{
                        this.longitude = Double.valueOf(address.getString("longitude"));
                    }catch(NumberFormatException e){
                        this.longitude = 0;
                    }
                }
            }

            if(contact.has("details")){
                JSONArray details = contact.getJSONArray("details");

                // Each element must be a JSON object; getJSONObject throws otherwise, and so does
                // ContactDetail for bad data, aborting the whole layer.
                if(details != null && details.length() > 0){
                    for(int i=0;i<details.length();i++){
                        JSONObject detail = details.getJSONObject(i);

                        if(detail != null){
                            contacts.add(new ContactDetail(detail));
                        }
                    }
                }
            }
        }
    }


    /**
     * With both coordinates non-zero it returns a loc: query with the pair URL-encoded. For
     * example, 1.5 and 2.25 give q=loc:1.5%2C2.25. If either coordinate is 0 it joins the
     * non-empty street, post code, city and country with ", ", encoding the separator too, so
     * street A St and city B give q=A+St%2CB. Without usable coordinates or any address part it
     * returns null.
     */
    public String getMapsQuery(){

        try {

            if(getLatitude() != 0 && getLongitude() != 0){

                return "http://maps.google.com/?" + "q=" + "loc:" + URLEncoder.encode("" + latitude + "," + longitude, "utf-8");

            }else{

                String query = "";

                if(getStreet() != null && getStreet().length() > 0){
                    query += URLEncoder.encode(getStreet(), "utf-8");
                }

                if(getPostCode() != null && getPostCode().length() > 0){

                    if(query.length() > 0){
                        query += URLEncoder.encode(", " + getPostCode(), "utf-8");
                    }else{
                        query += URLEncoder.encode(getPostCode(), "utf-8");
                    }
                }

                if(getCity() != null && getCity().length() > 0){

                    if(query.length() > 0){
                        query += URLEncoder.encode(", " + getCity(), "utf-8");
                    }else{
                        query += URLEncoder.encode(getCity(), "utf-8");
                    }
                }

                if(getCountry() != null && getCountry().length() > 0){

                    if(query.length() > 0){
                        query += URLEncoder.encode(", " + getCountry(), "utf-8");
                    }else{
                        query += URLEncoder.encode(getCountry(), "utf-8");
                    }
                }

                if(query.length() > 0){
                    return "http://maps.google.com/?" + "q=" + query;
                }
            }

        } catch (UnsupportedEncodingException e) {
            Log.e(this.getClass().toString(), e.getMessage());
        }

        return null;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompany() {
        return company;
    }

    public String getPosition() {
        return position;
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

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public List<ContactDetail> getContacts() {
        return contacts;
    }
}
