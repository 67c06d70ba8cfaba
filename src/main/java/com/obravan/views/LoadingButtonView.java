/*
 * Overlays a loading indicator on a button. show makes this view visible, can hide the button, and
 * animates a background view's width from this view's width down to the progress bar's width. hide
 * makes this view invisible and can show the button again. The first non-null reference view
 * passed to show or hide is kept and reused by all later calls.
 */
package com.obravan.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obravan.main.R;

public class LoadingButtonView extends RelativeLayout {

    private View referenceView;
    private View animationView;
    private ProgressBar progressBar;

    /**
     * The value is in milliseconds when passed to setDuration, so the shrink lasts 200 ms.
     */
    private static int ANIMATION_DURATION = 200;

    private boolean isLoading = false;


    public LoadingButtonView(Context context) {
        super(context);
        updateAttrs(context, null);
    }

    public LoadingButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateAttrs(context, attrs);
    }

    public LoadingButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateAttrs(context, attrs);
    }

    private void updateAttrs(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.loading_button_view, this, true);
        animationView = findViewById(R.id.loading_background_animation);
        progressBar = (ProgressBar) findViewById(R.id.search_progress_bar);
        // SRC_IN tints only the spinner's drawn pixels with the app's blue colour resource.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.ha_main_blue), PorterDuff.Mode.SRC_IN);
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void show(View referenceView, boolean hideButton) {
        isLoading = true;
        // Once a reference view is stored, any view passed in later calls is ignored.
        if (this.referenceView == null)
            this.referenceView = referenceView;
        setVisibility(VISIBLE);
        if (hideButton && this.referenceView != null)
            this.referenceView.setVisibility(INVISIBLE);
        // The start and end widths come from the last layout pass. Before the first layout both
        // can be 0, and then no visible shrink happens.
        ValueAnimator animator = ValueAnimator.ofInt(getMeasuredWidth(), progressBar.getWidth());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = animationView.getLayoutParams();
                // Reassigning the layout params on each frame makes the new width take effect in
                // the next layout.
                layoutParams.width = value;
                animationView.setLayoutParams(layoutParams);
            }
        });

        animator.setDuration(ANIMATION_DURATION);
        animator.start();
    }

    public void hide(View referenceView, boolean isAnimated, boolean showReferenceButton) {
        isLoading = false;
        if (this.referenceView == null)
            this.referenceView = referenceView;
        // animationView keeps the narrow width from the last animation. The next show starts again
        // from the full measured width.
        setVisibility(INVISIBLE);

        if (showReferenceButton)
            if (this.referenceView != null)
                this.referenceView.setVisibility(VISIBLE);

    }
}
