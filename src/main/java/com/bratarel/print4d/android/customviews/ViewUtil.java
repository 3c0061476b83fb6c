package com.bratarel.print4d.android.customviews;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Helpers for filling views.
 */
public class ViewUtil {

    private ViewUtil() {
    }

    /**
     * Parses HTML text into a styled string in the legacy mode (blocks separated by two line
     * breaks), the same result on every Android version.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(source);
    }
}
