/*
 * Robolectric tests of the help screen reached from the drawer. Each test starts the server,
 * launches the home activity in setUp, opens help and taps its four rows by adapter position.
 * Every tap is read back as the next activity started from the home shadow. The mail rows are
 * checked as SENDTO intents. The page rows are checked by building the named activity and
 * inspecting what its WebView loaded. Only one test registers a mail composer with the shadow
 * package manager, which lets the other test reach the no-mail-app path.
 */
package com.obravan.main.help;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.BuildConfig;
import com.obravan.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import static com.obravan.main.AppSteps.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class HelpTest {

    /**
     * Launched fresh for each test; the intents started by row taps are queued on this activity's
     * shadow and read from there.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // With checkActivities on, starting an intent that no registered activity resolves fails
        // the way it would on a device instead of being recorded silently; the no-mail-app test
        // depends on this.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppStart.startServer();
        home = AppStart.launch();
    }

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /** Drawer → help: the mail rows write to support and feedback with the device facts, the others show the server's pages. */
    @Test
    public void helpRowsOpenMailAndTheServersPages() throws Exception {
        // Registers a composer activity whose filter answers ACTION_SENDTO for the mailto scheme
        // with the default category, the category an implicit startActivity needs to resolve;
        // without it the mail rows could not start anything.
        ShadowPackageManager packages = shadowOf(home.getPackageManager());
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        packages.addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        packages.addIntentFilterForActivity(mailApp, mailto);
        // Logging in comes first because the support mail body is expected to carry the account's
        // user id.
        AppSteps.logInThroughDrawer(home, "tom.reed@example.com", "pinecone-77");
        RecyclerView rows = openHelp();
        String texts = visibleTexts(rows);
        // The expected text is newline-joined, so this also fixes the order of the four rows.
        assertTrue(texts, texts.contains("Email Obravan support\nSend Us Feedback\nTerms Of Service\nPrivacy Policy"));

        Intent support = tap(rows, 0);
        assertEquals(Intent.ACTION_SENDTO, support.getAction());
        assertEquals("mailto", support.getData().getScheme());
        assertEquals("support@stays.example", support.getData().getSchemeSpecificPart());
        assertEquals("Support", support.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = support.getStringExtra(Intent.EXTRA_TEXT);
        // The user id and the Android release must sit on consecutive lines, and the body must end
        // with the version line, so extra device facts can only come before or between these.
        assertTrue(body, body.contains("User id: u1002\nAndroid: " + Build.VERSION.RELEASE));
        assertTrue(body, body.endsWith("App version: 2.2"));
        Intent feedback = tap(rows, 1);
        assertEquals("feedback@stays.example", feedback.getData().getSchemeSpecificPart());
        assertEquals("Feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));

        // Positions 2 and 3 start activities rather than mail; assertPage builds each one from the
        // intent the tap queued.
        assertPage(tap(rows, 2), TermsOfServiceActivity.class, "pages/terms", "<h1>Terms of service</h1>");
        assertPage(tap(rows, 3), PrivacyPolicy.class, "pages/policies", "<h1>Privacy policy</h1>");
    }

    /** Without a mail app the support row says so and starts nothing. */
    @Test
    public void supportRowWithoutAMailAppSaysSo() throws Exception {
        // No composer is registered in this test, so the SENDTO intent has nothing to resolve it;
        // the row must show the error toast and leave nothing in the started-activity queue.
        RecyclerView rows = openHelp();
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(home.getString(R.string.ERROR_NO_MAIL_FEATURE), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // Helpers

    private RecyclerView openHelp() {
        AppSteps.selectDrawerItem(home, R.id.menu_help);
        RecyclerView rows = home.findViewById(R.id.search_list);
        // Exactly four rows are required because the tests address each row by its position; an
        // added or missing row fails here first.
        assertEquals(4, rows.getAdapter().getItemCount());
        return rows;
    }

    private Intent tap(RecyclerView rows, int position) {
        // findViewHolderForAdapterPosition returns only rows that are laid out, so this relies on
        // all four rows fitting on the screen.
        View row = rows.findViewHolderForAdapterPosition(position).itemView;
        row.performClick();
        // getNextStartedActivity removes the intent it returns, so each tap reads its own intent
        // rather than an earlier one.
        return shadowOf(home).getNextStartedActivity();
    }

    /** The row opened the screen, which loads the page from the server with the app's headers. */
    private static void assertPage(Intent intent, Class<? extends Activity> screen, String path, String heading) throws Exception {
        // Builds the screen with setup so that it goes through create, start and resume. It then
        // reads the URL and headers the WebView shadow last recorded. Finally it fetches the same
        // URL with java.net.http outside the app, so the server must also answer 200 with the
        // expected heading.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(BuildConfig.SERVER_URL + path, url);
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals("aa", headers.get("TM-App-Region"));
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        assertTrue(page.body(), page.body().contains(heading));
    }
}
