/*
 * Lets a guest send an inquiry about one listing to its host. onCreate reads the listing, guest
 * count and stay dates from the start intent, fills the listing summary, and prefills the message
 * box from a stored host message. If the user is not logged in, a login fragment covers the form
 * until an event-bus broadcast reports a successful login; begin/end broadcasts in between block
 * Back and Up. The user can change dates in a calendar dialog and guests in a popup. Sending
 * validates the form, posts the request through ApiManager, and on success broadcasts, logs
 * analytics, returns RESULT_OK and may save the message; on failure it offers a retry snackbar.
 */
package com.obravan.main.booking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.database.DatabaseReference;
import com.obravan.analytics.Analytics;
import com.obravan.events.HAEventBus;
import com.obravan.firebase.HAFirebaseRunnable;
import com.obravan.firebase.fir_models.HostMessage;
import com.obravan.firebase.models.HostMessageData;
import com.obravan.main.R;
import com.obravan.main.calender.CalendarDialog;
import com.obravan.main.calender.CalendarDialogFragment;
import com.obravan.main.common.HAActivity;
import com.obravan.main.login.LoginFragment;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.ListingData;
import com.obravan.models.api.ResponseHolder;
import com.obravan.utility.KeyboardObserver;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingView;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The activity is its own calendar listener, receiving the chosen dates in onCalendarChanged. It
 * is also the keyboard listener, using the open and closed callbacks to track isKeyboardOpen and
 * to scroll the message field into view.
 */
