/*
 * Base for the app's screens: it fades on open and close, places each screen's layout inside a
 * shared frame that also holds a loading overlay, and checks Google Play Services on each resume
 * until one check succeeds. Start and stop report to ActivityRecord. The connectivity receiver is
 * registered on the application context only when the record is empty before a start. It is
 * unregistered only when the record is empty after a stop, so one registration spans the whole
 * time any activity is started. Each instance keeps its own dialog flag, set and cleared through
 * the push observer callbacks.
 */
package com.bratarel.print4d.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.business.NetworkStateChangeReceiver;
import com.bratarel.print4d.android.customviews.LoadingScreenView;
import com.bratarel.print4d.android.gcm.PushHandler;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public abstract class BaseActivity extends AppCompatActivity implements PushHandler.PushObserver {

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Static and shared by every screen: once one activity's check succeeds, later resumes in any
     * activity skip it.
     */
    private static boolean gServicesAvailable;

    private static NetworkStateChangeReceiver networkStateReceiver = new NetworkStateChangeReceiver();

    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int REQUEST_CODE_GOOGLE_PLAY_SERVICES = Integer.MAX_VALUE;

    private boolean isRunning;
    protected boolean isShowingDialog;

    protected LoadingScreenView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every layout is inflated into the fl_root frame of the base layout, and lsv from that
        // base layout becomes loadingView; setLoading needs this to have run first or loadingView
        // is still null.
        super.setContentView(R.layout.activity_base);
        FrameLayout fl_content = (FrameLayout) findViewById(R.id.fl_root);
        getLayoutInflater().inflate(layoutResID, fl_content);
        loadingView = (LoadingScreenView) findViewById(R.id.lsv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
        if(!gServicesAvailable) {
            gServicesAvailable = checkPlayServices();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so request callbacks that check isRunning() treat the
        // screen as away from this point on.
        isRunning = false;
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(getClass().getSimpleName(), "onStart()");
        // Tracking starts before this activity is recorded, so only the first start, while the
        // record is still empty, registers the receiver.
        startTrackingNetwork();
        ActivityRecord.onStart(this);
    }

    private void startTrackingNetwork() {
        if(!ActivityRecord.isAppInForeground()) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getApplicationContext().registerReceiver(networkStateReceiver, filter);
        }
    }

    private void stopTrackingNetwork() {
        if(!ActivityRecord.isAppInForeground()) {
            getApplicationContext().unregisterReceiver(networkStateReceiver);
        }
    }

    @Override
    protected void onStop() {
        Log.d(getClass().getSimpleName(), "onStop()");
        // The activity leaves the record before tracking stops, so only the last stop, which
        // empties the record, unregisters the receiver.
        ActivityRecord.onStop(this);
        stopTrackingNetwork();
        super.onStop();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so it can intercept view inflation for this
        // activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private boolean checkPlayServices() {
        Log.d(TAG, "Checking Google Play Services...");
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // A user-resolvable error shows the Play dialog; otherwise the activity closes. Both return
        // false, so the check repeats on the next resume.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, REQUEST_CODE_GOOGLE_PLAY_SERVICES).show();
            } else {
                Log.i(TAG, "This device is not supported by Google Play Services.");
                Toast.makeText(this, "This device is not supported by Google Play Services.", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    protected boolean isRunning() {
        return isRunning;
    }

    protected void setLoading(boolean state) {
        loadingView.setVisibility(state ? View.VISIBLE : View.GONE);
        // Raises the overlay within its parent so it draws above its sibling views.
        loadingView.bringToFront();
    }

    protected void showNoResult() {
        Toast.makeText(this, getString(R.string.no_tracking_result), Toast.LENGTH_SHORT).show();
    }

    public abstract void showAssetFromPushNotification(final String assetId, final String layerId);

    /**
     * Empty hook; MainActivity overrides it to show its network error view.
     */
    protected void onDeclinedOfflineMode() { }

    @Override
    public void notifyDisplay(DialogInterface dialogInterface) {
        // notifyDisplay sets the flag, notifyDismiss clears it, and displaysDialog reports it back
        // through the observer interface.
        isShowingDialog = true;
    }

    @Override
    public void notifyDismiss(DialogInterface dialogInterface) {
        isShowingDialog = false;
    }

    @Override
    public boolean displaysDialog() {
        return isShowingDialog;
    }
}
