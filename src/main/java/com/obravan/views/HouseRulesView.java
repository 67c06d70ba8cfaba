/*
 * Puts a house-rules section on screen by inflating a fixed layout into this LinearLayout and
 * caching its rules text and "show more" TextViews. Callers build the view, then call setContent
 * to fill the text and wire the button; the view has no other state.
 */
package com.obravan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obravan.main.R;

public class HouseRulesView extends LinearLayout {
    private Context context;
    private TextView houseRulesView;
    private TextView showMoreButton;

    public HouseRulesView(Context context) {
        super(context);
        this.context = context;
        setupView(context, null);
    }

    public HouseRulesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupView(context, attrs);
    }

    public HouseRulesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setupView(context, attrs);
    }

    private void setupView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated tree as children of this view, so the findViewById
        // lookups below search that tree.
        inflater.inflate(R.layout.section_house_rules, this, true);

        houseRulesView = (TextView) findViewById(R.id.house_rules);
        showMoreButton = (TextView) findViewById(R.id.show_more_button);
    }

    /**
     * Each null argument is skipped, not cleared, so a null rules string keeps the text that was
     * shown before and a null listener keeps any listener already set.
     */
    public void setContent(String houseRules, View.OnClickListener onClickListener) {
        if (houseRulesView != null && houseRules != null) {
            houseRulesView.setText(houseRules);
        }

        if (showMoreButton != null && onClickListener != null) {
            showMoreButton.setOnClickListener(onClickListener);
        }
    }
}
