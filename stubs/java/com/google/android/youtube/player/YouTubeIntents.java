// Stand-in for the YouTube Android Player API (not served by any registry): only the members this app calls.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Static helpers about the YouTube app. */
public final class YouTubeIntents {

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private YouTubeIntents() {
    }

    /**
     * Asks the PackageManager: true when the YouTube app (com.google.android.youtube) is installed
     * or some activity resolves {@code new Intent(ACTION_VIEW, Uri.parse("vnd.youtube:"))}.
     */
    public static boolean canResolvePlayVideoIntent(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(YOUTUBE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException notInstalled) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"));
            return !pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
        }
    }
}
