package com.bratarel.print4d.android.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.bratarel.print4d.android.R;

/**
 * Image view whose drawable is tinted with a color state list. The color for the current drawable
 * state is applied as a color filter, so it follows selection changes and stays on every new
 * drawable.
 */
public class ImageViewWithTint extends AppCompatImageView {
    public static final String TAG = ImageViewWithTint.class.getSimpleName();

    private ColorStateList tint;

    public ImageViewWithTint(Context context) {
        this(context, null);
    }

    public ImageViewWithTint(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewWithTint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(attrs);
    }

    private void setup(AttributeSet attrs) {
        // Views inflated with drawableTint take it. Views created from code, or inflated without
        // it, get default_color_selector like TextViewWithSvgDrawable.
        ColorStateList colorStateList = null;
        if (null != attrs) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, new int[]{
                    R.attr.drawableTint
            });
            colorStateList = typedArray.getColorStateList(0);
            typedArray.recycle();
        }
        setColorTint(colorStateList);
    }

    /**
     * A null list falls back to default_color_selector.
     */
    public void setColorTint(ColorStateList colorStateList) {
        if (null == colorStateList) {
            colorStateList = ContextCompat.getColorStateList(getContext(), R.color.default_color_selector);
        }
        tint = colorStateList;

        applyColorTint();
    }

    /**
     * Returns the tint color for the current drawable state, or the default color of the list when
     * it has no entry for that state.
     */
    public int getColorTint() {
        return tint.getColorForState(getDrawableState(), tint.getDefaultColor());
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        applyColorTint();
    }

    private void applyColorTint() {
        // drawableStateChanged may already run inside the super constructor, before setup.
        if (null != tint) {
            setColorFilter(getColorTint(), PorterDuff.Mode.SRC_IN);
        }
    }
}
