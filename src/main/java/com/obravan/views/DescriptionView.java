/*
 * Shows a description text and, once it has been laid out, checks its line count against a
 * configured maximum. Longer text is shortened to that many lines with a "more" ending, and the
 * show-more button is revealed and wired. Shorter text hides the button and removes its listener.
 */
package com.obravan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obravan.main.R;
import com.obravan.utility.StringUtils;

public class DescriptionView extends LinearLayout {

    private TextView descriptionView;
    private TextView showMoreButton;

    private Context context;

    public DescriptionView(Context context) {
        super(context);
        this.context = context;
        setupView(context, null);
    }

    public DescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupView(context, attrs);
    }

    public DescriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setupView(context, attrs);
    }

    private void setupView(Context context, AttributeSet attrs) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.section_description, this, true);

        descriptionView = (TextView) findViewById(R.id.description);
        showMoreButton = (TextView) this.findViewById(R.id.show_more_button);
        // Emptied at setup. The shown code only changes its visibility and listener after this.
        showMoreButton.setText("");
    }

    /**
     * A null description leaves the view as it was. The check runs after layout, so the button
     * state changes a moment after the text.
     */
    public void setContent(final String description, final View.OnClickListener showMoreButtonOnClickListener) {
        if (descriptionView != null && description != null) {
            // Lifting the limit first means the count measures the full text, not an earlier
            // shortened version.
            descriptionView.setMaxLines(Integer.MAX_VALUE);
            descriptionView.setText(description);
            // Posting waits until after layout, so getLineCount reflects the wrapped text instead
            // of 0.
            descriptionView.post(new Runnable() {
                @Override
                public void run() {
                    int lines = descriptionView.getLineCount();
                    int maxLines = getResources().getInteger(R.integer.description_max_shown_lines);
                    // For example, with a maximum of 4, text that wraps to 6 lines is shortened,
                    // while text of exactly 4 lines hides the button.
                    if (lines <= maxLines) {
                        showMoreButton.setVisibility(GONE);
                        showMoreButton.setOnClickListener(null);
                    } else {
                        // The shortened text is set before the line limit is applied.
                        descriptionView.setText(StringUtils.getMoreString(getContext(), descriptionView, maxLines));
                        descriptionView.setMaxLines(maxLines);
                        showMoreButton.setVisibility(VISIBLE);
                        showMoreButton.setOnClickListener(showMoreButtonOnClickListener);
                    }
                }
            });
        }
    }
}
