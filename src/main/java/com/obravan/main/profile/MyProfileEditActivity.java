/*
 * Lets a logged-in user edit their profile description and their phone number with its country
 * dialling code. onCreate reads the current values from the launching intent and starts a GET for
 * the country-code list. Only a non-null response to that call stores the list, fills the phone
 * fields through renderScreen and reveals the form; a failure or a null response hides the form
 * and offers a retry. The code picker dialog is built from the stored list on the first tap.
 * Saving validates the fields, then POSTs them with the user's auth token; success returns
 * RESULT_OK to the caller and closes the screen.
 */
package com.obravan.main.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.obravan.analytics.Analytics;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.PreBookingData;
import com.obravan.models.api.ResponseHolder;
import com.obravan.utility.KeyboardObserver;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;
import com.obravan.views.CountryCodePickerDialog;
import com.obravan.views.LoadingView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Registered with its own KeyboardObserver, so keyboard open, close and resize events reach the
 * three callbacks below.
 */
public class MyProfileEditActivity extends HAActivity implements KeyboardObserver.SoftKeyboardStateListener {
    private final static String TAG = "PROFILE_EDIT";

    @Override
    protected boolean setTranslucentStatusBar() {
        return false;
    }

    TextView phoneCountryCodeView;

    EditText phoneNumberEditView;

    TextView phoneCountrySelector;

    EditText descriptionEditText;

    /**
     * These three hold the intent values at first and are overwritten with the form text on every
     * submit; renderScreen rewrites userCountryCode into "+"-prefixed form.
     */
    String userPhoneNumber;
    String userCountryCode;
    String userProfileDescription;

    LoadingView loadingView;

    /**
     * Null until the country-code call succeeds; each entry is a list whose index 0 is a display
     * name such as "France (+33)" and index 1 is the code text compared against userCountryCode.
     */
    PreBookingData countryCodesData;
    /**
     * Created on the first tap after the codes have loaded, then reused for every later tap.
     */
    CountryCodePickerDialog countryCodeDialog;


