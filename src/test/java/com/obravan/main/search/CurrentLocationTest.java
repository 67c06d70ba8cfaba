/*
 * Drives the nearby row of the search screen through a refused and then a granted location
 * permission. Each round launches the app, opens search from the drawer, taps the row and answers
 * the permission request. It then checks that a new dialog appeared and reads its visible texts
 * through SearchTest's view walk. The latest dialog is noted before each answer, so the check
 * never reads a dialog left from before.
 */
package com.obravan.main.search;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;

import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Need a place tonight?" on this host, which has no Play services. */
@RunWith(AppRunner.class)
public class CurrentLocationTest {

    /**
     * JUnit runs this after each test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /**
     * The row asks for the location permission; granted, the app needs Play services to find the
     * device and says so; refused, it says it can't search nearby without the permission.
     */
    @Test
    public void nearbySearchAsksForLocationAndNeedsPlayServices() throws Exception {
        AppStart.startServer();
        Activity home = openSearch();
        ShadowActivity.PermissionsRequest request = tapNearby(home);
        assertArrayEquals(LOCATION, request.requestedPermissions);
        // Kept so that assertNotSame proves the answer opened a new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        home.onRequestPermissionsResult(request.requestCode, LOCATION,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Runs posted main-thread work, so a dialog shown from a posted task exists before it is
        // read.
        ShadowLooper.idleMainLooper();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(dialogTexts().contains(home.getString(R.string.APP_PERMISSIONS_DENIED_LOCATION)));

        // The second round uses a new launch and a new tap, so its request code comes from its own
        // request.
        home = openSearch();
        request = tapNearby(home);
        // The callback's result array alone doesn't change what later permission checks report;
        // granting on the application's shadow does.
        shadowOf(home.getApplication()).grantPermissions(LOCATION);
        before = ShadowDialog.getLatestDialog();
        home.onRequestPermissionsResult(request.requestCode, LOCATION,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        // Joining the texts lets the phrase span several views, and the joined text is also the
        // failure message.
        String message = String.join(" ", dialogTexts());
        assertTrue(message, message.contains("Google Play services"));
    }

    /**
     * assertArrayEquals compares by position, so the request must name fine location before
     * coarse.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static Activity openSearch() throws Exception {
        Activity home = AppStart.launch();
        AppSteps.selectDrawerItem(home, R.id.menu_search);
        RecyclerView places = (RecyclerView) home.findViewById(R.id.search_list);
        // More than one row means the list has loaded rows beyond row 0.
        AppSteps.waitFor("the search list", () -> places.getChildCount() > 1);
        return home;
    }

    /** Taps "Need a place tonight?", which asks for the location permission. */
    private static ShadowActivity.PermissionsRequest tapNearby(Activity home) {
        RecyclerView places = (RecyclerView) home.findViewById(R.id.search_list);
        // Row 0 is the nearby row; if it isn't laid out the holder is null and this throws.
        places.findViewHolderForAdapterPosition(0).itemView.performClick();
        return shadowOf(home).getLastRequestedPermission();
    }

    private static java.util.List<String> dialogTexts() {
        // Throws if no dialog has been shown yet.
        return SearchTest.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
