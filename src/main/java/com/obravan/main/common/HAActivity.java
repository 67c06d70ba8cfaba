/*
 * A base activity that sets up the toolbar and status bar, shows snackbars, alerts and info
 * dialogs, and handles favourites actions. Overriding setContentView lets every subclass get
 * toolbar and status bar setup from a single call. At most one snackbar is tracked in
 * currentSnackBar, and each new alert dismisses the previous one. A flag stops a second info
 * dialog while one is open. Favourites actions send a logged-out user to the login screen, and
 * otherwise open the add dialog or the create and edit screen.
 */
package com.obravan.main.common;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obravan.firebase.models.FavouritesData;
import com.obravan.main.KillSwitchActivity;
import com.obravan.main.R;
import com.obravan.main.favourites.AddFavouritesDialogFragment;
import com.obravan.main.favourites.FavouritesActionListener;
import com.obravan.main.favourites.FavouritesCreateEditActivity;
import com.obravan.main.onboarding.OnboardingLoginActivity;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.Pricing;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;

public class HAActivity extends AppCompatActivity implements FavouritesActionListener {
    /**
     * Called when the user taps a snackbar's action button.
     */
    public interface SnackBarActionListener {
        void onSnackBarAction();
    }

    /**
     * Set by showSnackBarAlert and cleared by dismissCurrentSnackBar.
     */
    protected Snackbar currentSnackBar;
    protected Toolbar toolbar;
    /**
     * Set when an info dialog opens and cleared only by that dialog's dismiss callback.
     */
    protected boolean isInfoDialogShowing = false;

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // The toolbar is looked up after the layout is inflated and before setStatusBar, because
        // the Lollipop path pads this toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setStatusBar(this.getWindow());

        if (toolbar != null) {
            setSupportActionBar(toolbar);

            // The cast fails when the toolbar is not inside a CollapsingToolbarLayout; the
            // exception is swallowed and the toolbar keeps its margins. For example, with a status
            // bar height of 24 px the bottom margin drops by 24.
            try {
                CollapsingToolbarLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
                layoutParams.bottomMargin -= getCollapsingToolbarHeightFix();
                toolbar.setLayoutParams(layoutParams);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A null window is ignored, and before Lollipop the status bar is left unchanged.
     */
    protected void setStatusBar(Window w) {
        if (w == null) return;

        if (SystemUtil.isLollipopAndAbove()) {
            setStatusBarLollipop(w);
        }
    }

    /**
     * A translucent status bar gets a transparent colour and a toolbar top padding equal to the
     * status bar height. Otherwise the bar is main blue and the padding is 0. The other three
     * paddings are always reset to 0.
     */
    @TargetApi(21)
    protected void setStatusBarLollipop(Window w) {
        // Set the correct status bar
        w.setStatusBarColor(ContextCompat.getColor(this, (setTranslucentStatusBar() ? R.color.transparent : R.color.ha_main_blue)));

        // Adjust top padding to accommodate for the size of the status bar
        if (toolbar != null) {
            toolbar.setPadding(0,
                    (setTranslucentStatusBar() ? SystemUtil.getStatusBarHeight(this) : 0),
                    0,
                    0);
        }
    }

    /**
     * Shows the alert with LENGTH_INDEFINITE.
     */
    public void showSnackBarAlert(View view,
                                  String message,
                                  String actionText,
                                  SnackBarActionListener listener) {
        showSnackBarAlert(view, message, Snackbar.LENGTH_INDEFINITE, actionText, listener);
    }

    /**
     * Nothing is shown when the view or the message is null, or when the activity is not showing.
     * The previous snackbar is dismissed first, so only one is tracked at a time.
     */
    public void showSnackBarAlert(View view,
                                  String message,
                                  int duration,
                                  String actionText,
                                  final SnackBarActionListener actionButtonListener) {
        if (view == null || message == null) {
            return;
        }

        if (!Utility.isShowing(this)) {
            return;
        }

        dismissCurrentSnackBar();
        currentSnackBar = Snackbar
                .make(view, message, duration);

        View snackBarView = currentSnackBar.getView();
        if (snackBarView != null) {
            TextView snackTextView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
            if (snackTextView != null) {
                // Allows up to five lines so that long messages are not cut short.
                snackTextView.setMaxLines(5);
            }
        }

        // Without actionText no button is added, and an indefinite snackbar stays until it is
        // dismissed or replaced.
        if (actionText != null) {
            currentSnackBar.setAction(actionText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, a tap clears currentSnackBar. With a listener, only the
                    // listener is called and currentSnackBar keeps its reference.
                    if (actionButtonListener == null) {
                        dismissCurrentSnackBar();
                    } else {
                        actionButtonListener.onSnackBarAction();
                    }
                }
            });
        }

        // Show the snack bar
        currentSnackBar.show();
    }

