/*
 * An EditText that shows a clear icon in its right compound-drawable slot while it is focused,
 * enabled and non-empty. Tapping that area empties the text and notifies the Listener. init
 * registers the view as its own touch and focus listener. The public setters are overridden to
 * only store outside listeners, which run after the view's own handling. Text changes arrive
 * through a TextWatcherAdapter and are forwarded to the Listener. An optional results label is
 * hidden whenever the icon is asked to show, and shown whenever it is asked to hide.
 */
package com.obravan.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obravan.main.R;
import com.obravan.utility.StringUtils;

/**
 * An EditText view that has an "x" button while editing to clear the text.
 */
public class ClearEditText extends EditText implements View.OnTouchListener,
        View.OnFocusChangeListener, TextWatcherAdapter.TextWatcherListener {

    /**
     * onTextChanged fires for every edit, including clears. didClearText fires only when the icon
     * is tapped.
     */
    public interface Listener {
        void onTextChanged(final EditText view, final String text);
        void didClearText();
    }

    /**
     * Taken from an XML right drawable if one was set, otherwise from the default clear icon. It
     * is kept while hidden so it can be put back.
     */
    protected Drawable clearIcon;
    private TextView resultsText;

    private OnTouchListener touchListener;
    private OnFocusChangeListener focusChangeListener;
    protected boolean hasFocus;

    private Listener listener;

    public void setListener(Listener l) {
        this.listener = l;
    }

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Disabling hides the icon. Enabling asks for it to show even when the text is empty or the
     * view is unfocused, until the next focus or text change works it out again.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setRightIconVisible(enabled);
    }

    /**
     * If the outside listener were installed directly, it would replace this view's own handler.
     * Instead it is stored and called from onTouch.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener f) {
        focusChangeListener = f;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A tap counts only while the icon is in the right slot, and only when x falls in the
        // icon-wide strip left of the right padding. With width 300, padding 16 and icon 48, any x
        // above 236 counts.
        boolean x_tap = getCompoundDrawables()[2] != null &&
                motionEvent.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth());
        if(x_tap) {
            // The text is cleared on ACTION_UP only. Every event inside the strip returns true, so
            // the down and move events neither reach the outside listener nor move the cursor.
            if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                setText("");
                if(listener != null) {
                    listener.didClearText();
                }
            }
            return true;
        }

        if(touchListener != null) {
            return touchListener.onTouch(view, motionEvent);
        }

        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // On focus, the icon shows only if there is valid text; on blur it always hides. The
        // outside listener is called afterwards.
        this.hasFocus = hasFocus;
        if (hasFocus) {
            setRightIconVisible(StringUtils.isValid(getText().toString()));
        } else {
            setRightIconVisible(false);
        }

        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(view, hasFocus);
        }
    }

    @Override
    public void onTextChanged(EditText editText, String text) {
        if (listener != null) {
            listener.onTextChanged(editText, text);
        }

        // While unfocused, changes such as setText do not show the icon.
        if (isFocused()) {
            setRightIconVisible(StringUtils.isValid(text));
        }
    }

    /**
     * clearIcon must be resolved before setRightIconVisible uses it. setBounds is needed because
     * setCompoundDrawables draws with the drawable's existing bounds. The super setters are called
     * because the overridden ones only store the listener.
     */
    protected void init() {
        clearIcon = getCompoundDrawables()[2];
        if(clearIcon == null) {
            clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.clear_icon);
        }
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setRightIconVisible(false);
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(new TextWatcherAdapter(this, this));
    }

    protected void setRightIconVisible(final boolean visible) {
        // The icon is drawn only when it is both asked for and enabled. The other three slots are
        // read back and kept.
        Drawable right = (visible && isEnabled()) ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
        if (resultsText != null) {
            // The label follows the visible flag, not whether the icon is actually drawn, so a
            // disabled view that asks to show the icon still hides the label.
            resultsText.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    public void setResultsText(TextView label) {
        resultsText = label;
    }
}
