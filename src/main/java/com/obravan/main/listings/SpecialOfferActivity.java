/*
 * Lets a host compose a special offer for one listing inside a message thread. The host picks
 * dates, a guest count, a price and a message, and the offer is sent to the server, with the
 * resulting Conversation returned to the caller. onCreate reads the thread and listing IDs and
 * optional dates and guests from the Intent, lets saved state override them, then either fetches
 * listing details or redraws from restored data. Each date or guest change runs the pricing call
 * to refresh the currency and suggested amount. Pressing make offer validates inputs, runs pricing
 * again with isFinalMakeOfferCall set, and posts the offer only if the result is available; all
 * three server calls share the ApiManager singleton, and every response handler first checks that
 * the activity is still showing.
 */
package com.obravan.main.listings;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.analytics.Analytics;
import com.obravan.main.R;
import com.obravan.main.calender.CalendarDialog;
import com.obravan.main.calender.CalendarDialogFragment;
import com.obravan.main.common.HAActivity;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.ListingData;
import com.obravan.models.api.PricingResult;
import com.obravan.models.api.inbox.Conversation;
import com.obravan.utility.KeyboardObserver;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingView;

import java.util.Date;
import java.util.Locale;

/**
 * onActivityResult: receives the listing ID picked in SpecialOfferListingActivity
 */
