/*
 * Checks that a login, whether through the drawer or from a session stored before the launch, ends
 * with the app signed in to Firebase as the host user and with that user's info and device records
 * in the tree. Each test begins with an emptied Firebase tree and a running ApiServer, and ends
 * with AppSteps.endSession so that no login, receiver or listener carries into the next test.
 * Sign-in and the writes finish on the main looper after the calls return, so every check polls
 * through AppSteps.waitFor.
 */
package com.obravan.main;

import android.app.Application;
import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.obravan.models.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.function.BooleanSupplier;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(AppRunner.class)
public class FirebaseSignInTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Emptying the root matters because firebaseValue waits for a non-null value, so any
        // record it returns must have been written during this test.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        // The server must be up before any launch, because the app calls it at start as well as at
        // login.
        AppStart.startServer();
    }

    @After
    public void tearDown() {
        // Logs out if needed, stops the server and drops local receivers and Firebase listeners;
        // without it a later test could see this test's session.
        AppSteps.endSession();
    }

    /** After a login the app signs in to Firebase as the user and writes the user and device records. */
    @Test
    public void loginSignsInToFirebaseAndWritesUserRecords() throws Exception {
        // launch follows the launcher through each activity it starts and returns the home screen,
        // whose drawer is then used to log in.
        AppSteps.logInThroughDrawer(AppStart.launch(), AppSteps.HOST_EMAIL, AppSteps.HOST_PASSWORD);

        // The Firebase user is awaited first; each firebaseValue call below then waits on its own
        // for its path to appear.
        waitForFirebaseUser(AppSteps.HOST_ID);
        // The path spells out the same id that HOST_ID holds.
        Map<?, ?> userInfo = (Map<?, ?>) AppSteps.firebaseValue("integration/users/u1001/user_info");
        assertEquals("Anna Berg", userInfo.get("name"));
        assertEquals(AppSteps.HOST_EMAIL, userInfo.get("email"));
        assertEquals("EUR", userInfo.get("currency"));
        // The device record is keyed by DeviceManager.getDeviceId, so the test looks it up with
        // the id the app uses for this device.
        Map<?, ?> device = (Map<?, ?>) AppSteps.firebaseValue(
                "integration/users/u1001/devices/" + DeviceManager.getDeviceId(app));
        // Field names come from the app's string resources, so the test follows the keys the app
        // writes under.
        assertEquals(DeviceManager.getAppVersion(app), device.get(app.getString(R.string.firebase_app_version_key)));
        assertEquals(app.getString(R.string.firebase_os), device.get(app.getString(R.string.firebase_os_key)));
    }

    /**
     * A session kept from before the launch is signed in to Firebase at start, with a token the
     * app fetches from api_firebase_token: the stored one is over an hour old (and names another
     * user), so it is not used.
     */
    @Test
    public void sessionFromBeforeTheLaunchIsSignedInToFirebase() throws Exception {
        // The token is fetched through the test's own HTTP client, so the session is one the
        // server knows and the app's cookie store stays empty until launch.
        String token = AppSteps.serverToken(AppSteps.HOST_EMAIL, AppSteps.HOST_PASSWORD);
        // commit writes synchronously, so the preferences are in place before the launch reads
        // them.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.key_access_token), token)
                .putString(app.getString(R.string.key_userid), AppSteps.HOST_ID)
                .putString(app.getString(R.string.key_user_name), "Anna Berg")
                .putString(app.getString(R.string.key_firebase_token), "eyJ1aWQiOiJ1OTk5OSJ9") // {"uid":"u9999"}
                .putString(app.getString(R.string.key_firebase_token_timestamp), "20200101_120000")
                .commit();

        // No login step follows; the stored preferences are the only source of the session.
        AppStart.launch();

        // The test passes only if the signed-in uid is HOST_ID, not the uid named by the stored
        // Firebase token.
        waitForFirebaseUser(AppSteps.HOST_ID);
        Map<?, ?> userInfo = (Map<?, ?>) AppSteps.firebaseValue("integration/users/u1001/user_info");
        assertEquals("Anna Berg", userInfo.get("name"));
        // For the device record only its presence is checked here.
        assertNotNull(AppSteps.firebaseValue("integration/users/u1001/devices/" + DeviceManager.getDeviceId(app)));
    }

    /**
     * Both checks are needed: getCurrentUser is null until sign-in completes, and the uid must
     * match the expected user.
     */
    private static void waitForFirebaseUser(final String uid) throws InterruptedException {
        AppSteps.waitFor("Firebase user " + uid, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return FirebaseAuth.getInstance().getCurrentUser() != null
                        && uid.equals(FirebaseAuth.getInstance().getCurrentUser().getUid());
            }
        });
    }
}
