/*
 * Shows a square, tinted icon above the text, drawn from a vector asset named through setSvgName.
 * setup fixes the icon edge length in pixels and the color state list used for tinting. setSvgName
 * parses icons/<name>.svg into a Picture and then calls updateBitmap. updateBitmap draws that
 * picture centred into an iconSize square bitmap, tints it with the color for the current drawable
 * state and sets it as the top compound drawable. Every drawable-state change repeats that
 * rebuild, so the icon color follows the view state. setDrawableColor only replaces the list; the
 * new colors appear at the next rebuild.
 */
package com.bratarel.print4d.android.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.bratarel.print4d.android.R;

public class TextViewWithSvgDrawable extends AppCompatTextView {
    public static final String TAG = TextViewWithSvgDrawable.class.getSimpleName();

    private static final String ASSET_FOLDER_ICONS = "icons/";
    private static final String SVG_EXTENSION = ".svg";

    /**
     * Null until setSvgName succeeds; while it is null, updateBitmap returns early and no icon is
     * set.
     */
    private Picture iconPicture;
    /**
     * Read by getCurrentTint on each rebuild; setup always leaves it set to a list.
     */
    private ColorStateList tint;
    /**
     * Edge length in pixels of the square bitmap the icon is drawn into.
     */
    private int iconSize;

    public TextViewWithSvgDrawable(Context context) {
        this(context, null);
    }

    public TextViewWithSvgDrawable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewWithSvgDrawable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(attrs);
    }

    public void setDrawableColor(ColorStateList colorStateList) {
        // No redraw happens here; the new colors show after the next state change or setSvgName
        // call.
        tint = colorStateList;
    }

    private void setup(AttributeSet attrs) {
        // Views created from code get size_30 and default_color_selector. Views inflated with
        // attributes take drawableTint and drawableSize, which fall back to
        // default_color_selector and size_30.
        if (null != attrs) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, new int[]{
                    R.attr.drawableTint,
                    R.attr.drawableSize
            });
            tint = typedArray.getColorStateList(0);
            if (tint == null) {
                tint = ContextCompat.getColorStateList(getContext(), R.color.default_color_selector);
            }
            // getDimensionPixelSize rounds the dimension to whole pixels, and the size_30 resource
            // is used when drawableSize is absent.
            iconSize = typedArray.getDimensionPixelSize(1, getResources().getDimensionPixelSize(R.dimen.size_30));
            typedArray.recycle();
        } else {
            iconSize = getResources().getDimensionPixelSize(R.dimen.size_30);
            tint = ContextCompat.getColorStateList(getContext(), R.color.default_color_selector);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        updateBitmap();
    }

    private void updateBitmap() {
        if (null == iconPicture) {
            return;
        }

        // A fresh bitmap is built on every call, even when only the state changed.
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPicture(iconPicture, getPictureRect());

        Drawable newBitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        newBitmapDrawable = DrawableCompat.wrap(newBitmapDrawable);
        // The tint is read at build time, so it matches the drawable state current at this call.
        DrawableCompat.setTint(newBitmapDrawable, getCurrentTint());

        // The drawable takes its own intrinsic size as bounds and goes in the top slot; the left,
        // right and bottom slots are cleared.
        setCompoundDrawablesWithIntrinsicBounds(null, newBitmapDrawable, null, null);
    }

    private Rect getPictureRect() {
        if (null == iconPicture) {
            return new Rect(0, 0, 0, 0);
        }

        int right = iconSize;
        int bottom = iconSize;
        int left = 0;
        int top = 0;
        float ratio = ((float) iconPicture.getWidth() / (float) iconPicture.getHeight());

        // The target is always square, so the picture's own ratio alone picks the branch: a
        // 300x100 picture (ratio 3) in a 30-pixel icon gives scaledHeight 10, top 10 and bottom
        // 20.
        if (1f < ratio) {
            float scaledHeight = (float) iconSize / ratio;
            top = Math.round(((float) iconSize - scaledHeight) / 2F);
            bottom = Math.round((float) top + scaledHeight);
        } else {
            // Tall or square pictures fit the height: a 100x200 picture (ratio 0.5) at 30 pixels
            // gives scaledWidth 15, left round(7.5) = 8 and right 23.
            float scaledWidth = (float) iconSize * ratio;
            left = Math.round(((float) iconSize - scaledWidth) / 2F);
            right = Math.round((float) left + scaledWidth);
        }
        return new Rect(left, top, right, bottom);
    }

    private int getCurrentTint() {
        // Picks the entry matching the view's current states, falling back to the list's default
        // color when none matches.
        return tint.getColorForState(getDrawableState(), tint.getDefaultColor());
    }

    public void setSvgName(String svgName) {
        // Builds the asset path icons/<name>.svg and redraws at once, so the icon appears without
        // waiting for a state change.
        setupNormalStatePicture(ASSET_FOLDER_ICONS + svgName + SVG_EXTENSION);

        updateBitmap();
    }

    private void setupNormalStatePicture(String svgFilePath) {
        if (null != svgFilePath) {
            try {
                SVG svg = SVGParser.getSVGFromAsset(getContext().getAssets(), svgFilePath);
                iconPicture = svg.getPicture();
            } catch (Exception e) {
                // On failure the earlier picture is kept, so the update that follows redraws the
                // previous icon.
                Log.e(TAG, e.getClass().getSimpleName(), e);
            }
        }
    }
}
