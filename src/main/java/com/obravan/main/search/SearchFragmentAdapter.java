/*
 * Feeds a RecyclerView from one mixed list in which plain strings, SavedRecentSearch objects,
 * HashMap<String,String> location entries and header titles sit side by side, with header rows
 * marked by their index in sectionHeaderSet. Callers fill the list through the add methods and
 * empty it with invalidateData. getItemViewType picks one of four row types from the header set
 * and each item's runtime type. onCreateViewHolder inflates a layout for that type and attaches
 * click handlers that report a position to the RecyclerViewItemClickListener, and onBindViewHolder
 * fills the row views from the item at that position.
 */
package com.obravan.main.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obravan.main.R;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.models.api.search.SavedRecentSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class SearchFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; there any
     * code other than 0, 1 or 2 falls to the location layout.
     */
    public static final int TYPE_ITEM_POPULAR = 0;
    public static final int TYPE_ITEM_SAVED = 1;
    public static final int TYPE_ITEM_HEADER = 2;
    public static final int TYPE_ITEM_LOCATION = 3;

	/**
	 * Passed to SavedRecentSearch when building the date and composite text of saved rows.
	 */
	private Context 		context;
	/**
	 * May be null; every click handler checks it before reporting a click.
	 */
	private RecyclerViewItemClickListener listener;

	/**
	 * Items in display order; each element's runtime type decides its row type, except at indices
	 * stored in sectionHeaderSet.
	 */
	private ArrayList<Object>   data = new ArrayList<Object>();
    /**
     * Indices into data that render as headers; filled only by addHeaderItem and cleared together
     * with data so the two stay aligned.
     */
    private TreeSet<Integer>    sectionHeaderSet = new TreeSet<>();

    // ------------------------------------------------------------------------------
    private class PopularSearchViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public PopularSearchViewHolder(View rowView) {
            super(rowView);
            this.titleView = (TextView) rowView.findViewById(R.id.textView);
        }

    }

    // ------------------------------------------------------------------------------
    private class SavedViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public TextView dateTextView;
        public TextView compositeTextView;

        public SavedViewHolder(View rowView) {
            super(rowView);
            titleTextView = (TextView) rowView.findViewById(R.id.saveTextViewTitle);
            dateTextView = (TextView) rowView.findViewById(R.id.saveTextViewDates);
            compositeTextView = (TextView) rowView.findViewById(R.id.saveTextViewComposite);
        }
    }

    // ------------------------------------------------------------------------------
    private class SearchHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public SearchHeaderViewHolder(View rowView) {
            super(rowView);
            this.titleView = (TextView) rowView.findViewById(R.id.headerSeparator);
        }
    }

    // ------------------------------------------------------------------------------
    private class LocationViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView imageView;

        public LocationViewHolder(View rowView) {
            super(rowView);
            titleView = (TextView) rowView.findViewById(R.id.text_view);
            imageView = (ImageView) rowView.findViewById(R.id.image_view);
        }
    }

    // ------------------------------------------------------------------------------
	public SearchFragmentAdapter(Context context, RecyclerViewItemClickListener listener) {
		this.context = context;
        this.listener = listener;
	}

    // ------------------------------------------------------------------------------
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final SavedViewHolder savedVH;
        final PopularSearchViewHolder popularVH;
        final SearchHeaderViewHolder headerVH;
        final LocationViewHolder locationVH;
        View        view;

        if (viewType == TYPE_ITEM_POPULAR) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_normal_row, parent, false);

            popularVH = new PopularSearchViewHolder(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The tag is the Integer position stored on this row by the last
                        // onBindViewHolder call.
                        int savedPosition = (int)(view.getTag());
                        listener.onItemClick(view, savedPosition);
                    }
                }
            });

            return popularVH;
        }
        else if (viewType == TYPE_ITEM_SAVED) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_saved_row, parent, false);

            savedVH = new SavedViewHolder(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        int savedPosition = (int)(view.getTag());
                        listener.onItemClick(view, savedPosition);
                    }
                }
            });

            return savedVH;
        }
        else if (viewType == TYPE_ITEM_HEADER) {
            // Header rows get no click handler, so taps on them are never reported.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_row, parent, false);

            headerVH = new SearchHeaderViewHolder(view);

            return headerVH;
        }
        else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_current_location_row, parent, false);

            locationVH = new LocationViewHolder(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Unlike the popular and saved rows, this asks the holder for its current
                        // adapter position at click time instead of reading the view tag.
                        listener.onItemClick(view, locationVH.getAdapterPosition());
                    }
                }
            });

            return locationVH;
        }
    }

    // ----------------------------------------------------------------------------------
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        String  displayLocationTitle;
        // Dispatch is by the holder's class, which onCreateViewHolder chose from getItemViewType,
        // so obj is expected to match that row type.
        Object  obj = data.get(position);

        if (viewHolder instanceof PopularSearchViewHolder) {
            PopularSearchViewHolder view = (PopularSearchViewHolder) viewHolder;

            // Stored for the click handlers of popular and saved rows, which read it back as the
            // clicked position.
            view.itemView.setTag(position);
            displayLocationTitle = "";
            // A SavedRecentSearch lands in a popular row when it lacks a check-in or check-out
            // date; only its location title is shown.
            if (obj instanceof SavedRecentSearch) {
                displayLocationTitle = ((SavedRecentSearch )obj).location_title;
            }
            else if (obj instanceof String) {
                displayLocationTitle = (String)obj;
            }

            // A null title leaves the recycled view's previous text in place.
            if (displayLocationTitle != null) {
                view.titleView.setText(displayLocationTitle);
            }
        }
        else if (viewHolder instanceof SearchHeaderViewHolder) {
            SearchHeaderViewHolder view = (SearchHeaderViewHolder) viewHolder;

            view.itemView.setTag(position);
            // Header positions hold the String added by addHeaderItem.
            displayLocationTitle = data.get(position) != null ? (String)data.get(position) : null;
            if (displayLocationTitle != null) {
                view.titleView.setText(displayLocationTitle);
            }
        }
        else if (viewHolder instanceof SavedViewHolder) {
            SavedViewHolder view = (SavedViewHolder) viewHolder;

            view.itemView.setTag(position);
            // getItemViewType sends only SavedRecentSearch items with both dates to this holder
            // type.
            SavedRecentSearch search = data.get(position) != null ? (SavedRecentSearch)data.get(position) : null;

            if (search != null) {
                view.titleTextView.setText(search.location_title);
                view.dateTextView.setText(search.getDisplayDates(context));
                view.compositeTextView.setText(search.getCompositeData(context));
            }
        }
        else if (viewHolder instanceof LocationViewHolder) {
            LocationViewHolder view = (LocationViewHolder) viewHolder;

            view.itemView.setTag(position);

            // Any item that is neither a String nor a SavedRecentSearch is bound as a map, read
            // under the "title_value" key; the icon is the same for every location row.
            HashMap<String, String> hash = (HashMap<String, String>) data.get(position);

            view.titleView.setText(hash.get("title_value"));
            view.imageView.setImageResource(R.drawable.ic_tonight);
        }
    }

    // ------------------------------------------------------------------------------
    @Override
    public int getItemViewType(int position) {
        int     result;
        SavedRecentSearch savedSearch;

        // Checked first so a header title, which is also a String, is not rendered as a popular
        // row. Example: addPopularItem("a") then addHeaderItem("Recent") stores index 1, so
        // position 1 returns TYPE_ITEM_HEADER while position 0 returns TYPE_ITEM_POPULAR.
        if (sectionHeaderSet.contains(position)) {
            return TYPE_ITEM_HEADER;
        }

        Object obj = data.get(position);

        if (obj instanceof String) {
            result = TYPE_ITEM_POPULAR;
        }
        else if (obj instanceof SavedRecentSearch) {
            savedSearch = (SavedRecentSearch) obj;
            // Both dates are needed for the saved layout with its date line; with either one null
            // the search shows as a popular row.
            if(savedSearch.getCheckin_date()!=null && savedSearch.getCheckout_date()!=null){
                result = TYPE_ITEM_SAVED;
            }
            else {
                result = TYPE_ITEM_POPULAR;
            }
        }
        else {
            result = TYPE_ITEM_LOCATION;
        }

        return result;
    }

    // ----------------------------- ### Public Methods ### ---------------------------
    @Override
    public int getItemCount() {
        return data.size();
    }

    // ------------------------------------------------------------------------------
    public Object getItem(int position) {
        // Returns null for a position outside 0 to size minus 1 instead of throwing.
        Object result = null;

        if (position >= 0 && position < data.size()) {
            result = data.get(position);
        }

        return result;
    }

    // ------------------------------------------------------------------------------
    public void invalidateData() {
        // Clears both collections together so header indices never point into a refilled list,
        // then notifies so the RecyclerView drops its rows.
        data.clear();
        sectionHeaderSet.clear();
        notifyDataSetChanged();
    }

    // ------------------------------------------------------------------------------
    public void addPopularItem(String search) {
        // The add methods call no notify method, so new rows appear only after a later notify call
        // on the adapter.
        data.add(search);
    }

    /**
     * Accepts any Object; a SavedRecentSearch becomes a saved or popular row, and any other
     * non-String type is bound as a location map.
     */
    public void addRecentSavedSearchItem(Object item) {
        data.add(item);
    }

    public void addHeaderItem(String headerTitle) {
        data.add(headerTitle);
        // Records the index just used; on an empty list this is 0.
        sectionHeaderSet.add(data.size() - 1);
    }

}
