package com.obravan.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.obravan.models.UserCredentials;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import apiserver.ApiServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the session tests share: waiting for the paused main looper, the drawer and the login
 * form as a user works them, and looks at the Firebase stand-in's tree and at the API stand-in
 * from outside the app.
 */
public final class AppSteps {

    public static final String HOST_EMAIL = "anna.berg@example.com";
    public static final String HOST_PASSWORD = "harbour-view-12";
    public static final String HOST_ID = "u1001";

    private AppSteps() {
    }

    /**
     * Runs the main looper, its clock going with real time so that animations end, until the
     * condition holds; fails after about 5 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Leaves the app logged out, stops the API stand-in and drops the local broadcast receivers and
     * Firebase listeners of this test's screens (which stay started), so the next test starts clean:
     * an open conversation would otherwise fetch on the next test's Firebase writes.
     */
    public static void endSession() {
        Application app = RuntimeEnvironment.getApplication();
        if (UserCredentials.getInstance().isLoggedIn(app)) {
            UserCredentials.getInstance().logout(app);
        }
        ShadowLooper.idleMainLooper();
        ApiServer.stop();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field registrations = FirebaseDatabase.class.getDeclaredField("registrations");
            registrations.setAccessible(true);
            ((List<?>) registrations.get(FirebaseDatabase.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static NavigationView drawer(Activity home) {
        return (NavigationView) home.findViewById(R.id.navigation_drawer_view);
    }

    /** Taps a drawer item, as NavigationView does. */
    public static void selectDrawerItem(Activity home, int itemId) {
        drawer(home).getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Types into the login form on the screen and taps its sign-in button. */
    public static void submitLoginForm(Activity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.edit_email)).setText(email);
        ((EditText) screen.findViewById(R.id.edit_password)).setText(password);
        screen.findViewById(R.id.button_sign_in_up).performClick();
    }

    /** The text of the snackbar shown in the activity, or null. */
    public static String snackbarText(Activity activity) {
        View text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null || !text.isShown() ? null : ((TextView) text).getText().toString();
    }

    /** The texts of the shown TextViews under the view, one a line. */
    public static String visibleTexts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.isShown() && view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Drawer → log in → the form, until the drawer shows the logged-in menu. */
    public static void logInThroughDrawer(final Activity home, String email, String password) throws InterruptedException {
        selectDrawerItem(home, R.id.menu_login);
        submitLoginForm(home, email, password);
        waitFor("the logged-in drawer", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return drawer(home).getMenu().findItem(R.id.menu_inbox) != null;
            }
        });
    }

    /** The value at a path of the Firebase stand-in's tree, read as the app reads it, once it is there. */
    public static Object firebaseValue(String path) throws InterruptedException {
        final AtomicReference<Object> value = new AtomicReference<>();
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value.set(dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child(path);
        reference.addValueEventListener(listener);
        try {
            waitFor("Firebase " + path, new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return value.get() != null;
                }
            });
        } finally {
            reference.removeEventListener(listener);
        }
        return value.get();
    }

    /** Signs in to the API stand-in from outside the app; returns the session's token. */
    public static String serverToken(String email, String password) throws Exception {
        return callServer("POST", "users/login?email=" + email + "&password=" + password, null).get("token").getAsString();
    }

    /**
     * Calls the API stand-in from outside the app (its own client, so the app's cookie store
     * stays untouched). Returns the answer with its HTTP status under "http_status".
     */
    public static JsonObject callServer(String method, String pathAndQuery, String bearerToken) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BuildConfig.SERVER_URL + "api/apps/v2/" + pathAndQuery))
                .method(method, HttpRequest.BodyPublishers.noBody());
        if (bearerToken != null) {
            request.header("Authorization", "bearer " + bearerToken);
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        JsonObject answer = JsonParser.parseString(response.body()).getAsJsonObject();
        answer.addProperty("http_status", response.statusCode());
        return answer;
    }
}
