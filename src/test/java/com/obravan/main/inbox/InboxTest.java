/*
 * Robolectric tests of the host's inbox list. setUp logs the host in, opens the inbox from the
 * drawer and waits for the first ten rows. Rows are read through rowTexts, which binds a fresh
 * holder for every adapter position, so each row is seen whatever the scroll position. The
 * drawer's unread badge is read from the inbox menu item's action view. Server calls made with the
 * app's own token act as reads from another device and change what the filters return.
 */
package com.obravan.main.inbox;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.R;
import com.obravan.models.UserCredentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class InboxTest {

    private Activity home;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        AppStart.startServer();
        home = AppStart.launch();
        AppSteps.logInThroughDrawer(home, "anna.berg@example.com", "harbour-view-12");
        AppSteps.selectDrawerItem(home, R.id.menu_inbox);
        list = (RecyclerView) home.findViewById(R.id.inbox_list);
        // The first page holds ten rows; pagingAndFilters scrolls from this count and expects two
        // more.
        waitForRows(10);
    }

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /**
     * Drawer → inbox: the host's conversations, newest first, with the last message, unread
     * counters and the drawer badge; opening an unread one opens its conversation and lowers the
     * badge by that conversation's unread messages.
     */
    @Test
    public void inboxListsConversationsAndOpeningOneLowersTheBadge() throws Exception {
        // Newest first; the same guest fills two rows because he has two threads.
        assertEquals(Arrays.asList("Jonas Holm", "Tom Reed", "Tom Reed", "Lena Marsh"), rowTexts(R.id.inbox_title).subList(0, 4));
        assertEquals("The bike keys are in the box by the door.", rowTexts(R.id.inbox_message).get(0));
        // Hidden counters read as "". The counters 1, 1 and 2 add up to 4, the badge checked
        // below.
        assertEquals(Arrays.asList("1", "1", "2", ""), rowTexts(R.id.inbox_item_counter).subList(0, 4));
        assertEquals("Pending", rowTexts(R.id.inbox_status).get(2));
        // Max's booked stay: his thanks 13900 minutes (over a week) ago, shown with its date.
        assertEquals(new SimpleDateFormat("d MMM yyyy", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(13900))), rowTexts(R.id.inbox_date).get(7));
        assertEquals("4", badge());

        // Row 2 carries two unread messages, so opening it should take the badge from 4 to 2 and
        // clear that row's counter.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent conversation = shadowOf(home).getNextStartedActivity();
        assertEquals(RTConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("t6001", conversation.getStringExtra("conversation_id"));
        assertTrue(conversation.getBooleanExtra("is_host_view", false));
        assertEquals("Tom Reed", conversation.getStringExtra("user_name"));
        AppSteps.waitFor("the badge to drop", () -> "2".equals(badge()));
        assertEquals("", rowTexts(R.id.inbox_item_counter).get(2));

        // Row 1 has one unread message: the badge goes from 2 to 1.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("t6006", shadowOf(home).getNextStartedActivity().getStringExtra("conversation_id"));
        AppSteps.waitFor("the badge to drop again", () -> "1".equals(badge()));
    }

    /**
     * Paging loads the next ten after the last row; the unread and never-responded filters ask
     * the server for those conversations only; a filter with none shows its empty message, whose
     * info line goes back to all messages.
     */
    @Test
    public void pagingAndFilters() throws Exception {
        // Scrolling to the last of the ten rows asks for the next page; the server then adds two
        // rows, making twelve.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitForRows(12);
        assertEquals(Arrays.asList("Olivia Grant", "Lena Marsh"), rowTexts(R.id.inbox_title).subList(10, 12));

        Spinner filter = (Spinner) home.findViewById(R.id.inbox_filter);
        // Selection 1 is the unread filter, whose header reads "Unread"; selection 2 is the
        // never-responded filter.
        filter.setSelection(1);
        waitForRows(3);
        assertEquals(Arrays.asList("Jonas Holm", "Tom Reed", "Tom Reed"), rowTexts(R.id.inbox_title));
        assertEquals("Unread", ((TextView) home.findViewById(R.id.inbox_header_text)).getText().toString());

        filter.setSelection(2);
        AppSteps.waitFor("never responded", () -> rowTexts(R.id.inbox_title).equals(Arrays.asList("Tom Reed", "Tom Reed", "Lena Marsh")));

        // Read elsewhere (another device): nothing is unread any more.
        String token = UserCredentials.getInstance().getAuthenticationToken(home);
        // Fetching each of the three unread threads with the app's token reads them on the server,
        // so the unread filter comes back empty.
        for (String thread : new String[]{"t6001", "t6006", "t6010"}) {
            AppSteps.callServer("POST", "inbox/conversation?thread_code=" + thread, token);
        }
        // Selecting the filter again queries the server again and picks up the reads.
        filter.setSelection(1);
        final TextView emptyMessage = (TextView) home.findViewById(R.id.network_error_message);
        AppSteps.waitFor("the empty unread inbox", () -> emptyMessage.isShown()
                && emptyMessage.getText().toString().equals(home.getString(R.string.MSG_EMPTY_UNREAD_INBOX)));
        assertEquals(0, rowTexts(R.id.inbox_title).size());

        // Tapping the info line under the empty message switches back to all messages and reloads
        // the first ten rows.
        home.findViewById(R.id.info_error_message).performClick();
        waitForRows(10);
        assertEquals("All messages", ((TextView) home.findViewById(R.id.inbox_header_text)).getText().toString());
        assertFalse(emptyMessage.isShown());
    }

    private String badge() {
        MenuItem inbox = AppSteps.drawer(home).getMenu().findItem(R.id.menu_inbox);
        View counter = inbox.getActionView();
        // "" when the menu item has no action view, meaning no counter is shown.
        return counter == null ? "" : ((TextView) counter.findViewById(R.id.inbox_item_counter)).getText().toString();
    }

    private void waitForRows(final int count) throws InterruptedException {
        // Waits for an exact count, so a page that brings too many rows never satisfies the wait.
        AppSteps.waitFor(count + " inbox rows", () -> rowTexts(R.id.inbox_title).size() == count);
    }

    /** The text of a view in each row as the list binds it, in order; "" where it is hidden. */
    private List<String> rowTexts(int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            // Rows without this view are left out entirely, so the size counts only rows that have
            // it; an empty list gives size 0.
            TextView text = (TextView) row.itemView.findViewById(id);
            if (text != null) {
                texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
            }
        }
        return texts;
    }
}
