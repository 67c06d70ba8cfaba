package com.obravan.main.listings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.BuildConfig;
import com.obravan.main.R;
import com.obravan.main.calender.CalendarViewAdapter;
import com.obravan.main.featured.FeaturedFragment;
import com.obravan.models.Images;
import com.obravan.models.UserCredentials;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps of a host's own screens: the drawer's "My listings" with its rows, a listing's edit page
 * opened from there, its photos, the calendar dialog's days, and the host's calendar on the server.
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
        final FragmentActivity home = (FragmentActivity) AppStart.launch();
        AppSteps.logInThroughDrawer(home, email, password);
        // A login moves the home screen to the featured listings.
        AppSteps.waitFor("the featured listings", () -> content(home) instanceof FeaturedFragment);
        AppSteps.selectDrawerItem(home, R.id.menu_mylistings);
        final RecyclerView list = (RecyclerView) content(home).getView().findViewById(R.id.listing_list);
        AppSteps.waitFor("my listings", () -> list.getChildCount() > 0
                && list.getChildViewHolder(list.getChildAt(0)) instanceof MyListingsAdapter.MyListingsViewHolder);
        return list;
    }

    private static Fragment content(FragmentActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_content);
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
        fail("No row " + title + " in " + titles(list));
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

    /** The calendar dialog on the screen, once its days have come. */
    static View calendarDialog(Activity activity) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_calendar");
        final View view = fragment.getView();
        final RecyclerView months = (RecyclerView) view.findViewById(R.id.calender_recycler_view);
        AppSteps.waitFor("the calendar", () -> ((CalendarViewAdapter) months.getAdapter()).calendarData != null
                && !view.findViewById(R.id.loadingView).isShown());
        return view;
    }

    /** The day's cell in the dialog's grid of its month (the months start with this one). */
    static View dayCell(View dialog, LocalDate day) {
        GridView grid = monthGrid(dialog, day);
        return grid.getChildAt(cellPosition(day) - grid.getFirstVisiblePosition());
    }

    /** Taps the day in the calendar dialog. */
    static void tapDay(View dialog, LocalDate day) {
        GridView grid = monthGrid(dialog, day);
        grid.performItemClick(dayCell(dialog, day), cellPosition(day), 0);
        ShadowLooper.idleMainLooper();
    }

    /** The colour of a day's number: greyed out for a day that cannot be chosen. */
    static int dayColor(View dialog, LocalDate day) {
        return ((TextView) dayCell(dialog, day).findViewById(R.id.calendar_date_info)).getCurrentTextColor();
    }

    private static GridView monthGrid(View dialog, LocalDate day) {
        RecyclerView months = (RecyclerView) dialog.findViewById(R.id.calender_recycler_view);
        int index = (int) ChronoUnit.MONTHS.between(LocalDate.now().withDayOfMonth(1), day.withDayOfMonth(1));
        months.scrollToPosition(index);
        ShadowLooper.idleMainLooper();
        return ((CalendarViewAdapter.CalendarMonthViewHolder) months.findViewHolderForAdapterPosition(index)).gridView;
    }

    /** Weeks start on Sunday, so the 1st follows the days of its week before it. */
    private static int cellPosition(LocalDate day) {
        return day.withDayOfMonth(1).getDayOfWeek().getValue() % 7 + day.getDayOfMonth() - 1;
    }

    /** Taps the view, or the nearest view around it that takes taps (a row with an onClick). */
    static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The visible text view showing exactly this text. */
    static TextView textView(View root, String text) {
        if (root.isShown() && root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Blocks the listing's days from first to last in its calendar on the server, as the host's
     * calendar screen does, with the session of the logged-in app.
     */
    static void blockDays(String listingId, LocalDate first, LocalDate last) throws Exception {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("MM/dd/yyyy");
        String query = "listing_id=" + listingId + "&state=blocked&start_date=" + URLEncoder.encode(first.format(format), "UTF-8")
                + "&end_date=" + URLEncoder.encode(last.format(format), "UTF-8");
        HttpRequest request = HttpRequest.newBuilder(URI.create(BuildConfig.SERVER_URL + "api/apps/v2/listing/calendar?" + query))
                .PUT(HttpRequest.BodyPublishers.noBody())
                .header("Authorization", "bearer " + UserCredentials.getInstance().getAuthenticationToken(RuntimeEnvironment.getApplication()))
                .build();
        String answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(answer, answer.contains("\"update_status\":true"));
    }
}
