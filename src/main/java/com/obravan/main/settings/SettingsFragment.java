/*
 * Shows a settings list with push-notification and SMS checkboxes plus the stored currency, and
 * keeps the two switches in step with a notifications API. When the fragment resumes it fetches
 * the switch states through the shared ApiManager, and the success listener rewrites the checkbox
 * rows from the response. Checkbox changes and row taps both end in updateDataForPosition, which
 * sends an update request only when a switch really changes; the reply reuses the same listeners
 * and redraws the list. Tapping the currency row opens CurrencyFragment, whose result comes back
 * through onActivityResult and is stored in UserCredentials. Several methods read rows by fixed
 * positions, so these depend on the row order built in populateSettingsData.
 */
package com.obravan.main.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obravan.analytics.Analytics;
import com.obravan.main.R;
import com.obravan.main.common.HAFragment;
import com.obravan.models.NotificationsData;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself both as the list's row-click listener and as every checkbox's change listener,
 * so both kinds of input reach the same update path.
 */
public class SettingsFragment extends HAFragment implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
{
    private static final String TAG = "SETTINGS";
    private LoadingView loadingView;
    private SettingsAdapter mSettingsAdapter;
    //NotificationsData -> API data
    private boolean smsSwitch;
    /**
     * Holds the last push-notification state, either received from the API or chosen by the user;
     * updateDataForPosition compares new input against this field and smsSwitch to decide whether
     * a request is needed.
     */
    private boolean notificationsSwitch;
    /**
     * Request code passed to the currency dialog through setTargetFragment; onActivityResult
     * accepts only results that carry it.
     */
    public static final int DIALOG_FRAGMENT = 1;

    public static SettingsFragment newInstance()
    {
        SettingsFragment settingsFragment = new SettingsFragment();
        return settingsFragment;
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.settings_fragment, rootView, false);

        //The loadingView
        this.loadingView = (LoadingView) view.findViewById(R.id.loadingView);

