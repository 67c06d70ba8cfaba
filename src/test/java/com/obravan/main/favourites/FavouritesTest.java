/*
 * Covers adding and removing favourites from the home screen's featured rows, through the heart,
 * the add-to-favourites dialog and the new-list screen, and holds the step helpers
 * FavouritesScreenTest imports. Tests seed records with seed(), group() and favourite(), drive the
 * UI with row(), heart() and addDialogGroups(), and check the stored result with valueAt(). Each
 * check that depends on the app's asynchronous work polls through AppSteps.waitFor rather than
 * asserting at once. Both test classes build every record path from FAVOURITES and log in with the
 * guest constants.
 */
package com.obravan.main.favourites;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.obravan.firebase.HAFirebaseObserverManager;
import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.R;
import com.obravan.main.onboarding.OnboardingLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Favourites from the home screen's featured rows: the heart, the add dialog and the new list
 * screen. The user's favourites live in the Firebase stand-in under
 * integration/users/&lt;uid&gt;/favourites.
 */
@RunWith(AppRunner.class)
public class FavouritesTest {

    static final String GUEST_EMAIL = "tom.reed@example.com";
    static final String GUEST_PASSWORD = "pinecone-77";
    /**
     * Every seeded or read path in both test classes starts with this prefix, so it has to match
     * the path the app uses for the guest account.
     */
    static final String FAVOURITES = "integration/users/u1002/favourites";
    /**
     * Its single %s takes a listing id; image() fills it, so seeded URLs and the URLs the app
     * writes compare equal.
     */
    static final String IMAGE = "https://img.rentals.example/listings/%s/1.jpg";

    @Before
    public void setUp() throws Exception {
        FirebaseDatabase.getInstance().getReference().setValue(null);
        AppStart.startServer();
    }

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /**
     * Logged out, the heart asks to log in; logged in, it offers the groups, saves the listing to
     * the chosen one and shows it; a second listing joins the same group, and taking the first
     * out again recounts the group and gives it the other's image.
     */
    @Test
    public void heartAddsAndRemovesAFeaturedListing() throws Exception {
        Activity home = AppStart.launch();
        RecyclerView rows = waitForRows(home, R.id.featured_listings_list);

        // Logged out, the heart starts the login screen and stays unchecked.
        heart(rows, 0).performClick();
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(OnboardingLoginActivity.class.getName(), login.getComponent().getClassName());
        // Defaulting to -1 makes a missing mode extra fail the check rather than pass as 0.
        assertEquals(0, login.getIntExtra(home.getString(R.string.key_mode), -1));
        assertFalse(heart(rows, 0).isChecked());

        final Activity signIn = Robolectric.buildActivity(OnboardingLoginActivity.class, login).setup().get();
        AppSteps.submitLoginForm(signIn, GUEST_EMAIL, GUEST_PASSWORD);
        AppSteps.waitFor("the login screen to close", signIn::isFinishing);
        // Once logged in, the heart needs the favourites snapshot before it can show the dialog's
        // groups.
        waitForFavouritesData();

        rows = waitForRows(home, R.id.featured_listings_list);
        heart(rows, 0).performClick();
        RecyclerView groups = addDialogGroups(home);
        // Nothing is seeded, so the dialog offers only the default group, at zero listings.
        assertEquals(Collections.singletonList("Favourites"), texts(groups, R.id.favourites_title));
        assertEquals("0 listings", text(row(groups, 0), R.id.favourites_count));
        row(groups, 0).performClick();
        waitForHeart(rows, 0, true);
        Map<?, ?> listing = (Map<?, ?>) valueAt(FAVOURITES + "/listings/l2001");
        // The first save creates the default group under a key the app generates, so the key is
        // read back from the listing record.
        String groupKey = (String) listing.get("group_key");
        assertEquals(image("l2001"), listing.get("image_url"));
        Map<?, ?> group = (Map<?, ?>) valueAt(FAVOURITES + "/groups/" + groupKey);
        assertEquals("Favourites", group.get("name"));
        assertEquals(true, group.get("is_default_list"));
        // Firebase returns whole numbers as Long, hence 1L rather than 1.
        assertEquals(1L, group.get("fav_count"));

        heart(rows, 1).performClick();
        groups = addDialogGroups(home);
        assertEquals("1 listing", text(row(groups, 0), R.id.favourites_count));
        row(groups, 0).performClick();
        waitForHeart(rows, 1, true);
        assertEquals(groupKey, ((Map<?, ?>) valueAt(FAVOURITES + "/listings/l2002")).get("group_key"));
        group = (Map<?, ?>) valueAt(FAVOURITES + "/groups/" + groupKey);
        assertEquals(2L, group.get("fav_count"));
        // Images are kept in the order listings were added: l2001 first, then l2002.
        assertEquals(Arrays.asList(image("l2001"), image("l2002")), group.get("image_urls_string"));

        heart(rows, 0).performClick();
        waitForHeart(rows, 0, false);
        assertTrue(heart(rows, 1).isChecked());
        assertNull(valueAt(FAVOURITES + "/listings/l2001"));
        group = (Map<?, ?>) valueAt(FAVOURITES + "/groups/" + groupKey);
        assertEquals(1L, group.get("fav_count"));
        // After l2001 is removed, the count drops from 2 to 1, and the cover image and the image
        // list both keep only l2002.
        assertEquals(image("l2002"), group.get("image_url_string"));
        assertEquals(Collections.singletonList(image("l2002")), group.get("image_urls_string"));
    }

