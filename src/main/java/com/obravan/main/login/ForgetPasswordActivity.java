/*
 * Collects an email address, asks the reset-password endpoint to send a reset, and reports the
 * outcome to the calling activity. onCreate prefills the field from the starting intent's email
 * extra. onClickResetPassword runs doResetPassword, which validates the text and only then calls
 * passwordResetApiCall. The success listener either finishes with RESULT_OK plus the message and
 * email, hands a pre-registered account to handlePreregisteredUser, or shows the server message in
 * a snackbar. The failure listener offers a retry that repeats validation, and leaving through the
 * home button returns RESULT_CANCELED.
 */
package com.obravan.main.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obravan.analytics.Analytics;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.ForgetPasswordResponse;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingView;

public class ForgetPasswordActivity extends HAActivity {

    private static String TAG = "ForgetPassword";

    private LoadingView loadingView;
    private TextInputLayout forgetPasswordEmailEditLayout;
    private TextInputEditText forgetPasswordEmailEditText;
    /**
     * Fetched on the first request and then reused for later requests from this activity.
     */
    private ApiManager apiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackScreen(this, Analytics.ScreenType.FORGET_PASSWORD);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadingView = (LoadingView) findViewById(R.id.forget_password_loading_view);
        View contentView = findViewById(R.id.forget_password_content_view);
        if (contentView != null) {
            // Tapping the content area outside the field dismisses the soft keyboard.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SystemUtil.hideSoftKeyBoard(ForgetPasswordActivity.this);
                }
            });
        }

        String title = StringUtils.toCapitalCase(getString(R.string.RESET_PASSWORD_TEXT));
        // The same capitalised title is reused below as the reset button's text.
        setTitle(title);

        TextView instructionMessage = (TextView) findViewById(R.id.forget_password_instruction);
        String message = StringUtils.toSentenceCase(getString(R.string.INSTRUCTION_RESET_PWD));
        instructionMessage.setText(message);

        // Grab email field and initialize with value passed by previous Activity
        forgetPasswordEmailEditLayout = (TextInputLayout) findViewById(R.id.forget_password_email_layout);
        forgetPasswordEmailEditText = (TextInputEditText) findViewById(R.id.forget_password_email);
        Intent currentIntent = getIntent();
        if (currentIntent != null && forgetPasswordEmailEditText != null) {
            // If the extra is absent, the field is given null text and starts empty.
            String initialEmail = currentIntent.getStringExtra(getString(R.string.key_email));
            forgetPasswordEmailEditText.setText(initialEmail);
        }

        Button passwordResetButton = (Button) findViewById(R.id.button_reset_password);
        passwordResetButton.setText(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the public (View) signature that a layout onClick binding requires; the view argument
     * is not used.
     */
    public void onClickResetPassword(View view) {
        doResetPassword();
    }

    private void doResetPassword() {
        // Hide soft key board
        SystemUtil.hideSoftKeyBoard(this);

        // Error display is switched on before validation so either message can appear, and
        // switched off again once the address passes.
        forgetPasswordEmailEditLayout.setErrorEnabled(true);

        String emailId = forgetPasswordEmailEditText.getText().toString().trim();
        // The checks run in order, blank first and then format. Each failure shows its own message
        // and returns focus to the field, and only an address that passes both reaches the network
        // call.
        if (!StringUtils.isValid(emailId)) {
            forgetPasswordEmailEditLayout.setError(getString(R.string.EMAIL_FIELD_BLANK));
            forgetPasswordEmailEditText.requestFocus();
        } else {
            if (!StringUtils.isValidEmail(emailId)) {
                forgetPasswordEmailEditLayout.setError(getString(R.string.MSG_ENTER_VALID_EMAIL));
                forgetPasswordEmailEditText.requestFocus();
            } else {
                forgetPasswordEmailEditLayout.setError(null);
                forgetPasswordEmailEditLayout.setErrorEnabled(false);
                // Removes any snackbar still showing, such as a retry prompt from an earlier
                // failed attempt.
                dismissCurrentSnackBar();

                // Showing loading indicator as toast
                loadingView.showLoadingAsToast(getString(R.string.SENDING_TEXT), false);
                passwordResetApiCall(emailId);
            }
        }
    }

    // MARK: - Password reset api integration

    /*
     * Reset Password Api integration
     */
    private void passwordResetApiCall(String emailId) {

        if (apiManager == null) {
            apiManager = ApiManager.getInstance();
        }

        String passwordResetApi = getResources().getString(R.string.api_reset_password);
        // Parameters are cleared before this request's values are set, so values left on the
        // manager are not sent along.
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
        apiManager.setParam(getResources().getString(R.string.key_email), emailId);
        apiManager.fetchData(onPasswordResetSuccess(emailId), onPasswordResetFailure(), ForgetPasswordResponse.class, passwordResetApi, Request.Method.POST);
    }

    private Response.Listener<ForgetPasswordResponse> onPasswordResetSuccess(final String emailId) {
        return new Response.Listener<ForgetPasswordResponse>() {
            @Override
            public void onResponse(ForgetPasswordResponse response) {
                // If Utility.isShowing is false for this activity, the response is ignored and
                // nothing is shown or finished.
                if (!Utility.isShowing(ForgetPasswordActivity.this)) {
                    return;
                }

                loadingView.hideLoading();

                // On success, the server's message goes back to the caller.
                if (response.resetFlag) {
                    Intent intent = new Intent();
                    intent.putExtra(getString(R.string.key_message), response.message);
                    // The email is read from the field again instead of taken from the emailId
                    // argument, so it is the untrimmed text as it stands now.
                    String emailId = forgetPasswordEmailEditText.getText().toString();
                    if(emailId != null) {
                        intent.putExtra(getString(R.string.key_email), emailId);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // The state is compared case-insensitively with the preregistered state
                    // string, and a null userState falls through to the snackbar branch.
                    if (response.userState != null && response.userState.equalsIgnoreCase(getString(R.string.key_preregistered_state))) {
                        handlePreregisteredUser(response);
                    } else {
                        final View rootView = findViewById(R.id.root_layout);
                        String tapText = getString(R.string.BUTTON_DISMISS_ALERT);
                        // With a null action, the snackbar only offers dismissal and no follow-up.
                        showSnackBarAlert(rootView, response.message, tapText, null);
                    }
                }
            }
        };
    }

    private Response.ErrorListener onPasswordResetFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The retry runs doResetPassword rather than the API call, so the current field
                // text is trimmed and validated again before resending.
                Log.e(TAG, "Reset Password API failure");
                showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY), new SnackBarActionListener() {
                    @Override
                    public void onSnackBarAction() {
                        doResetPassword();
                    }
                });
                loadingView.hideLoading();
            }
        };
    }

    private void handlePreregisteredUser(final ForgetPasswordResponse resp) {
        final AlertDialog.Builder preregisterActionDialogBuilder = new AlertDialog.Builder(this);
        preregisterActionDialogBuilder.setMessage(resp.message);
        // The dialog cannot be cancelled, so its single button is the only way out, and that
        // button always finishes the activity.
        preregisterActionDialogBuilder.setCancelable(false);
        preregisterActionDialogBuilder.setPositiveButton(getString(R.string.BUTTON_DISMISS_ALERT), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // Marks the result as pre-registered and passes back the server message and the
                // user's email and names from userDetails.
                intent.putExtra(getString(R.string.key_preregistered_state), true);
                intent.putExtra(getString(R.string.key_message), resp.message);
                intent.putExtra(getString(R.string.key_email), resp.userDetails.email);
                intent.putExtra(getString(R.string.key_first_name), resp.userDetails.firstName);
                intent.putExtra(getString(R.string.key_last_name), resp.userDetails.lastName);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Showing is posted to the UI thread with runOnUiThread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                preregisterActionDialogBuilder.show();
            }
        });
    }
}
