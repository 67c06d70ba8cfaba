/*
 * Drives the favourites screen end to end through the running app: each test seeds group and
 * listing records into the Firebase tree, launches the app, logs in through the drawer, opens the
 * favourites screen and then a group's listings screen. The steps hand activities along a chain,
 * each started intent being popped from the Robolectric shadow and built into the next activity,
 * so a test's order of steps matters. Assertions read views, the map's markers and the database
 * tree afterwards. Helpers such as seed, row and texts are shared with FavouritesTest.
 */
package com.obravan.main.favourites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.FirebaseDatabase;
import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.R;
import com.obravan.main.listings.ListingActivity;
import com.obravan.main.search.SearchFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static com.obravan.main.favourites.FavouritesTest.FAVOURITES;
import static com.obravan.main.favourites.FavouritesTest.favourite;
import static com.obravan.main.favourites.FavouritesTest.group;
import static com.obravan.main.favourites.FavouritesTest.image;
import static com.obravan.main.favourites.FavouritesTest.row;
import static com.obravan.main.favourites.FavouritesTest.seed;
import static com.obravan.main.favourites.FavouritesTest.texts;
import static com.obravan.main.favourites.FavouritesTest.valueAt;
import static com.obravan.main.favourites.FavouritesTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The favourites screen (drawer → favourites), a group's listings in list and map form, and
 * renaming and deleting a group from its menu. The user's groups are in the Firebase stand-in
 * from an earlier session.
 */
@RunWith(AppRunner.class)
public class FavouritesScreenTest {

