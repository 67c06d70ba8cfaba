/*
 * Hosts the LoginFragment declared in its layout and sets the fragment's mode from the launching
 * intent. Three broadcast receivers, registered through HAEventBus between onStart and onStop,
 * block back and home while a login runs and handle a completed login. On success it returns
 * RESULT_OK, which OnboardingActivity waits for; when launched from onboarding it also opens the
 * main content, and back returns to a new OnboardingActivity instead of just finishing.
 */
package com.obravan.main.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.obravan.events.HAEventBus;
import com.obravan.main.MainContentActivity;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.main.login.LoginFragment;
import com.obravan.utility.StringUtils;

import java.util.HashMap;
import java.util.List;

public class OnboardingLoginActivity extends HAActivity implements LoginFragment.OnLoginListener {
    LoginFragment loginFragment;
    /**
     * Comes from the "onboarding" extra, defaulting to true; OnboardingActivity never sets it, so
     * launches from there keep true.
     */
    boolean showOnboardingScreenOnBack = true;
    /**
     * Cleared by the login-begin event and set again on login end or success; while false, back
     * and home are ignored.
     */
    boolean allowBackAndHomeButtonPress;
    private static final int RC_SAVE = 1;
    private static final int RC_READ = 3;

    // Lists the broadcast receivers, subscribed to the messages they can receive.
    private BroadcastReceiver eventUserLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onEventUserLogin();
        }
    };

    private BroadcastReceiver eventLoginProcessBeginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onEventLoginBegin();
        }
    };

    private BroadcastReceiver eventLoginProcessEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onEventLoginEnd();
        }
    };

    // Map the Broadcast receiver with its respective event and pass it to the Event Bus
    // to notify once that event is triggered
    private HashMap<Integer, BroadcastReceiver> eventReceivers = new HashMap<Integer, BroadcastReceiver>() {{
        put(2, eventUserLoginReceiver);
        put(0, eventLoginProcessBeginReceiver);
        put(1, eventLoginProcessEndReceiver);
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_login);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        allowBackAndHomeButtonPress = true;

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Assumes the layout-declared LoginFragment is the first fragment the manager reports once
        // setContentView has inflated it.
        loginFragment = (LoginFragment)fragments.get(0);

        Intent intent = getIntent();
        if (intent != null) {
            int mode = intent.getIntExtra(getString(R.string.key_mode), 0);
            loginFragment.currentMode = mode;
            // The layout is refreshed after the mode is set so the fragment shows the requested
            // sign-in or sign-up form.
            loginFragment.refreshLayout();

            showOnboardingScreenOnBack = intent.getBooleanExtra("onboarding", true);
        }
        if (!showOnboardingScreenOnBack) {
            // Outside onboarding a fixed combined title is used, and onLoginModeChange does not
            // change it.
            this.setTitle(StringUtils.toCapitalCase(getString(R.string.NAVIGATION_DRAWER_SIGN_IN_OR_SIGN_UP)));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Receivers only get events while the activity is started; onStop unregisters the same
        // map.
        HAEventBus.getInstance().registerListeners(this, eventReceivers);
    }

    @Override
    protected void onStop() {
        super.onStop();

        HAEventBus.getInstance().unregisterListeners(this, eventReceivers);
    }

    @Override
    public void onBackPressed() {
        // Also reached from the home button, so both are ignored while a login is running.
        if (allowBackAndHomeButtonPress) {
            if (showOnboardingScreenOnBack) {
                showOnboardingScreen();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onEventLoginBegin() {
        allowBackAndHomeButtonPress = false;
    }

    private void onEventLoginEnd() {
        allowBackAndHomeButtonPress = true;
    }

    private void onEventUserLogin() {
        allowBackAndHomeButtonPress = true;
        // Gives OnboardingActivity's onActivityResult the RESULT_OK it needs to move on.
        setResult(RESULT_OK);
        if (showOnboardingScreenOnBack) {
            Intent intent = new Intent(this, MainContentActivity.class);
            // CLEAR_TOP removes activities above an existing MainContentActivity, including any
            // onboarding screens between them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onLoginModeChange() {
        // Only the onboarding flow switches titles: mode 0 shows the sign-in title, 1 the sign-up
        // title, and any other mode keeps the current title.
        if (loginFragment != null && showOnboardingScreenOnBack) {
            if (loginFragment.currentMode == 0) {
                this.setTitle(StringUtils.toCapitalCase(getString(R.string.SIGN_IN_TEXT)));
            } else if (loginFragment.currentMode == 1) {
                this.setTitle(StringUtils.toCapitalCase(getString(R.string.SIGN_UP_TITLE)));
            }
        }
    }

    private void showOnboardingScreen() {
        Intent intent = new Intent(this, OnboardingActivity.class);
        // NO_HISTORY keeps the reopened onboarding screen off the back stack once the user leaves
        // it; SINGLE_TOP with CLEAR_TOP reuse an existing instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

}