    /**
     * Uses the network error text, an indefinite duration and the Dismiss label when actionText is
     * null.
     */
    public void showNetworkError(View view,
                                 String actionText,
                                 SnackBarActionListener actionButtonListener) {
        showSnackBarAlert(view, getString(R.string.ERROR_NETWORK_CONNECTION),
                Snackbar.LENGTH_INDEFINITE,
                (actionText == null ? getString(R.string.BUTTON_DISMISS_ALERT) : actionText),
                actionButtonListener);
    }

    /**
     * Safe to call repeatedly; it does nothing when no snackbar is tracked.
     */
    public void dismissCurrentSnackBar() {
        if (currentSnackBar != null) {
            currentSnackBar.dismiss();
            currentSnackBar = null;
        }
    }

    /**
     * Does nothing when the activity is not showing. A null title or message is left out, and the
     * button's null listener only closes the alert.
     */
    protected void showModalAlert(String title, String message) {
        if (Utility.isShowing(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            if (title != null) {
                builder.setTitle(title);
            }

            if (message != null) {
                builder.setMessage(message);
            }

            builder.setPositiveButton(getString(R.string.BUTTON_DISMISS_ALERT), null);
            builder.show();
        }
    }

    /**
     * Uses the framework fragment manager, while the favourites dialog uses the support one.
     */
    public void displayInfoDialog(String information, CharSequence message) {
        // Only display if we are not currently showing
        if (this.isInfoDialogShowing) return;
        this.isInfoDialogShowing = true;

        HASimpleInfoDialogFragment fragment = HASimpleInfoDialogFragment.
                newInstance(information, message,
                        new HASimpleInfoDialogFragment.OnInfoDialogDismissListener() {
                            @Override
                            public void onDialogDismiss() {
                                isInfoDialogShowing = false;
                            }
                        });

        fragment.show(getFragmentManager(), "INFO_DIALOG");
    }

    @Override
    public void onAddFavourites(String listingId, String listingImage, Pricing pricing,
                                String userCountryCode, boolean instantBookingSupported) {
        showAddFavourites(listingId, listingImage, pricing, userCountryCode, instantBookingSupported);
    }

    @Override
    public void onCreateNewFavouritesList(String listingId, String listingImage,
                                          Pricing pricing, String userCountryCode, boolean instantBookingSupported) {
        showCreateFavouritesList(listingId, listingImage, pricing, userCountryCode, instantBookingSupported);
    }

    public void showAddFavourites(String listingId, String listingImage, Pricing pricing,
                                  String userCountryCode, boolean instantBookingSupported) {
        // A logged-out user is sent to login in mode 0 with onboarding false, and no dialog opens;
        // the action has to be repeated after login.
        if (!UserCredentials.getInstance().isLoggedIn(getApplicationContext())) {
            Intent intent = new Intent(this, OnboardingLoginActivity.class);
            intent.putExtra(getString(R.string.key_mode), 0);
            intent.putExtra("onboarding", false);
            startActivity(intent);
            return;
        }

        AddFavouritesDialogFragment dialogFragment = AddFavouritesDialogFragment.newInstance(this, listingId, listingImage,
                pricing, userCountryCode, instantBookingSupported);
        dialogFragment.show(getSupportFragmentManager(), "fragment_add_favourites");

    }

    public void showCreateFavouritesList(String listingId, String listingImage, Pricing pricing,
                                         String userCountryCode, boolean instantBookingSupported) {
        // A null listingId opens nothing.
        if (listingId == null) return;

        Intent intent = new Intent(this, FavouritesCreateEditActivity.class);
        intent.putExtra(getString(R.string.key_listingid), listingId);
        intent.putExtra(getString(R.string.key_listing_image), listingImage);
        intent.putExtra(getString(R.string.key_price), pricing);
        intent.putExtra(getString(R.string.key_user_country_code), userCountryCode);
        intent.putExtra(getString(R.string.key_instant_booking_supported), instantBookingSupported);
        startActivity(intent);
    }

    public void showEditFavouritesList(FavouritesData favouritesGroupData) {
        if (favouritesGroupData == null) return;
        Intent intent = new Intent(this, FavouritesCreateEditActivity.class);
        intent.putExtra(getString(R.string.key_favourite_group), favouritesGroupData);
        startActivity(intent);
    }

    /**
     * The flags clear the task so the kill switch screen becomes its only activity. finish also
     * closes this activity.
     */
    public void showKillSwitchScreen(String killSwitchData) {
        Intent intent = new Intent(this, KillSwitchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(getString(R.string.key_data),killSwitchData);
        startActivity(intent);
        finish();
    }

    /**
     * Matches the top padding that setStatusBarLollipop gives on Lollipop and above, and is 0
     * below that.
     */
    protected int getCollapsingToolbarHeightFix() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? SystemUtil.getStatusBarHeight(this) : 0;
    }

    // Subclasses return false to use an opaque status bar without toolbar padding
    protected boolean setTranslucentStatusBar() {
        // By default the status bar is transparent and the toolbar is pushed down by its height.
        return true;
    }
}