    @Before
    public void setUp() throws Exception {
        // Writing null at the root empties the whole tree, so groups seeded by an earlier test
        // never leak into this one.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        // The server must be up before any test calls AppStart.launch, since the screens fetch
        // listing details from it.
        AppStart.startServer();
    }

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so the next test starts logged out.
        AppSteps.endSession();
    }

    /**
     * The screen shows the groups that hold listings, with their counts and images; a group opens
     * its listings, fetched from the API, as a list and as a map.
     */
    @Test
    public void groupsAndAGroupsListings() throws Exception {
        seed(FAVOURITES + "/groups/g1", group("Beach houses", 1, image("l2011")));
        seed(FAVOURITES + "/groups/g2", group("City breaks", 3, image("l2001"), image("l2005"), image("l2008")));
        // g3 has a count of 0 and no listing records; the assertions below expect it to be left
        // off the screen.
        seed(FAVOURITES + "/groups/g3", group("Someday", 0));
        seed(FAVOURITES + "/listings/l2011", favourite("g1", "l2011"));
        seed(FAVOURITES + "/listings/l2001", favourite("g2", "l2001"));
        seed(FAVOURITES + "/listings/l2005", favourite("g2", "l2005"));
        seed(FAVOURITES + "/listings/l2008", favourite("g2", "l2008"));
        Activity home = favouritesScreen();

        // The grid appears only after the favourites snapshot arrives, hence the wait rather than
        // a direct lookup.
        RecyclerView grid = waitForRows(home, R.id.favourites_list);
        assertEquals(Arrays.asList("Beach houses", "City breaks"), texts(grid, R.id.favourites_title));
        assertEquals(Arrays.asList("1 listing", "3 listings"), texts(grid, R.id.favourites_count));
        // A group with one image shows the single large image view and hides the tiles; with three
        // images, all three tiles show instead.
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.favourites_image).getVisibility());
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.favourites_image_grid_1).getVisibility());
        for (int tile : new int[] {R.id.favourites_image_grid_1, R.id.favourites_image_grid_2, R.id.favourites_image_grid_3}) {
            assertEquals(View.VISIBLE, row(grid, 1).findViewById(tile).getVisibility());
        }

        Activity group = openGroup(home, grid, 1);
        assertEquals("City breaks", ((TextView) group.findViewById(R.id.favourites_actionbar_title)).getText().toString());
        // Already in alphabetical order, because the screen's order is not asserted and both sides
        // are compared after sorting.
        List<String> titles = Arrays.asList("Canal-side flat in Christianshavn", "Garden flat in Hackney",
                "Sunny loft above the Alfama rooftops");
        RecyclerView list = waitForRows(group, R.id.map_photo_listings_list_view);
        // sorted() sorts the list returned by texts() in place, which is a fresh list built for
        // this call.
        assertEquals(titles, sorted(texts(list, R.id.listing_title)));
        // The saved listing's heart is checked on this screen because it is a favourite.
        assertTrue(FavouritesTest.heart(list, 0).isChecked());

        group.findViewById(R.id.favourites_map_toggle_button).performClick();
        // Lets the main looper run the switch to the map before looking for the strip and the map.
        ShadowLooper.idleMainLooper();
        RecyclerView strip = waitForRows(group, R.id.map_photo_listings_list_view);
        assertEquals(titles, sorted(texts(strip, R.id.listing_title)));
        LatLng centre = map(group).getCameraPosition().target;
        // The three listings lie in Lisbon, London and Copenhagen, so a camera fitted to their
        // pins has its target strictly inside these latitude and longitude bounds.
        assertTrue(centre + " between Lisbon and Copenhagen", centre.latitude > 38.7 && centre.latitude < 55.7
                && centre.longitude > -9.2 && centre.longitude < 12.6);

        group.findViewById(R.id.favourites_list_toggle_button).performClick();
        ShadowLooper.idleMainLooper();
        list = waitForRows(group, R.id.map_photo_listings_list_view);
        // The list order is not fixed, so the Lisbon row is found by its title rather than by
        // position; its id is l2001.
        int lisbon = texts(list, R.id.listing_title).indexOf("Sunny loft above the Alfama rooftops");
        row(list, lisbon).performClick();
        // getNextStartedActivity pops the last intent the group screen started; a later call would
        // not see it again.
        Intent listing = shadowOf(group).getNextStartedActivity();
        assertEquals(ListingActivity.class.getName(), listing.getComponent().getClassName());
        assertEquals("l2001", listing.getStringExtra(group.getString(R.string.key_listingid)));
    }

    /**
     * A group's menu renames it and deletes it with its listings; with nothing left the screen
     * offers to start exploring, which goes to search.
     */
    @Test
    public void renameAndDeleteAGroupThenStartExploring() throws Exception {
        seed(FAVOURITES + "/groups/g1", group("Beach houses", 1, image("l2011")));
        seed(FAVOURITES + "/listings/l2011", favourite("g1", "l2011"));
        Activity home = favouritesScreen();
        Activity group = openGroup(home, waitForRows(home, R.id.favourites_list), 0);

        shadowOf(group).clickMenuItem(R.id.action_edit_favourites);
        Intent edit = shadowOf(group).getNextStartedActivity();
        assertEquals(FavouritesCreateEditActivity.class.getName(), edit.getComponent().getClassName());
        // setup() takes the edit screen from create through resume, so its menu and the pre-filled
        // name exist.
        Activity screen = Robolectric.buildActivity(FavouritesCreateEditActivity.class, edit).setup().get();
        EditText name = (EditText) screen.findViewById(R.id.favourites_title);
        assertEquals("Beach houses", name.getText().toString());
        name.setText("Sydney beaches");
        shadowOf(screen).clickMenuItem(R.id.action_confirm_favourite_list_name);
        assertTrue(screen.isFinishing());
        final TextView title = (TextView) group.findViewById(R.id.favourites_actionbar_title);
        // The action bar title changes only after the rename comes back through the database
        // listener, so the test polls for it instead of checking at once.
        AppSteps.waitFor("the new title", () -> "Sydney beaches".equals(title.getText().toString()));
        // Confirms the rename was written to the group record, not just shown.
        assertEquals("Sydney beaches", ((Map<?, ?>) valueAt(FAVOURITES + "/groups/g1")).get("name"));

        shadowOf(group).clickMenuItem(R.id.action_delete_favourites);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(group.getString(R.string.FAVOURITES_DELETE_LIST_CONFIRMATION),
                shadowOf(confirm).getMessage().toString());
        // Clicking the positive button runs the delete; idling the looper then lets the screen
        // finish.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(group.isFinishing());
        // With its one group and one listing deleted, the whole favourites node reads back as
        // null.
        assertNull(valueAt(FAVOURITES));

        final View empty = home.findViewById(R.id.empty_favourites_view);
        // The empty view shows only once the home screen learns there are no groups left.
        AppSteps.waitFor("the empty favourites view", empty::isShown);
        empty.findViewById(R.id.start_exploring_button).performClick();
        ShadowLooper.idleMainLooper();
        // Start exploring switches the drawer's checked item to search and places SearchFragment
        // in the drawer content.
        assertEquals(R.id.menu_search, AppSteps.drawer(home).getCheckedItem().getItemId());
        assertEquals(SearchFragment.class, ((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer_content).getClass());
    }

    /**
     * The map marks the listing of the strip's card as selected, and keeps it selected when a
     * listing saved to the group elsewhere (another device) comes in while the map is shown.
     */
    @Test
    public void mapKeepsTheSelectedPinWhenTheGroupGrows() throws Exception {
        seed(FAVOURITES + "/groups/g2", group("City breaks", 2, image("l2001"), image("l2005")));
        seed(FAVOURITES + "/listings/l2001", favourite("g2", "l2001"));
        seed(FAVOURITES + "/listings/l2005", favourite("g2", "l2005"));
        Activity home = favouritesScreen();
        Activity group = openGroup(home, waitForRows(home, R.id.favourites_list), 0);
        waitForRows(group, R.id.map_photo_listings_list_view);
        group.findViewById(R.id.favourites_map_toggle_button).performClick();
        ShadowLooper.idleMainLooper();
        final GoogleMap map = map(group);
        // Pins are drawn after the listings load, so the test waits for both before counting the
        // selected ones.
        AppSteps.waitFor("two pins", () -> pins(map).size() == 2);
        assertEquals(1, selectedPins(map));

        // Written straight into the tree while the map is open, the way another device's save
        // would arrive.
        seed(FAVOURITES + "/listings/l2008", favourite("g2", "l2008"));
        final RecyclerView strip = (RecyclerView) group.findViewById(R.id.map_photo_listings_list_view);
        // The strip's adapter count is the signal that the new listing has been received; idling
        // afterwards lets the map redraw its pins.
        AppSteps.waitFor("three cards", () -> strip.getAdapter().getItemCount() == 3);
        ShadowLooper.idleMainLooper();
        assertEquals(3, pins(map).size());
        assertEquals(1, selectedPins(map));

        // A nudge of the strip that settles on the same card leaves the pins as they are.
        strip.smoothScrollBy(10, 0);
        // smoothScrollBy animates, so the test waits for the idle scroll state before checking
        // that the selection has not moved.
        AppSteps.waitFor("the strip to settle", () -> strip.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        assertEquals(3, pins(map).size());
        assertEquals(1, selectedPins(map));
    }

    // ---- steps ----

    /** The pins drawn on the map (the stand-in map keeps them in its "markers" list). */
    @SuppressWarnings("unchecked")
    private static List<Marker> pins(GoogleMap map) {
        try {
            // getDeclaredField searches this class only, so the markers field has to be declared
            // on the GoogleMap class the tests run against.
            Field markers = GoogleMap.class.getDeclaredField("markers");
            markers.setAccessible(true);
            return (List<Marker>) markers.get(map);
        } catch (ReflectiveOperationException e) {
            // Turns a missing or inaccessible field into a test failure without making every
            // caller declare a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Pins drawn as selected: MapMarker puts them above all others (z-index 3). */
    private static int selectedPins(GoogleMap map) {
        int selected = 0;
        for (Marker pin : pins(map)) {
            // An exact float comparison works because the z-index is set to the literal 3 rather
            // than computed; any other value counts as not selected.
            if (pin.getZIndex() == 3f) {
                selected++;
            }
        }
        return selected;
    }

    /** Launch, log in as the guest, drawer → favourites. */
    private static Activity favouritesScreen() throws Exception {
        Activity home = AppStart.launch();
        AppSteps.logInThroughDrawer(home, FavouritesTest.GUEST_EMAIL, FavouritesTest.GUEST_PASSWORD);
        // Waiting for the first favourites snapshot before opening the screen keeps it from
        // drawing from empty data.
        FavouritesTest.waitForFavouritesData();
        AppSteps.selectDrawerItem(home, R.id.menu_favourites);
        return home;
    }

    /** Taps a group on the favourites screen and opens the screen it starts. */
    private static Activity openGroup(Activity home, RecyclerView grid, int position) {
        row(grid, position).performClick();
        // Asserts on the intent itself before building, so a tap that opens the wrong screen fails
        // here with a clear message.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(FavouritesListingsActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(FavouritesListingsActivity.class, open).setup().get();
    }

    /** The map the map view shows. */
    private static GoogleMap map(Activity activity) throws InterruptedException {
        // getMapAsync hands the map over in a callback; the AtomicReference lets the lambda store
        // it and the wait loop poll it.
        final AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) activity.findViewById(R.id.google_map)).getMapAsync(map::set);
        AppSteps.waitFor("the map", () -> map.get() != null);
        return map.get();
    }

    private static List<String> sorted(List<String> texts) {
        // Sorts the given list in place and returns that same list, so the caller's list is
        // changed too.
        Collections.sort(texts);
        return texts;
    }
}
