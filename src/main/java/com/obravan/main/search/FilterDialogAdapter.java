/*
 * Binds a mixed list of filter items to dialog rows and writes the user's edits back into those
 * same items. Each entry's row type comes from its Java type, or, for map entries, from their
 * "view_type" string. getView inflates a new row or reuses one, then fills it from the item. Check
 * boxes, spinners and the range seeker call back into this adapter, which updates the item in
 * filterData, sometimes marks the Filter dirty, and notifies the listener. The seeker finds its
 * map through slider_index, which getView sets, so the slider row must be bound before its changes
 * can be stored.
 */
package com.obravan.main.search;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.obravan.main.R;
import com.obravan.models.api.search.Amenity;
import com.obravan.models.api.search.Neighbourhood;
import com.obravan.models.api.search.RoomType;
import com.obravan.models.api.search.SizeType;
import com.obravan.models.api.search.SortOption;
import com.obravan.utility.Utility;
import com.obravan.views.RangeSeeker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * An adapter class (extending BaseAdapter) to show the various filters and sort options
 */
public class FilterDialogAdapter extends BaseAdapter implements
        CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Row type ids returned by getItemViewType; they must stay between 0 and item_types - 1
     * because the list view indexes its recycled-view pools by them, and map items carry them as
     * decimal strings.
     */
    public final static int view_type_header = 0;
    public final static int view_type_sort_header = 1;
    public final static int view_type_check_box = 2;
    public final static int view_type_text_box = 3;
    public final static int view_type_show_more = 4;
    public final static int view_type_slider_view = 5;
    /**
     * Reported by getViewTypeCount, so it must stay one more than the largest id above.
     */
    public final static int item_types = 6;
    /**
     * Position of the price slider row, written each time that row is bound; the seeker's change
     * listener uses it to find the map in filterData that receives the selected values.
     */
    public int slider_index;

    /**
     * Null when built with the list-only constructor; every use is null-checked, so such an
     * adapter never marks anything dirty.
     */
    private Filter filter;
    /**
     * With the first constructor this is the Filter's own list, so edits made here change
     * filter.filterData directly until setFilterData replaces the reference.
     */
    private ArrayList<Object> filterData;
    private Context context;
    protected LayoutInflater inflater;
    private FilterDialogAdapterListener filterDialogAdapterListener;
    /**
     * reset is true between beginReset and endReset, and initTime is raised when a slider row is
     * inflated; either one lets getView push the stored selected values into the seeker's thumbs,
     * otherwise the seeker keeps its own position.
     */
    private boolean showSortOptions = true, reset, initTime;
    private static String TAG = "FILTER_DLG_ADAPTER";

    public FilterDialogAdapter(Filter filter,
                               Context ctx,
                               FilterDialogAdapterListener listener) {
        this.filter = filter;
        this.filterData = filter.filterData;
        this.context = ctx;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.filterDialogAdapterListener = listener;
    }

    /**
     * Leaves filter and the listener null, so toggles and selections still update the items but
     * nothing is notified or marked dirty.
     */
    public FilterDialogAdapter(ArrayList<Object> filterData, Context c) {
        this.filterData = filterData;
        this.context = c;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Call before refreshing the list after the stored slider values were changed, and call
     * endReset afterwards, so the rebinding moves the seeker thumbs to the stored values.
     */
    public void beginReset() {
        reset = true;
    }

    public void endReset() {
        reset = false;
    }

    public interface FilterDialogAdapterListener {
        void onFilterChanged();

        void onRangeSeekBarValuesChanged(Integer minValue, Integer maxValue);
    }

    /**
     * Empties the list in place, which also empties filter.filterData when the list is shared,
     * then tells the view the data is no longer valid.
     */
    public void clearAllData() {
        this.filterData.clear();
        this.notifyDataSetInvalidated();
    }

    public ArrayList<Object> getFilterData() {
        return filterData;
    }

    /**
     * Removes every SortOption and every header string equal to the sort-by text. Matches are
     * gathered first and removed afterwards, because removing inside the for-each loop would make
     * its iterator throw ConcurrentModificationException. The view is not notified here.
     */
    public void removeSortOptions() {
        ArrayList<Object> sortOptionsRemoveList = new ArrayList<Object>();
        for (Object object : this.filterData) {
            if (object instanceof SortOption) {
                sortOptionsRemoveList.add(object);
            } else if ((object instanceof String)
                    &&
                    (((String) object).compareTo(
                            context.getString(R.string.SORT_BY_TEXT))
                            ==
                            0)) {
                sortOptionsRemoveList.add(object);
            }
        }
        if (sortOptionsRemoveList.size() > 0) {
            this.filterData.removeAll(sortOptionsRemoveList);
        }
    }

    /**
     * An empty list invalidates the view; any other list, even the same one, triggers a normal
     * refresh.
     */
    public void setFilterData(ArrayList<Object> filterData) {
        this.filterData = filterData;
        if (this.filterData.size() == 0) {
            this.notifyDataSetInvalidated();
        } else {
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Strings are headers, maps declare their own type, SizeType gets a spinner row and
        // SortOption the sort row; anything else, such as Neighbourhood, RoomType or Amenity,
        // becomes a check box. A map must hold a numeric "view_type" string or Integer.parseInt
        // throws; for example, {"view_type": "5"} yields the slider row.
        Object item = this.filterData.get(position);
        if (item instanceof String) {
            return view_type_header;
        } else if (item instanceof HashMap) {
            String type_idstr = (String) ((HashMap) item).get("view_type");
            int type_id = Integer.parseInt(type_idstr);
            return type_id;
        } else if (item instanceof SizeType) {
            return view_type_text_box;
        } else if (item instanceof SortOption) {
            return view_type_sort_header;
        }
        return view_type_check_box;
    }

    @Override
    public int getViewTypeCount() {
        return FilterDialogAdapter.item_types;
    }

    @Override
    public int getCount() {
        return this.filterData.size();
    }

    @Override
    public Object getItem(int position) {
        return this.filterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids change whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // For the known types at most one holder variable ends up non-null, and the binding part
        // below fills that one; the list view offers a convertView only of the same view type, so
        // the tag casts match.
        View listRowView = convertView;
        TextBoxViewHolder textBox = null;
        CheckBoxViewHolder chkBox = null;
        HeaderViewHolder hdrBox = null;
        ShowMoreViewHolder showMoreHolder = null;
        SliderViewHolder sliderHolder = null;
        final Object filterObject = this.filterData.get(position);
        int view_type_id = getItemViewType(position);
        // Listeners and the sort spinner's options and id are set up when a row is inflated; a
        // size row's spinner options and id, and the per-item values, are bound further down.
        if (convertView == null) {
            switch (view_type_id) {
                case view_type_header:
                    listRowView = inflater.inflate(R.layout.filter_header_row, parent, false);
                    hdrBox = new HeaderViewHolder();
                    listRowView.setTag(hdrBox);
                    hdrBox.textView = (TextView) listRowView.findViewById(R.id.header_label);
                    break;

                case view_type_check_box:
                    listRowView = inflater.inflate(R.layout.filter_checkbox_row, parent, false);
                    chkBox = new CheckBoxViewHolder();
                    listRowView.setTag(chkBox);
                    chkBox.valueTextView = (TextView) listRowView.findViewById(R.id.label_value);
                    chkBox.checkBox = (CheckBox) listRowView.findViewById(R.id.checkbox);
                    // Set the on checked change listener for the checkbox
                    chkBox.checkBox.setOnCheckedChangeListener(this);
                    break;

                case view_type_text_box:
                    listRowView = inflater.inflate(R.layout.filter_text_box_row, parent, false);
                    textBox = new TextBoxViewHolder();
                    listRowView.setTag(textBox);
                    textBox.titleTextView = (TextView) listRowView.findViewById(R.id.label_title);
                    textBox.valueSpinner = (Spinner) listRowView.findViewById(R.id.spinner_filter);
                    // Make the spinner clickable and listen for selections
                    textBox.valueSpinner.setClickable(true);
                    textBox.valueSpinner.setOnItemSelectedListener(this);
                    break;

                case view_type_sort_header:
                    listRowView = inflater.inflate(R.layout.filter_text_box_sort, parent, false);
                    textBox = new TextBoxViewHolder();
                    listRowView.setTag(textBox);
                    textBox.titleTextView = (TextView) listRowView.findViewById(R.id.label_title);
                    textBox.valueSpinner = (Spinner) listRowView.findViewById(R.id.spinner_filter);
                    // Set the sort spinner options
                    SortOption sortOpts = (SortOption) filterObject;
                    String[] sortDisplayValues = sortOpts.display_values;
                    ArrayList<String> sortOptsList = new ArrayList<String>(Arrays.asList(sortDisplayValues));
                    ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(this.context,
                            R.layout.spinner_row_filter,
                            android.R.id.text1, sortOptsList);
                    sortAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    textBox.valueSpinner.setAdapter(sortAdapter);
                    // Make the spinner clickable and listen for selections
                    textBox.valueSpinner.setClickable(true);
                    textBox.valueSpinner.setOnItemSelectedListener(this);
                    textBox.valueSpinner.setSelection(sortOpts.selectedPosition);
                    // onItemSelected recognises the sort spinner by this id.
                    textBox.valueSpinner.setId(R.id.SORT_SPINNER_ID);
                    break;

                case view_type_show_more:
                    listRowView = inflater.inflate(R.layout.show_more_row, parent, false);
                    showMoreHolder = new ShowMoreViewHolder();
                    listRowView.setTag(showMoreHolder);
                    showMoreHolder.textView = (TextView) listRowView.findViewById(R.id.label_title);
                    break;
                case view_type_slider_view:
                    // Lets the next slider binding move this new seeker's thumbs to the stored
                    // selection.
                    initTime = true;
                    listRowView = inflater.inflate(R.layout.filter_slider_row, parent, false);
                    sliderHolder = new SliderViewHolder();
                    listRowView.setTag(sliderHolder);
                    sliderHolder.minTextView = (TextView) listRowView.findViewById(R.id.start_range);
                    sliderHolder.maxTextView = (TextView) listRowView.findViewById(R.id.end_range);

                    HashMap<String, String> priceRangeData = (HashMap) filterObject;
                    String minValueStr = priceRangeData.get("min_value");
                    String maxValueStr = priceRangeData.get("max_value");

                    // create the RangeSeeker
                    RangeSeeker<Integer> rangeSeeker = new RangeSeeker<Integer>(Integer.parseInt(minValueStr), Integer.parseInt(maxValueStr), this.context);

                    // add OnRangeSeekBarChangeListener
                    rangeSeeker.setOnRangeSeekBarChangeListener(new RangeSeeker.OnRangeSeekBarChangeListener<Integer>() {
                        @Override
                        public void onRangeSeekBarValuesChanged(RangeSeeker<?> bar, Integer minValue, Integer maxValue) {
                            // Without a listener the new range is neither stored in the map nor
                            // reported.
                            if (filterDialogAdapterListener != null) {
                                // handle changed range values
                                Log.v(TAG, "OnRangeChangeListener - UserCredentials selected new range values: MIN= " + minValue + ", MAX=" + maxValue);
                                ArrayList<Object> filterData = getFilterData();
                                // Writes the new range as strings into the map at slider_index,
                                // then reports it, marks the filter dirty and asks for a refresh,
                                // in that order.
                                HashMap<String, String> rangeFilterData = (HashMap<String, String>) filterData.get(slider_index);
                                String minV = Integer.toString(minValue);
                                String maxV = Integer.toString(maxValue);
                                rangeFilterData.put("min_selected_value", String.valueOf(minV));
                                rangeFilterData.put("max_selected_value", String.valueOf(maxV));

                                filterDialogAdapterListener.onRangeSeekBarValuesChanged(minValue, maxValue);
                                if (filter != null) {
                                    filter.setDirty();
                                }
                                filterDialogAdapterListener.onFilterChanged();
                            }
                        }
                    });

                    // notify the listener while a thumb is being dragged
                    rangeSeeker.setNotifyWhileDragging(true);

                    // add RangeSeekBar to pre-defined layout
                    ViewGroup layoutParent = (ViewGroup) listRowView.findViewById(R.id.range_seeker);
                    layoutParent.addView(rangeSeeker);

                    sliderHolder.rangeSeeker = rangeSeeker;

                default:
                    break;
            }
        } else {
            switch (view_type_id) {
                case view_type_header:
                    hdrBox = (HeaderViewHolder) (listRowView.getTag());
                    break;

                case view_type_check_box:
                    chkBox = (CheckBoxViewHolder) listRowView.getTag();
                    break;

                case view_type_text_box:
                    textBox = (TextBoxViewHolder) listRowView.getTag();
                    break;

                case view_type_sort_header:
                    textBox = (TextBoxViewHolder) listRowView.getTag();
                    break;

                case view_type_show_more:
                    showMoreHolder = (ShowMoreViewHolder) listRowView.getTag();
                    break;

                case view_type_slider_view:
                    sliderHolder = (SliderViewHolder) listRowView.getTag();
                default:
                    break;
            }
        }
        if (hdrBox != null) {
            String headerText = (String) (filterObject);
            hdrBox.textView.setText(headerText);
        } else if (chkBox != null) {
            String checkBoxText = "";
            boolean isChecked = false;
            if (filterObject instanceof Neighbourhood) {
                checkBoxText = ((Neighbourhood) filterObject).name;
                isChecked = ((Neighbourhood) filterObject).isSelected;
            } else if (filterObject instanceof RoomType) {
                checkBoxText = ((RoomType) filterObject).name;
                isChecked = ((RoomType) filterObject).isSelected;
            } else if (filterObject instanceof Amenity) {
                checkBoxText = ((Amenity) filterObject).name;
                isChecked = ((Amenity) filterObject).isSelected;
            }
            // The check box id carries the row position for onCheckedChanged. It is set before
            // setChecked because the listener is already attached: if setChecked fires on a
            // recycled box, the callback resolves this position and writes back the value just
            // read from the same item.
            chkBox.checkBox.setId(position);
            chkBox.checkBox.setText(checkBoxText);
            // Every check box row shows the same fixed count text.
            chkBox.valueTextView.setText("500+");
            chkBox.checkBox.setChecked(isChecked);
        } else if (textBox != null) {
            SizeType sizeType;
            SortOption sortOpts;
            if (filterObject instanceof SizeType) {
                sizeType = (SizeType) filterObject;
                textBox.titleTextView.setText(sizeType.name);
                // The view id tells onItemSelected which SizeType to update. A name matching
                // none of the three strings keeps the row's id, so selections on that
                // spinner update no SizeType.
                String roomSizeTypeName = sizeType.name;
                if (roomSizeTypeName.equals(context.getString(R.string.BEDROOMS_AMN))) {
                    textBox.valueSpinner.setId(R.id.BEDROOM_SPINNER_ID);
                } else if (roomSizeTypeName.equals(context.getString(R.string.BATHROOMS_AMN))) {
                    textBox.valueSpinner.setId(R.id.BATHROOM_SPINNER_ID);
                } else if (roomSizeTypeName.equals(context.getString(R.string.BEDS_AMN))) {
                    textBox.valueSpinner.setId(R.id.BEDS_SPINNER_ID);
                }
                // Set the room size spinner options
                ArrayList<String> sizeTypesList = new ArrayList<String>(Arrays.asList(sizeType.display_values));
                ArrayAdapter<String> roomSizeAdapter = new ArrayAdapter<String>(this.context,
                        R.layout.spinner_row_filter,
                        android.R.id.text1, sizeTypesList);
                roomSizeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                textBox.valueSpinner.setAdapter(roomSizeAdapter);
                // Restoring selectedPosition makes the spinner reflect earlier choices after
                // scrolling or a refresh.
                textBox.valueSpinner.setSelection(sizeType.selectedPosition);
            } else if (filterObject instanceof SortOption) {
                sortOpts = (SortOption) filterObject;
                textBox.titleTextView.setText(sortOpts.name);
                textBox.valueSpinner.setSelection(sortOpts.selectedPosition);
            }
        } else if (showMoreHolder != null) {
            HashMap<String, String> item = (HashMap) filterObject;
            showMoreHolder.textView.setText(item.get("title"));
        } else if (sliderHolder != null) {
            // Recorded here so the seeker listener, created at inflation, writes to the map at
            // this row's position.
            slider_index = position;
            HashMap<String, String> item = (HashMap) filterObject;
            String currency = item.get("currency");
            String minSelectedValue = item.get("min_selected_value");
            String maxSelectedValue = item.get("max_selected_value");
            String maxValue = item.get("max_value");

            try {
                String minStr = Utility.getNumberFormatted(Long.valueOf(minSelectedValue));
                sliderHolder.minTextView.setText(String.format(Locale.getDefault(), "%s %s", currency, minStr));

                String selectedValue = Utility.getNumberFormatted(Long.valueOf(maxSelectedValue));
                // A trailing "+" marks a selected maximum equal to the slider's upper bound: with
                // max_value "5000" and max_selected_value "5000" the label is the currency, a
                // space, the formatted 5000 and "+"; with "4000" selected no "+" is added.
                if (Integer.parseInt(maxValue) == Integer.parseInt(maxSelectedValue)) {
                    sliderHolder.maxTextView.setText(currency + " " + selectedValue + "+");
                } else {
                    sliderHolder.maxTextView.setText(currency + " " + selectedValue);
                }

                // Thumbs are moved only right after inflation or during a reset; initTime is
                // cleared so later bindings leave the seeker where it is.
                if (initTime || reset) {
                    initTime = false;
                    int minS = Integer.parseInt(minSelectedValue);
                    int maxS = Integer.parseInt(maxSelectedValue);
                    sliderHolder.rangeSeeker.setSelectedMinValue(new Integer(minS));
                    sliderHolder.rangeSeeker.setSelectedMaxValue(new Integer(maxS));
                }
            } catch (NumberFormatException e) {
                Log.d("SearchFilter", "Unable to format price filter: " + e.getMessage());
            }
        }
        return listRowView;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The row position comes from the id that getView set on the box.
        int position = compoundButton.getId();
        Object filterObject = this.filterData.get(position);
        if (filterObject instanceof Neighbourhood) {
            ((Neighbourhood) filterObject).isSelected = isChecked;
        } else if (filterObject instanceof RoomType) {
            ((RoomType) filterObject).isSelected = isChecked;
        } else if (filterObject instanceof Amenity) {
            ((Amenity) filterObject).isSelected = isChecked;
        }
        // Only checking marks the filter dirty; unchecking updates the item and notifies the
        // listener but leaves the dirty state as it was.
        if (isChecked && filter != null) {
            filter.setDirty();
        }
        if (this.filterDialogAdapterListener != null) {
            filterDialogAdapterListener.onFilterChanged();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
        Log.v("onItemSelected", "position-" + position);
        int spinnerId = spinner.getId();
        // The spinner id picks the target: the sort id updates SortOption entries, the three size
        // ids update the SizeType with the matching name, and any other id updates nothing but
        // still notifies the listener.
        if (spinnerId == R.id.SORT_SPINNER_ID) {
            Log.v("onItemSelected", "SORT_SPINNER_ID-" + spinnerId);
            String sortKey = context.getString(R.string.SORT_BY_TEXT);
            updateSortOptionType(sortKey, position);
        } else {
            if (spinnerId == R.id.BATHROOM_SPINNER_ID) {
                Log.v("onItemSelected", "BATHROOM_SPINNER_ID-" + spinnerId);
                String sizeKey = context.getString(R.string.BATHROOMS_AMN);
                updateRoomSizeType(sizeKey, position);
            } else if (spinnerId == R.id.BEDROOM_SPINNER_ID) {
                Log.v("onItemSelected", "BEDROOM_SPINNER_ID-" + spinnerId);
                String sizeKey = context.getString(R.string.BEDROOMS_AMN);
                updateRoomSizeType(sizeKey, position);
            } else if (spinnerId == R.id.BEDS_SPINNER_ID) {
                Log.v("onItemSelected", "BEDS_SPINNER_ID-" + spinnerId);
                String sizeKey = context.getString(R.string.BEDS_AMN);
                updateRoomSizeType(sizeKey, position);
            }
            // For size spinners, index 0 does not mark the filter dirty and any other index does;
            // the sort spinner never marks it.
            if (position != 0 && filter != null) {
                filter.setDirty();
            }
        }
        if (this.filterDialogAdapterListener != null) {
            filterDialogAdapterListener.onFilterChanged();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> spinner) {
        //intentionally left blank
    }

    /**
     * Stops at the first SizeType whose name equals the key, so a later entry with the same name
     * keeps its old selection.
     */
    private void updateRoomSizeType(String roomSizeTypeKey, int selectedIndex) {
        Iterator iter = this.filterData.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof SizeType) {
                SizeType roomSizeType = (SizeType) obj;
                if (roomSizeType.name.equals(roomSizeTypeKey)) {
                    roomSizeType.selectedPosition = selectedIndex;
                    break;
                }
            }
        }
    }

    /**
     * Gives the index to each SortOption in the list; the key is never compared, so several sort
     * rows would all share one selection.
     */
    private void updateSortOptionType(String sortOptionTypeKey, int selectedIndex) {
        Iterator iter = this.filterData.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof SortOption) {
                SortOption sortOptionType = (SortOption) obj;
                sortOptionType.selectedPosition = selectedIndex;
            }
        }
    }

    /**
     * Holders are kept in each row's tag so getView can rebind a recycled row without looking up
     * its views again.
     */
    public static class CheckBoxViewHolder {
        public TextView valueTextView;
        public CheckBox checkBox;
    }

    public static class TextBoxViewHolder {
        public TextView titleTextView;
        public Spinner valueSpinner;
    }

    public static class HeaderViewHolder {
        public TextView textView;
    }

    public static class ShowMoreViewHolder {
        public TextView textView;
    }

    public static class SliderViewHolder {
        public TextView minTextView;
        public TextView maxTextView;
        /**
         * Kept so a later binding can move the thumbs of the seeker added to this row.
         */
        public RangeSeeker rangeSeeker;
    }
}
