/*
 * Shows one user's profile, loaded from the profile API, with a loading view while the request
 * runs and a retry snackbar when it fails or returns no user id. onCreate reads the mode, user id
 * and first name from the launching intent, starts the request and registers a local broadcast
 * receiver, which onDestroy unregisters. The success listener stores the response in
 * userProfileData, which the receiver, the click handlers and renderScreen all read afterwards.
 * The profile view calls back through its listener interface to open a dialog or further screens
 * that carry the same user id.
 */
package com.obravan.main.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obravan.analytics.Analytics;
import com.obravan.firebase.HAFirebaseOpResults;
import com.obravan.firebase.fir_models.FavouritesListing;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.main.listings.ListingActivity;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.ProfileData;
import com.obravan.models.api.ProfileListing;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingView;

public class UserProfileActivity extends HAActivity implements UserProfileView.UserProfileViewActionListener {

    private static final String TAG = "USER_PROFILE";
    /**
     * Values for the mode extra; PROFILE_HOST is used when the launching intent has no mode.
     */
    public static final int PROFILE_HOST = 0;
    public static final int PROFILE_GUEST = 1;

    LoadingView loadingView;
    UserProfileView userProfileView;

    private String userID;
    private String userFirstName;
    ApiManager apiManager;
    /**
     * Null until the first response arrives, and replaced by every success response, even one that
     * is then rejected, so the handlers below check it for null first.
     */
    ProfileData userProfileData;
    private int displayMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackScreen(this, Analytics.ScreenType.USER_PROFILE);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        loadingView = (LoadingView) findViewById(R.id.user_profile_loading_view);
        userProfileView = (UserProfileView) findViewById(R.id.profile_view);

        Intent i = getIntent();
        // The user id may be absent; profileAPICall then sends no request.
        displayMode = i.getIntExtra(getString(R.string.key_mode), PROFILE_HOST);
        userID = i.getStringExtra(getString(R.string.key_uid));
        // The request's listeners run later, after onCreate returns, so userFirstName is already
        // set when renderScreen passes it to the view.
        profileAPICall();
        userFirstName = i.getStringExtra(getString(R.string.key_user_name));
        setTitle(StringUtils.toCapitalCase(getString(R.string.PROFILE_TITLE)));

