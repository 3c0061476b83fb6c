/*
 * Checks how CalendarLayerInfo turns a start and an end instant plus two flags into a date label
 * and a clock label. Each case builds its layer through the event helper, which turns short UTC
 * times into full timestamps. The setup pins the default locale to US and the zone to
 * Europe/Berlin, so weekday names are English and each UTC time shows shifted by the Berlin
 * offset.
 */
package com.bratarel.print4d.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarLayerInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test because the expected labels depend on the default zone and locale;
     * without it the same instants would format differently on another machine.
     */
    @Before
    public void fixLocale() {
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    /**
     * A null start or end leaves that key out of the JSON entirely, while both flags are always
     * written. A value such as "T17:00" gets ":00Z" appended and becomes a full UTC timestamp
     * "T17:00:00Z".
     */
    private static CalendarLayerInfo event(String start, String end, boolean startTime, boolean endTime) throws Exception {
        JSONObject json = new JSONObject().put("startTime", startTime).put("endTime", endTime);
        if (start != null) {
            json.put("start", start + ":00Z");
        }
        if (end != null) {
            json.put("end", end + ":00Z");
        }
        return new CalendarLayerInfo(json);
    }

    @Test
    public void dateLabelPrintsSameDayOnceAndYearOnceInTheSameYear() throws Exception {
        // Without a start there is no date label, even though an end is present.
        assertNull(event(null, "2027-06-12T20:00", true, true).getCalLabelString(context));
        assertEquals("Sat, 12.06.2027", event("2027-06-12T17:00", null, true, true).getCalLabelString(context));
        assertEquals("Sat, 12.06.2027", event("2027-06-12T17:00", "2027-06-12T20:00", true, true).getCalLabelString(context));
        // 22:30 UTC is 00:30 the next day in Berlin summer time, so the label moves to the Sunday;
        // false flags do not hide the date.
        assertEquals("Sun, 13.06.2027", event("2027-06-12T22:30", null, false, false).getCalLabelString(context));
        // For a range within one year the year is printed once, after the end date only.
        assertEquals("Fri, 03.09 to Sun, 05.09.2027", event("2027-09-03T10:00", "2027-09-05T18:00", true, false).getCalLabelString(context));
        // When the range crosses into a new year, both dates carry their own year.
        assertEquals("Fri, 31.12.2027 to Sun, 02.01.2028", event("2027-12-31T20:00", "2028-01-02T10:00", false, false).getCalLabelString(context));
    }

    @Test
    public void timeLabelShowsBothTimesOnOneDayAndOneFlaggedTimeAcrossDays() throws Exception {
        // On a single day both times show even though endTime is false: 17:00 and 20:00 UTC become
        // 19:00 and 22:00.
        assertEquals("from 19:00 to 22:00", event("2027-06-12T17:00", "2027-06-12T20:00", true, false).getClockLabelString(context));
        // Across days only flagged times show, and with both flags set only the start appears.
        assertEquals("from 12:00", event("2027-09-03T10:00", "2027-09-05T18:00", true, true).getClockLabelString(context));
        assertEquals("to 20:00", event("2027-09-03T10:00", "2027-09-05T18:00", false, true).getClockLabelString(context));
        // With neither flag set there is no clock label, even on a single day.
        assertNull(event("2027-06-12T17:00", "2027-06-12T20:00", false, false).getClockLabelString(context));
        assertNull(event(null, "2027-06-12T20:00", true, true).getClockLabelString(context));
    }
}
