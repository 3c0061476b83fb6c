/*
 * Covers the permission flow. refuse plays the system dialog saying no, and sets whether the
 * system should show a rationale next time. The first test walks location from main, camera from
 * the scanner menu entry and contacts from a contact's name, each through its own
 * PermissionActivity. The second test checks the texts of each permission screen, and where its
 * button leads, for both rationale states.
 */
package com.bratarel.print4d.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    /**
     * Kept so the first test can count the register requests the server received.
     */
    private StubServer server;

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    /** The host answers the system prompt the screen opened with no; askAgain: the system explains next time. */
    private static void refuse(Activity screen, boolean askAgain) {
        Intent prompt = shadowOf(screen).getNextStartedActivity();
        // The prompt is the permission request activity Robolectric recorded; its names extra
        // lists what was asked.
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(names);
        // The rationale flag is set only for the first name; a false value makes the permission
        // screen offer the settings page next.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(names[0], askAgain);
        // The results array holds one entry, so this reply assumes the prompt asked for a single
        // permission.
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
    }

    private static void returnResult(Activity caller, Activity screen) {
        assertTrue(screen.isFinishing());
        // Forwards the finished screen's own result code and intent to the caller, as the system
        // would.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static String texts(Activity screen) {
        TextView secondary = screen.findViewById(R.id.secondaryButton);
        // Joins title, button and secondary button with "|", writing "-" when the secondary button
        // is not visible.
        return String.join("|", ((TextView) screen.findViewById(R.id.title)).getText(),
                ((TextView) screen.findViewById(R.id.button)).getText(),
                secondary.getVisibility() == View.VISIBLE ? secondary.getText() : "-");
    }

    @Test
    public void refusedPermissionsOpenTheirScreen() throws Exception {
        server = AppHost.startServer();
        Activity main = AppHost.launch(false);
        // Location is refused with a rationale; main still goes on to the location screen.
        refuse(main, true);
        Activity location = AppHost.follow(main);
        assertEquals("Location access|Allow location|Not now", texts(location));
        location.findViewById(R.id.secondaryButton).performClick();
        returnResult(main, location);
        DisplayActivity display = (DisplayActivity) AppHost.follow(main);
        // Choosing Not now lets main continue to a display screen, and the register call was made
        // exactly once.
        assertEquals(1, server.getRequestCount("user/register"));

        display.findViewById(R.id.side_menu_content).findViewWithTag("SCANNER").performClick();
        refuse(display, true);
        Activity camera = AppHost.follow(display);
        assertEquals("Camera access|Allow|-", texts(camera));
        camera.findViewById(R.id.button).performClick();
        // A second refusal without a rationale switches the button to the settings page.
        refuse(camera, false);
        assertEquals("Camera access|Allow in settings|-", texts(camera));
        camera.findViewById(R.id.button).performClick();
        Intent settings = shadowOf(camera).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + camera.getPackageName(), settings.getDataString());
        // Granting camera while the screen is left and resumed lets it finish, and the display
        // then starts ScannerActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppHost.leaveAndReturn(camera);
        returnResult(display, camera);
        assertEquals(ScannerActivity.class.getName(), shadowOf(display).getNextStartedActivity().getComponent().getClassName());

        ViewGroup bar = display.findViewById(R.id.bottomBar);
        assertTrue(AppHost.await(() -> bar.getChildCount() > 0));
        // Index 2 is the Contact tab; tapping the name opens a dialog whose first item asks for
        // contacts.
        bar.getChildAt(2).performClick();
        AppHost.await(() -> true);
        AppHost.tap(display.findViewById(R.id.nameLayout), 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        refuse(display, true);
        Activity contacts = AppHost.follow(display);
        assertEquals("Contacts access|Allow|-", texts(contacts));
        // Backing out of the contacts screen starts nothing new and keeps the display open.
        contacts.onBackPressed();
        returnResult(display, contacts);
        assertFalse(display.isFinishing());
        assertNull(shadowOf(display).getNextStartedActivity());
    }

    /** Per permission and per rationale state: title, description, button label, cancel, and where the button leads. */
    @Test
    public void screenTextsAndButtonsFollowPermissionAndRationale() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        StringBuilder shown = new StringBuilder();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_CONTACTS}) {
            for (boolean rationale : new boolean[]{true, false}) {
                // With a rationale the button re-requests the permission; without one it opens the
                // app's settings page.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
                // The request code 7 is arbitrary; the test reads only the started screen.
                PermissionActivity.startInstance(caller, permission, 7);
                Activity screen = AppHost.follow(caller);
                screen.findViewById(R.id.button).performClick();
                Intent next = shadowOf(screen).getNextStartedActivity();
                shown.append(texts(screen)).append('|')
                        .append(((TextView) screen.findViewById(R.id.description)).getText()).append(" -> ")
                        .append(next.hasExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
                                ? next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0] : next.getAction())
                        .append('\n');
            }
        }
        assertEquals("Camera access|Allow|-|To scan a printed page, the app needs access to the camera. -> android.permission.CAMERA\n"
                + "Camera access|Allow in settings|-|To scan a printed page, the app needs access to the camera. -> "
                + Settings.ACTION_APPLICATION_DETAILS_SETTINGS + "\n"
                + "Location access|Allow location|Not now|The app uses your location to show content for your region. -> "
                + "android.permission.ACCESS_FINE_LOCATION\n"
                + "Location access|Allow location|Not now|The app uses your location to show content for your region. -> "
                + Settings.ACTION_APPLICATION_DETAILS_SETTINGS + "\n"
                + "Contacts access|Allow|-|To add a contact to your address book, the app needs access to your contacts. -> "
                + "android.permission.WRITE_CONTACTS\n"
                + "Contacts access|Allow in settings|-|To add a contact to your address book, the app needs access to your contacts. -> "
                + Settings.ACTION_APPLICATION_DETAILS_SETTINGS + "\n", shown.toString());
    }
}
