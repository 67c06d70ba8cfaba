/*
 * A base fragment that listens for the user-logged-in local broadcast from onCreate to onDestroy
 * and calls the handleUserLoggedIn hook when it arrives. Its snackbar, alert and favourites
 * helpers forward to the host when the host is an HAActivity. When the host is not, a plain
 * Utility message replaces the alert while the fragment is showing, and favourites actions do
 * nothing.
 */
package com.obravan.main.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.main.favourites.FavouritesActionListener;
import com.obravan.models.api.Pricing;
import com.obravan.utility.Utility;

public class HAFragment extends Fragment implements FavouritesActionListener {

    /**
     * One receiver instance per fragment, because unregistering needs the same object that was
     * registered.
     */
    private BroadcastReceiver HAFragmentLoginBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleUserLoggedIn();
        }
    };

    /**
     * Registers here and unregisters in onDestroy, so the hook can fire for the fragment's whole
     * life, even while it has no view.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register notifications
        registerNotifications(getActivity());
    }

    @Override
    public void onDestroy() {
        // LocalBroadcastManager is one instance per process, so the application context reaches
        // the same manager that the activity context registered with.
        unRegisterNotifications(MainApplication.getInstance());

        super.onDestroy();
    }

    /**
     * The action name comes from a string resource, so senders must use the same
     * broadcast_user_logged_in value.
     */
    protected void registerNotifications(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(HAFragmentLoginBroadcastReceiver,
                new IntentFilter(context.getString(R.string.broadcast_user_logged_in)));
    }

    protected void unRegisterNotifications(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(HAFragmentLoginBroadcastReceiver);
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so overrides may touch views.
     */
    public void handleUserLoggedIn() {
        // Child classes over-ride this to change behaviour when user logs in
        return;
    }

    public void showSnackBarAlert(View view,
                                  String message,
                                  String actionText,
                                  HAActivity.SnackBarActionListener listener) {
        showSnackBarAlert(view, message, Snackbar.LENGTH_INDEFINITE, actionText, listener);
    }

    /**
     * Outside an HAActivity, the fallback shows only the message: duration, action text and
     * listener are not used.
     */
    public void showSnackBarAlert(View view,
                                  String message,
                                  int duration,
                                  String actionText,
                                  HAActivity.SnackBarActionListener listener) {
        if (getActivity() instanceof HAActivity) {
            ((HAActivity) getActivity()).showSnackBarAlert(view, message, duration, actionText, listener);
        } else if (Utility.isShowing(this)) {
            Utility.showMessage(this.getContext(), message);
        }
    }

    /**
     * Outside an HAActivity, the generic network error message is shown instead, and actionText
     * and the listener are not used.
     */
    public void showNetworkError(View view, String actionText, HAActivity.SnackBarActionListener snackBarActionListener) {
        if (getActivity() instanceof HAActivity) {
            ((HAActivity) getActivity()).
                    showSnackBarAlert(view,
                            getString(R.string.ERROR_NETWORK_CONNECTION),
                            Snackbar.LENGTH_INDEFINITE,
                            (actionText == null ? getString(R.string.BUTTON_DISMISS_ALERT) : actionText),
                            snackBarActionListener);
        } else if (Utility.isShowing(this)) {
            Utility.showNetworkErrorMessage(getActivity());
        }
    }

    /**
     * Does nothing when the host is not an HAActivity.
     */
    public void dismissCurrentSnackBar() {
        if (getActivity() instanceof HAActivity) {
            ((HAActivity) getActivity()).dismissCurrentSnackBar();
        }
    }

    /**
     * Outside an HAActivity, the fallback drops the title and shows only the message.
     */
    public void showModalAlert(String title, String message) {
        if (getActivity() instanceof HAActivity) {
            ((HAActivity) getActivity()).showModalAlert(title, message);
        } else if (Utility.isShowing(this)) {
            Utility.showMessage(this.getContext(), message);
        }
    }

    /**
     * Going through showAddFavourites means the same login check applies. Nothing happens under a
     * host that is not an HAActivity.
     */
    @Override
    public void onAddFavourites(String listingId, String listingImage, Pricing pricing, String userCountryCode, boolean instantBookingSupported) {
        FragmentActivity activity = getActivity();
        if (activity instanceof HAActivity) {
            ((HAActivity) activity).showAddFavourites(listingId, listingImage, pricing, userCountryCode, instantBookingSupported);
        }
    }

    @Override
    public void onCreateNewFavouritesList(String listingId, String listingImage, Pricing pricing, String userCountryCode,
                                          boolean instantBookingSupported) {
        FragmentActivity activity = getActivity();
        if (activity instanceof HAActivity) {
            ((HAActivity) activity).showCreateFavouritesList(listingId, listingImage, pricing, userCountryCode, instantBookingSupported);
        }
    }
}
