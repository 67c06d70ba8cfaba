/*
 * Drives a sign-in and sign-up screen for Facebook, Google and email-and-password login.
 * currentMode decides, through refreshLayout, which fields show. In each submit path it also
 * decides which endpoint the ApiManager singleton posts to, after its parameters are cleared, set
 * and extended with device details. Every request reports to the listener from
 * onAuthApiCallSuccess, which passes a signed-in reply to UserCredentials, offers to save an email
 * or Google credential and then posts a user-login event; failures show a network error. After the
 * Google client connects, saved credentials are looked up, and a password or Google credential
 * found signs in. Dialog results return through onActivityResult, keyed by request code.
 */
package com.obravan.main.login;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.obravan.analytics.Analytics;
import com.obravan.events.HAEventBus;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.main.common.HAFragment;
import com.obravan.main.help.PrivacyPolicy;
import com.obravan.main.help.TermsOfServiceActivity;
import com.obravan.models.DeviceManager;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.AuthData;
import com.obravan.utility.KeyboardObserver;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingView;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Implements the click, focus, soft keyboard and Google API client callbacks itself, so this one
 * instance is registered as the listener on its views, the KeyboardObserver and the
 * GoogleApiClient. Its fields are the state those callbacks share.
 */
public class LoginFragment extends HAFragment implements View.OnClickListener,
                                                         View.OnFocusChangeListener,
                                                         KeyboardObserver.SoftKeyboardStateListener,
                                                         GoogleApiClient.ConnectionCallbacks,
                                                         GoogleApiClient.OnConnectionFailedListener {

    private static String TAG = "LoginFragment";

    /**
     * Login types passed to onAuthApiCallSuccess. There they choose which credential is saved
     * after a successful reply: a password credential for email, an account-type credential for
     * Google and none for Facebook. They are also reported to analytics.
     */
    public static final int TYPE_FACEBOOK_LOGIN = 0;
    public static final int TYPE_GOOGLE_LOGIN = 1;
    public static final int TYPE_EMAIL_LOGIN = 2;
    /**
     * Values of currentMode. Sign-in hides the name fields and terms text and routes submissions
     * to the login endpoints; sign-up shows them and routes to the signup endpoints. Facebook and
     * Google results are routed by the mode current when they arrive, not when the button was
     * tapped.
     */
    public static final int MODE_SIGN_IN = 0;
    public static final int MODE_SIGN_UP = 1;

    private KeyboardObserver keyboardObserver;
    /**
     * True between the keyboard-open and keyboard-close callbacks; the tap handlers read it to
     * decide whether to hide the keyboard.
     */
    private boolean isKeyboardOpen;
    private LoadingView loadingView;
    private TextInputLayout editFieldFirstNameLayout;
    private TextInputEditText editFieldFirstName;
    private TextInputLayout editFieldLastNameLayout;
    private TextInputEditText editFieldLastName;
    private TextInputLayout editFieldEmailLayout;
    private TextInputEditText editFieldEmail;
    private TextInputLayout editFieldPasswordLayout;
    private TextInputEditText editFieldPassword;
    private TextView infoTermsAndPrivacy;
    private Button fbLoginButton;
    private Button gPlusButton;
    private Button buttonSignInUp;
    private TextView textEmailLoginLabel;
    private TextView textForgetPassword;
    private View sectionSignUp;
    private View sectionSignIn;
    private ScrollView scrollView;
    private View loginContainer;
    private GoogleApiClient googleApiClient;
    private GoogleApiClient credentialApiClient;
    private CallbackManager fbCallbackManager;
    private ApiManager apiManager;
    /**
     * Email of the Google account being signed in, set before the token exchange starts; the
     * success listener reads it to build the Google credential offered for saving.
     */
    private String gUserEmail;
    /**
     * Set in onCreateView and cleared by the first onConnected, so the default Google account is
     * cleared and the client reconnected only once per created view.
     */
    private boolean clearGoogleDefaultAccount;
    /**
     * Last email and password submitted for sign-in or sign-up, recorded before validation. The
     * success listener builds the saved password credential from them, so they must still hold the
     * submitted values when the reply arrives.
     */
    private String email;
    private String password;
    /**
     * Credential built by the success listener and handed to saveCredential.
     */
    private Credential credential;
    /**
     * Applied only when checkLength is true, which covers sign-up submission and focus loss in
     * sign-up mode. For example "abc12" (5 characters) is rejected in sign-up but accepted for
     * sign-in.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;
    /**
     * Starts as sign-in in onCreate. The mode sections in onClick and the password-reset result
     * handlers change it, and each change is followed by refreshLayout.
     */
    public int currentMode;
    /**
     * The host activity, cast in onAttach when it implements the interface; it stays null
     * otherwise and is cleared in onDetach.
     */
    public OnLoginListener loginListener;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * When true, an opening keyboard raises loginContainer by a bottom margin. onCreateView sets
     * it false when SystemUtil.isKitKat() is true, and then only isKeyboardOpen is tracked.
     */
    public boolean handleKeyboardAdjust = true;

    /**
     * Reuses the ApiManager singleton and resets the mode, so a recreated fragment opens in
     * sign-in mode; onSaveInstanceState adds nothing to restore it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (apiManager == null) {
            apiManager = ApiManager.getInstance();
        }
        currentMode = MODE_SIGN_IN;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // A new CallbackManager is created with each view. onActivityResult forwards every request
        // code it does not handle to it, which is how the Facebook login result reaches the
        // callback below.
        fbCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(fbCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "FB Login success");
                        AccessToken accessToken = loginResult.getAccessToken();
                        String userToken = accessToken.getToken();
                        String userId = accessToken.getUserId();
                        // The mode at the moment the result arrives picks either the Facebook
                        // signup endpoint or the login endpoint.
                        if (currentMode == MODE_SIGN_UP) {
                            signUpWithFacebook(userId, userToken);
                        } else {
                            validateFacebookLogin(userId, userToken);
                        }
                    }

                    // Cancel and error only end the attempt through endLoginAuthProcess.
                    @Override
                    public void onCancel() {
                        Log.d(TAG, "FB Login cancelled");
                        endLoginAuthProcess();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(TAG, exception.getMessage());
                        endLoginAuthProcess();
                    }
                });

        fbLoginButton = (Button)rootView.findViewById(R.id.fb_sign_in_button);
        fbLoginButton.setOnClickListener(this);

        gPlusButton = (Button)rootView.findViewById(R.id.google_sign_in_button);
        gPlusButton.setOnClickListener(this);

        clearGoogleDefaultAccount = true;
        // The options ask for the PLUS_LOGIN scope and the email, so the account returned to
        // onActivityResult under 8001 carries an email for gUserEmail.
        GoogleSignInOptions gSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                                .requestScopes(new Scope(Scopes.PLUS_LOGIN))
                                                .requestEmail()
                                                .build();

        // enableAutoManage ties the connection to the activity's lifecycle and reports failures to
        // onConnectionFailed. The Credentials API is added on the same client, so saveCredential
        // and requestCredentials depend on this client being connected. onDestroy stops the
        // auto-management.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .enableAutoManage(getActivity(), this)
                .addConnectionCallbacks(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gSignInOptions)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        // Each text field validates itself through onFocusChange when it loses focus; the matching
        // layout shows the error text.
        editFieldFirstNameLayout = (TextInputLayout)rootView.findViewById(R.id.edit_first_name_layout);
        editFieldFirstName = (TextInputEditText)rootView.findViewById(R.id.edit_first_name);
        if (editFieldFirstName != null) {
            editFieldFirstName.setOnFocusChangeListener(this);
        }

        editFieldLastNameLayout = (TextInputLayout)rootView.findViewById(R.id.edit_last_name_layout);
        editFieldLastName = (TextInputEditText)rootView.findViewById(R.id.edit_last_name);
        if (editFieldLastName != null) {
            editFieldLastName.setOnFocusChangeListener(this);
        }

        editFieldEmailLayout = (TextInputLayout)rootView.findViewById(R.id.edit_email_layout);
        editFieldEmail = (TextInputEditText)rootView.findViewById(R.id.edit_email);
        if (editFieldEmail != null) {
            editFieldEmail.setOnFocusChangeListener(this);
        }

        editFieldPasswordLayout = (TextInputLayout)rootView.findViewById(R.id.edit_password_layout);
        editFieldPassword = (TextInputEditText)rootView.findViewById(R.id.edit_password);
        if (editFieldPassword != null) {
            editFieldPassword.setOnFocusChangeListener(this);
            editFieldPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done on the password field hides the keyboard and clears focus, which
                    // triggers the focus-loss validation of the password. Returning false leaves
                    // the action to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        SystemUtil.hideSoftKeyBoard(getActivity());
                        editFieldPassword.clearFocus();
                    }
                    return false;
                }
            });
        }

        buttonSignInUp = (Button)rootView.findViewById(R.id.button_sign_in_up);
        buttonSignInUp.setOnClickListener(this);

        textEmailLoginLabel = ((TextView)rootView.findViewById(R.id.email_sign_in_label));

        textForgetPassword = (TextView)rootView.findViewById(R.id.option_forget_password);
        textForgetPassword.setOnClickListener(this);
        textForgetPassword.setText(StringUtils.toSentenceCase(getString(R.string.FORGOT_PASSWORD_TEXT)));

        ((TextView)rootView.findViewById(R.id.label_need_account)).setText(StringUtils.toSentenceCase(getString(R.string.NEED_AN_ACCOUNT)));
        ((TextView)rootView.findViewById(R.id.label_already_a_member)).setText(StringUtils.toSentenceCase(getString(R.string.ALREADY_MEMBER_TEXT)));

        infoTermsAndPrivacy = (TextView)rootView.findViewById(R.id.info_terms_privacy);
        // The link words are lower-cased before being inserted into the acceptance sentence, so
        // indexOf can find the same text in the sentence-cased result. A word that is not found
        // gets no span. For example, if termsStr has length 5 and is found at index 30, the Terms
        // span covers characters 30 to 34.
        String termsStr              = getString(R.string.TERMS).toLowerCase();
        String privacyStr            = getString(R.string.PRIVACY_POLICY).toLowerCase();
        String completeInfoText      = StringUtils.toSentenceCase(getString(R.string.SIGNUP_TERMS_ACCEPT, termsStr, privacyStr));
        int termsLinkStartPos       = completeInfoText.indexOf(termsStr);
        int privacyLinkStartPos     = completeInfoText.indexOf(privacyStr);

        SpannableString termsString = new SpannableString(completeInfoText);
        if (termsLinkStartPos >= 0) {
            termsString.setSpan(new LinkClickableSpan(TermsOfServiceActivity.class, this), termsLinkStartPos, termsLinkStartPos + termsStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (privacyLinkStartPos >= 0) {
            termsString.setSpan(new LinkClickableSpan(PrivacyPolicy.class, this), privacyLinkStartPos, privacyLinkStartPos + privacyStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        infoTermsAndPrivacy.setText(termsString);
        // LinkMovementMethod is needed for the ClickableSpan instances to receive taps.
        infoTermsAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        // Tapping a mode section switches currentMode in onClick; refreshLayout shows only the
        // section for the other mode.
        sectionSignIn = rootView.findViewById(R.id.section_sign_in);
        sectionSignIn.setOnClickListener(this);

        sectionSignUp = rootView.findViewById(R.id.section_sign_up);
        sectionSignUp.setOnClickListener(this);

        ((TextView)rootView.findViewById(R.id.option_sign_in)).setText(StringUtils.toCapitalCase(getString(R.string.SIGN_IN_TEXT)));
        ((TextView)rootView.findViewById(R.id.option_sign_up)).setText(StringUtils.toTitleCase(getString(R.string.SIGN_UP_FOR_FREE), new String[] { getString(R.string.SIGN_UP_TITLE) }));

        loadingView = (LoadingView)rootView.findViewById(R.id.login_loading_view);
        loginContainer = rootView.findViewById(R.id.login_container);

        isKeyboardOpen = false;
        scrollView = (ScrollView) rootView.findViewById(R.id.login_scroll_view);
        // The observer watches the scroll view and calls onSoftKeyboardOpened and
        // onSoftKeyboardClosed; the listener is removed again in onDetach.
        keyboardObserver = new KeyboardObserver(scrollView);
        keyboardObserver.addSoftKeyboardStateListener(this);

        if (SystemUtil.isKitKat()) {
            handleKeyboardAdjust = false;
        }

        // Tapping the empty content area dismisses an open keyboard.
        View contentView = rootView.findViewById(R.id.login_content_view);
        if (contentView != null) {
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isKeyboardOpen) {
                        SystemUtil.hideSoftKeyBoard(getActivity());
                    }
                }
            });
        }

        // Applies the initial mode only after every view has been looked up, since refreshLayout
        // dereferences them.
        refreshLayout();
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on each resume, which also clears field errors, tracks the screen again and
        // notifies the listener.
        refreshLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the activity's auto-management before disconnecting. The extra client built for
        // silent Google sign-in is disconnected too, if one was created.
        if (googleApiClient != null) {
            googleApiClient.stopAutoManage(getActivity());
            googleApiClient.disconnect();
        }

        if (credentialApiClient != null) {
            credentialApiClient.disconnect();
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the request codes started in this class: 8002 from launchResetPassword, 8001
     * from Google sign-in and its recovery intent, 8016 from the credential save prompt and 8017
     * from the credential picker. Any other code goes to the superclass and the Facebook callback
     * manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 8002) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String message = data.getStringExtra(getString(R.string.key_message));
                String email = data.getStringExtra(getString(R.string.key_email));

                // A pre-registered flag switches to sign-up with the email and both names filled
                // in. Otherwise the returned message is shown in sign-in mode with the email
                // filled in. A cancelled reset or missing data changes nothing.
                boolean isPreregisteredUser = data.getBooleanExtra(getString(R.string.key_preregistered_state), false);
                if (isPreregisteredUser) {
                    String fName = data.getStringExtra(getString(R.string.key_first_name));
                    String lName = data.getStringExtra(getString(R.string.key_last_name));
                    handlePreregisteredUser(email, fName, lName);
                } else {
                    handleForgetPasswordRequestSuccess(message, email);
                }

            }
        } else if (requestCode == 8001) {
            // When no Google sign-in result can be read, the intent is checked for AccountManager
            // name and token extras, which the recovery intent launched under the same code can
            // return. The token exchange is retried only when both are present; otherwise the
            // attempt ends.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result == null) {
                if (data != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    String authToken = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
                    if (accountName != null && authToken != null) {
                        gUserEmail = accountName;
                        doGooglePlusLogin(null, accountName, authToken);
                        return;
                    }
                }
                endLoginAuthProcess();
            } else {
                if (result.isSuccess()) {
                    // On success the account email is kept in gUserEmail, and doGooglePlusLogin
                    // exchanges the account for an OAuth token in the background. A failed or
                    // cancelled sign-in ends the attempt.
                    GoogleSignInAccount gAcct = result.getSignInAccount();
                    String userId        = gAcct.getId();
                    String accountName   = gAcct.getEmail();
                    String authcode      = gAcct.getIdToken();

                    gUserEmail = accountName;
                    doGooglePlusLogin(userId, accountName, authcode);
                } else {
                    endLoginAuthProcess();
                }
            }
        } else if (requestCode == 8016) {
            // Either answer to the save prompt leads to a user-login event. After OK it comes from
            // the thread field 2.5 seconds after the toast; after cancel it is posted at once.
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "SAVE: OK");
                Toast.makeText(getActivity(), "Credentials saved", Toast.LENGTH_SHORT).show();
                new Thread(thread).start();
            } else {
                Log.e(TAG, "SAVE: Canceled by user");
                HAEventBus.getInstance().postUserLoginEvent(getContext());
            }
        } else if (requestCode == 8017) {
            if (resultCode == Activity.RESULT_OK) {
                // Credential Retrieved
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                onCredentialRetrieved(credential);
            } else {
                Log.e(TAG, "Credential Read: NOT OK");
            }

            // The buttons were disabled by requestCredentials; they are re-enabled whether or not
            // a credential was picked.
            enableButtons(fbLoginButton, gPlusButton, buttonSignInUp, true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // Facebook login results arrive here under the Facebook SDK's own request code.
            fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runnable for the delayed login event: it sleeps 2500 ms off the UI thread, then posts the
     * user-login event. It is started with new Thread(thread) from the 8016 branch.
     */
    Thread thread = new Thread() {
        @Override
        public void run() {
            try {
                Thread.sleep(2500);
                HAEventBus.getInstance().postUserLoginEvent(getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is optional; a container activity that doesn't implement it is only logged.
        try {
            loginListener = (OnLoginListener) activity;
        } catch (ClassCastException e) {
            Log.w("Login", activity.toString() + " does not implement optional OnLoginListener");
        }
    }

    /**
     * Drops the listener and unregisters from the keyboard observer, so no keyboard callbacks
     * reach a detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        loginListener = null;
        if (keyboardObserver != null) {
            keyboardObserver.removeSoftKeyboardStateListener(this);
        }
    }

    /**
     * Hides the keyboard on every click, then dispatches on the view id. The provider buttons
     * start their flows, and the submit button validates and submits for the current mode. The
     * mode sections track the switch in analytics and redraw the screen.
     */
    @Override
    public void onClick(View v) {
        SystemUtil.hideSoftKeyBoard(getActivity());
        Analytics analytics = Analytics.getInstance();
        switch(v.getId()) {
            case R.id.fb_sign_in_button:
                if (isKeyboardOpen) {
                    SystemUtil.hideSoftKeyBoard(getActivity());
                }

                beginFBLogin();
                break;

            case R.id.google_sign_in_button:
                if (isKeyboardOpen) {
                    SystemUtil.hideSoftKeyBoard(getActivity());
                }

                beginGooglePlusLogin();
                break;

            case R.id.button_sign_in_up:
                if (isKeyboardOpen) {
                    SystemUtil.hideSoftKeyBoard(getActivity());
                }

                // Errors from earlier attempts are cleared, so only the checks of this submission
                // show.
                clearAllFieldErrors();
                if (currentMode == MODE_SIGN_IN) {
                    validateEmailLogin(null, null);
                } else if (currentMode == MODE_SIGN_UP) {
                    signUpWithEmailAndLogin();
                }
                break;

            case R.id.option_forget_password:
                launchResetPassword();
                break;

            case R.id.section_sign_in:
                if (analytics != null) {
                    analytics.trackLoginModeEvent(getActivity(), MODE_SIGN_IN);
                }
                currentMode = MODE_SIGN_IN;
                refreshLayout();
                break;

            case R.id.section_sign_up:
                if (analytics != null) {
                    analytics.trackLoginModeEvent(getActivity(), MODE_SIGN_UP);
                }

                currentMode = MODE_SIGN_UP;
                refreshLayout();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Validates only the field that lost focus and shows or removes its error.
        // setErrorEnabled(false) for a valid value also removes the space kept for the error text.
        // The password length rule applies here only in sign-up mode.
        if (!hasFocus) {
            if (v == editFieldFirstName) {
                String fName = editFieldFirstName.getText().toString();
                String error = getFirstNameFieldErrorIfAny(fName);
                editFieldFirstNameLayout.setError(error);
                editFieldFirstNameLayout.setErrorEnabled(error != null);
            } else if (v == editFieldLastName) {
                String lName = editFieldLastName.getText().toString();
                String error = getLastNameFieldErrorIfAny(lName);
                editFieldLastNameLayout.setError(error);
                editFieldLastNameLayout.setErrorEnabled(error != null);
            } else if(v == editFieldEmail) {
                String email = editFieldEmail.getText().toString();
                String error = getEmailFieldErrorIfAny(email);
                editFieldEmailLayout.setError(error);
                editFieldEmailLayout.setErrorEnabled(error != null);
            } else if (v == editFieldPassword) {
                String password = editFieldPassword.getText().toString();
                String error = getPasswordFieldErrorIfAny(password, currentMode == MODE_SIGN_UP);
                editFieldPasswordLayout.setError(error);
                editFieldPasswordLayout.setErrorEnabled(error != null);
            }
        }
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
    }

    /**
     * Blocks the three login buttons while requestCredentials looks up saved credentials, and
     * releases them afterwards.
     */
    public void enableButtons(Button buttonFb, Button buttonGoogle, Button buttonSignIn, boolean enabled) {
        buttonFb.setEnabled(enabled);
        buttonGoogle.setEnabled(enabled);
        buttonSignIn.setEnabled(enabled);
    }

    /**
     * Lets the host react each time refreshLayout redraws the screen for a mode.
     */
    public interface OnLoginListener {
        public void onLoginModeChange();
    }

    /**
     * Raises the form above the keyboard by setting the container's bottom margin to the keyboard
     * height minus the status bar height. For example, 800 px minus 75 px gives a margin of 725
     * px. getLayoutParams must return FrameLayout params for the cast.
     */
    private void adjustFrameForKeyboardOpen(int keyboardHeightInPx) {
        if (handleKeyboardAdjust) {
            if (loginContainer == null) {
                return;
            }
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) loginContainer.getLayoutParams();
            layoutParams.bottomMargin = (keyboardHeightInPx - SystemUtil.getStatusBarHeight(getActivity()));
            loginContainer.setLayoutParams(layoutParams);
        }

        isKeyboardOpen = true;
    }

    /**
     * Clears the flag first, then resets the bottom margin to 0 when margin adjustment is enabled.
     */
    private void adjustFrameForKeyboardClose() {
        isKeyboardOpen = false;
        if (handleKeyboardAdjust) {
            if (loginContainer == null) {
                return;
            }

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) loginContainer.getLayoutParams();
            layoutParams.bottomMargin = 0;
            loginContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Starts an attempt by dismissing any snackbar, showing the loading overlay and posting the
     * login-begin event. endLoginAuthProcess is its counterpart.
     */
    private void beginLoginAuthProcess() {
        dismissCurrentSnackBar();
        loadingView.showLoading(getString(R.string.LOADING_FORMAT));
        HAEventBus.getInstance().postLoginBeginEvent(getContext());
    }

    /**
     * Posts the login-end event with the application instance, which stays available after the
     * fragment detaches. The overlay is hidden only while Utility.isShowing reports the fragment
     * as shown.
     */
    private void endLoginAuthProcess() {
        HAEventBus.getInstance().postLoginEndEvent(MainApplication.getInstance());
        if (Utility.isShowing(this)) {
            loadingView.hideLoading();
        }
    }

    /**
     * Adds the client id, device id, optional device token, OS version and app version to the
     * request. It must run after the caller's clearParams and its own setParam calls, since a
     * later clear would drop these. The device token key is left out when no token is stored.
     */
    private void addDeviceTokensToApiManager() {
        apiManager.setParam(getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
        apiManager.setParam(getString(R.string.key_device_id), DeviceManager.getDeviceId(getActivity()));
        UserCredentials credentials = UserCredentials.getInstance();
        String apnToken = credentials.getDeviceToken(getContext());
        if (apnToken != null) {
            apiManager.setParam(getString(R.string.key_device_token), apnToken);
        }
        apiManager.setParam(getString(R.string.key_os_version), DeviceManager.getAndroidVersion());
        apiManager.setParam(getString(R.string.key_app_version), DeviceManager.getAppVersion(getActivity()));
    }

    /**
     * Asks Facebook for public_profile and email; the result comes back through onActivityResult
     * to the callback registered in onCreateView.
     */
    private void beginFBLogin() {
        dismissCurrentSnackBar();
        LoginManager.getInstance().logInWithReadPermissions(LoginFragment.this, Arrays.asList(new String[] { "public_profile", "email" }));
    }

    /**
     * Does nothing when StringUtils.isValid rejects the id or the token. Otherwise it calls
     * stealthLogout, records the Facebook user id and shows the overlay on the UI thread. It then
     * posts the id and token with network type "facebook" to the doorkeeper endpoint.
     */
    private void validateFacebookLogin(final String userId, final String userToken) {
        if (!StringUtils.isValid(userToken) || !StringUtils.isValid(userId)) {
            return;
        }

        final Context context = getContext();
        final UserCredentials credentials = UserCredentials.getInstance();
        credentials.stealthLogout(context);
        credentials.setFbUserId(context, userId);
        getActivity().runOnUiThread(new Thread(new Runnable() {
            public void run() {
                loadingView.showLoading(getString(R.string.LOADING_FORMAT));
            }
        }));

        String url = getResources().getString(R.string.api_doorkeeper);
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_ssnid), userId);
        apiManager.setParam(getResources().getString(R.string.key_token), userToken);
        apiManager.setParam(getResources().getString(R.string.key_network_type), "facebook");
        addDeviceTokensToApiManager();
        apiManager.fetchData(onAuthApiCallSuccess(MODE_SIGN_IN, TYPE_FACEBOOK_LOGIN), onAuthApiCallFailure(),
                             AuthData.class, url, Request.Method.POST);
    }

    /**
     * Called from the background thread of doGooglePlusLogin, so the credential updates, the
     * overlay and the request setup all run inside runOnUiThread. Invalid input throws
     * NullPointerException, which the task's catch turns into a network error and the end of the
     * attempt.
     */
    private void validateGoogleLogin(final String userId, final String userToken) {
        if (!StringUtils.isValid(userToken) || !StringUtils.isValid(userId)) {
            throw new NullPointerException();
        }

        getActivity().runOnUiThread(new Thread(new Runnable() {
            public void run() {
                final Context context = getContext();
                UserCredentials credentials = UserCredentials.getInstance();
                credentials.stealthLogout(context);
                credentials.setGooglePlusUserId(context, userId);
                loadingView.showLoading(getString(R.string.LOADING_FORMAT));

                String url = getResources().getString(R.string.api_doorkeeper);
                apiManager.clearParams();
                apiManager.setParam(getResources().getString(R.string.key_ssnid), userId);
                apiManager.setParam(getResources().getString(R.string.key_token), userToken);
                apiManager.setParam(getResources().getString(R.string.key_network_type), "google_plus");
                addDeviceTokensToApiManager();
                apiManager.fetchData(onAuthApiCallSuccess(MODE_SIGN_IN, TYPE_GOOGLE_LOGIN), onAuthApiCallFailure(), AuthData.class,
                        url, Request.Method.POST);
            }
        }));
    }

    /**
     * Has two callers: the submit button passes null for both values, so the form fields are read,
     * while a retrieved password credential passes its id and password. Password is checked before
     * email, so when both fail the email field ends up with focus. No length check is made at
     * sign-in.
     */
    private void validateEmailLogin(String email, String password) {
        if (email == null && password == null) {
            this.email = editFieldEmail.getText().toString();
            this.password = editFieldPassword.getText().toString();
        } else {
            this.email    = email;
            this.password = password;
        }

        String error = null;
        boolean isError = false;
        View viewToGetFocus = null;

        error = getPasswordFieldErrorIfAny(this.password, false);
        if (error != null) {
            editFieldPasswordLayout.setError(error);
            isError = true;
            viewToGetFocus = editFieldPassword;
        }

        error = getEmailFieldErrorIfAny(this.email);
        if (error != null) {
            editFieldEmailLayout.setError(error);
            isError = true;
            viewToGetFocus = editFieldEmail;
        }

        if (isError) {
            viewToGetFocus.requestFocus();
            return;
        }

        // After validation passes, the attempt starts, stealthLogout is called, and the email and
        // password are posted to the auth endpoint.
        beginLoginAuthProcess();
        UserCredentials.getInstance().stealthLogout(getContext());

        String baseUrl = getResources().getString(R.string.api_auth);
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_email), this.email);
        apiManager.setParam(getResources().getString(R.string.key_password), this.password);
        addDeviceTokensToApiManager();
        apiManager.fetchData(onAuthApiCallSuccess(MODE_SIGN_IN, TYPE_EMAIL_LOGIN), onAuthApiCallFailure(),
                             AuthData.class, baseUrl, Request.Method.POST);
    }

    /**
     * Reads all four fields and checks them bottom-up (password, email, last name, first name).
     * Each failing field shows its error, and focus lands on the topmost failing one. For example,
     * a bad email and an empty first name both get errors, and the first name field is focused.
     */
    private void signUpWithEmailAndLogin() {
        String firstName = editFieldFirstName.getText().toString();
        String lastName  = editFieldLastName.getText().toString();
        String email     = editFieldEmail.getText().toString();
        String password  = editFieldPassword.getText().toString();

        this.email    = email;
        this.password = password;

        String error = null;
        boolean isError = false;
        View viewToGetFocus = null;

        error = getPasswordFieldErrorIfAny(this.password, true);
        if (error != null) {
            editFieldPasswordLayout.setError(error);
            isError = true;
            viewToGetFocus = editFieldPassword;
        }

        error = getEmailFieldErrorIfAny(this.email);
        if (error != null) {
            editFieldEmailLayout.setError(error);
            isError = true;
            viewToGetFocus = editFieldEmail;
        }

        error = getLastNameFieldErrorIfAny(lastName);
        if (error != null) {
            editFieldLastNameLayout.setError(error);
            isError = true;
            viewToGetFocus = editFieldLastName;
        }

        error = getFirstNameFieldErrorIfAny(firstName);
        if (error != null) {
            editFieldFirstNameLayout.setError(error);
            isError = true;
            viewToGetFocus = editFieldFirstName;
        }

        if (isError) {
            viewToGetFocus.requestFocus();
            return;
        }

        // The signup endpoint receives the email, password and both names; onAuthApiCallSuccess
        // handles the reply with sign-up mode and the email type.
        beginLoginAuthProcess();
        UserCredentials.getInstance().stealthLogout(getContext());

        String baseUrl = getResources().getString(R.string.api_email_signup);
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_email), email);
        apiManager.setParam(getResources().getString(R.string.key_password), password);
        apiManager.setParam(getResources().getString(R.string.key_first_name), firstName);
        apiManager.setParam(getResources().getString(R.string.key_last_name), lastName);
        addDeviceTokensToApiManager();
        apiManager.fetchData(onAuthApiCallSuccess(MODE_SIGN_UP, TYPE_EMAIL_LOGIN), onAuthApiCallFailure(),
                             AuthData.class, baseUrl, Request.Method.POST);
    }

    /**
     * Follows the pattern of validateFacebookLogin, but posts to the Facebook signup endpoint with
     * its own id and token keys and no network type.
     */
    private void signUpWithFacebook(final String userId, final String userToken) {
        if (!StringUtils.isValid(userToken) || !StringUtils.isValid(userId)) {
            return;
        }

        final Context context = getContext();
        final UserCredentials credentials = UserCredentials.getInstance();
        credentials.stealthLogout(context);
        credentials.setFbUserId(context, userId);
        getActivity().runOnUiThread(new Thread(new Runnable() {
            public void run() {
                loadingView.showLoading(getString(R.string.LOADING_FORMAT));
            }
        }));

        String url = getResources().getString(R.string.api_fb_signup);
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_fb_userid), userId);
        apiManager.setParam(getResources().getString(R.string.key_fb_token), userToken);
        addDeviceTokensToApiManager();
        apiManager.fetchData(onAuthApiCallSuccess(MODE_SIGN_UP, TYPE_FACEBOOK_LOGIN), onAuthApiCallFailure(),
                AuthData.class, url, Request.Method.POST);
    }

    /**
     * Calls stealthLogout and records the Google user id, then posts the account id and token to
     * the Google signup endpoint. Invalid input throws NullPointerException, which the catch in
     * doGooglePlusLogin reports as a network error.
     */
    private void signUpWithGoogle(String userId, String userToken) {
        if (!StringUtils.isValid(userToken) || !StringUtils.isValid(userId)) {
            throw new NullPointerException();
        }

        final Context context = getContext();
        UserCredentials credentials = UserCredentials.getInstance();
        credentials.stealthLogout(context);
        credentials.setGooglePlusUserId(context, userId);

        String url = getResources().getString(R.string.api_google_signup);
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_userid), userId);
        apiManager.setParam(getResources().getString(R.string.key_token), userToken);
        addDeviceTokensToApiManager();
        apiManager.fetchData(onAuthApiCallSuccess(MODE_SIGN_UP, TYPE_GOOGLE_LOGIN), onAuthApiCallFailure(), AuthData.class,
                url, Request.Method.POST);
    }

    /**
     * Builds the success listener for one request, capturing the login type. A signed-in reply is
     * handed to UserCredentials. An email login then saves a password credential from the class's
     * email and password fields, and a Google login saves an account credential for gUserEmail;
     * saveCredential posts their user-login event. A Facebook login posts the event at once.
     * Analytics gets sign-up or sign-in from the reply itself. Exceptions are caught, so
     * endLoginAuthProcess still runs.
     */
    private Response.Listener<AuthData> onAuthApiCallSuccess(final int mode, final int loginType) {
        return new Response.Listener<AuthData>() {
            @Override
            public void onResponse(AuthData responseObject) {
                try {
                    if (responseObject.userSignedIn()) {
                        UserCredentials.getInstance().initFromAuthData(getContext(), responseObject);
                        if (loginType == TYPE_EMAIL_LOGIN) {
                            credential = new Credential.Builder(email)
                                    .setPassword(password)
                                    .build();
                            saveCredential(credential);
                        } else if (loginType == TYPE_GOOGLE_LOGIN) {
                            credential = new Credential.Builder(gUserEmail)
                                    .setAccountType(IdentityProviders.GOOGLE)
                                    .build();
                            saveCredential(credential);
                        } else {
                            HAEventBus.getInstance().postUserLoginEvent(getContext());
                        }

                        Analytics analytics = Analytics.getInstance();
                        if (analytics != null) {
                            analytics.trackLoginSuccessEvent(getActivity(), responseObject.userSignedUp() ? MODE_SIGN_UP : MODE_SIGN_IN, loginType);
                        }
                    } else {
                        // A refused login is shown only while the fragment is shown. A migrated
                        // user gets the kill-switch screen with the URL from the reply. Anyone
                        // else gets the server's message, or the generic signup error when that
                        // message fails StringUtils.isValid.
                        if (Utility.isShowing(LoginFragment.this)) {
                            if (responseObject.isMigratedUser()) {
                                HAActivity activity = (HAActivity)getActivity();
                                if (activity != null) {
                                    activity.showKillSwitchScreen(responseObject.killswitchURL);
                                }
                            } else {
                                if (StringUtils.isValid(responseObject.message)) {
                                    showSnackBarAlert(loginContainer, responseObject.message, getString(R.string.BUTTON_DISMISS_ALERT), null);
                                } else {
                                    showSnackBarAlert(loginContainer, getString(R.string.ERROR_SIGNUP), getString(R.string.BUTTON_DISMISS_ALERT), null);
                                }
                            }
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }

                endLoginAuthProcess();
            }
        };
    }

    /**
     * Any transport or server error shows the network error in the container and ends the attempt.
     */
    private Response.ErrorListener onAuthApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Failed to authenticate");
                showNetworkError(loginContainer, null, null);
                endLoginAuthProcess();
            }
        };
    }

    /**
     * Switches the whole screen between the two modes. It clears errors, tracks the screen in
     * analytics, and toggles the name fields, terms text, forgot-password link and the section for
     * the other mode. It also relabels the email label and the three buttons. It needs the views
     * from onCreateView and notifies loginListener at the end.
     */
    public void refreshLayout() {
        clearAllFieldErrors();
        Analytics analytics = Analytics.getInstance();
        if (currentMode == MODE_SIGN_IN) {
            if (analytics != null) {
                analytics.trackScreen(getActivity(), Analytics.ScreenType.LOG_IN);
            }

            editFieldFirstNameLayout.setVisibility(View.GONE);
            editFieldLastNameLayout.setVisibility(View.GONE);
            infoTermsAndPrivacy.setVisibility(View.GONE);
            sectionSignIn.setVisibility(View.GONE);
            textEmailLoginLabel.setText(getString(R.string.LOGIN_EMAIL_FORMATTED, StringUtils.toCapitalCase(getString(R.string.SIGN_IN_TEXT))));
            textForgetPassword.setVisibility(View.VISIBLE);
            sectionSignUp.setVisibility(View.VISIBLE);
            buttonSignInUp.setText(StringUtils.toCapitalCase(getString(R.string.SIGN_IN_TEXT)));
            String fbText = StringUtils.toTitleCase(getString(R.string.SIGN_IN_WITH_FB), new String[] { getString(R.string.FACEBOOK_TEXT), getString(R.string.SIGN_IN_TEXT) });
            fbLoginButton.setText(fbText);
            gPlusButton.setText(getString(R.string.SIGN_IN_WITH_GOOGLE));
        } else if (currentMode == MODE_SIGN_UP) {
            if (analytics != null) {
                analytics.trackScreen(getActivity(), Analytics.ScreenType.SIGN_UP);
            }

            editFieldFirstNameLayout.setVisibility(View.VISIBLE);
            editFieldLastNameLayout.setVisibility(View.VISIBLE);
            infoTermsAndPrivacy.setVisibility(View.VISIBLE);
            sectionSignIn.setVisibility(View.VISIBLE);
            textEmailLoginLabel.setText(getString(R.string.LOGIN_EMAIL_FORMATTED, StringUtils.toCapitalCase(getString(R.string.SIGN_UP_TITLE))));
            textForgetPassword.setVisibility(View.GONE);
            sectionSignUp.setVisibility(View.GONE);
            buttonSignInUp.setText(StringUtils.toCapitalCase(getString(R.string.SIGN_UP_TITLE)));
            String fbText = StringUtils.toTitleCase(getString(R.string.SIGNUP_WITH_FB), new String[]{getString(R.string.FACEBOOK_TEXT), getString(R.string.SIGN_UP_TITLE)});
            fbLoginButton.setText(fbText);
            gPlusButton.setText(getString(R.string.SIGN_UP_WITH_GOOGLE));
        }

        if (loginListener != null) {
            loginListener.onLoginModeChange();
        }
    }

    /**
     * Link span for the terms sentence. It holds the fragment weakly and opens the target activity
     * only while that fragment is still added. updateDrawState sets only the colour and skips the
     * superclass, so the link is drawn blue without the default underline.
     */
    class LinkClickableSpan extends ClickableSpan {
        private WeakReference<HAFragment> parentFragment;
        private Class<?> activityClass;

        public LinkClickableSpan(Class<?> activityClass, HAFragment fragment) {
            this.activityClass = activityClass;
            parentFragment = new WeakReference<HAFragment>(fragment);
        }

        @Override
        public void onClick(View v) {
            if (activityClass != null) {
                HAFragment fragment = parentFragment.get();
                if (fragment != null && fragment.isAdded()) {
                    Intent intent = new Intent(fragment.getActivity(), activityClass);
                    startActivity(intent);
                }
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.blue));
        }
    }

    /**
     * Opens the reset screen with whatever is in the email field, even an empty string. The result
     * comes back under 8002 and is handled in onActivityResult.
     */
    private void launchResetPassword() {
        Intent intent = new Intent(getActivity(), ForgetPasswordActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String email = null;
        if (editFieldEmail != null) {
            email = editFieldEmail.getText().toString();
        }

        if (email != null) {
            intent.putExtra(getString(R.string.key_email), email);
        }
        startActivityForResult(intent, 8002);
    }

    /**
     * Removes the error text and error space from all four layouts, including the hidden ones.
     */
    private void clearAllFieldErrors() {
        editFieldFirstNameLayout.setError(null);
        editFieldFirstNameLayout.setErrorEnabled(false);
        editFieldLastNameLayout.setError(null);
        editFieldLastNameLayout.setErrorEnabled(false);
        editFieldEmailLayout.setError(null);
        editFieldEmailLayout.setErrorEnabled(false);
        editFieldPasswordLayout.setError(null);
        editFieldPasswordLayout.setErrorEnabled(false);
    }

    /**
     * A value that fails StringUtils.isValid gets the required-field message, and one that passes
     * it but fails StringUtils.isValidEmail gets the valid-email message. A null return means no
     * error.
     */
    private String getEmailFieldErrorIfAny(String email) {
        String error = null;
        if (!StringUtils.isValid(email)) {
            error = getString(R.string.REQUIRED_FIELD_TEXT);
        } else if (!StringUtils.isValidEmail(email)) {
            error = getString(R.string.MSG_ENTER_VALID_EMAIL);
        }

        return error;
    }

    /**
     * Uses the same required check; the minimum length of 6 is enforced only when checkLength is
     * true.
     */
    private String getPasswordFieldErrorIfAny(String password, boolean checkLength) {
        String error = null;
        if (!StringUtils.isValid(password)) {
            error = getString(R.string.REQUIRED_FIELD_TEXT);
        } else if (checkLength && password.length() < MIN_PASSWORD_LENGTH){
            error = getString(R.string.PASSWORD_INVALID);
        }

        return error;
    }

    /**
     * The name must pass StringUtils.isValid and consist only of word characters and spaces.
     * Without the Unicode flag, \w covers only ASCII letters, digits and underscore. So "Anne
     * Marie" passes, while "Anne-Marie" and "José" are rejected.
     */
    private String getFirstNameFieldErrorIfAny(String fName) {
        String error = null;
        if (!StringUtils.isValid(fName)) {
            error = getString(R.string.REQUIRED_FIELD_TEXT);
        } else if (!fName.matches("[\\w ]*")) {
            error = getString(R.string.FIRST_NAME_VALIDATION);
        }

        return error;
    }

    /**
     * Applies the same rule as the first name, with the last-name message.
     */
    private String getLastNameFieldErrorIfAny(String lName) {
        String error = null;
        if (!StringUtils.isValid(lName)) {
            error = getString(R.string.REQUIRED_FIELD_TEXT);
        } else if (!lName.matches("[\\w ]*")) {
            error = getString(R.string.LAST_NAME_VALIDATION);
        }

        return error;
    }

    /**
     * Shows the overlay before launching the Google sign-in intent under 8001; the result is
     * handled in onActivityResult.
     */
    private void beginGooglePlusLogin() {
        beginLoginAuthProcess();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 8001);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Without a resolution, the Play Services error dialog is shown; with a resolution, or a null
     * result, a network error is shown instead. Either appears only while the fragment is shown,
     * but the attempt is ended in every case.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (Utility.isShowing(LoginFragment.this)) {
            if (connectionResult != null && !connectionResult.hasResolution()) {
                GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), getActivity(), 0).show();
            } else {
                showNetworkError(loginContainer, null, null);
            }
        }
        endLoginAuthProcess();
    }

    /**
     * Called on each connection. The first call after view creation clears the default account and
     * asks the client to reconnect; every call then looks up saved credentials.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (clearGoogleDefaultAccount) {
            clearGoogleDefaultAccount = false;
            googleApiClient.clearDefaultAccountAndReconnect();
        }

        requestCredentials();
    }

    private void doGooglePlusLogin(final String userID, final String accountName, String tokenToUse) {
        // The activity is captured before the task starts, so the background error paths can check
        // it and post to its UI thread.
        final Activity activity = getActivity();
        try {
            // Fetches the OAuth token on an AsyncTask, because GoogleAuthUtil.getToken blocks. The
            // token is requested, cleared from the cache and requested again, so the server
            // receives a fresh one. The account id is then read, and the current mode picks login
            // or signup.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        String token = GoogleAuthUtil.getToken(getActivity(), accountName, "oauth2:" + Scopes.PLUS_LOGIN
                                + " profile email https://www.googleapis.com/auth/plus.profile.emails.read");

                        // Drop any cached token and fetch a fresh one
                        Context context = getContext();
                        GoogleAuthUtil.clearToken(context, token);
                        token = GoogleAuthUtil.getToken(context, accountName, "oauth2:" + Scopes.PLUS_LOGIN
                                + " profile email https://www.googleapis.com/auth/plus.profile.emails.read");

                        String userID = GoogleAuthUtil.getAccountId(getActivity(), accountName);

                        if (currentMode == MODE_SIGN_IN) {
                            validateGoogleLogin(userID, token);
                        } else if (currentMode == MODE_SIGN_UP) {
                            signUpWithGoogle(userID, token);
                        }
                    } catch (UserRecoverableAuthException e) {
                        // Consent or re-authentication is needed, so its intent is launched on the
                        // UI thread under 8001 and the outcome returns to onActivityResult like a
                        // normal Google sign-in. Nothing is launched once the activity is no
                        // longer showing.
                        e.printStackTrace();
                        if (activity != null && Utility.isShowing(activity)) {
                            final Intent intent = e.getIntent();
                            activity.runOnUiThread(new Thread(new Runnable() {
                                public void run() {
                                    startActivityForResult(intent, 8001);
                                }
                            }));
                        }
                    } catch (Exception e) {
                        // Any other failure, including the NullPointerException for invalid input,
                        // shows a network error and ends the attempt on the UI thread.
                        e.printStackTrace();
                        if (activity != null && Utility.isShowing(activity)) {
                            activity.runOnUiThread(new Thread(new Runnable() {
                                public void run() {
                                    showNetworkError(loginContainer, null, null);
                                    endLoginAuthProcess();
                                }
                            }));
                        }
                    }

                    return null;
                }
            }.execute();
        } catch (Exception e) {
            // Reached only when the task could not be started; handled like a background failure.
            e.printStackTrace();
            if (activity != null && Utility.isShowing(activity)) {
                activity.runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        showNetworkError(loginContainer, null, null);
                        endLoginAuthProcess();
                    }
                }));
            }
        }
    }

    /**
     * After a successful reset it switches to sign-in, redraws the screen, fills in the email used
     * for the reset and shows the returned message.
     */
    private void handleForgetPasswordRequestSuccess(final String message, final String email) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentMode = MODE_SIGN_IN;
                refreshLayout();
                editFieldEmail.setText(email);
                showSnackBarAlert(loginContainer, message, 0, null, null);
            }
        });
    }

    /**
     * For a pre-registered account it switches to sign-up, redraws the screen and fills in the
     * email and both names returned by the reset screen.
     */
    private void handlePreregisteredUser(final String email, final String fName, final String lName) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentMode = MODE_SIGN_UP;
                refreshLayout();
                editFieldEmail.setText(email);
                editFieldFirstName.setText(fName);
                editFieldLastName.setText(lName);
            }
        });
    }

    /**
     * Offers the credential for saving through the Credentials API. Every branch ends in a
     * user-login event. It is posted directly on success, when there is no resolution, or when the
     * prompt cannot start; after the prompt it comes through the 8016 result.
     */
    protected void saveCredential(Credential credential) {
        if (credential == null) {
            return;
        }

        // When the client is not connected, the credential is not saved and the login event is
        // posted at once.
        if (googleApiClient.isConnected()) {
            Auth.CredentialsApi.save(googleApiClient, credential).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
                        // Save operation succeeded
                        HAEventBus.getInstance().postUserLoginEvent(getContext());
                    } else {
                        Log.d(TAG, "Attempt to save credential failed " + status.getStatusMessage() + " " + status.getStatusCode());
                        if (status.hasResolution()) {
                            // Try to resolve the save request.
                            // This will prompt the user if the credential is new
                            try {
                                startIntentSenderForResult(status.getResolution().getIntentSender(), 8016,
                                        null, 0, 0, 0, null);
                            } catch (IntentSender.SendIntentException e) {
                                // Could not resolve the request
                                e.printStackTrace();
                                HAEventBus.getInstance().postUserLoginEvent(getContext());
                            }
                        } else {
                            // Request has no resolution
                            HAEventBus.getInstance().postUserLoginEvent(getContext());
                        }
                    }
                }
            });
        } else {
            HAEventBus.getInstance().postUserLoginEvent(getContext());
        }
    }

    /**
     * Looks up saved credentials for password, Google and Facebook accounts. A success signs in
     * with the retrieved credential.
     * A status needing resolution opens the picker under 8017, and any other failure re-enables
     * the buttons.
     */
    private void requestCredentials() {
        // The buttons are disabled while saved credentials are looked up. They are enabled again
        // after a direct success, the 8017 picker result, a failed picker launch, or when the
        // lookup fails without a resolution.
        enableButtons(fbLoginButton, gPlusButton, buttonSignInUp, false);
        // disable auto sign-in
        Auth.CredentialsApi.disableAutoSignIn(googleApiClient);
        // The request covers password credentials as well as Google and Facebook accounts.
        CredentialRequest request = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .setAccountTypes(IdentityProviders.GOOGLE, IdentityProviders.FACEBOOK)
                .build();

        Auth.CredentialsApi.request(googleApiClient, request).setResultCallback(
                new ResultCallback<CredentialRequestResult>() {
                    @Override
                    public void onResult(@NonNull CredentialRequestResult result) {
                        if (result.getStatus().isSuccess()) {
                            Log.d(TAG, "credential requests successful");
                            enableButtons(fbLoginButton, gPlusButton, buttonSignInUp, true);
                            onCredentialRetrieved(result.getCredential());
                        } else {
                            resolveResult(result.getStatus());
                        }
                    }
                });
    }

    /**
     * A credential with no account type is a password credential and goes through
     * validateEmailLogin with its id and password. A Google credential builds a second client for
     * that account name, connects it and tries a silent sign-in. The result may be ready at once
     * or arrive through the callback. In both cases a missing account ends the attempt, while the
     * account's email goes to doGooglePlusLogin.
     */
    private void onCredentialRetrieved(Credential credential) {
        String accountType = credential.getAccountType();

        if (accountType == null) { // Email Login
            validateEmailLogin(credential.getId(), credential.getPassword());
        } else if (accountType.equals(IdentityProviders.GOOGLE)) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .setAccountName(credential.getId())
                    .build();

            // Kept in a field so onDestroy can disconnect it.
            credentialApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            credentialApiClient.connect();
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(credentialApiClient);
            if (opr.isDone()) {
                GoogleSignInResult result = opr.get();
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct == null) {
                    endLoginAuthProcess();
                } else {
                    gUserEmail = acct.getEmail();
                    doGooglePlusLogin(null, gUserEmail, null);
                }
            } else {
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult googleSignInResult) {
                        GoogleSignInAccount acct = googleSignInResult.getSignInAccount();
                        if (acct == null) {
                            endLoginAuthProcess();
                        } else {
                            gUserEmail = acct.getEmail();
                            doGooglePlusLogin(null, gUserEmail, null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Only RESOLUTION_REQUIRED opens the picker; the buttons then stay disabled until the 8017
     * result re-enables them.
     */
    private void resolveResult(Status status) {
        if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
            try {
                startIntentSenderForResult(status.getResolution().getIntentSender(), 8017,
                        null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "STATUS: Failed to send resolution.", e);
                enableButtons(fbLoginButton, gPlusButton, buttonSignInUp, true);
            }
        } else {
            Log.e(TAG, "STATUS: Unsuccessful credential request.");
            enableButtons(fbLoginButton, gPlusButton, buttonSignInUp, true);
        }
    }
}
