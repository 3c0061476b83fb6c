package com.bratarel.print4d.android.customviews.scalableimage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that places its drawable with two matrices: a base matrix from the display type
 * (natural size or fit to the view, always centered) and a zoom matrix on top of it. The zoom
 * ranges from 1 (the base placement) to MAX_SCALE, and the image is kept centered or against the
 * view's edges, so no empty space opens beside an image larger than the view.
 */
public class ImageViewTouchBase extends AppCompatImageView {
    public static final String TAG = ImageViewTouchBase.class.getSimpleName();

    public enum DisplayType {
        /**
         * The image keeps its own size, centered in the view.
         */
        NONE,
        /**
         * The image is scaled, up or down, to fit the view, centered and keeping its aspect ratio.
         */
        FIT_TO_SCREEN
    }

    protected static final float MIN_SCALE = 1f;
    protected static final float MAX_SCALE = 3f;

    // Not final: setImageDrawable can run inside the super constructor, before these exist.
    private Matrix baseMatrix = new Matrix();
    private Matrix zoomMatrix = new Matrix();
    private Matrix displayMatrix = new Matrix();
    private float[] matrixValues = new float[9];
    private RectF imageRect = new RectF();
    private DisplayType displayType = DisplayType.NONE;

    public ImageViewTouchBase(Context context) {
        this(context, null);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
        resetZoom();
    }

    /**
     * Places the current image again for the new type and drops any zoom.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The zoom stays, only the base placement follows the new size.
        updateBaseMatrix();
        keepImageInView();
        applyMatrix();
    }

    /**
     * Scale of the zoom on top of the base placement; 1 when not zoomed.
     */
    protected float getScale() {
        zoomMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Zooms to the given scale, clamped to MIN_SCALE..MAX_SCALE, around a point in view
     * coordinates.
     */
    protected void zoomTo(float scale, float centerX, float centerY) {
        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        float delta = newScale / getScale();
        zoomMatrix.postScale(delta, delta, centerX - getPaddingLeft(), centerY - getPaddingTop());
        keepImageInView();
        applyMatrix();
    }

    /**
     * Moves the image by the given distance, as far as the view's edges allow.
     */
    protected void panBy(float dx, float dy) {
        zoomMatrix.postTranslate(dx, dy);
        keepImageInView();
        applyMatrix();
    }

    protected void resetZoom() {
        if (null == zoomMatrix) {
            return;
        }
        zoomMatrix.reset();
        updateBaseMatrix();
        applyMatrix();
    }

    /**
     * The image can scroll in a direction while part of it lies outside the view on that side.
     * A parent such as a ViewPager asks this before it takes a horizontal drag.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!updateImageRect()) {
            return false;
        }
        if (direction < 0) {
            return imageRect.left < -0.5f;
        }
        return imageRect.right > getContentWidth() + 0.5f;
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();

        Drawable drawable = getDrawable();
        int viewWidth = getContentWidth();
        int viewHeight = getContentHeight();
        if (null == drawable || 0 >= viewWidth || 0 >= viewHeight) {
            return;
        }
        float drawableWidth = drawable.getIntrinsicWidth();
        float drawableHeight = drawable.getIntrinsicHeight();
        if (0 >= drawableWidth || 0 >= drawableHeight) {
            return;
        }

        float scale = 1f;
        if (DisplayType.FIT_TO_SCREEN == displayType) {
            scale = Math.min(viewWidth / drawableWidth, viewHeight / drawableHeight);
        }
        baseMatrix.setScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2f,
                (viewHeight - drawableHeight * scale) / 2f);
    }

    /**
     * Per axis, an image smaller than the view is centered, and a larger one is moved so it
     * leaves no gap at either edge.
     */
    private void keepImageInView() {
        if (!updateImageRect()) {
            return;
        }

        float dx = getCorrection(imageRect.left, imageRect.right, getContentWidth());
        float dy = getCorrection(imageRect.top, imageRect.bottom, getContentHeight());
        zoomMatrix.postTranslate(dx, dy);
    }

    private float getCorrection(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0f;
    }

    /**
     * Fills imageRect with the displayed bounds of the drawable in content coordinates. Returns
     * false when there is no drawable with a size.
     */
    private boolean updateImageRect() {
        Drawable drawable = getDrawable();
        if (null == drawable || 0 >= drawable.getIntrinsicWidth() || 0 >= drawable.getIntrinsicHeight()) {
            return false;
        }
        imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDisplayMatrix().mapRect(imageRect);
        return true;
    }

    private Matrix getDisplayMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(zoomMatrix);
        return displayMatrix;
    }

    private void applyMatrix() {
        // setImageMatrix copies the matrix, so the same instance can be passed every time.
        setImageMatrix(getDisplayMatrix());
    }

    private int getContentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
}
