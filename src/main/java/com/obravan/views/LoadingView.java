/*
 * Overlay that covers its area with one of three things: a progress spinner with a caption, a
 * network error panel with an optional info link and action button, or a transparent toast-style
 * caption. updateAttrs picks the layout variant from XML attributes and binds the child views, so
 * the show and hide methods depend on it having run. Each show method first cancels any pending
 * toast auto-hide and makes the view visible. The loading and error paths then call
 * showLoadingView, which switches the spinner, caption and error panel according to the two hide
 * flags and shifts the top margin. showNetworkErrorMessage sets the listener and key, and
 * hideNetworkErrorMessage clears them.
 */
package com.obravan.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obravan.main.R;
import com.obravan.utility.Utility;

/**
 * Custom view that displays a loading layout
 */
public class LoadingView extends RelativeLayout {

    /**
     * Receives taps from the error panel: the action button, and the info text when a listener was
     * given.
     */
    public interface OnActionListener
    {
        //callback method for tap action over button
        void onActionViewClicked();

        //callback method for tap action over info text
        void onInfoViewClicked(String key);
    }

    private OnActionListener actionListener;

    private static final int LAYOUT_TYPE_1 = 0;

    private static final int LAYOUT_TYPE_2 = 1;

    /**
     * Sentinel meaning the parent's original top margin has not been captured yet. showLoadingView
     * records the margin on first use and then switches between it and a shifted margin.
     */
    private int actualTopMargin = -99999;

    private int layoutType = LAYOUT_TYPE_1;

    private View backgroundView;
    private ProgressBar progressBar;
    private TextView loadingTextView;
    private View networkErrorView;
    private TextView networkTextView;
    private TextView networkErrorInfo;
    private Button networkErrorActionButton;
    private String listenerKey;

    /**
     * Set by hideProgressbar and hideLoadingText. showLoadingView and hideLoadingAsToast read them
     * each time they restore the spinner and caption, so a hidden part stays hidden across show
     * and hide cycles.
     */
    private boolean isLoadingSpinnerHiden;
    private boolean isLoadingTextHidden;

    //Whenever the View is used as a Toast
    private boolean loadingAsToast;
    // Holds a toast's pending auto-hide, which newer content cancels.
    private Handler autoHideHandler;

    private Context context;

    /**
     * Unlike the other two constructors, this one does not call updateAttrs, so no layout is
     * inflated and the child view fields stay null.
     */
    public LoadingView(Context context) {
        super(context);
        this.context = context;
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        updateAttrs(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        updateAttrs(context, attrs);
    }

    /**
     * Forwards the key given to showNetworkErrorMessage, so one listener can tell which error's
     * info text was tapped. Does nothing when no listener is set.
     */
    public void onInfoViewClicked(View view) {
        if (actionListener != null)
            actionListener.onInfoViewClicked(listenerKey);

    }

    /**
     * Keeps the inflated background child in step with this view's own background when the layout
     * provides one.
     */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        if (backgroundView != null)
            backgroundView.setBackgroundColor(color);
    }

