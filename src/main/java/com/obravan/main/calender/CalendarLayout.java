/*
 * RelativeLayout whose height is measured under the same constraint as its width, so with an exact
 * width it comes out square.
 */
package com.obravan.main.calender;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CalendarLayout extends RelativeLayout {
    public CalendarLayout(Context context) {
        super(context);
    }

    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed twice and the given height spec is ignored.
        super.onMeasure(widthMeasureSpec,widthMeasureSpec);
    }
}
