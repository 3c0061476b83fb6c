/*
 * Renders SVG icons stored in the assets icons folder into square bitmaps, optionally wrapped as a
 * tinted drawable. The file name is given without the folder or the extension.
 */
package com.bratarel.print4d.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.graphics.drawable.DrawableCompat;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.bratarel.print4d.android.Print4DManager;

public class ResourceUtil {

    public static final String TAG = "ResourceUtil";
    private static final String ASSET_SVG_EXTENSION = ".svg";
    private static final String ASSET_ICONS_FOLDER = "icons/";

    public static Bitmap getBitmapFromSvg(String svgFileName, int size) {
        Context context = Print4DManager.getContext();

        Picture picture = null;
        try {
            SVG svg = SVGParser.getSVGFromAsset(context.getAssets(), ASSET_ICONS_FOLDER + svgFileName + ASSET_SVG_EXTENSION);
            picture = svg.getPicture();
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bitmap);
        // The picture is scaled into the full size-by-size square, so an SVG that is not square is
        // stretched to fit.
        cv.drawPicture(picture, new Rect(0, 0, size, size));

        return bitmap;
    }

    public static Drawable getDrawableFromSvg(String svgFileName, int size, int color) {
        // Builds the bitmap at the requested size and tints the whole drawable with color, which
        // replaces the icon's own colors.
        Drawable svg = new BitmapDrawable(Print4DManager.getRes(), getBitmapFromSvg(svgFileName, size));
        DrawableCompat.setTint(svg, color);
        return svg;
    }


}
