/*
 * Runs the booking screen for one listing. It collects dates, guest count, phone and promo code,
 * loads prebooking info and a price from the server, reserves an order, hands it to
 * PaymentWebActivity, and confirms instant bookings afterwards. Data moves in a chain: listing
 * details (fetched only when the intent lacks them) feed renderScreen, the prebooking call fills
 * the phone fields and, once both dates are set, triggers pricing; changing dates, guests or promo
 * code runs pricing again. Every request goes through the shared ApiManager singleton and first
 * clears its params, and every response callback returns early when the activity is no longer
 * showing. Until the user is logged in, a LoginFragment sits in front of the form, and login
 * events from HAEventBus control back navigation and start loading once login succeeds.
 */
package com.obravan.main.booking;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.analytics.Analytics;
import com.obravan.events.HAEventBus;
import com.obravan.main.R;
import com.obravan.main.calender.CalendarDialog;
import com.obravan.main.calender.CalendarDialogFragment;
import com.obravan.main.common.HAActionResultDialogFragment;
import com.obravan.main.common.HAActivity;
import com.obravan.main.login.LoginFragment;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.ListingData;
import com.obravan.models.api.PreBookingData;
import com.obravan.models.api.Pricing;
import com.obravan.models.api.PricingResult;
import com.obravan.models.api.ReservationStatus;
import com.obravan.models.api.ReserveData;
import com.obravan.models.api.Tips;
import com.obravan.utility.KeyboardObserver;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;
import com.obravan.views.CancellationPolicyView;
import com.obravan.views.ClearEditText;
import com.obravan.views.CountryCodePickerDialog;
import com.obravan.views.ItineraryPriceView;
import com.obravan.views.LoadingView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BookListingActivity extends HAActivity implements
        CalendarDialog.OnCalendarChangeListener, ClearEditText.Listener,
        KeyboardObserver.SoftKeyboardStateListener,
        HAActionResultDialogFragment.OnActionDialogDismissListener {

    /**
     * Result values that match the numbers passed to showFinalMessageDialog: 1 leads
     * onActionDialogDismiss to return RESULT_OK with a refresh flag, and 0 finishes without
     * setting a result.
     */
    public static final int BOOKING_SUCCESS = 1;
    public static final int BOOKING_FAILURE = 0;

    private static final String TAG = "BOOKLISTING";

    private static final String LOGIN_FRAGMENT_TAG = "LOGIN_FRAGMENT";

    /**
     * Listing key sent with every request. It comes from the intent extra, or from
     * listingData.listingId when that extra is absent or not valid.
     */
    private String listingID;

    /**
     * Order created by the reserve call. Each reserve response resets it to null; the confirmation
     * request needs it, and the confirmation error message shows it.
     */
    private String orderId;

    private ListingData listingData;

    private Date selectedCheckInDate, selectedCheckOutDate;

    private ListPopupWindow guestPickerPopupWindow;

    private TextView checkInTextView, checkOutTextView, guestsTextView;

    private ItineraryPriceView itineraryPriceView;

    private TextView tipContentView;

    private LoadingView loadingView;

    private CountryCodePickerDialog countryCodeDialog;

    /**
     * Starts at 1. The guest picker keeps it between 1 and the listing's accommodates count, and
     * pricingApiCall refuses to run below 1.
     */
    private int selectedNoOfGuests;
    /**
     * Promo code from the intent. When valid, it wins over anything typed in promoCodeEditText in
     * both the pricing and reserve requests.
     */
    private String promoCode;
    /**
     * When true, the promo field is disabled and shows a placeholder, so its text is never sent;
     * only promoCode can then carry a code.
     */
    private boolean doNotEditPromoCode;
    /**
     * Set from the intent. When true, the reserve response does not stop on an invalid coupon and
     * goes on to order creation.
     */
    private boolean bookUsingSpecialOffer;

    private TextView bookingPhoneCountryCode;
    private ClearEditText phoneNumberEditText;
    private ClearEditText promoCodeEditText;

    /**
     * Kept current by the KeyboardObserver callbacks, so a tap on the content or on pay hides the
     * keyboard only when it is actually open.
     */
    private boolean isKeyboardOpen;

    /**
     * Prebooking response: country codes for the picker and the user's stored phone and country
     * code. It is saved in instance state so recreation can skip the call.
     */
    private PreBookingData prebookingData;

    /**
     * Latest price shown. displayPricing sets it, also to null when pricing is hidden; it is saved
     * across recreation and read for the analytics totals at payment time.
     */
    private Pricing pricing;

    /**
     * Taken lazily from the singleton. Its params are shared by all requests, which is why each
     * call clears them before adding its own.
     */
    ApiManager apiManager;

    /**
     * Reserve response that created the order. It is passed to the payment screen and read again
     * after payment for instantBookable.
     */
    private ReserveData reserveData;

    private KeyboardObserver keyboardObserver;

    /**
     * True when the latest pricing or reserve request carried a coupon code. Both responses warn
     * about an invalid coupon only when it is set, so a request without a code never clears the
     * field.
     */
    private boolean isCouponCodeAdded;

    /**
     * Cleared while a login is in progress, which makes onBackPressed and the up button do
     * nothing. Login end or login success sets it back.
     */
    boolean allowBackAndHomeButtonPress;

    /**
     * Event Receiver
     */
    private BroadcastReceiver eventUserLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BookListingActivity.this.onEventUserLogIn();
        }
    };

    private BroadcastReceiver eventLoginProcessBeginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BookListingActivity.this.onEventLogInBegin();
        }
    };

    private BroadcastReceiver eventLoginProcessEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BookListingActivity.this.onEventLogInEnd();
        }
    };

    /**
     * Receivers keyed by the event ids HAEventBus uses. The same map is passed to
     * registerListeners in onCreate and unregisterListeners in onDestroy, so both calls cover the
     * same set.
     */
    private HashMap<Integer, BroadcastReceiver> eventReceivers = new HashMap<Integer, BroadcastReceiver>() {
        {
            put(2, eventUserLoginReceiver);
            put(0, eventLoginProcessBeginReceiver);
            put(1, eventLoginProcessEndReceiver);
        }
    };


    @Override
    protected boolean setTranslucentStatusBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_listing);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        isKeyboardOpen = false;

        // Watches the scroll view for keyboard changes; this activity is the listener that updates
        // isKeyboardOpen.
        keyboardObserver = new KeyboardObserver(findViewById(R.id.booking_scroll_view));
        keyboardObserver.addSoftKeyboardStateListener(this);

        // Tapping empty content dismisses the keyboard, but only when the observer has reported it
        // open.
        final View contentView = findViewById(R.id.booking_content_view);
        if (contentView != null) {
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isKeyboardOpen) {
                        SystemUtil.hideSoftKeyBoard(BookListingActivity.this);
                    }
                }
            });
        }

        allowBackAndHomeButtonPress = true;
        selectedNoOfGuests = 1;

        checkInTextView = (TextView)findViewById(R.id.booking_check_in);
        checkOutTextView = (TextView)findViewById(R.id.booking_check_out);

        guestsTextView = (TextView)findViewById(R.id.booking_guests);

        itineraryPriceView = (ItineraryPriceView)findViewById(R.id.section_reservation_pricing);
        if (itineraryPriceView != null) {
            // Pricing stays hidden until displayPricing receives a non-null price.
            itineraryPriceView.setVisibility(View.GONE);
        }

        bookingPhoneCountryCode = (TextView)findViewById(R.id.booking_phone_country_code);

        phoneNumberEditText = (ClearEditText)findViewById(R.id.booking_phone_number);

        promoCodeEditText = (ClearEditText)findViewById(R.id.booking_promo);
        if (promoCodeEditText != null) {
            promoCodeEditText.setListener(this);
            // Pressing Done in the promo field hides the keyboard and reprices, so the server
            // checks the typed code right away.
            promoCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        SystemUtil.hideSoftKeyBoard(BookListingActivity.this);
                        pricingApiCall();
                        return true;
                    }
                    return false;
                }
            });
        }

        loadingView = (LoadingView)findViewById(R.id.loadingView);

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A listing passed in the intent skips the listing detail request; without it only
            // listingID is known and the listing must be fetched.
            listingData = startIntent.getParcelableExtra(getString(R.string.key_listing));
            listingID = startIntent.getStringExtra(getString(R.string.key_listingid));
            if (listingData != null && !StringUtils.isValid(listingID)) {
                listingID = listingData.listingId;
            }

            selectedNoOfGuests = startIntent.getIntExtra(getString(R.string.key_guests), 1);
            // Intent dates use the dash year-month-day format, the same format onSaveInstanceState
            // writes and the restore branch below reads.
            selectedCheckInDate = Utility.convertStringToDate(
                    startIntent.getStringExtra(getString(R.string.key_checkin_date)),
                    getString(R.string.date_format_year_month_day_with_dash));
            selectedCheckOutDate = Utility.convertStringToDate(
                    startIntent.getStringExtra(getString(R.string.key_checkout_date)),
                    getString(R.string.date_format_year_month_day_with_dash));

            updateDateView();

            promoCode = startIntent.getStringExtra(getString(R.string.key_promo_code));
            promoCodeEditText.setText(promoCode);
            doNotEditPromoCode = startIntent.getBooleanExtra(getString(R.string.key_do_not_edit_promo_code), false);

            // With a locked promo code, the field shows a centered placeholder instead of the
            // code. Requests skip the field in this mode, so the placeholder is never sent.
            if (doNotEditPromoCode) {
                promoCodeEditText.setEnabled(false);
                promoCodeEditText.setText("-----");
                promoCodeEditText.setGravity(Gravity.CENTER);
            }

            bookUsingSpecialOffer = startIntent.getBooleanExtra(getString(R.string.KEY_BOOK_NOW_WITH_SPECIAL_OFFER), false);
        }

        // Intent data wins; the saved bundle only fills listingData when the intent did not supply
        // it.
        if (listingData == null && savedInstanceState != null) {
            listingData = savedInstanceState.getParcelable(getString(R.string.key_listing));
        }

        boolean isUserLoggedin = UserCredentials.getInstance().isLoggedIn(getApplicationContext());
        // Not logged in: the login form replaces the booking content and no booking request starts
        // here. Loading begins in onEventUserLogIn once login succeeds.
        if (!isUserLoggedin) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            String navigationDrawerTitle = getString(R.string.NAVIGATION_DRAWER_SIGN_IN_OR_SIGN_UP);
            Fragment loginSignUpFragment = LoginFragment.newInstance();
            ((LoginFragment)loginSignUpFragment).handleKeyboardAdjust = false;
            fragmentManager.beginTransaction()
                    .replace(R.id.login_container, loginSignUpFragment,
                            LOGIN_FRAGMENT_TAG).commit();
            setTitle(navigationDrawerTitle);
        }
        else if (listingData != null) {
            if (savedInstanceState != null) {
                selectedNoOfGuests = savedInstanceState.getInt(getString(R.string.key_guests),
                        selectedNoOfGuests);
                String checkIn = savedInstanceState.getString(getString(R.string.key_check_in), null);
                if (checkIn != null) {
                    selectedCheckInDate = Utility.convertStringToDate(checkIn,
                            getString(R.string.date_format_year_month_day_with_dash));
                }

                String checkOut = savedInstanceState.getString(getString(R.string.key_check_out), null);
                if (checkOut != null) {
                    selectedCheckOutDate = Utility.convertStringToDate(checkOut,
                            getString(R.string.date_format_year_month_day_with_dash));
                }

                updateDateView();
                renderScreen();

                // Reusing the saved prebooking data and price avoids repeating the calls.
                // displayUserInfo then shows the saved price, or requests a price if none was
                // saved.
                prebookingData = savedInstanceState.getParcelable(getString(R.string.key_data));
                pricing = savedInstanceState.getParcelable(getString(R.string.key_price));

                if (prebookingData == null) {
                    preBookingApiCall(listingID);
                } else {
                    displayUserInfo();
                }
            }
            else {
                renderScreen();
                preBookingApiCall(listingID);
            }
        } else if (StringUtils.isValid(listingID)) {
            listingDetailApiCall(listingID);
        }

        // Registration happens after all setup, so login events can safely call renderScreen and
        // the API methods.
        HAEventBus.getInstance().registerListeners(this, eventReceivers);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dates are stored as dash-formatted strings and skipped when null, which lets onCreate
        // keep the intent values for a missing key. Prebooking data and pricing are stored only
        // when present.
        outState.putParcelable(getString(R.string.key_listing), listingData);

        outState.putInt(getString(R.string.key_guests), selectedNoOfGuests);

        if (selectedCheckInDate != null) {
            String checkIn = Utility.convertDateToString(selectedCheckInDate,
                    getString(R.string.date_format_year_month_day_with_dash));
            outState.putString(getString(R.string.key_check_in), checkIn);
        }

        if (selectedCheckOutDate != null) {
            String checkOut = Utility.convertDateToString(selectedCheckOutDate,
                    getString(R.string.date_format_year_month_day_with_dash));
            outState.putString(getString(R.string.key_check_out), checkOut);
        }

        if (prebookingData != null) {
            outState.putParcelable(getString(R.string.key_data), prebookingData);
        }

        if (pricing != null) {
            outState.putParcelable(getString(R.string.key_price), pricing);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Activity Lifecycle Actions
     */

    @Override
    protected void onDestroy() {
        // Removes the keyboard listener and the event receivers registered in onCreate, so no
        // callback reaches a destroyed activity.
        if (keyboardObserver != null) {
            keyboardObserver.removeSoftKeyboardStateListener(this);
        }
        HAEventBus.getInstance().unregisterListeners(this, eventReceivers);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a login is in progress.
        if (allowBackAndHomeButtonPress) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity only when navigation is allowed. super still runs either way
        // and receives the item.
        if (item.getItemId() == android.R.id.home && allowBackAndHomeButtonPress) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 8011 is the request code used by showPaymentScreen. Any other result, including a
        // cancelled payment activity, falls through to the login fragment handling below.
        if (requestCode == 8011 && resultCode == RESULT_OK) {
            ReserveData resData = data.getParcelableExtra(getString(R.string.key_data));

            // An order already kept from the reserve call is not replaced; the returned data only
            // fills gaps in reserveData and orderId.
            if (reserveData == null && resData != null) {
                reserveData = resData;
            }
            if (!StringUtils.isValid(orderId) && reserveData != null) {
                orderId = reserveData.orderId;
            }

            // The payment screen reports 0 for success, 1 for failure and 2 for cancel. A missing
            // extra gives -1, which matches no case and does nothing.
            int paymentResult = data.getIntExtra(getString(R.string.key_payment_result), -1);
            switch (paymentResult) {
                case 0:
                    handlePaymentSuccess();
                    break;
                case 1:
                    handlePaymentFailure();
                    break;
                case 2:
                    handlePaymentCancel();
                    break;
            }

            return;
        }

        // Results not meant for the payment screen go to the login fragment when it is on screen,
        // since it was added through this activity's fragment manager.
        super.onActivityResult(requestCode, resultCode, data);

        Fragment loginFragment = getSupportFragmentManager().findFragmentByTag(LOGIN_FRAGMENT_TAG);
        if (loginFragment != null) {
            loginFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeight) {
        adjustFrameForKeyboardOpen(keyboardHeight);
    }

    @Override
    public void onSoftKeyboardClosed() {
        adjustFrameForKeyboardClose();
    }

    /**
     * A resize is treated as the keyboard still being open.
     */
    @Override
    public void onSoftKeyboardResized(int visibleHeight) {
        adjustFrameForKeyboardOpen(visibleHeight);
    }

    private void adjustFrameForKeyboardOpen(int keyboardHeight) {
        isKeyboardOpen = true;
    }

    private void adjustFrameForKeyboardClose() {
        isKeyboardOpen = false;
    }

    /**
     * Event Receiver Actions
     */
    private void onEventLogInBegin() {
        allowBackAndHomeButtonPress = false;
    }

    private void onEventLogInEnd() {
        allowBackAndHomeButtonPress = true;
    }

    /**
     * Removes the login form only if it is present, then loads the booking data the same way
     * onCreate would have for a logged-in user: render and prebook when the listing is known,
     * otherwise fetch it by id.
     */
    private void onEventUserLogIn() {
        allowBackAndHomeButtonPress = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment loginFragment = fragmentManager.findFragmentByTag(LOGIN_FRAGMENT_TAG);
        if (loginFragment != null) {
            fragmentManager.beginTransaction().remove(loginFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
            setTitle(getString(R.string.BOOK_NOW));

            if (listingData != null) {
                renderScreen();
                preBookingApiCall(listingID);
            } else if (StringUtils.isValid(listingID)) {
                listingDetailApiCall(listingID);
            }
        }
    }

    /**
     * UI Actions
     */

    public void onClickCheckInOutTime(View view) {
        showCalendarDialog();
    }

    public void onClickChooseGuests(View view) {
        if (listingData == null) {
            return;
        }

        // The popup is built once, using the accommodates count at that moment. Row i shows i+1
        // guests, so with 4 accommodated the rows read 1 to 4 guests and tapping position 2
        // selects 3 guests and reprices.
        if (guestPickerPopupWindow == null) {
            guestPickerPopupWindow = new ListPopupWindow(this);
            int maxGuest = listingData.details.getAccommodatesNum();
            String[] items = new String[maxGuest];
            for (int i = 0; i < maxGuest; ++i) {
                items[i] = getResources().getQuantityString(R.plurals.PLURALS_GUEST, i + 1, i + 1);
            }
            guestPickerPopupWindow.setAdapter(new ArrayAdapter<>(this, R.layout.navigation_item_profile_spinner, items));
            guestPickerPopupWindow.setWidth(view.getWidth());
            guestPickerPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            guestPickerPopupWindow.setModal(true);
            guestPickerPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (BookListingActivity.this.guestsTextView != null) {
                        BookListingActivity.this.selectedNoOfGuests = position + 1;
                        BookListingActivity.this.guestsTextView.setText(getResources().getQuantityString(
                                R.plurals.PLURALS_GUEST, BookListingActivity.this.selectedNoOfGuests,
                                BookListingActivity.this.selectedNoOfGuests));
                        pricingApiCall();
                        guestPickerPopupWindow.dismiss();
                    }
                }
            });
        }

        guestPickerPopupWindow.setAnchorView(view);
        guestPickerPopupWindow.show();
    }

    public void onClickChooseCountryCode(View view) {
        // The picker is created lazily and only once prebooking data has supplied country codes;
        // before that a tap does nothing. The selected code, not the dial code, is shown and later
        // sent as the user's country code.
        if (countryCodeDialog == null) {
            if (prebookingData != null) {
                countryCodeDialog = new CountryCodePickerDialog(this, prebookingData.countryCodes);
                countryCodeDialog.setCountryCodeSelectionListener(new CountryCodePickerDialog.OnCountryCodeSelectedListener() {
                    @Override
                    public void onCountryCodeSelected(String code, String dial_code) {
                        bookingPhoneCountryCode.setText(code);
                    }
                });
            }
        }

        if (countryCodeDialog != null) {
            countryCodeDialog.show();
        }
    }

    public void onClickShowMoreCancellationPolicy(View view) {
        CharSequence text = "";

        if (listingData != null) {
            List<String> policyTitle = listingData.getCancellationPolicyText();

            StringBuilder builder = new StringBuilder();
            builder.append(String.format(Locale.getDefault(),
                    "<b>%s</b><br>%s<br><br>",
                    listingData.getCancellationPolicyType(), listingData.getCancellationPolicyTitle()));

            // Policy entries alternate between heading and body: even indexes are bold headings
            // and odd indexes are bodies followed by a blank line. For example, [A, B, C, D]
            // becomes A bold, B, then C bold, D.
            for (int i = 0; i < policyTitle.size(); ++i) {
                if (i % 2 == 0) {
                    builder.append(String.format(Locale.getDefault(), "<b>%s</b><br>", policyTitle.get(i)));
                } else {
                    builder.append(String.format(Locale.getDefault(), "%s<br><br>", policyTitle.get(i)));
                }
            }

            text = Html.fromHtml(builder.toString());
        }
        displayInfoDialog(getString(R.string.CANCELLATION_POLICY_AMN), text);
    }

    /**
     * Dates are checked before the phone number, and the first failure shows its alert and stops,
     * so at most one alert appears per tap.
     */
    public void onClickPayByCredit(View view) {
        if (selectedCheckInDate == null || selectedCheckOutDate == null) {
            showModalAlert(null, getString(R.string.MSG_ENTER_START_END_DATES));
            return;
        }

        if (!Utility.isPhoneNumberValid(phoneNumberEditText.getText().toString())) {
            showModalAlert(null, getString(R.string.MSG_ENTER_VALID_PHONE_NO));
            return;
        }

        if (isKeyboardOpen) {
            SystemUtil.hideSoftKeyBoard(this);
        }

        reserveApiCall();
    }


    /**
     * Functions
     */

    private void showPaymentScreen() {
        // Without a price, analytics gets a total of 0 in the user's default currency; otherwise
        // it gets the price's own total and currency. reserveData is always set by the reserve
        // response before this runs.
        String countryCode = listingData != null ? listingData.countryCode : null;
        Float totalPrice = 0f;
        String currencyCode = UserCredentials.getInstance().getCurrency(getApplicationContext());
        if (pricing != null) {
            totalPrice = pricing.totalPrice;
            currencyCode = pricing.currency;
        }

        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackInitiatedPaymentEvent(this, reserveData.orderId, listingID, countryCode,
                    reserveData.instantBookable, selectedCheckInDate, selectedCheckOutDate,
                    currencyCode, totalPrice);
        }

        // The order goes to the payment screen under the plain key "data". Request code 8011 is
        // what onActivityResult matches to read the outcome.
        Intent intent = new Intent(BookListingActivity.this,
                PaymentWebActivity.class);
        intent.putExtra("data", reserveData);
        startActivityForResult(intent, 8011);
    }

    private void showContents(boolean isVisible) {
        View contentView = findViewById(R.id.content);
        if (contentView != null) {
            // INVISIBLE rather than GONE keeps the layout space while errors are shown.
            contentView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Fetches full listing details when only an id is known. Success continues into renderScreen
     * and preBookingApiCall; failure hides the content.
     */
    private void listingDetailApiCall(final String listingID) {
        loadingView.showLoading(getString(R.string.LOADING_FORMAT));

        String url = getString(R.string.api_listing);

        if (apiManager == null) {
            apiManager = ApiManager.getInstance();
        }

        apiManager.clearParams();
        apiManager.setParam(getString(R.string.key_client_id), getString(R.string.value_client_id));
        apiManager.setParam("listing_id", listingID);
        apiManager.fetchData(onListingDetailApiCallSuccess(), onListingDetailApiCallFailure(), ListingData.class, url, 0, true);
    }

    private Response.Listener<ListingData> onListingDetailApiCallSuccess() {
        return new Response.Listener<ListingData>() {
            @Override
            public void onResponse(ListingData response) {
                if (!Utility.isShowing(BookListingActivity.this)) {
                    return;
                }

                // A response without a listing id counts as a failure and offers the same retry as
                // a network error.
                if (response.listingId != null) {
                    listingData = response;
                    Log.v(TAG, "Listing Title " + listingData.listingTitle);
                    renderScreen();

                    preBookingApiCall(listingID);
                } else {
                    showContents(false);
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

    private Response.ErrorListener onListingDetailApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "ListingDetailApi Error - " + error.getMessage());

                if (!Utility.isShowing(BookListingActivity.this)) {
                    return;
                }

                showContents(false);

                // A 404 means the listing is no longer active; this shows a message in the loading
                // view with no retry. Other errors offer a retry snackbar.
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

    private void setupTip(String tipTitle, String tipContent) {
        if (tipTitle == null || tipContent == null) {
            return;
        }

        // The stub can be inflated only once. After inflation it is no longer found, so later
        // renderScreen calls skip this block, and updateTipMessage then changes the text through
        // tipContentView.
        final ViewStub tipViewStub = (ViewStub)findViewById(R.id.stub_tip);
        if (tipViewStub != null) {
            final View tipView = tipViewStub.inflate();
            ((TextView)tipView.findViewById(R.id.tip_title)).setText(tipTitle);
            tipContentView = (TextView)tipView.findViewById(R.id.tip_content);
            tipContentView.setText(tipContent);

            Button closeButton = (Button)tipView.findViewById(R.id.tip_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Does nothing when setupTip never inflated the tip view, because tipContentView is still
     * null.
     */
    private void updateTipMessage(String tipMessage) {
        if (tipMessage == null)
            return;

        if (tipContentView != null) {
            tipContentView.setText(tipMessage);
        }
    }

    private void renderScreen() {
        // An instant-bookable listing replaces the category tip with the instant booking info. No
        // tip view is created when neither text is valid.
        String tipMessage = Tips.getInstance().getTipForTag(this, getString(R.string.key_tip_category_booking));

        if (listingData != null && listingData.instantBookable) {
            tipMessage = getString(R.string.INSTANT_BOOKING_INFO);
        }

        if (StringUtils.isValid(tipMessage)) {
            setupTip(getString(R.string.TIPS_TITLE), tipMessage);
        }

        if (guestsTextView != null) {
            guestsTextView.setText(getResources().getQuantityString(R.plurals.PLURALS_GUEST,
                    selectedNoOfGuests, selectedNoOfGuests));
        }

        displayListingDetails();
        displayCancellationPolicy();
    }

    private void displayListingDetails() {
        if (listingData == null) {
            return;
        }

        if (apiManager == null) {
            apiManager = ApiManager.getInstance();
        }

        SimpleDraweeView listingImageView = (SimpleDraweeView)findViewById(R.id.listing_image);
        if (listingImageView != null) {
            // renderScreen may run more than once (after login or a listing fetch), so these
            // fields are simply overwritten each time.
            listingImageView.setImageURI(Uri.parse(listingData.coverImage));
        }

        TextView viewToSet = (TextView)findViewById(R.id.listing_title);
        if (viewToSet != null) {
            viewToSet.setText(listingData.listingTitle);
        }

        String listingInfo = String.format(Locale.getDefault(), "%s",
                listingData.details.getRoomTypeDisplay());

        // The review count is appended only when positive, and a count of 1 picks the singular
        // string. For example, 3 reviews gives the room type, a bullet, then "3" and the
        // capitalized plural word.
        if (listingData.totalReviewCount > 0) {
            listingInfo = String.format(Locale.getDefault(),
                    "%s \u2022  %d %s", listingInfo, listingData.totalReviewCount,
                    StringUtils.toCapitalCase(
                            listingData.totalReviewCount == 1 ?
                                    getResources().getString(R.string.REVIEW) :
                                    getResources().getString(R.string.REVIEWS)));
        }

        viewToSet = (TextView)findViewById(R.id.listing_details);
        if (viewToSet != null) {
            viewToSet.setText(listingInfo);
        }

        // bedrooms
        viewToSet = (TextView)findViewById(R.id.listing_bedrooms);
        if (viewToSet != null) {
            String bedRooms = String.format(Locale.getDefault(), "%s: %d", getString(R.string.BEDROOMS_AMN), listingData.details.bedrooms);
            viewToSet.setText(bedRooms);
        }

        // sleeps
        viewToSet = (TextView)findViewById(R.id.listing_accommodates);
        if (viewToSet != null) {
            String accommodates = String.format(Locale.getDefault(), "%s: %d", getString(R.string.SLEEPS_TEXT), listingData.details.getAccommodatesNum());
            viewToSet.setText(accommodates);
        }

        // minimum nights
        viewToSet = (TextView)findViewById(R.id.listing_minimum_nights);
        if (viewToSet != null) {
            // The plural resource picks the night word by count, so a minimum of 1 and a minimum
            // of 3 use different forms.
            int minNights = listingData.details.getMinNights();
            String minStayText = String.format(Locale.getDefault(), "%s: %s",
                    getString(R.string.MIN_STAY_AMN),
                    getResources().getQuantityString(R.plurals.PLURALS_NIGHT, minNights, minNights));
            viewToSet.setText(minStayText);
        }
    }

    private void displayCancellationPolicy() {
        if (listingData == null || listingData.cancellationPolicy == null) {
            return;
        }

        CancellationPolicyView cancellationPolicyView = (CancellationPolicyView)
                findViewById(R.id.section_cancellation_policy);
        if (cancellationPolicyView != null) {
            // The section's "more" action opens the full policy dialog built in
            // onClickShowMoreCancellationPolicy. The section stays hidden when the listing has no
            // policy.
            cancellationPolicyView.setContent(listingData, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickShowMoreCancellationPolicy(v);
                }
            });
            cancellationPolicyView.setVisibility(View.VISIBLE);
        }
    }

    private void displayUserInfo() {
        if (prebookingData != null) {
            TextView viewToSet = (TextView)findViewById(R.id.booking_phone_number);
            if (viewToSet != null) {
                viewToSet.setText(prebookingData.userPhoneNo);
            }

            bookingPhoneCountryCode.setText(prebookingData.userCountryCode);
        }

        // The phone fields are filled whenever prebooking data exists, but pricing needs both
        // dates. A saved price is shown instead of making another request.
        if (selectedCheckInDate == null || selectedCheckOutDate == null) {
            return;
        }

        if (pricing != null) {
            displayPricing(pricing);
        } else {
            pricingApiCall();
        }

    }

    private void displayPricing(Pricing pricing) {
        // Storing the argument, even null, keeps the pricing field in step with what is shown, for
        // later saving and analytics.
        this.pricing = pricing;
        if (pricing != null) {
            itineraryPriceView.update(pricing, false);
            itineraryPriceView.setVisibility(View.VISIBLE);
        } else {
            itineraryPriceView.setVisibility(View.GONE);
        }
    }

    private void showCalendarDialog() {
        // The calendar gets the current dates and the listing id, and reports back through
        // onCalendarChanged on this activity.
        DialogFragment calendarDialogFragment = CalendarDialogFragment.newBookingCalendarInstance(
                this, selectedCheckInDate, selectedCheckOutDate, listingData.listingId, this);
        calendarDialogFragment.show(getFragmentManager(), "fragment_calendar");
    }

    @Override
    public void onCalendarChanged(Date checkInDate, Date checkOutDate) {
        selectedCheckInDate = checkInDate;
        selectedCheckOutDate = checkOutDate;

        updateDateView();
        pricingApiCall();
    }

    private void updateDateView() {
        if (checkInTextView != null) {
            // Labels use the month-day-year display format, which is different from the formats
            // used in requests and saved state.
            String date = Utility.convertDateToString(selectedCheckInDate, getString(R.string.date_format_month_day_year));
            checkInTextView.setText(date);
        }

        if (checkOutTextView != null) {
            String date = Utility.convertDateToString(selectedCheckOutDate, getString(R.string.date_format_month_day_year));
            checkOutTextView.setText(date);
        }
    }

    private void handlePaymentFailure() {
        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackBookingFailureEvent(this);
        }
    }

    private void handlePaymentCancel() {
        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackBookingCancelEvent(this);
        }
    }

    private void handlePaymentSuccess() {
        // Same price fallback as showPaymentScreen: total 0 in the user's default currency when no
        // price was loaded.
        Float totalPrice = 0f;
        String currencyCode = UserCredentials.getInstance().getCurrency(getApplicationContext());
        if (pricing != null) {
            totalPrice = pricing.totalPrice;
            currencyCode = pricing.currency;
        }
        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            String countryCode = listingData != null ? listingData.countryCode : null;
            analytics.trackBookingSuccessEvent(this, orderId, listingID,
                    countryCode, reserveData.instantBookable,
                    selectedCheckInDate, selectedCheckOutDate, currencyCode, totalPrice);
            analytics.trackScreen(this, Analytics.ScreenType.BOOKING_SUCCESS, listingID);
        }

        // A local broadcast tells other screens in the app that a booking succeeded, before any
        // confirmation step.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(getString(R.string.broadcast_booking_success)));

        // Instant-bookable orders need a confirmation request before the final dialog; others only
        // show that the request was sent, with result 1 so the caller is asked to refresh.
        if (reserveData != null && reserveData.instantBookable) {
            bookingConfirmationCall();
        } else {
            showFinalMessageDialog(getString(R.string.RESERVATION_REQUEST_SENT_SUCCESS),
                    getString(R.string.RESERVATION_GUEST_MSG), R.drawable.confirmation_tick, 1);
        }
    }

    private void showFinalMessageDialog(String title, String description, int icon,
                                        int result) {
        HAActionResultDialogFragment.newInstance(title, description, icon,
                result).show(getFragmentManager(), "RESULT_DIALOG");
    }

    @Override
    public void onActionDialogDismiss(int resultCode) {
        // Result 1 returns RESULT_OK with a refresh flag; any other value, such as the 0 from the
        // error dialog, finishes without setting a result.
        if (resultCode == 1) {
            Intent refreshIntent = new Intent();
            refreshIntent.putExtra(getString(R.string.key_refresh), true);
            setResult(RESULT_OK, refreshIntent);
        }
        finish();
    }

    /**
     * Network Actions
     */
    private void reserveApiCall() {
        loadingView.showLoading(getString(R.string.LOADING_FORMAT));

        String url = getResources().getString(R.string.api_bookings_reserve);

        if (apiManager == null) {
            apiManager = ApiManager.getInstance();
        }

        // The flag is reset before params are built, so it reflects only this request.
        isCouponCodeAdded = false;
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_listingid), listingID);
        apiManager.setParam(getResources().getString(R.string.key_client_id),
                getResources().getString(R.string.value_client_id));
        apiManager.setParam(getString(R.string.key_userid),
                UserCredentials.getInstance().getUserId(this.getApplicationContext()));
        // The reserve request sends dates in the slash month/day/year format, unlike the pricing
        // request, which uses the format without separators.
        apiManager.setParam(getString(R.string.key_check_in),
                Utility.convertDateToString(selectedCheckInDate,
                        getString(R.string.date_format_month_day_year_with_slash)));
        apiManager.setParam(getString(R.string.key_check_out),
                Utility.convertDateToString(selectedCheckOutDate,
                        getString(R.string.date_format_month_day_year_with_slash)));
        apiManager.setParam(getString(R.string.key_guests), Integer.toString(selectedNoOfGuests));
        // Always sent as "1" with the instant booking supported key.
        apiManager.setParam(getString(R.string.key_instant_booking_supported),
                Integer.toString(1));

        // Same precedence as pricing: the intent code first, then the typed code unless the field
        // is locked. Either path marks the coupon as sent.
        if (StringUtils.isValid(promoCode)) {
            isCouponCodeAdded = true;
            apiManager.setParam(getString(R.string.key_promo_code), promoCode);
        } else if (!doNotEditPromoCode &&
                StringUtils.isValid(promoCodeEditText.getText().toString())) {
            isCouponCodeAdded = true;
            apiManager.setParam(getString(R.string.key_promo_code),
                    promoCodeEditText.getText().toString());
        }

        // The country code and phone are optional params, added only when their fields hold valid
        // text; onClickPayByCredit has already validated the phone.
        if (StringUtils.isValid(bookingPhoneCountryCode.getText().toString())) {
            apiManager.setParam(getString(R.string.key_user_country_code),
                    bookingPhoneCountryCode.getText().toString());
        }

        if (StringUtils.isValid(phoneNumberEditText.getText().toString())) {
            apiManager.setParam(getString(R.string.key_user_phone_no),
                    phoneNumberEditText.getText().toString());
        }

        apiManager.fetchData(onReserveApiCallSuccess(), onReserveApiCallFailure(),
                ReserveData.class, url, 1, true);
    }

    private Response.Listener<ReserveData> onReserveApiCallSuccess() {
        return new Response.Listener<ReserveData>() {

            @Override
            public void onResponse(ReserveData response) {
                Log.v(TAG, "ReserveApiCall status: " + response.status);

                if (!Utility.isShowing(BookListingActivity.this)) {
                    return;
                }

                // Cleared first, so a failed or invalid-coupon response leaves no order id from an
                // earlier attempt.
                orderId = null;

                if (!response.status) {
                    loadingView.hideLoading();
                    showModalAlert(null, response.message);
                    return;
                }

                if (response.guestPricing != null) {
                    displayPricing(response.guestPricing);
                }

                // Stops before ordering only when the user typed an editable code that was sent,
                // this is not a special offer, and the server reports it invalid; the field is
                // cleared so the next tap sends no coupon.
                if (!doNotEditPromoCode &&
                        !bookUsingSpecialOffer &&
                        StringUtils.isValid(promoCodeEditText.getText().toString()) &&
                        isCouponCodeAdded &&
                        !response.isCouponCodeValid) {
                    loadingView.hideLoading();
                    showModalAlert(null, response.couponCodeMessage);
                    // clear the invalid coupon code
                    promoCodeEditText.setText(null);
                    promoCodeEditText.clearFocus();

                    return;
                }

                // Only a created order moves on to payment; otherwise the server message is shown
                // and the user stays on the form.
                if (response.isOrderCreated) {
                    loadingView.hideLoading();
                    reserveData = response;
                    orderId = reserveData.orderId;
                    showPaymentScreen();
                } else {
                    loadingView.hideLoading();
                    showModalAlert(null, response.message);
                }
            }
        };
    }

    private Response.ErrorListener onReserveApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "ReserveAPICall Error - " + error.getMessage());

                if (!Utility.isShowing(BookListingActivity.this)) {
                    return;
                }

                loadingView.hideLoading();
                showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY),
                        new SnackBarActionListener() {
                            @Override
                            public void onSnackBarAction() {
                                dismissCurrentSnackBar();
                                reserveApiCall();
                            }
                        });
            }
        };
    }

    private void preBookingApiCall(final String listingID) {
        loadingView.showLoading(getString(R.string.LOADING_FORMAT));

        String url = getResources().getString(R.string.api_bookings_prebooking_info);

        if (apiManager == null) {
            apiManager = ApiManager.getInstance();
        }

        UserCredentials userCredentials = UserCredentials.getInstance();

        apiManager.clearParams();
        // Prebooking sends the user's authentication token as a header along with the listing and
        // client ids.
        apiManager.setAuthHeader(userCredentials.getAuthenticationToken(getApplicationContext()));
        apiManager.setParam(getResources().getString(R.string.key_listingid), listingID);
        apiManager.setParam(getResources().getString(R.string.key_client_id),
                getResources().getString(R.string.value_client_id));

        apiManager.fetchData(onPreBookingApiCallSuccess(), onPreBookingApiCallFailure(),
                PreBookingData.class, url, 1, true);
    }

    private Response.Listener<PreBookingData> onPreBookingApiCallSuccess() {
        return new Response.Listener<PreBookingData>() {

            @Override
            public void onResponse(PreBookingData response) {
                if (!Utility.isShowing(BookListingActivity.this)) {
                    return;
                }

                // A false status is shown as an inactive listing in the loading view, with no
                // retry.
                if (response.Status) {
                    Log.v(TAG, "Prebooking API - Country Codes: " + response.countryCodes.get(1).get(0));
                    prebookingData = response;

                    Analytics analytics = Analytics.getInstance();
                    if (analytics != null) {
                        analytics.trackScreen(BookListingActivity.this, Analytics.ScreenType.BOOK_LISTING, listingID);
                    }

                    showContents(true);

                    displayUserInfo();
                    loadingView.hideLoading();
                } else {
                    loadingView.showNetworkErrorMessage(getString(R.string.LISTING_INACTIVE), "", null, null);
                }
            }
        };
    }

    private Response.ErrorListener onPreBookingApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "PreBookingApi Error - " + error.getMessage());

                if (!Utility.isShowing(BookListingActivity.this)) {
                    return;
                }

                showContents(false);

                loadingView.hideLoading();

                // Loading is hidden first. A 404 then shows the inactive listing message and other
                // failures offer a retry that calls preBookingApiCall with the same id.
                if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                    loadingView.showNetworkErrorMessage(getString(R.string.LISTING_INACTIVE), "", null, null);
                } else {
                    showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY),
                            new SnackBarActionListener() {
                                @Override
                                public void onSnackBarAction() {
                                    dismissCurrentSnackBar();
                                    preBookingApiCall(listingID);
                                }
                            });
                }
            }
        };
    }

    private void pricingApiCall() {
        // Pricing needs an id, both dates and at least one guest. Otherwise the price section is
        // hidden and no request is made, so clearing a date also clears the shown price.
        if (!StringUtils.isValid(listingID) || selectedCheckInDate == null || selectedCheckOutDate == null ||
                selectedNoOfGuests < 1) {
            itineraryPriceView.setVisibility(View.GONE);
            return;
        }

        // Any pending retry snackbar from an earlier failure is dismissed before the new request.
        dismissCurrentSnackBar();
        isCouponCodeAdded = false;

        String url = getResources().getString(R.string.api_listing_pricing);

        // A local reference to the same singleton; the shared params are still cleared before use.
        ApiManager apiManager = ApiManager.getInstance();
        apiManager.clearParams();

        apiManager.setParam(getResources().getString(R.string.key_client_id),
                getResources().getString(R.string.value_client_id));
        apiManager.setParam(getString(R.string.key_listingid), listingID);
        apiManager.setParam(getString(R.string.key_guests), Integer.toString(selectedNoOfGuests));

        // Pricing dates use the format without separators, different from the reserve request
        // format.
        String param = Utility.convertDateToString(selectedCheckInDate,
                getString(R.string.date_format_year_month_day_without_separator));
        apiManager.setParam(getString(R.string.key_check_in), param);

        param = Utility.convertDateToString(selectedCheckOutDate,
                getString(R.string.date_format_year_month_day_without_separator));
        apiManager.setParam(getString(R.string.key_check_out), param);

        if (StringUtils.isValid(promoCode)) {
            isCouponCodeAdded = true;
            apiManager.setParam(getString(R.string.key_coupon_code), promoCode);
        } else if (!doNotEditPromoCode &&
                StringUtils.isValid(promoCodeEditText.getText().toString())) {
            isCouponCodeAdded = true;
            apiManager.setParam(getString(R.string.key_coupon_code),
                    promoCodeEditText.getText().toString());
        }

        apiManager.fetchData(onPricingApiCallSuccess(), onPricingApiCallFailure(),
                PricingResult.class, url, 0, true);
    }

    private Response.Listener<PricingResult> onPricingApiCallSuccess() {
        return new Response.Listener<PricingResult>() {

            @Override
            public void onResponse(PricingResult response) {
                Log.v("Conversation","Good");
                if (!Utility.isShowing(BookListingActivity.this)) {
                    return;
                }

                // An available listing shows the price. An invalid coupon that was sent is
                // reported and cleared, and the tip is refreshed, switching to the instant booking
                // info when the price response says so.
                if (response.available) {
                    displayPricing(response.pricing);

                    if (isCouponCodeAdded &&
                            !response.is_couponcode_valid) {
                        showModalAlert(null, response.couponcode_message);
                        // clear the invalid coupon code
                        promoCodeEditText.setText(null);
                        promoCodeEditText.clearFocus();
                    }

                    String tipMessage = Tips.getInstance().getTipForTag(BookListingActivity.this,
                            getString(R.string.key_tip_category_booking));

                    if (response.instant_bookable) {
                        tipMessage = getString(R.string.INSTANT_BOOKING_INFO);
                    }

                    if (StringUtils.isValid(tipMessage)) {
                        updateTipMessage(tipMessage);
                    }
                } else {
                    // An unavailable listing hides the price and shows the server message, or a
                    // generic unavailable alert when that message is null or empty.
                    displayPricing(null);
                    if (response.message != null && !response.message.isEmpty()) {
                        showModalAlert(null, response.message);
                    } else {
                        showModalAlert(getString(R.string.UNAVAILABLE), getString(R.string.MSG_LISTING_UNAVAILABLE));
                    }
                }
            }
        };
    }

    private Response.ErrorListener onPricingApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "PricingAPICall Error - " + error.getMessage());

                if (!Utility.isShowing(BookListingActivity.this)) {
                    return;
                }

                // A network failure hides the price and offers a retry that repeats the whole
                // pricing request with the current inputs.
                displayPricing(null);
                showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY),
                        new SnackBarActionListener() {
                            @Override
                            public void onSnackBarAction() {
                                dismissCurrentSnackBar();
                                pricingApiCall();
                            }
                        });
            }
        };
    }

    private void bookingConfirmationCall() {
        loadingView.showLoading(getString(R.string.LOADING_FORMAT));

        // Confirmation needs the order id from the reserve call. Without it, the error dialog
        // appears at once and no request is made.
        if (StringUtils.isValid(orderId)) {
            String url = getResources().getString(R.string.api_confirm_reservation);

            if (apiManager == null) {
                apiManager = ApiManager.getInstance();
            }

            apiManager.clearParams();
            UserCredentials userCredentials = UserCredentials.getInstance();
            apiManager.setParam(getResources().getString(R.string.key_client_id),
                    getResources().getString(R.string.value_client_id));
            apiManager.setParam(getResources().getString(R.string.key_order_id), orderId);
            apiManager.setAuthHeader(userCredentials.getAuthenticationToken(getApplicationContext()));

            apiManager.fetchData(onBookingConfirmationSuccess(), onBookingConfirmationFailure(),
                    ReservationStatus.class, url, 1);
        } else {
            loadingView.hideLoading();
            showBookingConfirmationErrorDialog();
        }
    }

    private Response.Listener<ReservationStatus> onBookingConfirmationSuccess() {
        return new Response.Listener<ReservationStatus>() {
            @Override
            public void onResponse(ReservationStatus response) {
                if (!Utility.isShowing(BookListingActivity.this)) {
                    return;
                }

                loadingView.hideLoading();
                if (response.reservationAccepted) {
                    // After an accepted instant booking, cached API responses are cleared before
                    // the success dialog, whose result 1 asks the caller to refresh.
                    apiManager.clearCache();
                    showFinalMessageDialog(getString(R.string.INSTANT_BOOKING_SUCCESS_MSG),
                            null, R.drawable.confirmation_tick, 1);
                } else {
                    showBookingConfirmationErrorDialog();
                }

            }
        };
    }

    private Response.ErrorListener onBookingConfirmationFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!Utility.isShowing(BookListingActivity.this)) {
                    return;
                }

                loadingView.hideLoading();
                showBookingConfirmationErrorDialog();
            }
        };
    }

    private void showBookingConfirmationErrorDialog() {
        String title = getString(R.string.INSTANT_BOOKING_ERROR_MSG);
        String subTitle1 = getString(R.string.INSTANT_BOOKING_INVESTIGATING_MSG);
        // The contact line is filled with the support email and the order id; orderId may be null
        // when no order was created.
        String subtitle2 = String.format(Locale.getDefault(),
                getString(R.string.INSTANT_BOOKING_CONTACT_MSG),
                getString(R.string.support_email), orderId);

        String message = String.format(Locale.getDefault(), "%s\n\n%s", subTitle1, subtitle2);

        // Result 0 makes onActionDialogDismiss finish without the refresh result.
        showFinalMessageDialog(title, message, R.drawable.decline_cross, 0);
    }

    /**
     *  Clear Edit Text Listener
     */
    @Override
    public void onTextChanged(EditText editText, String text) {
    }

    @Override
    public void didClearText() {
        // Clearing the promo field reprices without a coupon (unless an intent code exists), so
        // the shown price drops any discount from the removed code.
        pricingApiCall();
    }
}