    /**
     * Reads the layout type from index 0 of the LoadingView styleable, inflates the matching
     * layout, binds the children, tints the spinner and starts hidden. Any type value other than
     * the two known ones falls back to the first layout.
     */
    private void updateAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.LoadingView,
                0, 0);
        try {
            layoutType = typedArray.getInteger(0, LAYOUT_TYPE_1);
        } finally {
            typedArray.recycle();
        }

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (layoutType == LAYOUT_TYPE_1) {
            inflater.inflate(R.layout.loading_view_1, this, true);
        } else if (layoutType == LAYOUT_TYPE_2) {
            inflater.inflate(R.layout.loading_view_2, this, true);
        } else {
            inflater.inflate(R.layout.loading_view_1, this, true);
        }

        backgroundView = findViewById(R.id.loading_background);
        progressBar = (ProgressBar) findViewById(R.id.search_progress_bar);
        loadingTextView = (TextView) findViewById(R.id.loading_text_view);

        networkErrorView = findViewById(R.id.network_error_layout);
        networkTextView = (TextView) findViewById(R.id.network_error_message);
        networkErrorInfo = (TextView) findViewById(R.id.info_error_message);
        networkErrorActionButton = (Button) findViewById(R.id.info_error_action_button);

        if (networkErrorActionButton != null)
        {
            networkErrorActionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null)
                        actionListener.onActionViewClicked();
                }
            });
        }

        // SRC_IN keeps the spinner drawable's shape and replaces its colour. Both layouts must
        // contain the progress bar, or this line throws.
        progressBar
                .getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(
                                R.color.ha_main_blue),
                        PorterDuff.Mode.SRC_IN);

        // Starts hidden until a show method is called.
        setVisibility(View.INVISIBLE);

        // Prevent clicks from leaking in the view
        setClickable(true);

        // Caption attributes are skipped in the layout editor preview. A missing text attribute
        // falls back to the LOADING_FORMAT string, and missing colours fall back to white text on
        // the loading colour background.
        if (!isInEditMode()) {
            TypedArray typedArray2 = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.LoadingViewOptions,
                    0, 0);
            // attribute indices: 0 = text background, 1 = text color, 2 = text
            String loadingText = typedArray2.getString(2);
            if (loadingText == null) {
                loadingText = context.getString(R.string.LOADING_FORMAT);
            }

            setLoadingText(loadingText);
            setLoadingTextColor(typedArray2.getColor(1, context.getResources().getColor(R.color.white)));
            setLoadingTextBackground(typedArray2.getColor(0, context.getResources().getColor(R.color.loading_color)));

            typedArray2.recycle();
        }

    }

    /**
     * The flag is inverted: enabling interaction makes this view non-clickable so touches reach
     * the views beneath, while disabling it makes the overlay consume them.
     */
    public void setUserInteractionEnabled(boolean on) {
        setClickable(!on);
    }

    public void setLoadingText(String loadingText) {
        loadingTextView.setText(loadingText);
    }

    public void setLoadingTextColor(int color) {
        loadingTextView.setTextColor(color);
    }

    /**
     * Precondition: the caption's background must be a GradientDrawable. It is recoloured in place
     * rather than replaced, so its shape is kept.
     */
    public void setLoadingTextBackground(int color) {
        GradientDrawable bgShape = (GradientDrawable) loadingTextView.getBackground();
        bgShape.setColor(color);
    }

    public void hideProgressbar(boolean hide) {
        isLoadingSpinnerHiden = hide;
        progressBar.setVisibility(isLoadingSpinnerHiden ? INVISIBLE : VISIBLE);
    }

    public void hideLoadingText(boolean hide) {
        isLoadingTextHidden = hide;
        loadingTextView.setVisibility(isLoadingTextHidden ? INVISIBLE : VISIBLE);

        // if the loading text goes behind the spinner, put it just after it
        if (progressBar.getY() + progressBar.getHeight() > loadingTextView.getY()) {
            // Example: a spinner at y 100 with height 48 ends at 148, so a caption at y 140 is
            // moved to 158, which is 10 px below it. Before the first layout the sizes are zero
            // and usually nothing moves.
            loadingTextView.setY(progressBar.getY() + progressBar.getHeight() + 10.0F);
        }
    }

    /**
     * Replaces the caption and returns to the spinner state, showing the spinner and caption only
     * where their hide flags allow.
     */
    public void showLoading(String message) {
        cancelAutoHide();
        setVisibility(VISIBLE);
        loadingTextView.setText(message);
        showLoadingView(true);
    }

    /**
     * Order matters here. hideLoadingAsToast shows the error panel again, and the closing
     * showLoadingView(true) hides it and resets spinner, caption and margin for the next show.
     * This method is also the target that showLoadingAsToast looks up by name for auto-hide, so it
     * must stay public and take no parameters.
     */
    public void hideLoading() {
        setVisibility(INVISIBLE);

        if (loadingAsToast) {
            hideLoadingAsToast();
        }

        showLoadingView(true);
    }

    /**
     * Null or empty message and info texts are collapsed with GONE rather than shown blank, and a
     * null actionTitle hides the button. The listener is replaced on every call, so passing null
     * detaches any previous one.
     */
    public void showNetworkErrorMessage(String errorMessage, String info, String actionTitle, OnActionListener listener, String listenerKey) {
        cancelAutoHide();
        setVisibility(VISIBLE);
        showLoadingView(false);
        networkTextView.setText(errorMessage);
        networkTextView.setVisibility(errorMessage != null && errorMessage.length() != 0 ? View.VISIBLE : View.GONE);
        networkErrorInfo.setText(info);
        networkErrorInfo.setVisibility(info != null && info.length() != 0 ? View.VISIBLE : View.GONE);

        if (networkErrorActionButton != null)
        {
            if (actionTitle != null)
            {
                networkErrorActionButton.setText(actionTitle);
                networkErrorActionButton.setVisibility(View.VISIBLE);
            }
            else
            {
                networkErrorActionButton.setVisibility(View.GONE);
            }
        }

        actionListener = listener;
        this.listenerKey = listenerKey;
        // With a listener, the info text turns the main blue and becomes tappable. Without one, it
        // goes back to the secondary text colour and loses its click handler, so an earlier
        // listener is no longer called.
        if (actionListener != null) {
            networkErrorInfo.setTextColor(ContextCompat.getColor(getContext(), R.color.ha_main_blue));
            networkErrorInfo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInfoViewClicked(v);
                }
            });
        } else {
            networkErrorInfo.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text));
            networkErrorInfo.setOnClickListener(null);
        }
    }

    /**
     * Same as the full form, without an action button.
     */
    public void showNetworkErrorMessage(String errorMessage, String info, OnActionListener listener, String listenerKey)
    {
        showNetworkErrorMessage(errorMessage, info, null, listener, listenerKey);
    }

    /**
     * Plain error with no button, listener or key.
     */
    public void showNetworkErrorMessage(String message, String info) {
        showNetworkErrorMessage(message, info, null, null);
    }

    /**
     * Also drops the listener and key, so the previous caller is no longer referenced or called.
     */
    public void hideNetworkErrorMessage() {
        // sets loading view to invisible
        setVisibility(INVISIBLE);

        showLoadingView(true);
        actionListener = null;
        listenerKey = null;
    }


    /**
     * show true gives the loading state and false gives the error state. For layouts other than
     * the second, the margin change depends on the parent type. With an original top margin of 120
     * in a RelativeLayout, loading uses 0 and error restores 120. In a FrameLayout or
     * LinearLayout, loading uses 70 (50 less) and error uses 120. Other parent types are left
     * alone.
     */
    private void showLoadingView(boolean show) {
        // hides network error message
        networkErrorView.setVisibility(show ? INVISIBLE : VISIBLE);

        // sets loading view (spinner,text) according to parameter
        progressBar.setVisibility(show && !isLoadingSpinnerHiden ? VISIBLE : INVISIBLE);
        loadingTextView.setVisibility(show && !isLoadingTextHidden ? VISIBLE : INVISIBLE);

        // adjusts the top margin depending on the parent layout type
        if (layoutType != LAYOUT_TYPE_2) {
            ViewGroup.LayoutParams originalParent = getLayoutParams();

            if (originalParent instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams wrapperParams = (RelativeLayout.LayoutParams) originalParent;
                // The first margin seen is taken as the original. It must be captured before any
                // write, because afterwards topMargin holds the shifted value.
                if (actualTopMargin == -99999) {
                    actualTopMargin = wrapperParams.topMargin;
                }
                wrapperParams.topMargin = show ? 0 : actualTopMargin;
                setLayoutParams(wrapperParams);
            } else if (originalParent instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams wrapperParams = (FrameLayout.LayoutParams) originalParent;
                if (actualTopMargin == -99999) {
                    actualTopMargin = wrapperParams.topMargin;
                }
                wrapperParams.topMargin = show ? actualTopMargin - 50 : actualTopMargin;
                setLayoutParams(wrapperParams);
            } else if (originalParent instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams wrapperParams = (LinearLayout.LayoutParams) originalParent;
                if (actualTopMargin == -99999) {
                    actualTopMargin = wrapperParams.topMargin;
                }
                wrapperParams.topMargin = show ? actualTopMargin - 50 : actualTopMargin;
                setLayoutParams(wrapperParams);
            }
        }
    }

    /**
     * Shows the loading view as a toast message (progress bar and network error views hidden),
     * optionally hiding it automatically after 2 or 1 seconds
     */
    public void showLoadingAsToast(String message, boolean autoHide) {
        showLoadingAsToast(message, autoHide, false);
    }

    /**
     * Shows the loading view as a toast message (progress bar and network error views hidden),
     * optionally hiding it automatically after 2 or 1 seconds
     */
    public void showLoadingAsToast(String message, boolean autoHide, boolean longDelay) {
        // Turns on toast mode, which hideLoading later checks to restore the white background and
        // the error panel. Unlike the other show paths, this one does not call showLoadingView, so
        // the top margin stays unchanged.
        cancelAutoHide();
        setVisibility(VISIBLE);
        loadingAsToast = true;

        // puts background transparent (we use both View and setter, to support both custom ones and android default)
        if (backgroundView != null) {
            super.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            backgroundView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }

        // hides progress bar and network error message view
        progressBar.setVisibility(INVISIBLE);
        networkErrorView.setVisibility(INVISIBLE);

        // shows toast message provided
        loadingTextView.setVisibility(VISIBLE);
        loadingTextView.setText(message);

        // autoHide true means the view hides itself after a delay
        if (autoHide) {
            try {
                // Looks up hideLoading by name and schedules it on this view after 2000 ms with
                // longDelay, or 1000 ms without. The returned Handler is kept so the next show
                // call can cancel it. If the lookup fails, the stack trace is printed and the view
                // stays up.
                autoHideHandler = Utility.scheduleMethodAfterDelay(LoadingView.class.getMethod("hideLoading"), longDelay ? 2000L : 1000L, this);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every pending callback and message on the stored handler, so an older toast's timer
     * cannot hide content shown since. Does nothing if no toast has been scheduled yet.
     */
    private void cancelAutoHide() {
        if (autoHideHandler != null) {
            autoHideHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Restores a white background rather than whatever colour was set before the toast. The
     * spinner returns according to its hide flag, and the caption stays visible but empty.
     */
    private void hideLoadingAsToast() {
        loadingAsToast = false;
        setVisibility(INVISIBLE);

        // puts original background (we use both View and setter, to support both custom ones and android default)
        if (backgroundView != null) {
            super.setBackgroundColor(context.getResources().getColor(R.color.white));
            backgroundView.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // shows progress bar and network error message view again
        progressBar.setVisibility(isLoadingSpinnerHiden ? INVISIBLE : VISIBLE);
        networkErrorView.setVisibility(VISIBLE);

        // clears toast message
        loadingTextView.setVisibility(VISIBLE);
        loadingTextView.setText("");
    }


    /**
     * Reads the error message text view, so it returns the last message passed to
     * showNetworkErrorMessage rather than the loading caption.
     */
    public String getCurrentLoadingMessage() {
        return networkTextView.getText().toString();
    }
}