        registerFirebaseNotifications();
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before super.onDestroy so a late broadcast cannot redraw
        // listings on a destroyed screen.
        unRegisterFirebaseNotification();
        super.onDestroy();
    }

    // Override methods ----------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen; the item is still passed on to the superclass.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    protected void unRegisterFirebaseNotification() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFirebaseFavouriteListingsBroadcastReceiver);
    }

    /**
     * Reacts to favourites broadcasts by redrawing the listings from the cached profile data,
     * without a new API call. Intents lacking a result, or whose result has no info, are ignored.
     */
    private BroadcastReceiver mFirebaseFavouriteListingsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HAFirebaseOpResults results = (HAFirebaseOpResults) intent.getSerializableExtra("result");
            if (results == null || results.info == null) return;
            refreshUserListings(userProfileData);
        }
    };

    protected void registerFirebaseNotifications() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mFirebaseFavouriteListingsBroadcastReceiver, new IntentFilter(FavouritesListing.broadcastEventKey()));
    }

    /**
     * Sends a request only when userID is valid; otherwise nothing is fetched and the loading view
     * is never shown. The retry actions also come back through here.
     */
    private void profileAPICall() {

        String uniqueIdKey = "";

        if (StringUtils.isValid(userID)){
            uniqueIdKey = getString(R.string.key_uid);
            profileApiCall(uniqueIdKey, userID);
        }
    }

    private void profileApiCall(String uniqueIdKey, String userUniqueId) {

        // Clears any error snackbar from an earlier attempt before a retry starts.
        dismissCurrentSnackBar();
        loadingView.showLoading(getString(R.string.LOADING_FORMAT));

        if (apiManager == null) {
            apiManager = ApiManager.getInstance();
        }

        String api_url_path = getResources().getString(R.string.api_profile);
        // Drops params from any earlier request, so only the client id and the user id are sent
        // with this GET.
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
        apiManager.setParam(uniqueIdKey, userUniqueId);
        apiManager.fetchData(onProfileApiCallSuccess(), onProfileApiCallFailure(),
                ProfileData.class, api_url_path, Request.Method.GET);

    }

    private Response.Listener<ProfileData> onProfileApiCallSuccess() {

        return new Response.Listener<ProfileData>() {
            @Override
            public void onResponse(ProfileData response) {

                // If the screen is no longer showing, the response is neither stored nor rendered.
                if (!Utility.isShowing(UserProfileActivity.this)) {
                    return;
                }

                userProfileData = response;
                // A response without userUniqueId is treated as a failure: contents are hidden and
                // a retry snackbar is shown, as in the error listener.
                if (userProfileData != null && userProfileData.userUniqueId != null) {
                    Log.v(TAG, "Profile Userid " + response.userUniqueId);
                    renderScreen();
                    showContents(true);
                } else {
                    showContents(false);
                    showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY), new SnackBarActionListener() {
                        @Override
                        public void onSnackBarAction() {
                            profileAPICall();
                        }
                    });
                }

                // Runs in both branches, so the spinner stops whether the profile rendered or not.
                loadingView.hideLoading();
            }
        };
    }


    private Response.ErrorListener onProfileApiCallFailure() {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Logged before the showing check, so errors are recorded even after the user has
                // left the screen.
                Log.e(TAG, "ProfileAPICall Error: " + error.getMessage());

                if (!Utility.isShowing(UserProfileActivity.this)) {
                    return;
                }

                showContents(false);

                showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY), new SnackBarActionListener() {
                    @Override
                    public void onSnackBarAction() {
                        profileAPICall();
                    }
                });

                loadingView.hideLoading();
            }
        };
    }

    private void renderScreen() {
        if (userProfileView != null) {
            userProfileView.setContent(userFirstName, userProfileData, this, this);
        }
    }

    /**
     * Returns quietly when the view is missing or no profile has loaded yet, as when a broadcast
     * arrives before the first response.
     */
    private void refreshUserListings(ProfileData data) {
        if (userProfileView == null || data == null) return;
        userProfileView.displayUserListings(data);
    }

    private void showContents(boolean show) {
        if (userProfileView != null) {
            // INVISIBLE rather than GONE keeps the view's space in the layout while it is hidden.
            userProfileView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    //-- interface -------------------------------------------------------------------------------

    @Override
    public void onClickShowAboutMoreDescription() {

        if (userProfileData != null) {
            displayInfoDialog(getString(R.string.DESCRIPTION_TEXT), userProfileData.aboutMe);
        }
    }

    @Override
    public void onClickSeeMoreListings() {

        // Opens the full listings only after a profile has loaded, passing the id from the
        // launching intent rather than the one in the response.
        if (userProfileData != null) {

            Intent intent = new Intent(this, UserListingsActivity.class);
            intent.putExtra(getString(R.string.key_uid), userID);
            intent.putExtra(getString(R.string.key_user_name), userFirstName);
            startActivity(intent);
        }

    }

    @Override
    public void onClickSeeMoreReviews() {
        Intent intent = new Intent(this, UserReviewActivity.class);
        // Review context 0 is sent for reviews; onClickSeeMoreReferences opens the same activity
        // with 1.
        intent.putExtra(getString(R.string.key_review_context), 0);
        intent.putExtra(getString(R.string.key_uid), userID);
        startActivity(intent);
    }

    @Override
    public void onClickSeeMoreReferences() {
        Intent intent = new Intent(this, UserReviewActivity.class);
        intent.putExtra(getString(R.string.key_review_context), 1);
        intent.putExtra(getString(R.string.key_uid), userID);
        startActivity(intent);
    }

    @Override
    public void onSelectListing(ProfileListing plt) {
        Intent intent = new Intent(this, ListingActivity.class);
        // The listing screen is started with FLAG_ACTIVITY_NEW_TASK and receives the listing's id
        // and title.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(getString(R.string.key_listingid), plt.listingId);
        intent.putExtra(getString(R.string.key_listing), plt.listingTitle);
        startActivity(intent);
    }
}
