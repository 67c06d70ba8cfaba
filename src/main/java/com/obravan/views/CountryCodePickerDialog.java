/*
 * A title-less dialog listing countries from rows of strings, where entry 0 is the name and entry
 * 1 is the code. A search view filters the rows by a substring of either field. The adapter keeps
 * its own full copy; its filter builds the matching subset, and publishResults refills the
 * adapter's items with it. Tapping a row passes the code and name to the listener, then closes the
 * dialog. show resets the search and the checked rows on every opening.
 */
package com.obravan.views;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;

import com.obravan.main.R;

import java.util.ArrayList;

public class CountryCodePickerDialog extends Dialog {

    //
    // Interfaces
    //


    public interface OnCountryCodeSelectedListener {
        /**
         * The arguments come code first, then name, which is the reverse of the row order.
         */
        public void onCountryCodeSelected(String countryCodeString, String countryName);
    }

    //
    // Instance Variables
    //

    private CountryCodeAdapter countryCodeAdapter;
    private ListView countryCodeListView;
    private SearchView countryCodeSearchView;

    /**
     * May stay null; a tap then only closes the dialog.
     */
    private OnCountryCodeSelectedListener countryCodeSelectionListener;

    //
    // Constructor
    //

    public CountryCodePickerDialog(Context context, ArrayList<ArrayList<String>> countryCodes) {
        super(context);

        // Must come before setContentView, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.country_code_dialog);

        this.countryCodeAdapter = new CountryCodeAdapter(context, countryCodes);
        countryCodeListView = (ListView) findViewById(R.id.country_code_list);
        countryCodeListView.setAdapter(countryCodeAdapter);
        countryCodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem reads the adapter's current filtered items, so the position matches the
                // row the user sees.
                ArrayList<String> countryCode = countryCodeAdapter.getItem(position);
                String countryName = countryCode.get(0);
                String countryCodeString = countryCode.get(1);
                if (countryCodeSelectionListener != null) {
                    countryCodeSelectionListener.onCountryCodeSelected(countryCodeString, countryName);
                }
                dismiss();
            }
        });

        countryCodeSearchView = (SearchView) findViewById(R.id.country_code_search);
        // Iconified by default, but opened straight away so the search field is ready when the
        // dialog appears.
        countryCodeSearchView.setIconifiedByDefault(true);
        countryCodeSearchView.setIconified(false);

        countryCodeSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clearing the query runs onQueryTextChange with an empty string, which brings
                // back the full list. Returning true stops the search view from collapsing.
                countryCodeSearchView.setQuery("", false);
                return true;
            }
        });

        countryCodeSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                // ArrayAdapter filtering runs performFiltering on a worker thread and
                // publishResults on the UI thread.
                countryCodeAdapter.getFilter().filter(newText);
                return true;
            }
            // Submitting does nothing; the list already follows each keystroke.
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });
    }

    //
    // Public

    @Override
    public void show() {
        // Clearing here refilters back to the full list, so a search from an earlier opening does
        // not carry over.
        countryCodeSearchView.setQuery("", false);
        countryCodeListView.clearChoices();
        super.show();
    }

    public void setCountryCodeSelectionListener(OnCountryCodeSelectedListener countryCodeSelectionListener) {
        this.countryCodeSelectionListener = countryCodeSelectionListener;
    }

    //
    // Private
    //

    private class CountryCodeAdapter extends ArrayAdapter<ArrayList<String>> {

        private class CountryCodeFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // For example, "  Fr " becomes "fr", which matches "France" and any code
                // containing "fr". Lowercasing uses the default locale.
                CharSequence filteredQuery = charSequence.toString().trim().toLowerCase();
                FilterResults results = new FilterResults();

                // An empty or blank query returns the full private list.
                if (filteredQuery != null && filteredQuery.toString().length() > 0) {
                    ArrayList<ArrayList<String>> filteredArray = new ArrayList<>();
                    int size = countryCodes.size();
                    for (int i = 0; i < size; ++i) {
                        ArrayList<String> countryCode = countryCodes.get(i);
                        String countryName = countryCode.get(0);
                        String countryCodeString = countryCode.get(1);

                        if (countryName.toLowerCase().contains(filteredQuery) || countryCodeString.toLowerCase().contains(filteredQuery)) {
                            filteredArray.add(countryCode);
                        }
                    }

                    results.count = filteredArray.size();
                    results.values = filteredArray;
                } else {
                    synchronized (this){
                        results.values = countryCodes;
                        results.count = countryCodes.size();
                    }
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // filteredCountryCodes is replaced, and the adapter's items are rebuilt from it,
                // so getView and getItem read matching lists.
                filteredCountryCodes = (ArrayList<ArrayList<String>>) filterResults.values;
                notifyDataSetChanged();

                // With the adapter's default notify-on-change, clear and each add also notify the
                // list.
                clear();
                int size = filteredCountryCodes.size();
                for (int i=0;i<size;i++) {
                    add(filteredCountryCodes.get(i));
                }

                notifyDataSetInvalidated();
            }
        }

        /**
         * Stored but not read by the shown code; inflating uses the inflater field.
         */
        private Context context;
        protected LayoutInflater inflater;

        private Filter filter;

        private ArrayList<ArrayList<String>> countryCodes;
        private ArrayList<ArrayList<String>> filteredCountryCodes;

        /**
         * Two separate copies start out equal. countryCodes is the source for every filter, and
         * filteredCountryCodes is what getView reads.
         */
        public CountryCodeAdapter(Context context, ArrayList<ArrayList<String>> countryCodes) {
            super(context, R.layout.country_code_row, countryCodes);

            this.context = context;

            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.countryCodes = new ArrayList<ArrayList<String>>();
            this.countryCodes.addAll(countryCodes);

            filteredCountryCodes = new ArrayList<ArrayList<String>>();
            filteredCountryCodes.addAll(countryCodes);
        }

        @Override
        public Filter getFilter() {
            if (filter == null){
                filter = new CountryCodeFilter();
            }
            return filter;
        }

        /**
         * Reuses convertView when the list offers one and inflates a new row only otherwise.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            if (convertView == null) {
                // Inflated with no parent, so the row's root layout parameters are not applied.
                view = inflater.inflate(R.layout.country_code_row, null);
            } else {
                view = convertView;
            }

            ArrayList<String> countryCode = filteredCountryCodes.get(position);
            CheckedTextView countryCodeCheckedTextView = (CheckedTextView)view.findViewById(R.id.country_code);
            // Only the country name is shown; the code appears only in the listener callback.
            countryCodeCheckedTextView.setText(countryCode.get(0));

            return view;
        }
    }
}
