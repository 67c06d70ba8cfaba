/*
 * A status banner that inflates one of three layouts, chosen by a styled attribute, and shows up
 * to two messages. Each message line is shown only when its text is non-empty. The whole view is
 * hidden when both are null.
 */
package com.obravan.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obravan.main.R;

/**
 * UI view for displaying status messages
 *    - error message
 *    - informative updates
 */
public class ErrorView extends RelativeLayout {

    private Context context;
    private TextView networkTextView;
    private TextView networkErrorInfo;

    /**
     * These values must match the integers the ErrorView styleable attribute can hold.
     */
    private static final int LAYOUT_TYPE_DEFAULT = 0;
    private static final int LAYOUT_TYPE_BUBBLE = 1;
    private static final int LAYOUT_TYPE_ACTION = 2;

    private int layoutType = LAYOUT_TYPE_DEFAULT;

    public ErrorView(Context context) {
        super(context);
        this.context = context;
        configureView(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        configureView(context, attrs);
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        configureView(context, attrs);
    }

    private void configureView(Context context, AttributeSet attrs) {
        // With null attrs, as from the one-argument constructor, the default value is returned.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ErrorView,
                0, 0);

        try {
            // Index 0 is the first attribute declared in the ErrorView styleable. Any value other
            // than 1 or 2 falls back to the default layout.
            layoutType = a.getInteger(0, LAYOUT_TYPE_DEFAULT);
        } finally {
            // Recycling in finally returns the array to the pool even if reading fails.
            a.recycle();
        }

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutType == LAYOUT_TYPE_BUBBLE) {
            li.inflate(R.layout.error_view_bubble, this, true);
        }
        else if (layoutType == LAYOUT_TYPE_ACTION) {
            li.inflate(R.layout.error_view_action, this, true);
        }
        else {
            li.inflate(R.layout.error_view, this, true);
        }

        // Each of the three layouts needs both ids, because show uses these views without a null
        // check.
        networkTextView = (TextView) findViewById(R.id.error_message);
        networkErrorInfo = (TextView) findViewById(R.id.info_error_message);
    }

    /**
     * Only two nulls hide the view. For example, ("", null) keeps the container visible while both
     * lines are GONE.
     */
    public void show(String message, String info_message) {
        if (message == null && info_message == null) {
            setVisibility(GONE);
        }
        else {
            setVisibility(VISIBLE);
            networkTextView.setText(message);
            networkTextView.setVisibility(message != null && message.length() != 0 ? VISIBLE : GONE);

            networkErrorInfo.setText(info_message);
            networkErrorInfo.setVisibility(info_message != null && info_message.length() != 0 ? VISIBLE : GONE);
        }
    }

    public void hide() {
        // INVISIBLE keeps the banner's space in the layout, whereas show with two nulls uses GONE
        // and gives the space up.
        setVisibility(INVISIBLE);
    }
}
