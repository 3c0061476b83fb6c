/*
 * Runs the contact screen under Robolectric and checks which contact rows ContactLayerInfo data
 * produces. Both tests first register AddressBook under the contacts authority, so inserts made
 * through the resolver land in its static row list. The first test starts the app against the
 * local server, opens the contact tab from the bottom bar and reads the fields of the first pager
 * page. It then taps the address, website and name areas and follows the resulting intents, the
 * action dialog and the WRITE_CONTACTS permission round trip. The second test calls
 * Print4DManager.addContact directly and compares the recorded rows.
 */
package com.bratarel.print4d.android.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.ContactLayerInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest {

    /** The device's contacts provider: keeps each row the app inserts as "mimetype data1 data2". */
    public static class AddressBook extends ContentProvider {
        /**
         * Static so the test can read the rows after the resolver has created the provider;
         * onCreate clears the list, so each setupContentProvider call starts empty.
         */
        static final List<String> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The raw-contact insert has no mimetype and is recorded as just "raw". Other rows
            // keep only the text after the last slash of the mimetype, then data1 and, if the key
            // is present, data2. For example "vnd.android.cursor.item/phone_v2" with data1
            // "0171/2" and data2 2 becomes "phone_v2 0171/2 2".
            String mime = values.getAsString(ContactsContract.Data.MIMETYPE);
            rows.add(mime == null ? "raw" : mime.substring(mime.lastIndexOf('/') + 1) + " " + values.get("data1")
                    + (values.containsKey("data2") ? " " + values.get("data2") : ""));
            // Returns the row count as the new id, so the first insert gets id 1 and each later
            // insert a higher one.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    /**
     * Sends a full down-and-up touch at the view's origin, so listeners that react to touch events
     * see a complete press.
     */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * A hidden field reads as "-", so the joined string below also checks which fields are
     * visible.
     */
    private static String text(View page, int id) {
        TextView view = page.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void contactPagesShowDetailsAndActionsAddDialMailMapAndWebsite() throws Exception {
        // Registered before the app starts, so every contact write in this test reaches
        // AddressBook.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        AppHost.startServer();
        Activity display = AppHost.follow(AppHost.launch());
        ViewGroup bar = display.findViewById(R.id.bottomBar);
        // The bar fills in later, so the test waits until it has children before clicking child 2,
        // the button that leads to the contact fragment.
        assertTrue(AppHost.await(() -> bar.getChildCount() > 0));
        bar.getChildAt(2).performClick();
        AppHost.await(() -> true);

        ViewPager pager = display.findViewById(R.id.pager);
        // The pager holds two pages, one per contact; the second page is checked further down.
        assertEquals(2, pager.getAdapter().getCount());
        Fragment contact = ((FragmentActivity) display).getSupportFragmentManager().findFragmentByTag(ContactFragment.TAG);
        View page = contact.getChildFragmentManager().getFragments().get(0).getView();
        // The expected value joins the first page's eight fields in the order listed, separated by
        // "|".
        assertEquals("Berger, Anna|Chefredakteurin, Stadtmagazin Verlag|040/1234567|0170/1234567|redaktion@example.com"
                + "|Hafenstrasse 12|20457, Hamburg|http://localhost:8080/pages/website.html",
                String.join("|", text(page, R.id.firstLastName), text(page, R.id.posCompanyLabel), text(page, R.id.phoneNrLabel),
                        text(page, R.id.mobileNrLabel), text(page, R.id.emailLabel), text(page, R.id.streetNr),
                        text(page, R.id.postCity), text(page, R.id.websiteLabel)));

        ShadowActivity host = shadowOf(display);
        // The address tap opens a maps URL built from the contact's coordinates, as in
        // ContactLayerInfoTest.
        tap(page.findViewById(R.id.addressLayout));
        assertEquals(Uri.parse("http://maps.google.com/?q=loc:53.5439%2C9.985"), host.getNextStartedActivity().getData());
        tap(page.findViewById(R.id.websiteLayout));
        assertEquals(Uri.parse("http://localhost:8080/pages/website.html"), host.getNextStartedActivity().getData());

        tap(page.findViewById(R.id.nameLayout));
        // The name tap opens a list dialog with, in order, add, the landline number, the mobile
        // number, the email address and Cancel.
        ShadowAlertDialog actions = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[]{"Add to address book", "040/1234567", "0170/1234567", "redaktion@example.com", "Cancel"},
                actions.getItems());
        AppHost.await(() -> true);
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        TextView row = (TextView) rows.getAdapter().getView(0, null, rows);
        // The row text size must equal the text_size_18 dimension resolved at the xhdpi density
        // set on this test, within 0.5 to allow for float rounding.
        assertEquals(display.getResources().getDimension(R.dimen.text_size_18), row.getTextSize(), 0.5f);
        // Item 1, the landline, starts ACTION_DIAL with a tel: URI that holds the number exactly
        // as shown.
        actions.clickOnItem(1);
        Intent dial = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:040/1234567", dial.getDataString());
        // Item 3, the email, starts an intent that carries the mail intent in EXTRA_INTENT, and
        // the address sits in that inner intent's EXTRA_EMAIL.
        actions.clickOnItem(3);
        Intent mail = host.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"redaktion@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Adding needs WRITE_CONTACTS, so the first click only requests it. The test grants it and
        // passes the grant back through onRequestPermissionsResult, which writes the contact and
        // shows the toast.
        actions.clickOnItem(0);
        ShadowActivity.PermissionsRequest request = host.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CONTACTS}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        display.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("The contact was added to your address book.", ShadowToast.getTextOfLatestToast());
        // Row 0 is the raw contact. Row 1 is the name row, whose data1 holds the last and first
        // name separated by a space, with no data2.
        assertEquals("name Berger Anna", AddressBook.rows.get(1));

        pager.setCurrentItem(1);
        AppHost.await(() -> true);
        assertEquals("Kaiser, Bernd", text(contact.getChildFragmentManager().getFragments().get(1).getView(), R.id.firstLastName));
        View indicator = display.findViewById(R.id.indicator);
        // Measuring with UNSPECIFIED gives the indicator's natural size, and a positive width
        // shows it has something to draw.
        indicator.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(indicator.getMeasuredWidth() > 0);
    }

    @Test
    public void addContactWritesDetailsOfTypes1245AndSkipsEmptyOnes() throws Exception {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // The details mix types 1 to 5 with an empty detail, a missing detail and a type-3 entry.
        ContactLayerInfo contact = new ContactLayerInfo(new JSONObject("{\"contact\":{\"firstName\":\"Bernd\",\"details\":["
                + "{\"type\":1,\"detail\":\"040/1\"},{\"type\":1,\"detail\":\"\"},{\"type\":2,\"detail\":\"0171/2\"},"
                + "{\"type\":3,\"detail\":\"fax\"},{\"type\":4,\"detail\":\"b@example.com\"},{\"type\":4},"
                + "{\"type\":5,\"detail\":\"example.com\"}]}}"));
        // For this input addContact returns null.
        assertNull(Print4DManager.addContact(contact));
        // Only non-empty details of types 1, 2, 4 and 5 are written, the mobile number before the
        // landline, and type 3 is skipped. data2 uses the platform type codes: phone 2 for mobile
        // and 3 for work, email 2 for work and website 5 for work. A work postal-address row is
        // always added, with data1 null here because the contact has no address.
        assertEquals("[raw, name Bernd, phone_v2 0171/2 2, phone_v2 040/1 3, email_v2 b@example.com 2, website example.com 5, "
                + "postal-address_v2 null 2]", AddressBook.rows.toString());
    }
}
