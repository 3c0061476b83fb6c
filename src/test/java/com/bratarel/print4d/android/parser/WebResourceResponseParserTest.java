/*
 * Round-trips a WebResourceResponse through WebResourceResponseParser's JSON form. Mime type,
 * encoding, status, reason phrase and headers survive the trip, but the body does not. A 3xx
 * status yields null.
 */
package com.bratarel.print4d.android.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebResourceResponseParserTest {

    @Test
    public void metadataSurvivesTheJsonRoundTripAndA3xxCodeGivesNull() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/css; charset=utf-8");
        headers.put("Cache-Control", "no-cache");
        // The body is a single byte, enough to show that it is not carried over.
        String json = WebResourceResponseParser.toJsonString(new WebResourceResponse("text/css", "utf-8", 404,
                "Not Found", headers, new ByteArrayInputStream(new byte[]{1})));

        WebResourceResponse back = WebResourceResponseParser.fromJsonString(json);
        assertEquals("text/css|utf-8|404|Not Found", back.getMimeType() + "|" + back.getEncoding() + "|"
                + back.getStatusCode() + "|" + back.getReasonPhrase());
        assertEquals(headers, back.getResponseHeaders());
        assertNull(back.getData());

        // Android's WebResourceResponse rejects status codes 300 to 399, and the parser answers
        // such JSON with null.
        assertNull(WebResourceResponseParser.fromJsonString(json.replace("404", "302")));
    }
}
