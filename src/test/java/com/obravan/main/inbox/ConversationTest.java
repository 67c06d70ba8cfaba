/*
 * Robolectric tests of a host's conversation screen against the running server. setUp fetches a
 * guest account's token for direct server checks, logs the host in through the drawer, opens the
 * inbox and waits until it holds more than five rows. Each test opens a conversation by binding an
 * inbox row off-screen and building the activity from the intent its click starts. The tests then
 * poll rowText, which binds a fresh view holder on each call, so it reads what the adapter would
 * show whatever the layout state. Effects meant for the guest are checked by calling the server
 * with the guest's token, and the thread signal is checked by reading a Firebase value.
 */
package com.obravan.main.inbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obravan.main.AppRunner;
import com.obravan.main.AppStart;
import com.obravan.main.AppSteps;
import com.obravan.main.R;
import com.obravan.main.common.SimilarListingsActivity;
import com.obravan.main.listings.ListingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ConversationTest {

    private Activity home;
    /**
     * The guest's token, fetched before the app launches and used only for direct server calls, so
     * the app's session stays the host's.
     */
    private String tomToken;

    @Before
    public void setUp() throws Exception {
        AppStart.startServer();
        tomToken = AppSteps.serverToken("tom.reed@example.com", "pinecone-77");
        home = AppStart.launch();
        AppSteps.logInThroughDrawer(home, "anna.berg@example.com", "harbour-view-12");
        AppSteps.selectDrawerItem(home, R.id.menu_inbox);
        final RecyclerView inbox = (RecyclerView) home.findViewById(R.id.inbox_list);
        // Polls until the inbox has more than five rows, because openConversation binds inbox rows
        // by position and needs the adapter filled.
        AppSteps.waitFor("the inbox", () -> inbox.getAdapter().getItemCount() > 5);
    }

    @After
    public void tearDown() {
        AppSteps.endSession();
    }

    /**
     * Inbox row → the conversation with its messages; a reply shows at the bottom with the
     * server's time, the server keeps it (the guest sees it) and writes the guest's thread entry
     * in Firebase, which the guest's open conversation watches.
     */
    @Test
    public void replyIsShownKeptAndSignalledToTheGuest() throws Exception {
        // Rows in the conversation list run newest first, so position 0 is always the latest
        // message.
        final AppCompatActivity conversation = openConversation(2);
        AppSteps.waitFor("the messages", () -> "We arrive by train around noon.".equals(rowText(conversation, 0, R.id.user_message)));
        assertEquals("Tom Reed", conversation.getSupportActionBar().getTitle().toString());
        assertEquals("Sunny loft above the Alfama rooftops", conversation.getSupportActionBar().getSubtitle().toString());

        ((EditText) conversation.findViewById(R.id.input_bar)).setText("Early check-in is fine, see you at noon.");
        conversation.findViewById(R.id.send_msg_button).performClick();

        // The reply must reach row 0 with a status matching two digits, a colon and two digits,
        // such as "09:41"; a time with seconds or an am/pm suffix would not match.
        AppSteps.waitFor("the reply with its time", () -> "Early check-in is fine, see you at noon.".equals(rowText(conversation, 0, R.id.user_message))
                && rowText(conversation, 0, R.id.sent_status).matches("\\d\\d:\\d\\d"));
        assertEquals("We arrive by train around noon.", rowText(conversation, 1, R.id.user_message));
        // The guest's copy of the thread runs oldest first, the opposite of the app's list, so its
        // newest message is the last element.
        JsonArray guestView = AppSteps.callServer("POST", "inbox/conversation?thread_code=t6001", tomToken).getAsJsonArray("data");
        JsonObject last = guestView.get(guestView.size() - 1).getAsJsonObject();
        assertEquals("Early check-in is fine, see you at noon.", last.getAsJsonObject("message").get("body").getAsString());
        assertEquals("Anna Berg", last.get("sender_name").getAsString());
        // The Firebase entry under the thread and user holds the message code as last_message_id;
        // comparing it with the server's code ties the signal to this exact reply.
        Map<?, ?> entry = (Map<?, ?>) AppSteps.firebaseValue("integration/threads/t6001/u1002");
        assertEquals(last.getAsJsonObject("message").get("code").getAsString(), entry.get("last_message_id"));
    }

    /**
     * The guest answers while the host has the conversation open: it appears without a reload.
     * Between the UI thread's turns the list holds only the rows the list view has been told of.
     */
    @Test
    public void guestReplyArrivesWhileTheConversationIsOpen() throws Exception {
        final AppCompatActivity conversation = openConversation(2);
        AppSteps.waitFor("the messages", () -> "We arrive by train around noon.".equals(rowText(conversation, 0, R.id.user_message)));
        final RecyclerView.Adapter adapter = conversation.<RecyclerView>findViewById(R.id.conversation_list).getAdapter();
        // A one-element array, so that the anonymous observer can update a count captured from the
        // enclosing method.
        final int[] told = {adapter.getItemCount()};
        // Records the adapter's count whenever it announces a full change or an insertion;
        // removals and moves are not overridden, so they leave the recorded count unchanged.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = adapter.getItemCount();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                told[0] = adapter.getItemCount();
            }
        });

        // The guest posts through the server rather than the app; in the query, "+" encodes a
        // space and %3F a question mark.
        AppSteps.callServer("POST", "inbox/message?thread_code=t6001&message=Is+there+parking+nearby%3F", tomToken);

        // Runs one main-looper task at a time, for at most 500 rounds with a 10 ms sleep each,
        // about five seconds of sleep. After every task the adapter's count must equal the last
        // count it announced, so a list that adds data in one task and notifies in a later one
        // fails here.
        for (int i = 0; i < 500 && !"Is there parking nearby?".equals(rowText(conversation, 0, R.id.user_message)); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
            assertEquals("rows the list view was told of", told[0], adapter.getItemCount());
        }
        assertEquals("Is there parking nearby?", rowText(conversation, 0, R.id.user_message));
        assertEquals("We arrive by train around noon.", rowText(conversation, 1, R.id.user_message));
        // The thread held two messages before this one, so the guest's reply makes three rows.
        assertEquals(3, conversation.<RecyclerView>findViewById(R.id.conversation_list).getAdapter().getItemCount());
    }

    /**
     * The host's options on an open inquiry: "available" fills in its text and sends it as an
     * availability answer (the guest gets a book-now button); an offer of the host's can be taken
     * back after a confirmation, and the guest no longer sees it as open.
     */
    @Test
    public void hostAnswersAvailabilityAndRemovesAnOffer() throws Exception {
        // Inbox position 1 is an open inquiry whose answer is checked as thread t6006 below.
        final AppCompatActivity inquiry = openConversation(1);
        AppSteps.waitFor("the inquiry", () -> rowText(inquiry, 0, R.id.user_message) != null);
        // The host's answer buttons are shown for an open inquiry.
        assertEquals(View.VISIBLE, inquiry.findViewById(R.id.input_bar_button_layout).getVisibility());

        inquiry.findViewById(R.id.available_button).performClick();
        // The available button only fills the input bar with the listing_available text; nothing
        // is sent until the send button is tapped.
        assertEquals(inquiry.getString(R.string.listing_available), ((TextView) inquiry.findViewById(R.id.input_bar)).getText().toString());
        inquiry.findViewById(R.id.send_msg_button).performClick();

        // Row 0 must show both the "Available" system status and the filled-in text as the message
        // body.
        AppSteps.waitFor("the availability answer", () -> "Available".equals(rowText(inquiry, 0, R.id.system_status_message))
                && inquiry.getString(R.string.listing_available).equals(rowText(inquiry, 0, R.id.user_message)));
        // Seen by the guest, the answer carries proc_state "available" and the book-now action
        // item.
        JsonObject answer = lastMessageForTom("t6006");
        assertEquals("available", answer.getAsJsonObject("message").get("proc_state").getAsString());
        assertEquals("SHOW_BOOK_NOW_BUTTON", answer.get("action_item").getAsString());

        // Inbox position 4 holds the host's offer, checked as thread t6007 after removal.
        final AppCompatActivity offer = openConversation(4);
        final RecyclerView list = (RecyclerView) offer.findViewById(R.id.conversation_list);
        // Also waits for a laid-out holder at position 0, because the tap below needs the row on
        // screen, unlike rowText's detached binding.
        AppSteps.waitFor("the offer", () -> "REMOVE SPECIAL OFFER".equals(rowText(offer, 0, R.id.conversation_status))
                && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.conversation_status).performClick();
        // The tap opens a confirmation dialog, and nothing is removed until its positive button is
        // pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(offer.getString(R.string.MSG_REMOVE_SPECIAL_OFFER), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppSteps.waitFor("the removed offer", () -> "This special offer was removed.".equals(rowText(offer, 0, R.id.system_message))
                && !"REMOVE SPECIAL OFFER".equals(rowText(offer, 0, R.id.conversation_status)));
        // Once the offer is removed, the guest's last message in that thread carries SHOW_MESSAGE
        // instead of an offer action.
        assertEquals("SHOW_MESSAGE", lastMessageForTom("t6007").get("action_item").getAsString());
    }

    /**
     * Anna's own inquiry for the canal flat: once its host says the dates are not available, her
     * "search similar listings" lists the listings like it that are free then, those in its city
     * first; a row opens its listing.
     */
    @Test
    public void unavailableAnswerOffersSimilarListings() throws Exception {
        // Another account, the flat's host, answers the host's own inquiry as unavailable through
        // the server before the conversation is opened; %2C encodes the comma.
        String jonas = AppSteps.serverToken("jonas.holm@example.com", "nyhavn-harbour-7");
        AppSteps.callServer("POST", "inbox/message/availability?thread_code=t6011&availability=unavailable"
                + "&message=Sorry%2C+the+flat+is+let+then.", jonas);
        // Position 9 can only be bound once the inbox has loaded at least ten rows.
        final AppCompatActivity conversation = openConversation(9);
        final RecyclerView list = (RecyclerView) conversation.findViewById(R.id.conversation_list);
        AppSteps.waitFor("the answer", () -> "Sorry, the flat is let then.".equals(rowText(conversation, 0, R.id.user_message))
                && list.findViewHolderForAdapterPosition(0) != null);
        Button similarButton = (Button) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_button);
        assertEquals(conversation.getString(R.string.SEARCH_SIMILAR_LISTINGS), similarButton.getText().toString());
        similarButton.performClick();

        // Builds the similar-listings screen from the intent the button started.
        Activity similar = Robolectric.buildActivity(SimilarListingsActivity.class,
                shadowOf(conversation).getNextStartedActivity()).setup().get();
        RecyclerView rows = (RecyclerView) similar.findViewById(R.id.similar_listings_list);
        List<String> first = Arrays.asList("Harbour houseboat in Islands Brygge", "Bright room in Nørrebro", "Sunny loft above the Alfama rooftops");
        // Waits for at least three rows whose first three titles are the expected ones in order;
        // titles returns null for a row that is not laid out, which keeps the comparison false and
        // the polling going.
        AppSteps.waitFor("similar listings " + first, () -> rows.getAdapter().getItemCount() >= 3 && first.equals(titles(rows, 3)));

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent listing = shadowOf(similar).getNextStartedActivity();
        assertEquals(ListingActivity.class.getName(), listing.getComponent().getClassName());
        // The first row opens its listing, whose id is passed under the key_listingid extra.
        assertEquals("l2007", listing.getStringExtra(similar.getString(R.string.key_listingid)));
    }

    /** The titles of the first rows of a listings list, scrolling to each and then back to the top. */
    private static List<String> titles(RecyclerView rows, int count) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Scrolling and then idling the main looper lets the list lay out row i, so its holder
            // can be found.
            rows.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i);
            titles.add(row == null ? null : ((TextView) row.itemView.findViewById(R.id.listing_title)).getText().toString());
        }
        // Returns to the top, so that later taps on position 0 find a laid-out row.
        rows.scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        return titles;
    }

    /** Taps the inbox row at this position and opens the conversation it starts. */
    private AppCompatActivity openConversation(int position) {
        RecyclerView inbox = (RecyclerView) home.findViewById(R.id.inbox_list);
        // Creates and binds a holder directly instead of looking up a laid-out one, so rows off
        // screen, such as position 9, can still be clicked; the click runs whatever listener the
        // bind set.
        RecyclerView.ViewHolder row = inbox.getAdapter().createViewHolder(inbox, inbox.getAdapter().getItemViewType(position));
        inbox.getAdapter().bindViewHolder(row, position);
        row.itemView.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RTConversationActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the conversation starts loading before the
        // activity is returned.
        return Robolectric.buildActivity(RTConversationActivity.class, intent).setup().get();
    }

    private JsonObject lastMessageForTom(String thread) throws Exception {
        // The guest's copy runs oldest first, so the last element is the newest message.
        JsonArray data = AppSteps.callServer("POST", "inbox/conversation?thread_code=" + thread, tomToken).getAsJsonArray("data");
        return data.get(data.size() - 1).getAsJsonObject();
    }

    /** The text of a view of the conversation row at this position (0 the newest), as bound; null if none. */
    private static String rowText(Activity conversation, int position, int id) {
        RecyclerView list = (RecyclerView) conversation.findViewById(R.id.conversation_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Returns null past the end instead of failing, so the polls can run before the messages
        // have loaded.
        if (position >= adapter.getItemCount()) {
            return null;
        }
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        TextView text = (TextView) row.itemView.findViewById(id);
        // A view that is missing and a view that is not VISIBLE both give null, so a caller cannot
        // mistake a hidden view for empty text.
        return text == null || text.getVisibility() != View.VISIBLE ? null : text.getText().toString();
    }
}
