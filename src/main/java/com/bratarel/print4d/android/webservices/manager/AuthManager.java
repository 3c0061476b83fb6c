/*
 * Registers the device user with the server, or logs in an existing user, and returns the start
 * asset id through a callback. authenticate first waits for the Google API client used for
 * location to connect if it is not connected yet. Either outcome of that connection then runs
 * subscribeOrLogin. Credentials, the subscribed flag and the start asset id are kept in Prefs
 * under keys prefixed with the class tag. A successful registration is what sends later calls down
 * the login path.
 */
package com.bratarel.print4d.android.webservices.manager;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.persistence.Prefs;
import com.bratarel.print4d.android.util.Print4DConstants;
import com.bratarel.print4d.android.webservices.RequestCallback;

import org.json.JSONObject;

public class AuthManager extends P4DRestManager implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    public static final String TAG = "AuthManager";
    private static final String PREF_SUBSCRIBED = TAG + ".SUBSCRIBED";
    private static final String PREF_USERNAME = TAG + ".USERNAME";
    private static final String PREF_USER_ID = TAG + ".USER_ID";
    private static final String PREF_PASSWORD = TAG + ".PASSWORD";
    private static final String PREF_START_ASSET_ID = TAG + ".START_ASSET_ID";

    /**
     * authenticate stores this callback because it is used later, when the Google client
     * connection succeeds or fails.
     */
    private RequestCallback<String> authCallback;

    /**
     * Registers for client connection events at construction, so that onGClientConnected and
     * onGClientConnectionFail can follow a connect started in authenticate.
     */
    AuthManager() {
        Log.d(TAG, "subscribeForGoogleConnEvents");
        subscribeForGoogleConnEvents(this);
    }

    /**
     * Prefers the id saved by the last registration or login, and falls back to the bundled
     * fallback_asset_id string resource.
     */
    public String getStartAssetId() {
        String startAssetId = Prefs.getString(PREF_START_ASSET_ID);
        if (startAssetId == null) {
            startAssetId = getContext().getString(R.string.fallback_asset_id);
        }
        return startAssetId;
    }

    public String getUserId() {
        return Prefs.getString(PREF_USER_ID);
    }

    public boolean isSubscribed() {
        return Prefs.getBoolean(PREF_SUBSCRIBED, false);
    }

    private void loginAsync(final RequestCallback<String> loginRequestCallback) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // loginUser does blocking network work, so it runs in doInBackground and the
                // callback fires on the main thread. A null result reports failure.
                return loginUser();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result == null) {
                    if (loginRequestCallback != null) {
                        loginRequestCallback.onResponse(false, null);
                    }
                    return;
                }

                if (loginRequestCallback != null) {
                    loginRequestCallback.onResponse(true, result);
                }
            }
        }.execute();
    }

    private void subscribeOrLogin() {
        if (isSubscribed()) {
            Log.d(TAG, "Logging in...");
            loginAsync(authCallback);
        } else {
            Log.d(TAG, "Subscribing...");
            subscribeAsync(authCallback);
        }
    }


    private void subscribeAsync(final RequestCallback<String> subscribeRequestCallback) {

        // Users who are already subscribed return here without the callback being called;
        // subscribeOrLogin only calls this method for users who are not subscribed.
        if (isSubscribed()) {
            return;
        }

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                JSONObject json = getLocationJson();
                return postServerResult(Print4DConstants.PATH_REGISTRATION, json, false);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                String userId = null;
                String password = null;
                String username = null;
                // Starts from the stored or fallback id, so a response without assetId still
                // reports a usable start asset.
                String startAssetID = getStartAssetId();
                try {
                    // If result cannot be parsed as JSON, the exception is logged and the fields
                    // stay null, so saveUser clears the subscribed flag.
                    JSONObject json = new JSONObject(result);
                    if (json.has("id")) {
                        userId = json.getString("id");
                    }
                    if (json.has("username")) {
                        username = json.getString("username");
                    }
                    if (json.has("password")) {
                        password = json.getString("password");
                    }
                    if (json.has("assetId")) {
                        startAssetID = json.getString("assetId");
                        Prefs.putString(PREF_START_ASSET_ID, startAssetID);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getClass().getSimpleName(), e);
                }
                saveUser(username, password, userId);

                if (subscribeRequestCallback != null) {
                    // Success is read back from the flag that saveUser just wrote, so it is true
                    // only when id, username and password were all present.
                    subscribeRequestCallback.onResponse(isSubscribed(), startAssetID);
                }
            }
        }.execute();
    }

    /**
     * Blocking, so call it off the main thread. Returns null when not subscribed or on an
     * exception, and the stored or fallback start id when the server gives no result. Returns the
     * fallback resource id when the response lacks assetId.
     */
    public String loginUser() {
        if (!isSubscribed()) {
            return null;
        }

        try {
            JSONObject json = getLocationJson();
            json.put("username", Prefs.getString(PREF_USERNAME));
            json.put("password", Prefs.getString(PREF_PASSWORD));

            String result = postServerResult(Print4DConstants.PATH_LOGIN, json, false);

            if (result != null) {
                JSONObject resultObj = new JSONObject(result);
                if (resultObj.has("assetId")) {
                    String startAssetId = resultObj.getString("assetId");
                    Prefs.putString(PREF_START_ASSET_ID, startAssetId);
                    return startAssetId;
                }
                return getContext().getString(R.string.fallback_asset_id);
            } else {
                return getStartAssetId();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
        return null;
    }

    public void authenticate(RequestCallback<String> authCallback) {
        this.authCallback = authCallback;
        // With no client, or one already connected, it goes straight to subscribing or logging in.
        // Otherwise that step waits for a connection callback.
        if (getLocationGClient() != null && !getLocationGClient().isConnected()) {
            Log.d(TAG, "Connecting google client...");
            getLocationGClient().connect();
        } else {
            subscribeOrLogin();
        }
    }

    private void saveUser(String username, String password, String userId) {
        // Any missing field marks the user as not subscribed but leaves the previously stored
        // credentials in place.
        if (username == null || password == null || userId == null) {
            Prefs.putBoolean(PREF_SUBSCRIBED, false);
            return;
        }


        Prefs.putBoolean(PREF_SUBSCRIBED, true);

        Prefs.putString(PREF_USERNAME, username);
        Prefs.putString(PREF_PASSWORD, password);
        Prefs.putString(PREF_USER_ID, userId);
    }

    @Override
    protected void onGClientConnected(Bundle bundle) {
        Log.d(TAG, "onGClientConnected");

        subscribeOrLogin();
    }

    @Override
    protected void onGClientConnectionFail(ConnectionResult connectionResult) {
        Log.d(TAG, "onGClientConnectionFail");

        // A failed connection still goes on, so registration and login do not depend on the
        // location client connecting.
        subscribeOrLogin();
    }


    /**
     * Posts the push token synchronously, with the app package name as bundle. The server result
     * is ignored and exceptions are only logged.
     */
    public void subscribeForPushSync(String token) {
        JSONObject tokenObject = null;
        try {
            tokenObject = new JSONObject();
            tokenObject.put("type", "2");
            tokenObject.put("connection", token);
            tokenObject.put("bundle", getContext().getPackageName());

            postServerResult(Print4DConstants.PATH_SENDTOKEN, tokenObject, false);
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
    }

}
