/*
 * Supplies the rows for the listing picker: one row per SimilarListingsData, showing an image, a
 * title and two detail lines, plus an optional footer row that holds a progress view. The footer
 * exists only while displayLoadingProgress is true and always sits after the last listing, so
 * getItemCount and getItemViewType must agree about it. Row clicks go to the
 * RecyclerViewItemClickListener with the holder's current adapter position, and the footer has no
 * click handler. The list is held by reference, so changes the owner makes to it show up after a
 * notify call.
 */
package com.obravan.main.listings;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.main.R;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.models.api.SimilarListingsData;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;

import java.util.ArrayList;
import java.util.Locale;

public class SpecialOfferListingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    protected Context context;
    /**
     * This is the caller's list, not a copy; the activity appends to this same instance between
     * notifications.
     */
    protected ArrayList<SimilarListingsData> listingsList;
    private RecyclerViewItemClickListener listener;

    private final int VIEW_TYPE_LOADING = 0;
    private final int VIEW_TYPE_ITEM = 1;
    /**
     * Read by getItemCount and getItemViewType. Setting it does not notify the RecyclerView by
     * itself.
     */
    public boolean displayLoadingProgress = false;

    public class ProgressLoadingViewHolder extends  RecyclerView.ViewHolder {
        public ProgressLoadingViewHolder(View v) {
            super(v);
        }
    }

    public static class SpecialOfferListingViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView imageView;
        public TextView titleView;
        public TextView detailsLine1View;
        public TextView detailsLine2View;

        public SpecialOfferListingViewHolder(View v) {
            super(v);
            imageView = (SimpleDraweeView)v.findViewById(R.id.listing_image);
            titleView = (TextView)v.findViewById(R.id.listing_title);
            detailsLine1View = (TextView)v.findViewById(R.id.listing_details_1);
            detailsLine2View = (TextView)v.findViewById(R.id.listing_details_2);
        }
    }

    public SpecialOfferListingsAdapter(Context context, ArrayList<SimilarListingsData> list, RecyclerViewItemClickListener listener) {
        this.context = context;
        this.listingsList = list;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer gets a plain holder with no binding and no click listener.
        if(viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_footer,parent,false);
            return new ProgressLoadingViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.special_offer_listing_row,parent,false);
        final SpecialOfferListingViewHolder vh = new SpecialOfferListingViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)  {
                // Passes the click up to the listener
                if (listener != null) {
                    // The position is read when the click happens rather than captured at
                    // creation, because a recycled holder moves between positions. It can be
                    // NO_POSITION while the layout is pending.
                    listener.onItemClick(v, vh.getAdapterPosition());
                }
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Footer holders fail this check and are left as inflated.
        if (holder instanceof SpecialOfferListingViewHolder) {
            SpecialOfferListingViewHolder vh = (SpecialOfferListingViewHolder) holder;
            SimilarListingsData listing = getItem(position);
            if(listing != null) {
                Uri imageUri = Uri.parse(listing.imageUrl);
                vh.imageView.setImageURI(imageUri);
                vh.titleView.setText(listing.title);

                String detailsLine1 = Utility.getRoomTypeDescription(listing.roomType);
                int reviewCount = listing.totalReviewCount;
                // A count of 1 uses the singular REVIEW string and anything above 1 uses REVIEWS,
                // appended after a bullet, giving for example " • 3 " plus the capitalised word. A
                // count of zero adds nothing.
                if (reviewCount > 0) {
                    detailsLine1 += String.format(Locale.getDefault(), " \u2022 %d %s", reviewCount, StringUtils.toCapitalCase(reviewCount == 1 ? context.getResources().getString(R.string.REVIEW) : context.getResources().getString(R.string.REVIEWS)));
                }
                vh.detailsLine1View.setText(detailsLine1);

                // bedrooms and accommodates are formatted with %s, so they appear in their plain
                // string form, each after a capitalised label.
                String detailsLine2 = String.format(Locale.getDefault(), "%s: %s \u2022 %s: %s", StringUtils.toCapitalCase(context.getResources().getString(R.string.BEDROOMS_AMN)), listing.bedrooms, StringUtils.toCapitalCase(context.getResources().getString(R.string.SLEEPS_TEXT)), listing.accommodates);
                vh.detailsLine2View.setText(detailsLine2);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 listings and the flag on, positions 0 to 9 are items and position 10 is the
        // footer; with the flag off, every position is an item.
        if (displayLoadingProgress && position == listingsList.size()) {
            return VIEW_TYPE_LOADING;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        if(listingsList == null) {
            return 0;
        }

        // The extra row is the footer, which getItemViewType places at index listingsList.size().
        if(displayLoadingProgress) {
            return listingsList.size() + 1;
        } else {
            return listingsList.size();
        }
    }

    //Clear all dataset
    public void clearAllData() {
        // Empties the shared list itself, so the owner's list is emptied as well.
        listingsList.clear();
        this.notifyDataSetChanged();
    }

    public void setListingData(ArrayList<SimilarListingsData> lisintgsList) {
        // The list is replaced even when it is null, but the RecyclerView is notified only for a
        // non-null list.
        this.listingsList = lisintgsList;

        if (lisintgsList != null) {
            notifyDataSetChanged();
        }
    }

    public SimilarListingsData getItem(int position) {
        // Out-of-range positions, including the footer's index, return null rather than throwing.
        if(position >= 0 && position < listingsList.size()) {
            return listingsList.get(position);
        } else return null;
    }

    /**
     * Returns the rowId of the list item at given position
     *
     * @param rowPosition row position
     * @return rowId, the row position itself
     */
    @Override
    public long getItemId(int rowPosition) {
        // The id is just the position, so ids do not follow an item when it moves.
        return rowPosition;
    }
}
