/*
 * Entry screen that picks an asset and opens DisplayActivity for it. On create, an asset named in
 * an appMessage push extra is opened directly. Otherwise startApp first asks for location
 * permission when the use_location flag needs it, then authenticates and opens the start asset the
 * server returns. These paths lead to showAssetFromPushNotification, which fetches the channel and
 * starts DisplayActivity for a result. That result decides whether to load another asset, show the
 * network error view or finish. The isLoading and isShowingDetails flags keep a second fetch or a
 * second details screen from starting while one is active.
 */
package com.bratarel.print4d.android.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.PushMessage;
import com.bratarel.print4d.android.parser.PushParser;
import com.bratarel.print4d.android.util.Print4DConstants;
import com.bratarel.print4d.android.util.SystemUtil;
import com.bratarel.print4d.android.webservices.RequestCallback;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

public class MainActivity extends BaseActivity {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code that marks the DisplayActivity result in onActivityResult.
     */
    private static final int SHOW_DETAILS = 19;

    private boolean isShowingNoInternetLayout;
    private boolean isShowingDetails;
    private boolean isLoading;
    /**
     * Asset and layer whose fetch answer arrived while paused; onResume requests them again.
     */
    private String assetIdOnResume;
    private String layerIdOnResume;

    private View networkErrorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        setupViewRefs();

