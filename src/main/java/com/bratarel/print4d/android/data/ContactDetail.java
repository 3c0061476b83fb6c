/*
 * Reads one contact entry's numeric type code and its detail text from JSON. The type falls back
 * to CONTACT_TYPE_UNKNOWN when the key is missing or JSON null. The detail stays null when absent,
 * and a non-numeric type throws JSONException.
 */
package com.bratarel.print4d.android.data;

import com.bratarel.print4d.android.util.Print4DConstants;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactDetail implements Serializable {

    private int type;
    private String detail;

    public ContactDetail(JSONObject j) throws JSONException{

        if(j == null){
            throw new JSONException("Contact Detail Data is null");
        }

        type = Print4DConstants.CONTACT_TYPE_UNKNOWN;

        if(j.has("type") && !j.isNull("type")){
            type = j.getInt("type");
        }

        if(j.has("detail")){
            detail = j.getString("detail");
        }
    }

    public String getDetail() {
        return detail;
    }

    public int getType() {
        return type;
    }
}
