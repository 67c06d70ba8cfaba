package com.obravan.main.featured;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obravan.main.R;

/**
 * Every row except the first gets a negative top offset of margin_2, so each row overlaps the one
 * above it. The first row keeps its top edge.
 */
public class FeaturedItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = 0;
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = 0;
        } else {
            // pull every item after the first up so consecutive rows overlap by margin_2
            outRect.top = - parent.getContext().getResources().getDimensionPixelSize(R.dimen.margin_2);
        }
    }
}
