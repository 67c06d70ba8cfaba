package com.obravan.main.listings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.analytics.Analytics;
import com.obravan.firebase.fir_models.RecentView;
import com.obravan.main.R;
import com.obravan.main.booking.BookListingActivity;
import com.obravan.main.booking.ContactHostActivity;
import com.obravan.main.calender.CalendarDialogFragment;
import com.obravan.main.common.HAActivity;
import com.obravan.main.profile.UserProfileActivity;
import com.obravan.main.profile.UserReviewActivity;
import com.obravan.models.Images;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.ListingData;
import com.obravan.models.api.Review;
import com.obravan.utility.ShareUtil;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;
import com.obravan.views.AboutHostView;
import com.obravan.views.CancellationPolicyView;
import com.obravan.views.DescriptionView;
import com.obravan.views.HouseRulesView;
import com.obravan.views.LoadingView;
import com.obravan.views.LocationView;
import com.obravan.views.UserReviewView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Listing details page: loads one listing and shows its photos, facts, description, rules, policy,
 * map, host and reviews, with buttons to contact the host or book it.
 */
public class ListingActivity extends HAActivity {

    ListingData listingData;
    LoadingView loadingView;
    ApiManager apiManager;
    /**
     * Id from the key_listingid extra; loads the listing and goes with the photo upload.
     */
    String selectedListingID;

