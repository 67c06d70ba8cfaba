/*
 * Backs a RecyclerView of chat messages. It holds one Conversation whose dataArray keeps the
 * latest message at index 0, picks one of six message layouts or a trailing progress row for each
 * position, and binds send status, day headers and action buttons. Server pages, real-time pushes
 * and local send states reach the list through updateConversation and updateInterimMessageData,
 * which move to the UI thread, change dataArray under conversationDataLock and then post the
 * matching notify call. Bubble and header times are formatted once per message code and cached.
 * Taps in the view holders come back to onClick as integer action codes with the bound
 * ConversationData as tag, and are forwarded to a weakly held ConversationMessageActionListener.
 */
package com.obravan.main.inbox;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.main.common.HARecyclerViewAdapter;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.inbox.Conversation;
import com.obravan.models.api.inbox.ConversationData;
import com.obravan.models.api.inbox.Inbox;
import com.obravan.models.api.inbox.Listing;
import com.obravan.models.api.inbox.PageInfo;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.ReentrantLock;

import static com.obravan.models.api.inbox.Message.INTERIM_STATE_ERROR;
import static com.obravan.models.api.inbox.Message.INTERIM_STATE_NONE;
import static com.obravan.models.api.inbox.Message.INTERIM_STATE_RESENDING;
import static com.obravan.models.api.inbox.Message.INTERIM_STATE_SENDING;
import static com.obravan.models.api.inbox.Message.INTERIM_STATE_SENT;

/**
 * Implements RTMessageActionListener so that every view holder it creates reports taps back to
 * this adaptor, which then resolves them against the outer listener.
 */
public class RTConversationAdaptor extends HARecyclerViewAdapter implements RTMessageActionListener {

    private static final String TAG = "RTConversationAdaptor";
    protected ApiManager apiManager;
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder. They
     * differ from 0, which is the progress row's type, and from each other, since each one selects
     * a distinct layout.
     */
    private final int MESSAGE_TYPE_SELF   = 101;
    private final int MESSAGE_TYPE_SENDER = 102;
    private final int MESSAGE_TYPE_SYSTEM_SIMPLE_SELF   = 103;
    private final int MESSAGE_TYPE_SYSTEM_SIMPLE_SENDER = 104;
    private final int MESSAGE_TYPE_SYSTEM_SELF   = 105;
    private final int MESSAGE_TYPE_SYSTEM_SENDER = 106;

    /**
     * Held weakly, so the adaptor does not keep the listener alive; onClick drops the tap once the
     * referent has been collected.
     */
    private WeakReference<ConversationMessageActionListener> adaptorListenerRef;
    private Conversation conversation;
    /**
     * Cache keyed by message code. Each inner map holds the strings under "bubble_timestamp" and
     * "header_timestamp", so formatting runs once per message rather than on every bind. Nothing
     * in this class removes entries.
     */
    private HashMap<String, HashMap<String, String>> timestamps = new HashMap<>();
    /**
     * Maps a header text to the code of the message that last showed it. onBindViewHolder uses it
     * to keep a header on the first message bound with that text and hide it elsewhere.
     */
    private HashMap<String, String> headersUsed = new HashMap<>();
    /**
     * Guards conversation and its dataArray for the methods that take it. It is reentrant, so a
     * thread that already holds it can take it again without blocking.
     */
    private ReentrantLock conversationDataLock = new ReentrantLock();

    /**
     * Only the weak reference is kept, so the caller must hold its own reference to the listener
     * for taps to be delivered.
     */
    public RTConversationAdaptor(ConversationMessageActionListener conversationMessageActionListener){
        this.adaptorListenerRef = new WeakReference<>(conversationMessageActionListener);
    }

    /**
     * Positions 0..size-1 map to messages. When the inherited displayLoadingProgress flag is set,
     * position size is the extra row that getItemCount adds. Reads conversation without the lock.
     */
    @Override
    public int getItemViewType(int position) {
        // PROGRESS LOADING ROW
        if(displayLoadingProgress && position==this.conversation.dataArray.size()){
            // Type 0 makes onCreateViewHolder build the progress holder, and onBindViewHolder
            // skips it.
            return 0;
        }

        ConversationData data = getItem(position);

        if(data!=null){
            // Maps message state to a layout. States 4 and 7 get the full system layout for both
            // sides. States 2, 3 and 5 get the simple layout when sent by the current user, but
            // the full layout when sent by the other side. State 1 is always simple and state 6 is
            // a plain bubble. For example, state 3 from the other user gives
            // MESSAGE_TYPE_SYSTEM_SENDER.
            switch (data.message.getMessageState())
            {
                case 1:
                    return data.isSenderCurrentUser?MESSAGE_TYPE_SYSTEM_SIMPLE_SELF:MESSAGE_TYPE_SYSTEM_SIMPLE_SENDER;
                case 2:
                case 3:
                case 5:
                    return data.isSenderCurrentUser?MESSAGE_TYPE_SYSTEM_SIMPLE_SELF:MESSAGE_TYPE_SYSTEM_SENDER;
                case 4:
                case 7:
                    return data.isSenderCurrentUser?MESSAGE_TYPE_SYSTEM_SELF:MESSAGE_TYPE_SYSTEM_SENDER;
                case 6:
                    return data.isSenderCurrentUser?MESSAGE_TYPE_SELF:MESSAGE_TYPE_SENDER;
            }
        }
        else{
            // A position with no item, for example when dataArray is null, falls back to the plain
            // sender bubble.
            return MESSAGE_TYPE_SENDER;
        }

        // Reached only for a state outside 1 to 7, which is drawn as the current user's own
        // bubble.
        return MESSAGE_TYPE_SELF;
    }

