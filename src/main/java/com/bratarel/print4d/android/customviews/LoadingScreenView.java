package com.bratarel.print4d.android.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.bratarel.print4d.android.R;

/**
 * Loading overlay: an indeterminate progress bar centered in a frame. Callers show and hide it
 * with setVisibility. While it is visible it takes every touch, so the content below cannot be
 * used during loading.
 */
public class LoadingScreenView extends FrameLayout {
    public static final String TAG = LoadingScreenView.class.getSimpleName();

    public LoadingScreenView(Context context) {
        this(context, null);
    }

    public LoadingScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        // Touches on the overlay stop here and never reach the views behind it.
        setClickable(true);

        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateTintList(ContextCompat.getColorStateList(getContext(), R.color.tint_color));

        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
