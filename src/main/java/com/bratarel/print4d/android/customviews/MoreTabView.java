package com.bratarel.print4d.android.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.bratarel.print4d.android.R;

/**
 * Last tab of the bottom bar when an asset has more than five layer groups. It looks like a
 * DisplayTabView, shows the "more" icon and title, and holds no fragments: a click opens the list
 * of the remaining layer groups, and it is shown selected while one of those is the active tab.
 */
public class MoreTabView extends DisplayTabView {
    public static final String TAG = MoreTabView.class.getSimpleName();

    private static final String SVG_NAME_MORE = "more";

    public MoreTabView(Context context) {
        this(context, null);
    }

    public MoreTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoreTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setText(R.string.view_more_tab_title);
        // icons/more.svg in the assets
        setSvgName(SVG_NAME_MORE);
    }
}
