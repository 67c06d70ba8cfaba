/*
 * Shows one reservation to either its host or its guest and lets that viewer act on it: the host
 * can accept or decline a pending request, and the guest can cancel, message the host, write a
 * review or search similar listings. onCreate reads the viewer mode and order id from the launch
 * intent, and reservationApiCall fetches the Reservation; on success it is stored in the
 * reservation field and renderScreen fills every section from it. A local broadcast carrying the
 * same order id marks needsReservationRefresh and refetches at once, or later in onResume if the
 * screen is paused. The accept, decline and cancel requests set isSendingResponse to block repeat
 * taps, and on success they show a result dialog. Closing that dialog finishes the screen with a
 * refresh flag. Every request reuses the ApiManager singleton, so each one clears and re-sets its
 * params first.
 */
package com.obravan.main.reservations;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.analytics.Analytics;
import com.obravan.main.R;
import com.obravan.main.common.HAActionResultDialogFragment;
import com.obravan.main.common.HAActivity;
import com.obravan.main.common.SimilarListingsActivity;
import com.obravan.main.inbox.RTConversationActivity;
import com.obravan.main.profile.UserProfileActivity;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.Pricing;
import com.obravan.models.api.Reservation;
import com.obravan.models.api.ReservationStatus;
import com.obravan.models.api.User;
import com.obravan.models.api.inbox.Inbox;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;
import com.obravan.views.CancellationPolicyView;
import com.obravan.views.ItineraryPriceView;
import com.obravan.views.LoadingView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements the dialog-dismiss listener so that closing any of the three result dialogs reaches
 * onActionDialogDismiss, which ends this screen.
 */
public class ReservationRequestActivity extends HAActivity implements HAActionResultDialogFragment.OnActionDialogDismissListener {

    /**
     * Viewer is the host: the screen shows the guest's profile and the host pricing, and offers
     * accept and decline. This is also the mode used when the launch intent carries no mode extra.
     */
    public final static int REQUEST_HOST = 0;

    /**
     * Viewer is the guest: the screen shows the host's profile and the guest pricing, uses the
     * trip endpoint for loading, and offers cancel, messages and similar listings.
     */
    public final static int REQUEST_GUEST = 1;

    private static final String TAG = "RESERVATION_REQUEST";

    /**
     * Stays null until the first fetch succeeds with a non-null orderId. Some handlers check for
     * null first, while others are reachable only after rendering and read it directly.
     */
    private Reservation reservation;

    private LoadingView loadingView;

    private View optionsView;

    /**
     * Created lazily from ApiManager.getInstance(). Because its params are shared, every request
     * method calls clearParams before setting its own.
     */
    private ApiManager apiManager;

    /**
     * Set to true when an accept, decline or cancel request starts, and back to false in that
     * request's success or error listener. The three click handlers return early while it is true,
     * so a second tap cannot send a duplicate request.
     */
    protected boolean isSendingResponse = false;

    /**
     * Lets the broadcast receiver tell whether it should refetch now or leave the refresh to
     * onResume.
     */
    protected boolean isPaused;

    /**
     * Set by the broadcast receiver when an update arrives for this order. It is cleared at the
     * start of reservationApiCall, or in onResume when no reservation has been loaded.
     */
    protected boolean needsReservationRefresh;

    /**
     * Either REQUEST_HOST or REQUEST_GUEST. It is read once in onCreate and decides the endpoint,
     * which profile and pricing are shown, and which actions are allowed.
     */
    private int reservationMode;

    private ItineraryPriceView itineraryPriceView;

    /**
     * Assigned only in onCreate, and only when a launch intent is present. It supplies the
     * authentication token for every request.
     */
    private UserCredentials user;