    /**
     * Stay asked for by the caller (search passes them as MM/dd/yyyy), handed on to booking and
     * contact host.
     */
    private Date selectedCheckInDate, selectedCheckOutDate;
    private int selectedNoOfGuests;
    /**
     * Photo shown in the header; the gallery returns the page it was left on.
     */
    private int photoPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listing);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadingView = (LoadingView) findViewById(R.id.loadingView);

        // key_listing carries only the title here; the listing itself is fetched.
        Intent intent = getIntent();
        selectedListingID = intent.getStringExtra(getString(R.string.key_listingid));
        setTitle(intent.getStringExtra(getString(R.string.key_listing)));
        selectedNoOfGuests = Math.max(1, intent.getIntExtra(getString(R.string.key_guests), 1));
        String dateFormat = getString(R.string.date_format_month_day_year_with_slash);
        selectedCheckInDate = Utility.convertStringToDate(
                intent.getStringExtra(getString(R.string.key_checkin_date)), dateFormat);
        selectedCheckOutDate = Utility.convertStringToDate(
                intent.getStringExtra(getString(R.string.key_checkout_date)), dateFormat);

        if (savedInstanceState != null) {
            listingData = savedInstanceState.getParcelable(getString(R.string.key_listing));
            photoPage = savedInstanceState.getInt(getString(R.string.page_number));
        }

        if (listingData != null) {
            displayListing();
        } else {
            listingDetailApiCall(selectedListingID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(getString(R.string.key_listing), listingData);
        outState.putInt(getString(R.string.page_number), photoPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean setTranslucentStatusBar() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.listing, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_share:
                if (listingData != null) {
                    ShareUtil.share(this, listingData);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        if (requestCode == 8020) {
            // A finished booking asks the caller (e.g. the conversation) to refresh.
            if (data.getBooleanExtra(getString(R.string.key_refresh), false)) {
                setResult(RESULT_OK, data);
            }
        } else if (requestCode == 8021) {
            if (data.getBooleanExtra(getString(R.string.key_message), false)) {
                showSnackBarAlert(findViewById(R.id.root_layout), getString(R.string.MSG_INQUIRY_SENT),
                        Snackbar.LENGTH_LONG, null, null);
            }
        } else if (requestCode == 8022) {
            photoPage = data.getIntExtra(getString(R.string.page_number), 0);
            displayPhoto();
        }
    }

    /* button handlers (layout onClick) */

    public void onClickBookNow(View view) {
        if (listingData == null) {
            return;
        }
        trackAction(Analytics.ILPSection.BOOK_LISTING);

        // Booking reads its dates as yyyy-MM-dd.
        String dateFormat = getString(R.string.date_format_year_month_day_with_dash);
        Intent intent = new Intent(this, BookListingActivity.class);
        intent.putExtra(getString(R.string.key_listing), listingData);
        intent.putExtra(getString(R.string.key_listingid), listingData.listingId);
        intent.putExtra(getString(R.string.key_guests), selectedNoOfGuests);
        intent.putExtra(getString(R.string.key_checkin_date),
                Utility.convertDateToString(selectedCheckInDate, dateFormat));
        intent.putExtra(getString(R.string.key_checkout_date),
                Utility.convertDateToString(selectedCheckOutDate, dateFormat));
        startActivityForResult(intent, 8020);
    }

    public void onClickContactHost(View view) {
        if (listingData == null) {
            return;
        }
        trackAction(Analytics.ILPSection.CONTACT_HOST);

        // Contact host reads its dates as MM/dd/yyyy.
        String dateFormat = getString(R.string.date_format_month_day_year_with_slash);
        Intent intent = new Intent(this, ContactHostActivity.class);
        intent.putExtra(getString(R.string.key_listing), listingData);
        intent.putExtra(getString(R.string.key_guests), selectedNoOfGuests);
        intent.putExtra(getString(R.string.key_checkin_date),
                Utility.convertDateToString(selectedCheckInDate, dateFormat));
        intent.putExtra(getString(R.string.key_checkout_date),
                Utility.convertDateToString(selectedCheckOutDate, dateFormat));
        startActivityForResult(intent, 8021);
    }

    public void onClickPhotos(View view) {
        if (listingData == null || listingData.imageList == null || listingData.imageList.isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, PhotoPageActivity.class);
        intent.putParcelableArrayListExtra(getString(R.string.key_listing),
                new ArrayList<Images>(listingData.imageList));
        intent.putExtra(getString(R.string.page_number), photoPage);
        startActivityForResult(intent, 8022);
    }

    public void onClickMap(View view) {
        if (listingData == null) {
            return;
        }
        // Only the region is shown to guests, so the full map shows it too.
        Intent intent = new Intent(this, ListingMapActivity.class);
        intent.putExtra(getString(R.string.key_listing), listingData);
        intent.putExtra(getString(R.string.key_location_exact), false);
        intent.putExtra(getString(R.string.key_location_share), true);
        startActivity(intent);
    }

    public void onClickAvailability(View view) {
        if (listingData == null) {
            return;
        }
        CalendarDialogFragment.newAvailabilityCalendarInstance(this, listingData.listingId,
                listingData.listingTitle, shouldUseListingCurrency())
                .show(getFragmentManager(), "fragment_calendar");
    }

    public void onClickAllReviews(View view) {
        if (listingData == null) {
            return;
        }
        trackAction(Analytics.ILPSection.REVIEWS);
        Intent intent = new Intent(this, UserReviewActivity.class);
        intent.putExtra(getString(R.string.key_listingid), listingData.listingId);
        intent.putExtra(getString(R.string.key_review_context), UserReviewActivity.REVIEW_CONTEXT_SPACE);
        startActivity(intent);
    }

    /* display */

    private void displayListing() {
        setTitle(listingData.listingTitle);
        displayPhoto();

        setText(R.id.listing_title, listingData.listingTitle);
        setText(R.id.listing_location, listingData.getLocation());

        // "Entire home • 3 Reviews • 4.5"
        String info = listingData.details.getRoomTypeDisplay();
        if (listingData.totalReviewCount > 0) {
            info = String.format(Locale.getDefault(), "%s \u2022 %d %s \u2022 %.1f \u2605", info,
                    listingData.totalReviewCount,
                    getString(listingData.totalReviewCount == 1 ? R.string.REVIEW : R.string.REVIEWS),
                    listingData.rating);
        }
        setText(R.id.listing_details, info);

        findViewById(R.id.listing_instant_booking)
                .setVisibility(listingData.instantBookable ? View.VISIBLE : View.GONE);

        if (listingData.price != null) {
            String price = String.format(Locale.getDefault(), "<b>%s %s</b> %s", listingData.price.currency,
                    Utility.getNumberFormatted(listingData.price.nightlyDisplayPrice), getString(R.string.PER_NIGHT_TEXT));
            if (listingData.price.nightlyStrikePrice > 0) {
                price = String.format(Locale.getDefault(), "<strike>%s</strike> %s",
                        Utility.getNumberFormatted(listingData.price.nightlyStrikePrice), price);
            }
            setText(R.id.listing_price, Html.fromHtml(price));
        }

        displayRoomDetails();
        displayDescription();

        if (listingData.amenities != null && listingData.getAvailableAmenities() != null) {
            List<String> amenities = new ArrayList<>();
            for (String code : listingData.getAvailableAmenities()) {
                amenities.add(Utility.getAmenityDescription(this, code));
            }
            setText(R.id.listing_amenities, StringUtils.arrayToString(amenities, "\n"));
        }

        ((HouseRulesView) findViewById(R.id.section_house_rules)).setContent(listingData.houseRules,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackAction(Analytics.ILPSection.HOUSE_RULES);
                        displayInfoDialog(getString(R.string.HOUSE_RULES_AMN), listingData.houseRules);
                    }
                });

        if (listingData.cancellationPolicy != null) {
            ((CancellationPolicyView) findViewById(R.id.section_cancellation_policy)).setContent(listingData,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            trackAction(Analytics.ILPSection.CANCELLATION_POLICY);
                            displayCancellationPolicy();
                        }
                    });
        }

        // The map is not interactive here; a tap on it opens the full screen map (onClickMap).
        ((LocationView) findViewById(R.id.section_location)).setLocation(listingData, null, null, false, false);

        ((AboutHostView) findViewById(R.id.section_about_host)).setContent(listingData,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showHostProfile();
                    }
                });

        displayReviews();

        findViewById(R.id.listing_content).setVisibility(View.VISIBLE);
    }

    private void displayPhoto() {
        SimpleDraweeView header = (SimpleDraweeView) findViewById(R.id.listing_header_image);
        String url = listingData.coverImage;
        if (listingData.imageList != null && photoPage < listingData.imageList.size()) {
            url = listingData.imageList.get(photoPage).largeSize;
        }
        if (url != null) {
            header.setImageURI(Uri.parse(url));
        }
    }

    private void displayRoomDetails() {
        List<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.getDefault(), "%s: %s", getString(R.string.PROPERTY_TYPE_AMN),
                listingData.details.getPropertyTypeDisplay()));
        lines.add(String.format(Locale.getDefault(), "%s: %d", getString(R.string.BEDROOMS_AMN),
                listingData.details.bedrooms));
        lines.add(String.format(Locale.getDefault(), "%s: %d", getString(R.string.BEDS_AMN),
                listingData.details.beds));
        lines.add(String.format(Locale.getDefault(), "%s: %s", getString(R.string.BATHROOMS_AMN),
                listingData.details.getBathroomsDisplay()));
        lines.add(String.format(Locale.getDefault(), "%s: %d", getString(R.string.SLEEPS_TEXT),
                listingData.details.getAccommodatesNum()));
        int minNights = listingData.details.getMinNights();
        lines.add(String.format(Locale.getDefault(), "%s: %s", getString(R.string.MIN_STAY_AMN),
                getResources().getQuantityString(R.plurals.PLURALS_NIGHT, minNights, minNights)));
        if (StringUtils.isValid(listingData.checkInTime)) {
            lines.add(String.format(Locale.getDefault(), "%s: %s", getString(R.string.CHECK_IN_TIME_AMN),
                    listingData.checkInTime));
        }
        if (StringUtils.isValid(listingData.checkOutTime)) {
            lines.add(String.format(Locale.getDefault(), "%s: %s", getString(R.string.CHECK_OUT_TIME_AMN),
                    listingData.checkOutTime));
        }
        setText(R.id.listing_room_details, StringUtils.arrayToString(lines, "\n"));
    }

    /**
     * Refreshes the description section from listingData.description.
     */
    void displayDescription() {
        ((DescriptionView) findViewById(R.id.section_description)).setContent(listingData.description,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayInfoDialog(getString(R.string.DESCRIPTION_TEXT), listingData.description);
                    }
                });
    }

    private void displayReviews() {
        ViewGroup reviewsView = (ViewGroup) findViewById(R.id.listing_reviews);
        reviewsView.removeAllViews();
        if (listingData.reviews != null) {
            for (Review review : listingData.reviews) {
                UserReviewView reviewView = new UserReviewView(this);
                reviewView.display(review, false, false);
                reviewsView.addView(reviewView);
            }
        }

        TextView allReviews = (TextView) findViewById(R.id.listing_all_reviews);
        allReviews.setVisibility(listingData.totalReviewCount > 0 ? View.VISIBLE : View.GONE);
        allReviews.setText(String.format(Locale.getDefault(), "%d %s", listingData.totalReviewCount,
                getString(listingData.totalReviewCount == 1 ? R.string.REVIEW : R.string.REVIEWS)));
    }

    /**
     * Policy header and title, then the text entries as alternating heading and body.
     */
    private void displayCancellationPolicy() {
        StringBuilder builder = new StringBuilder(String.format(Locale.getDefault(), "<b>%s</b><br>%s<br><br>",
                listingData.getCancellationPolicyType(), listingData.getCancellationPolicyTitle()));
        List<String> policyText = listingData.getCancellationPolicyText();
        for (int i = 0; policyText != null && i < policyText.size(); ++i) {
            builder.append(String.format(i % 2 == 0 ? "<b>%s</b><br>" : "%s<br><br>", policyText.get(i)));
        }
        displayInfoDialog(getString(R.string.CANCELLATION_POLICY_AMN), Html.fromHtml(builder.toString()));
    }

    private void showHostProfile() {
        if (listingData.host == null) {
            return;
        }
        trackAction(Analytics.ILPSection.ABOUT_HOST);
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra(getString(R.string.key_mode), UserProfileActivity.PROFILE_HOST);
        intent.putExtra(getString(R.string.key_uid), listingData.host.uniqueId);
        intent.putExtra(getString(R.string.key_user_name), listingData.host.name);
        startActivity(intent);
    }

    private void setText(int id, CharSequence text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private void trackAction(Analytics.ILPSection section) {
        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackILPActionEvent(this, section);
        }
    }

    /**
     * Pricing in the listing's own currency (host pages) rather than the user's.
     */
    protected boolean shouldUseListingCurrency() {
        return false;
    }

    // == api

    /**
     * The loader covers the page only on the first load; later reloads keep the page shown.
     */
    protected void listingDetailApiCall(String listingID) {
        listingDetailApiCall(listingID, listingData == null);
    }

    protected void listingDetailApiCall(final String listingID, boolean showLoadingView) {
        if (showLoadingView) {
            loadingView.showLoading(getString(R.string.LOADING_FORMAT));
        }

        if (apiManager == null) {
            apiManager = ApiManager.getInstance();
        }

        apiManager.clearParams();
        apiManager.setParam(getString(R.string.key_client_id), getString(R.string.value_client_id));
        apiManager.setParam(getString(R.string.key_listingid), listingID);
        apiManager.setParam(getString(R.string.key_use_listing_currency), String.valueOf(shouldUseListingCurrency()));
        apiManager.fetchData(onListingDetailApiCallSuccess(listingID), onListingDetailApiCallFailure(listingID),
                ListingData.class, getString(R.string.api_listing), 0, true);
    }

    private Response.Listener<ListingData> onListingDetailApiCallSuccess(final String listingID) {
        return new Response.Listener<ListingData>() {
            @Override
            public void onResponse(ListingData response) {
                if (!Utility.isShowing(ListingActivity.this)) {
                    return;
                }

                // A response without a listing id is handled as a failure.
                if (response.listingId == null) {
                    onListingDetailApiCallFailure(listingID).onErrorResponse(new VolleyError());
                    return;
                }

                listingData = response;
                displayListing();
                loadingView.hideLoading();

                if (UserCredentials.getInstance().isLoggedIn(getApplicationContext())) {
                    RecentView.save(listingData);
                }

                Analytics analytics = Analytics.getInstance();
                if (analytics != null) {
                    analytics.trackScreen(ListingActivity.this, Analytics.ScreenType.ILP, listingData.listingId);
                    String currency = listingData.price != null ? listingData.price.currency : null;
                    Float price = listingData.price != null ? listingData.price.nightlyDisplayPrice : null;
                    analytics.trackILPViewedEvent(ListingActivity.this, listingData.listingId, null,
                            listingData.countryCode, listingData.instantBookable, selectedCheckInDate,
                            selectedCheckOutDate, currency, price);
                }
            }
        };
    }

    private Response.ErrorListener onListingDetailApiCallFailure(final String listingID) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!Utility.isShowing(ListingActivity.this)) {
                    return;
                }

                // 404: the listing is no longer active, nothing to retry.
                if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                    loadingView.showNetworkErrorMessage(getString(R.string.LISTING_INACTIVE), "", null, null);
                } else {
                    loadingView.hideLoading();
                    showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY),
                            new SnackBarActionListener() {
                                @Override
                                public void onSnackBarAction() {
                                    dismissCurrentSnackBar();
                                    listingDetailApiCall(listingID);
                                }
                            });
                }
            }
        };
    }
}
