/*
 * Runs one chat thread screen. It loads pages of messages from the conversation API into
 * RTConversationAdaptor, listens to a Firebase thread node for new-message signals, and sends
 * replies, host availability answers and special-offer removals. Every API call is queued as a
 * Message code on a private HandlerThread, whose handler exists only once its looper is ready.
 * Failures come back to the main thread through errorUIHandler, whose what code picks a snackbar
 * in handleError. Sent text appears at once as an interim entry that is later marked sent or
 * error, and while the screen is paused, local broadcasts replace Firebase and mark the thread for
 * a full reload in onPostResume.
 */
package com.obravan.main.inbox;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.obravan.firebase.HAFirebaseManager;
import com.obravan.main.R;
import com.obravan.main.booking.BookListingActivity;
import com.obravan.main.common.HAActivity;
import com.obravan.main.common.SimilarListingsActivity;
import com.obravan.main.inbox.animators.FadeInUpAnimator;
import com.obravan.main.listings.ListingActivity;
import com.obravan.main.listings.SpecialOfferActivity;
import com.obravan.main.profile.UserProfileActivity;
import com.obravan.main.reservations.ReservationItineraryActivity;
import com.obravan.main.reservations.ReservationRequestActivity;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.InitData;
import com.obravan.models.api.gcm.GCMListenerService;
import com.obravan.models.api.inbox.Conversation;
import com.obravan.models.api.inbox.ConversationData;
import com.obravan.models.api.inbox.Listing;
import com.obravan.models.api.inbox.PageInfo;
import com.obravan.utility.KeyboardObserver;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;
import com.obravan.views.EndlessRecyclerViewScrollListener;
import com.obravan.views.LoadingView;

import java.util.ListIterator;
import java.util.Locale;

import static com.obravan.models.api.inbox.Message.INTERIM_STATE_ERROR;
import static com.obravan.models.api.inbox.Message.INTERIM_STATE_RESENDING;
import static com.obravan.models.api.inbox.Message.INTERIM_STATE_SENDING;
import static com.obravan.models.api.inbox.Message.INTERIM_STATE_SENT;

/**
 * Implements the Firebase value listener, the input bar's text watcher, the soft keyboard listener
 * and the adaptor's message action callbacks, so each of those sources calls straight into this
 * activity.
 */
