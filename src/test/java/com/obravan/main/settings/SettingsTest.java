/*
 * Robolectric test of the settings list: each test starts the stub API server, launches the app,
 * signs the guest in through the drawer and opens settings, and tearDown ends the session. The
 * tests flip switches and pick currencies in the CurrencyFragment picker. They check the outcome
 * in four places: the list rows, the server's stored switches (serverSwitches), UserCredentials
 * with the API cookie, and a local broadcast. The helpers find views by the child index of a row,
 * and a switch's or radio button's view id equals that index.
 */
package com.obravan.main.settings;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.R;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import apiserver.ApiServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static com.obravan.main.AppSteps.snackbarText;
import static com.obravan.main.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class SettingsTest {

    /**
     * Child indexes in the settings ListView; getChildAt counts laid-out children, so these match
     * adapter positions only while the list is not scrolled.
     */
    private static final int PUSH_ROW = 1;
    private static final int SMS_ROW = 2;
    private static final int CURRENCY_ROW = 4;

    private AppCompatActivity home;
    private ListView settings;

    /** Logs in the guest, whose profile has no phone number, and opens the drawer's settings. */
    @Before
    public void setUp() throws Exception {
        AppStart.startServer();
        home = (AppCompatActivity) AppStart.launch();
        AppSteps.logInThroughDrawer(home, "tom.reed@example.com", "pinecone-77");
        AppSteps.selectDrawerItem(home, R.id.menu_settings);
        settings = home.findViewById(R.id.searchListView);
        // Rows must exist before checkBox can look inside them; the push switch turning on shows
        // that the server's switch values have reached the list.
        waitFor("the switches", () -> settings.getChildCount() > SMS_ROW && checkBox(PUSH_ROW).isChecked());
    }

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /** The server's switches, a switch change saved there, and a currency change the whole app takes. */
    @Test
    public void switchesComeFromTheServerAndTheCurrencyChanges() throws Exception {
        // The guest starts with SMS alerts off and USD.
        assertFalse(checkBox(SMS_ROW).isChecked());
        assertEquals("USD", value(CURRENCY_ROW));

        // Push starts on, so the click turns it off; the save is asynchronous, so the server is
        // polled until it holds false.
        checkBox(PUSH_ROW).performClick();
        waitFor("the server to keep the switch", () -> !serverSwitches().get("app_notify_switch"));

        // Registered before the pick so the currency-change broadcast is counted; exactly one is
        // expected below.
        AtomicInteger currencyEvents = new AtomicInteger();
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                currencyEvents.incrementAndGet();
            }
        }, new IntentFilter(home.getString(R.string.broadcast_user_currency_changed)));
        CurrencyFragment picker = openCurrencyPicker();
        ListView currencies = picker.getView().findViewById(R.id.searchListView);
        assertEquals(5, currencies.getCount());
        assertTrue(radio(currencies, "USD").isChecked());
        // Only the position matters here: it is the child index of the EUR row, found by its
        // currency_short text.
        currencies.performItemClick(null, position(currencies, "EUR"), 0);

        // The picker closes itself only after a successful save, so this also waits for the save.
        waitFor("the picker to close", () -> !picker.isAdded());
        assertEquals("EUR", value(CURRENCY_ROW));
        assertEquals("EUR", UserCredentials.getInstance().getCurrency(home));
        assertEquals(1, currencyEvents.get());
        Map<String, String> headers = new HashMap<>();
        // getCookie fills the map with a "Cookie" entry; using it as the assertion message shows
        // the whole header on failure.
        ApiManager.getInstance().getCookie(headers);
        assertTrue(headers.get("Cookie"), headers.get("Cookie").contains("currency=EUR"));
    }

    /**
     * The server refuses SMS alerts without a phone number: its message shows and the switch goes
     * back. A currency save that fails keeps the old currency.
     */
    @Test
    public void refusedSwitchAndFailedCurrencySaveKeepTheOldValues() throws Exception {
        // The guest has no phone number, so the server refuses; the app shows the server's message
        // and puts the switch back.
        checkBox(SMS_ROW).performClick();
        String refusal = "Add a phone number to your profile to get SMS alerts.";
        waitFor("the server's message", () -> refusal.equals(snackbarText(home)));
        assertFalse(checkBox(SMS_ROW).isChecked());
        assertFalse(serverSwitches().get("sms_switch"));

        CurrencyFragment picker = openCurrencyPicker();
        ListView currencies = picker.getView().findViewById(R.id.searchListView);
        // With the server down, the GBP save fails with a network error, and the picker must stay
        // open with USD still selected.
        ApiServer.stop();
        currencies.performItemClick(null, position(currencies, "GBP"), 0);
        // contentEquals because the dialog message is a CharSequence, not a String.
        waitFor("the network error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && home.getString(R.string.ERROR_NETWORK_CONNECTION).contentEquals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertTrue(picker.getDialog().isShowing());
        assertTrue(radio(currencies, "USD").isChecked());
        assertFalse(radio(currencies, "GBP").isChecked());
        assertEquals("USD", UserCredentials.getInstance().getCurrency(home));
        assertEquals("USD", value(CURRENCY_ROW));
    }

    // Helpers

    /** The row's switch (the adapter gives it the row's position as id). */
    private CheckBox checkBox(int row) {
        // The adapter gives the switch its row position as view id, so the switch in row 1 has id
        // 1.
        return settings.getChildAt(row).findViewById(row);
    }

    private String value(int row) {
        return ((TextView) settings.getChildAt(row).findViewById(R.id.settings_texbox)).getText().toString();
    }

    private CurrencyFragment openCurrencyPicker() {
        // idleMainLooper runs the queued main-thread work so the fragment transaction has
        // committed; without it findFragmentByTag could return null.
        settings.performItemClick(settings.getChildAt(CURRENCY_ROW), CURRENCY_ROW, CURRENCY_ROW);
        ShadowLooper.idleMainLooper();
        return (CurrencyFragment) home.getSupportFragmentManager().findFragmentByTag("CurrencyFragment");
    }

    private static int position(ListView currencies, String code) {
        // Scans only laid-out children; a missing code fails the test with its name instead of
        // returning a bad index.
        for (int i = 0; i < currencies.getChildCount(); i++) {
            if (code.contentEquals(((TextView) currencies.getChildAt(i).findViewById(R.id.currency_short)).getText())) {
                return i;
            }
        }
        throw new AssertionError("No row for " + code);
    }

    private static RadioButton radio(ListView currencies, String code) {
        int position = position(currencies, code);
        // Like the switches, each radio button's view id is its row position.
        return currencies.getChildAt(position).findViewById(position);
    }

    /** The switches the server keeps for the session. */
    private Map<String, Boolean> serverSwitches() {
        JsonObject answer;
        try {
            // Asks the server itself, so the checks don't rest on what the app shows; a checked
            // exception is wrapped so callers need no throws clause.
            answer = AppSteps.callServer("POST", "users/notifications",
                    UserCredentials.getInstance().getAuthenticationToken(home));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Map<String, Boolean> switches = new HashMap<>();
        // If the answer lacks a key, get returns null and this line throws NullPointerException.
        switches.put("app_notify_switch", answer.get("app_notify_switch").getAsBoolean());
        switches.put("sms_switch", answer.get("sms_switch").getAsBoolean());
        return switches;
    }
}
