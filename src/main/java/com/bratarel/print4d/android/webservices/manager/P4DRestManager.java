/*
 * Base for the REST managers. Static helpers send GET and POST or DELETE requests to
 * Print4DManager.serverUrl and return the response body as text, or null if anything threw. Every
 * request builds a new HTTP client, so the only session state carried between requests is the
 * static p4dpauth cookie. Every constructor may also build a Google API location client, stored in
 * a static field. Its connection callbacks go to the instance that built it, which forwards them
 * to every subscribed manager through the overridable onGClient hooks.
 */
package com.bratarel.print4d.android.webservices.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class P4DRestManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
    public static final String TAG = "P4DRestManager";
    private static final String PARAM_LATITUDE = "latitude";
    public static final String PARAM_LONGITUDE = "longitude";
    /**
     * Shared by all instances. Each constructor that passes the checks in setupLocationConfigs
     * replaces it with a new client registered to that instance.
     */
    private static GoogleApiClient locationGClient;
    /**
     * Managers that called subscribeForGoogleConnEvents. Every connection callback is forwarded to
     * each entry.
     */
    private static Set<P4DRestManager> gConnListeners = new HashSet<>();
    /**
     * Last location read. It is returned again whenever a new lookup is not possible.
     */
    private static Location lastLocation;
    /**
     * Set only just before the single 401 retry in postServerResult. It is cleared by the next
     * response that does not meet the full retry condition, or when no response comes back.
     */
    private static volatile boolean isRetry401Request = false;
    private static final String LIB_VERSION = "2";

    private Context context;
    /**
     * The session cookie taken from the latest response that carried one. It is added to each new
     * client before its request is sent.
     */
    private static volatile Cookie cookie = null;

    P4DRestManager(){
        context = Print4DManager.getContext().getApplicationContext();
        setupLocationConfigs();
    }

    // POST request sent with the DELETE method so that a body can be attached
    public static class MyHttpDelete extends HttpPost {
        public MyHttpDelete(String url) {
            super(url);
        }

        public String getMethod() { return "DELETE"; }
    }

    protected static GoogleApiClient getLocationGClient(){
        return locationGClient;
    }

    /**
     * The returned body is read for any status code, so callers cannot tell a 404 from a 200 by
     * this value. It is null only if no response came back or a step threw.
     */
    protected static String postServerResult(String serverRelativePath, JSONObject jsonParams, boolean deleteMethod) {
        HttpResponse response = null;
        String responseString = null;

        try {
            final String userAgent = Print4DManager.getUserAgent();
            String requestUrl = Print4DManager.serverUrl + serverRelativePath;
            HttpPost httpPost;

            if(deleteMethod){
                httpPost = new P4DRestManager.MyHttpDelete(requestUrl);

                Log.d("DELETE-->  ", requestUrl);
            } else{
                httpPost = new HttpPost(requestUrl);
                Log.d("POST  -->  ", requestUrl);
            }

            if(jsonParams!=null){
                // Indented with two spaces for the log only. The body actually sent uses the
                // compact toString.
                Log.d("Body: ", jsonParams.toString(2));

                final StringEntity jsonparam = new StringEntity(jsonParams.toString(),"UTF-8");
                httpPost.setEntity(jsonparam);
                httpPost.setHeader("Content-type", "application/json");

            }
            // Sends only the language code of the default locale, such as "en".
            httpPost.setHeader("Accept-Language", Locale.getDefault().getLanguage());
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
            if (cookie != null){
                httpClient.getCookieStore().addCookie(cookie);
            }
            response = httpClient.execute(httpPost);

            if(response!=null){
                // On an expired session log in again and retry the request once
                if(HttpStatus.SC_UNAUTHORIZED == response.getStatusLine().getStatusCode() && ManagerProvider.getAuthManager().isSubscribed() && !serverRelativePath.equalsIgnoreCase("user/login") && !isRetry401Request){
                    boolean isUserLoggedIn = ManagerProvider.getAuthManager().loginUser() != null;
                    if (isUserLoggedIn) {
                        isRetry401Request = true;
                        return postServerResult(serverRelativePath, jsonParams, deleteMethod);
                    }

                } else {
                    isRetry401Request = false;
                }
            } else {
                isRetry401Request = false;
            }

            // The store holds the cookie added above plus any set by this response. The first
            // cookie named p4dpauth, in any letter case, replaces the static one.
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            for(Cookie c:cookies){
                if(c.getName() != null && "p4dpauth".equalsIgnoreCase(c.getName())){
                    cookie = c;
                    break;
                }
            }

            if (response!=null){
                responseString = readLines(response.getEntity().getContent(), HTTP.UTF_8);
                logResponse(responseString);
            }
        } catch (Exception e) {
            Log.e(TAG, "ERROR", e);
        }

        return responseString;

    }

    /**
     * Unlike postServerResult, there is no 401 retry here. Example: pairs [q=x] give
     * "?q=x&libversion=2", and null or empty pairs give "?libversion=2".
     */
    public static String getServerResult(String serverRelativePath, List<NameValuePair> nameValuePairs) {
        HttpResponse response = null;
        String responseString = null;

        try {
            final String userAgent = Print4DManager.getUserAgent();
            HttpContext httpContext = new BasicHttpContext();
            String queryString = "";
            if(nameValuePairs!=null) {
                queryString = URLEncodedUtils.format(nameValuePairs, HTTP.UTF_8);
            }

            if(queryString!=null && queryString.length()>0) {
                queryString = "?" + queryString + "&libversion=" + LIB_VERSION;
            } else {
                queryString = "?libversion=" + LIB_VERSION;
            }

            String requestUrl = Print4DManager.serverUrl + serverRelativePath + queryString;

            HttpGet httpGet = new HttpGet(requestUrl);
            // The client takes the request's params, then forces HTTP/1.1 and the user agent on
            // them.
            DefaultHttpClient httpClient = new DefaultHttpClient(httpGet.getParams());
            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
            if (cookie != null){
                httpClient.getCookieStore().addCookie(cookie);
            }
            httpGet.setHeader("Accept-Language", Locale.getDefault().getLanguage());
            response = httpClient.execute(httpGet, httpContext);
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            for(Cookie c:cookies){
                if(c.getName() != null && "p4dpauth".equalsIgnoreCase(c.getName())){
                    cookie = c;
                    break;
                }
            }
            Log.d("GET  -->  ", requestUrl);

            if (response!=null){
                responseString = readLines(response.getEntity().getContent(), HTTP.UTF_8);
                logResponse(responseString);
            }
        } catch (Exception e) {
            Log.e(TAG, "ERROR", e);
        }

        return responseString;
    }

    /**
     * Reads the stream as lines in the given encoding, or UTF-8 if that is null. Each line ends
     * with "\n", including the last, so "a\r\nb" becomes "a\nb\n". The stream is closed even if
     * reading throws.
     */
    private static String readLines(InputStream stream, String encoding)
            throws IOException
    {
        try {
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding == null ? HTTP.UTF_8 : encoding));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            return builder.toString();
        }
        finally {
            stream.close();
        }
    }


    private static void logResponse(String response){
    }

    /**
     * Null until some response has carried a p4dpauth cookie.
     */
    public static Cookie getCookie(){
        return cookie;
    }

    protected void subscribeForGoogleConnEvents(P4DRestManager listener){
        gConnListeners.add(listener);
    }

    protected Context getContext(){
        return context;
    }

    /**
     * The client is built only when the use_location resource is true and Play Services report
     * SUCCESS. Otherwise the static field keeps its previous value, which may be null. No
     * connection is started here.
     */
    private void setupLocationConfigs(){
        boolean useLocation = getContext().getResources().getBoolean(R.bool.use_location);

        if(useLocation) {

            if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
                locationGClient = new GoogleApiClient.Builder(getContext())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }

        }
    }

    /**
     * The cached location is refreshed only while the client is connected and fine or coarse
     * location permission is granted. Otherwise the cached value is returned, which may be null.
     * The last known location from the fused API can itself be null and then replaces the cache.
     */
    protected Location getLocation(){
        GoogleApiClient gClient = locationGClient;
        if(gClient !=null && gClient.isConnected()){
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(locationGClient);
            }
        }

        return lastLocation;
    }

    /**
     * No-op defaults. Subclasses override them, and they are called only on instances in
     * gConnListeners.
     */
    protected void onGClientConnected(Bundle bundle) {}
    protected void onGClientConnectionSuspended(int i) {}
    protected void onGClientConnectionFail(ConnectionResult connectionResult) {}

    /**
     * Final, so subclasses react through onGClientConnected instead. The location is cached before
     * the listeners run.
     */
    @Override
    public final void onConnected(Bundle bundle) {
        Log.d(TAG, "Google client successfully connected!");
        lastLocation = getLocation();

        for(P4DRestManager listener:gConnListeners){
            listener.onGClientConnected(bundle);
        }
    }

    @Override
    public final void onConnectionSuspended(int i) {
        Log.d(TAG, "Google client connection suspended!");

        for(P4DRestManager listener:gConnListeners){
            listener.onGClientConnectionSuspended(i);
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Google client connection failed!");

        for(P4DRestManager listener:gConnListeners){
            listener.onGClientConnectionFail(connectionResult);
        }
    }

    /**
     * Returns an empty list when no location is known. Coordinates are written with
     * Double.toString, so a latitude of 48.2 becomes "48.2".
     */
    protected List<NameValuePair> getLocationPairs(){
        List<NameValuePair> locationPairs = new LinkedList<>();
        Location location = getLocation();
        if(location !=null){
            locationPairs.add(new BasicNameValuePair(PARAM_LATITUDE, Double.toString(location.getLatitude())));
            locationPairs.add(new BasicNameValuePair(PARAM_LONGITUDE, Double.toString(location.getLongitude())));
        }

        return locationPairs;
    }

    /**
     * Coordinates are stored as strings, not JSON numbers, for example "latitude":"48.2". The
     * object is empty when no location is known.
     */
    protected JSONObject getLocationJson(){
        JSONObject locationJson = new JSONObject();
        Location location = getLocation();
        if(location !=null){
            try {
                locationJson.put(PARAM_LATITUDE, Double.toString(location.getLatitude()));
                locationJson.put(PARAM_LONGITUDE, Double.toString(location.getLongitude()));
            } catch (Exception ex){
                Log.e(TAG, ex.getClass().getSimpleName(), ex);
            }
        }

        return locationJson;
    }
}