        // checkPush returns true only when a push named an asset, so the normal start is skipped.
        if(!checkPush()) {
            startApp(true);
        }
    }

    private void startApp(boolean requestPermissionIfNeeded) {
        Log.d(TAG, "Starting the App...");
        // requestPermissionIfNeeded is false on the way back from PermissionActivity, so the app
        // then authenticates even without the permission instead of asking again.
        if (getResources().getBoolean(R.bool.use_location) && !PermissionActivity.hasLocationPermission(this)
                && requestPermissionIfNeeded) {
            // Request location permission immediately
            Log.d(TAG, "Requesting Location permission...");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PermissionActivity.REQUEST_CODE_LOCATION_PERMISSION);
        } else {
            // App start
            ManagerProvider.getAuthManager().authenticate(new RequestCallback<String>() {
                @Override
                public void onResponse(boolean success, String startAssetId) {
                    if (success) {
                        Log.d(TAG, "Successful authentication!");
                        // The start asset takes the same path as a pushed asset, with no layer.
                        showAssetFromPushNotification(startAssetId, null);
                    } else {
                        // Skips the log and the error view once that view is already showing.
                        if (!isShowingNoInternetLayout) {
                            Log.d(TAG, "Failed authentication!");
                            checkStateAndDisplayNoInternet();
                        }
                    }
                }
            });
        }
    }

    private void setupViewRefs() {
        networkErrorView = findViewById(R.id.view_network_error);
        networkErrorView.findViewById(R.id.button_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry closes this screen and launches it again with its current intent, or a
                // plain one, which reruns the startup flow in a new instance.
                finish();
                Intent intent = getIntent();
                if(intent == null) {
                    intent = new Intent(MainActivity.this, MainActivity.class);
                }
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecking the push extra here picks up a push delivered through onNewIntent.
        if(!SystemUtil.isNetworkAvailable()) {
            checkStateAndDisplayNoInternet();
        } else {
            checkPush();
        }
        // The stored asset is cleared before the call, so the request is repeated only once.
        if (assetIdOnResume != null) {
            String assetId = assetIdOnResume;
            assetIdOnResume = null;
            showAssetFromPushNotification(assetId, layerIdOnResume);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionActivity.REQUEST_CODE_LOCATION_PERMISSION:
                // If the permission is now held, the app goes on to authenticate; if not,
                // PermissionActivity opens and its answer comes back under
                // REQUEST_CODE_PERMISSION_ACTIVITY.
                if (PermissionActivity.hasLocationPermission(this)) {
                    startApp(true);
                } else {
                    PermissionActivity.startInstance(this,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            DisplayActivity.REQUEST_CODE_PERMISSION_ACTIVITY);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private boolean checkPush() {
        // Without network the extra is left in place, so a later resume with network can still
        // handle it.
        if (!SystemUtil.isNetworkAvailable()) return false;

        String appMessage = null;
        if (this.getIntent() != null
                && this.getIntent().getExtras() != null
                && this.getIntent().getExtras().getString("appMessage") != null) {
            appMessage = this.getIntent().getExtras().getString("appMessage");
        }

        // Removing the extra keeps onCreate and the onResume that follows it from handling the
        // same push twice.
        getIntent().removeExtra("appMessage");
        return appMessage != null && processPushMessage(appMessage);
    }

    private boolean processPushMessage(String appMessage) {
        PushMessage message = PushParser.parse(appMessage);
        // A message that does not parse or has no asset returns false, so onCreate falls back to
        // startApp.
        if (message != null && message.hasAssetId()) {
            showAssetFromPushNotification(message.getAssetId(), message.getLayerId());
            return true;
        }
        return false;
    }

    @Override
    public void showAssetFromPushNotification(final String assetId, final String layerId){
        // Skip if details are already shown or a request is in progress
        if (isShowingDetails || isLoading) return;
        // Set before the request, so a call from onResume or a new push while this fetch runs is
        // ignored.
        isLoading = true;

        setLoading(true);
        // Runs at once when called on the UI thread, otherwise posts the request to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ManagerProvider.getAssetInfoManager().retrieveChannelByAssetId(assetId, new RequestCallback<ChannelInfo>() {
                    @Override
                    public void onResponse(boolean success, ChannelInfo channelInfo) {
                        // An answer that arrives while the screen is away is dropped; onResume
                        // asks again.
                        if (!isRunning()) {
                            // Clearing isLoading lets the request from onResume pass the guard
                            // above.
                            isLoading = false;
                            assetIdOnResume = assetId;
                            layerIdOnResume = layerId;
                            return;
                        }

                        if(success) {
                            showDetails(channelInfo, assetId, layerId);
                        } else {
                            // A failed fetch is shown as the network error view.
                            checkStateAndDisplayNoInternet();
                        }

                        isLoading = false;
                        setLoading(false);
                    }
                });
            }
        });
    }

    private void checkStateAndDisplayNoInternet() {
        // The flag is never cleared in this class, so the view is shown once; the retry button
        // starts a fresh instance.
        if(isShowingNoInternetLayout) return;
        isShowingNoInternetLayout = true;
        displayErrorAndExit();
    }

    private void displayErrorAndExit() {
        // Shows the error view with its retry button and hides the loading overlay; the activity
        // itself stays open.
        networkErrorView.setVisibility(View.VISIBLE);
        setLoading(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so the checkPush in the following onResume reads the new push
        // extras.
        setIntent(intent);
    }

    @Override
    protected void onDeclinedOfflineMode() {
        super.onDeclinedOfflineMode();
        displayErrorAndExit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This result code shows the network error view whatever the request code was.
        if (resultCode == Print4DConstants.SHOW_ERROR_IN_MAIN_AND_QUIT) {

            checkStateAndDisplayNoInternet();

        } else {


            switch (requestCode) {
                case DisplayActivity.REQUEST_CODE_PERMISSION_ACTIVITY:
                    startApp(false);
                    break;
                case SHOW_DETAILS:
                    // The details screen has closed, so assets can be shown again; a RESULT_OK
                    // result takes no further step.
                    isShowingDetails = false;
                    if (resultCode == RESULT_CANCELED) {
                        Log.d(TAG, "onActivityResult(SHOW_DETAILS, RESULT_CANCELED, Intent)");
                    } else if (resultCode == RESULT_FIRST_USER) {
                        // data must be non-null for RESULT_FIRST_USER results.
                        String action = data.getStringExtra("action");
                        if (action != null && action.equalsIgnoreCase("done")) {
                            String loadedAsset = data.getStringExtra("selected asset");
                            String startAsset = ManagerProvider.getAuthManager().getStartAssetId();
                            // Example: done with selected asset "A" and start asset "B" reloads B;
                            // the same asset in any letter case, or either one missing, finishes
                            // the app's main screen.
                            if (loadedAsset != null && startAsset != null && !startAsset.equalsIgnoreCase(loadedAsset)) {
                                // Reload with the start asset
                                showAssetFromPushNotification(startAsset, null);
                            } else {
                                finish();
                            }
                        } else {
                            // Without the done action, DisplayActivity may name another asset to
                            // load; if none is given, the error view is shown.
                            String mainLoadAsset = data.getStringExtra("main load asset");
                            String mainLoadLayer = data.getStringExtra("main load layer");
                            if (mainLoadAsset != null) {
                                showAssetFromPushNotification(mainLoadAsset, mainLoadLayer);
                            } else {
                                checkStateAndDisplayNoInternet();
                            }
                        }
                    }

                    break;
                default:
                    // Any other request code closes this screen.
                    finish();
                    break;
            }
        }
    }

    private void showDetails(ChannelInfo channel, String assetId, String layerId) {
        if (isShowingDetails) return;

        Print4DManager.printMemoryInfo();
        // Set before launching, so a second fetch answer cannot open another DisplayActivity.
        isShowingDetails = true;

        Intent intent = new Intent(MainActivity.this, DisplayActivity.class);

        if (channel != null) {
            intent.putExtra("data", channel);
            intent.putExtra("selectedAssetId", assetId);
            if(layerId != null) {
                intent.putExtra("selectedLayerId", layerId);
            }
            startActivityForResult(intent, SHOW_DETAILS);
        }
    }
}
