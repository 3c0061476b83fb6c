package com.bratarel.print4d.android.customviews.scalableimage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

/**
 * Zoomable image view: pinch zooms around the fingers, a double tap zooms in to
 * DOUBLE_TAP_SCALE at the tap or back out to the base placement, and a drag moves a zoomed
 * image. With scaling disabled the image stays at its base placement. A confirmed single tap is
 * reported to the single tap listener in both cases.
 */
public class ImageViewTouch extends ImageViewTouchBase {
    public static final String TAG = ImageViewTouch.class.getSimpleName();

    private static final float DOUBLE_TAP_SCALE = 2f;

    public interface OnImageViewTouchSingleTapListener {
        void onSingleTapConfirmed();
    }

    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;
    private boolean scaleEnabled = true;
    private OnImageViewTouchSingleTapListener singleTapListener;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewTouch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // A pinch belongs to the image, so a parent pager must not take it as a swipe.
                ViewParent parent = getParent();
                if (null != parent) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // Double tap and drag would compete with the double tap zoom.
        scaleGestureDetector.setQuickScaleEnabled(false);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (null != singleTapListener) {
                    singleTapListener.onSingleTapConfirmed();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scaleEnabled) {
                    if (getScale() > MIN_SCALE) {
                        zoomTo(MIN_SCALE, e.getX(), e.getY());
                    } else {
                        zoomTo(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                    }
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances point from the new position to the old one, so the image moves
                // by their negation.
                if (scaleEnabled) {
                    panBy(-distanceX, -distanceY);
                }
                return true;
            }
        });
    }

    /**
     * Turning scaling off also drops the current zoom.
     */
    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
        if (!scaleEnabled) {
            resetZoom();
        }
    }

    public void setSingleTapListener(OnImageViewTouchSingleTapListener singleTapListener) {
        this.singleTapListener = singleTapListener;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return scaleEnabled && super.canScrollHorizontally(direction);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleEnabled) {
            scaleGestureDetector.onTouchEvent(event);
        }
        // While two fingers pinch, their movement is not also taken as a drag.
        if (!scaleGestureDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }
}
