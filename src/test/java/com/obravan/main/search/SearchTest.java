package com.obravan.main.search;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.R;
import com.obravan.main.listings.ListingActivity;
import com.obravan.models.api.search.SavedRecentSearch;
import com.obravan.utility.LocationProvider;
import com.obravan.main.calender.CalendarViewAdapter;
import com.obravan.main.map.HAClusterRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search screens from the drawer on, on a device that has Play services (the app's
 * LocationProvider geocodes only then) and whose geocoder knows no place names, so that the app
 * asks the web geocoder.
 */
@RunWith(AppRunner.class)
@Config(shadows = {SearchTest.PlayServicesPresent.class, SearchTest.GeocoderWithoutNames.class})
public class SearchTest {

    /** Play services reported as present. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** A device geocoder that finds no place by name (Robolectric leaves SDK 35's call unanswered). */
    @Implements(Geocoder.class)
    public static class GeocoderWithoutNames {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected void getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
                                           double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
            listener.onGeocode(new ArrayList<Address>());
        }
    }

    @Before
    public void setUp() throws Exception {
        // A finger on the screen: no view takes focus by itself.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        AppStart.startServer();
    }

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /** Typing suggests places; choosing one lists its listings, best rated first. */
    @Test
    public void typingSuggestsPlacesAndChoosingOneListsItsListings() throws Exception {
        Activity home = openSearch();
        RecyclerView places = (RecyclerView) home.findViewById(R.id.search_list);
        assertEquals(Arrays.asList("Need a place tonight?", "Popular destinations", "Lisbon, Portugal",
                "Copenhagen, Denmark", "London, United Kingdom", "Sydney, Australia"), rowTexts(places));

        type(home, "Co");
        AppSteps.waitFor("suggestions", () -> rowTexts(places).size() == 4);
        assertEquals(Arrays.asList("Need a place tonight?", "Copenhagen, Denmark", "Popular destinations",
                "Copenhagen, Denmark"), rowTexts(places));

        Activity results = choose(home, 1);
        assertEquals(Arrays.asList("Canal-side flat in Christianshavn", "Harbour houseboat in Islands Brygge",
                "Bright room in Nørrebro"), titles(results));
        assertEquals("Copenhagen, Denmark", text(results, R.id.search_edit_text));
        assertEquals("3", text(results, R.id.search_actionbar_results));
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(log -> log.msg.contains("&cd=Search Photo View")));
    }

    /**
     * A filter chip narrows the results; with none left the old rows go and the screen offers to
     * remove the filters.
     */
    @Test
    public void filtersChangeTheResultsAndNoResultsOfferToRemoveThem() throws Exception {
        Activity results = searchFor("Copenhagen, Denmark");
        tapChip(results, "Air conditioning");
        AppSteps.waitFor("no results", () -> visibleTexts(results).contains("No results found"));
        assertTrue(visibleTexts(results).contains("Remove all filters"));
        assertEquals(new ArrayList<String>(), titles(results));

        results.findViewById(R.id.info_error_action_button).performClick();
        AppSteps.waitFor("the results again", () -> titles(results).size() == 3);
    }

    /** Chips and the filter dialog's options combine; the dialog sorts by price. */
    @Test
    public void filtersCombineAndSortByPrice() throws Exception {
        Activity results = searchFor("Lisbon, Portugal");
        String[] withInternet = {"Sunny loft above the Alfama rooftops", "Family house with patio in Graça",
                "Private room near Cais do Sodré"};
        // The screen drops a search asked for while one is loading, so each change waits for its results.
        tapChip(results, "Wireless internet");
        awaitTitles(results, withInternet);
        // Both amenities: only the loft has air conditioning.
        tapChip(results, "Air conditioning");
        awaitTitles(results, "Sunny loft above the Alfama rooftops");
        tapChip(results, "Air conditioning");
        awaitTitles(results, withInternet);
        tapChip(results, "Entire Home/apt");
        awaitTitles(results, "Sunny loft above the Alfama rooftops", "Family house with patio in Graça");
        tapChip(results, "Entire Home/apt");
        awaitTitles(results, withInternet);

        ListView options = openFilters(results);
        spinner(options, R.id.SORT_SPINNER_ID).setSelection(2);
        applyFilters(options);
        awaitTitles(results, "Family house with patio in Graça", "Sunny loft above the Alfama rooftops",
                "Private room near Cais do Sodré");

        options = openFilters(results);
        spinner(options, R.id.BEDROOM_SPINNER_ID).setSelection(2);
        applyFilters(options);
        awaitTitles(results, "Family house with patio in Graça");
    }

    /** Scrolled down the filter dialog, the Bathrooms row offers bathrooms and filters by them. */
    @Test
    public void bathroomsRowFiltersByBathrooms() throws Exception {
        Activity results = searchFor("London, United Kingdom");
        ListView options = openFilters(results);
        Spinner bathrooms = sizeSpinner(options, "Bathrooms");
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < bathrooms.getCount(); i++) {
            entries.add(bathrooms.getItemAtPosition(i).toString());
        }
        assertTrue(entries.toString(), entries.contains("1.5"));
        assertEquals(entries.toString(), Collections.singletonList(entries.get(entries.size() - 1)),
                entries.stream().filter(entry -> entry.endsWith("+")).collect(Collectors.toList()));
        bathrooms.setSelection(entries.indexOf("1.5"));
        applyFilters(options);
        awaitTitles(results, "Garden flat in Hackney");
    }

    /** Dragged from 1,000+ down to 90 or less, the price slider leaves only the cheap room. */
    @Test
    public void priceSliderSetsTheHighestNightlyPrice() throws Exception {
        Activity results = searchFor("Lisbon, Portugal");
        ListView options = openFilters(results);
        View seeker = ((ViewGroup) find(options, R.id.range_seeker)).getChildAt(0);
        TextView highest = (TextView) find(options, R.id.end_range);
        assertTrue(highest.getText().toString().endsWith(" 1,000+"));
        float y = seeker.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        float x = seeker.getWidth() - 1;
        seeker.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        while (x > 0 && Integer.parseInt(highest.getText().toString().replaceAll("[^0-9]", "")) > 90) {
            x -= seeker.getWidth() / 200f;
            seeker.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        seeker.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        applyFilters(options);
        awaitTitles(results, "Private room near Cais do Sodré");
    }

    /**
     * The guests chosen in the header leave out the listings too small for them; a search that
     * arrives with guests, as a recent one does, hands them to the listing it opens.
     */
    @Test
    public void guestsLeaveOutSmallerListings() throws Exception {
        Activity results = searchFor("London, United Kingdom");
        ((Spinner) results.findViewById(R.id.guest_spinner)).setSelection(3);
        awaitTitles(results, "Garden flat in Hackney");

        SavedRecentSearch recent = new SavedRecentSearch();
        recent.location_title = "London, United Kingdom";
        recent.setGuests("4");
        Activity again = Robolectric.buildActivity(SearchListingsActivity.class, delivered(
                new Intent(results, SearchListingsActivity.class).putExtra(results.getString(R.string.key_data), recent)))
                .setup().get();
        awaitTitles(again, "Garden flat in Hackney");
        row((RecyclerView) again.findViewById(R.id.search_photo_listings_list_view), 0).performClick();
        assertEquals(4, shadowOf(again).getNextStartedActivity().getIntExtra(again.getString(R.string.key_guests), 0));
    }

    /** Dates chosen in the header leave out a listing whose host has blocked one of those nights. */
    @Test
    public void datesLeaveOutAListingBlockedOnThem() throws Exception {
        LocalDate checkIn = LocalDate.now().plusDays(30);
        String host = AppSteps.serverToken("jonas.holm@example.com", "nyhavn-harbour-7");
        String night = checkIn.plusDays(1).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")).replace("/", "%2F");
        AppSteps.callServer("PUT", "listing/calendar?listing_id=l2005&state=blocked&start_date=" + night + "&end_date=" + night, host);

        Activity results = searchFor("Copenhagen, Denmark");
        results.findViewById(R.id.search_listings_filter_checkin).performClick();
        ShadowLooper.idleMainLooper();
        View calendar = ((DialogFragment) results.getFragmentManager().findFragmentByTag("fragment_calendar")).getView();
        tapDay(calendar, checkIn);
        tapDay(calendar, checkIn.plusDays(3));
        calendar.findViewById(R.id.custom_button).performClick();
        awaitTitles(results, "Harbour houseboat in Islands Brygge", "Bright room in Nørrebro");
    }

    /**
     * The map lists the results; dragged west, it offers to search this area, which finds only the
     * listing inside it, shown by its pin; back on the results screen the list searches the same
     * area.
     */
    @Test
    public void movingTheMapSearchesItsArea() throws Exception {
        Activity results = searchFor("Lisbon, Portugal");
        results.findViewById(R.id.map_view_button).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(results).getNextStartedActivityForResult();
        assertEquals(SearchMapActivity.class.getName(), forResult.intent.getComponent().getClassName());
        Activity map = Robolectric.buildActivity(SearchMapActivity.class, forResult.intent).setup().get();
        MapView mapView = (MapView) map.findViewById(R.id.google_map);
        RecyclerView list = (RecyclerView) map.findViewById(R.id.map_photo_listings_list_view);
        AppSteps.waitFor("the map's listings", () -> list.getAdapter().getItemCount() == 9);

        View searchArea = map.findViewById(R.id.google_map_search_location);
        assertFalse(searchArea.isShown());
        drag(mapView, mapView.getWidth() * 0.8f);
        AppSteps.waitFor("search this area", searchArea::isShown);
        searchArea.performClick();
        AppSteps.waitFor("the area's listing", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Private room near Cais do Sodré", ((TextView) row(list, 0).findViewById(R.id.listing_title)).getText().toString());
        // Its pin raises the list, which lies half hidden until a listing is picked.
        View listContainer = map.findViewById(R.id.list_view_container);
        assertTrue(listContainer.getTranslationY() > 0);
        // The pin comes once the background clustering is done; until then a tap finds none.
        AppSteps.waitFor("the raised list", () -> {
            tapPin(mapView, new LatLng(38.7072, -9.1458));
            return listContainer.getTranslationY() == 0;
        });

        map.findViewById(R.id.close_button).performClick();
        shadowOf(results).receiveResult(forResult.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        awaitTitles(results, "Private room near Cais do Sodré");
        assertEquals(results.getString(R.string.MAP_SEARCH_THIS_AREA_TEXT), text(results, R.id.search_edit_text));
    }

    /**
     * "Need a place tonight?" searches around the device for tonight: near Watford, which no listing
     * names, it lists the London rooms that take one night.
     */
    @Test
    public void nearbySearchListsTonightsListingsAroundTheDevice() throws Exception {
        Activity home = openSearch();
        row((RecyclerView) home.findViewById(R.id.search_list), 0).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        shadowOf(home.getApplication()).grantPermissions(request.requestedPermissions);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Play services would now find the device and its address, which this host can't: the
        // search screen gets the address they give.
        Address watford = new Address(Locale.UK);
        watford.setLocality("Watford");
        watford.setCountryCode("GB");
        watford.setLatitude(51.6565);
        watford.setLongitude(-0.3903);
        ((LocationProvider.LocationManagerListener) ((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer_content)).OnLocationAddressReceived(watford);
        assertEquals(Arrays.asList("Attic room by Borough Market", "Shared room in a Camden flat"), titles(results(home)));
    }

    /**
     * SearchListings_2_2_Activity, which no screen starts, started with a place as its key_data: it
     * lists the place's listings, a filter narrows them and a row opens the listing.
     */
    @Test
    public void searchListings22ListsFiltersAndOpensAListing() throws Exception {
        Activity home = AppStart.launch();
        SavedRecentSearch place = new SavedRecentSearch();
        place.location_title = "Sydney, Australia";
        Activity results = Robolectric.buildActivity(SearchListings_2_2_Activity.class, delivered(
                new Intent(home, SearchListings_2_2_Activity.class).putExtra(home.getString(R.string.key_data), place)))
                .setup().get();
        awaitTitles(results, "Beach cottage at Bondi", "Harbour view studio in Kirribilli");

        results.findViewById(R.id.filter_by_button).performClick();
        ShadowLooper.idleMainLooper();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.searchListView);
        checkOption(options, "Elevator In Building");
        applyFilters(options);
        awaitTitles(results, "Harbour view studio in Kirribilli");

        row((RecyclerView) results.findViewById(R.id.search_photo_listings_list_view), 0).performClick();
        Intent listing = shadowOf(results).getNextStartedActivity();
        assertEquals(ListingActivity.class.getName(), listing.getComponent().getClassName());
        assertEquals("l2012", listing.getStringExtra(results.getString(R.string.key_listingid)));
    }

    /**
     * Six flats in one building show on the results map as one cluster: a tap on it zooms in to
     * them, and there each has its own pin, which picks its listing.
     */
    @Test
    public void closeListingsClusterOnTheMapAndSplitWhenZoomedIn() throws Exception {
        Activity results = searchFor("Lisbon, Portugal");
        results.findViewById(R.id.map_view_button).performClick();
        Intent started = shadowOf(results).getNextStartedActivityForResult().intent;
        Activity map = Robolectric.buildActivity(SearchMapActivity.class, started).setup().get();
        MapView mapView = (MapView) map.findViewById(R.id.google_map);
        RecyclerView list = (RecyclerView) map.findViewById(R.id.map_photo_listings_list_view);
        AppSteps.waitFor("the map's listings", () -> list.getAdapter().getItemCount() == 9);
        View listContainer = map.findViewById(R.id.list_view_container);
        LatLng flat = new LatLng(38.7293, -9.1046);

        // The pins come once the clustering, which runs in the background, is done: until then a
        // tap finds none, and a finger taps again.
        AppSteps.waitFor("the zoom into the cluster", () -> {
            tapPin(mapView, flat);
            return camera(mapView).zoom >= HAClusterRenderer.kClusterZoom;
        });
        assertTrue(listContainer.getTranslationY() > 0);

        AppSteps.waitFor("the flat's listing", () -> {
            tapPin(mapView, flat);
            return listContainer.getTranslationY() == 0;
        });
        int shown = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertEquals("Riverside flat 1B in Beato",
                ((TextView) row(list, shown).findViewById(R.id.listing_title)).getText().toString());
    }

    /** Logged out, a search is kept on the device and offered again; choosing it searches again. */
    @Test
    public void recentSearchesComeBackAndRunAgain() throws Exception {
        Activity home = openSearch();
        RecyclerView places = (RecyclerView) home.findViewById(R.id.search_list);
        choose(home, rowTexts(places).indexOf("London, United Kingdom"));
        AppSteps.waitFor("the recent search", () -> rowTexts(places).contains("Recent searches"));
        assertEquals(Arrays.asList("Need a place tonight?", "Recent searches", "London, United Kingdom",
                "Popular destinations", "Lisbon, Portugal", "Copenhagen, Denmark", "Sydney, Australia"), rowTexts(places));

        Activity again = choose(home, 2);
        assertEquals(Arrays.asList("Garden flat in Hackney", "Attic room by Borough Market", "Shared room in a Camden flat"),
                titles(again));
    }

    /** Logged in, recent searches live in Firebase, not on the device. */
    @Test
    public void loggedInRecentSearchesLiveInFirebase() throws Exception {
        Activity home = AppStart.launch();
        AppSteps.logInThroughDrawer(home, "tom.reed@example.com", "pinecone-77");
        openSearch(home);
        RecyclerView places = (RecyclerView) home.findViewById(R.id.search_list);
        choose(home, rowTexts(places).indexOf("Sydney, Australia"));
        AppSteps.waitFor("the recent search", () -> rowTexts(places).contains("Recent searches"));
        assertEquals("Sydney, Australia", rowTexts(places).get(2));

        Application app = RuntimeEnvironment.getApplication();
        assertNull(app.getSharedPreferences(app.getString(R.string.app_name), 0)
                .getString(app.getString(R.string.key_recent_searches_with_filters), null));
    }

    // ---- Steps

    private static Activity openSearch() throws Exception {
        return openSearch(AppStart.launch());
    }

    private static Activity openSearch(Activity home) throws Exception {
        AppSteps.selectDrawerItem(home, R.id.menu_search);
        RecyclerView places = (RecyclerView) home.findViewById(R.id.search_list);
        AppSteps.waitFor("the popular destinations", () -> rowTexts(places).contains("Popular destinations"));
        return home;
    }

    /** Home → search → a popular destination → its results. */
    private static Activity searchFor(String destination) throws Exception {
        Activity home = openSearch();
        return choose(home, rowTexts((RecyclerView) home.findViewById(R.id.search_list)).indexOf(destination));
    }

    /** Taps a row of the search list and opens the results screen it starts, once it lists listings. */
    private static Activity choose(Activity home, int position) throws Exception {
        row((RecyclerView) home.findViewById(R.id.search_list), position).performClick();
        return results(home);
    }

    /** The results screen the home screen starts. */
    private static Activity results(Activity home) throws Exception {
        Intent[] started = new Intent[1];
        AppSteps.waitFor("the results screen", () -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(SearchListingsActivity.class.getName(), started[0].getComponent().getClassName());
        Activity results = Robolectric.buildActivity(SearchListingsActivity.class, delivered(started[0])).setup().get();
        AppSteps.waitFor("the results", () -> !titles(results).isEmpty());
        return results;
    }

    /** The Intent as the started screen gets it, carried in a Parcel as between processes. */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        delivered.setExtrasClassLoader(SearchTest.class.getClassLoader());
        return delivered;
    }

    /** Types letter by letter into the search box, as the keyboard does. */
    private static void type(Activity activity, String text) {
        EditText box = (EditText) activity.findViewById(R.id.search_edit_text);
        box.requestFocus();
        for (int i = 1; i <= text.length(); i++) {
            box.setText(text.substring(0, i));
            ShadowLooper.idleMainLooper();
        }
    }

    private static void tapChip(Activity results, String name) {
        RecyclerView chips = (RecyclerView) results.findViewById(R.id.filter_recycler_view);
        for (int i = 0; i < chips.getAdapter().getItemCount(); i++) {
            View chip = row(chips, i);
            if (name.equals(((TextView) chip.findViewById(R.id.listing_title)).getText().toString())) {
                chip.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("No chip " + name);
    }

    private static ListView openFilters(Activity results) {
        results.findViewById(R.id.filter_button).performClick();
        ShadowLooper.idleMainLooper();
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.searchListView);
    }

    private static Spinner spinner(ListView options, int id) {
        return (Spinner) find(options, id);
    }

    /** Ticks the filter dialog's check box with this name, scrolled into view. */
    private static void checkOption(ListView options, String name) {
        // The row's check box, whose id is the row's position.
        inFilters(options, "option " + name, row -> {
            View box = row instanceof ViewGroup ? ((ViewGroup) row).getChildAt(0) : null;
            return box instanceof CheckBox && name.equals(((CheckBox) box).getText().toString()) ? box : null;
        }).performClick();
    }

    /** The spinner of the filter dialog's row with this title, scrolled into view. */
    private static Spinner sizeSpinner(ListView options, String title) {
        // The row's title and its spinner, whose id names its size type.
        return inFilters(options, "row " + title, row -> {
            View spinner = row instanceof ViewGroup ? ((ViewGroup) row).getChildAt(1) : null;
            return spinner instanceof Spinner && title.equals(text(row, R.id.label_title)) ? (Spinner) spinner : null;
        });
    }

    /** A view in the filter dialog's list, scrolled into view. */
    private static View find(ListView options, int id) {
        return inFilters(options, "view " + id, row -> row.findViewById(id));
    }

    /** What a row of the filter dialog's list yields first, scrolling the list a row at a time. */
    private static <T extends View> T inFilters(ListView options, String what, Function<View, T> inRow) {
        for (int i = 0; i < options.getCount(); i++) {
            options.setSelection(i);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            for (int row = 0; row < options.getChildCount(); row++) {
                T view = inRow.apply(options.getChildAt(row));
                if (view != null) {
                    return view;
                }
            }
        }
        throw new AssertionError("No " + what + " in the filters");
    }

    private static void applyFilters(ListView options) {
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a day in the calendar dialog, whose months start with this one and whose weeks start on Sunday. */
    private static void tapDay(View calendar, LocalDate day) {
        RecyclerView months = (RecyclerView) calendar.findViewById(R.id.calender_recycler_view);
        int month = (int) ChronoUnit.MONTHS.between(LocalDate.now().withDayOfMonth(1), day.withDayOfMonth(1));
        months.scrollToPosition(month);
        ShadowLooper.idleMainLooper();
        GridView grid = ((CalendarViewAdapter.CalendarMonthViewHolder) months.findViewHolderForAdapterPosition(month)).gridView;
        int cell = day.withDayOfMonth(1).getDayOfWeek().getValue() % 7 + day.getDayOfMonth() - 1;
        grid.performItemClick(grid.getChildAt(cell - grid.getFirstVisiblePosition()), cell, 0);
        ShadowLooper.idleMainLooper();
    }

    /** A finger dragged across the middle of the map. */
    private static void drag(View view, float dx) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x + dx * step / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A tap just above a place, where its pin's image lies, on the map inside its padding. */
    private static void tapPin(MapView mapView, LatLng place) {
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(ready -> map[0] = ready);
        ShadowLooper.idleMainLooper();
        LatLngBounds shown = map[0].getProjection().getVisibleRegion().latLngBounds;
        float top = mapView.getResources().getDimensionPixelSize(R.dimen.button_height) / 2f;
        float bottom = mapView.getHeight() - mapView.getResources().getDimensionPixelSize(R.dimen.favourite_card_map_row_height);
        float x = (float) ((place.longitude - shown.southwest.longitude)
                / (shown.northeast.longitude - shown.southwest.longitude) * mapView.getWidth());
        float y = (float) (top + (mercator(shown.northeast.latitude) - mercator(place.latitude))
                / (mercator(shown.northeast.latitude) - mercator(shown.southwest.latitude)) * (bottom - top)) - 4;
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static CameraPosition camera(MapView mapView) {
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(ready -> map[0] = ready);
        ShadowLooper.idleMainLooper();
        return map[0].getCameraPosition();
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static void awaitTitles(Activity results, String... expected) throws InterruptedException {
        AppSteps.waitFor("listings " + Arrays.toString(expected), () -> titles(results).equals(Arrays.asList(expected)));
    }

    /** The titles of the results list, scrolling to each row. */
    private static List<String> titles(Activity results) {
        RecyclerView list = (RecyclerView) results.findViewById(R.id.search_photo_listings_list_view);
        List<String> titles = new ArrayList<>();
        if (list == null || list.getAdapter() == null || !list.isShown()) {
            return titles;
        }
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView title = row == null ? null : (TextView) row.findViewById(R.id.listing_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.addAll(visibleTexts(row(list, i)));
        }
        texts.removeAll(Arrays.asList(""));
        return texts;
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
