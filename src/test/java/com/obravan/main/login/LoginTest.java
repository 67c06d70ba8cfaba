/*
 * Robolectric tests of the login and sign-up form in the home screen's drawer, against the local
 * API server. `setUp` starts the server, launches the home screen and opens the form with
 * `openLoginForm`, which dismisses the dialog about missing Play services. Tests submit the form
 * through `AppSteps`, wait for the stored login state in `UserCredentials` or for a snackbar or
 * field error, and check the drawer, the server's record or the activity started next. Sign-in by
 * Facebook and Google is followed only to the library's activity and its answer. `openLoginForm`
 * is shared with `ForgetPasswordTest`, and `tearDown` ends any session a test opened.
 */
package com.obravan.main.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.KillSwitchActivity;
import com.obravan.main.R;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.gcm.GCMRegistrationIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import apiserver.ApiServer;

import static com.obravan.main.AppSteps.snackbarText;
import static com.obravan.main.AppSteps.visibleTexts;
import static com.obravan.main.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class LoginTest {

    /**
     * The launched home screen, whose drawer holds the form and whose started intents the tests
     * inspect.
     */
    private Activity home;
    /**
     * The form's root view, taken from the drawer's content fragment by `openLoginForm`.
     */
    private View form;

    @Before
    public void setUp() throws Exception {
        // Starting an activity the manifest lacks fails, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppStart.startServer();
        home = AppStart.launch();
        form = openLoginForm(home);
    }

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    @Test
    public void emailSignInShowsTheUserInTheDrawer() throws Exception {
        // Signs in with an address and password the test server accepts for the host account.
        AppSteps.submitLoginForm(home, "anna.berg@example.com", "harbour-view-12");

        // Login is asynchronous, and the stored credentials change only when it ends, so the
        // drawer is checked after this.
        waitFor("the login", () -> UserCredentials.getInstance().isLoggedIn(home));
        assertDrawerShowsUser("Anna Berg", "anna.berg@example.com");
    }

    @Test
    public void signInCarriesThisInstallsPushToken() throws Exception {
        // The start asked for this install's push registration; it runs as the system runs it.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Skips any other services the start requested, taking queued service intents until one
        // targets the registration service.
        while (registration.getComponent() == null
                || !GCMRegistrationIntentService.class.getName().equals(registration.getComponent().getClassName())) {
            registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Runs the service's `onCreate` and then `onStartCommand` with no flags and start id 1, as
        // the system would.
        Robolectric.buildService(GCMRegistrationIntentService.class, registration).create().startCommand(0, 1);
        // The service stores the token asynchronously, so the test waits before reading it.
        waitFor("the push token", () -> UserCredentials.getInstance().getDeviceToken(home) != null);
        String token = UserCredentials.getInstance().getDeviceToken(home);

        AppSteps.submitLoginForm(home, "anna.berg@example.com", "harbour-view-12");
        waitFor("the login", () -> UserCredentials.getInstance().isLoggedIn(home));
        // The server keeps the token it received with the login for the host's user id. Equality
        // shows that the sign-in request carried this install's token.
        assertEquals(token, ApiServer.deviceToken(AppSteps.HOST_ID));
    }

    @Test
    public void signInErrorsAreShownOnTheForm() throws Exception {
        // An empty password is caught on the form, and the error shows at once without a server
        // call.
        AppSteps.submitLoginForm(home, "anna.berg@example.com", "");
        assertEquals("This field is required.", error(R.id.edit_password_layout));

        // A wrong password passes the form's checks and is refused by the server, whose message
        // arrives as a snackbar.
        AppSteps.submitLoginForm(home, "anna.berg@example.com", "wrong-password");
        waitFor("a snackbar", () -> snackbarText(home) != null);
        assertEquals("The email address or password is incorrect.", snackbarText(home));
        assertFalse(UserCredentials.getInstance().isLoggedIn(home));
    }

    @Test
    public void emailSignUpCreatesTheAccountAndLogsIn() throws Exception {
        // Switches the form to sign-up, which adds the name fields typed into next.
        form.findViewById(R.id.section_sign_up).performClick();
        type(R.id.edit_first_name, "Nora");
        type(R.id.edit_last_name, "Lind");
        AppSteps.submitLoginForm(home, "nora.lind@example.com", "fjord-house-5");

        waitFor("the login", () -> UserCredentials.getInstance().isLoggedIn(home));
        assertDrawerShowsUser("Nora Lind", "nora.lind@example.com");
    }

    @Test
    public void signUpWithATakenAddressShowsTheServerMessage() throws Exception {
        form.findViewById(R.id.section_sign_up).performClick();
        type(R.id.edit_first_name, "Tom");
        type(R.id.edit_last_name, "Reed");
        // A 3-character password is below the 6 the form requires, so it shows a field error and
        // nothing is sent.
        AppSteps.submitLoginForm(home, "tom.reed@example.com", "abc");
        assertEquals("The password needs at least 6 characters.", error(R.id.edit_password_layout));

        // Only the password is retyped and the button clicked directly, because the other fields
        // keep their values from the last submit.
        type(R.id.edit_password, "another-pass");
        form.findViewById(R.id.button_sign_in_up).performClick();
        waitFor("a snackbar", () -> snackbarText(home) != null);
        // The address already has an account, so the server refuses the sign-up and no login is
        // stored.
        assertEquals("An account with this email address already exists. Please sign in.", snackbarText(home));
        assertFalse(UserCredentials.getInstance().isLoggedIn(home));
    }

    @Test
    public void migratedAccountOpensTheKillSwitchScreen() throws Exception {
        AppSteps.submitLoginForm(home, "max.olsen@example.com", "old-account-3");

        // For a migrated account the home screen closes and starts the kill-switch screen instead
        // of logging in.
        waitFor("the home screen to close", home::isFinishing);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(KillSwitchActivity.class.getName(), next.getComponent().getClassName());
        Activity killSwitch = Robolectric.buildActivity(KillSwitchActivity.class, next).setup().get();
        assertTrue(visibleTexts(killSwitch.getWindow().getDecorView()).contains("Your account has been migrated."));
        killSwitch.findViewById(R.id.kill_switch_continue).performClick();
        // The continue button starts a view intent whose address is checked below.
        Intent browser = shadowOf(killSwitch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.rentals.example/account-moved", browser.getDataString());
        assertFalse(UserCredentials.getInstance().isLoggedIn(home));
    }

    @Test
    public void formIsUsableWithoutPlayServices() throws Exception {
        // The buttons stay enabled even though `openLoginForm` has just dismissed the dialog about
        // missing Play services.
        assertTrue(form.findViewById(R.id.button_sign_in_up).isEnabled());
        assertTrue(form.findViewById(R.id.fb_sign_in_button).isEnabled());
        assertTrue(form.findViewById(R.id.google_sign_in_button).isEnabled());
    }

    @Test
    public void facebookButtonStartsTheFacebookLogin() throws Exception {
        form.findViewById(R.id.fb_sign_in_button).performClick();

        Intent next = shadowOf(home).getNextStartedActivity();
        // The button starts the library's own activity, and the check is by class name.
        assertEquals("com.facebook.FacebookActivity", next.getComponent().getClassName());
    }

    @Test
    public void googleButtonStartsTheGoogleSignInAndEndsOnItsAnswer() throws Exception {
        View loading = form.findViewById(R.id.login_loading_view);
        form.findViewById(R.id.google_sign_in_button).performClick();

        Intent signIn = shadowOf(home).getNextStartedActivity();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        // The loading view covers the form while the sign-in activity runs.
        assertTrue(loading.isShown());
        // The library's own sign-in screen finds no Play services and answers with a failure.
        Activity hub = Robolectric.buildActivity(Class.forName(signIn.getComponent().getClassName())
                .asSubclass(Activity.class), signIn).setup().get();
        // The library activity, built from the class the intent names, finishes in its own setup.
        assertTrue(hub.isFinishing());
        // Hands its result code and intent to the home screen, as the system would on return.
        shadowOf(home).receiveResult(signIn, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        // Lets the result handling run, which hides the loading view without a login.
        ShadowLooper.idleMainLooper();
        assertFalse(loading.isShown());
        assertFalse(UserCredentials.getInstance().isLoggedIn(home));
    }

    // Helpers

    /** Opens the drawer's log-in item and taps OK on the dialog that reports Play services missing. */
    static View openLoginForm(Activity home) {
        // Triggers the drawer's log-in item as a tap would, then idles the looper so that its
        // dialog appears.
        NavigationView drawer = home.findViewById(R.id.navigation_drawer_view);
        drawer.getMenu().performIdentifierAction(R.id.menu_login, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog playServices = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(playServices.isShowing());
        // The dialog must be the one about missing Play services, which shows whenever the form
        // opens in this environment.
        assertTrue(shadowOf(playServices).getMessage().toString().contains("without Google Play services"));
        playServices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the OK button, which puts the form fragment in the drawer
        // content.
        ShadowLooper.idleMainLooper();
        // The form is the view of the fragment in the drawer's content container, not a view found
        // through the activity.
        return ((AppCompatActivity) home).getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer_content).getView();
    }

    private void type(int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    /**
     * Reads the error of a text input layout.
     */
    private String error(int layoutId) {
        CharSequence error = ((TextInputLayout) form.findViewById(layoutId)).getError();
        // Returns null when the layout has no error, so a test can assert that none is shown.
        return error == null ? null : error.toString();
    }

    /**
     * Checks that the drawer reflects a signed-in user.
     */
    private void assertDrawerShowsUser(String name, String email) {
        NavigationView drawer = home.findViewById(R.id.navigation_drawer_view);
        // The user's name and email are in the drawer's first header view.
        View header = drawer.getHeaderView(0);
        assertEquals(name, ((TextView) header.findViewById(R.id.navigation_item_user_name)).getText().toString());
        assertEquals(email, ((TextView) header.findViewById(R.id.navigation_item_email)).getText().toString());
        Menu menu = drawer.getMenu();
        // Signed in, the menu gains the inbox item and loses the log-in item.
        assertNotNull(menu.findItem(R.id.menu_inbox));
        assertNull(menu.findItem(R.id.menu_login));
    }
}