public class SpecialOfferActivity extends HAActivity implements
        AdapterView.OnItemSelectedListener,
        CalendarDialog.OnCalendarChangeListener,
        TextWatcher,
        KeyboardObserver.SoftKeyboardStateListener
{
   private final static String TAG = "SPECIALOFFER";
    private SimpleDraweeView propertyImageView;
    private TextView propertyTitle;
    private TextView entirePlaceTitle;
    private TextView accommodates;
    private TextView checkInTextView;
    private TextView checkOutTextView;
    private TextView guestsTextView;
    private TextView offerAmountCurrency;
    private EditText offerAmountEditText;
    private Button makeOfferButton;
    /**
     * True only while a make-offer press is in progress. The pricing success handler then forwards
     * to the make-offer call instead of just redrawing. updatePricingFromServer and the
     * listing-detail success reset it to false.
     */
    private boolean isFinalMakeOfferCall = false;
    private EditText hostEditText;
    private LoadingView loadingView;
    private String listingID;
    private String messageThreadID;
    /**
     * Null until the detail call succeeds or it is restored from saved state; openCalendar and
     * onClickChooseGuests return early while it is null.
     */
    private ListingData listingData;
    private Date selectedCheckinDate;
    private Date selectedCheckoutDate;
    /**
     * At least 1 once onCreate has read the Intent: a missing or zero extra becomes 1, and picker
     * positions are converted with position + 1.
     */
    private int selectedGuests;
    //price_amount is the variable which contains inputted value for offer
    private String price_amount;
    private ScrollView scrollView;
    /**
     * Set by the keyboard observer callbacks so the soft keyboard is hidden only when it is
     * actually open, before tapping content, guests or make offer.
     */
    private boolean isKeyboardOpen;
    private KeyboardObserver keyboardObserver;
    private ListPopupWindow guestPickerPopupWindow;
    /**
     * Last available pricing response. When set, populateData takes the currency and suggested
     * amount from it instead of the listing, and it is cleared whenever a new listing loads.
     */
    private PricingResult pricingResult;
    /**
     * Last unformatted offer amount written back into the field. Comparing against it lets
     * updatePriceAmount skip rewriting the text when the number did not change; starts at 0.
     */
    private long previousPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_offer);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        scrollView = (ScrollView) findViewById(R.id.offerScrollView);

        // The observer watches the root content view and reports keyboard open, resize and close
        // to this activity; the listener is removed in onDestroy.
        keyboardObserver = new KeyboardObserver(findViewById(R.id.content));
        keyboardObserver.addSoftKeyboardStateListener(this);

        loadingView = (LoadingView) findViewById(R.id.loadingView);

        // These two lookups fill the view fields that populateData and the text watcher use later
        // in this method.
        getPropertyViewDetails();

        getCheckinViews();

        // default guests
        selectedGuests = 1;

        Intent intent = getIntent();

        if (intent != null) {
            messageThreadID = intent.getStringExtra(getString(R.string.key_message));
            listingID = intent.getStringExtra(getString(R.string.key_listing));

            String checkinDateStr = intent.getStringExtra(getString(R.string.key_check_in));
            if (checkinDateStr != null) {
                selectedCheckinDate = Utility.convertStringToDate(checkinDateStr, getString(R.string.date_format_year_month_day_with_dash));
            }

            String checkoutDateStr = intent.getStringExtra(getString(R.string.key_check_out));
            if (checkoutDateStr != null) {
                selectedCheckoutDate = Utility.convertStringToDate(checkoutDateStr, getString(R.string.date_format_year_month_day_with_dash));
            }

            // A missing extra defaults to 1, and an explicit 0 is also raised to 1.
            selectedGuests = intent.getIntExtra(getString(R.string.key_guests), 1);
            if (selectedGuests == 0) {
                selectedGuests = 1;
            }
        }

        isKeyboardOpen = false; // initial state
        View offerContentView = findViewById(R.id.offerContentView);
        if (offerContentView != null) {
            offerContentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isKeyboardOpen) {
                        SystemUtil.hideSoftKeyBoard(SpecialOfferActivity.this);
                    }
                }
            });
        }

        // Without both a thread ID and a listing ID there is nothing to attach the offer to, so
        // the activity finishes; null and empty strings are treated alike.
        if (messageThreadID == null || listingID == null) {
            finish();
        } else if (messageThreadID.isEmpty() || listingID.isEmpty()) {
            finish();
        }

        // Saved state takes priority over the Intent: restored guests and dates overwrite the
        // values read above, and a restored listing avoids another detail request.
        if (savedInstanceState != null) {
            listingData = savedInstanceState.getParcelable(getString(R.string.key_listing));

            selectedGuests = savedInstanceState.getInt(getString(R.string.key_guests), selectedGuests);

            final String checkinDateStr = savedInstanceState.getString(getString(R.string.key_check_in));
            if (checkinDateStr != null) {
                selectedCheckinDate = Utility.convertStringToDate(checkinDateStr, getString(R.string.date_format_year_month_day_with_dash));
            }

            final String checkOoutDateStr = savedInstanceState.getString(getString(R.string.key_check_out));
            if (checkOoutDateStr != null) {
                selectedCheckoutDate = Utility.convertStringToDate(checkOoutDateStr, getString(R.string.date_format_year_month_day_with_dash));
            }
        }

        // Both paths end in populateData: the detail call reaches it from its success handler,
        // while restored data is drawn right away without fresh pricing.
        if (listingData == null) {
            callListingDetailApi(listingID);
        } else {
            populateData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dates are stored as dash-separated strings and parsed back with the same format in
        // onCreate; null dates are not saved, so they stay null after a restore.
        outState.putParcelable(getString(R.string.key_listing), listingData);
        outState.putInt(getString(R.string.key_guests), selectedGuests);
        if (selectedCheckinDate != null) {
            final String checkinDateStr = Utility.convertDateToString(selectedCheckinDate, getString(R.string.date_format_year_month_day_with_dash));
            outState.putString(getString(R.string.key_check_in), checkinDateStr);
        }
        if (selectedCheckoutDate != null) {
            final String checkoutDateStr = Utility.convertDateToString(selectedCheckoutDate, getString(R.string.date_format_year_month_day_with_dash));
            outState.putString(getString(R.string.key_check_out), checkoutDateStr);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the observer from calling back into a destroyed activity.
        if (keyboardObserver != null) {
            keyboardObserver.removeSoftKeyboardStateListener(this);
        }

        super.onDestroy();
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        adjustFrameForKeyboardOpen(keyboardHeightInPx);
    }

    @Override
    public void onSoftKeyboardClosed() {
        adjustFrameForKeyboardClose();
    }

    @Override
    public void onSoftKeyboardResized(int keyboardHeightInPx) {
        // A resize is handled like a fresh open, so the focused field is scrolled again for the
        // new keyboard height.
        adjustFrameForKeyboardOpen(keyboardHeightInPx);
    }

    private void adjustFrameForKeyboardOpen(final int keyboardHeightInPx) {
        isKeyboardOpen = true;

        // Scrolls the focused field into view: the host message box is placed 20 pixels below its
        // own top, and the offer amount is aligned by the top of its whole row. The scroll is
        // posted to a Handler so it runs on a later pass of the main thread loop rather than
        // inside the keyboard callback.
        if (hostEditText != null && hostEditText.hasFocus()) {
            Handler handler = new Handler();
            handler.post(new Runnable(){
                public void run() {
                    scrollView.scrollTo(0, hostEditText.getTop() - 20);
                }
            });
        } else if (offerAmountEditText != null && offerAmountEditText.hasFocus()) {
            final View view = findViewById(R.id.special_offer_row);
            if (view != null) {
                Handler handler = new Handler();
                handler.post(new Runnable(){
                    public void run() {
                        scrollView.scrollTo(0, view.getTop());
                    }
                });
            }
        }
    }

    private void adjustFrameForKeyboardClose() {
        isKeyboardOpen = false;
    }

    private void getCheckinViews() {
        checkInTextView = (TextView) findViewById(R.id.special_offer_checkin);
        checkOutTextView = (TextView) findViewById(R.id.special_offer_checkout);
        guestsTextView = (TextView) findViewById(R.id.special_offer_guest);
        offerAmountCurrency = (TextView) findViewById(R.id.special_offer_amount_currency);
        offerAmountEditText = (EditText) findViewById(R.id.special_offer_amount);
        // Registering this activity as TextWatcher routes every amount edit through
        // afterTextChanged, which reformats the number.
        if (offerAmountEditText != null) {
            offerAmountEditText.addTextChangedListener(this);
        }
        hostEditText = (EditText) findViewById(R.id.special_offer_host_message);
        //Default value for host editText
        hostEditText.setText(getString(R.string.special_offer_from_host));
        makeOfferButton = (Button) findViewById(R.id.make_specialoffer_button);
        makeOfferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeOfferButtonClicked();
            }
        });
    }

    /**
     * Reuses a shared listing row layout but hides its price, currency, detail lines and favourite
     * checkbox. That leaves the image, title, location and bedroom summary visible.
     */
    private void getPropertyViewDetails() {
        View propertyDetailsView = findViewById(R.id.property_details);
        if (propertyDetailsView != null) {
            propertyDetailsView.setBackgroundColor(Color.WHITE);
            propertyImageView = (SimpleDraweeView) propertyDetailsView.findViewById(R.id.listing_image_view);
            propertyTitle = (TextView) propertyDetailsView.findViewById(R.id.listing_title);

            if (propertyTitle != null) {
                propertyTitle.setMaxLines(1);
                propertyTitle.setSingleLine();
            }

            entirePlaceTitle = (TextView) propertyDetailsView.findViewById(R.id.listing_entire_app);
            accommodates = (TextView) propertyDetailsView.findViewById(R.id.listing_bedrooms);
            View priceLayout = propertyDetailsView.findViewById(R.id.original_price);
            priceLayout.setVisibility(View.GONE);

            // hide txtview showing currency code (e.g. USD)
            View txtCurrency = propertyDetailsView.findViewById(R.id.listing_currency);
            txtCurrency.setVisibility(View.GONE);
            View details1 = propertyDetailsView.findViewById(R.id.listing_details_1);
            details1.setVisibility(View.GONE);
            View details2 = propertyDetailsView.findViewById(R.id.listing_details_2);
            details2.setVisibility(View.GONE);

            View favView = propertyDetailsView.findViewById(R.id.checkbox_favourite);
            favView.setVisibility(View.GONE);
        }
    }

    /**
     * populate the listing and pricing data into the view.
     */
    private void populateData() {
        // Title, location and the bedrooms/sleeps summary come from listingData; its details
        // object is read directly by the format call below.
        if (listingData.coverImage != null) {
            final Uri imageUri = Uri.parse(listingData.coverImage);
            propertyImageView.setImageURI(imageUri);
        }
        propertyTitle.setText(listingData.listingTitle);
        entirePlaceTitle.setText(listingData.getLocation());

        // Example: a listing with 2 bedrooms that sleeps 4 shows the two localized labels as
        // "label: 2 • label: 4".
        final String bedrooms = String.format(Locale.getDefault(), "%s: %d \u2022 %s: %d",
                getResources().getString(R.string.BEDROOMS_AMN), listingData.details.bedrooms,
                getResources().getString(R.string.SLEEPS_TEXT), listingData.details.getAccommodatesNum());

        accommodates.setText(bedrooms);

        updateCheckinCheckoutDates();

        if (guestsTextView != null) {
            final String guests = getResources().getQuantityString(R.plurals.PLURALS_GUEST,
                    selectedGuests, selectedGuests);

            guestsTextView.setText(guests);
        }

        // The currency and suggested amount come from pricingResult when a pricing call succeeded;
        // otherwise the listing's own currency is shown with an empty amount. Setting the amount
        // text fires afterTextChanged, so the shown value is reformatted by updatePriceAmount.
        if (offerAmountCurrency != null) {
            if (pricingResult != null) {
                offerAmountCurrency.setText(pricingResult.pricing.currency);
            } else {
                offerAmountCurrency.setText(listingData.price.currency);
            }
        }

        if (offerAmountEditText != null) {
             if (pricingResult != null) {
                 offerAmountEditText.setText(Utility.getNumberFormatted(pricingResult.pricing.subTotalDisplayPrice));
            } else {
                offerAmountEditText.setText("");
            }
        }
    }

    //set checkin and checkout date on phone view
    private void updateCheckinCheckoutDates() {
        if (checkInTextView != null && selectedCheckinDate != null) {
            // Display uses a month-day-year format. This is separate from the dash format used for
            // the Intent and saved state, and from the no-separator format sent to the API.
            String checkinStr = Utility.convertDateToString(selectedCheckinDate, getString(R.string.date_format_month_day_year));
            checkInTextView.setText(checkinStr);
        }
        if (checkOutTextView != null && selectedCheckoutDate != null) {
            String checkoutStr = Utility.convertDateToString(selectedCheckoutDate, getString(R.string.date_format_month_day_year));
            checkOutTextView.setText(checkoutStr);
        }
    }

    /**
     * reloads the listing data when a different listing was picked.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
        // 8009 must match the request code passed in onClickChangeProperty. The picked ID triggers
        // a reload only when it differs from the loaded listing, and that reload also resets
        // pricing through the detail success handler.
        if (reqCode == 8009
            && resultCode == RESULT_OK) {

            final String listingID = intent.getStringExtra(getString(R.string.key_listingid));
            if (listingID != null && !listingData.listingId.equals(listingID)) { // not same as current listing
                this.listingID = listingID;
                callListingDetailApi(this.listingID);
            }
        } else {
            super.onActivityResult(reqCode, resultCode, intent);
        }
    }

    //Change Property button clicked
    public void onClickChangeProperty(View v) {
        Intent intent;
        intent = new Intent(SpecialOfferActivity.this, SpecialOfferListingActivity.class);
        // The picker's choice comes back in onActivityResult under key_listingid.
        startActivityForResult(intent, 8009);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation closes the activity without setting a result.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * If valid inputs, then proceed to call pricing API call
     */
    private void makeOfferButtonClicked() {
        // Inputs are validated first. On success a blocking loader is shown and pricing runs again
        // with isFinalMakeOfferCall set, so the offer is sent only after availability for the
        // current dates and guests is confirmed.
        if (isKeyboardOpen) {
            SystemUtil.hideSoftKeyBoard(this);
        }
        if (isValidInputs()) {
            loadingView.showLoading(getString(R.string.SENDING_TEXT));
            isFinalMakeOfferCall = true;
            callPricingApi();
        }
    }

    //onClick call openCalendar
    public void onClickCheckInOutTime(View view) {
        openCalendar();
    }

    //It creates the instance of calendar and shows the dialog
    private void openCalendar() {
        // The calendar needs the listing ID, so it cannot open before the listing loads; the
        // fragment reports back through onCalendarChanged.
        if (listingData == null) {
            return;
        }

        FragmentManager fm = this.getFragmentManager();
        CalendarDialogFragment.newBookingCalendarInstance(this, selectedCheckinDate, selectedCheckoutDate, listingData.listingId, this)
                .show(fm, "fragment_calendar");
    }

    //On click guests textview
    public void onClickChooseGuests(View view) {
        if (listingData == null) {
            return;
        }

        if (isKeyboardOpen) {
            SystemUtil.hideSoftKeyBoard(this);
        }

        // The popup and its click handler are created once and reused. The adapter is rebuilt on
        // every open because the listing, and so its capacity, can change.
        if (guestPickerPopupWindow == null) {
            guestPickerPopupWindow = new ListPopupWindow(this);
            guestPickerPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            guestPickerPopupWindow.setModal(true);
            guestPickerPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (guestsTextView != null) {
                        // Positions are zero-based, so tapping the third entry gives 3 guests; the
                        // new count then triggers a pricing refresh.
                        selectedGuests = position + 1;
                        String guests = getResources().getQuantityString(R.plurals.PLURALS_GUEST,
                                selectedGuests, selectedGuests);

                        guestsTextView.setText(guests);
                        updatePricingFromServer();
                        guestPickerPopupWindow.dismiss();
                    }
                }
            });
        }

        // One entry per allowed guest: a listing that accommodates 4 yields entries for 1, 2, 3
        // and 4 guests, and a capacity of 0 gives an empty list.
        final int maxGuests = listingData.details.getAccommodatesNum();
        String[] guestList = new String[maxGuests];
        for (int i = 0; i < guestList.length; i++) {
            guestList[i] = getResources().getQuantityString(R.plurals.PLURALS_GUEST, i + 1, i + 1);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.navigation_item_profile_spinner, guestList);
        guestPickerPopupWindow.setAdapter(adapter);
        // The popup is as wide as the tapped view and is anchored to it.
        guestPickerPopupWindow.setWidth(view.getWidth());
        guestPickerPopupWindow.setAnchorView(view);
        guestPickerPopupWindow.show();
    }

    //Change the guests number based on the selected item
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Uses the same zero-based mapping as the popup, where position 0 means 1 guest, but no
        // pricing refresh happens here.
        selectedGuests = position +1;
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    //onCalendarChanged sets the new checkin and checkout dates and then makes PricingApiCall
    @Override
    public void onCalendarChanged(Date selectedCheckinDate, Date selectedCheckoutDate) {
        Log.v(TAG,"onCalendarChanged");
        // Both dates are required; a partial selection leaves the previous dates and pricing
        // untouched.
        if (selectedCheckinDate == null || selectedCheckoutDate == null) {
            return;
        }

        this.selectedCheckinDate = selectedCheckinDate;
        this.selectedCheckoutDate = selectedCheckoutDate;
        updateCheckinCheckoutDates();
        updatePricingFromServer();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The listener is removed while reformatting, because updatePriceAmount calls setText,
        // which would otherwise re-enter afterTextChanged. The cursor is then moved to the end of
        // the rewritten text before listening resumes.
        offerAmountEditText.removeTextChangedListener(this);

        price_amount = offerAmountEditText.getText().toString();
        updatePriceAmount();

        offerAmountEditText.setSelection(offerAmountEditText.getText().length());
        offerAmountEditText.addTextChangedListener(this);
    }

    private void updatePricingFromServer() {
        // A non-final pricing call only refreshes the displayed currency and amount, and it uses a
        // non-blocking loader.
        isFinalMakeOfferCall = false;
        loadingView.showLoadingAsToast(getString(R.string.UPDATING_TEXT), false);
        callPricingApi();
    }

    /**
     * updatePriceAmount called from afterTextChanged to parse the costUnFormatted string(price_amount) into Unformatted Long String and then parse into formatted String
     */
    private void updatePriceAmount() {
        // Example: previousPrice is 123 and a keystroke leaves the field so that
        // getNumberUnformatted returns 1234. The values differ, so previousPrice becomes 1234 and
        // the field is replaced by its formatted text. If the number is unchanged the text is left
        // as typed, and a result of 0 clears the field.
        long costUnFormatted = 0;
        String costformatted;

        if (this.price_amount != null) {
            final String cost = this.price_amount;
            try {
                // Parsing uses the listing currency. A NullPointerException here is logged; if it
                // is thrown before parsing finishes, costUnFormatted stays 0 and the field is
                // cleared below.
                costUnFormatted = Utility.getNumberUnformatted(cost, listingData.price.currency);

                if (previousPrice != costUnFormatted) {
                    previousPrice = costUnFormatted;
                    costformatted = Utility.getNumberFormatted(previousPrice);
                    offerAmountEditText.setText(costformatted);
                }
            }
            catch(java.lang.NullPointerException e)
            {
                Log.e("SpecialOfferActivity", "listing price or currency null");
            }
            if (costUnFormatted == 0) {
                offerAmountEditText.setText("");
            }
        } else {
            offerAmountEditText.setText("");
        }
    }

    private void callListingDetailApi(final String listingID) {
        // The blocking loader stays up through the follow-up pricing call and is hidden by
        // whichever handler ends the chain.
        loadingView.showLoading(getString(R.string.LOADING_FORMAT));
        final String api = getString(R.string.api_listing);
        final ApiManager apiManager = ApiManager.getInstance();
        // ApiManager is a shared singleton, so the previous request's parameters are cleared
        // before this one's are set.
        apiManager.clearParams();
        apiManager.setParam(getString(R.string.key_client_id), getString(R.string.value_client_id));
        apiManager.setParam(getString(R.string.key_listingid), listingID);
        apiManager.fetchData(onListingDetailApiCallSuccess(), onListingDetailApiCallFailure(),ListingData.class, api, 0, true);
    }

    private Response.Listener<ListingData> onListingDetailApiCallSuccess() {
        return new Response.Listener<ListingData>() {
            @Override
            public void onResponse(ListingData listingData) {
                // Responses that arrive after the activity stops showing are dropped, so no views
                // are touched.
                if (!Utility.isShowing(SpecialOfferActivity.this)) {
                    return;
                }

                // A response without a listing ID is treated like a network failure: the content
                // is hidden and a retry snackbar refetches the current listing.
                if (listingData.listingId != null) {
                    SpecialOfferActivity.this.listingData = listingData;
                    // The old pricing belongs to the previous listing, so it is dropped before
                    // redrawing; the amount shows empty until new pricing arrives.
                    pricingResult = null;
                    populateData();

                    final View view = findViewById(R.id.content);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    // Pricing runs only when both dates are set. Otherwise isDatesValid shows the
                    // select-date alert and the loader is hidden.
                    isFinalMakeOfferCall = false;
                    if (isDatesValid()) {
                        callPricingApi();
                    } else {
                        loadingView.hideLoading();
                    }

                    Analytics analytics = Analytics.getInstance();
                    if (analytics != null) {
                        analytics.trackScreen(SpecialOfferActivity.this, Analytics.ScreenType.SPECIAL_OFFER, listingData.listingId);
                    }
                } else {
                    loadingView.hideLoading();
                    final View view = findViewById(R.id.content);
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY), new SnackBarActionListener() {
                        @Override
                        public void onSnackBarAction() {
                            // Retry reads the field, not a captured parameter, so it reloads
                            // whichever listing is current.
                            callListingDetailApi(SpecialOfferActivity.this.listingID);
                        }
                    });
                }
            }
        };
    }

    private Response.ErrorListener onListingDetailApiCallFailure() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!Utility.isShowing(SpecialOfferActivity.this)) {
                    return;
                }

                // The content is hidden rather than left half-filled, and the snackbar offers a
                // retry of the detail call.
                loadingView.hideLoading();
                final View view = findViewById(R.id.content);
                if ( view != null) {
                    view.setVisibility(View.INVISIBLE);
                }

                showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY), new SnackBarActionListener() {
                    @Override
                    public void onSnackBarAction() {
                        callListingDetailApi(SpecialOfferActivity.this.listingID);
                    }
                });
            }
        };
    }

    private void callPricingApi() {
        final String api = getResources().getString(R.string.api_listing_pricing);
        final ApiManager apiMgr = ApiManager.getInstance();
        apiMgr.clearParams();
        apiMgr.setParam(getResources().getString(R.string.key_client_id), getString(R.string.value_client_id));
        apiMgr.setParam(getString(R.string.key_listingid), listingData.listingId);
        // A guest count below 1 is sent as 1, and both dates go out in the no-separator
        // year-month-day format.
        apiMgr.setParam(getString(R.string.key_guests), Integer.toString(selectedGuests > 0 ? selectedGuests : 1));
        apiMgr.setParam(getString(R.string.key_use_listing_currency), "true");

        String checkinFormat =  Utility.convertDateToString(selectedCheckinDate, getString(R.string.date_format_year_month_day_without_separator));
        apiMgr.setParam(getString(R.string.key_check_in), checkinFormat);

        String checkoutFormat =  Utility.convertDateToString(selectedCheckoutDate, getString(R.string.date_format_year_month_day_without_separator));
        apiMgr.setParam(getString(R.string.key_check_out), checkoutFormat);

        // The same success and failure handlers serve both refresh and final calls;
        // isFinalMakeOfferCall decides which path the result takes.
        apiMgr.fetchData(onPricingApiCallSuccess(), onPricingApiCallFailure(), PricingResult.class, api, 0);
    }

    private Response.Listener<PricingResult> onPricingApiCallSuccess() {
        return new Response.Listener<PricingResult>() {

            @Override
            public void onResponse(PricingResult result) {
                Log.v(TAG, "PricingApiCall Success");
                if (!Utility.isShowing(SpecialOfferActivity.this)) {
                    return;
                }

                // An unavailable result ends both paths with a modal alert, so no offer is sent
                // for unavailable dates.
                if (result.available) {
                    if (isFinalMakeOfferCall) {
                        // On the final path the loader stays up and pricingResult is not updated.
                        // The offer then uses the amount currently in the field.
                        callMakeOfferApi();
                    } else {
                        pricingResult = result;
                        populateData();

                        loadingView.hideLoading();
                    }

                } else {
                    loadingView.hideLoading();
                    showModalAlert(getString(R.string.UNAVAILABLE), getString(R.string.MSG_LISTING_UNAVAILABLE));
                }
            }
        };
    }

    // onErrorResponse() is called on failure of PricingApiCall any error occurs.
    private Response.ErrorListener onPricingApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,"Pricing API failure - " + error.getMessage());
                if (!Utility.isShowing(SpecialOfferActivity.this)) {
                    return;
                }

                // For a refresh failure the currency falls back to the listing's and the amount is
                // cleared; on a final call the typed amount is kept. The retry reruns pricing with
                // whatever isFinalMakeOfferCall holds, so a failed send resumes as a send.
                if (!isFinalMakeOfferCall) {
                    if (offerAmountCurrency != null) {
                        offerAmountCurrency.setText(listingData.price.currency);
                    }
                    if (offerAmountEditText != null) {
                        offerAmountEditText.setText("");
                    }
                }

                loadingView.hideLoading();
                showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY), new SnackBarActionListener() {
                    @Override
                    public void onSnackBarAction() {
                        callPricingApi();
                    }
                });
            }
        };
    }

    /**
     * CallMakeOfferAp makes an API call to post inputted messages to host
     */
    private void callMakeOfferApi() {
        String api = getResources().getString(R.string.api_send_offer);
        ApiManager apiManager = ApiManager.getInstance();
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
        apiManager.setParam(getString(R.string.key_listingid), listingData.listingId);
        apiManager.setParam(getString(R.string.key_thread_code), messageThreadID);
        //check the value for currency
        final String offerCurrency = (pricingResult == null ? listingData.price : pricingResult.pricing).currency;
        apiManager.setParam(getString(R.string.key_offer_currency), offerCurrency);

        // The field holds a formatted amount, so it is converted back to a plain integer string.
        // For example, if getNumberUnformatted returns 1500, the parameter becomes "1500".
        String sPrice = offerAmountEditText.getText().toString();
        if (sPrice != null) {
            long price_amount = Utility.getNumberUnformatted(sPrice, offerCurrency);
            sPrice = String.format("%d", price_amount);
        }
        apiManager.setParam(getString(R.string.key_offer_price), sPrice);

        // The sender is the logged-in user from UserCredentials, and the thread code ties the
        // offer to the conversation given in the Intent.
        apiManager.setParam(getString(R.string.key_userid), UserCredentials.getInstance().getUserId(this)); // logged in user_id

            apiManager.setParam(getString(R.string.key_message), hostEditText.getText().toString());

        apiManager.setParam(getString(R.string.key_guests), Integer.toString(selectedGuests > 0 ? selectedGuests : 1));

        String checkinFormat =  Utility.convertDateToString(selectedCheckinDate, getString(R.string.date_format_year_month_day_without_separator));
        apiManager.setParam(getString(R.string.key_check_in), checkinFormat);

        String checkoutFormat =  Utility.convertDateToString(selectedCheckoutDate, getString(R.string.date_format_year_month_day_without_separator));
        apiManager.setParam(getString(R.string.key_check_out), checkoutFormat);

        // display alert dialogue from statusmessage instead of snackbar so need a separate success listener

        apiManager.fetchData(onMakeOfferApiCallSuccess(), onMakeOfferApiCallFailure(), Conversation.class, api, 1);
    }

    private Response.Listener<Conversation> onMakeOfferApiCallSuccess() {
        return new Response.Listener<Conversation>() {
            @Override
            public void onResponse(Conversation response) {
                if (!Utility.isShowing(SpecialOfferActivity.this)) {
                    return;
                }

                loadingView.hideLoading();
                // On success the returned Conversation is passed back to the caller under
                // key_special_offer and the activity closes. Otherwise the server's status message
                // is shown in a modal.
                if (response.convFetchStatus) {
                    Intent intent = new Intent();
                    intent.putExtra(getString(R.string.key_special_offer), response);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    loadingView.hideLoading();
                    showModalAlert(null, response.statusMessage);
                }
            }
        };
    }

    private Response.ErrorListener onMakeOfferApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,"Make Offer API Failure - " +error.toString());
                if (!Utility.isShowing(SpecialOfferActivity.this)) {
                    return;
                }

                loadingView.hideLoading();
                showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY), new SnackBarActionListener() {
                    @Override
                    public void onSnackBarAction() {
                        // Retry goes through makeOfferButtonClicked, so inputs are validated and
                        // pricing is checked again before resending.
                        makeOfferButtonClicked();
                    }
                });
            }
        };
    }

    /**
     * check if whether input from EdiitTextViews is valid.
     */
    private boolean isValidInputs() {
        // The checks run in the order amount, message, dates, and the first failing one shows its
        // own alert and stops. The amount must parse to more than zero using the listing currency.
        String sPrice = offerAmountEditText.getText().toString();
        if (sPrice != null) {
            long price_amount = Utility.getNumberUnformatted(sPrice, listingData.price.currency);
            if (price_amount <= 0) {
                showModalAlert(null, getString(R.string.MSG_ENTER_AMOUNT));
                return false;
            }
        }

        String msg = hostEditText.getText().toString();
        if (msg != null) {
            // Leading and trailing spaces are removed before StringUtils.isValid checks the
            // message.
            msg = msg.trim();
            boolean bvalid = StringUtils.isValid(msg);
            if (!bvalid) {
                showModalAlert(null, getString(R.string.MSG_ENTER_MESSAGE));
                return false;
            }
        }

        return isDatesValid();
    }

    private boolean isDatesValid() {
        // Besides returning the result, this shows the select-date alert when either date is
        // missing, so every caller that tests the dates also triggers that alert.
        if (this.selectedCheckinDate!=null && this.selectedCheckoutDate!=null)
            return true;
        else
            showModalAlert(null,getString(R.string.MSG_SELECT_DATE));
        return false;
    }

    @Override
    protected boolean setTranslucentStatusBar() {
        return false;   // disable
    }
}
