/*
 * Renders a vector picture loaded from an icons asset into a bitmap the size of the view and shows
 * it, tinted, as the image drawable. Construction reads the src and svgName attributes: a src
 * resource clears the image and is ignored, while an svgName is parsed into a Picture kept in a
 * field. Each size change or drawable-state change calls updateBitmap, which needs a positive
 * width, a positive height and a loaded picture. It places the picture with getPictureRect and
 * wraps the bitmap so the color from getColorTint is applied. setSvgByAssetName loads another
 * picture and redraws at once.
 */
package com.bratarel.print4d.android.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import androidx.core.graphics.drawable.DrawableCompat;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.bratarel.print4d.android.R;

public class SvgImageView extends ImageViewWithTint {
    public static final String TAG = SvgImageView.class.getSimpleName();

    private static final String ASSET_FOLDER_ICONS = "icons/";
    private static final String SVG_EXTENSION = ".svg";

    /**
     * Last size passed to onSizeChanged; both stay 0 until the first layout, which keeps
     * updateBitmap from drawing before then.
     */
    private int width;
    private int height;
    /**
     * Null until an asset parses; a failed parse leaves the previous picture in place.
     */
    private Picture picture;

    public SvgImageView(Context context) {
        this(context, null);
    }

    public SvgImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SvgImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The size is stored before the redraw below so that the new bitmap takes the new
        // dimensions.
        this.width = w;
        this.height = h;
        super.onSizeChanged(w, h, oldw, oldh);

        updateBitmap();
    }

    @Override
    protected void drawableStateChanged() {
        // Rebuilding here reads the tint again, so the icon color can follow the new drawable
        // state.
        super.drawableStateChanged();

        updateBitmap();
    }

    private void updateBitmap() {
        if (0 < width && 0 < height && null != picture) {
            // A new bitmap of the full view size is made on every call; only the centred rectangle
            // is painted and the rest stays transparent.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawPicture(picture, getPictureRect());

            Drawable newBitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            // Wrapping through DrawableCompat before setTint lets the tint apply on older API
            // levels as well.
            newBitmapDrawable = DrawableCompat.wrap(newBitmapDrawable);
            DrawableCompat.setTint(newBitmapDrawable, getColorTint());

            setImageDrawable(newBitmapDrawable);
        }
    }

    private Rect getPictureRect() {
        // With no picture the rectangle is empty, so nothing would be drawn.
        if (null == picture) {
            return new Rect(0, 0, 0, 0);
        }

        int right = width;
        int bottom = height;
        int left = 0;
        int top = 0;
        // Fit the longer side. For a 200x100 picture in a 100x100 view, the ratio 2 exceeds 1, so
        // scaledHeight = 50, top = 25 and bottom = 75.
        float ratio = ((float) picture.getWidth() / (float) picture.getHeight());

        // When the view is relatively wider than the picture, the else branch fits the height
        // instead: a 100x200 picture (ratio 0.5) in a 100x100 view gives scaledWidth 50, left 25
        // and right 75.
        if ((float) width / (float) height < ratio) {
            float scaledHeight = (float) width / ratio;
            top = Math.round(((float) height - scaledHeight) / 2F);
            bottom = Math.round((float) top + scaledHeight);
        } else {
            float scaledWidth = (float) height * ratio;
            left = Math.round(((float) width - scaledWidth) / 2F);
            right = Math.round((float) left + scaledWidth);
        }
        return new Rect(left, top, right, bottom);
    }

    private void setup(AttributeSet attrs) {
        // Index 0 of the result holds android:src and index 1 holds svgName, following the order
        // of this array.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, new int[]{
                android.R.attr.src,
                R.attr.svgName
        });
        // -1 means no src was given, and setupDrawable uses that value to choose between the two
        // sources.
        int resId = typedArray.getResourceId(0, -1);
        String svgAssetName = typedArray.getString(1);
        typedArray.recycle();

        setupDrawable(resId, svgAssetName);
    }

    /**
     * Passing -1 forces the asset branch; the redraw only takes effect once the view has a size.
     */
    public void setSvgByAssetName(String assetName) {
        setupDrawable(-1, assetName);
        updateBitmap();
    }

    private void setupDrawable(int resId, String svgAssetName) {
        // A src resource takes priority over svgName: the image is cleared, a warning is logged
        // and the svg attribute is not read.
        if (-1 != resId) {
            setImageDrawable(null);
            Log.w(TAG, "Drawable resource ignored!");
        } else if (null != svgAssetName) {
            try {
                SVG svg = SVGParser.getSVGFromAsset(getContext().getAssets(),
                        ASSET_FOLDER_ICONS + svgAssetName + SVG_EXTENSION);

                // disable hardware acceleration to draw this view
                setLayerType(LAYER_TYPE_SOFTWARE, null);

                // No bitmap is built here. The view shows the picture on the next size or
                // drawable-state change, or at once when set by asset name on a laid-out view.
                picture = svg.getPicture();
            } catch (Exception e) {
                // Parse and asset errors are only logged, so the view keeps whatever picture it
                // had.
                Log.e(TAG, e.getClass().getSimpleName(), e);
            }
        }
    }
}