public class RTConversationActivity extends HAActivity
        implements ValueEventListener, TextWatcher, KeyboardObserver.SoftKeyboardStateListener, RTConversationAdaptor.ConversationMessageActionListener {

    private static final String TAG = "RTConversationActivity";
    /**
     * Page size sent as the per_page parameter, and also the smallest count of items from the
     * first visible position to the end before onScrolled turns on the adaptor's loading row.
     */
    private static final int MESSAGES_PER_PAGE = 25;

    /**
     * Created on the main thread in onCreate, so handleError runs on the main looper even when the
     * background thread posts to it; because the field is static, each new instance replaces it.
     */
    private static Handler errorUIHandler;

    /**
     * Input modes live in the input bar's tag and are compared with ==, which works only because
     * the tag is always set to these same Integer objects; a freshly boxed equal value would not
     * match.
     */
    private final static Integer INPUT_MODE_NORMAL = 1001;
    private final static Integer INPUT_MODE_AVAILABLE = 1002;
    private final static Integer INPUT_MODE_NOT_AVAILABLE = 1003;

    private RecyclerView conversationRecyclerView;
    private RTConversationAdaptor conversationAdaptor;
    private LinearLayoutManager conversationLayoutManager;
    private LoadingView loadingView;
    private TextView headerDateView;

    /**
     * Set when an older page is requested and cleared by updateConversationUI or by onScrolled, so
     * onLoadMore does not queue the same page twice.
     */
    private boolean isLoadingMoreData;
    /**
     * Marks that the thread must be fully reloaded; set by activity results or broadcasts and
     * consumed in onPostResume, or at once by onReceiveConversationUpdate when the screen is
     * active.
     */
    private boolean conversationNeedsUpdate = false;
    /**
     * True between onPause and onResume; onReceiveConversationUpdate uses it to defer a reload
     * until the screen is back.
     */
    private boolean isPaused;

    private View itineraryDetailsContainer;
    private TextView dateView;
    private TextView originalPriceView;
    private TextView strikeOffView;
    private View itineraryDetailsLayout;
    private TextView itineraryDetailsView;

    private TextView inputBar;
    private Button availableButton;
    private Button notAvailableButton;
    private Button specialOfferButton;
    private Button sendButton;
    private Button optionButton;
    private View inputBarBackground;

    private View buttonBackgroundView;
    private View bottomSeparator;

    /**
     * Holds either a thread code or an order id, as isOrderId tells; once a thread code is known
     * it replaces an order id, so later requests and the Firebase observer use the thread code.
     */
    private String conversationId;
    private boolean isOrderId;
    /**
     * Taken from the intent; it shows the option button, selects host (0) or guest (1) when
     * reservation screens open, and lets an inquiry at item 0 open the option bar.
     */
    private boolean isHostView;

    /**
     * Follows the soft keyboard through KeyboardObserver and the hardware keyboard through
     * configuration changes; changeVisibilityOfItineraryViewIfRequired reads it to decide whether
     * the itinerary panel may show.
     */
    private boolean keyboardHidden;
    private KeyboardObserver keyboardObserver;

    /**
     * Replaced by reloadConversation, so callers always reach the instance that is currently
     * running.
     */
    private ConversationHandlerThread conversationHandlerThread;
    /**
     * Wall-clock milliseconds of the last reply sent; the starting value of 0 means the first
     * reply always qualifies for an email notification.
     */
    private long lastSentTimeInterval = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conversation);

        // Setup soft keyboard listener
        keyboardHidden = true;
        // The observer watches the content view and reports the keyboard opening and closing,
        // which moves input bar focus and shows or hides the itinerary panel.
        keyboardObserver = new KeyboardObserver(findViewById(R.id.conversation_content));
        keyboardObserver.addSoftKeyboardStateListener(this);

        String userName = "";
        Intent intent = getIntent();
        if (intent != null) {
            // When key_is_order_id is set the id is an order id, and processLoadConversation then
            // sends it as order_id instead of thread_code.
            isOrderId = intent.getBooleanExtra(getString(R.string.key_is_order_id), false);
            conversationId = intent.getStringExtra(getString(R.string.key_conversation_id));
            isHostView = intent.getBooleanExtra(getString(R.string.key_is_host_view), false);
            userName = intent.getStringExtra(getString(R.string.key_user_name));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(userName);
            actionBar.setSubtitle("");
        }

        loadingView = (LoadingView) findViewById(R.id.loadingView);

        conversationRecyclerView = (RecyclerView) findViewById(R.id.conversation_list);
        conversationAdaptor = new RTConversationAdaptor(this);

        conversationLayoutManager = new LinearLayoutManager(this);
        // Reverse layout puts adapter position 0 at the bottom of the screen, which is why
        // scrollConversationToBottom scrolls to position 0.
        conversationLayoutManager.setReverseLayout(true);

        if (conversationRecyclerView != null) {
            conversationRecyclerView.setHasFixedSize(false);
            conversationRecyclerView.setLayoutManager(conversationLayoutManager);
            conversationRecyclerView.setItemAnimator(new FadeInUpAnimator());
            conversationRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(conversationLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // Guarded so that a page already in flight is not requested again; the date
                    // header is hidden while the older page loads.
                    if (!isLoadingMoreData) {
                        loadMoreData();

                        // Hide header view
                        showHeaderDateView(false, null);
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    showCurrentHeaderText();

                    // While a page load is pending and the list scrolls, the loading row is turned
                    // on once at least MESSAGES_PER_PAGE items lie from the first visible position
                    // to the end, and the pending flag is cleared. Example: 60 items with first
                    // visible position 30 gives 30, which is 25 or more, so the row appears;
                    // position 40 gives 20 and nothing changes.
                    if (isLoadingMoreData && dy > 0 &&
                            conversationAdaptor.getConversationNextPage() != -1 &&
                            !conversationAdaptor.displayLoadingProgress) {

                        int itemCount = conversationAdaptor.getItemCount() - conversationLayoutManager.findFirstVisibleItemPosition();
                        if (itemCount >= MESSAGES_PER_PAGE) {
                            conversationAdaptor.displayLoadingProgress = true;
                            isLoadingMoreData = false;
                        }
                    }
                }
            });
            conversationRecyclerView.setAdapter(conversationAdaptor);
        }

        headerDateView = (TextView) findViewById(R.id.header_date_text_view);
        setHeaderDateText(null);

        itineraryDetailsContainer = findViewById(R.id.itinerary_details_layout);
        if (itineraryDetailsContainer != null) {
            itineraryDetailsContainer.setVisibility(View.GONE);
        }

        dateView = (TextView) findViewById(R.id.date_text_view);
        itineraryDetailsLayout = findViewById(R.id.main_layout_01);
        strikeOffView = (TextView) findViewById(R.id.strike_off_price);
        originalPriceView = (TextView) findViewById(R.id.original_price);
        itineraryDetailsView = (TextView) findViewById(R.id.itinerary_details);
        showHeaderDateView(false, null);

        inputBar = (TextView) findViewById(R.id.input_bar);
        if (inputBar != null) {
            inputBar.setTag(INPUT_MODE_NORMAL);
            inputBar.addTextChangedListener(this);
            inputBar.setActivated(false);
            inputBar.clearFocus();
        }

        inputBarBackground = findViewById(R.id.input_bar_layout);
        if (inputBarBackground != null) {
            inputBarBackground.setVisibility(View.INVISIBLE);
        }

        optionButton = (Button) findViewById(R.id.show_options_button);
        if (optionButton != null) {
            optionButton.setVisibility((isHostView) ? View.VISIBLE : View.GONE);
        }

        sendButton = (Button) findViewById(R.id.send_msg_button);
        availableButton = (Button) findViewById(R.id.available_button);
        notAvailableButton = (Button) findViewById(R.id.not_available_button);
        specialOfferButton = (Button) findViewById(R.id.special_offer_button);
        buttonBackgroundView = findViewById(R.id.input_bar_button_layout);
        bottomSeparator = findViewById(R.id.input_bar_bottom_seperator);

        // The background thread posts an error code in what: 1 for the first page, 2 for an older
        // page, 4 for a reply send, 5 for an availability send and 6 for an offer removal.
        errorUIHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleError(msg.what);
            }
        };

        // restoreData starts false and becomes true only when a saved conversation is found, which
        // skips the first-page load below.
        String key = getString(R.string.key_data);
        boolean restoreData = false;

        conversationHandlerThread = new ConversationHandlerThread();
        if (savedInstanceState != null && (!restoreData)) {
            Conversation savedConversation = savedInstanceState.getParcelable(key);
            if (savedConversation != null) {
                // Load views
                conversationAdaptor.updateConversation(this, savedConversation, -1, null, 0);

                // The saved conversation carries a thread code, so the id switches to it and is
                // treated as a thread code from now on. The thread then starts with
                // LOAD_CONVERSATION_FROM_SAVE, which asks only for messages newer than the last
                // saved one instead of reloading page 1.
                this.conversationId = conversationAdaptor.getConversationMessageThreadCode();
                this.isOrderId = false;

                // Fetch messages newer than the saved ones
                conversationHandlerThread.start(ConversationHandlerThread.LOAD_CONVERSATION_FROM_SAVE);

                restoreData = true;
            }
        }

        // Start loading data
        if (!restoreData) {
            // On a first run, or when nothing was saved, the thread loads page 1 as soon as its
            // looper is ready.
            loadingView.showLoading(getString(R.string.LOADING_FORMAT));
            conversationHandlerThread.start(ConversationHandlerThread.LOAD_FIRST_CONVERSATION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        isPaused = false;

        // Keeps the soft keyboard closed when the screen comes back.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        GCMListenerService.clearAllInboxNotifications(this);

        // The broadcast receiver is needed only while paused; once the screen is visible, the
        // Firebase observer below detects new messages.
        unregisterBroadcastReceiver();

        // Observing starts on every resume and stops in onPause; onDataChange passes each change
        // on to the background thread.
        HAFirebaseManager.getInstance().observeConversationThread(conversationId, this);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Refresh conversation if an update arrived while paused
        if (conversationNeedsUpdate) {
            // onActivityResult runs before onResume, so a refresh flag set by a returning screen
            // is seen here and triggers a single full reload.
            loadingView.showLoading(getString(R.string.LOADING_FORMAT));
            reloadConversation();
            conversationNeedsUpdate = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isPaused = true;

        // Firebase updates stop while paused; all three broadcast filters below feed
        // refreshConversationHandler, which only marks or triggers a reload.
        HAFirebaseManager.getInstance().unobserveConversationThread(conversationId, this);

        IntentFilter filter = new IntentFilter(getString(R.string.broadcast_inquiry_sent));
        registerBroadcastReceiver(filter);

        filter = new IntentFilter(getString(R.string.broadcast_booking_success));
        registerBroadcastReceiver(filter);

        filter = new IntentFilter(getString(R.string.gcm_new_conversation_message_received));
        registerBroadcastReceiver(filter);
    }

    @Override
    protected void onDestroy() {

        // quitSafely drops pending load requests but lets queued send and removal messages run
        // before the looper ends.
        conversationHandlerThread.quitSafely();
        unregisterBroadcastReceiver();

        if (keyboardObserver != null) {
            keyboardObserver.removeSoftKeyboardStateListener(this);
        }

        super.onDestroy();
    }

    @Override
    protected boolean setTranslucentStatusBar() {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The saved state holds the adaptor's conversation minus the entries still sending or
        // resending, since those requests do not survive a restart; entries in error state are
        // kept. If building the data throws, the exception is logged and nothing is saved, so
        // onCreate loads page 1 again.
        if (conversationAdaptor != null) {
            String key = getString(R.string.key_data);
            try {
                Conversation data = conversationAdaptor.getConversationDataForSavedInstanceState();
                // Filter out interim messages that are still being sent or retried
                for (ListIterator<ConversationData> it = data.dataArray.listIterator(); it.hasNext(); ) {
                    ConversationData item = it.next();
                    if (item.message.interimStatus == INTERIM_STATE_SENDING ||
                            item.message.interimStatus == INTERIM_STATE_RESENDING) {
                        it.remove();
                    }
                }
                outState.putParcelable(key, data);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The info item appears only when the last message marks the space as active;
        // updateConversationUI calls invalidateOptionsMenu, so this runs again after each update.
        ConversationData conversationData = conversationAdaptor.getLastConversationMessage();
        if (conversationData != null && conversationData.isSpaceActive) {
            getMenuInflater().inflate(R.menu.conversation, menu);
            Drawable drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_info, null);
            menu.getItem(0).setIcon(drawable);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_show_conversation_listing) {
            Listing listing = conversationAdaptor.getConversationListing();
            if (listing != null) {
                onViewListing(listing);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Always returns RESULT_OK to the caller, including through the action bar home button.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This reads the hardware keyboard setting; the soft keyboard state arrives through the
        // KeyboardObserver callbacks instead.
        keyboardHidden = (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES);
        changeVisibilityOfItineraryViewIfRequired(!keyboardHidden);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // 8008 is the request code onClickSpecialOffer uses. A returned conversation means an
        // offer was made, so only newer messages are fetched rather than reloading everything.
        if (requestCode == 8008) {
            if (resultCode == RESULT_OK) {
                // Submission after Inquiry
                Conversation conversation = intent.getParcelableExtra(getString(R.string.key_special_offer));
                if (conversation != null) {
                    conversationHandlerThread.loadLatestAfterConversationSave();
                    // Refresh inbox
                    InboxFragment.needsInboxRefresh = true;
                }
                return;
            }
        } else if (requestCode == 8012 ||
                requestCode == 8013 ||
                requestCode == 8011 ||
                requestCode == 8015) {

            // Covers 8011 book now, 8012 reservation request, 8013 itinerary and 8015 listing. A
            // refresh extra only sets conversationNeedsUpdate; the reload happens in onPostResume.
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    boolean refresh = intent.getBooleanExtra(getString(R.string.key_refresh), false);
                    if (refresh) {
                        conversationNeedsUpdate = true;
                        InboxFragment.needsInboxRefresh = true;
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

   /*
           ValueEventListener
    */

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        Log.d(TAG, "Firebase conversation data updated: " + dataSnapshot.toString());

        // The node's last_message_id and timestamp are copied into a FirebaseMessageUpdate and
        // queued on the background thread. A missing child yields null, which
        // processFirebaseUpdate ignores; a value of the wrong type throws and is only logged.
        try {
            FirebaseMessageUpdate messageUpdate = new FirebaseMessageUpdate();
            messageUpdate.messageCode = dataSnapshot.child("last_message_id").getValue(String.class);
            messageUpdate.timestamp = dataSnapshot.child("timestamp").getValue(Long.class);
            conversationHandlerThread.loadLatestFirebase(messageUpdate);
        } catch (Exception e) {
            Log.d(TAG, "Error processing Firebase conversation data: " + e.getMessage());
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        Log.e(TAG, "Failed to firebase database value.", databaseError.toException());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every edit, including the text set by onClickAvailable and onClickSendMessage,
        // so the send button always follows the input.
        updateSendButtonDrawables();
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeight) {
        keyboardHidden = false;
        // Activation and focus follow the keyboard, and the itinerary panel is hidden while
        // typing.
        inputBar.setActivated(true);
        inputBar.requestFocus();
        changeVisibilityOfItineraryViewIfRequired(false);
    }

    @Override
    public void onSoftKeyboardResized(int keyboardHeight) {
    }

    @Override
    public void onSoftKeyboardClosed() {
        keyboardHidden = true;
        inputBar.setActivated(false);
        inputBar.clearFocus();
        changeVisibilityOfItineraryViewIfRequired(true);
    }



   /*
            ConversationMessageActionListener
    */

    public void onViewUserProfile(ConversationData data) {
        // Opens the sender's profile in mode 1; CLEAR_TOP reuses a profile screen already in the
        // task and removes the screens above it.
        if (data != null) {
            Intent intent = new Intent(this, UserProfileActivity.class);
            intent.putExtra(getString(R.string.key_mode), 1);
            intent.putExtra(getString(R.string.key_uid), data.senderId);
            intent.putExtra(getString(R.string.key_user_name), data.senderName);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    public void onViewReservationRequest(ConversationData data) {
        if (data != null) {
            Intent intent = new Intent(this, ReservationRequestActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The role goes as 0 for host and 1 for guest; request 8012 lets the reservation
            // screen send a refresh flag back through onActivityResult.
            intent.putExtra(getString(R.string.key_reservation_host_or_guest), (isHostView ? 0 : 1));
            intent.putExtra(getString(R.string.key_reservation_id), data.orderId);
            startActivityForResult(intent, 8012);
        }
    }

    public void onViewItinerary(ConversationData data) {
        if (data != null) {
            Intent intent = new Intent(this, ReservationItineraryActivity.class);
            intent.putExtra(getString(R.string.key_reservation_host_or_guest), (isHostView ? 0 : 1));
            intent.putExtra(getString(R.string.key_reservation_id), data.orderId);
            startActivityForResult(intent, 8013);
        }
    }

    public void onViewListing(Listing listing) {
        if (listing != null) {
            Intent intent = new Intent(this, ListingActivity.class);
            // Request 8015 lets the listing screen ask for a refresh when it returns.
            intent.putExtra(getString(R.string.key_listingid), listing.listingId);
            intent.putExtra(getString(R.string.key_listing), listing.listingName);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 8015);
        }
    }

    public void onSearchSimilarListings(ConversationData data) {
        if (data != null) {
            Intent intent = new Intent(this, SimilarListingsActivity.class);
            intent.putExtra(getString(R.string.key_listingid), data.listing.listingId);
            // Dates are passed only when checkout is not reported as past and checkin is present;
            // guests are sent as a String here, while onBookNow sends an int under the same key.
            if (data.listing.checkoutDate != null &&
                    !Utility.isPastDate(data.listing.checkoutDate, getString(R.string.date_format_year_month_day_with_dash))) {
                if (data.listing.checkinDate != null) {
                    intent.putExtra(getString(R.string.key_checkin_date), data.listing.checkinDate);
                    intent.putExtra(getString(R.string.key_checkout_date), data.listing.checkoutDate);
                }
            }
            if (data.listing.price.guests > 0) {
                intent.putExtra(getString(R.string.key_guests), Integer.toString(data.listing.price.guests));
            }
            startActivity(intent);
        }
    }

    public void onRemoveSpecialOffer(final ConversationData data) {
        // The removal is queued only after the user confirms. The removing toast shows only while
        // the activity is still showing, and handleError case 6 hides it if the call fails.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.TITLE_CONFIRMATION))
                .setMessage(getResources().getString(R.string.MSG_REMOVE_SPECIAL_OFFER))
                .setPositiveButton(getResources().getString(R.string.BUTTON_YES), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(TAG, "showRemoveOfferDialog - BUTTON_YES");
                        conversationHandlerThread.sendRemoveOffer(data);
                        if (Utility.isShowing(RTConversationActivity.this))
                            loadingView.showLoadingAsToast(getString(R.string.REMOVING_TEXT),false);

                    }
                })
                .setNegativeButton(getResources().getString(R.string.BUTTON_NO), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(TAG, "showRemoveOfferDialog - BUTTON_NO");
                    }
                })
                .show();
    }

    public void onBookNow(ConversationData data) {
        if (data != null) {
            // Booking values come from the offer message's booking parameters rather than from the
            // listing; a valid coupon is passed locked against editing, and request 8011 can
            // return a refresh flag.
            Intent intent = new Intent(this, BookListingActivity.class);
            intent.putExtra(getString(R.string.key_listingid), data.listing.listingId);
            if (data.bookingParams.checkoutDate != null &&
                    !Utility.isPastDate(data.bookingParams.checkoutDate, getString(R.string.date_format_year_month_day_with_dash))) {
                if (data.bookingParams.checkinDate != null) {
                    intent.putExtra(getString(R.string.key_checkin_date), data.bookingParams.checkinDate);
                    intent.putExtra(getString(R.string.key_checkout_date), data.bookingParams.checkoutDate);
                }
            }
            if (data.bookingParams.people > 0) {
                intent.putExtra(getString(R.string.key_guests), data.bookingParams.people);
            }
            if (StringUtils.isValid(data.bookingParams.coupon)) {
                intent.putExtra(getString(R.string.key_promo_code), data.bookingParams.coupon);
                intent.putExtra(getString(R.string.key_do_not_edit_promo_code), true);
            }
            intent.putExtra(getString(R.string.KEY_BOOK_NOW_WITH_SPECIAL_OFFER), true);
            startActivityForResult(intent, 8011);
        }
    }

    public void onBaseClick() {
        // A tap on the list background only closes the soft keyboard when it is open.
        if (!keyboardHidden) {
            SystemUtil.hideSoftKeyBoard(this);
        }
    }

    public void onRetryMessageSend(ConversationData data) {
        // The entry is marked as resending before it is queued, so onSaveInstanceState would drop
        // it. A procState of reply goes back through the reply endpoint; any other value is
        // treated as an availability answer, whose procState is sent as the availability
        // parameter.
        ConversationData interimData = conversationAdaptor.updateInterimMessageData(this, data.message.interimID, INTERIM_STATE_RESENDING);
        scrollConversationToBottom();

        if (interimData != null) {
            if (interimData.message.procState.compareTo("reply") == 0) {
                conversationHandlerThread.sendMessage(interimData);
            } else {
                conversationHandlerThread.sendAvailabilityMessage(interimData);
            }
        }
    }


    /*
            Private Methods
     */

    private void registerBroadcastReceiver(IntentFilter filter) {
        // The same receiver object is registered once per filter; a single unregister removes it
        // from all of them.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshConversationHandler, filter);
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshConversationHandler);
    }

    /**
     * Carries a message code and its timestamp, from Firebase or from the last saved message, into
     * processFirebaseUpdate; a null in either field makes the update ignored.
     */
    private class FirebaseMessageUpdate {
        public String messageCode;
        public Long timestamp;
    }

    /**
     * Runs every API call off the main thread. The action passed to start is kept in firstAction
     * and carried out once the looper is ready; until then _handler is null, so every queue method
     * does nothing and the boolean ones return false.
     */
    private class ConversationHandlerThread extends HandlerThread {
        private static final int HANDLER_INITIALIZED = 0;
        private static final int LOAD_CONVERSATION_FROM_SAVE = 1;
        private static final int LOAD_FIRST_CONVERSATION = 2;
        private static final int LOAD_PREVIOUS_CONVERSATION = 3;
        private static final int LOAD_LATEST_FIREBASE = 4;
        private static final int SEND_MESSAGE = 5;
        private static final int SEND_AVAILABILITY_MESSAGE = 6;
        private static final int SEND_REMOVE_SPECIAL_OFFER = 7;

        private Handler _handler;
        /**
         * Defaults to loading page 1, which the plain start call in reloadConversation depends on.
         */
        private int firstAction = LOAD_FIRST_CONVERSATION;

        public ConversationHandlerThread() {
            super("ConversationHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            _handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // LOAD_FIRST_CONVERSATION passes page "1", which processLoadConversation maps
                    // to load type 1; older pages carry their number as a String in obj.
                    switch (msg.what) {
                        case LOAD_FIRST_CONVERSATION: {
                            processLoadConversation(String.valueOf(1));
                            break;
                        }
                        case LOAD_PREVIOUS_CONVERSATION: {
                            String page = (String) msg.obj;
                            processLoadConversation(page);
                            break;
                        }
                        case LOAD_LATEST_FIREBASE: {
                            FirebaseMessageUpdate messageUpdate = (FirebaseMessageUpdate) msg.obj;
                            processFirebaseUpdate(messageUpdate);
                            break;
                        }
                        case LOAD_CONVERSATION_FROM_SAVE: {
                            processConversationLoadFromSave();
                            break;
                        }
                        case SEND_MESSAGE: {
                            ConversationData interimData = (ConversationData) msg.obj;
                            processSendMessage(interimData);
                            break;
                        }
                        case SEND_AVAILABILITY_MESSAGE: {
                            ConversationData interimData = (ConversationData) msg.obj;
                            processSendAvailabilityMessage(interimData);
                            break;
                        }
                        case SEND_REMOVE_SPECIAL_OFFER: {
                            ConversationData data = (ConversationData) msg.obj;
                            processRemoveOffer(data);
                            break;
                        }
                    }
                }
            };

            // The first action goes through the queue like any later one, so it runs only after
            // this method returns.
            switch (firstAction) {
                case LOAD_FIRST_CONVERSATION:
                    loadConversation(1);
                    break;
                case LOAD_CONVERSATION_FROM_SAVE:
                    loadLatestAfterConversationSave();
                    break;
            }
        }

        @Override
        public boolean quitSafely() {
            // Only load messages are removed; queued sends and offer removals still run before
            // quitSafely ends the looper.
            if (_handler != null) {
                _handler.removeMessages(LOAD_FIRST_CONVERSATION);
                _handler.removeMessages(LOAD_PREVIOUS_CONVERSATION);
                _handler.removeMessages(LOAD_LATEST_FIREBASE);
            }

            return super.quitSafely();
        }

        /**
         * Starts the thread and runs the given action once its looper is prepared.
         *
         * @param action : Possible values - LOAD_CONVERSATION_FROM_SAVE and LOAD_FIRST_CONVERSATION
         */
        void start(int action) {
            // firstAction must be set before start, because onLooperPrepared reads it on the new
            // thread.
            firstAction = action;
            start();
        }

        void loadConversation(int page) {
            if (_handler == null)
                return;

            // Page 1 has its own code, so the retry in handleError and the first load take the
            // same path.
            if (page == 1) {
                _handler.sendMessage(Message.obtain(_handler, LOAD_FIRST_CONVERSATION));
            } else {
                _handler.sendMessage(Message.obtain(_handler, LOAD_PREVIOUS_CONVERSATION, String.valueOf(page)));
            }
        }

        void loadLatestAfterConversationSave() {
            if (_handler == null)
                return;

            _handler.sendMessage(Message.obtain(_handler, LOAD_CONVERSATION_FROM_SAVE));
        }

        void loadLatestFirebase(FirebaseMessageUpdate messageUpdate) {
            if (_handler == null)
                return;

            _handler.sendMessage(Message.obtain(_handler, LOAD_LATEST_FIREBASE, messageUpdate));
        }

        /**
         * Returns false when the looper is not ready yet, and onClickSendMessage then adds no
         * interim entry.
         */
        boolean sendMessage(ConversationData interimData) {
            if (_handler == null)
                return false;

            _handler.sendMessage(Message.obtain(_handler, SEND_MESSAGE, interimData));

            return true;
        }

        boolean sendAvailabilityMessage(ConversationData interimData) {
            if (_handler == null)
                return false;

            _handler.sendMessage(Message.obtain(_handler, SEND_AVAILABILITY_MESSAGE, interimData));

            return true;
        }

        boolean sendRemoveOffer(ConversationData data) {
            if (_handler == null)
                return false;

            _handler.sendMessage(Message.obtain(_handler, SEND_REMOVE_SPECIAL_OFFER, data));

            return true;
        }

        private void processLoadConversation(final String page) {

            String apiUrl = getResources().getString(R.string.api_conversation);
            ApiManager apiManager = ApiManager.getInstance();
            // ApiManager is one shared instance, so its parameters are cleared and rebuilt for
            // every request made here.
            apiManager.clearParams();
            apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
            // Until the first page maps an order id to a thread code, the id is sent under
            // order_id.
            apiManager.setParam(isOrderId ? "order_id" : "thread_code", conversationId);
            apiManager.setParam(getString(R.string.per_page), String.valueOf(MESSAGES_PER_PAGE));
            PageInfo pageInfo = conversationAdaptor.getConversationNextPageParams();

            // When the adaptor holds cursor data for a page above 1, that page with its cdid, did,
            // cla and la values is sent; otherwise the page number given here is used as it is.
            if (pageInfo != null && pageInfo.getPage() > 1) {
                apiManager.setParam(getString(R.string.page_number), Integer.toString(pageInfo.getPage()));
                apiManager.setParam(getString(R.string.key_cdid), pageInfo.getCdid());
                apiManager.setParam(getString(R.string.key_did), pageInfo.getDid());
                apiManager.setParam(getString(R.string.key_cla), Long.toString(pageInfo.getCla()));
                apiManager.setParam(getString(R.string.key_la), Long.toString(pageInfo.getLa()));
            } else {
                apiManager.setParam(getString(R.string.page_number), page);
            }

            apiManager.setAuthHeader(UserCredentials.getInstance().getAuthenticationToken(RTConversationActivity.this));

            // 1 = first page, 2 = older page
            final int loadType = page.equalsIgnoreCase("1") ? 1 : 2;
            // loadType is 1 for page "1" and 2 for any other page. On success it goes to
            // updateConversation; on failure it becomes the handleError code, so case 1 offers a
            // retry and case 2 clears the loading row.
            apiManager.conversationFetchDataSynchronous(new Response.Listener<Conversation>() {
                @Override
                public void onResponse(Conversation conversation) {

                    // A response that arrives after the activity stopped showing is dropped, so
                    // neither the adaptor nor errorUIHandler is touched.
                    if (!Utility.isShowing(RTConversationActivity.this))
                        return;

                    if (conversation.convFetchStatus) {
                        conversationAdaptor.updateConversation(RTConversationActivity.this, conversation, -1, null, loadType);
                    } else {
                        errorUIHandler.sendMessage(errorUIHandler.obtainMessage(loadType));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d(TAG, "Error loading conversation, page " + page);

                    if (!Utility.isShowing(RTConversationActivity.this))
                        return;

                    errorUIHandler.sendMessage(errorUIHandler.obtainMessage(loadType));
                }
            }, Conversation.class, apiUrl, 1);
        }

        private void processConversationLoadFromSave() {
            // Treats the last conversation message as if it were a Firebase signal; with no
            // message no request is made.
            ConversationData data = conversationAdaptor.getLastConversationMessage();
            if (data == null)
                return;

            long startTimeStamp = data.message.getTimestamp();
            String mostRecentMsgCode = data.message.msgThread;

            FirebaseMessageUpdate messageUpdate = new FirebaseMessageUpdate();
            messageUpdate.messageCode = mostRecentMsgCode;
            messageUpdate.timestamp = startTimeStamp;

            processFirebaseUpdate(messageUpdate);
        }

        private void processFirebaseUpdate(FirebaseMessageUpdate messageUpdate) {
            // A missing code or timestamp leaves nothing to compare, so the update is ignored.
            if (messageUpdate == null || messageUpdate.messageCode == null || messageUpdate.timestamp == null) {
                return;
            }

            String connectionCode = messageUpdate.messageCode;

            // A last timestamp of 0 means no conversation is loaded, so there is nothing to fetch
            // newer messages against.
            long conversationLastTimestamp = conversationAdaptor.getConversationLastTimestamp();
            // If current conversation is not loaded, then return.
            if (conversationLastTimestamp == 0)
                return;
            long newMessageTimestamp = messageUpdate.timestamp;

            boolean loadData = false;
            boolean loadPreviousInterval = false;

            Log.d(TAG, String.format("Firebase message time : %d", newMessageTimestamp));

            // Only a newer timestamp, or an equal one whose message is not in the list yet, causes
            // a fetch; older signals are ignored. Example: with last 1000, signal 1005 fetches
            // from start_la 1000 with type 3; signal 1000 with an unknown code fetches from 999
            // with type 7; signal 990 does nothing.
            if (newMessageTimestamp > conversationLastTimestamp) {
                loadData = true;
            } else if (newMessageTimestamp == conversationLastTimestamp) {
                Log.d(TAG, "Firebase chat message with same timing detected");
                // Same timestamp: load only if the message is not in the list yet
                boolean exists = conversationAdaptor.doesMessageAlreadyExist(connectionCode, newMessageTimestamp);
                if (!exists) {
                    Log.d(TAG, "Firebase chat message with same timing not yet retrieved!!");
                    loadData = true;
                    loadPreviousInterval = true;
                }
            }

            if (loadData) {
                Log.d(TAG, "New chat message detected");
                String apiUrl = getResources().getString(R.string.api_conversation);
                ApiManager apiManager = ApiManager.getInstance();
                apiManager.clearParams();
                apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
                // Sent as thread_code whatever isOrderId says.
                apiManager.setParam("thread_code", conversationId);

                long lastts = conversationLastTimestamp;
                // Stepping back by one includes in the response a message that shares the last
                // timestamp.
                if (loadPreviousInterval) {
                    lastts = conversationLastTimestamp - 1;
                }

                apiManager.setParam("start_la", Long.toString(lastts));
                apiManager.setAuthHeader(UserCredentials.getInstance().getAuthenticationToken(RTConversationActivity.this));

                final long finalLastts = lastts;
                apiManager.conversationFetchDataSynchronous(new Response.Listener<Conversation>() {
                    @Override
                    public void onResponse(Conversation conversation) {
                        if (!Utility.isShowing(RTConversationActivity.this))
                            return;

                        if (conversation.convFetchStatus) {
                            Log.d(TAG, "New messages retrieved");

                            for (int i = 0; i < conversation.dataArray.size(); i++) {
                                Log.d(TAG, String.format("Message : %s [%s]", conversation.dataArray.get(i).message.body, conversation.dataArray.get(i).message.createdTimestamp));
                            }

                            Log.d(TAG, String.format("Conversation current_la : %d", conversation.currentLa));

                            // Type 7 marks the stepped-back fetch and 3 a plain newer one;
                            // updateConversationUI vibrates and refreshes the inbox for 3, and has
                            // no case for 7.
                            conversationAdaptor.updateConversation(RTConversationActivity.this, conversation, -1, null, (finalLastts != conversationLastTimestamp) ? 7 : 3);
                        } else if (conversation.statusMessage != null) {
                            Log.d(TAG, "Error retrieving new messages: " + conversation.statusMessage);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d(TAG, "Error retrieving new messages");
                    }
                }, Conversation.class, apiUrl, 1);
            } else {
                Log.d(TAG, "Chat message should already exists");
            }
        }

        private void processSendMessage(final ConversationData interimData) {
            // start_la is the adaptor's last timestamp at send time, and the same value goes to
            // updateConversation with load type 4.
            String threadCode = conversationAdaptor.getConversationMessageThreadCode();
            final long la = conversationAdaptor.getConversationLastTimestamp();

            Log.d(TAG, String.format("Processing Send Message from last time stamp %d", la));

            if (threadCode != null) {
                String apiUrl = getResources().getString(R.string.api_send_message);
                ApiManager apiManager = ApiManager.getInstance();
                apiManager.clearParams();
                apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
                apiManager.setParam(getString(R.string.key_thread_code), threadCode);
                apiManager.setParam(getString(R.string.key_start_la), String.valueOf(la));
                apiManager.setParam(getString(R.string.key_message), interimData.message.body);
                // Email is asked for only when shouldSendEmailNotification allows it; otherwise
                // the server is told to send only a push notification.
                apiManager.setParam("send_push_notification_only",
                        Boolean.toString(!shouldSendEmailNotification()));

                apiManager.conversationFetchDataSynchronous(new Response.Listener<Conversation>() {
                    @Override
                    public void onResponse(Conversation conversation) {
                        if (!Utility.isShowing(RTConversationActivity.this))
                            return;

                        if (conversation.convFetchStatus) {
                            for (int i = 0; i < conversation.dataArray.size(); i++) {
                                Log.d(TAG, String.format("Message : %s [%s]", conversation.dataArray.get(i).message.body, conversation.dataArray.get(i).message.createdTimestamp));
                            }
                            Log.d(TAG, String.format("Conversation current_la : %d", conversation.currentLa));
                            // On success the interim entry is marked sent before the returned
                            // messages go to the adaptor with type 4. On failure, an error
                            // response or a missing thread code, it is marked error, which lets
                            // onRetryMessageSend resend it, and handleError case 4 shows a
                            // snackbar.
                            conversationAdaptor.updateInterimMessageData(RTConversationActivity.this, interimData.message.interimID, INTERIM_STATE_SENT);
                            conversationAdaptor.updateConversation(RTConversationActivity.this, conversation, la, null, 4);
                        } else {
                            conversationAdaptor.updateInterimMessageData(RTConversationActivity.this, interimData.message.interimID, INTERIM_STATE_ERROR);
                            errorUIHandler.sendMessage(errorUIHandler.obtainMessage(4));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (!Utility.isShowing(RTConversationActivity.this))
                            return;

                        conversationAdaptor.updateInterimMessageData(RTConversationActivity.this, interimData.message.interimID, INTERIM_STATE_ERROR);
                        errorUIHandler.sendMessage(errorUIHandler.obtainMessage(4));
                    }
                }, Conversation.class, apiUrl, 1);
            } else {
                conversationAdaptor.updateInterimMessageData(RTConversationActivity.this, interimData.message.interimID, INTERIM_STATE_ERROR);
                errorUIHandler.sendMessage(errorUIHandler.obtainMessage(4));
            }
        }

        private void processSendAvailabilityMessage(final ConversationData interimData) {
            String threadCode = conversationAdaptor.getConversationMessageThreadCode();

            if (threadCode != null) {
                String apiUrl = getResources().getString(R.string.api_send_message_available);
                ApiManager apiManager = ApiManager.getInstance();
                apiManager.clearParams();
                apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
                apiManager.setParam(getString(R.string.key_thread_code), threadCode);
                apiManager.setParam(getString(R.string.key_message), interimData.message.body);
                // The interim entry's procState is sent as the availability value, and block_dates
                // is always false.
                apiManager.setParam(getString(R.string.key_availability), interimData.message.procState);
                apiManager.setParam(getString(R.string.key_block_dates), Boolean.toString(false));
                apiManager.conversationFetchDataSynchronous(new Response.Listener<Conversation>() {
                    @Override
                    public void onResponse(Conversation conversation) {
                        if (!Utility.isShowing(RTConversationActivity.this))
                            return;

                        if (conversation.convFetchStatus) {
                            // The interim id is passed instead of a timestamp, with type 5, whose
                            // case in updateConversationUI hides the loading view shown by
                            // onClickSendMessage.
                            conversationAdaptor.updateConversation(RTConversationActivity.this, conversation, interimData.message.interimID, null, 5);
                        } else {
                            conversationAdaptor.updateInterimMessageData(RTConversationActivity.this, interimData.message.interimID, INTERIM_STATE_ERROR);
                            errorUIHandler.sendMessage(errorUIHandler.obtainMessage(5));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (!Utility.isShowing(RTConversationActivity.this))
                            return;

                        conversationAdaptor.updateInterimMessageData(RTConversationActivity.this, interimData.message.interimID, INTERIM_STATE_ERROR);
                        errorUIHandler.sendMessage(errorUIHandler.obtainMessage(5));
                    }
                }, Conversation.class, apiUrl, 1);
            } else {
                conversationAdaptor.updateInterimMessageData(RTConversationActivity.this, interimData.message.interimID, INTERIM_STATE_ERROR);
                errorUIHandler.sendMessage(errorUIHandler.obtainMessage(5));
            }
        }

        private void processRemoveOffer(ConversationData data) {
            // A removal needs both the message code and the thread code; without either, nothing
            // is sent.
            if (data == null || data.message == null)
                return;

            final String msgCode = data.message.code;
            final String threadCode = data.message.msgThread;
            // The message id is kept so it can go to updateConversation with type 6 once the
            // removal succeeds.
            final String messageID = data.message.id;

            if (msgCode == null || threadCode == null)
                return;

            String apiUrl = getResources().getString(R.string.api_remove_special_offer);
            ApiManager apiManager = ApiManager.getInstance();
            apiManager.clearParams();
            apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
            apiManager.setParam(getString(R.string.key_message_code), msgCode);
            apiManager.setParam(getString(R.string.key_thread_code), threadCode);
            apiManager.conversationFetchDataSynchronous(new Response.Listener<Conversation>() {
                @Override
                public void onResponse(Conversation conversation) {
                    if (!Utility.isShowing(RTConversationActivity.this))
                        return;

                    if (conversation.convFetchStatus) {
                        conversationAdaptor.updateConversation(RTConversationActivity.this, conversation, -1, messageID, 6);
                    } else {
                        errorUIHandler.sendMessage(errorUIHandler.obtainMessage(6));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (!Utility.isShowing(RTConversationActivity.this))
                        return;
                    errorUIHandler.sendMessage(errorUIHandler.obtainMessage(6));
                }
            }, Conversation.class, apiUrl, 1);
        }
    }


    /*
            Private Methods
     */

    private void handleError(int what) {
        // Codes match those the background thread posts. 1 hides the loader and offers a retry
        // that reloads page 1; 2 turns off the loading row; 4 and 5 report a failed send, with 5
        // also hiding the loader; 6 hides the loader and shows a network error. Any other code
        // does nothing.
        View view = findViewById(R.id.main_conversation_layout);

        switch (what) {
            case 1: {
                loadingView.hideLoading();
                showSnackBarAlert(view, getString(R.string.ERROR_SERVER_CALL), getString(R.string.RETRY), new SnackBarActionListener() {
                    @Override
                    public void onSnackBarAction() {
                        loadingView.showLoading(getString(R.string.LOADING_FORMAT));
                        conversationHandlerThread.loadConversation(1);
                    }
                });
                break;
            }
            case 2: {
                conversationAdaptor.displayLoadingProgress = false;
                conversationAdaptor.notifyDataSetChanged();
                showSnackBarAlert(view, getString(R.string.ERROR_SERVER_CALL), -1, null, null);
                break;
            }
            case 4: {
                showSnackBarAlert(view, getString(R.string.ERROR_SENDING_TEXT_ALERT), -1, null, null);
                break;
            }
            case 5: {
                loadingView.hideLoading();
                showSnackBarAlert(view, getString(R.string.ERROR_SENDING_TEXT_ALERT), -1, null, null);
                break;
            }
            case 6: {
                loadingView.hideLoading();
                showNetworkError(view, null, null);
                break;
            }
        }
    }

    /**
     * Clears the adaptor and replaces the background thread; quit drops anything still queued on
     * the old thread, sends included. The new thread starts with no action, so the default
     * firstAction loads page 1.
     */
    private void reloadConversation() {
        if (conversationHandlerThread != null) {
            loadingView.showLoading(getString(R.string.LOADING_FORMAT));
            conversationAdaptor.clearConversation();
            conversationHandlerThread.quit();
            conversationHandlerThread = new ConversationHandlerThread();
            conversationHandlerThread.start();
        }
    }

    private void onReceiveConversationUpdate() {

        // While paused the flag stays set for onPostResume; when showing and resumed, the reload
        // is posted to the UI thread and the flag cleared at once. The inbox is told to refresh in
        // either case.
        conversationNeedsUpdate = true;
        if (Utility.isShowing(this) && !isPaused) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadConversation();
                }
            });

            conversationNeedsUpdate = false;
        }

        // Refresh inbox
        InboxFragment.needsInboxRefresh = true;
    }

    /**
     * disableOffer greys out and disables the available and not-available buttons; the special
     * offer button stays enabled either way.
     */
    private void updateHostOptions(boolean disableOffer) {

        int textColor = ContextCompat.getColor(this, disableOffer ? R.color.secondary_text_light : R.color.main_text);
        availableButton.setEnabled(!disableOffer);
        availableButton.setTextColor(textColor);
        availableButton.setCompoundDrawablesWithIntrinsicBounds(0,
                (disableOffer ? R.drawable.available_icon_disabled : R.drawable.available_icon), 0, 0);

        notAvailableButton.setEnabled(!disableOffer);
        notAvailableButton.setCompoundDrawablesWithIntrinsicBounds(0,
                (disableOffer ? R.drawable.not_available_icon_disabled : R.drawable.not_available_icon), 0, 0);
        notAvailableButton.setTextColor(textColor);

        specialOfferButton.setEnabled(true);
    }

    private void updateSendButtonDrawables() {
        String message = inputBar.getText().toString().trim();
        if (message.length() > 0) {
            sendButton.setEnabled(true);
            sendButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.send_icon_active, 0);
        } else {
            sendButton.setEnabled(false);
            sendButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.send_icon_disabled, 0);
        }
    }

    /**
     * Returns true when only the special offer should be usable: the listing lacks dates, item 0
     * (the bottom entry) is neither an inquiry nor a reply tied to one, or the dates are empty or
     * guests are zero. In host view an inquiry at item 0 also opens the option bar along the way.
     */
    private boolean shouldEnableSpecialOfferButtonOnly() {
        Listing listing = conversationAdaptor.getConversationListing();

        if (listing.checkinDate == null || listing.checkoutDate == null) {
            return true;
        }

        ConversationData data = conversationAdaptor.getItem(0);
        if (data.message.isInquiry() == false && !(data.message.isReply() && data.isInquiry()) ) {
            return true;
        }

        // In host view, an inquiry on item 0 shows the option bar.
        if (data.message.isInquiry() && isHostView) {
            updateInputBarButtonStates(null, true);
        }

        return ((listing.checkinDate == null || listing.checkinDate.isEmpty()) ||
                (listing.checkoutDate == null || listing.checkoutDate.isEmpty()) || listing.price.guests == 0);
    }

    private void updateInputBarButtonStates(View view, boolean forceShow) {

        // Icons change only in normal mode; in the availability modes the option button keeps the
        // small icon set by onClickAvailable or onClickNotAvailable.
        Object mode = inputBar.getTag();

        if (mode == INPUT_MODE_NORMAL) {
            changeButtonDrawables();
        }

        // A click view toggles the bar; with a null view, forceShow true shows it and false hides
        // it.
        if (view != null) {
            if (buttonBackgroundView.getVisibility() == View.VISIBLE) {
                buttonBackgroundView.setVisibility(View.GONE);
                bottomSeparator.setVisibility(View.GONE);
            } else {
                buttonBackgroundView.setVisibility(View.VISIBLE);
                bottomSeparator.setVisibility(View.VISIBLE);
            }
        } else {
            // No toggle source: show or hide as requested
            buttonBackgroundView.setVisibility(forceShow ? View.VISIBLE : View.GONE);
            bottomSeparator.setVisibility(forceShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads the bar's visibility before updateInputBarButtonStates changes it, so on a toggle the
     * icon matches the state being entered: a visible bar that is closing gets show_options_icon,
     * and a hidden bar that is opening gets hide_options_icon.
     */
    private void changeButtonDrawables() {
        if (buttonBackgroundView.getVisibility() == View.VISIBLE) {
            optionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.show_options_icon, 0, 0, 0);
        } else {
            optionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hide_options_icon, 0, 0, 0);
        }
    }

    /**
     * The what codes match the load types this class gives to updateConversation: 0 restored
     * state, 1 first page, 2 older page, 3 new message from Firebase, 4 sent reply, 5 availability
     * answer, 6 removed offer. Any other value skips the switch but still runs the shared steps
     * after it.
     */
    protected void updateConversationUI(int what) {
        boolean updateItineraryVisibility = false;
        boolean scrollToBottom = true;

        // Any update ends a pending older-page request, so onLoadMore may ask for the next one.
        isLoadingMoreData = false;

        switch (what) {
            case 0: {
                updateHostOptions(shouldEnableSpecialOfferButtonOnly());
                scrollToBottom = false;
                break;
            }
            case 1: {
                loadingView.hideLoading();
                updateHostOptions(shouldEnableSpecialOfferButtonOnly());
                // If a conversation retrieved is with order_id, update the thread_code
                if (conversationAdaptor != null && isOrderId) {
                    String messageThreadCode = conversationAdaptor.getConversationMessageThreadCode();
                    if (messageThreadCode != null && this.conversationId.compareTo(messageThreadCode) != 0) {
                        String previousConversationId = this.conversationId;
                        // The Firebase observer moves from the order id to the thread code, so
                        // onPause and later resumes unobserve and observe the same key.
                        HAFirebaseManager.getInstance().unobserveConversationThread(previousConversationId, this);

                        this.conversationId = messageThreadCode;
                        this.isOrderId = false;

                        // Re-register with new
                        HAFirebaseManager.getInstance().observeConversationThread(this.conversationId, this);
                    }
                }
                updateItineraryVisibility = true;
                break;
            }
            case 2: {
                scrollToBottom = false;
                break;
            }
            case 3: {
                int lastVisibleItemPos = conversationLayoutManager.findLastCompletelyVisibleItemPosition();
                // Scrolls down only when the user is near the bottom. Example: a last completely
                // visible position of 3 scrolls down, 12 keeps the user's place, and -1 also
                // scrolls.
                scrollToBottom = lastVisibleItemPos > 5 ? false : true;
                updateHostOptions(shouldEnableSpecialOfferButtonOnly());
                InboxFragment.needsInboxRefresh = true;
                // A 200 ms vibration signals the arriving message.
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(200);
                break;
            }
            // Cases 5 and 6 hide the loading view, then fall through to case 4's host option
            // update and inbox refresh.
            case 5:
            case 6: {
                loadingView.hideLoading();
            }
            case 4: {
                updateHostOptions(shouldEnableSpecialOfferButtonOnly());
                InboxFragment.needsInboxRefresh = true;
                break;
            }
        }


        // With no data the input bar stays invisible and the option bar is closed.
        if (conversationAdaptor.getConversationDataSize() > 0) {
            inputBarBackground.setVisibility(View.VISIBLE);
        } else {
            inputBarBackground.setVisibility(View.INVISIBLE);

            buttonBackgroundView.setVisibility(View.GONE);
            bottomSeparator.setVisibility(View.GONE);
        }

        updateHeaders();

        if (updateItineraryVisibility) {
            changeVisibilityOfItineraryViewIfRequired(true);
        }

        // Scrolling to the bottom shows the header for index 0; otherwise the header follows the
        // current scroll position.
        if (scrollToBottom) {
            showHeaderTextWithIndex(0);
            scrollConversationToBottom();
        } else {
            showCurrentHeaderText();
        }

        invalidateOptionsMenu();
    }

    private void loadMoreData() {
        // The adaptor returns -1 when there is no further page, and the loading row is then
        // switched off.
        int page = conversationAdaptor.getConversationNextPage();
        if (page != -1) {
            isLoadingMoreData = true;
            conversationHandlerThread.loadConversation(page);
        } else {
            // Hide loader if last page reached..
            conversationAdaptor.displayLoadingProgress = false;
        }
    }

    private void scrollConversationToBottom() {
        scrollConversationToPosition(0);
    }

    private void scrollConversationToPosition(final int position) {
        // Posted to the view's queue so the scroll runs after the current work, such as adapter
        // changes made just before.
        conversationRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                conversationLayoutManager.scrollToPosition(position);
            }
        });
    }

    private void setHeaderDateText(String text) {
        if (headerDateView != null) {
            // The text is always cleared and only the visibility depends on the argument, so the
            // null passed from onCreate leaves the header invisible.
            headerDateView.setText(null);
            headerDateView.setVisibility(StringUtils.isValid(text) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void showHeaderDateView(boolean show, String date) {
        if (headerDateView == null)
            return;

        // A null date hides the header. When the view is already in the requested state, only the
        // text is refreshed if it is showing, and nothing happens if it is hidden.
        if (date == null) {
            headerDateView.setVisibility(View.INVISIBLE);
            return;
        }

        if (show && headerDateView.getVisibility() == View.VISIBLE) {
            headerDateView.setText(date);
            return;
        } else if (!show && headerDateView.getVisibility() == View.INVISIBLE) {
            return;
        }

        headerDateView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        headerDateView.setText(date);
    }

    private void showCurrentHeaderText() {
        int dataSize = conversationAdaptor.getConversationDataSize();
        // A size of -1 means there is no conversation data to read a header from.
        if (dataSize == -1) {
            return;
        }

        // Use the last completely visible message to pick the timing shown as header.
        int index = conversationLayoutManager.findLastCompletelyVisibleItemPosition();
        if (index == -1) {
            // No message is completely visible, fall back to the last partially visible one.
            index = conversationLayoutManager.findLastVisibleItemPosition() - 1;
        }
        // The index moves one further unless it is the last item, so the header shows the date for
        // the next position. Example: with 10 items and index 4, 4 is below 9, so index 5 is used;
        // index 9 stays 9. The fallback above uses the last partly visible position minus one, so
        // 6 gives 5.
        if (index < 0) {
            return;
        } else if (index < --dataSize) {
            index++;
            showHeaderTextWithIndex(index);
        } else {
            showHeaderTextWithIndex(index);
        }
    }

    private void showHeaderTextWithIndex(int index) {
        if (conversationAdaptor != null) {
            // The adaptor returns the date text to show for that index, or null when no header
            // applies, which hides the view.
            String date = conversationAdaptor.shouldShowHeaderView(index);
            boolean show = date != null;
            showHeaderDateView(show, date);
        } else {
            showHeaderDateView(false, null);
        }
    }

    private void updateHeaders() {
        // Fills the action bar and the itinerary panel from the conversation's listing: the title
        // from the chat partner's name and the subtitle from the listing name.
        Listing listing = conversationAdaptor.getConversationListing();
        String chatUserName = conversationAdaptor.getConversationChattingWithUserName();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(StringUtils.toCapitalCase(chatUserName));
            actionBar.setSubtitle(listing.listingName);
        }

        // Itinerary 1
        String dateFormat = getString(R.string.date_format_year_month_day_with_dash);
        String timeText = Utility.getDisplayDateString(listing.checkinDate, listing.checkoutDate, dateFormat, this);

        if (timeText != null) {
            dateView.setText(timeText);
        }

        // Itinerary 2
        String currencySymbol = listing.price.currency;

        // Adjust margins
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) itineraryDetailsLayout.getLayoutParams());

        // A discounted price with a positive strike price shows the struck-through subtotal, an
        // orange price and no top margin; otherwise the strike view is gone and the layout gets a
        // 10-pixel top margin.
        if (listing.price.isDiscounted && listing.price.subtotalStrikePrice > 0) {
            params.topMargin = 0;

            strikeOffView.setVisibility(View.VISIBLE);
            strikeOffView.setText(currencySymbol + " " + Utility.getNumberFormatted(listing.price.subtotalStrikePrice));
            strikeOffView.setPaintFlags(strikeOffView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            originalPriceView.setTextColor(ContextCompat.getColor(this, R.color.conversation_orange));
        } else {
            params.topMargin = 10;
            originalPriceView.setTextColor(ContextCompat.getColor(this, R.color.main_text));
            strikeOffView.setVisibility(View.GONE);
        }

        itineraryDetailsLayout.setLayoutParams(params);

        // The price text is replaced only when the display subtotal is positive, so a zero keeps
        // whatever the view showed before.
        if (listing.price.subTotalDisplayPrice > 0) {
            originalPriceView.setText(currencySymbol + " " + Utility.getNumberFormatted(listing.price.subTotalDisplayPrice));
        }

        // Itinerary 3

        final String nights = Utility.getNights(Utility.convertStringToDate(listing.checkinDate, getString(R.string.date_format_year_month_day_with_dash)),
                Utility.convertStringToDate(listing.checkoutDate, getString(R.string.date_format_year_month_day_with_dash)), this);
        final String guests = Utility.guestDisplayString(listing.price.guests, this);

        // Empty nights text shows NOT_SPECIFIED_TEXT; otherwise nights and guests are lowercased
        // and joined by a bullet.
        if (nights.isEmpty()) {
            itineraryDetailsView.setText(getString(R.string.NOT_SPECIFIED_TEXT));
        } else {
            itineraryDetailsView.setText(String.format(Locale.getDefault(), "%s \u2022 %s", nights.toLowerCase(), guests.toLowerCase()));
        }
    }

    /**
     * groundState true asks to restore the panel and false to hide it; restoring a visible panel
     * or hiding a gone one returns early. With the keyboard hidden the panel toggles, from visible
     * or invisible to gone and from gone to visible; with the keyboard open it is only hidden.
     * Example: onSoftKeyboardClosed passes true with the panel gone, so it becomes visible.
     */
    private void changeVisibilityOfItineraryViewIfRequired(boolean groundState) {
        int visibility = itineraryDetailsContainer.getVisibility();

        if (groundState && visibility == View.VISIBLE) {
            return;
        }

        if (!groundState && visibility == View.GONE) {
            return;
        }

        if (keyboardHidden) {
            if (visibility != View.GONE) {
                itineraryDetailsContainer.setVisibility(View.GONE);
            } else if (visibility != View.VISIBLE) {
                itineraryDetailsContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (visibility != View.GONE) {
                itineraryDetailsContainer.setVisibility(View.GONE);
            }
        }
    }

    /*
            Events
     */

    public void onClickShowOptions(View view) {
        // Passing the view makes each tap toggle the option bar.
        updateInputBarButtonStates(view, true);
    }

    public void onClickSendMessage(View view) {
        // The option bar is closed first. Any non-empty text is sent in the mode stored in the
        // tag, and the interim entry is added to the list only when the background thread accepted
        // the request.
        updateInputBarButtonStates(null, false);
        if (inputBar.getText().length() > 0) {
            String message = inputBar.getText().toString();
            sendButton.setEnabled(false);

            Object mode = inputBar.getTag();

            if (mode == INPUT_MODE_NORMAL) {
                ConversationData data = ConversationData.createInterimReplyMessage(message);
                if (conversationHandlerThread.sendMessage(data)) {
                    conversationAdaptor.addConversationData(data);
                    scrollConversationToBottom();
                }

            } else if (mode == INPUT_MODE_AVAILABLE || mode == INPUT_MODE_NOT_AVAILABLE) {
                // The flag is true for INPUT_MODE_AVAILABLE, and the conversation's listing goes
                // in with the interim availability entry.
                ConversationData data = ConversationData.createInterimAvailabilityMessage(message,
                        conversationAdaptor.getConversationListing(), (mode == INPUT_MODE_AVAILABLE));
                if (conversationHandlerThread.sendAvailabilityMessage(data)) {
                    conversationAdaptor.addConversationData(data);
                    scrollConversationToBottom();

                    // Update options button drawable to normal
                    optionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.show_options_icon, 0, 0, 0);

                    loadingView.showLoadingAsToast(getString(R.string.SENDING_TEXT), false);
                }
            }

            // Input and mode reset whether or not the send was queued; clearing the text also
            // disables the send button through afterTextChanged.
            inputBar.setText(null);
            inputBar.setTag(INPUT_MODE_NORMAL);
        }
    }

    /**
     * Fills the input with the availability text and sets the mode; nothing is sent until
     * onClickSendMessage.
     */
    public void onClickAvailable(View view) {
        if (isListingActive()) {
            inputBar.setTag(INPUT_MODE_AVAILABLE);
            inputBar.setText(getString(R.string.listing_available));
            optionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.available_icon_small, 0, 0, 0);
        }
    }

    public void onClickNotAvailable(View view) {
        if (isListingActive()) {
            inputBar.setTag(INPUT_MODE_NOT_AVAILABLE);
            inputBar.setText(getString(R.string.listing_not_available));
            optionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.not_available_icon_small, 0, 0, 0);
        }
    }

    /**
     * Relies on the last message's isSpaceActive flag; when the space is inactive, the option bar
     * closes, a snackbar explains and false is returned.
     */
    private boolean isListingActive() {
        ConversationData lastMessage = conversationAdaptor.getLastConversationMessage();
        if (lastMessage != null && lastMessage.isSpaceActive) {
            return true;
        } else {
            updateInputBarButtonStates(null, false);
            showSnackBarAlert(findViewById(R.id.main_conversation_layout), getString(R.string.LISTING_INACTIVE) , -1, null, null);
        }

        return false;
    }

    public void onClickSpecialOffer(View view) {
        // Leaves any availability mode before the offer screen opens; the screen opens only when
        // both the listing and the thread code are known, and its result returns as request 8008.
        inputBar.setTag(INPUT_MODE_NORMAL);
        inputBar.setText(null);
        updateInputBarButtonStates(null, false);
        Listing listing = conversationAdaptor.getConversationListing();
        String messageThreadCode = conversationAdaptor.getConversationMessageThreadCode();

        if (listing != null && messageThreadCode != null) {
            Intent intent = new Intent(RTConversationActivity.this, SpecialOfferActivity.class);
            intent.putExtra(getString(R.string.key_message), messageThreadCode);
            intent.putExtra(getString(R.string.key_listing), listing.listingId);
            intent.putExtra(getString(R.string.key_guests), listing.price.guests);
            intent.putExtra(getString(R.string.key_check_in), listing.checkinDate);
            intent.putExtra(getString(R.string.key_check_out), listing.checkoutDate);
            startActivityForResult(intent, 8008);
        }
    }

    /*
            Broadcast receiver
     */

    private BroadcastReceiver refreshConversationHandler = new BroadcastReceiver() {
        // Registered in onPause for the inquiry-sent, booking-success and new-message broadcasts,
        // and removed in onResume and onDestroy; each broadcast leads to
        // onReceiveConversationUpdate.
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveConversationUpdate();
        }
    };

    private boolean shouldSendEmailNotification() {
        // The interval is in minutes and is converted to milliseconds. Each call resets
        // lastSentTimeInterval, so the gap counts from the previous reply whether or not it sent
        // an email. Example: an interval of 5 gives 300000 ms, so a reply 2 minutes after the last
        // returns false and one 6 minutes after returns true.
        final int interval = InitData.getEmailInterval(this);
        final long now = System.currentTimeMillis();
        final boolean shouldSend = now - lastSentTimeInterval >= interval * 60 * 1000;
        lastSentTimeInterval = now;
        return shouldSend;
    }
}
