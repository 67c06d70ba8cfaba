package com.obravan.main.listings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.R;
import com.obravan.models.Images;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps of a host's own screens: the drawer's "My listings" with its rows, and a listing's edit
 * page opened from there.
 */
final class HostSteps {

    static final String HOST_EMAIL = "anna.berg@example.com";
    static final String HOST_PASSWORD = "harbour-view-12";
    /** The first bytes of a JPEG file. */
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0};

    private HostSteps() {
    }

    /** Launcher → home → log in through the drawer → "My listings", once its first rows show. */
    static RecyclerView openMyListings(String email, String password) throws Exception {
        Activity home = AppStart.launch();
        AppSteps.logInThroughDrawer(home, email, password);
        AppSteps.selectDrawerItem(home, R.id.menu_mylistings);
        final RecyclerView list = (RecyclerView) home.findViewById(R.id.listing_list);
        AppSteps.waitFor("my listings", () -> list.getChildCount() > 0);
        return list;
    }

    /** The titles of the rows, in order. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder instanceof MyListingsAdapter.MyListingsViewHolder) {
                titles.add(((MyListingsAdapter.MyListingsViewHolder) holder).titleView.getText().toString());
            }
        }
        list.scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        return titles;
    }

    /** The row showing this title. */
    static MyListingsAdapter.MyListingsViewHolder row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof MyListingsAdapter.MyListingsViewHolder
                    && ((MyListingsAdapter.MyListingsViewHolder) holder).titleView.getText().toString().equals(title)) {
                return (MyListingsAdapter.MyListingsViewHolder) holder;
            }
        }
        fail("No row " + title);
        return null;
    }

    /** Taps a row's "Edit" and opens the edit page it starts, once the listing shows. */
    static EditListingActivity openEditListing(RecyclerView list, String title) throws Exception {
        row(list, title).editListingView.performClick();
        Intent started = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(EditListingActivity.class.getName(), started.getComponent().getClassName());
        final EditListingActivity edit = Robolectric.buildActivity(EditListingActivity.class, started).setup().get();
        AppSteps.waitFor("the listing", () -> edit.findViewById(R.id.listing_content).isShown()
                && !edit.findViewById(R.id.loadingView).isShown());
        return edit;
    }

    /** The text of the snackbar on the screen, or null. */
    static String snackbarText(Activity activity) {
        View text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null || !text.isShown() ? null : ((TextView) text).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every visible text under the view. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The listing's photos, as its photo header opens them. */
    static ArrayList<Images> photos(ListingActivity listing) {
        listing.findViewById(R.id.listing_header_image).performClick();
        Intent gallery = shadowOf(listing).getNextStartedActivity();
        return gallery.getParcelableArrayListExtra(listing.getString(R.string.key_listing));
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /** An app on the device that answers the action (and type). */
    static void installApp(String action, String type) {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = new ComponentName("com.example.photos", "com.example.photos.Pick");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            try {
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalArgumentException(e);
            }
        }
        shadowOf(packageManager).addActivityIfNotPresent(component);
        shadowOf(packageManager).addIntentFilterForActivity(component, filter);
    }
}
