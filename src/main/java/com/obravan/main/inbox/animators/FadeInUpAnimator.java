package com.obravan.main.inbox.animators;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

/**
 * Item animator for the conversation list. Added rows fade in while rising from a quarter of their
 * height below; removed rows fade out while sinking by the same amount. Moves and changes run as
 * in DefaultItemAnimator. A holder that is an AnimateViewHolder supplies its own add and remove
 * animations, and every animated view is reset with ViewHelper.clear when it ends.
 */
public class FadeInUpAnimator extends DefaultItemAnimator {

    private ArrayList<RecyclerView.ViewHolder> pendingAdds = new ArrayList<>();
    private ArrayList<RecyclerView.ViewHolder> pendingRemoves = new ArrayList<>();
    private ArrayList<RecyclerView.ViewHolder> runningAdds = new ArrayList<>();
    private ArrayList<RecyclerView.ViewHolder> runningRemoves = new ArrayList<>();

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        ViewHelper.clear(holder.itemView);
        if (holder instanceof AnimateViewHolder) {
            ((AnimateViewHolder) holder).preAnimateAddImpl();
        } else {
            ViewCompat.setTranslationY(holder.itemView, holder.itemView.getHeight() * .25f);
            ViewCompat.setAlpha(holder.itemView, 0);
        }
        pendingAdds.add(holder);
        return true;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        ViewHelper.clear(holder.itemView);
        if (holder instanceof AnimateViewHolder) {
            ((AnimateViewHolder) holder).preAnimateRemoveImpl();
        }
        pendingRemoves.add(holder);
        return true;
    }

    @Override
    public void runPendingAnimations() {
        // Additions wait for the removals, so a replaced row is gone before the new one rises.
        boolean removals = !pendingRemoves.isEmpty();
        for (RecyclerView.ViewHolder holder : pendingRemoves) {
            startRemove(holder);
        }
        pendingRemoves.clear();

        super.runPendingAnimations();

        for (RecyclerView.ViewHolder holder : pendingAdds) {
            startAdd(holder, removals ? getRemoveDuration() : 0);
        }
        pendingAdds.clear();
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        // A cancel normally ends the animation through its listener; a row whose animation had
        // not started yet is finished here.
        ViewCompat.animate(item.itemView).cancel();
        if (pendingRemoves.remove(item) || runningRemoves.remove(item)) {
            ViewHelper.clear(item.itemView);
            dispatchRemoveFinished(item);
        }
        if (pendingAdds.remove(item) || runningAdds.remove(item)) {
            ViewHelper.clear(item.itemView);
            dispatchAddFinished(item);
        }
        super.endAnimation(item);
    }

    @Override
    public void endAnimations() {
        boolean ownRunning = isRunningOwn();
        boolean superRunning = super.isRunning();

        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingRemoves)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingAdds)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(runningRemoves)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(runningAdds)) {
            endAnimation(holder);
        }

        super.endAnimations();

        // The base class reports the end only when its own animations were running.
        if (ownRunning && !superRunning && !isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    @Override
    public boolean isRunning() {
        return isRunningOwn() || super.isRunning();
    }

    private boolean isRunningOwn() {
        return !pendingAdds.isEmpty() || !pendingRemoves.isEmpty() ||
                !runningAdds.isEmpty() || !runningRemoves.isEmpty();
    }

    private void startAdd(final RecyclerView.ViewHolder holder, long delay) {
        runningAdds.add(holder);
        ViewPropertyAnimatorListener listener = new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
                dispatchAddStarting(holder);
            }

            @Override
            public void onAnimationEnd(View view) {
                ViewCompat.animate(view).setListener(null);
                ViewHelper.clear(view);
                if (runningAdds.remove(holder)) {
                    dispatchAddFinished(holder);
                    dispatchFinishedWhenDone();
                }
            }

            @Override
            public void onAnimationCancel(View view) {
                ViewHelper.clear(view);
            }
        };

        if (holder instanceof AnimateViewHolder) {
            ((AnimateViewHolder) holder).animateAddImpl(listener);
        } else {
            ViewCompat.animate(holder.itemView)
                    .translationY(0)
                    .alpha(1)
                    .setDuration(getAddDuration())
                    .setStartDelay(delay)
                    .setListener(listener)
                    .start();
        }
    }

    private void startRemove(final RecyclerView.ViewHolder holder) {
        runningRemoves.add(holder);
        ViewPropertyAnimatorListener listener = new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
                dispatchRemoveStarting(holder);
            }

            @Override
            public void onAnimationEnd(View view) {
                ViewCompat.animate(view).setListener(null);
                ViewHelper.clear(view);
                if (runningRemoves.remove(holder)) {
                    dispatchRemoveFinished(holder);
                    dispatchFinishedWhenDone();
                }
            }

            @Override
            public void onAnimationCancel(View view) {
                ViewHelper.clear(view);
            }
        };

        if (holder instanceof AnimateViewHolder) {
            ((AnimateViewHolder) holder).animateRemoveImpl(listener);
        } else {
            ViewCompat.animate(holder.itemView)
                    .translationY(holder.itemView.getHeight() * .25f)
                    .alpha(0)
                    .setDuration(getRemoveDuration())
                    .setListener(listener)
                    .start();
        }
    }

    private void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }
}
