/*
 * Checks connectivity by running one ping to a fixed address. Only if that command cannot be run
 * does it ask the ConnectivityManager for an active, connected network.
 */
package com.bratarel.print4d.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.bratarel.print4d.android.Print4DManager;

public class SystemUtil {

    public static final String TAG = "SystemUtil";

    public static boolean isNetworkAvailable() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            // waitFor blocks the calling thread until ping ends, so callers should be off the main
            // thread. A non-zero exit returns false without reaching the fallback.
            int exitValue = ipProcess.waitFor();
            ipProcess.destroy();
            return (exitValue == 0);
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }

        ConnectivityManager cm = (ConnectivityManager) Print4DManager.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