public class ContactHostActivity extends HAActivity implements CalendarDialog.OnCalendarChangeListener,
        KeyboardObserver.SoftKeyboardStateListener {

    /**
     * Messages shorter than this many characters are rejected before any request is made; the same
     * number is substituted into the constraint alert text.
     */
    private static final int MIN_CONTACT_HOST_CHARACTERS = 10;

    private static final String CONTACT_HOST_EVENT_NAME = "Contact Host Form Submit";

    private static final String SCREEN_NAME = "Contact Host Form";

    private TextView checkInTextView, checkOutTextView;

    private TextView guestsTextView;

    private EditText contactHostMessageView;

    private CheckBox contactHostMessageCheckBox;

    /**
     * Either date may stay null when the intent lacks it; sending is refused until both are set,
     * and displayDates shows an empty string for a null date.
     */
    private Date selectedCheckInDate, selectedCheckOutDate;

    LoadingView loadingView;

    /**
     * Always counts from 1: the intent default is 1, and the picker maps list position p to p + 1.
     */
    private int selectedNoOfGuests;

    private ListingData listingData;

    /**
     * Built lazily on the first guest-picker tap and reused afterwards, so its items and width
     * come from the listing and anchor at that first tap.
     */
    private ListPopupWindow guestPickerPopupWindow;

    private CalendarDialog calendarDialog;

    /**
     * False only between the login-begin and login-end broadcasts (or until login succeeds); while
     * false, Back is swallowed and Up does not finish the activity.
     */
    private boolean allowBackAndHomeButtonPress;

    ApiManager apiManager;

    UserCredentials user;

    /**
     * Updated only by the keyboard observer callbacks; read before calling hideSoftKeyBoard so the
     * keyboard is hidden only when it is actually open.
     */
    private boolean isKeyboardOpen;

    private KeyboardObserver keyboardObserver;

    private ScrollView scrollView;

    private static final String LOGIN_FRAGMENT_TAG = "LOGIN_FRAGMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_host);

        isKeyboardOpen = false;

        // The observer watches the scroll view, and this activity subscribes as its listener;
        // onDestroy removes the subscription.
        scrollView = (ScrollView) findViewById(R.id.contactScrollView);
        keyboardObserver = new KeyboardObserver(scrollView);
        keyboardObserver.addSoftKeyboardStateListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        allowBackAndHomeButtonPress = true;

        checkInTextView = (TextView) findViewById(R.id.contact_host_check_in);
        checkOutTextView = (TextView) findViewById(R.id.contact_host_check_out);

        loadingView = (LoadingView) findViewById(R.id.contact_host_loading_view);

        // Preset before the intent is read so the guest label has a count even when there is no
        // start intent.
        selectedNoOfGuests = 1;
        Intent startIntent = getIntent();
        if (startIntent != null) {

            // Get the listing
            listingData = (ListingData) startIntent.getParcelableExtra(getString(R.string.key_listing));

            // Get Number of Guests

            selectedNoOfGuests = startIntent.getIntExtra(
                    getString(R.string.key_guests), 1);

            // Get check-in time

            String checkInTimeStr = startIntent
                    .getStringExtra(getString(R.string.key_checkin_date));
            // A missing extra leaves the date null, so the field shows blank and the user must
            // pick dates in the calendar before sending.
            if (checkInTimeStr != null) {
                selectedCheckInDate = Utility.convertStringToDate(checkInTimeStr,
                        getString(R.string.date_format_month_day_year_with_slash));

            }

            // Get check-out time

            String checkOutTimeStr = startIntent
                    .getStringExtra(getString(R.string.key_checkout_date));
            if (checkOutTimeStr != null) {
                selectedCheckOutDate = Utility.convertStringToDate(checkOutTimeStr,
                        getString(R.string.date_format_month_day_year_with_slash));
            }

            // Both display calls sit inside the intent branch, so with no start intent the date
            // fields and listing summary are not filled here.
            displayDates();

            renderScreen();
        }

        // The default value is 1

        guestsTextView = (TextView) findViewById(R.id.contact_host_guests);
        // The plural form is chosen from the count, and the count is also passed as the format
        // argument, so 3 gives the "other" guest form with 3 substituted.
        guestsTextView.setText(getResources().getQuantityString(R.plurals.PLURALS_GUEST,
                selectedNoOfGuests, selectedNoOfGuests));

        // User Message's CheckBox
        contactHostMessageCheckBox = (CheckBox)findViewById(R.id.contact_host_message_checkbox);

        contactHostMessageView = (EditText)findViewById(R.id.contact_host_message);

        user = UserCredentials.getInstance();

        // A logged-out user gets the login fragment placed in login_container and a sign-in title.
        // Screen tracking is then deferred to onEventUserLogIn, so the contact-host screen is
        // recorded only once the form is usable.
        if(!user.isLoggedIn(getApplicationContext())) {

            FragmentManager fm = getSupportFragmentManager();

            String title = getString(R.string.NAVIGATION_DRAWER_SIGN_IN_OR_SIGN_UP);

            Fragment loginFragment = LoginFragment.newInstance();

            ((LoginFragment) loginFragment).handleKeyboardAdjust = false;

            // The fragment is tagged so onActivityResult and onEventUserLogIn can look it up later
            // to forward results or remove it.
            fm.beginTransaction().replace(R.id.login_container, loginFragment, LOGIN_FRAGMENT_TAG).commit();

            setTitle(title);
        }
        else {
            Analytics analytics = Analytics.getInstance();
            if (analytics != null && listingData != null) {
                analytics.trackScreen(this, Analytics.ScreenType.CONTACT_HOST, listingData.listingId);
            }
        }

        // Make whole text view clickable
        TextView userMessageCheckBoxLabel = (TextView)findViewById(R.id.contact_host_message_checkbox_label);
        // Tapping the label toggles the checkbox, so the whole caption acts as a hit target, not
        // only the box.
        if(userMessageCheckBoxLabel != null) {
            userMessageCheckBoxLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    contactHostMessageCheckBox.toggle();
                }
            });
        }

        View contentView = findViewById(R.id.contact_host_content);
        // Tapping blank form content dismisses the keyboard, guarded by isKeyboardOpen so the hide
        // call is skipped when it is already closed.
        if(contentView != null) {
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(isKeyboardOpen) {
                        SystemUtil.hideSoftKeyBoard(ContactHostActivity.this);
                    }
                }
            });
        }

        // Prefills the message box asynchronously; if the user types before the callback arrives,
        // that text is replaced by the stored content.
        loadHostMessage();

        // Registers the three login receivers under their event ids; onDestroy unregisters the
        // same map so nothing outlives the activity.
        HAEventBus.getInstance().registerListeners(this, eventReceivers);
    }

    /**
     * Asks HostMessage for the stored message with a null first argument. A non-null callback
     * object is cast to HostMessageData and its content put in the message box; a null object
     * leaves the box as it was.
     */
    private void loadHostMessage() {
        HostMessage.getMessage(null, new HAFirebaseRunnable() {
            @Override
            public void run(DatabaseReference reference, Object object) {
                if(object != null) {
                    HostMessageData messageData = (HostMessageData) object;
                    contactHostMessageView.setText(messageData.content);
                }
            }
        });
    }

    /**
     * The keyboard listener and event receivers are detached before super.onDestroy so no callback
     * reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if(keyboardObserver != null) {
            keyboardObserver.removeSoftKeyboardStateListener(ContactHostActivity.this);
        }
        HAEventBus.getInstance().unregisterListeners(this, eventReceivers);
        super.onDestroy();
    }

    @Override
    protected boolean setTranslucentStatusBar() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored entirely while a login request is in progress.
        if(allowBackAndHomeButtonPress) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if(item.getItemId() == android.R.id.home) {
            // Up finishes the activity only when navigation is allowed; super is still called
            // either way and its result returned.
            if(allowBackAndHomeButtonPress) {
                this.finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Results delivered to the activity are passed on to the login fragment, found by its tag, so
     * it can complete flows it started; nothing is forwarded once the fragment has been removed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        FragmentManager fm = getSupportFragmentManager();
        Fragment loginFragment =
                fm.findFragmentByTag(LOGIN_FRAGMENT_TAG);

        if(loginFragment != null) {
            loginFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeight) {
        adjustFrameForKeyboardOpen(keyboardHeight);
    }

    @Override
    public void onSoftKeyboardResized(int keyboardHeight) {

    }

    @Override
    public void onSoftKeyboardClosed() {
        adjustFrameForKeyboardClose();
    }

    /**
     * Marks the keyboard open and, if the message field has focus, scrolls so the field's top sits
     * 20 pixels below the viewport top. If its top is at 500, the scroll goes to y 480. Posting to
     * a Handler defers the scroll until after the current layout pass triggered by the keyboard.
     */
    private void adjustFrameForKeyboardOpen(int keyboardHeight) {
        isKeyboardOpen = true;
        if(contactHostMessageView != null) {
            if(contactHostMessageView.hasFocus() == true) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, contactHostMessageView.getTop() - 20);
                    }
                });
            }
        }
    }

    private void adjustFrameForKeyboardClose() {
        isKeyboardOpen = false;
    }

    /**
     * These three receivers are declared before eventReceivers on purpose. Java runs field
     * initializers in textual order, so the map stores non-null receivers; placing the map above
     * them would store nulls.
     */
    private BroadcastReceiver eventUserLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onEventUserLogIn();
        }
    };

    private BroadcastReceiver eventLoginProcessBeginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onEventLogInBegin();
        }
    };

    private BroadcastReceiver eventLoginProcessEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onEventLogInEnd();
        }
    };

    private void onEventLogInBegin() {
        allowBackAndHomeButtonPress = false;
    }

    private void onEventLogInEnd() {
        allowBackAndHomeButtonPress = true;
    }

    /**
     * Re-enables navigation and, if the login fragment is still present, removes it with a close
     * transition. It then restores the contact-host title and records the screen view that
     * onCreate skipped for logged-out users.
     */
    private void onEventUserLogIn() {

        allowBackAndHomeButtonPress = true;

        FragmentManager fm = getSupportFragmentManager();
        Fragment loginFragment = fm.findFragmentByTag(LOGIN_FRAGMENT_TAG);
        if(loginFragment != null) {
            fm.beginTransaction().remove(loginFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
            setTitle(StringUtils.toCapitalCase(getString(R.string.CONTACT_HOST)));
            Analytics analytics = Analytics.getInstance();
            if (analytics != null && listingData != null) {
                analytics.trackScreen(this, Analytics.ScreenType.CONTACT_HOST, listingData.listingId);
            }
        }
    }

    // Event bus ids: 2 = user logged in, 0 = login process began, 1 = login process ended
    private HashMap<Integer, BroadcastReceiver> eventReceivers = new HashMap<Integer, BroadcastReceiver>() {{
        put(2, eventUserLoginReceiver);
        put(0, eventLoginProcessBeginReceiver);
        put(1, eventLoginProcessEndReceiver);
    }};

    public void onClickCheckInOutTime(View view) {
        showCalendarDialog();
    }

    /**
     * Needs the listing id to open the booking calendar, so it does nothing without listing data.
     * The current dates are passed in, and the new selection returns through onCalendarChanged.
     */
    private void showCalendarDialog() {

        if (listingData == null) {
            return;
        }

        CalendarDialogFragment.newBookingCalendarInstance(this,
                selectedCheckInDate, selectedCheckOutDate, listingData.listingId, (CalendarDialog.OnCalendarChangeListener) this)
                .show(getFragmentManager(), "fragment_calendar");
    }

    /**
     * Stores both dates as given, including nulls, and refreshes the two date labels.
     */
    @Override
    public void onCalendarChanged(Date checkInDate, Date checkOutDate) {
        selectedCheckInDate = checkInDate;
        selectedCheckOutDate = checkOutDate;
        displayDates();
    }

    /**
     * Shows a list with one entry per guest count the listing accommodates. For a listing that
     * sleeps 4 the labels are for 1 to 4 guests; tapping position 2 sets 3 guests. Without listing
     * data the tap is ignored.
     */
    public void onClickChooseGuests(final View view) {
        if (listingData == null) {
            return;
        }

        if (guestPickerPopupWindow == null) {
            guestPickerPopupWindow = new ListPopupWindow(this);

            int accommodatesNum = listingData.details.getAccommodatesNum();

            String[] performerNames = new String[accommodatesNum];
            for (int i = 0; i < accommodatesNum; i++) {
                performerNames[i] = getResources().getQuantityString(R.plurals.PLURALS_GUEST, i + 1, i + 1);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.navigation_item_profile_spinner, performerNames);

            guestPickerPopupWindow.setAdapter(adapter);
            // The width is taken from the anchor view at creation time and is not updated on later
            // taps.
            guestPickerPopupWindow.setWidth(view.getWidth());
            guestPickerPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            guestPickerPopupWindow.setModal(true);
            guestPickerPopupWindow
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> l, View v, int position,
                                                long id) {
                            // The count and label change together only when the label view exists,
                            // and the popup closes only in that case as well.
                            if (guestsTextView != null) {
                                selectedNoOfGuests = position + 1;
                                guestsTextView.setText(getResources().getQuantityString(
                                        R.plurals.PLURALS_GUEST, selectedNoOfGuests,
                                        selectedNoOfGuests));

                                guestPickerPopupWindow.dismiss();
                            }

                        }
                    });

        }

        // Re-anchored on every tap, since the popup is reused but the tapped view may differ.
        guestPickerPopupWindow.setAnchorView(view);
        guestPickerPopupWindow.show();
    }

    private void renderScreen() {
        displayListingDetails();
    }

    /**
     * Formats each non-null date as an abbreviated month, two-digit day and four-digit year; a
     * null date clears its label.
     */
    private void displayDates() {

        if (checkInTextView != null && selectedCheckInDate != null) {
            String checkInDateStr = Utility.convertDateToString(selectedCheckInDate,
                    "MMM dd, yyyy");
            checkInTextView.setText(checkInDateStr);
        } else {
            checkInTextView.setText("");
        }

        if (checkOutTextView != null && selectedCheckOutDate != null) {
            String checkOutDateStr = Utility.convertDateToString(selectedCheckOutDate,
                    "MMM dd, yyyy");
            checkOutTextView.setText(checkOutDateStr);
        } else {
            checkOutTextView.setText("");
        }
    }

    /**
     * Fills the listing card from listingData: image, title, room type with review count,
     * bedrooms, sleeps and minimum stay. Each view is null-checked, so a layout without one of
     * them skips only that line.
     */
    private void displayListingDetails() {
        if (listingData == null) {
            return;
        }

        SimpleDraweeView listingImageView = (SimpleDraweeView) findViewById(R.id.contact_host_listing_image);
        if (listingImageView != null) {
            listingImageView.setImageURI(Uri.parse(listingData.coverImage));
        }

        TextView listingTitleTextView = (TextView) findViewById(R.id.contact_host_listing_title);
        if (listingTitleTextView != null) {
            listingTitleTextView.setText(listingData.listingTitle);
        }

        TextView listingDetailsTextView = (TextView) findViewById(R.id.contact_host_listing_details);
        if (listingDetailsTextView != null) {
            // With reviews, shows room type, a bullet and the count, using the singular label only
            // when the count is 1; with zero reviews only the room type is shown.
            if (listingData.totalReviewCount > 0) {
                listingDetailsTextView.setText(String.format(Locale.getDefault(), "%s \u2022  %d %s",
                        StringUtils.toCapitalCase(listingData.details.getRoomTypeDisplay()),
                        listingData.totalReviewCount,
                        StringUtils.toCapitalCase((listingData.totalReviewCount == 1) ?
                                getResources().getString(R.string.REVIEW) :
                                getResources().getString(R.string.REVIEWS))));
            } else {
                listingDetailsTextView.setText(StringUtils.toCapitalCase(listingData.details.getRoomTypeDisplay()));
            }
        }

        TextView listingBedroomsTextView = (TextView) findViewById(R.id.contact_host_listing_bedrooms);
        if (listingBedroomsTextView != null) {
            listingBedroomsTextView.setText(String.format(Locale.getDefault(), "%s: %d",
                    StringUtils.toCapitalCase(getString(R.string.BEDROOMS_AMN)), listingData.details.bedrooms));
        }

        TextView listingAccommodatesTextView = (TextView) findViewById(R.id.contact_host_listing_accommodates);
        if (listingAccommodatesTextView != null) {
            listingAccommodatesTextView.setText(String.format(Locale.getDefault(), "%s: %d",
                    StringUtils.toCapitalCase(getString(R.string.SLEEPS_TEXT)), listingData.details.getAccommodatesNum()));
        }

        TextView listingMinNightStayTextView = (TextView) findViewById(R.id.contact_host_listing_minimum_nights);
        if (listingMinNightStayTextView != null) {
            int nights = listingData.details.getMinNights();
            // The plural form for nights follows the count, and the result is sentence-cased
            // before being appended after the minimum-stay label.
            String nightsStr = this.getResources().getQuantityString(R.plurals.PLURALS_NIGHT, nights, nights);
            listingMinNightStayTextView.setText(String.format(Locale.getDefault(), "%s: %s",
                    StringUtils.toCapitalCase(getString(R.string.MIN_STAY_AMN)),
                    StringUtils.toSentenceCase(nightsStr)));
        }
    }

    /**
     * Sends a user indicated response about his/her interest in a listing.
     */
    public void onClickSendContactHostMessage(View view) {

        // Runs for the send button and, with a null view, for the network-error retry; the view is
        // never read, so both paths behave the same. Checks run in order: no listing, messaging
        // oneself, missing dates, empty message, too-short message. The first failing check alerts
        // and stops.
        if(isKeyboardOpen) {
            SystemUtil.hideSoftKeyBoard(ContactHostActivity.this);
        }

        // Without listing data there is no listing to contact, so the tap does nothing.
        if (listingData == null) {
            return;
        }

        // Self Message Validation
        if (listingData.host.uniqueId.equals(user.getUserId(getApplicationContext()))) {
            showModalAlert(null, getString(R.string.MSG_TO_SELF_NOT_ALLOWED));
            return;
        }

        // Basic validations for date selection
        if(selectedCheckInDate == null || selectedCheckOutDate == null) {
            showModalAlert(null, getString(R.string.MSG_SELECT_DATE));
            return;
        }

        // Check for validity of user's message
        String userMessage = "";

        EditText editText = (EditText) findViewById(R.id.contact_host_message);
        if (editText != null) {
            userMessage = editText.getText().toString();
            // The length test counts the raw text, spaces included, so a 9-character message is
            // rejected and one of 10 passes. If the message view is missing, userMessage stays
            // empty and is sent as is.
            if (StringUtils.isValid(userMessage) == false) {
                showModalAlert(null, getString(R.string.MSG_ENTER_TEXT));
                return;
            }
            else if(userMessage.length() < MIN_CONTACT_HOST_CHARACTERS) {
                showModalAlert(null, String.format(Locale.getDefault(),
                        getString(R.string.CONTACT_HOST_MSG_CONSTRAINT), MIN_CONTACT_HOST_CHARACTERS));
                return;
            }
        }

        // Reqd params --
        String listingId = listingData.listingId;

        String userId = user.getUserId(getApplicationContext());

        // Dates are sent in the same slash format the start intent used, not the display format.
        String checkInDateStr = Utility.convertDateToString(selectedCheckInDate,
                getString(R.string.date_format_month_day_year_with_slash));

        String checkOutDateStr = Utility.convertDateToString(selectedCheckOutDate,
                getString(R.string.date_format_month_day_year_with_slash));

        String noOfGuestsStr = String.valueOf(selectedNoOfGuests);

        // Defaults to true, so the request asks the server to save the message when the checkbox
        // view is missing.
        boolean saveMessage = true;

        CheckBox checkBox = (CheckBox)findViewById(R.id.contact_host_message_checkbox);
        if(checkBox != null) {
            saveMessage = checkBox.isChecked();
        }

        contactHostCall(listingId, userId, checkInDateStr, checkOutDateStr,
                noOfGuestsStr, userMessage, saveMessage);
    }

    /**
     * Shows a non-blocking sending indicator, then fills the shared ApiManager with the request
     * fields and auth header and fires the request. The success and failure listeners created
     * below handle the reply.
     */
    private void contactHostCall(final String listingId, final String userId, final String selectedCheckInDateStr,
                                 final String selectedCheckOutDateStr, final String noOfGuestsStr,
                                 final String userMessage, final boolean saveMessage) {

        // Dismiss the snack bar
        dismissCurrentSnackBar();

        loadingView.showLoadingAsToast(getString(R.string.SENDING_TEXT), false);

        String apiPath = getResources().getString(R.string.api_contact_host);

        if (apiManager == null) {
            apiManager = ApiManager.getInstance();
        }

        // Params are cleared first so values left on the same ApiManager instance by another
        // request are not sent along with this one.
        apiManager.clearParams();

        apiManager.setParam(getResources().getString(R.string.key_client_id),
                getResources().getString(R.string.value_client_id));

        apiManager.setParam(getResources().getString(R.string.key_listingid), listingId);

        apiManager.setParam(getResources().getString(R.string.key_userid), userId);

        apiManager.setParam(getResources().getString(R.string.key_check_in), selectedCheckInDateStr);

        apiManager.setParam(getResources().getString(R.string.key_check_out), selectedCheckOutDateStr);

        // Pass in pre-selected number of guests
        apiManager.setParam(getResources().getString(R.string.key_guests), noOfGuestsStr);

        // Pass in user input message
        apiManager.setParam(getResources().getString(R.string.key_message), userMessage);

        // Indicate if the user's message is to be saved
        apiManager.setParam(getResources().getString(R.string.key_save_message), saveMessage ? "yes" : "no");

        // Add Auth header
        String authenticationToken = UserCredentials.getInstance().getAuthenticationToken(getApplicationContext());
        apiManager.setAuthHeader(authenticationToken);

        apiManager.fetchData(onContactHostApiSuccess(), onContactHostApiFailure(),
                ResponseHolder.class, apiPath,
                1);
    }


    /**
     * Returns the listener for a completed request. If Utility.isShowing reports the activity
     * gone, it does nothing. A true delivery status triggers the inquiry-sent broadcast,
     * analytics, RESULT_OK and finish; otherwise the server's message is shown as an alert.
     */
    private Response.Listener<ResponseHolder> onContactHostApiSuccess() {

        return new Response.Listener<ResponseHolder>() {

            @Override
            public void onResponse(ResponseHolder response) {

                if(!Utility.isShowing(ContactHostActivity.this)) {
                    return;
                }

                // Hide the loading view
                loadingView.hideLoading();

                if (response.messageDeliveryStatus == true) {

                    // Post notification
                    LocalBroadcastManager.getInstance(ContactHostActivity.this)
                            .sendBroadcast(new Intent(getString(R.string.broadcast_inquiry_sent)));

                    Analytics analytics = Analytics.getInstance();
                    if (analytics != null) {

                        String listingId = null;
                        if (listingData != null) {
                            listingId = listingData.listingId;
                        }

                        // The user's currency is only a fallback; it is replaced by the listing's
                        // price currency whenever price data exists.
                        String currencyCode = UserCredentials.getInstance()
                                .getCurrency(getApplicationContext());

                        String countryCode = null;
                        Float finalNightlyPriceValue = null;
                        boolean instantBookable = false;
                        if (listingData != null) {
                            countryCode = listingData.countryCode;

                            if (listingData.price != null) {
                                Float regularNightlyPrice = listingData.price.regularNightlyPrice;
                                // The discounted price is reported only when the listing has a
                                // positive total discount. With a regular price of 120, a
                                // discounted price of 100 and a discount of 20, the value is 100;
                                // with a discount of 0 it is 120.
                                finalNightlyPriceValue = (listingData.price.totalDiscount > 0) ?
                                        Float.valueOf(listingData.price.discountedNightlyPrice) :
                                        regularNightlyPrice;
                                currencyCode = listingData.price.currency;
                            }
                            instantBookable = listingData.instantBookable;
                        }

                        analytics.trackContactHostEvent(ContactHostActivity.this,
                                listingId, countryCode, instantBookable,
                                selectedCheckInDate, selectedCheckOutDate,
                                currencyCode, finalNightlyPriceValue);
                    }

                    // Finish the current activity
                    Intent intent = new Intent();
                    // The boolean extra under the message key tells the caller an inquiry went
                    // through, alongside RESULT_OK.
                    intent.putExtra(getString(R.string.key_message), true);
                    setResult(RESULT_OK, intent);
                    ContactHostActivity.this.finish();

                    // Save the Guest's message
                    if (contactHostMessageCheckBox.isChecked()) {
                        HostMessage.save(null,
                                contactHostMessageView.getText().toString().trim(),
                                selectedCheckInDate, selectedCheckOutDate, selectedNoOfGuests);
                    }
                } else {
                    // Alert is displayed to the user using the string from server
                    showModalAlert(null, response.message);
                }
            }
        };
    }

    /**
     * Logs the error, then, if the activity is still showing, hides the indicator and shows a
     * network-error snackbar on root_layout. Its retry action re-runs the whole send path,
     * including validation, with the current form values.
     */
    private Response.ErrorListener onContactHostApiFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e("Contact host", error.toString());

                if(!Utility.isShowing(ContactHostActivity.this)) {
                    return;
                }

                // Hide the loading view
                loadingView.hideLoading();

                showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY),
                        new HAActivity.SnackBarActionListener() {
                            @Override
                            public void onSnackBarAction() {
                                onClickSendContactHostMessage(null);
                            }
                        });
            }
        };
    }
}
