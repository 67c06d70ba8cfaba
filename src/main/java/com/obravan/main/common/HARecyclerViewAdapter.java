/*
 * An abstract RecyclerView adapter base that gives subclasses view type constants for a loading
 * row and normal items, plus a factory for the loading footer holder.
 */
package com.obravan.main.common;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obravan.main.R;

public abstract class HARecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final int VIEW_TYPE_LOADING = 0;
    protected final int VIEW_TYPE_ITEM = 1;
    /**
     * Starts true; subclasses can read it to decide whether a loading footer is shown.
     */
    public boolean displayLoadingProgress = true;

    /**
     * Inflates list_view_footer without attaching it, since RecyclerView adds the view itself.
     */
    public ProgressLoadingViewHolder createProgressLoadingViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_view_footer, parent, false);
        return new ProgressLoadingViewHolder(v);
    }

    public static class ProgressLoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressLoadingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