    /**
     * Puts every optional button and option group into its starting hidden state and sets
     * upper-cased labels. It then registers the broadcast receiver and starts the first load. The
     * load runs only when the intent carries an order id and the user is logged in; otherwise the
     * loading view is never shown and the content is never filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reservation_request);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        loadingView = (LoadingView) findViewById(R.id.reservations_loading_view);
        optionsView = findViewById(R.id.reservation_options);

        itineraryPriceView = (ItineraryPriceView) findViewById(R.id.section_reservation_pricing);

        // The itinerary and messages buttons both start hidden. displaySummaryAndPricing later
        // shows the one that fits the reservation status: itinerary for accepted, messages for
        // every other status.
        Button viewItinerary = (Button) findViewById(R.id.reservation_view_itinerary);
        if (viewItinerary != null) {
            viewItinerary.setVisibility(View.GONE);
        }

        Button viewMessage = (Button) findViewById(R.id.reservation_view_message);
        if (viewMessage != null) {
            viewMessage.setVisibility(View.GONE);
            // Labels are upper-cased in code with String.toUpperCase(), which follows the default
            // locale.
            viewMessage.setText(getString(R.string.VIEW_MESSAGES).toUpperCase());
        }

        View optionsForGuestAccepted = findViewById(R.id.reservation_options_for_guest_accepted);
        if (optionsForGuestAccepted != null) {
            optionsForGuestAccepted.setVisibility(View.GONE);
        }

        Button cancelBooking = (Button) findViewById(R.id.reservation_option_cancel_booking);
        if (cancelBooking != null) {
            cancelBooking.setText(getString(R.string.CANCEL_BOOKING).toUpperCase());
        }

        Button contactHost = (Button) findViewById(R.id.reservation_option_contact_host);
        if (contactHost != null) {
            contactHost.setText(getString(R.string.CONTACT_HOST).toUpperCase());
        }

        // Stays hidden unless a guest is viewing a request that was cancelled, rejected or
        // expired.
        Button searchSimilar = (Button) findViewById(R.id.reservation_option_search_similar_listing);
        if (searchSimilar != null) {
            searchSimilar.setVisibility(View.GONE);
            searchSimilar.setText(getString(R.string.SEARCH_SIMILAR_LISTINGS).toUpperCase());
        }

        View optionsForHostPending = findViewById(R.id.reservation_options_for_host_pending);

        if (optionsForHostPending != null) {
            optionsForHostPending.setVisibility(View.GONE);
        }

        Button rejectBooking = (Button) findViewById(R.id.reservation_option_reject_booking);
        if (rejectBooking != null) {
            rejectBooking.setText(getString(R.string.DECLINE).toUpperCase());
        }

        // The receiver stays registered from here until onDestroy, not only while resumed, so
        // updates that arrive while paused still set needsReservationRefresh.
        registerGcmNotifications();

        Intent launchIntent = getIntent();

        if (launchIntent != null) {

            // If the extra is missing, the screen runs in host mode.
            reservationMode = launchIntent.getIntExtra(getString(R.string.key_reservation_host_or_guest), REQUEST_HOST);

            String orderId = launchIntent.getStringExtra(getString(R.string.key_reservation_id));
            user = UserCredentials.getInstance();

            if (orderId != null && user.isLoggedIn(this)) {
                showLoading(true);
                reservationApiCall(orderId);
            }
        }
    }

    /**
     * Always returns RESULT_OK with no extras, so the caller gets no refresh flag on this path.
     * The action bar's home button also ends up here.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        isPaused = false;

        // Runs the refetch that the receiver put off while the screen was paused. With no loaded
        // reservation there is no order id to refetch, so the flag is simply dropped.
        if (needsReservationRefresh) {
            if (reservation != null) {
                showLoading(true);
                reservationApiCall(reservation.orderId);
            } else {
                needsReservationRefresh = false;
            }
        }
    }

    @Override
    protected void onPause() {
        // Set before super.onPause so that a broadcast handled during the pause sees the screen as
        // paused.
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unRegisterGcmNotification();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen through onBackPressed, and the item is still passed on to
        // super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void unRegisterGcmNotification() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGcmNewReservationReceiver);
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app process with the action
     * named by gcm_new_reservation_message_received reach mGcmNewReservationReceiver.
     */
    protected void registerGcmNotifications() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mGcmNewReservationReceiver,
                new IntentFilter(getString(R.string.gcm_new_reservation_message_received)));
    }

    /**
     * The options bar is made INVISIBLE rather than GONE while loading, so the layout keeps its
     * space. Its action buttons cannot be tapped until showLoading(false) is called.
     */
    private void showLoading(boolean show) {
        if (loadingView != null) {
            if (show) {
                loadingView.showLoading(getString(R.string.LOADING_FORMAT));
            } else {
                loadingView.hideLoading();
            }
        }

        if (optionsView != null) {
            optionsView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Used with false after a load error, so empty or stale fields and action buttons are not left
     * on screen behind the retry snackbar.
     */
    private void showContents(boolean show) {
        View cont = findViewById(R.id.reservation_content_scrollview);

        if (cont != null) {
            cont.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        if (optionsView != null) {
            optionsView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Loads the reservation for orderId by POST and parses it into a Reservation. Guest mode uses
     * the trip endpoint in place of the reservation endpoint. The refresh flag is cleared first,
     * so a broadcast that arrives while this request is in flight sets it again and causes one
     * more load.
     */
    private void reservationApiCall(final String orderId) {
        needsReservationRefresh = false;

        String api = getResources().getString(R.string.api_reservation);
        if (reservationMode == REQUEST_GUEST) {
            api = getResources().getString(R.string.api_trip);
        }

        if (apiManager == null) {
            apiManager = ApiManager.getInstance();
        }
        // The singleton may still hold params from an earlier request, such as the cancel reason,
        // so they are cleared before this request's params are set.
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
        apiManager.setParam("order_id", orderId);
        apiManager.setAuthHeader(user.getAuthenticationToken(this));

        apiManager.fetchData( onReservationApiCallSuccess(), onReservationApiCallFailure(orderId),
                Reservation.class, api, Request.Method.POST, true);
    }

    /**
     * Results that arrive after the screen has stopped showing are dropped. A response without an
     * orderId is not stored and not rendered, but the loading view is still hidden.
     */
    private Response.Listener<Reservation> onReservationApiCallSuccess() {
        return new Response.Listener<Reservation>() {

            @Override
            public void onResponse(Reservation response) {
                if (!Utility.isShowing(ReservationRequestActivity.this)) {
                    return;
                }
                if (response.orderId != null) {
                    reservation = response;

                    renderScreen();
                    showContents(true);
                }
                showLoading(false);
            }
        };
    }

    /**
     * The error is logged even when the screen is gone. The retry action reuses the orderId
     * captured here rather than reservation.orderId, so retry also works when the very first load
     * failed and reservation is still null.
     */
    private Response.ErrorListener onReservationApiCallFailure(final String orderId) {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(TAG, "ReservationAPICall Error: " + error.toString());

                if (!Utility.isShowing(ReservationRequestActivity.this)) {
                    return;
                }

                showContents(false);
                showLoading(false);

                showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY), new SnackBarActionListener() {
                    @Override
                    public void onSnackBarAction() {
                        dismissCurrentSnackBar();
                        showLoading(true);
                        reservationApiCall(orderId);
                    }
                });
            }
        };
    }

    /**
     * Fills the summary and cancellation policy, then reports a screen view whose type depends on
     * reservationMode. Tracking is skipped when Analytics.getInstance() returns null.
     */
    private void renderScreen() {
        if (reservation != null) {
            displaySummaryAndPricing();
            displayCancellationPolicy();

            Analytics analytics = Analytics.getInstance();

            if (analytics != null) {
                analytics.trackScreen(this, reservationMode == REQUEST_HOST ?
                        Analytics.ScreenType.RESERVATION_DETAILS_HOST :
                        Analytics.ScreenType.RESERVATION_DETAILS_GUEST);
            }
        }
    }

    /**
     * Host mode shows the guest's profile with hostPricing; guest mode shows the host's profile
     * with guestPricing. The method reads listingDetail, orderStatus, the chosen user, the pricing
     * and the action bar without null checks, so it expects all of them to be present. It is
     * called only after a successful fetch.
     */
    private void displaySummaryAndPricing() {
        if (apiManager == null) {
            apiManager = ApiManager.getInstance();
        }

        User displayUser = reservation.guest;
        Pricing pricingDetails = reservation.hostPricing;

        if (reservationMode == REQUEST_GUEST) {
            displayUser = reservation.host;
            pricingDetails = reservation.guestPricing;
        }

        SimpleDraweeView listImgView = (SimpleDraweeView) findViewById(R.id.reservation_listing_image);
        if (listImgView != null ) {
            listImgView.setImageURI(Uri.parse(reservation.listingDetail.image));
        }

        SimpleDraweeView userImgView = (SimpleDraweeView) findViewById(R.id.reservation_profile_image);
        if (userImgView != null) {
            userImgView.setImageURI(Uri.parse(displayUser.imageUrl));
            userImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHostOrGuestDetailsScreen();
                }
            });
        }

        TextView nameView = (TextView) findViewById(R.id.reservation_profile_name);
        if (nameView != null) {
            // Shows the first name when StringUtils.isValid accepts it; otherwise it falls back to
            // the full name.
            nameView.setText(StringUtils.isValid(displayUser.firstName) ? displayUser.firstName : displayUser.name);
        }

        TextView listName = (TextView) findViewById(R.id.reservation_listing_name);
        if (listName != null) {
            listName.setText(reservation.listingDetail.listingTitle);
        }

        TextView listLocation = (TextView) findViewById(R.id.reservation_listing_country);
        if (listLocation != null) {
            // A guest whose request is still pending sees only "city, country". For example, city
            // Lisbon and country Portugal show as "Lisbon, Portugal". In every other case the full
            // address is shown.
            if (reservationMode == REQUEST_GUEST &&
                    reservation.getStatus(this) == Reservation.RESERVATION_STATUS.PENDING) {
                listLocation.setText(String.format(Locale.getDefault(), "%s, %s",
                        reservation.listingDetail.city, reservation.listingDetail.country));
            } else {
                listLocation.setText(reservation.listingDetail.address);
            }
        }

        TextView checkInDate = (TextView) findViewById(R.id.reservation_check_in);
        if (checkInDate != null) {
            // Turns the server's day-month-year string into an abbreviated-month display date. The
            // listing's check-in time goes on a second line.
            String date = Utility.changeDateStringFormat(reservation.checkInDate, "dd-MM-yyyy",
                    "MMM dd, yyyy");
            checkInDate.setText(String.format(Locale.getDefault(), "%s\n%s", date, reservation.listingDetail.checkInTime));
        }

        TextView checkOutDate = (TextView) findViewById(R.id.reservation_check_out);
        if (checkOutDate != null) {
            String date = Utility.changeDateStringFormat(reservation.checkOutDate, "dd-MM-yyyy",
                    "MMM dd, yyyy");
            checkOutDate.setText(String.format(Locale.getDefault(), "%s\n%s", date, reservation.listingDetail.checkOutTime));
        }

        TextView totalGuests = (TextView) findViewById(R.id.reservation_guests);
        if (totalGuests != null) {
            // totalGuests is passed twice: once to pick the plural form and once as the number to
            // fill in. A value of 1 selects the singular text and 3 selects the plural form
            // showing 3.
            totalGuests.setText(getResources().getQuantityString(R.plurals.PLURALS_GUEST, reservation.totalGuests, reservation.totalGuests));
        }

        TextView timeOrOrderCode = (TextView) findViewById(R.id.reservation_time_or_confirmation_code);
        TextView timeOrOrderCodeLabel = (TextView) findViewById(R.id.label_reservation_time_or_confirmation_code);
        ActionBar actionBar = getSupportActionBar();
        View optionsForHostPending = findViewById(R.id.reservation_options_for_host_pending);
        View optionsForGuestAccepted = findViewById(R.id.reservation_options_for_guest_accepted);
        // The status is compared case-insensitively with the resource strings. Accepted
        // reservations show the order id and the itinerary button. Every other status shows the
        // time remaining and the messages button.
        if (reservation.orderStatus.equalsIgnoreCase(getString(R.string.key_reservation_status_accepted))) {
            actionBar.setTitle(getResources().getString(R.string.RESERVATION_DETAILS_TEXT));
            timeOrOrderCode.setText(reservation.orderId);
            timeOrOrderCodeLabel.setText(getString(R.string.ORDER_ID_FORMATTED));

            View viewItinearary = findViewById(R.id.reservation_view_itinerary);
            viewItinearary.setVisibility(View.VISIBLE);
            View viewMessage = findViewById(R.id.reservation_view_message);
            viewMessage.setVisibility(View.GONE);
            if (optionsForHostPending != null) {
                optionsForHostPending.setVisibility(View.GONE);
            }

            // A previous trip can no longer be cancelled, so the cancel button is hidden.
            if (reservation.isPreviousTrip) {
                View view = findViewById(R.id.reservation_option_cancel_booking);
                view.setVisibility(View.GONE);
            }

            if (optionsForGuestAccepted != null) {
                // In host mode this group stays hidden unless the review check below shows it
                // again.
                optionsForGuestAccepted.setVisibility(reservationMode == REQUEST_HOST ? View.GONE : View.VISIBLE);
            }

            // Once checkout is past, cancelling is hidden. The contact button becomes a "write
            // review" button when the viewer's own review is still pending; otherwise it is
            // hidden. onClickContactReservationHost checks the same conditions to decide whether a
            // tap starts the review screen.
            boolean isPast = Utility.isPastDate(reservation.checkOutDate, "dd-MM-yyyy");
            if (isPast) {
                View view = findViewById(R.id.reservation_option_cancel_booking);
                view.setVisibility(View.GONE);

                View contactHost = findViewById(R.id.reservation_option_contact_host);
                if ( reservationMode == REQUEST_GUEST && reservation.isHostReviewPending) {
                    if (optionsForGuestAccepted != null) {
                        optionsForGuestAccepted.setVisibility(View.VISIBLE);
                    }

                    ((Button)contactHost).setText(getString(R.string.WRITE_REVIEW_TEXT).toUpperCase());
                } else if (reservationMode == REQUEST_HOST && reservation.isGuestReferencePending) {
                    // This is the only case where a host sees the guest-accepted option group,
                    // which then holds just the review button.
                    if (optionsForGuestAccepted != null) {
                        optionsForGuestAccepted.setVisibility(View.VISIBLE);
                    }

                    ((Button)contactHost).setText(getString(R.string.WRITE_REVIEW_TEXT).toUpperCase());
                } else {
                    contactHost.setVisibility(View.GONE);
                }
            }

        } else {
            // Non-accepted statuses show the remaining response time in the field that holds the
            // order id for accepted bookings.
            timeOrOrderCode.setText(reservation.timeRemaining);
            timeOrOrderCodeLabel.setText(getString(R.string.LBL_TIME_LEFT));
            actionBar.setTitle(getResources().getString(R.string.RESERVATION_REQUEST_TEXT));

            View view = findViewById(R.id.reservation_view_message);
            view.setVisibility(View.VISIBLE);

            // Only the host gets accept and decline, and only while the request is pending. A
            // guest sees the similar-listings button only for cancelled, rejected or expired
            // requests.
            if (reservation.orderStatus.equalsIgnoreCase(getString(R.string.key_reservation_status_pending))) {
                if (reservationMode == REQUEST_HOST) {
                    optionsForHostPending = findViewById(R.id.reservation_options_for_host_pending);
                    optionsForHostPending.setVisibility(View.VISIBLE);
                }
            } else if (reservation.orderStatus.equalsIgnoreCase(getString(R.string.key_reservation_status_cancelled)) ||
                    reservation.orderStatus.equalsIgnoreCase(getString(R.string.key_reservation_status_rejected)) ||
                    reservation.orderStatus.equalsIgnoreCase(getString(R.string.key_reservation_status_expired))) {
                if (reservationMode == REQUEST_GUEST) {
                    View searchSimBtn = findViewById(R.id.reservation_option_search_similar_listing);
                    searchSimBtn.setVisibility(View.VISIBLE);
                }
            }
        }

        // When either footer option group is visible, the scroll content gets bottom padding equal
        // to the footer button height plus the 16 margin, so its last rows are not hidden under
        // the footer. If either dimension resource is missing, the padding is reset to zero.
        if (optionsForHostPending != null && optionsForGuestAccepted != null) {
            if (optionsForHostPending.getVisibility() == View.VISIBLE ||
                    optionsForGuestAccepted.getVisibility() == View.VISIBLE) {
                final View scrollView = findViewById(R.id.reservation_content_scrollview);
                if (scrollView != null) {
                    try {
                        scrollView.setPadding(0, 0, 0,
                                getResources().getDimensionPixelSize(R.dimen.persistent_footer_button_height) +
                                        getResources().getDimensionPixelSize(R.dimen.margin_16));
                    } catch (Resources.NotFoundException e) {
                        scrollView.setPadding(0, 0, 0, 0);
                    }
                }
            }
        }

        // The subtitle is the state text from Inbox.messageState, a bullet, and the plural night
        // count. With 3 nights it reads "<state> • " followed by the plural text for 3.
        String night = getResources().getQuantityString(R.plurals.PLURALS_NIGHT, pricingDetails.nights, pricingDetails.nights);
        String state = Inbox.messageState(reservation.orderStatus, this);
        actionBar.setSubtitle(String.format(Locale.getDefault(), "%s \u2022 %s", state, night));

        // The deposit section is shown only when the amount is above zero and info text is
        // present. The %.0f format rounds half up to a whole number, so 150.5 is shown as "151"
        // after the currency.
        if (pricingDetails.securityDepositAmount > 0 && reservation.securityDepositInfo != null) {
            View headerView = findViewById(R.id.reservation_security_deposit_header);
            if (headerView != null) {
                headerView.setVisibility(View.VISIBLE);
            }

            TextView securityView = (TextView) findViewById(R.id.reservation_security_deposit);
            if (securityView != null) {
                securityView.setText(String.format(Locale.getDefault(), "%s %.0f\n%s",
                        pricingDetails.currency, pricingDetails.securityDepositAmount, reservation.securityDepositInfo));
            }

            View rowView = findViewById(R.id.reservation_security_deposit_row);
            if (rowView != null) {
                rowView.setVisibility(View.VISIBLE);
            }
        }

        // The second argument tells the price view whether it is rendering for the host.
        itineraryPriceView.update(pricingDetails, reservationMode == REQUEST_HOST);
    }

    /**
     * The policy section is made visible only here, and only when the listing has a cancellation
     * policy. Its "show more" link opens the full text dialog.
     */
    private void displayCancellationPolicy() {
        if (reservation == null || reservation.listingDetail == null ||
                reservation.listingDetail.cancellationPolicy == null) {
            return;
        }

        CancellationPolicyView cancellationPolicyView =
                (CancellationPolicyView) findViewById(R.id.section_cancellation_policy);

        if (cancellationPolicyView != null) {
            cancellationPolicyView.setContent(reservation.listingDetail, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickShowMoreCancellationPolicy(v);
                }
            });
            cancellationPolicyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds an HTML string with the policy type in bold and its title, then the list entries, and
     * shows it in an info dialog. If the list has an odd length, the last heading has no
     * description. With no listing detail, the dialog opens with empty text.
     */
    public void onClickShowMoreCancellationPolicy(View view) {

        CharSequence policyText = "";
        if (reservation != null && reservation.listingDetail != null) {
            List<String> policyInfo = reservation.listingDetail.getCancellationPolicyText();

            StringBuilder infoStr = new StringBuilder();
            infoStr.append(String.format(Locale.getDefault(), "<b>%s</b><br>%s<br><br>",
                    reservation.listingDetail.getCancellationPolicyType(), reservation.listingDetail.getCancellationPolicyTitle()));

            // Entries alternate between a bold heading and its description
            for (int i=0; i<policyInfo.size(); i++) {
                if (i % 2 == 0) {
                    infoStr.append(String.format(Locale.getDefault(), "<b>%s</b><br>", policyInfo.get(i)));
                } else {
                    infoStr.append(String.format(Locale.getDefault(), "%s<br><br>", policyInfo.get(i)));
                }
            }

            // Html.fromHtml turns the bold and line-break tags into styled text for the dialog.
            policyText = Html.fromHtml(infoStr.toString());
        }

        displayInfoDialog(getString(R.string.CANCELLATION_POLICY_AMN), policyText);
    }

    /**
     * Request code 8013 is handled in onActivityResult, where the itinerary screen can ask for a
     * refresh or report a written review.
     */
    public void onClickViewItinerary(View view) {
        Intent intent = new Intent(this, ReservationItineraryActivity.class);
        intent.putExtra(getString(R.string.key_reservation_host_or_guest), reservationMode);
        intent.putExtra(getString(R.string.key_reservation_id), reservation.orderId);
        startActivityForResult(intent, 8013);
    }

    /**
     * Opens the conversation keyed by the order id, with is_order_id set to say so. It passes the
     * other party's name and marks the view as host unless the viewer is the guest. CLEAR_TOP
     * brings back an existing conversation screen instead of stacking another one.
     */
    public void onClickViewMessages(View view) {
        if (reservation != null) {
            Intent intent = new Intent(this, RTConversationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("is_order_id", true);
            intent.putExtra("conversation_id", reservation.orderId);
            User user = (reservationMode == REQUEST_GUEST) ? reservation.host : reservation.guest;
            intent.putExtra("user_name", user.name);
            intent.putExtra("is_host_view", (reservationMode != REQUEST_GUEST));
            startActivity(intent);
        }
    }

    /**
     * Always sends the listing id. The stay dates are added only when both exist and checkout is
     * not yet past, and the guest count only when it is positive. For example, an expired request
     * for next month with 2 guests sends the listing id, both dates and "2".
     */
    public void onClickSearchSimilarListings(View view) {
        if (reservation != null) {
            Intent intent = new Intent(this, SimilarListingsActivity.class);

            HashMap<String, String> queryParams = new HashMap<>();
            queryParams.put(getString(R.string.key_listingid), reservation.listingId);

            if (reservation.checkOutDate != null &&
                    !Utility.isPastDate(reservation.checkOutDate, "dd-MM-yyyy") &&
                    reservation.checkInDate != null) {
                queryParams.put(getString(R.string.key_checkin_date), reservation.checkInDate);
                queryParams.put(getString(R.string.key_checkout_date), reservation.checkOutDate);
            }

            if (reservation.totalGuests > 0) {
                queryParams.put(getString(R.string.key_guests), Integer.toString(reservation.totalGuests));
            }

            intent.putExtra("data", queryParams);
            startActivity(intent);
        }
    }

    /**
     * Only hosts can accept, and only when no other action request is in flight.
     */
    public void onClickAcceptReservation(View view) {
        if (reservationMode == REQUEST_HOST) {
            if (isSendingResponse) {
                return;
            }

            displayAcceptReservationConfirmation();
        }
    }

    /**
     * Only hosts can decline, under the same in-flight guard as accept.
     */
    public void onClickDeclineReservation(View view) {
        if (reservationMode == REQUEST_HOST) {
            if (isSendingResponse) {
                return;
            }

            displayRejectReservationConfirmation();
        }
    }

    /**
     * Only guests can cancel, under the same in-flight guard.
     */
    public void onClickCancelReservation(View view) {
        if (reservationMode == REQUEST_GUEST) {
            if (isSendingResponse) {
                return;
            }

            displayCancelReservationConfirmation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 8007 is the review screen. If it returns OK, the contact/review button is hidden so the
        // same review cannot be started again from here.
        if ( requestCode == 8007) {
            if (resultCode == Activity.RESULT_OK) {
                View button = findViewById(R.id.reservation_option_contact_host);
                button.setVisibility(View.GONE);
            }
        } else if (requestCode == 8013) {
            // For 8013, key_refresh passes a refresh result up to this screen's caller and
            // finishes. key_review hides the review button the same way a completed 8007 does.
            if (resultCode == Activity.RESULT_OK && data != null) {
                boolean needsRefresh = data.getBooleanExtra(getString(R.string.key_refresh), false);

                if (needsRefresh) {
                    Intent result = new Intent();
                    result.putExtra(getString(R.string.key_refresh), true);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }

                boolean needsReload = data.getBooleanExtra(getString(R.string.key_review), false);
                if (needsReload) {
                    View button = findViewById(R.id.reservation_option_contact_host);
                    button.setVisibility(View.GONE);
                }
            }
        } else {
            // Any other request code goes to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Passes the viewer mode and the whole Reservation object as extras. The result comes back
     * under request code 8007.
     */
    public void startWriteReviewActivity() {
        Intent intent = new Intent(this, ReservationSubmitReviewActivity.class);
        intent.putExtra(getString(R.string.key_reservation_host_or_guest), reservationMode);
        intent.putExtra(getString(R.string.key_reservation), reservation);
        startActivityForResult(intent, 8007);
    }

    /**
     * For an accepted booking past checkout with the viewer's review pending, a tap opens the
     * review screen. Otherwise guests go to the conversation, and for hosts the tap does nothing.
     * reservation is read without a null check; the button is labelled and shown only after
     * rendering.
     */
    public void onClickContactReservationHost(View view) {
        if (reservation.orderStatus.equalsIgnoreCase(getString(R.string.key_reservation_status_accepted)) &&
                Utility.isPastDate(reservation.checkOutDate, "dd-MM-yyyy")) {
            if (reservationMode == REQUEST_GUEST && reservation.isHostReviewPending) {
                startWriteReviewActivity();
                return;
            } else if (reservationMode == REQUEST_HOST && reservation.isGuestReferencePending) {
                startWriteReviewActivity();
                return;
            }
        }

        if (reservationMode == REQUEST_GUEST) {
            onClickViewMessages(view);
        }
    }

    /**
     * Acts only when the broadcast's "ref" extra equals the loaded order id. It always sets the
     * refresh flag. If the screen is showing and not paused, it refetches at once, and the fetch
     * clears the flag. Otherwise the flag waits for onResume.
     */
    private BroadcastReceiver mGcmNewReservationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String orderID = intent.getStringExtra("ref");

            if (orderID != null && reservation != null &&
                    orderID.compareTo(reservation.orderId) == 0) {

                needsReservationRefresh = true;

                if (Utility.isShowing(ReservationRequestActivity.this) && !isPaused) {
                    // Posted through runOnUiThread because showLoading and the request setup touch
                    // views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(true);
                            reservationApiCall(orderID);
                        }
                    });
                }
            }
        }
    };

    /**
     * Guest mode opens the host's profile with mode 0, and host mode opens the guest's profile
     * with mode 1. CLEAR_TOP reuses an existing profile screen in the task.
     */
    private void showHostOrGuestDetailsScreen() {
        Intent intent = new Intent(this, UserProfileActivity.class);

        if (reservationMode == REQUEST_GUEST) {
            intent.putExtra(getString(R.string.key_mode), 0);
            intent.putExtra(getString(R.string.key_uid), reservation.host.uniqueId);
            intent.putExtra(getString(R.string.key_user_name), reservation.host.name);
        } else {
            intent.putExtra(getString(R.string.key_mode), 1);
            intent.putExtra(getString(R.string.key_uid), reservation.guest.uniqueId);
            intent.putExtra(getString(R.string.key_user_name), reservation.guest.name);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    /**
     * Accepting goes straight to the network call without a confirmation dialog, unlike declining
     * and cancelling.
     */
    private void displayAcceptReservationConfirmation() {
        reservationConfirmationCall();
    }

    /**
     * Records the accept action, then shows the tick result dialog. Closing it reaches
     * onActionDialogDismiss, which finishes this screen.
     */
    private void displayAcceptReservationResult() {

        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackReservationAction(this, Analytics.RESERVATION_ACTION.ACCEPT);
        }

        HAActionResultDialogFragment fragment = HAActionResultDialogFragment.newInstance(
                getString(R.string.RESERVATION_ACCEPTED_TEXT),
                getString(R.string.RECOMMEND_CONTACT_HOST), R.drawable.confirmation_tick);

        fragment.show(getFragmentManager(), "RESULT_DIALOG");
    }

    /**
     * Asks the host to confirm declining. "No" only closes the dialog. "Yes" closes it and then
     * sends the reject request, so nothing is sent unless the host confirms.
     */
    private void displayRejectReservationConfirmation() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.action_confirmation_dialog);
        // The window width is set to MATCH_PARENT before show() so the dialog spans the screen.
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        TextView textView = (TextView) dialog.findViewById(R.id.dialog_title);
        textView.setText(getString(R.string.ALERT_DECLINE_BOOKING));
        textView.setVisibility(View.VISIBLE);

        textView = (TextView) dialog.findViewById(R.id.dialog_content);
        textView.setText(getString(R.string.ALERT_NO_DECLINE_UNDO));

        Button btn = (Button) dialog.findViewById(R.id.dialog_no);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn = (Button) dialog.findViewById(R.id.dialog_yes);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                reservationRejectCall();
            }
        });

        dialog.show();
    }

    /**
     * Records the reject action and shows the cross result dialog. Closing it also goes through
     * onActionDialogDismiss.
     */
    private void displayRejectReservationResult() {

        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackReservationAction(this, Analytics.RESERVATION_ACTION.REJECT);
        }

        HAActionResultDialogFragment fragment = HAActionResultDialogFragment.newInstance(
                                                    getString(R.string.DECLINED_RESERVATION_TXT),
                                                    getString(R.string.ENCOURAGE_ACCEPT_TEXT), R.drawable.decline_cross);

        fragment.show(getFragmentManager(), "RESULT_DIALOG");
    }

    /**
     * The guest-side counterpart of the decline confirmation. "Yes" closes the dialog and then
     * sends the cancel request.
     */
    private void displayCancelReservationConfirmation() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.action_confirmation_dialog);
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        TextView textView = (TextView) dialog.findViewById(R.id.dialog_title);
        textView.setText(getString(R.string.ALERT_CANCEL_BOOKING));
        textView.setVisibility(View.VISIBLE);

        textView = (TextView) dialog.findViewById(R.id.dialog_content);
        textView.setText(getString(R.string.ALERT_NO_CANCEL_UNDO));

        Button btn = (Button) dialog.findViewById(R.id.dialog_no);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn = (Button) dialog.findViewById(R.id.dialog_yes);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                reservationCancelCall();
            }
        });

        dialog.show();
    }

    /**
     * Records the cancel action and shows the cancellation result dialog, whose dismissal finishes
     * the screen.
     */
    private void displayCancelReservationResult() {

        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackReservationAction(this, Analytics.RESERVATION_ACTION.CANCEL);
        }

        HAActionResultDialogFragment fragment = HAActionResultDialogFragment.newInstance(
                                                    getString(R.string.CANCELLED_BOOKING_CONFIRMATION),
                                                    getString(R.string.REFUNT_TEXT), R.drawable.decline_cross);

        fragment.show(getFragmentManager(), "RESULT_DIALOG");
    }

    /**
     * The result value is ignored. Every dismissal returns RESULT_OK with key_refresh set to true
     * and finishes, so the caller can reload its list.
     */
    @Override
    public void onActionDialogDismiss(int result) {
        Intent intent = new Intent();
        intent.putExtra(getString(R.string.key_refresh), true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Runs only with a loaded reservation in host mode. It sets the in-flight flag and loading
     * view, then POSTs the client id, order id and auth token, and parses the reply as a
     * ReservationStatus.
     */
    private void reservationConfirmationCall() {
        if (reservation != null && reservationMode == REQUEST_HOST) {
            isSendingResponse = true;
            showLoading(true);

            String api = getResources().getString(R.string.api_confirm_reservation);

            if (apiManager == null) {
                apiManager = ApiManager.getInstance();
            }
            apiManager.clearParams();
            apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
            apiManager.setParam(getResources().getString(R.string.key_order_id), reservation.orderId);
            apiManager.setAuthHeader(user.getAuthenticationToken(this));

            apiManager.fetchData( onReservationConfirmSuccess(), onReservationConfirmFailure(),
                    ReservationStatus.class, api, Request.Method.POST);
        }
    }

    /**
     * The in-flight flag is cleared before checking the outcome, so the host can try again after a
     * server-side refusal. On success it calls apiManager.clearCache() and shows the accept
     * dialog. On refusal it shows the server's errorMessage in a modal alert.
     */
    private Response.Listener<ReservationStatus> onReservationConfirmSuccess() {
        return new Response.Listener<ReservationStatus>() {

            @Override
            public void onResponse(ReservationStatus response) {
                if (!Utility.isShowing(ReservationRequestActivity.this)) {
                    return;
                }
                showLoading(false);
                isSendingResponse = false;

                if (response.reservationAccepted) {
                    apiManager.clearCache();
                    displayAcceptReservationResult();
                } else {
                    showModalAlert(null, response.errorMessage);
                }
            }
        };
    }

    /**
     * Unlike the load error, this network error is shown without a retry action, so the host has
     * to tap accept again.
     */
    private Response.ErrorListener onReservationConfirmFailure() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!Utility.isShowing(ReservationRequestActivity.this)) {
                    return;
                }

                showLoading(false);
                isSendingResponse = false;

                showNetworkError(findViewById(R.id.root_layout), null, null);
            }
        };
    }

    /**
     * Same flow as the accept request, but sent to the reject endpoint. It is reached only from
     * the decline dialog's "Yes" button.
     */
    private void reservationRejectCall() {
        if (reservation != null && reservationMode == REQUEST_HOST) {
            isSendingResponse = true;
            showLoading(true);

            String api = getResources().getString(R.string.api_reject_reservation);

            if (apiManager == null) {
                apiManager = ApiManager.getInstance();
            }
            apiManager.clearParams();
            apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
            apiManager.setParam(getResources().getString(R.string.key_order_id), reservation.orderId);
            apiManager.setAuthHeader(user.getAuthenticationToken(this));

            apiManager.fetchData( onReservationRejectSuccess(), onReservationRejectFailure(),
                    ReservationStatus.class, api, Request.Method.POST);
        }
    }

    /**
     * Checks reservationRejected. True clears the cache and shows the decline dialog; false shows
     * the server's error message.
     */
    private Response.Listener<ReservationStatus> onReservationRejectSuccess() {
        return new Response.Listener<ReservationStatus>() {

            @Override
            public void onResponse(ReservationStatus response) {
                if (!Utility.isShowing(ReservationRequestActivity.this)) {
                    return;
                }
                showLoading(false);
                isSendingResponse = false;

                if (response.reservationRejected) {
                    apiManager.clearCache();
                    displayRejectReservationResult();
                } else {
                    showModalAlert(null, response.errorMessage);
                }
            }
        };
    }

    /**
     * Logs the error message before the visibility check, then resets the loading view and
     * in-flight flag and shows a network error without retry.
     */
    private Response.ErrorListener onReservationRejectFailure() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(TAG, "Decline Reservation Error: " + error.getMessage());

                if (!Utility.isShowing(ReservationRequestActivity.this)) {
                    return;
                }

                showLoading(false);
                isSendingResponse = false;
                showNetworkError(findViewById(R.id.root_layout), null, null);
            }
        };
    }


    /**
     * Guest-only cancel request. Besides the usual params it sends the reject-reason key with an
     * empty value.
     */
    private void reservationCancelCall() {
        if (reservation != null && reservationMode == REQUEST_GUEST) {
            isSendingResponse = true;
            showLoading(true);

            String api = getResources().getString(R.string.api_cancel_reservation);

            if (apiManager == null) {
                apiManager = ApiManager.getInstance();
            }
            apiManager.clearParams();
            apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
            apiManager.setParam(getResources().getString(R.string.key_order_id), reservation.orderId);
            apiManager.setParam(getString(R.string.REQUEST_REJECT_REASON), "");
            apiManager.setAuthHeader(user.getAuthenticationToken(this));

            apiManager.fetchData( onReservationCancelSuccess(), onReservationCancelFailure(),
                    ReservationStatus.class, api, Request.Method.POST, true);
        }
    }

    /**
     * Checks reservationCancelled. True clears the cache and shows the cancellation result; false
     * shows the server's error message.
     */
    private Response.Listener<ReservationStatus> onReservationCancelSuccess() {
        return new Response.Listener<ReservationStatus>() {

            @Override
            public void onResponse(ReservationStatus response) {
                if (!Utility.isShowing(ReservationRequestActivity.this)) {
                    return;
                }
                showLoading(false);
                isSendingResponse = false;

                if (response.reservationCancelled) {
                    apiManager.clearCache();
                    displayCancelReservationResult();
                } else {
                    showModalAlert(null, response.errorMessage);
                }
            }
        };
    }

    /**
     * Resets the loading view and in-flight flag so cancel can be tapped again, and shows a
     * network error without a retry action.
     */
    private Response.ErrorListener onReservationCancelFailure() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!Utility.isShowing(ReservationRequestActivity.this)) {
                    return;
                }

                showLoading(false);
                isSendingResponse = false;
                showNetworkError(findViewById(R.id.root_layout), null, null);
            }
        };
    }
}
