/*
 * Detects the soft keyboard opening, resizing and closing from layout changes of an activity's
 * root view and tells registered listeners. The constructor registers the object as a global
 * layout listener, so every layout pass runs onGlobalLayout, which compares the root view height
 * with the visible window frame. The open flag and last keyboard height are kept between passes so
 * each listener hears one event per change rather than one per layout.
 */
package com.obravan.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.obravan.main.R;

import java.util.LinkedList;
import java.util.List;

public class KeyboardObserver implements ViewTreeObserver.OnGlobalLayoutListener {
    private final List<SoftKeyboardStateListener> listeners = new LinkedList<SoftKeyboardStateListener>();
    private final View activityRootView;
    /**
     * Starts from the constructor argument and can be overwritten through setIsSoftKeyboardOpened,
     * which sends no notification.
     */
    private boolean isSoftKeyboardOpened;
    /**
     * Height gap in pixels, read from a dimension resource, that must be exceeded before the
     * keyboard counts as open.
     */
    private int keyboardThreshold;
    /**
     * Set by each notify method: the new height on open or resize, 0 on close.
     */
    private int lastSoftKeyboardHeightInPx;

    public KeyboardObserver(final View activityRootView) {
        this(activityRootView, false);
    }

    public KeyboardObserver(final View activityRootView, boolean isSoftKeyboardOpened) {
        this.activityRootView = activityRootView;
        this.isSoftKeyboardOpened = isSoftKeyboardOpened;

        Context context = activityRootView.getContext();
        Resources resources = context.getResources();
        keyboardThreshold = resources.getDimensionPixelSize(R.dimen.keyboard_threshold);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        final Rect r = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(r);

        // Example: a root view 1920 px tall with a visible frame from top 60 to bottom 1100 gives
        // 1920 - 1040 = 880 px hidden, taken as the keyboard height.
        int heightDifference = activityRootView.getRootView().getHeight() - (r.bottom - r.top);

        // A gap exactly equal to the threshold matches neither branch, so the state stays as it
        // was.
        if (heightDifference > keyboardThreshold) {
            if (!isSoftKeyboardOpened) {
                isSoftKeyboardOpened = true;
                notifyOnSoftKeyboardOpened(heightDifference);
            } else {
                // Only a changed height is reported, so repeated layouts with the keyboard at the
                // same size stay silent.
                if (lastSoftKeyboardHeightInPx != heightDifference) {
                    notifyOnSoftKeyboardResized(heightDifference);
                }
            }
        } else if (isSoftKeyboardOpened && heightDifference < keyboardThreshold) {
            isSoftKeyboardOpened = false;
            notifyOnSoftKeyboardClosed();
        }
    }

    public void setIsSoftKeyboardOpened(boolean isSoftKeyboardOpened) {
        this.isSoftKeyboardOpened = isSoftKeyboardOpened;
    }

    public boolean isSoftKeyboardOpened() {
        return isSoftKeyboardOpened;
    }

    public int getLastSoftKeyboardHeightInPx() {
        return lastSoftKeyboardHeightInPx;
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    public void removeSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyOnSoftKeyboardOpened(int keyboardHeightInPx) {
        this.lastSoftKeyboardHeightInPx = keyboardHeightInPx;

        for (SoftKeyboardStateListener l : listeners) {
            // Null entries can be added through addSoftKeyboardStateListener, so they are skipped
            // here.
            if (l != null) {
                l.onSoftKeyboardOpened(keyboardHeightInPx);
            }
        }
    }

    private void notifyOnSoftKeyboardResized(int keyboardHeightInPx) {
        this.lastSoftKeyboardHeightInPx = keyboardHeightInPx;

        for (SoftKeyboardStateListener l : listeners) {
            if (l != null) {
                l.onSoftKeyboardResized(keyboardHeightInPx);
            }
        }
    }

    private void notifyOnSoftKeyboardClosed() {
        this.lastSoftKeyboardHeightInPx = 0;

        for (SoftKeyboardStateListener l : listeners) {
            if (l != null) {
                l.onSoftKeyboardClosed();
            }
        }
    }

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardResized(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }
}
