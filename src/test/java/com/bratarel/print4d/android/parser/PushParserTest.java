/*
 * Checks PushParser.parse: a full push JSON fills every field, missing keys fall back to defaults,
 * and malformed JSON or a wrongly typed id gives null.
 */
package com.bratarel.print4d.android.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.bratarel.print4d.android.data.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushParserTest {

    private static String fields(PushMessage push) {
        // Joins the four fields with "|" so that one assertion covers them all.
        return push.getNotificationId() + "|" + push.getMessageText() + "|" + push.getAssetId() + "|" + push.getLayerId();
    }

    @Test
    public void parseReadsThePushJsonMissingKeysAsEmptyAndBadJsonAsNull() {
        assertEquals("-7|Hafen|1002|1002-info", fields(PushParser.parse(
                "{\"message\":\"Hafen\",\"assetId\":\"1002\",\"layerId\":\"1002-info\",\"notification_id\":-7}")));
        PushMessage empty = PushParser.parse("{}");
        // Missing keys give notification id -1 and empty strings, and both has-checks report
        // false.
        assertEquals("-1|||", fields(empty));
        assertFalse(empty.hasMessage() || empty.hasAssetId());
        assertNull(PushParser.parse("{\"message\":"));
        // A non-numeric notification_id is treated like broken JSON and yields null.
        assertNull(PushParser.parse("{\"notification_id\":\"x\"}"));
    }
}
