/*
 * Walks the tutorial path: from the home screen's drawer to OnboardingActivity, from its buttons
 * to OnboardingLoginActivity in sign-up and sign-in modes, and after a login back to home with the
 * drawer logged in. Each activity is built by hand from the intent the previous one started, and
 * the sign-in result is handed back with receiveResult, so the test plays the part of the activity
 * stack. Tutorial buttons are found by their text through a search of the view tree.
 */
package com.obravan.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obravan.main.onboarding.OnboardingActivity;
import com.obravan.main.onboarding.OnboardingLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class OnboardingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /**
     * Drawer → tutorial; its sign-up and sign-in buttons open the login form in their mode; a
     * login there takes the user back to the home screen, logged in.
     */
    @Test
    public void tutorialLoginReturnsHomeLoggedIn() throws Exception {
        AppStart.startServer();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // MainActivity and home are built separately so the test keeps home's controller and can
        // later deliver the returning intent to it with newIntent.
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ActivityController<MainContentActivity> home =
                Robolectric.buildActivity(MainContentActivity.class, shadowOf(main).getNextStartedActivity()).setup();

        AppSteps.selectDrawerItem(home.get(), R.id.menu_onboarding);
        Intent tutorial = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), tutorial.getComponent().getClassName());
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class, tutorial).setup().get();

        // The two modes of the login screen are told apart by whether the first-name field is
        // shown.
        button(onboarding, R.string.SIGN_UP_TITLE).performClick();
        ActivityController<OnboardingLoginActivity> signUp = Robolectric.buildActivity(OnboardingLoginActivity.class,
                shadowOf(onboarding).getNextStartedActivityForResult().intent).setup();
        assertEquals(View.VISIBLE, signUp.get().findViewById(R.id.edit_first_name_layout).getVisibility());
        // The sign-up screen is taken through pause, stop and destroy before the sign-in screen is
        // opened.
        signUp.pause().stop().destroy();

        button(onboarding, R.string.SIGN_IN_TEXT).performClick();
        // The request is kept because its intent is what receiveResult is matched against below.
        ShadowActivity.IntentForResult signInRequest = shadowOf(onboarding).getNextStartedActivityForResult();
        final Activity signIn = Robolectric.buildActivity(OnboardingLoginActivity.class, signInRequest.intent).setup().get();
        assertEquals(View.GONE, signIn.findViewById(R.id.edit_first_name_layout).getVisibility());
        AppSteps.submitLoginForm(signIn, AppSteps.HOST_EMAIL, AppSteps.HOST_PASSWORD);
        // The login answer arrives asynchronously; the screen finishing marks that the login went
        // through.
        AppSteps.waitFor("the login screen to close", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return signIn.isFinishing();
            }
        });

        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // The sign-in screen's RESULT_OK is delivered to the tutorial by hand; in response the
        // tutorial starts home with onboardingLoginStatus set and finishes.
        shadowOf(onboarding).receiveResult(signInRequest.intent, Activity.RESULT_OK, null);
        Intent back = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainContentActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("onboardingLoginStatus", false));
        assertTrue(onboarding.isFinishing());
        // The returning intent goes to the existing home screen, whose drawer must then show the
        // inbox item and the user's email in its header.
        home.newIntent(back);
        assertNotNull(AppSteps.drawer(home.get()).getMenu().findItem(R.id.menu_inbox));
        assertEquals(AppSteps.HOST_EMAIL, ((TextView) AppSteps.drawer(home.get())
                .getHeaderView(0).findViewById(R.id.navigation_item_email)).getText().toString());
    }

    /**
     * Fails at once with a clear assertion if no button has the text, rather than with a null
     * pointer at the click.
     */
    private static Button button(Activity activity, int textId) {
        Button button = findButton(activity.getWindow().getDecorView(), activity.getString(textId));
        assertNotNull(button);
        return button;
    }

    /**
     * Depth-first over the view tree, returning the first Button in child order whose text equals
     * the given one; unlike the text collectors in AppSteps, it does not skip hidden views.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when neither this view nor any view under it matches.
        return null;
    }
}
