/*
 * Builds a short list of room-type and amenity chips from a Filter: entries whose server key is
 * one of three recommended keys, plus any entry already selected, with room types first. Tapping a
 * chip flips its selection and drops it from the list if it was deselected and is not recommended.
 * The tap also copies the new state onto same-named entries in the Filter, redraws and calls the
 * listener. initRecommendedFilters must run before the first updateFilters, since that pass checks
 * the recommended keys.
 */
package com.obravan.main.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obravan.main.R;
import com.obravan.main.common.HARecyclerViewAdapter;
import com.obravan.models.api.search.Amenity;
import com.obravan.models.api.search.RoomType;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for use with a RecyclerView
 * Used for showing the recommended and currently selected room type and amenity filters.
 */
public class FilterListAdapter extends HARecyclerViewAdapter {

    public interface FilterListAdapterListener {
        void onChangeFilterState();
    }

    private Context context;
    private FilterListAdapterListener filterListAdapterListener;
    private List<Object> visibleFilters = new ArrayList<Object>();
    private Filter filter;
    private List<String> recommendedFilters = new ArrayList<String>();

    public FilterListAdapter(Context context, Filter filter, FilterListAdapterListener listener) {
        super();
        this.context = context;
        this.filterListAdapterListener = listener;
        this.filter = filter;
        initRecommendedFilters();
        updateFilters();
    }

    /**
     * Rebuilds the visible chips from the new Filter's current selection and redraws all rows.
     */
    public void updateFilter(Filter filter) {
        this.filter = filter;
        updateFilters();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.filter_listing_row, parent, false);
        final FilterListViewHolder viewHolder = new FilterListViewHolder(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder's position field, written in onBindViewHolder, picks the tapped
                // entry, whose selected flag is then flipped in place.
                Object filter = visibleFilters.get(viewHolder.position);
                String key = "";
                boolean isSelected = false;
                if (filter instanceof RoomType) {
                    RoomType type = (RoomType) filter;
                    key = type.server_key;
                    isSelected = !type.isSelected;
                    type.isSelected = isSelected;
                } else if (filter instanceof Amenity) {
                    Amenity amenity = (Amenity) filter;
                    key = amenity.server_key;
                    isSelected = !amenity.isSelected;
                    amenity.isSelected = isSelected;
                }

                // A deselected chip stays visible only if its server key is recommended; a
                // deselected amenity whose key is not among the three disappears, while a
                // recommended one stays, shown as inactive.
                if (!isSelected) {
                    if (!recommendedFilters.contains(key)) {
                        visibleFilters.remove(filter);
                    }
                }
                updateFilters(filter);
                notifyDataSetChanged();

                // The listener is called on every tap, whichever way the selection went.
                filterListAdapterListener.onChangeFilterState();
            }
        });
        return viewHolder;
    }

    /**
     * Copies the tapped entry's state to every entry in the Filter's room types or amenities with
     * the same name; names must match exactly, case included.
     */
    private void updateFilters(Object selectedFilter) {
        if (selectedFilter instanceof RoomType) {
            RoomType selectedRoomType = (RoomType) selectedFilter;
            for (RoomType type : filter.roomTypes) {
                if (type.name.compareTo(selectedRoomType.name) == 0) {
                    type.isSelected = selectedRoomType.isSelected;
                }
            }
        } else if (selectedFilter instanceof Amenity) {
            Amenity selectedAmenity = (Amenity) selectedFilter;
            for (Amenity amenity : filter.amenities) {
                if (amenity.name.compareTo(selectedAmenity.name) == 0) {
                    amenity.isSelected = selectedAmenity.isSelected;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FilterListViewHolder) {
            FilterListViewHolder viewHolder = (FilterListViewHolder) holder;
            // Stored for the click handler created in onCreateViewHolder.
            viewHolder.position = position;
            Object filter = visibleFilters.get(position);
            String filterName = "";
            boolean isSelected = false;
            if (filter instanceof RoomType) {
                RoomType roomType = (RoomType) filter;
                filterName = roomType.name;
                isSelected = roomType.isSelected;
            } else if (filter instanceof Amenity) {
                Amenity amenity = (Amenity) filter;
                filterName = amenity.name;
                isSelected = amenity.isSelected;
            }
            viewHolder.titleView.setText(filterName);
            // Selected chips get the active background with white text, and the others the
            // inactive background with black_54 text.
            int bgDrawableId = isSelected ? R.drawable.filter_row_bg_active : R.drawable.filter_row_bg_inactive;
            int colorId = isSelected ? R.color.white : R.color.black_54;
            viewHolder.titleView.setBackground(context.getResources().getDrawable(bgDrawableId));
            viewHolder.titleView.setTextColor(context.getResources().getColor(colorId));
        }
    }

    @Override
    public int getItemCount() {
        return getFilters().size();
    }

    class FilterListViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public int position;

        public FilterListViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.listing_title);
        }
    }

    /**
     * Recreates and refills the list only if it is null; otherwise returns it as it stands.
     */
    private List<Object> getFilters() {
        if (visibleFilters == null) {
            visibleFilters = new ArrayList<Object>();
            updateFilters();
        }
        return this.visibleFilters;
    }

    private void initRecommendedFilters() {
        this.recommendedFilters.add(context.getString(R.string.key_room_type_entire_apt));
        this.recommendedFilters.add(context.getString(R.string.key_amenity_air_conditioning));
        this.recommendedFilters.add(context.getString(R.string.key_amenity_wireless_internet));
    }

    /**
     * Clears and refills in place, keeping the same list object the click handler edits; an entry
     * is shown when its key is recommended or it is selected.
     */
    private void updateFilters() {
        visibleFilters.clear();
        for (RoomType type : filter.roomTypes) {
            if (recommendedFilters.contains(type.server_key) ||
                    type.isSelected) {
                visibleFilters.add(type);
            }
        }
        for (Amenity amenity : filter.amenities) {
            if (recommendedFilters.contains(amenity.server_key) ||
                    amenity.isSelected) {
                visibleFilters.add(amenity);
            }
        }
    }
}
