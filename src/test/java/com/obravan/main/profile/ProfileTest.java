/*
 * Robolectric tests of user profile screens against the local API server. `setUp` starts the
 * server. Each test then opens either its own profile, by signing in and tapping the drawer's
 * header picture in `openMyProfile`, or another user's profile, by launching with the extras built
 * by `userLink`. The tests read what the screen shows through `visibleTexts`, which returns one
 * string. They follow started intents into the edit, reviews and listings screens, and return
 * results to the profile with `receiveResult`. Edits and uploads are checked both on screen and in
 * what the server or `UserCredentials` then holds.
 */
package com.obravan.main.profile;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.R;
import com.obravan.main.listings.MyListingsFragmentActivity;
import com.obravan.models.UserCredentials;
import com.obravan.views.CountryCodePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import static com.obravan.main.AppSteps.snackbarText;
import static com.obravan.main.AppSteps.visibleTexts;
import static com.obravan.main.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ProfileTest {

    /**
     * The test application, used for resources, system services, the package manager and granted
     * permissions.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Activities missing from the manifest then fail to start, which matters for the gallery
        // the photo test registers.
        shadowOf(app).checkActivities(true);
        // No screen is launched here, because each test opens the profile in its own way.
        AppStart.startServer();
    }

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /** Drawer header picture → my profile from the server → edit details → saved there and shown. */
    @Test
    public void myProfileShowsTheUserAndSavesItsEdits() throws Exception {
        // Signs in as the host and waits until the profile shows the expected greeting.
        AppCompatActivity home = openMyProfile(AppSteps.HOST_EMAIL, AppSteps.HOST_PASSWORD, "Hi, I'm Anna Berg");
        View profile = home.findViewById(R.id.profile_view);
        String texts = visibleTexts(profile);
        // Passing the texts as the failure message shows everything visible when a check fails.
        assertTrue(texts, texts.contains("I grew up by the sea in Lisbon"));
        assertTrue(texts, texts.contains("Lisbon, Portugal \u2022 Member since 2015"));
        // The three verifications must appear on consecutive lines in this order, because the
        // visible texts are joined with line breaks.
        assertTrue(texts, texts.contains("Email verified\nPhone verified\nFacebook verified"));
        assertTrue(texts, texts.contains("Within an hour"));
        assertTrue(texts, texts.contains("Reviews (4)"));

        Intent editIntent = openEdit(home);
        MyProfileEditActivity edit = Robolectric.buildActivity(MyProfileEditActivity.class, editIntent).setup().get();
        // The update button shows once the country codes have loaded, so the fields below hold
        // their final values after this wait.
        waitFor("the country codes", () -> edit.findViewById(R.id.profile_button_update_details).isShown());
        // The code, country and number come from the host's saved profile.
        assertEquals("+351", text(edit, R.id.profile_phone_country_code));
        assertEquals("Portugal", text(edit, R.id.profile_country));
        assertEquals("912345678", text(edit, R.id.profile_phone));
        type(edit, R.id.profile_phone, "911222333");
        type(edit, R.id.profile_description_text, "Architect by day, host by night.");
        edit.findViewById(R.id.profile_button_update_details).performClick();

        waitFor("the edit screen to close", edit::isFinishing);
        // Returns the edit screen's result to the profile, which then shows the new description.
        shadowOf(home).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitFor("the new text on the profile", () -> visibleTexts(profile).contains("Architect by day, host by night."));
        // Reads the profile back from the server with the signed-in token, to show that the edit
        // was stored and not only displayed.
        JsonObject saved = AppSteps.callServer("GET", "users/profile?uid=" + AppSteps.HOST_ID,
                UserCredentials.getInstance().getAuthenticationToken(home));
        assertEquals("Architect by day, host by night.", saved.get("about_me").getAsString());
        // The phone number is kept inside the profile's metadata object.
        assertEquals("911222333", saved.getAsJsonObject("metadata").get("phone_number").getAsString());
    }

    /**
     * Without a saved code the SIM's country gives it, the picker changes it, the form checks
     * phone and text, and a number the server refuses shows its message and keeps the screen.
     */
    @Test
    public void editFormTakesTheSimCountryAndChecksItsFields() throws Exception {
        // Sets the emulated SIM's country before the edit screen opens, for a user whose profile
        // has no saved phone code.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("dk");
        // This user has no saved code, so the form takes code and country from the SIM instead.
        AppCompatActivity home = openMyProfile("tom.reed@example.com", "pinecone-77", "Hi, I'm Tom Reed");
        MyProfileEditActivity edit = Robolectric.buildActivity(MyProfileEditActivity.class, openEdit(home)).setup().get();
        waitFor("the country codes", () -> edit.findViewById(R.id.profile_button_update_details).isShown());
        assertEquals("+45", text(edit, R.id.profile_phone_country_code));
        assertEquals("Denmark", text(edit, R.id.profile_country));

        edit.findViewById(R.id.profile_country).performClick();
        CountryCodePickerDialog picker = (CountryCodePickerDialog) ShadowDialog.getLatestDialog();
        ListView countries = picker.findViewById(R.id.country_code_list);
        // The picker's list fills through its (empty) search filter.
        ShadowLooper.idleMainLooper();
        // The assertion on the next line shows that the last entry of the filled list is the
        // United States.
        int us = countries.getCount() - 1;
        assertEquals("United States (+1)", ((java.util.List<?>) countries.getItemAtPosition(us)).get(0));
        // Clicks the row with no view, passing the position also as the id. The picker then writes
        // both code and country back to the form.
        countries.performItemClick(null, us, us);
        assertEquals("+1", text(edit, R.id.profile_phone_country_code));
        assertEquals("United States", text(edit, R.id.profile_country));

        type(edit, R.id.profile_phone, "555-0123");
        // A dash makes the number fail the form's own check, which shows an alert instead of
        // sending.
        assertEquals("Please enter a valid phone number.", saveAndGetAlert(edit));
        type(edit, R.id.profile_phone, "5550123");
        type(edit, R.id.profile_description_text, "");
        // With a valid number, an empty description is the next check to fail.
        assertEquals("Please write a few words about yourself.", saveAndGetAlert(edit));

        type(edit, R.id.profile_description_text, "Family traveller.");
        // This 16-digit number passes the form's checks, but the server refuses it as longer than
        // 15 digits.
        type(edit, R.id.profile_phone, "5550123456789012");
        edit.findViewById(R.id.profile_button_update_details).performClick();
        waitFor("a snackbar", () -> snackbarText(edit) != null);
        assertEquals("Please enter a phone number of 5 to 15 digits.", snackbarText(edit));
        // After the server's refusal the edit screen stays open.
        assertFalse(edit.isFinishing());
    }

    /** A link to a user's page opens their profile with their reviews, and all reviews from there. */
    @Test
    public void anotherUsersProfileShowsThemAndTheirReviews() throws Exception {
        // Launching with a user-link bundle opens the user profile screen directly, as the class
        // assertion checks.
        Activity screen = AppStart.launch(userLink(AppSteps.HOST_ID));
        assertEquals(UserProfileActivity.class, screen.getClass());
        View profile = screen.findViewById(R.id.profile_view);
        waitFor("the profile", () -> visibleTexts(profile).contains("Hi, I'm Anna"));
        String texts = visibleTexts(profile);
        assertTrue(texts, texts.contains("Reviews (4)"));
        // The three most voted reviews, most voted first.
        assertTrue(texts, texts.indexOf("Bright flat") < texts.indexOf("Quiet house")
                && texts.indexOf("Quiet house") < texts.indexOf("Good location"));
        // The fourth review, the one mentioning the garden, is not among the three on the profile.
        assertFalse(texts, texts.contains("garden"));

        screen.findViewById(R.id.profile_review_more).performClick();
        Intent reviewsIntent = shadowOf(screen).getNextStartedActivity();
        Activity reviews = Robolectric.buildActivity(UserReviewActivity.class, reviewsIntent).setup().get();
        // The screen's title carries the review count once the reviews have loaded.
        waitFor("the reviews", () -> "Reviews (4)".contentEquals(reviews.getTitle()));
        RecyclerView list = reviews.findViewById(R.id.user_review_list);
        assertEquals(4, list.getAdapter().getItemCount());
        // Scrolls to the fourth and last row and idles the looper, so the row is bound and its
        // text visible.
        list.scrollToPosition(3);
        ShadowLooper.idleMainLooper();
        assertTrue(visibleTexts(list).contains("Our second stay here. The garden is lovely in spring."));
    }

    /** Another user's profile shows three of their listings; "more listings" opens them all. */
    @Test
    public void anotherUsersListingsOpenFromTheirProfile() throws Exception {
        // Opens the profile of another user, who has five listings.
        Activity screen = AppStart.launch(userLink("u1006"));
        View profile = screen.findViewById(R.id.profile_view);
        waitFor("the profile", () -> visibleTexts(profile).contains("Listings (5)"));
        String texts = visibleTexts(profile);
        // The line break after each title makes the match stop at the end of that title's line.
        assertTrue(texts, texts.contains("Garden flat in Hackney\n") && texts.contains("Shared room in a Camden flat\n"));
        // The profile shows only some of the five listings, so this one is left off.
        assertFalse(texts, texts.contains("Beach cottage at Bondi"));

        screen.findViewById(R.id.profile_listings_more).performClick();
        Intent more = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserListingsActivity.class.getName(), more.getComponent().getClassName());
        Activity listings = Robolectric.buildActivity(UserListingsActivity.class, more).setup().get();
        RecyclerView list = listings.findViewById(R.id.user_listings);
        waitFor("the listings", () -> list.getAdapter().getItemCount() == 5);
        // Binds the rows after the adapter has all five, so that their texts are visible.
        ShadowLooper.idleMainLooper();
        assertTrue(visibleTexts(list).contains("Attic room by Borough Market"));
    }

    /** A host's own profile shows their listings; "see more listings" opens "My listings". */
    @Test
    public void myProfileOpensMyListings() throws Exception {
        // Signs in as a second host with five listings.
        AppCompatActivity home = openMyProfile("olivia.grant@example.com", "thames-bridge-4", "Hi, I'm Olivia Grant");
        assertTrue(visibleTexts(home.findViewById(R.id.profile_view)).contains("Listings (5)"));
        home.findViewById(R.id.profile_listings_more).performClick();
        Intent more = shadowOf(home).getNextStartedActivity();
        assertEquals(MyListingsFragmentActivity.class.getName(), more.getComponent().getClassName());
        // Building the started intent shows the same screen that the drawer's "My listings" opens.
        AppCompatActivity mine = Robolectric.buildActivity(MyListingsFragmentActivity.class, more).setup().get();
        RecyclerView list = mine.findViewById(R.id.listing_list);
        waitFor("my listings", () -> list.getAdapter().getItemCount() == 5);
        assertTrue(visibleTexts(list).contains("Garden flat in Hackney"));
        assertEquals("My Listings", mine.getTitle().toString());
    }

    /** A photo picked in the gallery is uploaded and becomes the picture of the profile and the drawer. */
    @Test
    public void galleryPhotoBecomesMyPicture() throws Exception {
        AppCompatActivity home = openMyProfile(AppSteps.HOST_EMAIL, AppSteps.HOST_PASSWORD, "Hi, I'm Anna Berg");
        // Grants the image permission up front, so no permission request interrupts the pick.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ComponentName gallery = new ComponentName("com.example.photos", "com.example.photos.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        // Registers an app that answers image picks, so that the pick intent resolves while
        // activities are checked.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, filter);

        home.findViewById(R.id.profile_button_update_photo).performClick();
        // The dialog's no button is the path that starts the content pick asserted next.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_no).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked image is a temporary file holding a handful of bytes, handed back as a file
        // URI.
        File photo = File.createTempFile("portrait", ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0});
        // Hands the picked file back to the home screen, which then uploads it.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The address the server is expected to give the upload, built from the host's id.
        String address = "https://img.rentals.example/users/" + AppSteps.HOST_ID + "/1.jpg";
        // The upload ends when the new address is stored in the credentials, and the views update
        // after that.
        waitFor("the new picture", () -> address.equals(UserCredentials.getInstance().getProfileImageUrl(app)));
        ShadowLooper.idleMainLooper();
        SimpleDraweeView header = AppSteps.drawer(home).getHeaderView(0).findViewById(R.id.navigation_item_profile_image);
        // The drawee controller's string form includes the image address it loads, which is how
        // both pictures are checked.
        assertTrue(String.valueOf(header.getController()).contains(address));
        SimpleDraweeView picture = home.findViewById(R.id.profile_view).findViewById(R.id.profile_image);
        assertTrue(String.valueOf(picture.getController()).contains(address));
    }

    /** A user the server does not know: the content stays hidden under a retry bar. */
    @Test
    public void unknownUserGetsARetryBar() throws Exception {
        Activity screen = AppStart.launch(userLink("u9999"));
        // The profile request fails for an unknown id, and the screen shows the generic network
        // error bar.
        waitFor("a snackbar", () -> snackbarText(screen) != null);
        assertEquals(screen.getString(R.string.ERROR_NETWORK_CONNECTION), snackbarText(screen));
        // The profile content stays hidden.
        assertFalse(screen.findViewById(R.id.profile_view).isShown());
    }

    // Helpers

    /** The extras MainDynamicLinkActivity hands on for a link to a user's page. */
    private Bundle userLink(String uid) {
        // Building the bundle here lets a test open a user's page without going through the link
        // activity itself.
        Bundle extras = new Bundle();
        extras.putInt(app.getString(R.string.key_notification_action), 11);
        extras.putString(app.getString(R.string.key_uid), uid);
        return extras;
    }

    private static AppCompatActivity openMyProfile(String email, String password, final String greeting) throws Exception {
        // Launches the home screen and signs in through the drawer with the given account.
        final AppCompatActivity home = (AppCompatActivity) AppStart.launch();
        AppSteps.logInThroughDrawer(home, email, password);
        // Tapping the header picture opens the signed-in user's own profile.
        AppSteps.drawer(home).getHeaderView(0).findViewById(R.id.navigation_item_profile_image).performClick();
        // The profile view may not exist yet, so the null check comes before reading its texts.
        waitFor("the profile", () -> home.findViewById(R.id.profile_view) != null
                && visibleTexts(home.findViewById(R.id.profile_view)).contains(greeting));
        return home;
    }

    private static Intent openEdit(Activity home) {
        // Taps the edit button and returns the started intent after checking that it targets the
        // edit screen.
        home.findViewById(R.id.profile_button_edit_details).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MyProfileEditActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String saveAndGetAlert(Activity edit) {
        // Form checks show their alert at once on the click. The latest alert's message is read
        // without waiting.
        edit.findViewById(R.id.profile_button_update_details).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(Activity activity, int id) {
        // Reads a text view's current text as a string.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