    /**
     * The dialog's "new list" opens the new list screen, named after the listing's place; saving
     * it makes a group with the listing in it.
     */
    @Test
    public void newListFromTheDialogTakesTheListing() throws Exception {
        Activity home = launchWithBeachHouses();
        RecyclerView rows = waitForRows(home, R.id.featured_listings_list);

        heart(rows, 0).performClick();
        RecyclerView groups = addDialogGroups(home);
        // The saved group and the unsaved default group are both offered.
        assertEquals(Arrays.asList("Beach houses", "Favourites"), texts(groups, R.id.favourites_title));
        Activity screen = openNewList(home, groups);
        EditText name = (EditText) screen.findViewById(R.id.favourites_title);
        // The name is pre-filled from the listing's location, which the featured list shows as
        // Lisbon, Portugal.
        assertEquals("Trip to Lisbon, Portugal", name.getText().toString());
        name.setText("Lisbon weekend");
        shadowOf(screen).clickMenuItem(R.id.action_confirm_favourite_list_name);

        assertTrue(screen.isFinishing());
        waitForHeart(rows, 0, true);
        String groupKey = (String) ((Map<?, ?>) valueAt(FAVOURITES + "/listings/l2001")).get("group_key");
        Map<?, ?> group = (Map<?, ?>) valueAt(FAVOURITES + "/groups/" + groupKey);
        assertEquals("Lisbon weekend", group.get("name"));
        assertEquals(1L, group.get("fav_count"));
        assertEquals(image("l2001"), group.get("image_url_string"));
        // The existing group is left untouched, still at one listing.
        assertEquals(1L, ((Map<?, ?>) valueAt(FAVOURITES + "/groups/g1")).get("fav_count"));
    }

