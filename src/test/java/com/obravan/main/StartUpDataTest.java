/*
 * Checks that a cold start fetches the init data from ApiServer and saves it where InitData and
 * Tips read it. Only the server is stopped afterwards, with no endSession, since no user logs in
 * here.
 */
package com.obravan.main;

import android.app.Activity;

import com.obravan.models.api.InitData;
import com.obravan.models.api.Tips;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class StartUpDataTest {

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    /** A cold start fetches api_init and saves it where the currency picker, calendar and inbox read it. */
    @Test
    public void coldStartSavesInitDataForItsReaders() throws Exception {
        AppStart.startServer();
        final Activity home = AppStart.launch();

        // The save follows an asynchronous fetch and getCurrencies stays null until then, so the
        // test polls for it.
        AppSteps.waitFor("the saved currencies", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return InitData.getCurrencies(home) != null;
            }
        });
        Map<String, String> currencies = InitData.getCurrencies(home);
        // These counts and values are the ones the test server's init answer supplies: 5
        // currencies, a calendar window of 18 and an email interval of 10.
        assertEquals(5, currencies.size());
        assertEquals("Danish Krone (kr)", currencies.get("DKK"));
        assertEquals(18, InitData.getCalendarSearchWindow(home));
        assertEquals(10, InitData.getEmailInterval(home));
        // The tip for a tag may be either of the two texts, so the assertion accepts either one.
        assertTrue(Arrays.asList("Tell the host who is coming and why you are travelling.",
                "Ask the host about check-in times before you book.")
                .contains(Tips.getInstance().getTipForTag(home, "booking")));
    }
}
