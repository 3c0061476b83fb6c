/*
 * Checks how ContactLayerInfo builds a maps query URL from a contact's address object. Coordinates
 * are used when both latitude and longitude are usable. Otherwise the non-empty address parts are
 * used, and with neither available the query is null.
 */
package com.bratarel.print4d.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactLayerInfoTest {

    /**
     * Embeds the given address JSON text in a contact layer and returns that layer's query.
     */
    private static String mapsQuery(String address) throws Exception {
        return new ContactLayerInfo(new JSONObject("{\"type\":\"contact\",\"contact\":{\"address\":" + address + "}}")).getMapsQuery();
    }

    @Test
    public void mapsQueryUsesCoordinatesWhenBothSetElseTheAddressElseNothing() throws Exception {
        // The coordinates are parsed as numbers, so "9.9850" prints as 9.985, and the comma
        // between them is percent-encoded.
        assertEquals("http://maps.google.com/?q=loc:53.5439%2C9.985",
                mapsQuery("{\"street\":\"Hafenstrasse 12\",\"latitude\":\"53.5439\",\"longitude\":\"9.9850\"}"));
        // A latitude of "0" counts as unset, so the post code, city and country are joined with ",
        // " and form-encoded.
        assertEquals("http://maps.google.com/?q=20457%2C+Hamburg%2C+Deutschland",
                mapsQuery("{\"postCode\":\"20457\",\"city\":\"Hamburg\",\"country\":\"Deutschland\",\"latitude\":\"0\",\"longitude\":\"9.9\"}"));
        // A longitude that doesn't parse also falls back to the address; the empty city is
        // skipped, which leaves only the street.
        assertEquals("http://maps.google.com/?q=Marktplatz+3",
                mapsQuery("{\"street\":\"Marktplatz 3\",\"city\":\"\",\"latitude\":\"53.5\",\"longitude\":\"x\"}"));
        // With an empty street and only one coordinate there is nothing to search for, so the
        // query is null.
        assertNull(mapsQuery("{\"street\":\"\",\"latitude\":\"53.5\"}"));
    }
}
