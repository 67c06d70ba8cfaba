/*
 * Text field that shows a search icon in its left slot while the inherited right icon is hidden,
 * and clears that slot while the right icon is shown. Each time the right icon is toggled, the two
 * icons swap.
 */
package com.obravan.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.obravan.main.R;

public class SearchEditText extends ClearEditText {

    protected Drawable searchIcon;

    public SearchEditText(Context context) {
        super(context);
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        // Prefers a left drawable already set in XML; only the fallback icon is tinted white.
        searchIcon = getCompoundDrawables()[0];
        if (searchIcon == null) {
            searchIcon = ContextCompat.getDrawable(getContext(), R.drawable.search_action_bar);
            searchIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
        // setCompoundDrawables draws with each drawable's own bounds, so the bounds are set once
        // here to the intrinsic size.
        searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());

        // Called after searchIcon is ready, so any setRightIconVisible call made during the base
        // class's init finds it set.
        super.init();
    }

    @Override
    protected void setRightIconVisible(boolean visible) {
        super.setRightIconVisible(visible);
        setSearchIconVisible(!visible);
    }

    protected void setSearchIconVisible(boolean visible) {
        // Only the left slot changes; the top, right and bottom drawables are read back and kept.
        setCompoundDrawables(visible ? searchIcon : null, getCompoundDrawables()[1], getCompoundDrawables()[2], getCompoundDrawables()[3]);
    }

}