    private ScrollView scrollView;
    private KeyboardObserver keyboardObserver;
    /**
     * Set by the keyboard callbacks; hideKeyboardIfOpen only asks the system to hide the keyboard
     * while this is true.
     */
    private boolean isKeyboardOpen;
    /**
     * Fetched lazily from its singleton; because it is shared, each request clears its params
     * before setting its own.
     */
    ApiManager apiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile_edit);

        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackScreen(this, Analytics.ScreenType.MY_PROFILE_EDIT);
        }

        scrollView = (ScrollView) findViewById(R.id.profileScrollView);

        // The observer watches the scroll view for keyboard-driven size changes; the listener is
        // removed again in onDestroy.
        keyboardObserver = new KeyboardObserver(scrollView);
        keyboardObserver.addSoftKeyboardStateListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(StringUtils.toCapitalCase(getString(R.string.EDIT_DETAILS)));
        }

        TextView phoneSectionTitle = (TextView) findViewById(R.id.edit_section_phone_number);
        if (phoneSectionTitle != null) {
            phoneSectionTitle.setText(StringUtils.toSentenceCase(getString(R.string.PHONE_NUMBER)));
        }

        phoneCountryCodeView = (TextView)findViewById(R.id.profile_phone_country_code);
        phoneNumberEditView = (EditText)findViewById(R.id.profile_phone);
        phoneCountrySelector = (TextView)findViewById(R.id.profile_country);
        descriptionEditText = (EditText)findViewById(R.id.profile_description_text);

        // Tapping empty space in the form dismisses the keyboard.
        View profileContentView = findViewById(R.id.profile_content);
        if (profileContentView != null) {
            profileContentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboardIfOpen();
                }
            });
        }

        // Phone and code are only stored here; they are written into their views by renderScreen
        // once the country codes arrive, while a non-empty description is shown at once.
        Intent intent = getIntent();
        if (intent != null) {
            userProfileDescription = intent.getStringExtra(getString(R.string.key_profile_description));
            userPhoneNumber = intent.getStringExtra(getString(R.string.key_profile_phone));
            userCountryCode = intent.getStringExtra(getString(R.string.key_user_country_code));

            if (userProfileDescription != null && userProfileDescription.length() > 0) {
                descriptionEditText.setText(userProfileDescription);
            }
        }

        loadingView = (LoadingView)findViewById(R.id.edit_profile_loading_view);
        // The form stays hidden or shown depending on this call's callbacks, which decide through
        // showContents.
        countryCodesApiCall();
    }

    @Override
    protected void onDestroy() {
        // Detaching here stops the observer from calling back into a destroyed activity.
        if (keyboardObserver != null) {
            keyboardObserver.removeSoftKeyboardStateListener(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes without setResult, so the caller receives the default RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        adjustFrameForKeyboardOpen(keyboardHeightInPx);
    }

    @Override
    public void onSoftKeyboardClosed() {
        adjustFrameForKeyboardClose();
    }

    /**
     * A resize is handled like a fresh open, so the description label is scrolled back into view.
     */
    @Override
    public void onSoftKeyboardResized(int emptySpaceHeightInPx) {
        adjustFrameForKeyboardOpen(emptySpaceHeightInPx);
    }

    /**
     * Before the country codes load, countryCodesData is null, no dialog exists and the tap does
     * nothing. A selection writes the code into the code view and the name, without its bracketed
     * suffix, into the country view.
     */
    public void onClickChooseCountryCode(View view) {
        if (countryCodeDialog == null && countryCodesData != null) {
            countryCodeDialog = new CountryCodePickerDialog(this, countryCodesData.countryCodes);
            countryCodeDialog.setCountryCodeSelectionListener(new CountryCodePickerDialog.OnCountryCodeSelectedListener() {
                @Override
                public void onCountryCodeSelected(String code, String country) {
                    phoneCountryCodeView.setText(code);
                    phoneCountrySelector.setText(parseCountryName(country));
                }
            });
        }

        if (countryCodeDialog != null) {
            countryCodeDialog.show();
        }
    }

    /**
     * Reads the current view text rather than the intent values; it is also rerun with a null view
     * by the retry actions. The phone and code are checked before the description, so with both
     * invalid only the phone message is shown.
     */
    public void onClickUpdateProfileDetails(View view){
        userCountryCode = phoneCountryCodeView.getText().toString();
        userPhoneNumber = phoneNumberEditView.getText().toString();
        userProfileDescription = descriptionEditText.getText().toString();

        if (Utility.isPhoneNumberValid(userPhoneNumber) && StringUtils.isValid(userCountryCode)) {
            if (!StringUtils.isValid(userProfileDescription)) {
                showModalAlert(null, getString(R.string.MSG_ENTER_DESCRIPTION));
            } else {
                editProfileApiCall(userProfileDescription, userCountryCode, userPhoneNumber);
            }
        } else {
            showModalAlert(null, getString(R.string.MSG_ENTER_VALID_PHONE_NO));
        }
    }

    /**
     * Returns without inflating anything if either string is null; the close button hides the
     * inflated tip rather than removing it.
     */
    private void setupTip(String header, String content) {
        if (header == null || content == null) {
            return;
        }

        ViewStub stub = (ViewStub)findViewById(R.id.stub_tip);
        final View tipView = stub.inflate();

        TextView headerTip = (TextView)tipView.findViewById(R.id.tip_title);
        headerTip.setText(header);

        TextView descriptionTip = (TextView)tipView.findViewById(R.id.tip_content);
        descriptionTip.setText(content);

        Button tipClose = (Button)tipView.findViewById(R.id.tip_close);
        tipClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The parameter is not read. When the description has focus, the scroll is posted to run on a
     * later pass of the message loop, after the resize from the keyboard has been laid out, so
     * getTop gives the label's settled position.
     */
    private void adjustFrameForKeyboardOpen(int emptySpaceHeightInPx) {
        isKeyboardOpen = true;
        if (descriptionEditText.hasFocus()) {
            final View descriptionHeader = findViewById(R.id.profile_description_label);
            if (descriptionHeader != null) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, descriptionHeader.getTop());
                    }
                });
            }
        }
    }

    private void adjustFrameForKeyboardClose() {
        isKeyboardOpen = false;
    }

    private void hideKeyboardIfOpen() {
        if (isKeyboardOpen) {
            SystemUtil.hideSoftKeyBoard(this);
        }
    }

    /**
     * Example: code "44" becomes "+44". With no code, a SIM country of "gb" is upper-cased to
     * "GB", PhoneNumberUtil maps it to 44 and the code becomes "+44"; for an unknown region it
     * returns 0, so the code is left as it was.
     */
    private void renderScreen() {
        phoneNumberEditView.setText(StringUtils.isValid(userPhoneNumber) ? userPhoneNumber : "");

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        if (StringUtils.isValid(userCountryCode)) {
            if (!userCountryCode.startsWith("+")) {
                userCountryCode = "+" + userCountryCode;
            }
        } else {
            // Fall back to the dialling code of the SIM's country
            String countryIso = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            int cc = phoneNumberUtil.getCountryCodeForRegion(countryIso.toUpperCase());
            if (cc > 0) {
                userCountryCode = String.format(Locale.getDefault(), "+%d", cc);
            }
        }

        phoneCountryCodeView.setText(userCountryCode);

        // Every entry whose code matches, ignoring case, sets the country view, so when several
        // countries share a code such as "+1", the last match in the list wins; with no match the
        // view keeps its layout text.
        int count = countryCodesData.countryCodes.size();
        for (int index = 0; index < count; index += 1) {
            ArrayList<String> countryDetails = countryCodesData.countryCodes.get(index);
            String ccText = countryDetails.get(1);

            if (ccText.equalsIgnoreCase(userCountryCode)) {
                String countryName = parseCountryName(countryDetails.get(0));
                phoneCountrySelector.setText(countryName);
            }
        }
    }

    // Drops the " (...)" suffix from an entry such as "Name (+code)"
    private String parseCountryName(String country) {
        // Example: "France (+33)" gives endIndex 7 and substring(0, 6) returns "France"; the minus
        // one drops the space before the bracket. The entry must hold a '(' at index 1 or later,
        // or substring throws StringIndexOutOfBoundsException.
        int endIndex = country.indexOf('(');
        return country.substring(0, endIndex - 1);
    }

    /**
     * Also used as the retry action of both country-code callbacks; each run dismisses the old
     * snack bar and shows loading again.
     */
    private void countryCodesApiCall() {
        dismissCurrentSnackBar();
        loadingView.showLoading(getString(R.string.LOADING_FORMAT));

        Response.Listener<PreBookingData> listener = onCountryCodesApiCallSuccess();
        Response.ErrorListener errorListener = onCountryCodesApiCallFailure();

        if (apiManager == null) {
            apiManager = ApiManager.getInstance();
        }

        String url = getResources().getString(R.string.api_country_codes);
        // Only the client id is sent, so any params left from an earlier edit request must be
        // cleared first.
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
        apiManager.fetchData(listener, errorListener, PreBookingData.class, url, Request.Method.GET);
    }

    /**
     * The isShowing check skips all UI work once the activity is no longer showing, leaving the
     * loading view as it is. A null body is handled like a network failure, with the form hidden
     * and a retry offered.
     */
    private Response.Listener<PreBookingData> onCountryCodesApiCallSuccess() {
        return new Response.Listener<PreBookingData>() {
            @Override
            public void onResponse(PreBookingData response) {
                Log.v(TAG, "CountryCodeAPI Success");

                if (!Utility.isShowing(MyProfileEditActivity.this)) {
                    return;
                }

                if (response != null) {
                    countryCodesData = response;
                    renderScreen();
                    showContents(true);
                } else {
                    showContents(false);
                    showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY), new SnackBarActionListener() {
                        @Override
                        public void onSnackBarAction() {
                            countryCodesApiCall();
                        }
                    });
                }
                loadingView.hideLoading();
            }
        };
    }

    /**
     * Hides the form and offers a retry that repeats the whole country-code fetch.
     */
    private Response.ErrorListener onCountryCodesApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "CountryCodeCall Error: " + error.getMessage());

                if (!Utility.isShowing(MyProfileEditActivity.this)) {
                    return;
                }

                showContents(false);
                showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY), new SnackBarActionListener() {
                    @Override
                    public void onSnackBarAction() {
                        countryCodesApiCall();
                    }
                });
                loadingView.hideLoading();
            }
        };
    }

    /**
     * INVISIBLE rather than GONE keeps the views' layout space, so the screen does not reflow when
     * they are shown again.
     */
    private void showContents(boolean show) {
        if (scrollView != null) {
            scrollView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        View updateDetailsButton = findViewById(R.id.profile_button_update_details);
        if (updateDetailsButton != null) {
            updateDetailsButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Loading is shown and the edit is tracked before the login check; a logged-out user then gets
     * the loading view hidden and no request and no message.
     */
    private void editProfileApiCall(String aboutMe, String countryCode, String phoneNumber) {
        dismissCurrentSnackBar();
        hideKeyboardIfOpen();
        loadingView.showLoading(getString(R.string.SENDING_TEXT));

        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackProfileEdit(this);
        }

        UserCredentials userCredentials = UserCredentials.getInstance();
        if (!userCredentials.isLoggedIn(this)) {
            loadingView.hideLoading();
            return;
        }

        Response.Listener<ResponseHolder> listener = onEditProfileApiCallSuccess();
        Response.ErrorListener errorListener = onEditProfileApiCallFailure();

        if (apiManager == null) {
            apiManager = ApiManager.getInstance();
        }

        String url = getResources().getString(R.string.api_profile);
        apiManager.clearParams();
        apiManager.setParam((getString(R.string.key_client_id)), getResources().getString(R.string.value_client_id));
        apiManager.setParam((getString(R.string.key_edit_profile_about_me)), aboutMe);
        apiManager.setParam((getString(R.string.key_edit_profile_country_code)), countryCode);
        apiManager.setParam((getString(R.string.key_edit_profile_phone_number)), phoneNumber);

        // The token travels in the auth header, while the profile fields go as request params.
        String authToken = userCredentials.getAuthenticationToken(this);
        apiManager.setAuthHeader(authToken);
        apiManager.fetchData(listener, errorListener, ResponseHolder.class, url, Request.Method.POST);
    }

    /**
     * statusUpdated closes the screen with RESULT_OK. A null body offers a retry that reruns
     * onClickUpdateProfileDetails, so it re-reads and re-validates whatever the fields hold at
     * that moment. Any other response shows the server's message with a dismiss button.
     */
    private Response.Listener<ResponseHolder> onEditProfileApiCallSuccess() {
        return new Response.Listener<ResponseHolder>() {
            @Override
            public void onResponse(ResponseHolder response) {
                if (!Utility.isShowing(MyProfileEditActivity.this)) {
                    return;
                }

                loadingView.hideLoading();

                if (response != null && response.statusUpdated) {
                    setResult(RESULT_OK);
                    finish();
                } else if (response == null) {
                    showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY), new SnackBarActionListener() {
                        @Override
                        public void onSnackBarAction() {
                            onClickUpdateProfileDetails(null);
                        }
                    });
                } else {
                    showSnackBarAlert(findViewById(R.id.root_layout), response.message, getString(R.string.BUTTON_DISMISS_ALERT), null);
                }
            }
        };
    }

    /**
     * The retry rebuilds the request from the current field text, as in the null-body case of the
     * success listener, rather than resending the failed values.
     */
    private Response.ErrorListener onEditProfileApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "EditProfileCall Error: " + error.getMessage());

                if (!Utility.isShowing(MyProfileEditActivity.this)) {
                    return;
                }

                showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY), new SnackBarActionListener() {
                    @Override
                    public void onSnackBarAction() {
                        onClickUpdateProfileDetails(null);
                    }
                });
                loadingView.hideLoading();
            }
        };
    }
}
