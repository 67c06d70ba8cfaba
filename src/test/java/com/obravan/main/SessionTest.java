/*
 * Covers the session lifecycle against ApiServer: a logout from the drawer ends the session on the
 * server, the auth answer's cookie supplies the currency and a logout clears token, cookies and
 * currency, and a stored token the server rejects at start leads to a logout with the expiry
 * message. Each test gets a running server in setUp and endSession in tearDown. Server state is
 * checked from outside the app with AppSteps.callServer, so those checks leave the app's cookies
 * alone.
 */
package com.obravan.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import com.google.firebase.auth.FirebaseAuth;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class SessionTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppStart.startServer();
    }

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /** Drawer header email → profile options → log out: the server ends the session of the user's token. */
    @Test
    public void logoutFromDrawerEndsTheServerSession() throws Exception {
        final Activity home = AppStart.launch();
        AppSteps.logInThroughDrawer(home, AppSteps.HOST_EMAIL, AppSteps.HOST_PASSWORD);
        // The token is read before the logout, which drops it from the app; the same token is then
        // used to probe the server.
        final String token = UserCredentials.getInstance().getAuthenticationToken(home);
        // A 200 here shows the token is live, so a later 401 can only come from the logout.
        assertEquals(200, AppSteps.callServer("GET", "firebase/token", token).get("http_status").getAsInt());

        home.findViewById(R.id.navigation_item_email_container).performClick();
        AppSteps.selectDrawerItem(home, R.id.menu_logout);

        // The logout call finishes asynchronously, so the server is polled until it rejects the
        // token; checked exceptions are wrapped because getAsBoolean cannot throw them.
        AppSteps.waitFor("the server to end the session", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                try {
                    return AppSteps.callServer("GET", "firebase/token", token).get("http_status").getAsInt() == 401;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // Runs pending main-thread work so the drawer and Firebase state reflect the logout before
        // the assertions.
        ShadowLooper.idleMainLooper();
        assertFalse(UserCredentials.getInstance().isLoggedIn(home));
        Menu menu = AppSteps.drawer(home).getMenu();
        assertNotNull(menu.findItem(R.id.menu_login));
        assertNull(menu.findItem(R.id.menu_logout));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The logout answer was no 401: nothing reopened the launcher with "session expired".
        assertNull(shadowOf(app).getNextStartedActivity());
        // No toast either, which the expiry path would have shown.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The user's currency comes from the cookie of the auth answer and goes back in the Cookie
     * header with the bearer token; logging out drops token, cookies and currency.
     */
    @Test
    public void authCookieGivesTheCurrencyAndLogoutDropsTokenAndCookies() throws Exception {
        Activity home = AppStart.launch();
        // A second user, whose auth answer carries the USD currency cookie that the assertions
        // below expect.
        AppSteps.logInThroughDrawer(home, "tom.reed@example.com", "pinecone-77");

        assertEquals("USD", UserCredentials.getInstance().getCurrency(home));
        Map<String, String> headers = new HashMap<>();
        // getCookie and getAuthHeader fill the map with the headers the app sends; the same two
        // calls are repeated after the logout for comparison.
        ApiManager.getInstance().getCookie(headers);
        ApiManager.getInstance().getAuthHeader(headers);
        assertTrue(headers.get("Cookie").contains("currency=USD"));
        assertEquals("bearer " + UserCredentials.getInstance().getAuthenticationToken(home), headers.get("Authorization"));

        // The logout is called directly rather than through the drawer, so only the local clearing
        // is checked.
        UserCredentials.getInstance().logout(home);

        headers.clear();
        ApiManager.getInstance().getCookie(headers);
        ApiManager.getInstance().getAuthHeader(headers);
        assertNull(headers.get("Authorization"));
        // String.valueOf turns a missing Cookie header into "null", so the check holds whether the
        // header is gone or only lacks the currency.
        assertFalse(String.valueOf(headers.get("Cookie")).contains("currency"));
        // After the logout the currency reads as an empty string, not null.
        assertEquals("", UserCredentials.getInstance().getCurrency(home));
    }

    /**
     * A session the server no longer knows: at start the Firebase token call answers 401, which
     * logs the user out and reopens the launcher with the "session expired" message.
     */
    @Test
    public void unknownSessionAtStartLogsOutWithMessage() throws Exception {
        // The server never issued this token, so it rejects it, while the stored user id makes the
        // app treat itself as logged in at start.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.key_access_token), "ended-session")
                .putString(app.getString(R.string.key_userid), AppSteps.HOST_ID)
                .commit();

        // Built by hand instead of through AppStart.launch so the test can pick up the launcher's
        // restart itself and check the toast it shows.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The 401 comes back asynchronously, so the test waits on the app's own logged-in state.
        AppSteps.waitFor("the logout", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !UserCredentials.getInstance().isLoggedIn(app);
            }
        });
        // Started after the home screen (the list of started activities is read latest first).
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // Building the restarted launcher is what shows the auth-failure toast.
        main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(app.getString(R.string.ERROR_AUTH_FAILURE_MSG), ShadowToast.getTextOfLatestToast());
        // The home screen that the restarted launcher opens must show the logged-out drawer with
        // the login item.
        Activity home = Robolectric.buildActivity(MainContentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertNotNull(AppSteps.drawer(home).getMenu().findItem(R.id.menu_login));
    }
}
