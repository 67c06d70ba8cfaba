/*
 * Shows a dialog that lists the available currencies as radio-button rows, marks the user's
 * current one, and saves a new choice with a POST request. A row click and a radio-button check
 * both lead to updateAdaptor. updateAdaptor ignores the current and the previously selected
 * currency, then rebinds the old and new rows and sends the request, with isUpdating blocking
 * further selections until a response arrives. On success the dialog closes, the chosen name is
 * put on the activity's intent, and that intent is handed to the target fragment's
 * onActivityResult. On failure the previous currency is restored and a network error is shown.
 */
package com.obravan.main.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obravan.analytics.Analytics;
import com.obravan.main.R;
import com.obravan.models.SetCurrencyData;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.InitData;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class CurrencyFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {

    /**
     * Pairs a currency key (name) with its description, both taken from the map returned by
     * InitData.getCurrencies.
     */
    private class Currency {
        public String name;
        public String description;
    }

    /**
     * Each row's radio button is given its row position as its id, which lets onCheckedChanged map
     * a button back to its currency. Binding the row that matches the fragment's current currency
     * also records that row as currentPosition.
     */
    public class CurrencyAdapter extends BaseAdapter {

        private class CheckBoxViewHolder {
            public TextView currencyShort;
            public TextView currencyLong;
            public RadioButton radioButton;
        }

        ArrayList<Currency> mCurrency = new ArrayList<Currency>();

        /**
         * Reads getActivity() when the adapter is built, so the adapter must be created while the
         * fragment is attached, as it is in onCreateView.
         */
        private LayoutInflater mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        private final CurrencyFragment context;
        private final String currentCurrency;

        public CurrencyAdapter(CurrencyFragment context, ArrayList<Currency> products, String currentCurrency) {
            super();
            this.mCurrency = products;
            this.context = context;
            this.currentCurrency = currentCurrency;
        }

        @Override
        public int getCount() {
            return mCurrency.size();
        }

        @Override
        public Currency getItem(int location)
        {
            return mCurrency.get(location);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckBoxViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.currency_row, parent, false);
                // well set up the ViewHolder
                holder = new CheckBoxViewHolder();
                holder.currencyShort = (TextView) convertView.findViewById(R.id.currency_short);
                holder.currencyLong = (TextView) convertView.findViewById(R.id.currency_long);
                holder.radioButton = (RadioButton)convertView.findViewById(R.id.currency_radio);
                // The fragment itself receives check changes from every row.
                holder.radioButton.setOnCheckedChangeListener(context);

                convertView.setTag(holder);
            }
            else {
                holder = (CheckBoxViewHolder)convertView.getTag();
            }
            Currency currency = mCurrency.get(position);
            // Recycled views get a new id on every bind. setChecked below can fire
            // onCheckedChanged: a true call reaches updateAdaptor, which returns early because the
            // name equals currentCurrency, and a false call is ignored.
            holder.radioButton.setId(position);
            holder.currencyShort.setText(currency.name);
            holder.currencyLong.setText(StringUtils.toCapitalCase(currency.description, true));
            // Compares with the fragment's currentCurrency, which changes on selection, so
            // rebinding moves the check mark to the new choice.
            if (currency.name.equalsIgnoreCase(CurrencyFragment.this.currentCurrency)) {
                currentPosition = position;
                holder.radioButton.setChecked(true);
            }
            else {
                holder.radioButton.setChecked(false);
            }

            return convertView;
        }

    }//class CurrencyAdapter


    private CurrencyAdapter currencyAdapter;
    private ListView listView;
    private String currentCurrency;
    private int currentPosition;
    private LoadingView loadingView;
    private boolean isUpdating;
    private Currency selectedCurrency;
    /**
     * Currency in effect before the last change; restored if the save request fails.
     */
    private String prevSelectedCurrency;

    /**
     * The current currency is also kept in the arguments so it survives recreation.
     * prevSelectedCurrency starts equal to the current currency.
     */
    public static CurrencyFragment newInstance(String currentCurrency) {

        CurrencyFragment currencyFragment = new CurrencyFragment();
        currencyFragment.currentCurrency = currentCurrency;
        currencyFragment.prevSelectedCurrency = currentCurrency;
        Bundle args = new Bundle();
        args.putString("currentCurrency", currentCurrency);
        currencyFragment.setArguments(args);
        return currencyFragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields set by newInstance are lost when the system recreates the fragment, so they are
        // reloaded from the arguments. A value already present is kept.
        if (currentCurrency == null && getArguments() != null) {
            currentCurrency = getArguments().getString("currentCurrency");
            prevSelectedCurrency = currentCurrency;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.currency_fragment, container, false);
        listView = (ListView)rootView.findViewById(R.id.searchListView);
        Map<String, String> currencies = InitData.getCurrencies(getActivity());
        Collection<String> currValues = currencies.values();
        Collection<String> currKeys = currencies.keySet();
        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackScreen(getActivity(), Analytics.ScreenType.CURRENCY);
        }
        loadingView = (LoadingView)rootView.findViewById(R.id.loadingView);
        ArrayList<Currency> productList = new ArrayList<>();
        // Both iterators come from the same unmodified map, so keys and values line up pair by
        // pair; the loop stops at the shorter one.
        for (Iterator<String> iter = currValues.iterator(), iter2 = currKeys.iterator();
                iter.hasNext() && iter2.hasNext(); ) {
            Currency currency = new Currency();
            currency.name = iter2.next();
            currency.description = iter.next();
            productList.add(currency);
        }

        currencyAdapter = new CurrencyAdapter(this, productList, currentCurrency);
        listView.setAdapter(currencyAdapter);
        listView.setOnItemClickListener(this);

        listView.setDividerHeight(0);
        listView.setDivider(null);

        TextView label = (TextView) rootView.findViewById(R.id.header_label);
        label.setText(StringUtils.toCapitalCase(getString(R.string.CURRENCY_SETTINGS)));

        // Window features must be requested before the dialog's content view is set, which
        // DialogFragment does after onCreateView returns.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        updateAdaptor(position, true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The id holds the row position set in CurrencyAdapter.getView.
        int id = buttonView.getId();
        updateAdaptor(id, isChecked);

    }

    /**
     * For example, with current and previous both EUR and USD picked at row 3: previous becomes
     * EUR and current becomes USD. The old currentPosition row is rebound (unchecked) and row 3 is
     * rebound (checked), which fires onCheckedChanged, but that call returns early. The request is
     * then sent. The analytics event is recorded even for selections that return early.
     */
    private void updateAdaptor(int id, boolean isChecked) {

        if (isChecked && !isUpdating) {
            Analytics analytics = Analytics.getInstance();
            if (analytics != null) {
                analytics.trackUpdateCurrencyEvent(getActivity());
            }
            selectedCurrency = currencyAdapter.getItem(id);
            if (selectedCurrency.name.equalsIgnoreCase(currentCurrency) ||
                selectedCurrency.name.equalsIgnoreCase(prevSelectedCurrency)) {
                return;
            }
            isUpdating = true;
            prevSelectedCurrency = currentCurrency;
            currentCurrency = selectedCurrency.name;
            updateItemAtPosition(currentPosition);
            currentPosition = id;
            updateItemAtPosition(currentPosition);
            //call the API
            setCurrencyApiCall(selectedCurrency.name);
        }
    }

    /**
     * Passes the on-screen child for the position into getView so that the row is rebound in
     * place. For an off-screen row getChildAt returns null and getView builds a detached view that
     * is discarded; that row refreshes when it scrolls into view.
     */
    private void updateItemAtPosition(int position) {
        int visiblePosition = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(position - visiblePosition);
        currencyAdapter.getView(position, view, listView);
    }

    private void setCurrencyApiCall(String currency) {

        loadingView.showLoadingAsToast(getString(R.string.SAVING_TEXT), false);
        ApiManager apiManager = ApiManager.getInstance();
        String url = getResources().getString(R.string.api_set_currency);
        // ApiManager is a shared instance, so its parameters are cleared first; otherwise values
        // from an earlier request would be sent with this one.
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
        apiManager.setParam(getResources().getString(R.string.key_email_id), UserCredentials.getInstance().getUserId(getContext()));
        apiManager.setParam(getResources().getString(R.string.key_currency), currency);

        apiManager.fetchData(onUpdateCurrencyCallSuccess(), onUpdateCurrencyCallFailure(), SetCurrencyData.class, url, Request.Method.POST);

    }

    private Response.Listener<SetCurrencyData> onUpdateCurrencyCallSuccess() {
        return new Response.Listener<SetCurrencyData>() {
            @Override
            public void onResponse(SetCurrencyData response) {
                // The response is dropped when Utility.isShowing is false for this fragment,
                // because the handler uses views, the dialog and the activity.
                if (!Utility.isShowing(CurrencyFragment.this)) return;
                isUpdating = false;
                loadingView.hideLoading();
                getDialog().dismiss();
                getActivity().getIntent().putExtra("Currency", selectedCurrency.name);
                // getTargetFragment is dereferenced without a check, so callers must set a target
                // fragment before showing this dialog.
                Fragment targetFragment = getTargetFragment();
                targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
            }
        };
    }

    private Response.ErrorListener onUpdateCurrencyCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!Utility.isShowing(CurrencyFragment.this)) return;
                isUpdating = false;
                // Restoring currentCurrency and notifying the adapter moves the check mark back to
                // the previous row.
                currentCurrency = prevSelectedCurrency;
                currencyAdapter.notifyDataSetChanged();
                loadingView.hideLoading();
                Utility.showNetworkErrorMessage(getActivity());
                Log.e("Init", "Failed to load the initializer data");
            }
        };
    }

    /**
     * The fragment's own dismiss does nothing; the dialog is closed by getDialog().dismiss() in
     * the success handler.
     */
    @Override
    public void dismiss() {
    }

}
