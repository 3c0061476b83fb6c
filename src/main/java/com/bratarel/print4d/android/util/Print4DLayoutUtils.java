/*
 * Converts between dp and pixels using the display density, and uses this to space the scanner and
 * search buttons of a bar around its center. The layout method reads the screen width, turns it
 * into dp and derives one margin. It applies that margin as a right margin to the scanner button
 * and title and as a left margin to the search button and title.
 */
package com.bratarel.print4d.android.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Print4DLayoutUtils {

    private Print4DLayoutUtils() {
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest value for non-negative inputs. For
     * example, 33 dp at density 1.5 gives 49.5 + 0.5 = 50 px.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public static int pxToDp(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    public static void placeScannerBarButtons(Context context, ImageButton scannerButton,
                                              TextView scannerTitle,
                                              ImageButton searchButton, TextView searchTitle) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int pxWidth = displayMetrics.widthPixels;
        float dpWidth = pxToDp(context, pxWidth);

        float buttonWidth = 50f;
        float spaceForSearch = 70f;

        // This is the free space in half the screen after a 50 dp button and 70 dp kept for
        // search. On a 360 dp screen that is 180 - 50 - 70 = 60.
        float spaceBetween = dpWidth / 2 - buttonWidth - spaceForSearch;

        float marginAmplitude = 48f;

        if (spaceBetween > 2f) {
            // The cast applies before the division, so the space is truncated and then halved as
            // an int. 60 gives a 30 dp margin, while a 600 dp screen gives 180, halved to 90 and
            // capped at 48.
            int tempAmplitude = (int) spaceBetween / 2;
            if (tempAmplitude <= 48) {
                marginAmplitude = tempAmplitude;
            } else {
                marginAmplitude = 48;
            }
        } else {
            // At 2 dp of free space or less, the items get no margin at all.
            marginAmplitude = 0f;
        }

        // Each view's layout params must be RelativeLayout.LayoutParams or the cast throws.
        // setLayoutParams is called again so that the new margins take effect.
        RelativeLayout.LayoutParams scannerButtonParams = (RelativeLayout.LayoutParams) scannerButton.getLayoutParams();
        scannerButtonParams.setMargins(0, 0, dpToPx(context, marginAmplitude), 0);
        scannerButton.setLayoutParams(scannerButtonParams);

        RelativeLayout.LayoutParams scannerTitleParams = (RelativeLayout.LayoutParams) scannerTitle.getLayoutParams();
        scannerTitleParams.setMargins(0, 0, dpToPx(context, marginAmplitude), 0);
        scannerTitle.setLayoutParams(scannerTitleParams);

        RelativeLayout.LayoutParams searchButtonParams = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
        searchButtonParams.setMargins(dpToPx(context, marginAmplitude), 0, 0, 0);
        searchButton.setLayoutParams(searchButtonParams);

        RelativeLayout.LayoutParams searchTitleParams = (RelativeLayout.LayoutParams) searchTitle.getLayoutParams();
        searchTitleParams.setMargins(dpToPx(context, marginAmplitude), 0, 0, 0);
        searchTitle.setLayoutParams(searchTitleParams);
    }

}
