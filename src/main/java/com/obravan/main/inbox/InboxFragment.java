/*
 * Shows the signed-in user's conversation list, fetched by POST from the inbox API ten rows at a
 * time, with a spinner that filters all, unread or never-responded threads. refreshScreen clears
 * the list and asks for page 1. inboxApiCall builds the parameters from the filter label in
 * headerTitle and, on later pages, from the stored Inbox's paging cursor. The success listener
 * hands the response to renderScreen, which merges later pages into the stored Inbox and decides
 * whether the adapter shows a trailing progress row. A local broadcast for new conversation
 * messages sets the static needsInboxRefresh flag, so the list reloads at once when visible or on
 * the next onResume.
 */
package com.obravan.main.inbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obravan.main.R;
import com.obravan.main.common.HAFragment;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.models.GsonRequest;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.gcm.GCMListenerService;
import com.obravan.models.api.inbox.Inbox;
import com.obravan.models.api.inbox.InboxData;
import com.obravan.models.api.inbox.PageInfo;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;
import com.obravan.views.EndlessRecyclerViewScrollListener;
import com.obravan.views.LoadingView;
import com.obravan.views.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for row clicks, spinner selections and the loading view's info action,
 * so all three feed the same refresh path.
 */
public class InboxFragment extends HAFragment implements RecyclerViewItemClickListener,
        AdapterView.OnItemSelectedListener,LoadingView.OnActionListener{

    private static final String TAG = "INBOX";
    /**
     * Set in onPause and cleared in onResume; the broadcast receiver only refreshes immediately
     * while this is false.
     */
    private boolean isPaused;

    /**
     * Last rendered response with all loaded pages merged; null means nothing is loaded or a
     * refresh is pending, which makes onResume fetch again and makes inboxApiCall send no paging
     * cursor.
     */
    private Inbox inbox;
    /**
     * True from the moment a request starts until renderScreen or the error listener runs; it
     * stops the endless-scroll callback from issuing a second page request while one is pending.
     */
    private boolean isLoading;
    /**
     * Static, so it is shared by every instance; the broadcast sets it, and onResume and both
     * response listeners clear it.
     */
    public static boolean needsInboxRefresh = false;

    private ApiManager apiManager;
    /**
     * The in-flight request, cancelled before a new one starts and reset to null by both
     * listeners.
     */
    GsonRequest currentRequest;
    private InboxAdaptor inboxAdaptor;
    private LoadingView loadingView;
    private RecyclerView inboxRecyclerView;
    private Spinner spinner;
    private SwipeRefreshLayout inboxSwipeContainer;
    private TextView headerTitle;
    /**
     * Label of the last spinner choice, used to skip selections that do not change the filter.
     */
    private String prevSelection;



    private BroadcastReceiver mGcmNewMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            needsInboxRefresh = true;
            // When the fragment is hidden or paused, only the flag is left set, and onResume
            // performs the reload later.
            if (Utility.isShowing(InboxFragment.this) && !isPaused) {
                refreshScreen(true);
            }
        }
    };


    public static InboxFragment newInstance() {
        return new InboxFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        inboxAdaptor  = null;

        loadingView = (LoadingView) rootView.findViewById(R.id.loadingView);
        headerTitle = (TextView) rootView.findViewById(R.id.inbox_header_text);


        // The header text serves as the visible filter label, so tapping it opens the spinner's
        // dropdown.
        headerTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.performClick();
            }
        });

        inboxSwipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.inbox_swipe_container);
        inboxSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes false so the full-screen loading view stays hidden; the swipe indicator
                // itself is turned off in both response listeners.
                refreshScreen(false);
            }
        });

        inboxRecyclerView = (RecyclerView) rootView.findViewById(R.id.inbox_list);
        inboxRecyclerView.setHasFixedSize(true);
        inboxRecyclerView.addItemDecoration(
                new SimpleDividerItemDecoration(getActivity()));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        inboxRecyclerView.setLayoutManager(linearLayoutManager);
        inboxRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // onLoadMore can fire several times while scrolling; the isLoading check keeps it
                // to one pending page request.
                if (!isLoading) {
                    loadMoreData();
                }
            }
        });

        inboxAdaptor = new InboxAdaptor(getActivity(), this);
        inboxRecyclerView.setAdapter(inboxAdaptor);


        spinner = (Spinner) rootView.findViewById(R.id.inbox_filter);
        spinner.setOnItemSelectedListener(this);
        String[] elements={getString(R.string.FILTER_INBOX_ALL_MESSAGES),
                getString(R.string.FILTER_INBOX_UNREAD),
                getString(R.string.FILTER_INBOX_NEVER_RESPONDED)
        };

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item_inbox,android.R.id.text1,elements);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        // Paired with the unregister call in onDestroy.
        registerGcmNotifications();

        // The header text is restored before renderScreen because the empty-state messages and the
        // filter key are both read from it; restoring a non-null Inbox also stops onResume from
        // refetching unless needsInboxRefresh is set.
        if (savedInstanceState != null) {
            String mode = savedInstanceState.getString(getString(R.string.key_mode));
            headerTitle.setText(mode);

            Inbox savedInbox = savedInstanceState.getParcelable(getString(R.string.key_data));
            if (savedInbox != null) {
                renderScreen(savedInbox);
            }
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        // Fetches on first display, after a refresh whose response was dropped, or when a
        // broadcast arrived while the fragment was paused.
        if (inbox == null || needsInboxRefresh == true) {
            refreshScreen(true);
            needsInboxRefresh = false;
        }
        // clear inbox notification
        GCMListenerService.clearAllInboxNotifications(getActivity());
    }

    @Override
    public void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        unRegisterGcmNotification();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the merged Inbox, so every page loaded so far comes back on restore.
        outState.putParcelable(getString(R.string.key_data), inbox);
        outState.putString(getString(R.string.key_mode), headerTitle.getText().toString());
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onItemClick(View view, int position) {
        Log.v(TAG, "onItemClick position " + position);
        if(inboxAdaptor==null)
            return ;

        InboxData updatedElement = (InboxData)inboxAdaptor.getItem(position);
        if (updatedElement != null) {
            // Example: userNotifyCount 5 and a row with 3 unread gives 2; with a count of 2 and 3
            // unread the result would be -1, which is clamped to 0.
            if (updatedElement.unreadCount > 0 && inbox != null) {
                int updatedUnreadCount = inbox.userNotifyCount - updatedElement.unreadCount;
                if (updatedUnreadCount < 0) {
                    updatedUnreadCount = 0;
                }
                inbox.userNotifyCount = updatedUnreadCount;
                updatedElement.unreadCount = 0;
                inboxAdaptor.notifyDataSetChanged();

                // update preferences with inbox unread count
                UserCredentials.getInstance().setUserInboxCount(getContext(), updatedUnreadCount, true);
            }
            // Show Real Time Chat screen
            Intent rtIntent = new Intent(getActivity(), RTConversationActivity.class);
            // The conversation screen gets the other party's name, the thread code and whether the
            // user is the host, and is told the id is not an order id.
            rtIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            rtIntent.putExtra("user_name", updatedElement.receiverName);
            rtIntent.putExtra("is_order_id", false);
            rtIntent.putExtra("conversation_id", updatedElement.threadCode);
            rtIntent.putExtra("is_host_view", updatedElement.isHost());
            startActivity(rtIntent);
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String currentSelection = (String)parent.getItemAtPosition(position);
        // The first callback only records the label and updates the header without fetching;
        // onResume performs the initial load.
        if(!StringUtils.isValid(prevSelection)){
            prevSelection = currentSelection;
            headerTitle.setText(currentSelection);
            return;
        }
        if(StringUtils.isValid(prevSelection)){
            // Choosing the filter that is already active returns here, so no duplicate request is
            // made.
            if(currentSelection.equals(prevSelection))
                return;
        }
        prevSelection = currentSelection;
        headerTitle.setText(currentSelection);
        refreshScreen(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onInfoViewClicked(String errorTag) {
        // errorTag is the header label passed to showNetworkErrorMessage in renderScreen; when the
        // empty result came from the unread or never-responded filter (position 1 or 2), it
        // switches back to all messages, and the resulting onItemSelected triggers a refresh.
        if(positionInboxFilter(errorTag)>0){
            spinner.setSelection(0);
        }
    }

    @Override
    public void onActionViewClicked() {

    }

    private void refreshScreen(boolean blockScreen) {
        // Clearing inbox makes the next request a fresh page 1 without cursor parameters, and
        // makes renderScreen treat the response as a first page.
        this.inbox = null;
        this.isLoading = true;
        dismissCurrentSnackBar();
        if(blockScreen) {
            loadingView.showLoading(getActivity().getString(R.string.LOADING_FORMAT));
        }
        inboxAdaptor.clearList();
        // Page numbers are 1-based strings here.
        inboxApiCall("1");
    }
    /**
     *  Unregister GCM notifications
     */
    protected void unRegisterGcmNotification() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGcmNewMessageReceiver);
    }

    /**
     * Register GCM notifications
     */
    protected void registerGcmNotifications() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGcmNewMessageReceiver,
                new IntentFilter(getString(R.string.gcm_new_conversation_message_received)));
    }

    private void inboxApiCall(String pageNumber) {
        String requestURL = getResources().getString(R.string.api_inbox);

        if (apiManager == null)
            apiManager = ApiManager.getInstance();

        // ApiManager is a shared instance, so parameters left over from earlier calls are cleared
        // first.
        apiManager.clearParams();

        apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
        apiManager.setParam(getString(R.string.batch_size), "10");
        apiManager.setParam(getString(R.string.page_number), pageNumber);
        String authenticationToken = UserCredentials.getInstance().getAuthenticationToken(getContext());
        apiManager.setAuthHeader(authenticationToken);

        // Adds a filter parameter only for the unread and never-responded labels; all messages
        // sends none.
        String param = keyForInboxFilter();
        if(StringUtils.isValid(param)){
            apiManager.setParam("filter", param);
        }
        if(inbox!=null){
            PageInfo pageInfo=inbox.nextPageParams;
            // On later pages the server-supplied cursor replaces the page number passed in and
            // adds the cursor ids and the two long values from PageInfo.
            if(pageInfo !=null && inbox.nextPage>1){
                apiManager.setParam(getString(R.string.page_number), Integer.toString(pageInfo.getPage()));
                apiManager.setParam(getString(R.string.key_cdid), pageInfo.getCdid());
                apiManager.setParam(getString(R.string.key_did), pageInfo.getDid());
                apiManager.setParam(getString(R.string.key_cla), Long.toString(pageInfo.getCla()));
                apiManager.setParam(getString(R.string.key_la), Long.toString(pageInfo.getLa()));
            }
        }
        // Cancelling the previous request prevents a slower, older response from rendering over a
        // newer one, for example after a filter change during a load.
        if(currentRequest!=null)
            currentRequest.cancel();

        currentRequest=apiManager.fetchData(onInboxApiCallSuccess(), onInboxApiCallFailure(), Inbox.class, requestURL, Request.Method.POST,true);
    }


    /**
     * Maps a filter label to its spinner index; null, empty or unknown labels give 0, the
     * all-messages entry. For example, the unread label gives 1.
     */
    private int positionInboxFilter(String option){
        int position=0;
        if(StringUtils.isValid(option)){
            if(option.equals(getString(R.string.FILTER_INBOX_ALL_MESSAGES))){
                position=0;
            }else if(option.equals(getString(R.string.FILTER_INBOX_UNREAD))){
                position=1;
            }else if(option.equals(getString(R.string.FILTER_INBOX_NEVER_RESPONDED))){
                position=2;
            }
        }
        return position;
    }

    /**
     * Returns the server key for the current header label, or null for all messages and for
     * unmatched labels.
     */
    private String keyForInboxFilter(){
        String option = headerTitle.getText().toString();
        if(StringUtils.isValid(option)){
            if(option.equals(getString(R.string.FILTER_INBOX_ALL_MESSAGES))){
                return null;
            }else if(option.equals(getString(R.string.FILTER_INBOX_UNREAD))){
                return getActivity().getString(R.string.key_unread);
            }else if(option.equals(getString(R.string.FILTER_INBOX_NEVER_RESPONDED))){
                return getActivity().getString(R.string.key_never_responded);
            }
        }
        return null;
    }

    /**
     * Main empty-state text for the current filter; null when the label matches none of the three.
     */
    private String userMessageNoResults(){
        String message=null;
        String option = headerTitle.getText().toString();
        if(StringUtils.isValid(option)){
            if(option.equals(getString(R.string.FILTER_INBOX_ALL_MESSAGES))){
                message=getString(R.string.MSG_EMPTY_INBOX);
            }else if(option.equals(getString(R.string.FILTER_INBOX_UNREAD))){
                message=getString(R.string.MSG_EMPTY_UNREAD_INBOX);
            }else if(option.equals(getString(R.string.FILTER_INBOX_NEVER_RESPONDED))){
                message=getString(R.string.MSG_EMPTY_NOT_RESPONDED_INBOX);
            }
        }
        return message;
    }

    /**
     * Secondary empty-state text: empty for all messages, and the same text for both narrower
     * filters.
     */
    private String infoMessageNoResults(){
        String message=null;
        String option = headerTitle.getText().toString();
        if(StringUtils.isValid(option)){
            if(option.equals(getString(R.string.FILTER_INBOX_ALL_MESSAGES))){
                message="";
            }else if(option.equals(getString(R.string.FILTER_INBOX_UNREAD))){
                message=getString(R.string.MSG_EMPTY_UNREAD_INFO);
            }else if(option.equals(getString(R.string.FILTER_INBOX_NEVER_RESPONDED))){
                message=getString(R.string.MSG_EMPTY_UNREAD_INFO);
            }
        }
        return message;
    }

    private Response.Listener<Inbox> onInboxApiCallSuccess() {
        return new Response.Listener<Inbox>() {
            @Override
            public void onResponse(Inbox response) {

                // Cleared before the visibility check, so a later inboxApiCall does not cancel a
                // request that has already finished.
                currentRequest = null;

                // A response that arrives while the fragment is not showing is dropped; inbox
                // stays null after a refresh, so onResume fetches again.
                if (!Utility.isShowing(InboxFragment.this)) {
                    return;
                }

                loadingView.hideLoading();
                if(inboxSwipeContainer.isRefreshing()){
                    inboxSwipeContainer.setRefreshing(false);
                }
                needsInboxRefresh = false;
                renderScreen(response);

            }
        };
    }

    private Response.ErrorListener onInboxApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                currentRequest = null;
                // Reset before the visibility check so scrolling can retry the page later.
                isLoading = false;
                Log.e(TAG, "InboxAPICall Error" + error.getMessage());

                if (!Utility.isShowing(InboxFragment.this)) {
                    return;
                }

                needsInboxRefresh = false;
                // Sets the spinner to the index of prevSelection; because that label is already
                // the current one, onItemSelected returns without another request.
                spinner.setSelection(positionInboxFilter(prevSelection));
                loadingView.hideLoading();
                if(inboxSwipeContainer.isRefreshing()){
                    inboxSwipeContainer.setRefreshing(false);
                }
                // Removes the adapter's trailing progress row, since no further page is coming.
                inboxAdaptor.displayLoadingProgress = false;
                inboxAdaptor.notifyDataSetChanged();
                // getView is null once the view has been destroyed, so the snackbar is only shown
                // while a view exists.
                if(getView()!=null)
                      showNetworkError(getView().findViewById(R.id.fragment_root_layout),null,null);
            }
        };
    }

    public void renderScreen(Inbox inboxData){

        isLoading = false;
        // Holds only the rows from this response; these are what the adapter receives, while
        // this.inbox keeps the merged list for saving and paging.
        List<InboxData> inboxList = new ArrayList();
        if(inboxData != null && inboxData.inboxData != null) {

            //Add new elements to existing values
            inboxList.addAll(inboxData.inboxData);
            // Example: 10 rows stored from page 1 and a page-2 response with 10 rows leaves 20
            // rows in the stored Inbox, while the adapter receives just the new 10.
            if (this.inbox != null && inboxData.currentPage > 1) {

                List<InboxData> exisitingElements = this.inbox.inboxData;
                if (exisitingElements == null) {
                    exisitingElements = new ArrayList<>();
                }
                if (inboxData.inboxData != null) {
                    exisitingElements.addAll(inboxData.inboxData);
                }
                inboxData.inboxData = (ArrayList<InboxData>) exisitingElements;
            } else {
                // update preferences with inbox unread count
                UserCredentials.getInstance().setUserInboxCount(getContext(), inboxData.userNotifyCount, true);
            }
        }
        this.inbox = inboxData;

        if(inbox!=null) {
            // A false status shows the empty-state view, tagged with the header label that
            // onInfoViewClicked later receives.
            if (!inbox.inboxStatus) {
                inboxAdaptor.displayLoadingProgress = false;
                Log.v(TAG, "Inbox status false");
                loadingView.showNetworkErrorMessage(userMessageNoResults(), infoMessageNoResults(), this, headerTitle.getText().toString());

            } else if (inbox.currentPage < inbox.totalPages) {
                inboxAdaptor.displayLoadingProgress = true;
            } else {
                inboxAdaptor.displayLoadingProgress = false;
            }
        }else{
            inboxAdaptor.displayLoadingProgress = false;
        }

        inboxAdaptor.addList(inboxList);
    }

    /**
     * Requests currentPage + 1 only while it does not exceed totalPages; with page 3 of 3 nothing
     * is sent and isLoading stays false.
     */
    private void loadMoreData() {
        if (inbox != null) {
            int nextPage = inbox.currentPage + 1;
            if (nextPage <= inbox.totalPages) {
                isLoading = true;
                inboxApiCall(Integer.toString(nextPage));
            }
        }
    }

}
