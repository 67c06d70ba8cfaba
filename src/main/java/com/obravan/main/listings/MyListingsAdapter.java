/*
 * Feeds a RecyclerView with a host's listings, one row per listing plus an optional loading footer
 * after the last row. Rows live in listingsList, which addListings extends page by page and
 * clearAllData empties; getPage turns the row count into the next page number to request. Each
 * row's edit view and active switch carry the row position as their view id, and clicks and
 * toggles go to a MyListingsAdapterListener, which recovers the row with getItem(view.getId()).
 * The displayLoadingProgress flag, inherited from HARecyclerViewAdapter, decides whether the
 * footer is counted and shown.
 */
package com.obravan.main.listings;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.main.R;
import com.obravan.main.common.HARecyclerViewAdapter;
import com.obravan.models.api.SimilarListingsData;
import com.obravan.utility.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyListingsAdapter extends HARecyclerViewAdapter implements CompoundButton.OnCheckedChangeListener {
    public interface MyListingsAdapterListener {
        void onCheckedChanged(CompoundButton compoundButton, boolean b);

        void onEditListing(View view);
    }

    /**
     * Page size used both as the per-page request parameter and in the page arithmetic of getPage.
     */
    public static final int MY_LISTINGS_PAGE_COUNT = 20;

    protected Context context;
    protected List<SimilarListingsData> listingsList;
    protected MyListingsAdapterListener listener;

    public MyListingsAdapter(Context c, MyListingsAdapterListener listener) {
        context = c;
        listingsList = new ArrayList<SimilarListingsData>();
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // view type 0 is the loading footer
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_footer, parent, false);
            return new ProgressLoadingViewHolder(v);
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mylistings_row, parent, false);
        return new MyListingsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MyListingsViewHolder) {
            final MyListingsViewHolder listingHolder = (MyListingsViewHolder) holder;
            SimilarListingsData listing = getItem(position);

            if (listing != null) {
                // The position stored as view id is how the listener finds the listing behind a
                // click or toggle.
                listingHolder.editListingView.setId(position);
                listingHolder.editListingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onEditListing(v);
                        }
                    }
                });

                Uri uri = Uri.parse(listing.imageUrl);
                listingHolder.imageView.setImageURI(uri);
                listingHolder.titleView.setText(listing.title);

                // Zero reviews gives "city , country"; one review appends a bullet, the count and
                // the capitalised singular REVIEW string, more reviews use the plural; a negative
                // count leaves the text empty.
                String location_review = "";
                int reviewCount = listing.totalReviewCount;
                if (reviewCount == 0) {
                    location_review = String.format(Locale.getDefault(), "%s , %s", listing.city, listing.country);
                } else if(reviewCount > 0) {
                    location_review = String.format(Locale.getDefault(), "%s , %s  \u2022  %d %s", listing.city, listing.country, reviewCount, StringUtils.toCapitalCase(reviewCount == 1 ? context.getResources().getString(R.string.REVIEW) : context.getResources().getString(R.string.REVIEWS)));
                }

                // The listener is detached before setChecked so restoring a recycled row's state
                // does not report a toggle and start a save request; it is reattached only after
                // the new position id is set.
                listingHolder.listingSwitch.setOnCheckedChangeListener(null);
                listingHolder.listingSwitch.setChecked(listing.isActive);
                listingHolder.location_reviewView.setText(location_review);
                listingHolder.listingSwitch.setId(position);
                listingHolder.listingSwitch.setOnCheckedChangeListener(this);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer takes the position just past the last listing, e.g. position 20 when 20
        // listings are loaded, and only while the flag is set.
        return (displayLoadingProgress && position == listingsList.size()) ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        if (listingsList == null) {
            return 0;
        }

        // One extra item makes room for the footer.
        if (displayLoadingProgress) {
            return listingsList.size() + 1;
        } else {
            return listingsList.size();
        }
    }

    public void clearAllData() {
        listingsList.clear();
        // Clearing the flag drops the footer, so an empty list counts zero items.
        displayLoadingProgress = false;
        notifyDataSetChanged();
    }

    public void addListings(List<SimilarListingsData> listings) {
        if (listingsList == null) {
            listingsList = new ArrayList<SimilarListingsData>();
        }

        // Rows are appended, never replaced, so pages accumulate in the order their responses
        // arrive.
        listingsList.addAll(listings);
        notifyDataSetChanged();
    }

    public SimilarListingsData getItem(int position) {
        // Positions at or past the end, such as the footer's, give null instead of throwing.
        if (position < listingsList.size()) {
            return listingsList.get(position);
        } else {
            return null;
        }
    }

    /**
     * Only the model changes here; nothing is rebound, so the row keeps whatever its switch
     * already shows.
     */
    public void setListing(int listingPosition, boolean isActive) {
        SimilarListingsData data = getItem(listingPosition);
        if (data != null) {
            data.isActive = isActive;
        }
    }

    public int getPage() {
        int page = 1;
        if (listingsList == null || listingsList.size() == 0) {
            return page;
        }
        // Integer division counts full pages loaded: 0 rows gives page 1, 20 gives 2, 40 gives 3,
        // and a partial 25 gives 2.
        return listingsList.size() / MY_LISTINGS_PAGE_COUNT + 1;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener != null){
            listener.onCheckedChanged( buttonView,  isChecked);
        }
    }

    public static class MyListingsViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView imageView;
        public TextView titleView;
        public TextView location_reviewView;
        public TextView editListingView;
        public Switch listingSwitch;

        public MyListingsViewHolder(View v) {
            super(v);

            imageView = (SimpleDraweeView) v.findViewById(R.id.mylistings_imageview);
            titleView = (TextView) v.findViewById(R.id.mylistings_title);
            location_reviewView = (TextView) v.findViewById(R.id.mylistings_location);
            editListingView = (TextView) v.findViewById(R.id.mylistings_edit);
            listingSwitch = (Switch) v.findViewById(R.id.listing_toggle);
        }
    }
}
