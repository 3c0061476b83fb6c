/*
 * Animates a view's height or width between its minimum size and its content size by changing its
 * layout params on each frame and requesting a layout. Expanding methods measure the target size
 * first, show the view at its minimum size, then grow it. Collapsing methods start from the
 * current measured size and shrink to the minimum, setting the view to GONE at the end when that
 * minimum is zero. Every method clears any running animation on the view first, and any exception
 * is logged rather than thrown.
 */
package com.bratarel.print4d.android.util;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.view.ViewCompat;

import com.bratarel.print4d.android.Print4DManager;

public class AnimationUtil {


    public static final String TAG = AnimationUtil.class.getSimpleName();
    /**
     * Read once at class load from the platform's medium animation time resource, in milliseconds.
     */
    public static final long DEFAULT_DURATION = Print4DManager.getRes().getInteger(android.R.integer.config_mediumAnimTime);

    public static void expand(final View v) {
        expand(v, DEFAULT_DURATION, null);
    }

    /**
     * Grows the height from the view's minimum to the height its content needs at the parent's
     * width; the listener is attached to the animation right after it starts.
     */
    public static void expand(final View view, final long duration, final Animation.AnimationListener animationListener) {
        try {
            view.clearAnimation();
            // Measured as the parent's width (match parent) and as tall as the content wants.
            view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            final int targetHeight = view.getMeasuredHeight();
            final int minimumHeight = ViewCompat.getMinimumHeight(view);

            // The view is made visible at its minimum height before the animation runs, so it
            // starts from that size instead of its old one.
            view.setVisibility(View.VISIBLE);
            view.getLayoutParams().height = minimumHeight;
            view.requestLayout();

            Animation animation = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // With target 300 and minimum 0, halfway gives 150; at the end the height
                    // becomes WRAP_CONTENT instead of 300, so later content changes can still
                    // resize the view.
                    view.getLayoutParams().height = interpolatedTime == 1
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : (int) ((targetHeight - minimumHeight) * interpolatedTime) + minimumHeight;
                    view.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            animation.setDuration(duration);
            view.startAnimation(animation);
            animation.setAnimationListener(animationListener);
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
    }

    public static void collapse(final View view) {
        collapse(view, DEFAULT_DURATION, null);

    }

    /**
     * Shrinks from the current measured height, so the view has to have been measured already; the
     * caller's listener is wrapped so the GONE step runs before its onAnimationEnd.
     */
    public static void collapse(final View view, final long duration, final Animation.AnimationListener animationListener) {
        try {
            view.clearAnimation();
            final int initialHeight = view.getMeasuredHeight();
            final int minimumHeight = ViewCompat.getMinimumHeight(view);

            Animation animation = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                    // With initial 200 and minimum 40, a quarter of the way gives 200 - 40 = 160;
                    // after the end the height stays fixed at the minimum, as it is not reset to
                    // WRAP_CONTENT.
                    view.getLayoutParams().height = initialHeight - (int) (interpolatedTime * (initialHeight - minimumHeight));
                    view.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            animation.setDuration(duration);
            view.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (animationListener != null) {
                        animationListener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only a zero minimum hides the view; a view with a nonzero minimum stays
                    // visible at that size.
                    if (minimumHeight == 0) {
                        view.setVisibility(View.GONE);
                    }
                    if (animationListener != null) {
                        animationListener.onAnimationEnd(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (animationListener != null) {
                        animationListener.onAnimationRepeat(animation);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
    }

    /**
     * Width counterpart of collapse: shrinks from the current measured width to the minimum width,
     * hiding the view at the end only when that minimum is zero.
     */
    public static void outToLeft(final View view, final long duration, final Animation.AnimationListener animationListener) {
        try {
            view.clearAnimation();
            final int initialWidth = view.getMeasuredWidth();
            final int minimumWidth = ViewCompat.getMinimumWidth(view);

            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // With initial 120 and minimum 0, interpolated time 0.5 gives width 60.
                    view.getLayoutParams().width = initialWidth - (int) (interpolatedTime * (initialWidth - minimumWidth));
                    view.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            animation.setDuration(duration);
            view.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (animationListener != null) {
                        animationListener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (minimumWidth == 0) {
                        view.setVisibility(View.GONE);
                    }
                    if (animationListener != null) {
                        animationListener.onAnimationEnd(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (animationListener != null) {
                        animationListener.onAnimationRepeat(animation);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
    }

    /**
     * Width counterpart of expand: measures the content width at the parent's height, shows the
     * view at its minimum width, and grows it until the width becomes WRAP_CONTENT at the end.
     */
    public static void inFromLeft(final View view, final long duration, Animation.AnimationListener animationListener) {
        try {
            view.clearAnimation();
            // Measured as wide as the content wants and as the parent's height (match parent).
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getHeight(), View.MeasureSpec.EXACTLY));
            final int targetWidth = view.getMeasuredWidth();
            final int minimumWidth = ViewCompat.getMinimumWidth(view);

            view.setVisibility(View.VISIBLE);
            view.getLayoutParams().width = minimumWidth;
            view.requestLayout();

            Animation animation = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // With target 200 and minimum 20, interpolated time 0.5 gives (180 * 0.5) + 20
                    // = 110.
                    view.getLayoutParams().width = interpolatedTime == 1
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : (int) ((targetWidth - minimumWidth) * interpolatedTime) + minimumWidth;
                    view.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            animation.setDuration(duration);
            view.startAnimation(animation);
            animation.setAnimationListener(animationListener);
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
    }
}