        //The settings view
        ListView listView = (ListView) view.findViewById(R.id.searchListView);
        listView.setOnItemClickListener(this);
        //Analytics screen tracking
        Analytics analytics = Analytics.getInstance();
        if (analytics != null)
        {
            analytics.trackScreen(getActivity(), Analytics.ScreenType.SETTINGS);
        }
        // The adapter is built here, once the fragment is attached, because its constructor calls
        // getActivity() for the inflater; it must exist before populateSettingsData fills it.
        mSettingsAdapter = new SettingsAdapter(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        //Set the adapter
        listView.setAdapter(mSettingsAdapter);
        //Populate adapter data
        populateSettingsData();
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so the checkbox rows are refreshed from the server each time the
        // screen comes back; the loading view stays up until a listener hides it.
        notificationsApiCall();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Call the API to fetch notifications on/off
     */
    public void notificationsApiCall()
    {
        this.loadingView.showLoading(getString(R.string.LOADING_FORMAT));
        String url = getResources().getString(R.string.api_notifications);
        // The fetch and notificationsUpdateApiCall use the same URL, tag, result class and
        // listeners, so both replies are handled the same way.
        final int requestTag = 1;
        Class classType = NotificationsData.class;
        ApiManager apiManager = ApiManager.getInstance();
        // ApiManager is a singleton, so parameters left over from an earlier call, such as the
        // switch values set by notificationsUpdateApiCall, are cleared before this request's
        // client id is set.
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
        apiManager.setAuthHeader(UserCredentials.getInstance().getAuthenticationToken(getContext()));
        apiManager.fetchData(onNotificationCallSuccess(), onNotificationCallFailure(), classType, url, requestTag);
    }

    /**
     * Call success listener
     * @return Response listener
     */
    private Response.Listener<NotificationsData> onNotificationCallSuccess() {
        return new Response.Listener<NotificationsData>() {
            @Override
            public void onResponse(NotificationsData response) {
                // The reply can arrive after the fragment has left the screen; it returns early
                // when Utility.isShowing reports false, and in that case the loader is not hidden.
                if (!Utility.isShowing(SettingsFragment.this))
                {
                    return;
                }
                loadingView.hideLoading();
                try
                {
                    // Stores the server state first, so later taps are compared against what the
                    // server reported.
                    smsSwitch = response.smsSwitch;
                    notificationsSwitch = response.notificationsSwitch;
                    HashMap<String, String> addData = new HashMap();
                    addData.put("label", getActivity().getString(R.string.PUSH_NOTIFICATION));
                    addData.put("value", Boolean.toString(notificationsSwitch));
                    addData.put("type", Integer.toString(SettingsAdapter.TYPE_ITEM_CHECKBOX));
                    // Positions 1 and 2 are the push and SMS checkbox rows in the order built by
                    // populateSettingsData; the new maps carry a "value", so getView now sets each
                    // checkbox from the server state.
                    mSettingsAdapter.updateRowItem(addData, 1);
                    addData = new HashMap();
                    addData.put("label", getActivity().getString(R.string.SMS_ALERTS));
                    addData.put("value", Boolean.toString(smsSwitch));
                    addData.put("type", Integer.toString(SettingsAdapter.TYPE_ITEM_CHECKBOX));
                    mSettingsAdapter.updateRowItem(addData, 2);
                    mSettingsAdapter.notifyDataSetChanged();
                    // If statusUpdated is false, the server's message appears in a snackbar, and
                    // the settings are still shown afterwards.
                    if (response.statusUpdated == false)
                    {
                        showSnackBarAlert(getView().findViewById(R.id.fragment_root_layout), response.statusUpdatedMessage, getString(R.string.BUTTON_DISMISS_ALERT), null);
                    }
                    showContents(true);
                }
                catch (NullPointerException error)
                {
                    // Reached when something read above is null, such as the response or the
                    // activity; the list is hidden and a network error is shown in its place.
                    showContents(false);
                    showNetworkError(getView().findViewById(R.id.fragment_root_layout), null, null);
                }
            }
        };
    }

    /**
     * Call failure listener
     * @return Error listener
     */
    private Response.ErrorListener onNotificationCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                Log.e(TAG, "Failed to load the initializer data");
                // The failure is logged before the showing check, so it is recorded even when the
                // fragment is no longer on screen.
                if (!Utility.isShowing(SettingsFragment.this)) { return; }
                showContents(false);
                loadingView.hideLoading();
                try
                {
                    showNetworkError(getView().findViewById(R.id.fragment_root_layout), null, null);
                }
                catch (NullPointerException error)
                {
                    Log.e(TAG, "Unable to show error alert");
                }
            }
        };
    }

    /**
     * Sets the visibility of the settings view
     * @param visible Boolean that determines the visibility
     */
    private void showContents(boolean visible)
    {
        try
        {
            // INVISIBLE keeps the layout's space while hiding it; a null getView(), for example
            // after the view is destroyed, is caught and only logged.
            getView().findViewById(R.id.fragment_root_layout).setVisibility(visible ? View.VISIBLE: View.INVISIBLE);
        }
        catch (NullPointerException error)
        {
            Log.e(TAG, "Unable to get root settings view");
        }
    }

    /**
     * Call the API to update notifications on/off
     */
    public void notificationsUpdateApiCall()
    {
        //Display Saving loader
        this.loadingView.showLoadingAsToast(getString(R.string.SAVING_TEXT), false);
        // Uses the same endpoint as the fetch and differs only in the two switch parameters; its
        // reply goes to onNotificationCallSuccess, which rewrites rows 1 and 2 from the returned
        // state.
        String url = getResources().getString(R.string.api_notifications);
        final int requestTag = 1;
        Class classType = NotificationsData.class;
        ApiManager apiManager = ApiManager.getInstance();
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
        // Both switches are always sent, encoded as "1" or "0": push on and SMS off, for example,
        // gives "1" and "0".
        apiManager.setParam(getResources().getString(R.string.key_notification_switch), this.notificationsSwitch ? "1" : "0");
        apiManager.setParam(getResources().getString(R.string.key_sms_switch), this.smsSwitch ? "1" : "0");
        apiManager.fetchData(onNotificationCallSuccess(), onNotificationCallFailure(), classType, url, requestTag);
    }

    /**
     * Fill the settings cell data
     */
    private void populateSettingsData()
    {
        // The order of these calls fixes the row positions that other methods hard-code: 0 is the
        // notifications header, 1 the push checkbox, 2 the SMS checkbox, 3 the currency header and
        // 4 the currency row read by onActivityResult.
        HashMap<String, String> rowItems = new HashMap();
        rowItems.put("label", getActivity().getString(R.string.NOTIFICATIONS));
        rowItems.put("type", Integer.toString(SettingsAdapter.TYPE_ITEM_HEADER));
        mSettingsAdapter.addRowItems(rowItems);

        rowItems = new HashMap();
        rowItems.put("label", getActivity().getString(R.string.PUSH_NOTIFICATION));
        // The checkbox rows start without a "value", so getView leaves their checked state
        // untouched until the fetch supplies one.
        rowItems.put("type", Integer.toString(SettingsAdapter.TYPE_ITEM_CHECKBOX));
        mSettingsAdapter.addRowItems(rowItems);

        rowItems = new HashMap();
        rowItems.put("label", getActivity().getString(R.string.SMS_ALERTS));
        rowItems.put("type", Integer.toString(SettingsAdapter.TYPE_ITEM_CHECKBOX));
        mSettingsAdapter.addRowItems(rowItems);

        rowItems = new HashMap();
        rowItems.put("label", getActivity().getString(R.string.CURRENCY_SETTINGS));
        rowItems.put("type", Integer.toString(SettingsAdapter.TYPE_ITEM_HEADER));
        mSettingsAdapter.addRowItems(rowItems);

        rowItems = new HashMap();
        rowItems.put("label", getActivity().getString(R.string.CURRENCY_TEXT));
        // Only this row starts with a value, the currency already stored for the user.
        rowItems.put("value", UserCredentials.getInstance().getCurrency(getContext()));
        rowItems.put("type", Integer.toString(SettingsAdapter.TYPE_ITEM_TEXTBOX));
        mSettingsAdapter.addRowItems(rowItems);
    }

    /**
     * Settings adapter class
     */
    private class SettingsAdapter extends BaseAdapter {
        /**
         * Type codes are stored as strings under "type" and also serve as ListView view types, so
         * they must stay between 0 and TYPE_MAX_COUNT - 1.
         */
        private static final int TYPE_ITEM_HEADER = 0;
        private static final int TYPE_ITEM_CHECKBOX = 1;
        private static final int TYPE_ITEM_TEXTBOX = 2;
        /**
         * Three view types; ListView uses this count to keep a separate recycled-view pool for
         * each type.
         */
        private static final int TYPE_MAX_COUNT = TYPE_ITEM_TEXTBOX + 1;

        //SETTINGS ADAPTER - instance variables
        private ArrayList<HashMap<String, String>> mData = new ArrayList<>();
        private LayoutInflater mInflater;
        /**
         * The owning fragment, attached to each inflated checkbox as its change listener.
         */
        private final SettingsFragment context;

        public SettingsAdapter(SettingsFragment settingsFragment) {
            this.context = settingsFragment;
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returns the type of view for a given position
         * @param position Position in the list view
         * @return  Type of view
         */
        @Override
        public int getItemViewType(int position) {
            // Every row map must hold a parsable "type"; a missing key makes parseInt throw
            // NumberFormatException.
            return Integer.parseInt(mData.get(position).get("type"));
        }

        @Override
        public int getCount() {
            return this.mData.size();
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return this.mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are appended, so call order decides each row's position.
         */
        public void addRowItems(HashMap<String, String> mData) {
            this.mData.add(mData);
        }

        /**
         * Replaces the map at an existing position; a position past the end makes remove throw
         * IndexOutOfBoundsException.
         */
        public void updateRowItem(HashMap<String, String> addData, int position)
        {
            this.mData.remove(position);
            this.mData.add(position, addData);
        }

        /**
         * Get view for a given position
         * @param position Position in the list view
         * @param convertView Maybe null
         * @param parent View group
         * @return The view for a given position
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            int type = getItemViewType(position);

            HeaderHolder holder;
            CheckBoxViewHolder checkBoxHolder = null;
            TextViewHolder textHolder = null;
            // A new row view is inflated for its type and its holder is kept in the view's tag; on
            // reuse the holder is read back from the tag, which works because ListView only passes
            // a convertView of the same view type.
            if (convertView == null)
            {
                switch (type) {
                    case TYPE_ITEM_HEADER:
                        holder = new HeaderHolder();
                        view = mInflater.inflate(R.layout.settings_header_row, parent, false);
                        holder.textView_header = (TextView) view.findViewById(R.id.header_label);
                        view.setTag(holder);
                        break;
                    case TYPE_ITEM_CHECKBOX:
                        holder = null;
                        checkBoxHolder = new CheckBoxViewHolder();
                        view = mInflater.inflate(R.layout.settings_checkbox_row, parent, false);
                        checkBoxHolder.titleTextView_label = (TextView) view.findViewById(R.id.settings_label_checkbox);
                        checkBoxHolder.checkBox = (CheckBox) view.findViewById(R.id.settings_checkbox);
                        // The listener is attached once, when the checkbox view is inflated, and
                        // stays on it while the view is recycled for other rows.
                        checkBoxHolder.checkBox.setOnCheckedChangeListener(context);
                        view.setTag(checkBoxHolder);
                        break;
                    case TYPE_ITEM_TEXTBOX:
                        holder = null;
                        textHolder = new TextViewHolder();
                        view = mInflater.inflate(R.layout.settings_textbox_row, parent, false);
                        textHolder.textView_label = (TextView) view.findViewById(R.id.settings_label_textbox);
                        textHolder.textView_value = (TextView) view.findViewById(R.id.settings_texbox);
                        view.setTag(textHolder);
                        break;
                    default:
                        holder = null;
                        break;
                }
            }
            else
            {
                // On reuse, exactly one holder variable is filled, according to the type, and the
                // fill code below uses whichever is non-null.
                switch (type) {
                    case TYPE_ITEM_HEADER:
                        holder = (HeaderHolder) view.getTag();
                        break;
                    case TYPE_ITEM_CHECKBOX:
                        holder = null;
                        checkBoxHolder = (CheckBoxViewHolder) view.getTag();
                        break;
                    case TYPE_ITEM_TEXTBOX:
                        holder = null;
                        textHolder = (TextViewHolder) view.getTag();
                    default:
                        holder = null;
                        break;
                }
            }

            //Fill data
            HashMap<String, String> row = getItem(position);
            String value = row.get("value");
            String label = row.get("label");
            if (checkBoxHolder != null)
            {
                checkBoxHolder.titleTextView_label.setText(label);
                // The checkbox id is set to the row position so onCheckedChanged can map the
                // checkbox back to its row; it is reset on each bind because views are recycled.
                checkBoxHolder.checkBox.setId(position);
                checkBoxHolder.checkBox.setEnabled(true);
                // Calling setChecked with the listener attached triggers onCheckedChanged;
                // updateDataForPosition sends a request only when the value differs from the
                // stored switch, so binding the server's own value does not start another update.
                if (value != null)
                {
                    // parseBoolean ignores case, so "true" and "TRUE" both give true and any other
                    // text gives false.
                    boolean checked = Boolean.parseBoolean(value.toUpperCase());
                    checkBoxHolder.checkBox.setChecked(checked);
                }
            }
            // Text rows are filled only when they have a value; the currency row gets its value
            // from populateSettingsData and onActivityResult.
            if (textHolder != null && value != null)
            {
                textHolder.textView_label.setText(label);
                textHolder.textView_value.setText(value.toUpperCase());
                view.setClickable(false);
            }
            if (holder != null)
            {
                holder.textView_header.setText(label);
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        //SETTINGS ADAPTER - class holder for row
        private class HeaderHolder {
            public TextView textView_header;
        }

        //SETTINGS ADAPTER - class holder for row
        private class TextViewHolder {
            public TextView textView_label;
            public TextView textView_value;
        }

        //SETTINGS ADAPTER - class holder for row
        private class CheckBoxViewHolder {
            public TextView titleTextView_label;
            public CheckBox checkBox;
        }
    }

    /**
     * OnItem click for the listview
     * @param parent Parent view group
     * @param view The view which holds the text view/check box
     * @param position Position of the particular cell
     * @param id ID for the cell
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A tap on the row body, rather than on the checkbox itself, is handled here.
        int type = mSettingsAdapter.getItemViewType(position);
        if (type == SettingsAdapter.TYPE_ITEM_CHECKBOX)
        {
            HashMap<String, String> row = mSettingsAdapter.getItem(position);
            String currentLabel = row.get("label");
            if (currentLabel.equals(getActivity().getString(R.string.PUSH_NOTIFICATION)))
            {
                // Passes the opposite of the stored switch: with notificationsSwitch true, the
                // call gets false. The checkbox is redrawn later, when the success listener calls
                // notifyDataSetChanged.
                updateDataForPosition(position, !this.notificationsSwitch, type);
            }
            else if (currentLabel.equals(getActivity().getString(R.string.SMS_ALERTS)))
            {
                updateDataForPosition(position, !this.smsSwitch, type);
            }
        }
        else
        {
            // For header and text rows the boolean is ignored; only the currency text row reacts,
            // by opening the currency dialog.
            updateDataForPosition(position, false, type);
        }
    }

    /**
     * Currency change result from the currency dialog
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Skips results that arrive while the fragment is not showing.
        if (!Utility.isShowing(this)) { return; }
        if (requestCode == DIALOG_FRAGMENT && resultCode == Activity.RESULT_OK && data != null)
        {
            // Position 4 is the currency row from populateSettingsData; its map is changed in
            // place, and notifyDataSetChanged then redraws it.
            HashMap<String, String> row = mSettingsAdapter.getItem(4);
            String currency = data.getStringExtra("Currency");
            row.put("value", currency);
            // Saves the chosen currency so the next populateSettingsData and the dialog's starting
            // value both use it.
            UserCredentials.getInstance().setCurrency(getContext(), currency, true);
            mSettingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * CheckBox onItemChanged listener
     * @param buttonView The checkBox button view
     * @param isChecked Boolean state of checkBox
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Relies on getView having set the checkbox id to its row position.
        int position = buttonView.getId();
        int type = mSettingsAdapter.getItemViewType(position);
        updateDataForPosition(position, isChecked, type);
    }

    /**
     * Update data for cell at a given position
     * @param position Position of cell
     * @param on State
     * @param type Adapter view type
     */
    private void updateDataForPosition(int position, boolean on, int type)
    {
        // Called from both listeners; the checkbox branch writes the new state into the row, and
        // the text branch opens the currency dialog.
        if (type == SettingsAdapter.TYPE_ITEM_CHECKBOX)
        {
            HashMap<String, String> row = mSettingsAdapter.getItem(position);
            // The row value is written before the change check, so the row matches the input even
            // when no request is sent.
            row.put("value", on ? "true" : "false");
            boolean isApiUpdateNeeded = false;
            String currentLabel = row.get("label");
            if (currentLabel.equals(getActivity().getString(R.string.PUSH_NOTIFICATION)))
            {
                // Example: SMS off and the SMS box is checked, so on is true and smsSwitch is
                // false; smsSwitch becomes true and a request sends "1" for SMS.
                if (this.notificationsSwitch != on)//If there is a change in the value
                {
                    this.notificationsSwitch = on;
                    isApiUpdateNeeded = true;
                }
            }
            else if (currentLabel.equals(getActivity().getString(R.string.SMS_ALERTS)))
            {
                if (this.smsSwitch != on)
                {
                    this.smsSwitch = on;
                    isApiUpdateNeeded = true;
                }
            }
            // At most one update request is sent per call, and it carries both switches.
            if (isApiUpdateNeeded)
            {
                notificationsUpdateApiCall();
            }
        }
        else
        {
            if (type == SettingsAdapter.TYPE_ITEM_TEXTBOX)
            {
                HashMap<String, String> row = mSettingsAdapter.getItem(position);
                String currentLabel = row.get("label");
                if (currentLabel.equals(getActivity().getString(R.string.CURRENCY_TEXT)))
                {
                    String currency = UserCredentials.getInstance().getCurrency(getContext());
                    CurrencyFragment currencyDialog = CurrencyFragment.newInstance(currency);
                    // Setting the target fragment with DIALOG_FRAGMENT routes the dialog's result
                    // back to onActivityResult.
                    currencyDialog.setTargetFragment(this, DIALOG_FRAGMENT);
                    currencyDialog.show(getFragmentManager(), "CurrencyFragment");
                }
            }
        }
    }
}
