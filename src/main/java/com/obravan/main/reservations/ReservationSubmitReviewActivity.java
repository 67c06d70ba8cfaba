/*
 * Screen where the user writes a review for a reservation and posts it to the server. onCreate
 * reads the reservation and a mode flag from the launching intent. renderScreen then fills in the
 * listing and counterpart details and switches the form between mode 0, text only, and mode 1,
 * text plus seven star ratings. Pressing submit goes through submitReview into
 * submitReviewApiCall, which validates the input, loads the shared ApiManager with parameters and
 * fires the request. Its success listener shows a confirmation dialog, and dismissing that dialog
 * ends the activity with RESULT_OK. Soft-keyboard callbacks only keep isKeyboardOpen current, so
 * the keyboard can be hidden on taps and before sending.
 */
package com.obravan.main.reservations;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.analytics.Analytics;
import com.obravan.main.R;
import com.obravan.main.common.HAActionResultDialogFragment;
import com.obravan.main.common.HAActivity;
import com.obravan.main.profile.UserProfileActivity;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.Reservation;
import com.obravan.models.api.ResponseHolder;
import com.obravan.models.api.User;
import com.obravan.utility.KeyboardObserver;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingView;

import java.util.Locale;

public class ReservationSubmitReviewActivity extends HAActivity implements
    KeyboardObserver.SoftKeyboardStateListener, HAActionResultDialogFragment.OnActionDialogDismissListener {
    private static final String TAG = "SUBMIT_REVIEW";
    private LoadingView loadingView;

    private Reservation reservation;
    /**
     * Read from the intent. 1 reviews the host and shows the rating bars; any other value reviews
     * the guest with text only.
     */
    private int reservationMode;
    private EditText reviewEditText;
    private RatingBar overallRatingBar;
    private RatingBar cleanlinessRatingBar;
    private RatingBar valueRatingBar;
    private RatingBar accuracyRatingBar;
    private RatingBar locationRatingBar;
    private RatingBar hostRatingBar;
    private RatingBar experienceRatingBar;

    private ApiManager apiManager;
    /**
     * Minimum length of the trimmed review text accepted for submission.
     */
    private static final int MIN_CHAR_COUNT = 40;
    private KeyboardObserver keyboardObserver;
    /**
     * Kept current by the keyboard observer callbacks and read before each attempt to hide the
     * keyboard.
     */
    private boolean isKeyboardOpen = false;

    @Override
    protected boolean setTranslucentStatusBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_submit_review);

        // The observer watches the root view and reports keyboard changes back to this activity;
        // the listener is removed again in onDestroy.
        keyboardObserver = new KeyboardObserver(findViewById(R.id.root_view));
        keyboardObserver.addSoftKeyboardStateListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadingView = (LoadingView)findViewById(R.id.review_submit_loading_view);
        reviewEditText = (EditText)findViewById(R.id.reservation_review_text);
        overallRatingBar = (RatingBar)findViewById(R.id.ratings_overall);
        cleanlinessRatingBar = (RatingBar)findViewById(R.id.ratings_cleanliness);
        valueRatingBar = (RatingBar)findViewById(R.id.ratings_value);
        accuracyRatingBar = (RatingBar)findViewById(R.id.ratings_accuracy);
        locationRatingBar = (RatingBar)findViewById(R.id.ratings_location);
        hostRatingBar = (RatingBar)findViewById(R.id.ratings_host);
        experienceRatingBar = (RatingBar)findViewById(R.id.ratings_experience);

        // set root view tap listener
        View rootView = findViewById(R.id.submit_content);
        // Tapping empty space in the content dismisses the keyboard, but only if it is open.
        if (rootView != null) {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isKeyboardOpen) {
                        SystemUtil.hideSoftKeyBoard(ReservationSubmitReviewActivity.this);
                    }
                }
            });
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Mode defaults to 0 when the extra is absent.
            reservationMode = intent.getIntExtra(getString(R.string.key_reservation_host_or_guest), 0);
            reservation = intent.getParcelableExtra(getString(R.string.key_reservation));
            // Without a reservation, nothing is rendered and no screen is tracked, so the layout's
            // defaults stay in place.
            if (reservation != null) {
                String dateString = Utility.getDisplayDateString(reservation.checkInDate, reservation.checkOutDate, "dd-MM-yyyy", this);
                if (actionBar != null) {
                    actionBar.setSubtitle(String.format(Locale.getDefault(),"%s \u2022 %s", dateString,
                            getResources().getQuantityString(R.plurals.PLURALS_GUEST, reservation.totalGuests, reservation.totalGuests)));
                }
                renderScreen();
                Analytics analytics = Analytics.getInstance();
                if (analytics != null) {
                    analytics.trackScreen(this, reservationMode == 0 ? Analytics.ScreenType.RESERVATION_SUBMIT_REVIEW : Analytics.ScreenType.RESERVATION_SUBMIT_REFERENCE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops keyboard callbacks to this activity once it is being destroyed.
        if (keyboardObserver != null) {
            keyboardObserver.removeSoftKeyboardStateListener(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Leaving via the up button reports RESULT_CANCELED, so the caller can tell it apart
            // from a submitted review.
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void renderScreen() {
        // Mode 1 reviews the host, otherwise the guest; showHostOrGuestDetailsScreen opens the
        // same person.
        User profileUser = (reservationMode == 1) ? reservation.host : reservation.guest;

        // set details
        SimpleDraweeView listingImageView = (SimpleDraweeView)findViewById(R.id.reservation_listing_image);
        Uri listingImageUrl = Uri.parse(reservation.listingDetail.image);
        if (listingImageView != null) {
            listingImageView.setImageURI(listingImageUrl);
        }
        SimpleDraweeView profileImageView = (SimpleDraweeView)findViewById(R.id.reservation_profile_image);
        if (profileImageView != null) {
            Uri profileImageUrl = Uri.parse(profileUser.imageUrl);
            profileImageView.setImageURI(profileImageUrl);
            profileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHostOrGuestDetailsScreen();
                }
            });
        }
        TextView profileNameView = (TextView)findViewById(R.id.reservation_profile_name);
        if (profileNameView != null) {
            // Falls back to the full name when StringUtils does not consider the first name valid.
            profileNameView.setText(StringUtils.isValid(profileUser.firstName) ? profileUser.firstName : profileUser.name);
        }
        TextView listingNameView = (TextView)findViewById(R.id.reservation_listing_name);
        if (listingNameView != null) {
            listingNameView.setText(reservation.listingDetail.listingTitle);
        }
        TextView listingCountryView = (TextView)findViewById(R.id.reservation_listing_country);
        if (listingCountryView != null) {
            listingCountryView.setText(String.format(Locale.getDefault(), "%s, %s", reservation.listingDetail.city,
                    reservation.listingDetail.country));
        }

        // configure screen as per mode
        TextView reviewHeaderView = (TextView)findViewById(R.id.reservation_review_header);
        View reviewInstructionsView = findViewById(R.id.reservation_review_instructions);
        View reviewRatingsSectionView = findViewById(R.id.reservation_review_ratings_section);
        Button submitReviewOrReferenceButton = (Button)findViewById(R.id.submit_review_or_reference_button);
        // Mode 0 hides the instructions and the rating section, so only the text is sent. The
        // other mode shows both, and submitReviewApiCall then requires an overall rating.
        if (reservationMode == 0) {
            reviewHeaderView.setText(getString(R.string.LBL_REVIEW_FOR, StringUtils.isValid(profileUser.firstName)
                    ? profileUser.firstName : profileUser.name));
            reviewInstructionsView.setVisibility(View.GONE);
            reviewRatingsSectionView.setVisibility(View.GONE);
            submitReviewOrReferenceButton.setText(StringUtils.toCapitalCase(getString(R.string.SUBMIT_REVIEW)));
            getSupportActionBar().setTitle(StringUtils.toCapitalCase(getString(R.string.WRITE_REVIEW_TEXT)));
            reviewEditText.setHint(getString(R.string.HINT_REVIEW_GUEST));
        } else {
            reviewHeaderView.setText(getString(R.string.LBL_OVERALL_RATING));
            reviewInstructionsView.setVisibility(View.VISIBLE);
            reviewRatingsSectionView.setVisibility(View.VISIBLE);
            submitReviewOrReferenceButton.setText(StringUtils.toCapitalCase(getString(R.string.SUBMIT_REVIEW)));
            getSupportActionBar().setTitle(StringUtils.toCapitalCase(getString(R.string.WRITE_REVIEW_TEXT)));
            reviewEditText.setHint(getString(R.string.SHARE_TM_EXPERINCE));
        }
    }

    private void showHostOrGuestDetailsScreen() {
        Intent intent = new Intent(this, UserProfileActivity.class);
        // The profile mode passed on is the opposite of this screen's: reviewing the host opens
        // the profile with mode 0, and reviewing the guest opens it with mode 1.
        if (reservationMode == 1) { // show host
            intent.putExtra(getString(R.string.key_mode), 0);
            intent.putExtra(getString(R.string.key_uid), reservation.host.uniqueId);
            intent.putExtra(getString(R.string.key_user_name), reservation.host.name);
        } else { // show guest
            intent.putExtra(getString(R.string.key_mode), 1);
            intent.putExtra(getString(R.string.key_uid), reservation.guest.uniqueId);
            intent.putExtra(getString(R.string.key_user_name), reservation.guest.name);
        }
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing profile activity in this task and drops the
        // activities above it, rather than stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The view argument is unused. The request is sent only when a reservation with a valid order
     * id was passed in; otherwise the tap does nothing.
     */
    public void submitReview(View v) {
        if (reservation != null && StringUtils.isValid(reservation.orderId)) {
            submitReviewApiCall(reservation.orderId);
        }
    }

    private void displaySubmissionConfirmation() {
        HAActionResultDialogFragment fragment = HAActionResultDialogFragment.newInstance(getString(R.string.SUBMIT_REVIEW_CONFIRMATION_TITLE),
                null, R.drawable.confirmation_tick);
        fragment.show(getFragmentManager(), "RESULT_DIALOG");
    }

    @Override
    public void onActionDialogDismiss(int actionType) { // Submit Review
        // The screen ends only when the success dialog is dismissed, so RESULT_OK is reported only
        // after the confirmation was shown.
        setResult(RESULT_OK);
        finish();
    }

    // apis
    private void submitReviewApiCall(String orderId) {

        // close keyboard
        if (isKeyboardOpen) {
            SystemUtil.hideSoftKeyBoard(this);
        }

        UserCredentials userCredentials = UserCredentials.getInstance();
        // When the user is not logged in, the call returns without any feedback.
        if (!userCredentials.isLoggedIn(this)) {
            return;
        }

        // Because the text is trimmed, surrounding spaces do not count: a 42-character entry with
        // 3 leading spaces has length 39 and is rejected.
        String review = reviewEditText.getText().toString().trim();
        if (review.length() < MIN_CHAR_COUNT) { // display min char count alert
            if (reservationMode == 0) {
                showModalAlert(null, String.format(Locale.getDefault(), getString(R.string.MIN_CHAR_COUNT_REVIEW), MIN_CHAR_COUNT));
            } else {
                showModalAlert(null, String.format(Locale.getDefault(), getString(R.string.MIN_CHAR_COUNT_REVIEW), MIN_CHAR_COUNT));
            }
            return;
        }

        // log to analytics
        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackReservationSubmitReview(this);
        }

        if (apiManager == null) {
            apiManager = ApiManager.getInstance();
        }

        String apiPath = getResources().getString(R.string.api_submit_review);
        // Parameters are reset before each attempt, because an attempt stopped by the rating check
        // below returns after the first three have already been set.
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
        apiManager.setParam(getResources().getString(R.string.key_order_id), orderId);
        apiManager.setParam(getResources().getString(R.string.key_review_message), review);

        // setting ratings if guest review
        if (reservationMode == 1) {
            // Ratings are truncated to whole numbers: 3.5 stars is sent as 3, and an overall
            // rating of 0.5 becomes 0 and is rejected by the check below.
            int overallRating = (int)overallRatingBar.getRating();
            if (overallRating == 0) { // display min alert
                showModalAlert(null, (StringUtils.toSentenceCase(getString(R.string.OVERALL_RATING))));
                return;
            }
            // The other six ratings have no minimum, so an untouched bar is sent as 0.
            int cleanlinessRating = (int)cleanlinessRatingBar.getRating();
            int valueRating = (int)valueRatingBar.getRating();
            int accuracyRating = (int)accuracyRatingBar.getRating();
            int locationRating = (int)locationRatingBar.getRating();
            int hostRating = (int)hostRatingBar.getRating();
            int experienceRating = (int)experienceRatingBar.getRating();

            apiManager.setParam(getResources().getString(R.string.key_rate_overall), String.valueOf(overallRating));
            apiManager.setParam(getResources().getString(R.string.key_rate_cleanliness), String.valueOf(cleanlinessRating));
            apiManager.setParam(getResources().getString(R.string.key_rate_value), String.valueOf(valueRating));
            apiManager.setParam(getResources().getString(R.string.key_rate_accuracy), String.valueOf(accuracyRating));
            apiManager.setParam(getResources().getString(R.string.key_rate_location), String.valueOf(locationRating));
            apiManager.setParam(getResources().getString(R.string.key_rate_host), String.valueOf(hostRating));
            apiManager.setParam(getResources().getString(R.string.key_rate_experience), String.valueOf(experienceRating));
        }

        // The auth token is attached only after validation passes, just before the request is
        // sent.
        apiManager.setAuthHeader(userCredentials.getAuthenticationToken(this));

        // show loading
        loadingView.showLoading(getString(R.string.SENDING_TEXT));

        // The loading view stays up until one of the two listeners below hides it.
        apiManager.fetchData(onSubmitReviewApiCallSuccess(), onSubmitReviewApiCallFailure(), ResponseHolder.class,
                apiPath, 1);
    }

    private Response.Listener<ResponseHolder> onSubmitReviewApiCallSuccess() {
        return new Response.Listener<ResponseHolder>() {
            @Override
            public void onResponse(ResponseHolder responseHolder) {
                // When Utility.isShowing reports false, the response is dropped without touching
                // the views.
                if (!Utility.isShowing(ReservationSubmitReviewActivity.this)) {
                    return;
                }
                loadingView.hideLoading();
                // A response counts as a success only when isReviewSubmitted is set. Otherwise the
                // server's message is shown and the form stays open for another attempt.
                if (responseHolder.isReviewSubmitted) {
                    Log.v(TAG, "Review Submitted");
                    displaySubmissionConfirmation();
                } else {
                    Log.v(TAG, "Review Submit Failed: " + responseHolder.message);
                    showModalAlert(null, responseHolder.message);
                }
            }
        };
    }

    private Response.ErrorListener onSubmitReviewApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The failure is logged before the visibility check, so it is recorded even when
                // the screen is no longer showing.
                Log.e(TAG, "Submit Review Failed: " + volleyError.getMessage());
                if (!Utility.isShowing(ReservationSubmitReviewActivity.this)) {
                    return;
                }
                loadingView.hideLoading();
                View rootView = findViewById(R.id.root_view);
                // The network error is shown against the activity's root view.
                showNetworkError(rootView, null, null);
            }
        };
    }

    // KeyboardObserver.SoftKeyboardStateListener methods
    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        adjustFrameForKeyboardOpen(keyboardHeightInPx);
    }

    @Override
    public void onSoftKeyboardClosed() {
        adjustFrameForKeyboardClose();
    }

    /**
     * A resize does not change whether the keyboard is open, so there is nothing to track here.
     */
    @Override
    public void onSoftKeyboardResized(int heightInPx) {

    }

    /**
     * Only the open flag is recorded; neither the keyboard height nor the frame is used.
     */
    private void adjustFrameForKeyboardOpen(int keyboardHeight) {
        isKeyboardOpen = true;
    }

    private void adjustFrameForKeyboardClose() {
        isKeyboardOpen = false;
    }
}
