/*
 * Robolectric tests of the host's edit screen for a listing, run against a test server. setUp
 * starts the server, logs the host in, opens "My listings" and then the loft's edit page, so each
 * test begins on a loaded EditListingActivity; tearDown ends the session. Robolectric only records
 * the intents the edit screen starts. The tests build each started activity themselves and hand
 * its result back with receiveResult or a direct onActivityResult call. Changes that depend on the
 * server are awaited with AppSteps.waitFor rather than asserted at once.
 */
package com.obravan.main.listings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class EditListingTest {

    /**
     * HostSteps.row matches this exactly against a row's title text, so it must equal the
     * listing's title as the server sends it.
     */
    private static final String LOFT = "Sunny loft above the Alfama rooftops";
    /**
     * At about 85 characters this is well above the 50-character minimum that
     * shortDescriptionIsNotSent checks, so the save goes through.
     */
    private static final String NEW_DESCRIPTION = "Freshly painted top-floor loft with a terrace over the river and the Alfama rooftops.";

    private final Application app = RuntimeEnvironment.getApplication();
    private EditListingActivity edit;

    @Before
    public void setUp() throws Exception {
        // The server must run before openMyListings, which logs in against it.
        AppStart.startServer();
        RecyclerView list = HostSteps.openMyListings(HostSteps.HOST_EMAIL, HostSteps.HOST_PASSWORD);
        // openEditListing returns only once the content shows and the loading view is hidden, so
        // the tests can read the page at once.
        edit = HostSteps.openEditListing(list, LOFT);
    }

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /** The host edits the description and adds a photo from the gallery; the listing page shows both. */
    @Test
    public void editedDescriptionAndNewPhotoShowOnTheListingPage() throws Exception {
        // On the host's own edit page the contact button row is not shown.
        assertFalse(edit.findViewById(R.id.contact_book_button_layout).isShown());
        assertEquals("Edit Description", HostSteps.text(edit, R.id.listing_button_update_description));

        edit.findViewById(R.id.listing_button_update_description).performClick();
        // Robolectric does not launch the started activity; the test builds it from this intent.
        Intent started = shadowOf(edit).getNextStartedActivity();
        Activity describe = Robolectric.buildActivity(EditListingDescriptionActivity.class, started).setup().get();
        EditText field = describe.findViewById(R.id.text_description);
        assertTrue(field.getText().toString().startsWith("A bright top-floor loft"));
        field.setText(NEW_DESCRIPTION);
        describe.findViewById(R.id.update_description_button).performClick();
        // The screen finishes only after the server answers the save, so the test waits instead of
        // asserting finish at once.
        AppSteps.waitFor("the description to be saved", describe::isFinishing);
        // This feeds the description screen's result intent back by hand, and the edit page then
        // shows the new text in its description section.
        shadowOf(edit).receiveResult(started, Activity.RESULT_OK, shadowOf(describe).getResultIntent());
        assertEquals(NEW_DESCRIPTION, HostSteps.text(edit.findViewById(R.id.section_description), R.id.description));

        // With storage access already granted, the photo button opens the camera-or-gallery dialog
        // instead of a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        HostSteps.installApp(Intent.ACTION_GET_CONTENT, "image/*");
        edit.findViewById(R.id.listing_button_update_photo).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals("Select photo", HostSteps.text(options.getWindow().getDecorView(), R.id.dialog_no));
        // The dialog's "no" button is the gallery choice; ListingCameraTest uses "yes" for the
        // camera.
        options.findViewById(R.id.dialog_no).performClick();
        Intent gallery = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File photo = File.createTempFile("beach", ".jpg");
        // The file gets the JPEG header bytes so that the upload sends a non-empty image.
        Files.write(photo.toPath(), HostSteps.JPEG);
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // A count of 4 means the upload added one photo to the three the listing had.
        AppSteps.waitFor("the upload", () -> HostSteps.photos(edit).size() == 4);

        // The page as guests see it.
        Intent page = new Intent(app, ListingActivity.class).putExtra(app.getString(R.string.key_listingid), "l2001");
        // A fresh page built from the listing id alone shows what the server now stores, not the
        // edit screen's state.
        ListingActivity listing = Robolectric.buildActivity(ListingActivity.class, page).setup().get();
        AppSteps.waitFor("the listing", () -> listing.findViewById(R.id.listing_content).isShown());
        assertEquals(NEW_DESCRIPTION, HostSteps.text(listing.findViewById(R.id.section_description), R.id.description));
        // The new photo is the fourth, index 3.
        assertEquals("https://img.rentals.example/listings/l2001/4.jpg", HostSteps.photos(listing).get(3).largeSize);
    }

    /**
     * An empty photo is refused and a toast says so for two seconds; a photo picked at once keeps
     * its upload's progress showing past them, and is added.
     */
    @Test
    public void refusedPhotosToastLeavesTheNextUploadShowing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The loading view shows both upload progress and the refusal text in loading_text_view.
        final View loading = edit.findViewById(R.id.loadingView);
        final String refused = app.getString(R.string.MSG_UPDATE_LISTING_FAILED);
        // This skips the dialog and delivers a picked photo straight to onActivityResult with
        // request code 8003. createTempFile writes no bytes, so the photo is empty and refused.
        edit.onActivityResult(8003, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(File.createTempFile("empty", ".jpg"))));
        AppSteps.waitFor("the refusal", () -> loading.isShown() && refused.equals(HostSteps.text(loading, R.id.loading_text_view)));

        File photo = File.createTempFile("beach", ".jpg");
        Files.write(photo.toPath(), HostSteps.JPEG);
        // A second, valid photo is sent while the refusal's two seconds are still running.
        edit.onActivityResult(8003, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Advancing the main looper by two seconds ends the refusal; the loading view must stay
        // shown because the second upload is still in progress.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(loading.isShown());
        AppSteps.waitFor("the upload", () -> HostSteps.photos(edit).size() == 4);
    }

    /** A description shorter than the minimum is not sent; the screen says how long it must be. */
    @Test
    public void shortDescriptionIsNotSent() throws Exception {
        edit.findViewById(R.id.listing_button_update_description).performClick();
        Activity describe = Robolectric.buildActivity(EditListingDescriptionActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        // The rule is shown before any input.
        assertEquals("The description must be at least 50 characters long.", HostSteps.text(describe, R.id.text_instructions));
        ((EditText) describe.findViewById(R.id.text_description)).setText("A loft with a view.");
        describe.findViewById(R.id.update_description_button).performClick();
        assertEquals("The description must be at least 50 characters long.", HostSteps.dialogMessage());
        // The screen stays open, so nothing was saved.
        assertFalse(describe.isFinishing());
    }
}
