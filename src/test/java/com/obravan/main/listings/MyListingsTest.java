/*
 * Robolectric tests of the host's listings screen against the local API server. Each test starts
 * the server, then `HostSteps.openMyListings` signs in and returns the screen's RecyclerView. The
 * tests drive its rows, switches and the filter spinner, and `tearDown` ends the session. The
 * paging test restarts the server on the same port with a copy of its data that
 * `dataWithMoreListings` extends, so the app reads the longer list without any change to its
 * server address.
 */
package com.obravan.main.listings;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.BuildConfig;
import com.obravan.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import apiserver.ApiServer;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class MyListingsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so that `openMyListings` has a server to sign in against, with the
        // default data set.
        AppStart.startServer();
    }

    @After
    public void tearDown() {
        // Ends the session each test opened by signing in, so the next test starts signed out.
        AppSteps.endSession();
    }

    /**
     * The host's active listings show under the first filter; switching one off moves it to the
     * inactive filter, beside the listing that was inactive already.
     */
    @Test
    public void deactivatedListingMovesToTheInactiveFilter() throws Exception {
        // The first filter is the active one, so the three listings expected below are the host's
        // active ones in their server order.
        RecyclerView list = HostSteps.openMyListings(HostSteps.HOST_EMAIL, HostSteps.HOST_PASSWORD);
        Activity home = (Activity) list.getContext();
        assertEquals("Active listings", HostSteps.text(home, R.id.listings_header_text));
        assertEquals(Arrays.asList("Sunny loft above the Alfama rooftops", "Family house with patio in Graça",
                "Private room near Cais do Sodré"), HostSteps.titles(list));
        // The location and review count share one text view, with the spaced bullet written as an
        // escape.
        assertEquals("Lisbon , Portugal  \u2022  2 Reviews",
                HostSteps.row(list, "Sunny loft above the Alfama rooftops").location_reviewView.getText().toString());

        MyListingsAdapter.MyListingsViewHolder room = HostSteps.row(list, "Private room near Cais do Sodré");
        assertTrue(room.listingSwitch.isChecked());
        // The switch reads checked first, so this click deactivates the listing.
        room.listingSwitch.performClick();
        // Saving is asynchronous and the loading view covers it, so the filter is changed only
        // after the save ends and the lists read the new state.
        AppSteps.waitFor("the change to be saved", () -> !home.findViewById(R.id.loadingView).isShown());

        // Position 1 of the spinner is the inactive filter and position 0 the active one, as the
        // header text checked below shows.
        chooseFilter(home, 1);
        // Two rows here means the deactivated room plus the listing that was already inactive.
        // Waiting on the count also covers the reload.
        AppSteps.waitFor("the inactive listings", () -> HostSteps.titles(list).size() == 2);
        assertEquals("Inactive listings", HostSteps.text(home, R.id.listings_header_text));
        assertEquals(Arrays.asList("Private room near Cais do Sodré", "Studio in Belém (closed for works)"),
                HostSteps.titles(list));
        assertFalse(HostSteps.row(list, "Private room near Cais do Sodré").listingSwitch.isChecked());

        chooseFilter(home, 0);
        // With the room gone, the active filter drops from three rows to two.
        AppSteps.waitFor("the active listings", () -> HostSteps.titles(list).size() == 2);
        assertEquals(Arrays.asList("Sunny loft above the Alfama rooftops", "Family house with patio in Graça"),
                HostSteps.titles(list));
    }

    /** A host with 25 listings gets them 20 at a time: the rest come when the list is scrolled to its end. */
    @Test
    public void longListComesInPages() throws Exception {
        // Restarts the server on the port taken from `BuildConfig.SERVER_URL`, which the app is
        // built to call, now serving the enlarged data directory.
        ApiServer.stop();
        // Adds 22 copies to the host's listings. The wait below for 25 rows assumes the three
        // active listings of the first test plus these 22.
        ApiServer.start(URI.create(BuildConfig.SERVER_URL).getPort(), dataWithMoreListings(22));
        RecyclerView list = HostSteps.openMyListings(HostSteps.HOST_EMAIL, HostSteps.HOST_PASSWORD);
        // 20 rows and the loading footer.
        assertEquals(21, list.getAdapter().getItemCount());

        // Scrolling to position 20 brings the footer into view. That triggers the request for the
        // next page.
        list.scrollToPosition(20);
        // Five more rows arrive, making 25, and the count has no extra item for a footer once the
        // last page is in.
        AppSteps.waitFor("the second page", () -> list.getAdapter().getItemCount() == 25);
        // Copies are appended after the existing entries in order, so the last row, index 24, is
        // the 22nd copy.
        assertEquals("Flat 22", HostSteps.titles(list).get(24));
    }

    /** A filter with nothing in it says so. */
    @Test
    public void emptyFilterSaysThereAreNoListings() throws Exception {
        // Signs in as a second host, whose inactive filter is expected to be empty.
        RecyclerView list = HostSteps.openMyListings("olivia.grant@example.com", "thames-bridge-4");
        Activity home = (Activity) list.getContext();
        chooseFilter(home, 1);
        // The message is looked for among all visible texts of the window, because it is not a row
        // of the list.
        AppSteps.waitFor("the message", () -> HostSteps.visibleTexts(home.getWindow().getDecorView()).contains("No listings found."));
        // An empty filter yields no rows and no loading footer.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Taps the header (which opens the filter's list) and picks the item, as the list would. */
    private static void chooseFilter(Activity home, int position) {
        // Tapping the header first matches what a user does before the spinner's item is picked.
        home.findViewById(R.id.listings_header_text).performClick();
        ((Spinner) home.findViewById(R.id.listing_filter)).setSelection(position);
    }

    /** The server's data with this many more listings of the host, "Flat 1" to "Flat n". */
    private static File dataWithMoreListings(int count) throws Exception {
        // Works on a temporary copy, so the server's default data directory stays unchanged for
        // other tests.
        File dir = Files.createTempDirectory("listings").toFile();
        // Every entry of the default directory is copied by name, so the server finds the same
        // files in the new directory.
        for (File file : new File(ApiServer.DEFAULT_DATA_DIR).listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        File listings = new File(dir, "listings.json");
        // The file is read as UTF-8 and must hold a JSON array at its top level for
        // `getAsJsonArray` to succeed.
        JsonArray all = JsonParser.parseString(new String(Files.readAllBytes(listings.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        for (int i = 1; i <= count; i++) {
            // The first listing of the file is the template. `deepCopy` lets the edits below leave
            // that entry unchanged in the array.
            JsonObject flat = all.get(0).getAsJsonObject().deepCopy();
            // Ids run from `l3101` for i = 1 to `l3122` for i = 22, so they do not repeat across
            // copies.
            flat.addProperty("id", "l3" + (100 + i));
            flat.addProperty("title", "Flat " + i);
            all.add(flat);
        }
        // Overwrites only the copied `listings.json` with the grown array.
        Files.write(listings.toPath(), all.toString().getBytes(StandardCharsets.UTF_8));
        return dir;
    }
}
