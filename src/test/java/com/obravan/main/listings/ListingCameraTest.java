package com.obravan.main.listings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera path of a listing's photo upload, alone in its class: FileProvider keeps the storage
 * folder of the first app of the JVM in a static cache, and a device has only one.
 */
@RunWith(AppRunner.class)
public class ListingCameraTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /**
     * Taking a photo needs storage access (a refusal is explained), a camera (a device without one
     * says so) and camera access; the camera's picture is uploaded.
     */
    @Test
    public void cameraPhotoNeedsAccessAndACamera() throws Exception {
        AppStart.startServer();
        EditListingActivity edit = HostSteps.openEditListing(
                HostSteps.openMyListings(HostSteps.HOST_EMAIL, HostSteps.HOST_PASSWORD), "Sunny loft above the Alfama rooftops");
        edit.findViewById(R.id.listing_button_update_photo).performClick();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);
        edit.onRequestPermissionsResult(102, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.APP_PERMISSIONS_DENIED_STORAGE), HostSteps.dialogMessage());

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        takePhoto(edit);
        assertEquals("This device has no camera.", HostSteps.dialogMessage());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        HostSteps.installApp(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // As on a device, the public Pictures folder lies in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        takePhoto(edit);
        Intent camera = shadowOf(edit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.obravan.main.provider", output.getAuthority());
        // The camera app writes its picture where the intent asks: the provider's "pictures" root
        // is Pictures/ in the external storage (res/xml/provider_paths.xml). (Robolectric cannot
        // open the provider's file descriptors on this JDK.)
        assertEquals("pictures", output.getPathSegments().get(0));
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        Files.write(picture.toPath(), HostSteps.JPEG);
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        AppSteps.waitFor("the upload", () -> HostSteps.photos(edit).size() == 4);
    }

    private static void takePhoto(EditListingActivity edit) {
        edit.findViewById(R.id.listing_button_update_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
        ShadowLooper.idleMainLooper();
    }
}