    /**
     * A list name may not be blank or longer than 128 characters; the name of an existing group
     * puts the listing in that group rather than making a second one.
     */
    @Test
    public void newListNameRules() throws Exception {
        Activity home = launchWithBeachHouses();
        RecyclerView rows = waitForRows(home, R.id.featured_listings_list);
        heart(rows, 0).performClick();
        Activity screen = openNewList(home, addDialogGroups(home));
        EditText name = (EditText) screen.findViewById(R.id.favourites_title);

        // A name of only spaces and a newline counts as blank.
        name.setText(" \n ");
        shadowOf(screen).clickMenuItem(R.id.action_confirm_favourite_list_name);
        waitForSnackbar(screen, "Please enter a name for the list.");
        // A new char array is filled with '\0', so replacing that character yields 129 'a's, one
        // over the 128 limit.
        name.setText(new String(new char[129]).replace('\0', 'a'));
        shadowOf(screen).clickMenuItem(R.id.action_confirm_favourite_list_name);
        waitForSnackbar(screen, "A list name can have at most 128 characters.");
        // After both rejected names the screen is still open.
        assertFalse(screen.isFinishing());

        name.setText("Beach houses");
        shadowOf(screen).clickMenuItem(R.id.action_confirm_favourite_list_name);
        assertTrue(screen.isFinishing());
        waitForHeart(rows, 0, true);
        assertEquals("g1", ((Map<?, ?>) valueAt(FAVOURITES + "/listings/l2001")).get("group_key"));
        Map<?, ?> groups = (Map<?, ?>) valueAt(FAVOURITES + "/groups");
        // Only g1 is in groups, so no second group was made for the duplicate name.
        assertEquals(Collections.singleton("g1"), groups.keySet());
        Map<?, ?> group = (Map<?, ?>) groups.get("g1");
        assertEquals(2L, group.get("fav_count"));
        // The new listing's image is appended after the seeded one.
        assertEquals(Arrays.asList(image("l2011"), image("l2001")), group.get("image_urls_string"));

        // The default group's name, while that group is not saved yet, finds no group to join.
        heart(rows, 1).performClick();
        screen = openNewList(home, addDialogGroups(home));
        ((EditText) screen.findViewById(R.id.favourites_title)).setText("Favourites");
        shadowOf(screen).clickMenuItem(R.id.action_confirm_favourite_list_name);
        assertTrue(screen.isFinishing());
        ShadowLooper.idleMainLooper();
        // Compared with the groups map read earlier, proving nothing was written, even though the
        // screen closed.
        assertEquals(groups, valueAt(FAVOURITES + "/groups"));
    }

    // ---- steps ----

    /** Taps the dialog's "new list" and opens the screen it starts. */
    /** The guest's group "Beach houses" holds l2011; the app starts and the guest logs in, with the favourites read. */
    private static Activity launchWithBeachHouses() throws Exception {
        // Seeds before launch, so the app's first snapshot already holds the group.
        seed(FAVOURITES + "/groups/g1", group("Beach houses", 1, image("l2011")));
        seed(FAVOURITES + "/listings/l2011", favourite("g1", "l2011"));
        Activity home = AppStart.launch();
        AppSteps.logInThroughDrawer(home, GUEST_EMAIL, GUEST_PASSWORD);
        waitForFavouritesData();
        return home;
    }

