package com.obravan.main.common;

import android.view.View;

/**
 * Receives taps on list rows from the RecyclerView adapters, with the row's adapter position.
 */
public interface RecyclerViewItemClickListener {
    void onItemClick(View view, int position);
}
