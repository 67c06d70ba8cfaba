/*
 * Robolectric tests of the password reset screen, opened from the login form's link. `setUp`
 * starts the server, launches the home screen and opens the login form through
 * `LoginTest.openLoginForm`. `openForgetPassword` taps the link and returns the started intent,
 * which each test builds into the reset activity. The reset screen's result is handed back to the
 * home screen with `receiveResult`, because Robolectric does not deliver it by itself. The tests
 * cover a known address, input the screen refuses locally or from the server, and an account that
 * must still sign up.
 */
package com.obravan.main.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import apiserver.ApiServer;

import static com.obravan.main.login.LoginTest.openLoginForm;
import static com.obravan.main.AppSteps.snackbarText;
import static com.obravan.main.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ForgetPasswordTest {

    /**
     * The launched home screen, which holds the login form in its drawer and receives the reset
     * screen's result.
     */
    private Activity home;
    /**
     * The login form's view. The tests type into it before opening the reset screen and read it
     * after the result returns.
     */
    private View form;

    @Before
    public void setUp() throws Exception {
        // With this on, starting an activity that the manifest does not declare fails, as on a
        // device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppStart.startServer();
        home = AppStart.launch();
        form = openLoginForm(home);
    }

    @After
    public void tearDown() throws Exception {
        // These tests never sign in, so stopping the server started in `setUp` is the only
        // cleanup.
        ApiServer.stop();
    }

    @Test
    public void knownAddressGetsTheResetMessageOnTheForm() throws Exception {
        ((TextView) form.findViewById(R.id.edit_email)).setText("anna.berg@example.com");
        // The email typed into the form first is carried in the intent, which is why the reset
        // field shows it.
        Intent started = openForgetPassword();
        Activity reset = Robolectric.buildActivity(ForgetPasswordActivity.class, started).setup().get();
        assertEquals("anna.berg@example.com", ((TextView) reset.findViewById(R.id.forget_password_email)).getText().toString());

        reset.findViewById(R.id.button_reset_password).performClick();
        // A successful request closes the reset screen, and only then are its result code and
        // intent final.
        waitFor("the reset screen to close", reset::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        // Feeds the reset screen's result into the home screen's result handling, which shows the
        // snackbar checked next.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, shadowOf(reset).getResultIntent());
        waitFor("a snackbar", () -> snackbarText(home) != null);

        assertEquals("We have sent a link to reset your password to anna.berg@example.com.", snackbarText(home));
        // The form keeps the address it had, so the user can sign in with it directly.
        assertEquals("anna.berg@example.com", ((TextView) form.findViewById(R.id.edit_email)).getText().toString());
    }

    @Test
    public void invalidAndUnknownAddressesKeepTheScreen() throws Exception {
        Activity reset = Robolectric.buildActivity(ForgetPasswordActivity.class, openForgetPassword()).setup().get();
        TextInputLayout layout = reset.findViewById(R.id.forget_password_email_layout);
        TextView email = reset.findViewById(R.id.forget_password_email);

        reset.findViewById(R.id.button_reset_password).performClick();
        // An empty field is refused on the screen itself. The error is set on the click, so no
        // wait is needed.
        assertEquals("Please enter your email address.", layout.getError().toString());

        email.setText("anna.berg@example");
        reset.findViewById(R.id.button_reset_password).performClick();
        // An address without a domain ending fails the local format check, again with no server
        // call.
        assertEquals("Please enter a valid email address.", layout.getError().toString());

        email.setText("nobody@example.com");
        reset.findViewById(R.id.button_reset_password).performClick();
        // A well-formed address that no account uses goes to the server, so the test waits for the
        // answer's snackbar.
        waitFor("a snackbar", () -> snackbarText(reset) != null);
        assertEquals("No account uses the email address nobody@example.com.", snackbarText(reset));
        // After a refusal the screen stays open for another try.
        assertFalse(reset.isFinishing());
    }

    @Test
    public void preregisteredAddressMovesTheFormToSignUp() throws Exception {
        ((TextView) form.findViewById(R.id.edit_email)).setText("lena.marsh@example.com");
        Intent started = openForgetPassword();
        Activity reset = Robolectric.buildActivity(ForgetPasswordActivity.class, started).setup().get();

        reset.findViewById(R.id.button_reset_password).performClick();
        String message = "Your account is not set up yet. Sign up with lena.marsh@example.com to choose a password.";
        // The server answers a preregistered address with a dialog whose message names the
        // address. The wait polls until that exact message is the latest alert.
        waitFor("the server message dialog", () -> message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work of the button click, so that the screen has finished before the
        // next assertion.
        ShadowLooper.idleMainLooper();
        assertTrue(reset.isFinishing());
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, shadowOf(reset).getResultIntent());
        // Lets the home screen apply the result, which switches the form to sign-up and fills it
        // in.
        ShadowLooper.idleMainLooper();

        // The first-name field shows only in sign-up mode. Its names and email come from the reset
        // screen's result.
        assertTrue(form.findViewById(R.id.edit_first_name_layout).isShown());
        assertEquals("Lena", ((TextView) form.findViewById(R.id.edit_first_name)).getText().toString());
        assertEquals("Marsh", ((TextView) form.findViewById(R.id.edit_last_name)).getText().toString());
        assertEquals("lena.marsh@example.com", ((TextView) form.findViewById(R.id.edit_email)).getText().toString());
    }

    /** Taps the form's "forgot password" link and returns the intent it started. */
    private Intent openForgetPassword() {
        form.findViewById(R.id.option_forget_password).performClick();
        // Takes the next intent from Robolectric's queue of started activities. A stale intent
        // from earlier in the test would fail the class check below.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ForgetPasswordActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }
}
