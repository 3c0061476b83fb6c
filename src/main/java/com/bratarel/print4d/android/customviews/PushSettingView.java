package com.bratarel.print4d.android.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.bratarel.print4d.android.R;

/**
 * Prompt that asks whether the reader wants pushes for the bookmark just created, with a yes and a
 * no button. It starts hidden; show() and hide() toggle it. The buttons only report to the
 * ActionListener; hiding after the answer is left to the listener.
 */
public class PushSettingView extends LinearLayout {
    public static final String TAG = PushSettingView.class.getSimpleName();

    public interface ActionListener {
        void onPositiveAction(PushSettingView pushSettingView, View button);

        void onNegativeAction(PushSettingView pushSettingView, View button);
    }

    private ActionListener actionListener;
    private AppCompatButton positiveButton;
    private AppCompatButton negativeButton;

    public PushSettingView(Context context) {
        this(context, null);
    }

    public PushSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PushSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_d2));
        int padding = getResources().getDimensionPixelSize(R.dimen.size_30) / 2;
        setPadding(padding, padding, padding, padding);
        // Touches on the prompt do not fall through to the content below it.
        setClickable(true);

        AppCompatTextView message = new AppCompatTextView(getContext());
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.view_push_setting_question);
        addView(message, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(HORIZONTAL);
        addView(buttons, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        negativeButton = new AppCompatButton(getContext());
        negativeButton.setText(R.string.view_push_setting_negative);
        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != actionListener) {
                    actionListener.onNegativeAction(PushSettingView.this, view);
                }
            }
        });
        buttons.addView(negativeButton, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        positiveButton = new AppCompatButton(getContext());
        positiveButton.setText(R.string.view_push_setting_positive);
        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != actionListener) {
                    actionListener.onPositiveAction(PushSettingView.this, view);
                }
            }
        });
        buttons.addView(positiveButton, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Hidden until a bookmark asks for the prompt, whatever visibility the layout gives.
        setVisibility(GONE);
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * The buttons are enabled again, since a listener may have disabled one while its request ran.
     */
    public void show() {
        positiveButton.setEnabled(true);
        negativeButton.setEnabled(true);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
