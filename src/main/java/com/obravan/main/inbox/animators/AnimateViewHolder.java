package com.obravan.main.inbox.animators;

import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Allows animators to animate specific ViewHolders.
 */
public abstract class AnimateViewHolder extends RecyclerView.ViewHolder {

    /**
     * Subclasses must supply both animations; the pre-animation hooks default to no-ops, so
     * overriding them is optional.
     */
    public AnimateViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Hook invoked before a remove animation; does nothing by default.
     */
    public void preAnimateRemoveImpl() {}

    /**
     * Hook invoked before an add animation; does nothing by default.
     */
    public void preAnimateAddImpl() {}

    /**
     * Should animate the removal of the view holder.
     */
    public abstract void animateRemoveImpl(ViewPropertyAnimatorListener listener);

    /**
     * Should animate the addition of the view holder.
     */
    public abstract void animateAddImpl(ViewPropertyAnimatorListener listener);
}