    static Activity openNewList(Activity home, RecyclerView dialogGroups) {
        ((View) dialogGroups.getParent()).findViewById(R.id.add_favourites_new_list_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent create = shadowOf(home).getNextStartedActivity();
        assertEquals(FavouritesCreateEditActivity.class.getName(), create.getComponent().getClassName());
        return Robolectric.buildActivity(FavouritesCreateEditActivity.class, create).setup().get();
    }

    static void waitForSnackbar(Activity activity, String text) throws InterruptedException {
        AppSteps.waitFor("the snackbar " + text, () -> {
            // Searches the whole window, since the snackbar is attached to the decor view rather
            // than to a known layout view.
            View view = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
            // Checks the text too, so a snackbar still showing from an earlier rejected name does
            // not satisfy a wait for the next message.
            return view != null && view.isShown() && text.equals(((TextView) view).getText().toString());
        });
    }

    static String image(String listingId) {
        return String.format(IMAGE, listingId);
    }

    /** Waits until the app has its first snapshot of the user's favourites groups. */
    static void waitForFavouritesData() throws InterruptedException {
        // Polls the app's observer manager; non-null means at least one snapshot has been
        // delivered.
        AppSteps.waitFor("the favourites groups from Firebase",
                () -> HAFirebaseObserverManager.getInstance().lastFavouritesData() != null);
    }

    /** The groups list of the add-to-favourites dialog, once it shows. */
    static RecyclerView addDialogGroups(Activity home) throws InterruptedException {
        final AtomicReference<DialogFragment> dialog = new AtomicReference<>();
        AppSteps.waitFor("the add to favourites dialog", () -> {
            // The dialog fragment is looked up by tag on every poll, because it is added
            // asynchronously after the heart is tapped.
            dialog.set((DialogFragment) ((FragmentActivity) home).getSupportFragmentManager()
                    .findFragmentByTag("fragment_add_favourites"));
            // The fragment can exist before its dialog is created or shown, so all three
            // conditions are needed.
            return dialog.get() != null && dialog.get().getDialog() != null && dialog.get().getDialog().isShowing();
        });
        RecyclerView list = (RecyclerView) dialog.get().getDialog().findViewById(R.id.add_favourites_list);
        // The dialog can show before its list has bound rows.
        AppSteps.waitFor("the groups in the dialog", () -> list.getChildCount() > 0);
        return list;
    }

    static RecyclerView waitForRows(Activity activity, int listId) throws InterruptedException {
        final RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // isShown is false while the view or any ancestor is hidden, so a list on an inactive tab
        // does not count.
        AppSteps.waitFor("the rows of the list", () -> list.isShown() && list.getChildCount() > 0);
        return list;
    }

    static CheckBox heart(RecyclerView rows, int position) {
        // Throws if the row has no heart; the layouts used here are expected to have one.
        return (CheckBox) row(rows, position).findViewById(R.id.checkbox_favourite);
    }

    static void waitForHeart(RecyclerView rows, int position, boolean checked) throws InterruptedException {
        AppSteps.waitFor("the heart of row " + position + " to be " + checked,
                () -> heart(rows, position).isChecked() == checked);
    }

    /** The row at a position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // Scrolling first and idling 50 ms lets the RecyclerView lay out and bind the row; an
        // unbound position has no view holder, and reading itemView would fail.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int textId) {
        return ((TextView) view.findViewById(textId)).getText().toString();
    }

    /** A text of every row of the list. */
    static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Uses the adapter's item count rather than the child count, so rows beyond the screen are
        // scrolled to and included.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(row(list, i), textId));
        }
        return texts;
    }

    /** Writes a value into the Firebase stand-in's tree, as an earlier session of the app left it. */
    static void seed(String path, Object value) {
        // child() takes a slash-separated path, so one call writes a nested record.
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
    }

    /** A favourites group record as the app writes it. */
    static Map<String, Object> group(String name, long count, String... images) {
        Map<String, Object> group = new HashMap<>();
        group.put("name", name);
        // A fixed timestamp; the tests never assert on it.
        group.put("timestamp", "01/6/24, 10:00:00");
        group.put("fav_count", count);
        group.put("is_default_list", false);
        if (images.length > 0) {
            // The cover image is the last one given: group("City breaks", 3, a, b, c) gets c as
            // image_url_string and [a, b, c] as image_urls_string.
            group.put("image_url_string", images[images.length - 1]);
            // With no images given, both image fields are left out, as for an empty group.
            group.put("image_urls_string", Arrays.asList(images));
        }
        return group;
    }

    /** A favourited listing record as the app writes it. */
    static Map<String, Object> favourite(String groupKey, String listingId) {
        Map<String, Object> listing = new HashMap<>();
        listing.put("group_key", groupKey);
        listing.put("image_url", image(listingId));
        listing.put("timestamp", "6/1/2024, 10:00:00AM");
        return listing;
    }

    /** The value at a path of the Firebase stand-in's tree now, read as the app reads it. */
    static Object valueAt(String path) throws InterruptedException {
        final AtomicReference<Object[]> value = new AtomicReference<>();
        // A single-value event reads the current value once and then stops listening.
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Wrapping in an array tells a null value, meaning nothing is stored at the path,
                // apart from the null that means no answer yet.
                value.set(new Object[] {dataSnapshot.getValue()});
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        AppSteps.waitFor("Firebase " + path, () -> value.get() != null);
        return value.get()[0];
    }
}
