package com.bratarel.print4d.android.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bratarel.print4d.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the bottom bar: an SVG icon above a one-line title, both colored for the selected
 * state. The tab also keeps the fragments shown in it, in the order they were added, each with
 * its fragment tag, and which of them is active. The first fragment added is the tab's root and
 * becomes active; later ones are subfragments and become active through setActiveFragment.
 */
public class DisplayTabView extends TextViewWithSvgDrawable {
    public static final String TAG = DisplayTabView.class.getSimpleName();

    private static final float TEXT_SIZE_SP = 12f;

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> fragmentTags = new ArrayList<>();
    private int activeFragmentIndex = -1;

    public DisplayTabView(Context context) {
        this(context, null);
    }

    public DisplayTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisplayTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(attrs);
    }

    private void setup(AttributeSet attrs) {
        setGravity(Gravity.CENTER);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        setTextColor(ContextCompat.getColorStateList(getContext(), R.color.default_color_selector));

        // The icon takes the same colors as the text unless the layout gives a drawableTint.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, new int[]{
                R.attr.drawableTint
        });
        boolean hasDrawableTint = typedArray.hasValue(0);
        typedArray.recycle();
        if (!hasDrawableTint) {
            setDrawableColor(ContextCompat.getColorStateList(getContext(), R.color.default_color_selector));
        }

        // Tabs created from code share the bottom bar evenly. Inflated ones keep their layout
        // parameters.
        if (null == attrs) {
            setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    /**
     * Adds the fragment at the end of this tab's list with the tag it is shown under. The first
     * fragment added becomes the active one.
     */
    public void addFragment(Fragment fragment, String tag) {
        fragments.add(fragment);
        fragmentTags.add(tag);

        if (activeFragmentIndex < 0) {
            activeFragmentIndex = 0;
        }
    }

    /**
     * A fragment that was never added to this tab is ignored.
     */
    public void setActiveFragment(Fragment fragment) {
        int index = fragments.indexOf(fragment);
        if (index >= 0) {
            activeFragmentIndex = index;
        }
    }

    /**
     * Returns null while the tab has no fragment.
     */
    public Fragment getActiveFragment() {
        if (activeFragmentIndex < 0) {
            return null;
        }
        return fragments.get(activeFragmentIndex);
    }

    /**
     * 0 for the root fragment, a positive index for a subfragment, -1 while the tab is empty.
     */
    public int getCurrentlyActiveFragmentIndex() {
        return activeFragmentIndex;
    }

    /**
     * All fragments of this tab, the root first.
     */
    public List<Fragment> getFragments() {
        return fragments;
    }

    /**
     * Returns null for a fragment that was never added to this tab.
     */
    public String getTagForFragment(Fragment fragment) {
        int index = fragments.indexOf(fragment);
        if (index < 0) {
            return null;
        }
        return fragmentTags.get(index);
    }
}