    @Override
    public int getItemCount() {
        // Stays 0 while no conversation or list is set, for example after clearConversation, so
        // the view shows nothing.
        int  elementCount = 0;

        conversationDataLock.lock();

        try {
            if(conversation != null  && conversation.dataArray != null)
            {
                // One extra slot for the progress row. With 20 messages and the flag set, the
                // count is 21, and position 20 is the progress row in getItemViewType.
                if( displayLoadingProgress)
                    elementCount = conversation.dataArray.size() + 1;
                else
                    elementCount =  conversation.dataArray.size();
            }

        } finally {
            conversationDataLock.unlock();
        }

        return elementCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View mView = null;
        // Every message type gets a MessageViewHolder or one of its subclasses. onBindViewHolder
        // relies on this when it casts every holder that is not a progress holder.
        switch (viewType){

            case 0:{

                viewHolder = createProgressLoadingViewHolder(parent);
                break;
            }
            // Any unknown type code falls through to the self-bubble layout, so a holder is always
            // returned for message rows.
            case MESSAGE_TYPE_SELF:
            default:{
                mView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.conversation_message_self, parent, false);
                viewHolder = new MessageViewHolder(mView, this);
                break;
            }
            case MESSAGE_TYPE_SENDER:{
                mView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.conversation_message_sender, parent, false);
                viewHolder = new MessageViewHolder(mView, this);
                break;
            }
            // The simple system layouts share SimpleSystemMessageViewHolder. Only the layout file
            // differs between the self and sender sides.
            case MESSAGE_TYPE_SYSTEM_SIMPLE_SELF:{
                mView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.conversation_message_system_simple_self, parent, false);
                viewHolder = new SimpleSystemMessageViewHolder(mView, this);
                break;
            }
            case MESSAGE_TYPE_SYSTEM_SIMPLE_SENDER:{
                mView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.conversation_message_system_simple_sender, parent, false);
                viewHolder = new SimpleSystemMessageViewHolder(mView, this);
                break;
            }
            // The full system layouts add the system message, action button and status button
            // handled by SystemMessageViewHolder.
            case MESSAGE_TYPE_SYSTEM_SELF:{
                mView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.conversation_message_system_self, parent, false);
                viewHolder = new SystemMessageViewHolder(mView, this);
                break;
            }
            case MESSAGE_TYPE_SYSTEM_SENDER:{
                mView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.conversation_message_system_sender, parent, false);
                viewHolder = new SystemMessageViewHolder(mView, this);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The progress row has no data to bind. A position beyond the list also returns below,
        // because getItem yields null.
        if (holder instanceof ProgressLoadingViewHolder)
            return;

        ConversationData data = getItem(position);

        if(data == null){
            return;
        }

        // The application context is used so that string and color lookups do not depend on any
        // one activity.
        Context context = MainApplication.getInstance();

        try {

            // The holder is recycled, so the status color, bubble tag and clickability are reset
            // first. Only the error branch below sets them again; otherwise a reused row could
            // keep a retry tag from an earlier failed message.
            MessageViewHolder messageHolder =(MessageViewHolder)holder;
            messageHolder.sentStatus.setTextColor(ContextCompat.getColor(context,(R.color.black_20)));
            messageHolder.messageBubbleView.setTag(null);
            messageHolder.messageBubbleView.setClickable(false);

            // Pending sends show a status text instead of a time, and their date header is hidden.
            if(data.message.interimStatus == INTERIM_STATE_SENDING){
                messageHolder.dateView.setVisibility(View.GONE);
                String sending_txt =context.getString(R.string.SENDING_TEXT);
                messageHolder.sentStatus.setText(sending_txt);
            }
            else if(data.message.interimStatus == INTERIM_STATE_ERROR){
                messageHolder.dateView.setVisibility(View.GONE);
                String error_sending_txt =context.getString(R.string.ERROR_SENDING_TEXT);
                messageHolder.sentStatus.setText(error_sending_txt);
                messageHolder.sentStatus.setTextColor(ContextCompat.getColor(context,(R.color.red)));
                messageHolder.messageBubbleView.setTag(data);
                messageHolder.messageBubbleView.setClickable(true);
            }
            else{
                // Compares this row's day header with the one at position + 1, which is the next
                // older message. Example: positions 0 and 1 read "Today" and position 2 reads
                // "Yesterday". Position 0 matches position 1 and is hidden. Position 1 differs
                // from position 2, so it shows "Today" if no other code holds that text.
                String headerHere = shouldShowHeaderView(position);
                String headerTomorrow = null;

                // The oldest loaded message has no neighbour to compare against, so it always
                // shows its own header text.
                if(position<conversation.dataArray.size() -1) {
                    headerTomorrow = shouldShowHeaderView(position + 1);
                }
                else{
                    messageHolder.dateView.setVisibility(View.VISIBLE);
                    messageHolder.dateView.setText(headerHere);
                }

                // When either header is null, because an interim entry is involved, visibility is
                // left as it was set in earlier steps.
                if(headerTomorrow != null && headerHere != null) {

                    // IF THE HEADER IS SAME SKIP THIS MESSAGE
                    if (headerTomorrow.equals(headerHere)) {
                        messageHolder.dateView.setVisibility(View.GONE);
                    }
                    else {
                        // A different message code already owns this header text, so the header is
                        // hidden here. This prevents the same day label appearing twice as rows
                        // rebind.
                        String newHeader = headersUsed.get(headerHere);

                        if(newHeader!=null && !newHeader.equals(data.message.code))
                            messageHolder.dateView.setVisibility(View.GONE);
                        else{
                            messageHolder.dateView.setVisibility(View.VISIBLE);
                            messageHolder.dateView.setText(headerHere);
                            headersUsed.put(headerHere, data.message.code);
                        }
                    }
                }

                // Reads the per-code map that shouldShowHeaderView(position), called above,
                // creates for entries whose interim state is INTERIM_STATE_NONE. Any exception in
                // this block is caught and logged below.
                HashMap<String, String> map = timestamps.get(data.message.code);
                String timeFormatValue = map.get("bubble_timestamp");

                // A null format result is not cached, so it is retried on the next bind, and the
                // row falls back to data.timeAgo meanwhile.
                if (timeFormatValue == null) {
                    timeFormatValue = Utility.getBubbleTimeStampFormat(data.message.createdTimestamp, context);
                    if (timeFormatValue != null){
                        map.put("bubble_timestamp", timeFormatValue);
                    }
                }

                if (timeFormatValue != null){
                    messageHolder.sentStatus.setText(timeFormatValue);
                }else {
                    messageHolder.sentStatus.setText(data.timeAgo);
                }
            }

            // Runs for every message row, including pending and failed ones, after the status
            // fields are set.
            messageHolder.setContent(data, conversation.isHostView());

        } catch (Exception e) {
            // Any failure in binding is only logged, so the row keeps whatever it showed from its
            // previous use.
            Log.v(TAG, "Unable to set date and sent status");
        }

    }

    @Override
    public void onClick(int clickTag, Object tag) {

        // The listener may already have been collected, since only a weak reference is kept. In
        // that case the tap is ignored.
        ConversationMessageActionListener listenerRef = this.adaptorListenerRef.get();
        if(listenerRef == null)
            return;

        try{

            // Holders pass the tag of the tapped view. A tag that is not a ConversationData lands
            // in the ClassCastException handler below.
            ConversationData conversationData = (ConversationData)tag;

            if(conversationData!=null){

                // Codes come from the view holders: 0 is the avatar, 8 is the row, 9 is the failed
                // bubble, and 1 to 7 come from the action and status buttons. 6 and 7 both book,
                // since SystemMessageViewHolder chooses between them by whether the listing is
                // instantly bookable. Code 3 passes only the listing.
                switch (clickTag) {
                    case 0:
                        listenerRef.onViewUserProfile(conversationData);
                        break;
                    case 1:
                        listenerRef.onViewReservationRequest(conversationData);
                        break;
                    case 2:
                        listenerRef.onViewItinerary(conversationData);
                        break;
                    case 3:
                        listenerRef.onViewListing(conversationData.listing);
                        break;
                    case 4:
                        listenerRef.onSearchSimilarListings(conversationData);
                        break;
                    case 5:
                        listenerRef.onRemoveSpecialOffer(conversationData);
                        break;
                    case 6:
                    case 7:
                        listenerRef.onBookNow(conversationData);
                        break;
                    case 9:
                        listenerRef.onRetryMessageSend(conversationData);
                        break;
                }
            }
            else{
                // BASE CLICK
                if(clickTag == 8)
                    listenerRef.onBaseClick();
            }
        }
        catch(ClassCastException e){
            // A tag of the wrong type is logged and the tap is dropped.
            Log.d(TAG, "Invalid message action");
        }
    }

    /**
     * After this call, getItemCount returns 0 and getItem returns null until updateConversation
     * sets a conversation again.
     */
    public void clearConversation(){

        conversationDataLock.lock();

        try {

            this.conversation = null;
            notifyDataSetChanged();

        } finally {
            conversationDataLock.unlock();
        }
    }

    /**
     * Inserts at index 0, where the latest message lives, and does nothing until a conversation is
     * set. The insert is posted on the calling thread; unlike the update methods, it does not move
     * to the UI thread.
     */
    public void addConversationData(ConversationData conversationData){

        int positionStart = 0;
        conversationDataLock.lock();

        try {

            if(this.conversation!=null) {

                if(this.conversation.dataArray == null){
                    this.conversation.dataArray = new ArrayList<>();
                }

                // Example: with 5 items, the new entry becomes position 0 and the old 0..4 become
                // 1..5, which matches notifyItemRangeInserted(0, 1).
                this.conversation.dataArray.add(positionStart, conversationData);
                notifyItemRangeInserted(positionStart, 1);
            }

        } finally {
            conversationDataLock.unlock();
        }

    }

    /**
     * Inserts the whole list at the top in the order given, so the caller must pass it with the
     * latest first. The list must not be null, since addAll and size are called on it.
     */
    public void addConversationDataList(List<ConversationData> conversationDataList){

        int positionStart = 0;
        conversationDataLock.lock();

        try {

            if(this.conversation!=null) {

                if(this.conversation.dataArray == null){
                    this.conversation.dataArray = new ArrayList<>();
                }

                // Example: adding [a, b] to [x, y] gives [a, b, x, y], posted as a two-item
                // insertion at position 0.
                this.conversation.dataArray.addAll(positionStart, conversationDataList);
                notifyItemRangeInserted(positionStart, conversationDataList.size());
            }

        } finally {
            conversationDataLock.unlock();
        }

    }

    // UPDATE THE STATUS OF AN INTERIM MESSAGE; ON RETRY PUSH IT TO THE LATEST POSITION
    public ConversationData updateInterimMessageData(final Activity activity, final long interimID, final int interimStatus){

        // interimStatus: 0 removes the entry, 102 removes it without posting a change, 103 retries
        // it, and any other value is stored and posted as a change. Returns the matched entry, or
        // null when no entry has interimID. A call from another thread is passed on to the UI
        // thread, where the list view reads the list, and returns null.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Activity.runOnUiThread runs the action at once when already on the UI thread. The
            // later runOnUiThread calls in this method therefore post their notifications
            // immediately, in order, while the lock is held.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateInterimMessageData(activity, interimID, interimStatus);
                }
            });
            return null;
        }
        // Requires a conversation to be set, since the search reads this.conversation.dataArray
        // directly.
        int pos = 0;
        int positionToRemove = 0;
        ConversationData data = null;

        conversationDataLock.lock();

        try {

            // FIND THE USER INTERIM MESSAGE
            for (pos = 0; pos < this.conversation.dataArray.size(); pos++) {

                // The search runs from the latest message down and takes the first entry with this
                // interimID.
                data = this.conversation.dataArray.get(pos);

                if (data.message.interimID == interimID) {
                    positionToRemove = pos;
                    break;
                }
                // Clearing data when there is no match means that, after the loop, a non-null data
                // always means a match was found.
                data = null;
            }

            if(data != null){

                // The index is copied into a final local so the runnables can use it.
                final int indexToUpdate = positionToRemove;

                // Each branch below changes the list first and then posts the notification that
                // describes that change.
                if(interimStatus == INTERIM_STATE_NONE)
                {
                    this.conversation.dataArray.remove(positionToRemove);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyItemRemoved(indexToUpdate);
                        }
                    });
                }
                else if(interimStatus == INTERIM_STATE_SENT)
                {
                    this.conversation.dataArray.remove(positionToRemove);
                }
                else if(interimStatus == INTERIM_STATE_RESENDING)
                {
                    // GENERATE A NEW ID
                    data.message.interimID = new Date().getTime();
                    // The retried entry gets a fresh interimID from the current time in
                    // milliseconds. A later call must use the returned entry's new ID, because the
                    // old one no longer matches.
                    data.message.interimStatus= INTERIM_STATE_SENDING;

                    // IF THE POSITION IS ALREADY 0 LET IT BE AS IT IS
                    if(positionToRemove == 0){
                        // The entry is already on top, so only its content changes from failed to
                        // sending.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemChanged(0);
                            }
                        });
                    }
                    // IF NOT 0 THEN MOVE IT TO POSITION 0
                    else{
                        // Removal and insertion both change the list now, under the lock. The two
                        // notifications run in order on the UI thread.
                        this.conversation.dataArray.remove(positionToRemove);

                        // Example: a failed message at position 3 is removed there, and the items
                        // above shift down.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemRemoved(indexToUpdate);
                            }
                        });

                        // INSERT TO POSITION 0
                        this.conversation.dataArray.add(0, data);

                        // The re-added item becomes position 0, and the former 0..2 become 1..3.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemInserted(0);
                            }
                        });
                    }
                }
                else
                {
                    // Covers SENDING and ERROR, and any other status, which is stored on the
                    // message as given.
                    data.message.interimStatus = interimStatus;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyItemChanged(indexToUpdate);
                        }
                    });
                }
            }

        } finally {

            conversationDataLock.unlock();
        }

        // The caller gets the matched entry, after any new interimID has been set, or null when
        // nothing matched or the call was handed to the UI thread.
        return data;
    }

    /**
     * The list changes under the lock on the UI thread, where the list view reads it, and the
     * adapter is told at once; a call from another thread is passed on there.
     * currentLoadingStage: 0 replaces, 1 initial load, 2 older page, 3 or 7 new messages, 4 load
     * after, 5 retry result, 6 acknowledgement. Any other stage does nothing.
     */
    public void updateConversation(final RTConversationActivity activity, final Conversation conversation, final long interimID, final String updatedID, final int currentLoadingStage){

        // JUST RETURN
        if(conversation == null)
            return;

        // Called from another thread, the update re-enters this method on the UI thread with the
        // same arguments, and this call returns without touching the list.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateConversation(activity, conversation, interimID, updatedID, currentLoadingStage);
                }
            });
            return;
        }

        // Every stage below changes dataArray or replaces conversation only while holding the
        // lock.
        conversationDataLock.lock();

        try {

            // In stages 1, 2, 3, 7 and 4, the incoming dataArray is reversed before use, so that
            // its latest message comes first like the stored list. Stages 0, 5 and 6 use the
            // incoming data as given.
            switch(currentLoadingStage){

                // INITIAL LOAD
                case 1:{

                    // The incoming object becomes the adaptor's own, so its paging fields, listing
                    // and currentLa become current.
                    this.conversation = conversation;

                    if(this.conversation.dataArray == null){
                        this.conversation.dataArray = new ArrayList<>();
                    }

                    Collections.reverse(this.conversation.dataArray);

                    // totalPages and currentPage are compared with equals, not ==, which for boxed
                    // numbers would compare references. Once the last page is loaded, the progress
                    // row is dropped; no stage in this class sets the flag back to true.
                    if(this.conversation.totalPages.equals(this.conversation.currentPage)){
                        this.displayLoadingProgress = false;
                    }

                    //  ACTION
                    activity.runOnUiThread(new Runnable() {
                        // A full refresh is posted, and the activity is then told which stage
                        // completed, here 1.
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                            activity.updateConversationUI(1);
                        }
                    });

                    break;
                }

                // LOAD MORE MESSAGES
                case 2:{

                    // Builds the merged list in the incoming object. Example: stored [m10..m6],
                    // page [m1..m5] reversed to [m5..m1], and the stored list is put in front to
                    // give [m10..m1]. The page's paging fields then replace the old ones, but the
                    // stored currentLa is carried over. A stored conversation must already exist.
                    if(conversation.dataArray != null) {
                        // REVERSE THIS ARRAY BEFORE ADDING TO TOP
                        Collections.reverse(conversation.dataArray);

                        if(this.conversation.dataArray == null){
                            this.conversation.dataArray = new ArrayList<>();
                        }

                        //ADDING TO TOP
                        conversation.dataArray.addAll(0, this.conversation.dataArray);

                        //JUST TO UPDATE THE TIMESTAMP TO LATEST
                        conversation.currentLa = this.conversation.currentLa;


                        this.conversation = conversation;

                        // Example: after page 3 of 3 is merged, currentPage equals totalPages and
                        // the progress row disappears.
                        if(this.conversation.totalPages.equals(this.conversation.currentPage)){
                            this.displayLoadingProgress = false;
                        }

                        //  ACTION
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                                activity.updateConversationUI(2);
                            }
                        });
                    }

                    break;
                }

                // FULL RELOAD / NEW MESSAGE AFTER ONLINE REGISTRATION
                case 3:
                // New messages are inserted below any pending entries that sit on top. Stage 7
                // first drops incoming messages whose code is already present.
                case 7:{

                    //CONDITION CHECK TO IDENTITFY THE GOOD DATA
                    if(conversation.dataArray == null || this.conversation == null)
                        break;

                    // Nothing happens until a conversation is loaded or the incoming list is
                    // present; both checks run before the reversal.
                    if(this.conversation.dataArray == null){
                        this.conversation.dataArray = new ArrayList<>();
                    }

                    // ADD THE NEW SERVER DATA AT THE TOP AND PROCEED
                    Collections.reverse(conversation.dataArray);

                    int replaceWithIndex = 0;
                    if(currentLoadingStage == 7){

                        Log.d(TAG, "Removing identical messages from forced Firebase update");
                        // For each incoming message, the stored list is scanned from the latest
                        // entry. The scan stops after the first stored entry that is older, in
                        // whole seconds, than the incoming one. Messages older than that are not
                        // checked.
                        ListIterator<ConversationData> updatedList = conversation.dataArray.listIterator();
                        while (updatedList.hasNext()) {

                            // MESSAGE COMPARISON WITH FIREBASE AND SERVER
                            // CHECK TIMESTAMP
                            boolean removeFromList = false;
                            ConversationData newData = updatedList.next();

                            // MESSAGE COMPARISON
                            ListIterator<ConversationData> currentList = this.conversation.dataArray.listIterator();
                            while (currentList.hasNext()) {
                                // Example: incoming at 1000 s, and stored entries at 1002 s, 1001
                                // s and 998 s. All three codes are compared, and the scan stops
                                // after the 998 s entry.
                                ConversationData cData = currentList.next();

                                // CHECK THE MESSAGE CODE
                                int compareResult = newData.message.code.compareTo(cData.message.code);
                                if(compareResult == 0){
                                    removeFromList = true;
                                }

                                // IF ADDED MESSAGE TIMESTAMP IS SMALLER THAN KNOWN STOP COMPARING
                                long timestampSec = newData.message.getTimestamp()/1000;
                                // The break comes after the code check, so the first older stored
                                // entry is still compared.
                                if(cData.message.getTimestamp()/1000 < timestampSec)
                                    break;
                            }

                            // Removing through the iterator is what allows removal from the
                            // incoming list while looping over it.
                            if(removeFromList) {
                                updatedList.remove();
                            }
                        }
                    }

                    // After the reversal above, index 0 holds the newest incoming message. If
                    // de-duplication has emptied the incoming list, nothing is inserted below.
                    long maxTimestamp = conversation.dataArray.isEmpty() ? Long.MAX_VALUE : conversation.dataArray.get(0).message.getTimestamp();

                    // ADD THE MESSAGES BEFORE THE FIRST OLDER SENT OR FAILED MESSAGE
                    for (int index = 0; index < this.conversation.dataArray.size(); index++) {

                        // Pending entries, SENDING or RESENDING, are skipped so they stay above
                        // the new messages. Example: stored [S(sending), m9@900, m8@800], with the
                        // latest incoming at 950. Index 1 is chosen, giving [S, new..., m9, m8].
                        ConversationData data = this.conversation.dataArray.get(index);
                        if(data.message.interimStatus == INTERIM_STATE_NONE ||
                                data.message.interimStatus == INTERIM_STATE_ERROR){

                            long dataTimeStampSec = data.message.getTimestamp();

                            // Stage 7 also inserts above a stored entry with the same millisecond
                            // timestamp, while stage 3 needs a strictly older one. If no entry
                            // qualifies, replaceWithIndex stays 0.
                            if((dataTimeStampSec == maxTimestamp && currentLoadingStage == 7)
                                    || dataTimeStampSec < maxTimestamp){
                                replaceWithIndex = index;
                                break;
                            }
                        }
                    }

                    // FINALLY
                    this.conversation.dataArray.addAll(replaceWithIndex, conversation.dataArray);

                    //JUST TO UPDATE THE TIMESTAMP TO LATEST
                    this.conversation.listing = conversation.listing;
                    // Listing and currentLa follow the latest server data, which
                    // getConversationListing and getConversationLastTimestamp then report.
                    this.conversation.currentLa = conversation.currentLa;

                    // The position and count are captured after de-duplication, so the range
                    // notification matches what addAll inserted; the count may be zero.
                    final int insertionPoint = replaceWithIndex;
                    final int insertedCount = conversation.dataArray.size();

                    //  ACTION
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Stages 3 and 7 both report stage 3 to the activity.
                            notifyItemRangeInserted(insertionPoint, insertedCount);
                            activity.updateConversationUI(3);
                        }
                    });

                    break;
                }

                // RETRY INTERIM MESSAGE
                case 5:{

                    // The entry with interimID is replaced by the first incoming message. Without
                    // a match, nothing changes and the activity is not told.
                    int updateIndex = -1;

                    // REPLACE THE CAME INTERIM MESSAGE WITH NEW DATA
                    for (int index = 0; index < this.conversation.dataArray.size(); index++) {

                        ConversationData data = this.conversation.dataArray.get(index);
                        if(data.message.interimID == interimID){
                            updateIndex = index;
                            break;
                        }
                    }

                    if(updateIndex >= 0){

                        // Uses incoming index 0 without reversal, so the incoming list must hold
                        // at least one message.
                        this.conversation.dataArray.set(updateIndex, conversation.dataArray.get(0));

                        //JUST TO UPDATE THE TIMESTAMP TO LATEST
                        this.conversation.listing = conversation.listing;
                        this.conversation.currentLa = conversation.currentLa;

                        final int finalUpdateIndex = updateIndex;

                        //  ACTION
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                notifyItemChanged(finalUpdateIndex);
                                activity.updateConversationUI(5);
                            }
                        });
                    }

                    break;
                }

                // MESSAGE ACK UPDATE
                case 6:{

                    // The stored message whose id matches updatedID, ignoring case, is replaced
                    // with updatedDataMessage. If either value is null, control falls through into
                    // stage 0 and replaces the whole conversation.
                    if(conversation.updatedDataMessage != null && updatedID != null) {

                        int updateIndex = -1;

                        // REPLACE THE CAME ACK MESSAGE WITH NEW DATA
                        for (int index = 0; index < this.conversation.dataArray.size(); index++) {

                            ConversationData data = this.conversation.dataArray.get(index);
                            if (data.message.id.equalsIgnoreCase(updatedID)) {
                                updateIndex = index;
                                break;
                            }
                        }

                        if (updateIndex >= 0) {

                            this.conversation.dataArray.set(updateIndex, conversation.updatedDataMessage);
                            final int finalUpdateIndex = updateIndex;

                            //  ACTION
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    notifyItemChanged(finalUpdateIndex);
                                    activity.updateConversationUI(6);
                                }
                            });
                        }

                        // This break is reached whether or not a match was found, so an unmatched
                        // acknowledgement changes nothing and does not reach stage 0.
                        break;
                    }

                    // OTHERWISE REPLACE THE WHOLE CONVERSATION
                }

                case 0:{

                    // Unlike stage 1, the incoming list is installed in the order received,
                    // without reversal.
                    this.conversation = conversation;

                    if(this.conversation.totalPages.equals(this.conversation.currentPage)){
                        this.displayLoadingProgress = false;
                    }

                    //  ACTION
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                            activity.updateConversationUI(0);
                        }
                    });

                    break;
                }

                // LOAD AFTER
                case 4:{

                    try {

                        // Merges messages newer than the stored ones. An empty or null incoming
                        // list changes nothing and does not notify.
                        if(conversation.dataArray != null && conversation.dataArray.size() > 0){

                            Log.d(TAG, "Received Messages:");
                            for(int i=0;i<conversation.dataArray.size();i++){
                                Log.d(TAG, String.format("index %d - message '%s at %d' ", i, conversation.dataArray.get(i).message.body, conversation.dataArray.get(i).message.getTimestamp()));
                            }

                            // Taken before the reversal below, so this is the timestamp of
                            // incoming index 0, which after the reversal ends up last.
                            long timestampsec = conversation.dataArray.get(0).message.getTimestamp();

                            //ADDING TO TOP
                            int pos =  0;

                            // FIND THE FIRST SENT OR FAILED MESSAGE OLDER THAN THE NEW DATA
                            for (int index = 0; index < this.conversation.dataArray.size(); index++) {

                                // pos is the first sent or failed stored entry older than that
                                // timestamp. Everything above it, newer or pending, is lifted out
                                // and put back on top of the new messages. If no entry is older,
                                // pos stays 0 and nothing is lifted.
                                ConversationData data = this.conversation.dataArray.get(index);
                                if(data.message.interimStatus == INTERIM_STATE_NONE ||
                                        data.message.interimStatus == INTERIM_STATE_ERROR){

                                    long dTimesec = data.message.getTimestamp();
                                    if(dTimesec < timestampsec){
                                        pos = index;
                                        break;
                                    }
                                }
                            }

                            // HOLD THE NEWER CURRENT MESSAGES
                            List<ConversationData> currentMessageData =  new ArrayList<>();
                            // Copied before clearing, because a subList view reads through to
                            // dataArray and would empty with it.
                            currentMessageData.addAll( this.conversation.dataArray.subList(0,pos));

                            // Clearing the subList view removes those entries from dataArray
                            // itself.
                            this.conversation.dataArray.subList(0,pos).clear(); // remove them from the current list

                            Log.d(TAG, "SUBLIST Messages:");
                            for(int i=0;i<currentMessageData.size();i++){
                                Log.d(TAG, String.format("index %d - message '%s at %d' ", i, currentMessageData.get(i).message.body, currentMessageData.get(i).message.getTimestamp()));
                            }


                            //WE ARE REVRESING ORDER TO ADD IN BOTTOM TO TOP , LATEST MESSAGE SHOULD COME FIRST IN LIST
                            Collections.reverse(conversation.dataArray);

                            //ADD NEW MESSAGE
                            currentMessageData.addAll(conversation.dataArray);

                            // Example: stored [m9@900, m7@700], incoming [m8@800, m9@900]. Index 1
                            // is chosen, m9 is held, the reversed page is appended to give [m9,
                            // m9, m8], duplicates are removed to give [m9, m8], and the final list
                            // is [m9, m8, m7].
                            Log.d(TAG, "SUBLIST Messages after adding new conversation data:");
                            for(int i=0;i<currentMessageData.size();i++){
                                Log.d(TAG, String.format("index %d - message '%s at ' ", i, currentMessageData.get(i).message.body, currentMessageData.get(i).message.getTimestamp()));
                            }

                            if(currentMessageData.size() > 0){

                                // Among sent entries, the first with a given message id is kept
                                // and later ones are removed. Pending entries are kept even when
                                // their ids repeat.
                                ListIterator<ConversationData> conversationDataIt = currentMessageData.listIterator();
                                List<String> messageDuplicates =  new ArrayList<>();

                                while (conversationDataIt.hasNext()) {

                                    ConversationData currentData = conversationDataIt.next();
                                    if(currentData.message.interimStatus == INTERIM_STATE_NONE){
                                        // A List is searched with contains, so the cost grows with
                                        // the square of the merged size.
                                        if (messageDuplicates.contains(currentData.message.id)) {
                                            conversationDataIt.remove();
                                        }else{
                                            messageDuplicates.add(currentData.message.id);
                                        }
                                    }
                                }
                                //ADD CURRENT MESSAGE TO TOP IN LIST

                                this.conversation.dataArray.addAll(0, currentMessageData);
                            }



                            //JUST TO UPDATE THE TIMESTAMP TO LATEST
                            this.conversation.listing = conversation.listing;
                            // Listing and currentLa are taken from the incoming data only when
                            // there were messages to merge.
                            this.conversation.currentLa = conversation.currentLa;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                    activity.updateConversationUI(4);
                                }
                            });
                        }

                    } catch (Exception e) {
                        // An exception in this stage is only logged, and the lock is still
                        // released by the outer finally.
                        Log.e(TAG, e.toString());
                    }

                    break;
                }
            }

        } finally {
            conversationDataLock.unlock();
        }

    }

    /**
     * Returns the day-header text for a message, or null past the end of the list or for any
     * interim entry. It creates the per-code cache map that onBindViewHolder later reads. It does
     * not take the lock.
     */
    public String shouldShowHeaderView(int position) {
        if (position >= conversation.dataArray.size()) {
            return null;
        }

        ConversationData messageHeader = conversation.dataArray.get(position);

        // Pending or failed local messages never get a header, which also stops them being
        // compared as header neighbours.
        if (messageHeader.message.interimStatus != INTERIM_STATE_NONE) {
            return null;
        }

        HashMap<String, String> map =  timestamps.get(messageHeader.message.code);

        // The map is created on first use, so later binds of the same message code reuse both
        // cached strings.
        if (map == null) {
            map = new HashMap<>();
            timestamps.put(messageHeader.message.code, map);
        }

        String headerFormattedDate = map.get("header_timestamp");

        if (headerFormattedDate == null) {
            // A null result is not stored, so formatting is tried again on the next call.
            headerFormattedDate = Utility.getHeaderTimeStampFormat(messageHeader.message.createdTimestamp, MainApplication.getInstance().getApplicationContext());

            if (headerFormattedDate != null) {
                map.put("header_timestamp", headerFormattedDate);

            }
        }
        return headerFormattedDate;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so the same message gets a new id whenever items shift, for example
        // after an insertion at 0.
        return position;
    }

    public ConversationData getItem(int position) {
        if(conversation == null)
            return null;

        if(conversation.dataArray == null)
            return null;

        // The progress row position, size, returns null here, and so does any negative position.
        // Callers treat null as "no message".
        return (position >=0 && position<conversation.dataArray.size())?conversation.dataArray.get(position):null;
    }

    public int getConversationNextPage(){

        int nextPage = -1;
        conversationDataLock.lock();

        try {

            // currentPage and totalPages are unboxed here. Example: page 2 of 3 gives 3, and page
            // 3 of 3 gives 4, which is past the total, so -1 means there are no more pages. A
            // conversation must be set.
            nextPage = this.conversation.currentPage + 1;

            if(nextPage > this.conversation.totalPages)
                nextPage = -1;

        } finally {

            conversationDataLock.unlock();
        }

        return nextPage;
    }

    public int getConversationDataSize(){

        // -1 means no conversation or list is loaded, as distinct from 0 for an empty list.
        int size = -1;

        conversationDataLock.lock();
        try {

            if(conversation!= null && conversation.dataArray != null)
                size= this.conversation.dataArray.size();

        } finally {

            conversationDataLock.unlock();
        }

        return size;

    }

    public Listing getConversationListing(){

        Listing listing = null;

        conversationDataLock.lock();
        try {

            // Returning inside the try still runs the finally, so the lock is released on this
            // path too. null means no conversation.
            if(conversation!= null)
                return listing = this.conversation.listing;

        } finally {

            conversationDataLock.unlock();
        }

        return listing;

    }

    public String getConversationChattingWithUserName(){

        // An empty string, not null, is returned when no conversation is set.
        String userName = "";

        conversationDataLock.lock();
        try {

            if(conversation!= null)
                return userName = this.conversation.chattingWithUserName;

        } finally {

            conversationDataLock.unlock();
        }

        return userName;

    }

    public PageInfo getConversationNextPageParams(){

        PageInfo pageInfo = null;

        conversationDataLock.lock();
        try {

            if(conversation!=null)
                return pageInfo = this.conversation.nextPageParams;

        } finally {

            conversationDataLock.unlock();
        }

        return pageInfo;

    }

    public long getConversationLastTimestamp(){

        // 0 is returned when no conversation is set. Otherwise this is the currentLa value that
        // the update stages keep at the latest server value.
        long currentTimestamp = 0;

        conversationDataLock.lock();
        try {

            if(conversation!=null)
                return currentTimestamp = this.conversation.currentLa;

        } finally {

            conversationDataLock.unlock();
        }

        return currentTimestamp;

    }

    public String getConversationMessageThreadCode(){

        conversationDataLock.lock();

        try {

            // Scans from the latest message and returns the thread of the first sent message,
            // skipping pending or failed local ones. It returns null if there is none.
            if(conversation!=null) {
                for (int i = 0; i < conversation.dataArray.size(); i++) {

                    ConversationData data = conversation.dataArray.get(i);
                    if (data.message.interimStatus == INTERIM_STATE_NONE) {

                        return data.message.msgThread;
                    }
                }
            }

        } finally {
            conversationDataLock.unlock();
        }

        return null;
    }

    public ConversationData getLastConversationMessage(){

        conversationDataLock.lock();

        try {

            if(conversation!=null) {
                for (int i = 0; i < conversation.dataArray.size(); i++) {

                    ConversationData data = conversation.dataArray.get(i);
                    // Returns the latest confirmed message. Entries still sending or failed are
                    // passed over.
                    if (data.message.interimStatus == INTERIM_STATE_NONE) {

                        return data;
                    }
                }
            }

        } finally {
            conversationDataLock.unlock();
        }

        return null;
    }

    public boolean doesMessageAlreadyExist(String messageId, long timestampsec){

        boolean messageExist = false;

        conversationDataLock.lock();

        try {

            if(conversation!=null) {

                // Matches messageId against message.code, from the latest entry down. timestampsec
                // is in seconds, to match the division below.
                ListIterator<ConversationData> conversationDataIt = conversation.dataArray.listIterator();
                while (conversationDataIt.hasNext()) {

                    ConversationData currentData = conversationDataIt.next();

                    if (currentData.message.code.compareTo(messageId) == 0 ) {
                        return messageExist = true;
                    }

                    // Example: timestampsec 1000, with stored entries at 1003 s, 1001 s and 998 s.
                    // All three codes are checked, then the scan stops. Older messages are assumed
                    // not to match.
                    long serverTimeStampSec = currentData.message.getTimestamp()/1000;

                    if (serverTimeStampSec < timestampsec){
                        break;
                    }
                }
            }

        } catch (Exception excep){
            // TREAT AS EXISTING ON ERROR
            messageExist = true;
        } finally {

            // Any exception during the scan makes the result true, as the catch above sets, and
            // the lock is still released here.
            conversationDataLock.unlock();
        }

        return messageExist;

    }

    public Conversation getConversationDataForSavedInstanceState(){

        // Returns the live object without the lock, so the caller sees later changes made to it.
        return this.conversation;
    }

    /**
     * Base holder for every message row. It finds the common views by id and reports taps to the
     * adaptor as integer codes. Views missing from a layout stay null and are skipped.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView userImageView;

        TextView dateView;
        TextView userMessageView;
        TextView sentStatus;
        View messageBubbleView;
        protected RTMessageActionListener cellListener;

        MessageViewHolder(View itemView, RTMessageActionListener RTMessageActionListener) {
            super(itemView);

            // userImageView stays null in layouts without user_image_view; isSenderVH depends on
            // that.
            this.userImageView = null;
            this.cellListener = RTMessageActionListener;

            // A tap on the row sends code 8 with a null tag, which the adaptor treats as a base
            // click.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // BASE CLICK
                    if (cellListener != null)
                        cellListener.onClick(8, null);
                }
            });

            // The date header starts hidden with no text, so a new row shows no header until
            // onBindViewHolder decides otherwise.
            dateView = (TextView) itemView.findViewById(R.id.date_text_view);
            dateView.setText(null);
            dateView.setVisibility(View.GONE);

            sentStatus = (TextView) itemView.findViewById(R.id.sent_status);
            messageBubbleView = itemView.findViewById(R.id.message_bubble);

            // The bubble's tag is non-null only while bound to a failed send, so code 9 reaches a
            // retry only in that state.
            if(messageBubbleView!=null){

                messageBubbleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // RETRY MESSAGE SEND
                        if (cellListener != null)
                            cellListener.onClick(9, v.getTag());
                    }
                });
            }


            this.userImageView = (SimpleDraweeView) itemView.findViewById(R.id.user_image_view);

            // The avatar's tag is the message data, set in setContent for messages from the other
            // user, so code 0 opens that sender's profile.
            if (this.userImageView != null) {

                this.userImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // VIEW USER PROFILE
                        if (cellListener != null)
                            cellListener.onClick(0, v.getTag());
                    }
                });
            }



            userMessageView = (TextView) itemView.findViewById(R.id.user_message);


        }

        /**
         * For messages from others, the avatar is loaded from senderImage. The text is
         * HTML-unescaped before display, and a null body leaves the previous text unchanged.
         */
        public void setContent(ConversationData conversationData, boolean isHostView) {

            if (conversationData == null) {
                return;
            }

            if (!conversationData.isSenderCurrentUser) {

                if (this.userImageView != null) {
                    Uri uri = Uri.parse(conversationData.senderImage);
                    userImageView.setImageURI(uri);
                    this.userImageView.setTag(conversationData);
                }
            }

            if(userMessageView!=null){

                // The current user's own messages show bodyUnfiltered when present. Every other
                // case uses body.
                String body = conversationData.message.bodyUnfiltered;

                if(body != null && conversationData.isSenderCurrentUser){}
                else{
                    body = conversationData.message.body;
                }

                if(body!=null)
                    userMessageView.setText(StringUtils.unescapeHtml3(body));
            }
        }

        public boolean isSenderVH(){

            if(this.userImageView != null)
                return true;

            return false;
        }
    }

    /**
     * Adds stay dates, guest count and a processing-state line to the basic bubble. The colors
     * depend on which side sent the message.
     */
    static class SimpleSystemMessageViewHolder extends MessageViewHolder {

        TextView systemStatusMessageView;
        View userMessageDivider;
        View userMessageLayout;
        View systemMessageLayout;
        TextView stayDurationView;
        TextView guestView;

        SimpleSystemMessageViewHolder(View itemView, RTMessageActionListener RTMessageActionListener) {

            super(itemView, RTMessageActionListener);

            // The lookups run after the base constructor, so the base click listeners are already
            // in place.
            stayDurationView = (TextView) itemView.findViewById(R.id.stay_duration);
            guestView = (TextView) itemView.findViewById(R.id.no_of_guest);
            userMessageLayout = itemView.findViewById(R.id.user_message_layout);
            userMessageDivider = itemView.findViewById(R.id.user_message_divider);
            systemMessageLayout = itemView.findViewById(R.id.system_message_layout);
            systemStatusMessageView = (TextView) itemView.findViewById(R.id.system_status_message);
        }


        @Override
        public void setContent(ConversationData conversationData, boolean isHostView) {
            super.setContent(conversationData, isHostView);

            // Reads the listing's dates and price.guests, so system messages must carry a listing
            // with a price.
            Context context = MainApplication.getInstance().getApplicationContext();

            String sourceDateFormat = context.getString(R.string.date_format_year_month_day_with_dash);
            String stayDate = Utility.getDisplayDateString(conversationData.listing.checkinDate, conversationData.listing.checkoutDate, sourceDateFormat, context);
            stayDurationView.setText(stayDate);

            String guestCount = Utility.guestDisplayString(conversationData.listing.price.guests, context);
            guestView.setText(guestCount);

            // Messages sent by the current user use grey text and icons; messages from the other
            // side use the orange offer style.
            if (conversationData.isSenderCurrentUser) {
                stayDurationView.setTextColor(ContextCompat.getColor(context, R.color.black_20));
                stayDurationView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.calendar_icon_grey, 0, 0, 0);
                guestView.setTextColor(ContextCompat.getColor(context, R.color.black_20));
                guestView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.guest_icon_grey, 0, 0, 0);
            } else {
                stayDurationView.setTextColor(ContextCompat.getColor(context, R.color.conversation_orange));
                stayDurationView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.calendar_icon_offer, 0, 0, 0);
                guestView.setTextColor(ContextCompat.getColor(context, R.color.conversation_orange));
                guestView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.guest_icon_offer, 0, 0, 0);
            }

            // SHOW ONLY USER GENERATED MESSAGES WITH A BODY
            if(conversationData.isUserGenerated() && conversationData.message.body != null)
                userMessageLayout.setVisibility(View.VISIBLE);
            else
                userMessageLayout.setVisibility(View.GONE);

            // The status line's text and color both come from the message's procState.
            String messageStatus = Inbox.messageState(conversationData.message.procState, context);
            systemStatusMessageView.setText(messageStatus);
            systemStatusMessageView.setTextColor(Inbox.messageStateColor(conversationData.message.procState, context));
        }
    }

    /**
     * Adds the system message text, an action button and a status button. The button content
     * depends on whether the host or the guest is viewing.
     */
    static class SystemMessageViewHolder extends SimpleSystemMessageViewHolder {

        TextView systemMessageView;
        Button actionButton;
        Button conversationStatus;

        SystemMessageViewHolder(View itemView, RTMessageActionListener RTMessageActionListener) {
            super(itemView, RTMessageActionListener);

            systemMessageView = (TextView) itemView.findViewById(R.id.system_message);
            actionButton = (Button) itemView.findViewById(R.id.action_button);
            conversationStatus = (Button) itemView.findViewById(R.id.conversation_status);
        }

        @Override
        public void setContent(ConversationData conversationData, boolean isHostView) {
            super.setContent(conversationData, isHostView);

            Context context = MainApplication.getInstance().getApplicationContext();
            // The status text comes from contextState while its color comes from procState. Both
            // may be overwritten further down for hosts who can remove a special offer.
            String conversationMessageStatus = Inbox.messageState(conversationData.contextState, context);

            conversationStatus.setText(conversationMessageStatus);
            conversationStatus.setTextColor(Inbox.messageStateColor(conversationData.message.procState, context));

            // Only system messages show the system block. For other messages the user text is
            // always shown and the block is hidden.
            if (conversationData.isSystemMessage) {

                if(conversationData.isUserGenerated() && conversationData.message.body != null)
                    userMessageLayout.setVisibility(View.VISIBLE);
                else
                    userMessageLayout.setVisibility(View.GONE);
                systemMessageLayout.setVisibility(View.VISIBLE);
            }
            else {
                userMessageLayout.setVisibility(View.VISIBLE);
                systemMessageLayout.setVisibility(View.GONE);
            }

            // Checked after the branch above, so the action button and system text are set only
            // when the block is visible.
            if(systemMessageLayout.getVisibility() == View.VISIBLE) {

                userMessageDivider.setVisibility(View.VISIBLE);
                conversationStatus.setVisibility(View.GONE);
                systemMessageView.setText(conversationData.message.systemMessage);

                actionButton.setVisibility(View.VISIBLE);
                actionButton.setBackgroundColor(ContextCompat.getColor(context, R.color.blue));
                actionButton.setTag(conversationData);
                // The old listener is cleared so a recycled holder cannot fire the previous row's
                // action. configureActionButtonBehaviour attaches a new one, or the button stays
                // hidden.
                actionButton.setOnClickListener(null);

                // For hosts, reservation request comes before itinerary. Guests check, in order,
                // itinerary, book now (code 7 if instantly bookable, else 6, shown green), similar
                // listings and view listing. The first match wins.
                if (isHostView) {
                    if (conversationData.showViewReservationRequestButton()) {
                        configureActionButtonBehaviour(context, 1);
                    } else if (conversationData.showViewItineraryButton()) {
                        configureActionButtonBehaviour(context, 2);
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }

                } else {

                    if (conversationData.showViewItineraryButton()) {
                        configureActionButtonBehaviour(context, 2);
                    } else if (conversationData.showBookNowButton()) {

                        if (conversationData.listing.spaceIsInstantBookable) {
                            configureActionButtonBehaviour(context, 7);

                        } else {
                            configureActionButtonBehaviour(context, 6);
                        }
                        actionButton.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
                    } else if (conversationData.showSimilarListingButton()) {
                        configureActionButtonBehaviour(context, 4);

                    } else if (conversationData.showViewListingButton()) {
                        configureActionButtonBehaviour(context, 3);
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }
                }
            }

            // Only hosts get the remove-offer action, which turns the status button red with code
            // 5. In every other case the status button is made not clickable.
            if (isHostView) {

                if (conversationData.showRemoveSpecialOfferButton()) {

                    conversationStatus.setVisibility(View.VISIBLE);
                    String removeOfferText = context.getString(R.string.REMOVE_SPECIAL_OFFER).toUpperCase();
                    conversationStatus.setText(removeOfferText);
                    conversationStatus.setTextColor(ContextCompat.getColor(context, R.color.red));
                    conversationStatus.setClickable(true);
                    conversationStatus.setTag(conversationData);
                    conversationStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // REMOVE SPECIAL OFFER
                            if (cellListener != null) {
                                cellListener.onClick(5, v.getTag());
                            }
                        }
                    });

                } else {
                    // The listener is removed as well, so a recycled host row does not keep an old
                    // remove-offer handler.
                    conversationStatus.setClickable(false);
                    conversationStatus.setOnClickListener(null);
                }

            } else {
                // For guests only clickability is reset. The status button keeps whatever listener
                // an earlier host binding left.
                conversationStatus.setClickable(false);
            }

            // The divider is shown when the status button or the system text view is visible, and
            // hidden otherwise.
            if (conversationStatus.getVisibility() == View.VISIBLE || systemMessageView.getVisibility() == View.VISIBLE) {

                userMessageDivider.setVisibility(View.VISIBLE);
            }
            else {

                userMessageDivider.setVisibility(View.GONE);
            }
        }

        /**
         * Sets the button title for action codes 1, 2, 3, 4, 6 and 7, and wires a tap to report
         * the same code with the button's tag. Any other code, including 5, hides the button.
         */
        private void configureActionButtonBehaviour(Context context, final int actionType) {
            if (actionButton != null) {

                String actionTitle = null;
                switch (actionType) {
                    case 1:
                        actionTitle = context.getString(R.string.VIEW_RESERVATION_REQUEST);
                        break;
                    case 2:
                        actionTitle = context.getString(R.string.VIEW_ITINERARY);
                        break;
                    case 3:
                        actionTitle = context.getString(R.string.VIEW_LISTING);
                        break;

                    case 7:
                        actionTitle = context.getString(R.string.INSTANT_BOOKING_TEXT);
                        break;

                    case 4:
                        actionTitle = context.getString(R.string.SEARCH_SIMILAR_LISTINGS);
                        break;
                    case 6:
                        actionTitle = context.getString(R.string.BOOK_NOW);
                        break;
                }

                // The code is final and captured by the listener, so each binding's tap reports
                // the action chosen for that binding.
                if (actionTitle != null) {

                    actionButton.setText(actionTitle);
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (cellListener != null) {
                                cellListener.onClick(actionType, v.getTag());
                            }
                        }
                    });
                } else {
                    actionButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Callbacks that onClick reaches from the tap codes. Only onViewListing receives the listing
     * rather than the message data, and onBaseClick receives nothing.
     */
    public interface ConversationMessageActionListener {

        void onViewUserProfile(ConversationData conversationData);

        void onViewReservationRequest(ConversationData conversationData);

        void onViewItinerary(ConversationData conversationData);

        void onViewListing(Listing listing);

        void onSearchSimilarListings(ConversationData conversationData);

        void onRemoveSpecialOffer(ConversationData conversationData);

        void onBookNow(ConversationData conversationData);

        void onBaseClick();

        void onRetryMessageSend(ConversationData conversationData);

    }
}
