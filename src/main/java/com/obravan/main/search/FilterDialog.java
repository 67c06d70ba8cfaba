/*
 * Shows a Filter's filterData in a list dialog with apply, cancel and reset controls. Android runs
 * onCreate on the first show(), which is where the adapter is created, so methods that use
 * filterAdapter only work after the dialog has been shown once. Adapter callbacks refresh the
 * reset control and rebind the price row in place. Tapping a show-more row asks the Filter to
 * expand that section. Apply is passed on to the listener, and cancel only dismisses.
 */
package com.obravan.main.search;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obravan.main.R;
import com.obravan.models.api.search.Amenity;
import com.obravan.models.api.search.Neighbourhood;
import com.obravan.utility.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FilterDialog extends Dialog implements AdapterView.OnItemClickListener
{
    private static String TAG = "FILTER_DIALOG";
    public interface FilterDialogListener {
        void onClickApplyFilters();
    }
    private Context context;

    private ListView        filterListView;
    private FilterDialogAdapter filterAdapter;
    private Filter filter;
    private FilterDialogListener listener;
    private TextView resetFilters;
    private boolean showSortOptions = true;
    private FilterDialog(Context context) {
        super(context);
        this.context = context;
    }

    public FilterDialog(Context context, Filter filter, FilterDialogListener listener, boolean showSortOptions) {
        super(context);
        this.context = context;
        this.filter  = filter;
        this.listener = listener;
        this.showSortOptions = showSortOptions;
        // Must come before setContentView; Android rejects window feature requests once content
        // has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.obravan.main.R.layout.filter_search_list);
    }

    @Override
    public void show() {
        // Called first because the first show() runs onCreate, which creates filterAdapter, used
        // on the next line.
        super.show();
        this.updateItemAtPosition(this.filterAdapter.slider_index);
        this.updateResetButton();

    }

    public void setFilter (Filter filter)
    {
        this.filter = filter;
        this.filterAdapter.setFilterData(filter.filterData);
        this.filterAdapter.notifyDataSetChanged();
    }
    /**
     * Sort rows are removed only when the adapter exists and the flag is false. Setting it back to
     * true does not re-add them here. Before onCreate, only the flag is stored, and onCreate
     * applies it.
     */
    public void setCurrentSortMode (boolean showSortOptions)
    {
        this.showSortOptions = showSortOptions;
        if (this.filterAdapter != null)
        {
            if (!showSortOptions)
            {
                this.filterAdapter.removeSortOptions();
            }
        }
    }
    public void setFilterData (ArrayList<Object> items)
    {
        this.filterAdapter.setFilterData(items);
        this.filterAdapter.notifyDataSetChanged();
    }
    private void updateResetButton ()
    {
        // The non-short-circuit & evaluates both null checks; neither has side effects. If either
        // value is null, the control is left unchanged.
        boolean enabled = this.resetFilters != null & filter != null;
        if (enabled)
        {
            enabled = filter.isDirty();
            this.resetFilters.setEnabled(enabled);
            this.resetFilters.setAlpha(enabled?1.0f:0.3f);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.filterListView = (ListView) findViewById(com.obravan.main.R.id.searchListView);
        this.filterListView.setOnItemClickListener(this);
        // Uses the filter given to the constructor, so that filter must be non-null by the first
        // show().
        this.filterAdapter = new FilterDialogAdapter(this.filter, this.context, new FilterDialogAdapter.FilterDialogAdapterListener() {
            @Override
            public void onFilterChanged() {
                updateResetButton();
            }

            @Override
            public void onRangeSeekBarValuesChanged(Integer minValue, Integer maxValue) {
                updateItemAtPosition(filterAdapter.slider_index);
            }
        });
        View buttonContainer = findViewById(com.obravan.main.R.id.apply_filters);
        TextView title = (TextView) findViewById(R.id.dialog_title);
        title.setText(StringUtils.toCapitalCase(this.context.getString(R.string.FILTER_BY_TEXT)));

        Button applyFiltersButton = (Button) buttonContainer.findViewById(com.obravan.main.R.id.custom_button);
        applyFiltersButton.setText(StringUtils.toCapitalCase(this.context.getText(R.string.APPLY_FILTERS_TEXT).toString()));

        final FilterDialog dialog = this;
        applyFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.listener.onClickApplyFilters();
            }
        });
        TextView cancelFiltersButton = (TextView) findViewById(R.id.cancel_filters);
        cancelFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        resetFilters = (TextView) findViewById(R.id.reset_filters);
        resetFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFilters();
            }
        });
        this.filterListView.setAdapter(filterAdapter);
        filterAdapter.notifyDataSetChanged();
        // Applies the sort-mode flag stored before the adapter existed.
        if (this.filterAdapter != null)
        {
            if (!this.showSortOptions)
            {
                this.filterAdapter.removeSortOptions();
            }
        }
    }

   /**
    * The reset runs between beginReset and endReset. The price row is rebound before endReset. The
    * reset control is refreshed last and ends up dimmed, because reset clears the dirty flag.
    */
   public void resetFilters (){
        this.filterAdapter.beginReset();
        this.filter.reset();
        this.filterAdapter.notifyDataSetChanged();
       this.updateItemAtPosition(this.filterAdapter.slider_index);
        this.filterAdapter.endReset();
        this.updateResetButton();
    }
    /*
    delegate methods for list view
    @method  onItemClick
    @description -
        this delegate method is invoked when a click occurs on any place in the list.
        if user has clicked on "show more" items we update the list items to allow extra options.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Assumes the adapter's row positions match filter.filterData. A list passed to
        // setFilterData must be that same list for taps to map correctly.
        Object object = this.filter.filterData.get(position);
        if (object instanceof HashMap){
            int viewType = Integer.parseInt((String)((HashMap) object).get("view_type"));
            if (viewType == 4){ //"should show more"
                //Loose the "Show more option".
                Object objectBefore = this.filter.filterData.get(position -1);
                if (objectBefore instanceof Neighbourhood){
                    this.filter.addMoreNeighbourHoods();
                }
                else if (objectBefore instanceof Amenity){
                    this.filter.addMoreAmenities();
                }
                this.filterAdapter.notifyDataSetChanged();
            }
        }
    }
    private void updateItemAtPosition(int position) {
        int visiblePosition = filterListView.getFirstVisiblePosition();
        // getChildAt returns null when the row is scrolled off screen, and getView then gets a
        // null convertView. When the row is visible, its existing view is rebound without
        // refreshing the whole list.
        View view = filterListView.getChildAt(position - visiblePosition);
        this.filterAdapter.getView(position, view, this.filterListView);
    }
}
