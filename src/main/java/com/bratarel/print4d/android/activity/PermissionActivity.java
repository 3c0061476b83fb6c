/*
 * Shows a screen that explains one runtime permission and leads the user to grant it, and offers
 * static helpers that check, explain and request permissions. A caller starts it with
 * startInstance, which stores the permission name in the intent. onCreate reads that name and
 * fills the title, description and buttons for camera, fine location or contacts writing. The main
 * button either opens the system dialog, whose answer comes back to onRequestPermissionsResult
 * under the private request code, or opens the app's settings page. When the permission is found
 * granted, in that callback or in onStart after returning from settings, the screen closes with
 * RESULT_OK.
 */
package com.bratarel.print4d.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bratarel.print4d.android.R;

/**
 * an Activity explaining and requesting a certain permission
 * the process is the following:
 *  1. the button either requests the permission via {@link ActivityCompat#requestPermissions(Activity, String[], int)}
 *     (if a rationale should be shown) or launches the app settings to activate the permission there
 *  2. as soon as the permission is granted this activity finishes with RESULT_OK
 *  3. when the user comes back from the app settings this is detected in this Activity's onStart, which
 *     finishes this activity if the permission was granted
 */

public class PermissionActivity extends BaseActivity {

    public static final String TAG = "PermissionActivity";

    public static final int REQUEST_CODE_CAMERA_PERMISSION = 1;
    public static final int REQUEST_CODE_WRITE_CONTACTS_PERMISSION = 2;
    public static final int REQUEST_CODE_LOCATION_PERMISSION = 3;

    /**
     * Private code that requestPermission always passes and onRequestPermissionsResult matches;
     * any other code in that callback goes to the superclass.
     */
    private static final int REQUEST_CODE_PERMISSION = 0;
    /**
     * Intent key under which startInstance stores the permission name, prefixed with TAG to keep
     * it apart from other extras.
     */
    private static final String EXTRA_PERMISSION = TAG + ".EXTRA_PERMISSION";

    /**
     * setupText and setupButtons switch on this value, and a switch on a null String throws
     * NullPointerException, so the launching intent must carry it.
     */
    private String permission;
    private Button buttonView;
    private TextView descriptionView;
    private TextView titleView;
    private TextView secondaryButtonView;

    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    public static boolean hasWriteContactsPermission(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_CONTACTS);
    }

    public static boolean hasLocationPermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasPermission(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED, including a denial, gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldExplainPermission(Activity activity, String permission) {
        // True when the platform suggests a rationale, which happens after an earlier denial that
        // was not made permanent; false otherwise, including before any request was made.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * requests the given permission
     *
     * @param activity   the Activity that should receive the permission callback ({@link Activity#onRequestPermissionsResult(int, String[], int[])})
     * @param permission the permission to request
     */
    public static void requestPermission(Activity activity, String permission) {
        // The single permission is wrapped in a one-element array, and its answer is delivered
        // under REQUEST_CODE_PERMISSION to the given activity.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE_PERMISSION);
    }

    /**
     * starts this activity via {@link Fragment#startActivityForResult(Intent, int)}
     */
    public static void startInstance(Fragment fragment, String permission, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSION, permission);
        // The outcome reaches the fragment's onActivityResult with the caller's requestCode, not
        // with REQUEST_CODE_PERMISSION.
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startInstance(Activity activity, String permission, int requestCode) {
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSION, permission);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        // Without an intent, permission stays null and no view is looked up or wired.
        if (getIntent() != null) {
            permission = getIntent().getStringExtra(EXTRA_PERMISSION);
            setupContent();
        }

    }

    private void setupContent() {
        titleView = (TextView) findViewById(R.id.title);
        descriptionView = (TextView) findViewById(R.id.description);
        buttonView = (Button) findViewById(R.id.button);
        secondaryButtonView = (TextView) findViewById(R.id.secondaryButton);

        setupText();
        // The declined flag is the inverse of the rationale check, so when no rationale is due the
        // label names the settings path that the button will then take.
        setupButtons(!shouldExplainPermission(this, permission));

        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decided again on every click, because the rationale state can change once the
                // system dialog has been answered.
                if (shouldExplainPermission(PermissionActivity.this, permission)) {
                    requestPermission(PermissionActivity.this, permission);
                } else {
                    startAppSettings();
                }
            }
        });

        secondaryButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through this class's onBackPressed, so dismissing also finishes with
                // RESULT_OK.
                onBackPressed();
            }
        });
    }

    private void setupText() {
        // A permission other than these three leaves the layout's default texts in place.
        switch (permission) {
            case Manifest.permission.CAMERA:
                titleView.setText(R.string.scanner_permission_title);
                descriptionView.setText(R.string.scanner_permission_description);
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                titleView.setText(R.string.location_permission_title);
                descriptionView.setText(R.string.location_permission_description);
                break;
            case Manifest.permission.WRITE_CONTACTS:
                titleView.setText(R.string.add_contact_permission_title);
                descriptionView.setText(R.string.add_contact_permission_description);
                break;
        }
    }

    /**
     * @param declined whether the permission was declined before
     */
    private void setupButtons(boolean declined) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                buttonView.setText(declined ? R.string.turn_on_in_settings : R.string.turn_on);
                secondaryButtonView.setVisibility(View.GONE);
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // The location case ignores declined and always shows the same label; it is the
                // only case that shows the secondary dismiss button.
                buttonView.setText(R.string.turn_on_location);
                secondaryButtonView.setVisibility(View.VISIBLE);
                secondaryButtonView.setText(R.string.location_permission_cancel);
                break;
            case Manifest.permission.WRITE_CONTACTS:
                buttonView.setText(declined ? R.string.turn_on_in_settings : R.string.turn_on);
                secondaryButtonView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * stops this activity as soon as the permission was granted and updates the UI otherwise
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // Checks the current grant state rather than reading grantResults.
                if (hasPermission(this, permission)) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (!shouldExplainPermission(this, permission)) {
                    setupButtons(true);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void startAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package URI targets this app's own details page in system settings.
        intent.setData(Uri.parse("package:" + getPackageName()));
        // Settings opens in its own task and is kept out of the history and recents, so leaving it
        // brings the user back here, where onStart rechecks the grant.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Also runs on the first start, so a permission that is already granted closes the screen
        // at once; after a return from settings it picks up a grant made there.
        if (hasPermission(this, permission)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK even while the permission is still missing, so a caller has to check
        // hasPermission itself rather than rely on the result code.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void showAssetFromPushNotification(String assetToLoadId, String layerToLoadId) {
        // Assets loaded from a push are not handled here; the new exception only puts a stack
        // trace in the log and is never thrown.
        Log.e(TAG, "This shouldn't be called!", new IllegalAccessException());
    }
}
