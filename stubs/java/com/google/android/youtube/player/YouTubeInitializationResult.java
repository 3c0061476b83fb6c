// Stand-in for the YouTube Android Player API (not served by any registry): only the members this app calls.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** Why a player could not be initialised. */
public enum YouTubeInitializationResult {
    SUCCESS,
    INTERNAL_ERROR,
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED,
    NETWORK_ERROR,
    DEVELOPER_KEY_INVALID;

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    /** True when the user can fix it (install, update or enable the YouTube app). */
    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING || this == SERVICE_VERSION_UPDATE_REQUIRED || this == SERVICE_DISABLED;
    }

    /**
     * A dialog naming the problem. For a recoverable error its positive button opens the YouTube
     * app's store page (or its settings page when disabled) with startActivityForResult(requestCode).
     */
    public Dialog getErrorDialog(final Activity activity, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("YouTube")
                .setMessage(message());
        if (isUserRecoverableError()) {
            final Intent intent = this == SERVICE_DISABLED
                    ? new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + YOUTUBE_PACKAGE))
                    : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + YOUTUBE_PACKAGE));
            String label = this == SERVICE_MISSING ? "Get YouTube"
                    : this == SERVICE_DISABLED ? "Enable YouTube" : "Update YouTube";
            builder.setPositiveButton(label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        activity.startActivityForResult(intent, requestCode);
                    } catch (ActivityNotFoundException ignored) {
                        // nothing can open the store here
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }

    private String message() {
        switch (this) {
            case SERVICE_MISSING: return "This app won't run without the YouTube app, which is missing from your device.";
            case SERVICE_VERSION_UPDATE_REQUIRED: return "This app won't run unless you update the YouTube app.";
            case SERVICE_DISABLED: return "This app won't run unless you enable the YouTube app.";
            case NETWORK_ERROR: return "A network error occurred while initialising the YouTube player.";
            case DEVELOPER_KEY_INVALID: return "The YouTube developer key is invalid.";
            default: return "An error occurred while initialising the YouTube player.";
        }
    }
}
