/*
 * Checks the events list and the EventFragment detail screen. The first test opens the events tab
 * in the running app and checks the list rows, the detail view, the calendar insert intent and the
 * register link. The show helper instead hosts an EventFragment on its own with a given
 * CalendarLayerInfo. It calls the private getStaticMapUrl by reflection and taps the map image,
 * which shows which place data the map uses and when the register button appears. The locale and
 * zone are pinned as in CalendarLayerInfoTest, so labels such as "from 19:00 to 22:00" match.
 */
package com.bratarel.print4d.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.CalendarLayerInfo;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /**
     * Labels are formatted in the default locale and zone, so both are fixed before each test.
     */
    @Before
    public void fixLocale() {
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    /**
     * A hidden field returns null, so assertNull on the result checks that the view is hidden.
     */
    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void eventsTabListsEventsAndEventAddsToCalendar() throws Exception {
        AppHost.startServer();
        final FragmentActivity display = (FragmentActivity) AppHost.follow(AppHost.launch());
        final ViewGroup bar = display.findViewById(R.id.bottomBar);
        assertTrue(AppHost.await(() -> bar.getChildCount() > 0));

        // the events tab is the fifth group, hidden behind "more"; the dialog clicks it the same way
        bar.getChildAt(4).performClick();
        final ListView list = display.findViewById(R.id.listOfEvents);
        // The rows appear only after the events load, so the test waits until both are present.
        assertTrue(AppHost.await(() -> list.getChildCount() == 2));
        View concert = list.getChildAt(0);
        View festival = list.getChildAt(1);
        assertEquals("Hafenkonzert", text(concert, R.id.title));
        // The list uses the same labels as CalendarLayerInfo, with 17:00 UTC shown as 19:00.
        assertEquals("Sat, 12.06.2027", text(concert, R.id.date));
        assertEquals("from 19:00 to 22:00", text(concert, R.id.time));
        assertEquals("Landungsbruecken", text(concert, R.id.place));
        assertEquals("Fri, 03.09 to Sun, 05.09.2027", text(festival, R.id.date));
        assertEquals("from 12:00", text(festival, R.id.time));
        assertEquals("Rathausmarkt 1, 20095 Hamburg", text(festival, R.id.place));

        // Tapping row 0 opens the detail fragment under the tag "eventfragtag".
        shadowOf(list).performItemClick(0);
        View event = display.getSupportFragmentManager().findFragmentByTag("eventfragtag").getView();
        assertEquals("Hafenkonzert", text(event, R.id.eventName));
        assertEquals("Sat, 12.06.2027", text(event, R.id.date));
        assertEquals("from 19:00 to 22:00", text(event, R.id.time));
        assertEquals("Landungsbruecken", text(event, R.id.place));
        assertEquals("Register", text(event, R.id.registerButton));
        // the static map can't be fetched here, so it stays hidden
        assertEquals(View.GONE, event.findViewById(R.id.mapLayout).getVisibility());

        View calendarButton = event.findViewById(R.id.calendarButton);
        assertEquals(View.VISIBLE, calendarButton.getVisibility());
        calendarButton.performClick();
        Intent insert = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("vnd.android.cursor.item/event", insert.getType());
        // Begin and end are UTC milliseconds and do not depend on the default zone; they lie
        // 10800000 ms apart, the three hours from 19:00 to 22:00.
        assertEquals(1812819600000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1812830400000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Hafenkonzert", insert.getStringExtra(CalendarContract.Events.TITLE));
        // The description is trimmed before comparing, so surrounding whitespace does not matter.
        assertEquals("Open-Air-Konzert am Wasser. Eintritt frei.", insert.getStringExtra(CalendarContract.Events.DESCRIPTION).trim());
        assertEquals("Landungsbruecken", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        event.findViewById(R.id.registerButton).performClick();
        // Register opens the event's page URL on the local server.
        assertEquals("http://localhost:8080/pages/event-register.html", shadowOf(display).getNextStartedActivity().getDataString());
    }

    /** Shows the event in a host screen: [static map URL at 640x322, maps query the map opens, register text or null]. */
    private static String[] show(String json) throws Exception {
        EventFragment fragment = new EventFragment();
        fragment.setData(new CalendarLayerInfo(new JSONObject(json)));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its views exist before the click and the
        // reflective call.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // setAccessible lets the test call the method whatever its declared access.
        Method staticMap = EventFragment.class.getDeclaredMethod("getStaticMapUrl", int.class, int.class);
        staticMap.setAccessible(true);
        // Tapping the map image starts the maps activity, whose data URI is the second value
        // returned.
        host.findViewById(R.id.mapimg).performClick();
        return new String[] {(String) staticMap.invoke(fragment, 640, 322),
                shadowOf(host).getNextStartedActivity().getDataString(), text(fragment.getView(), R.id.registerButton)};
    }

    @Test
    public void mapsUseCoordinatesThenAddressThenLocationAndRegisterNeedsContinueUrl() throws Exception {
        String place = "\"title\":\"Landungsbruecken\",\"street\":\"Rathausmarkt 1\",\"postCode\":\"20095\",\"city\":\"Hamburg\",\"country\":\"Deutschland\"";
        // Both coordinates are non-zero, so the map centre and marker use them, and the maps link
        // uses ll= with the comma encoded. A non-empty continueUrl makes the register button show.
        String[] coordinates = show("{\"continueUrl\":\"example.org/anmelden\",\"address\":{\"latitude\":53.5456,\"longitude\":9.9667," + place + "}}");
        assertEquals("http://maps.googleapis.com/maps/api/staticmap?center=53.5456,9.9667&zoom=16&size=640x322&maptype=roadmap"
                + "&markers=color:red%7Clabel:S%7C53.5456,9.9667&sensor=false", coordinates[0]);
        assertEquals("http://maps.google.com/?ll=53.5456%2C9.9667", coordinates[1]);
        assertEquals("Register", coordinates[2]);

        // A zero latitude falls back to the address. The centre stays empty, while the marker and
        // the q= link use the form-encoded address, and an empty continueUrl hides the register
        // button.
        String[] address = show("{\"continueUrl\":\"\",\"address\":{\"latitude\":0,\"longitude\":9.9667," + place + "}}");
        String encoded = "Rathausmarkt+1%2C+20095%2C+Hamburg%2C+Deutschland";
        assertEquals("http://maps.googleapis.com/maps/api/staticmap?center=&zoom=16&size=640x322&maptype=roadmap"
                + "&markers=color:red%7Clabel:S%7C" + encoded + "&sensor=false", address[0]);
        assertEquals("http://maps.google.com/?q=" + encoded, address[1]);
        assertNull(address[2]);

        // Without coordinates or a street, the place title alone fills the centre, the marker and
        // the query; with no continueUrl, register stays hidden.
        String[] location = show("{\"address\":{\"title\":\"St. Pauli\",\"city\":\"Hamburg\"}}");
        assertEquals("http://maps.googleapis.com/maps/api/staticmap?center=St.+Pauli&zoom=16&size=640x322&maptype=roadmap"
                + "&markers=color:red%7Clabel:S%7CSt.+Pauli&sensor=false", location[0]);
        assertEquals("http://maps.google.com/?q=St.+Pauli", location[1]);
        assertNull(location[2]);
    }
}
