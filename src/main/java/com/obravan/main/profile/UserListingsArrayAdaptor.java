/*
 * Adapts a growing list of listing rows for the RecyclerView, plus an optional progress footer
 * after the last row. addListings appends each fetched page; the inherited displayLoadingProgress
 * flag, set by the activity, adds one extra position with view type 0 for the footer. Binding
 * fills each row's image, title, prices and discount badge, room type with review count, bedroom
 * and sleeps lines, currency and favourite checkbox, whose tick comes from favouriteListingIds.
 * Row clicks report the holder's stored position to the item click listener; checkbox clicks
 * either pass an add request to the favourites listener or delete the favourite directly.
 */
package com.obravan.main.profile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.firebase.fir_models.FavouritesListing;
import com.obravan.main.R;
import com.obravan.main.common.HARecyclerViewAdapter;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.main.favourites.FavouritesActionListener;
import com.obravan.models.api.Pricing;
import com.obravan.models.api.SimilarListingsData;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserListingsArrayAdaptor extends HARecyclerViewAdapter {

    private ArrayList<SimilarListingsData> userListings;
    private RecyclerViewItemClickListener listener;
    private Context context;

    /**
     * Held weakly so the adaptor does not keep the listener alive; it stays null when no listener
     * was given.
     */
    private WeakReference<FavouritesActionListener> favouritesListenerRef;

    /**
     * Raw list of listing id strings; null means no row shows as a favourite.
     */
    private List favouriteListingIds;

    class UserListingItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Written on every bind and read by the row click listener at click time, so clicks follow
         * the row's current data after recycling.
         */
        public int position;

        public SimpleDraweeView imageView;
        public TextView titleView;
        public TextView discountPercentageView;
        public TextView locationView;
        public TextView detailsLine1;
        public TextView detailsLine2;
        public TextView currencyView;
        public TextView originalPriceView;
        public TextView discountPriceView;
        public ImageView instantBookingIcon;
        public CheckBox favouriteCheckBox;

        public UserListingItemViewHolder(View view) {
            super(view);

            imageView = (SimpleDraweeView) view.findViewById(R.id.listing_image_view);
            titleView = (TextView) view.findViewById(R.id.listing_title);
            discountPercentageView = (TextView) view.findViewById(R.id.listing_discount_percentage);
            locationView = (TextView) view.findViewById(R.id.listing_entire_app);
            detailsLine1 = (TextView) view.findViewById(R.id.listing_bedrooms);
            detailsLine2 = (TextView) view.findViewById(R.id.listing_accommodates);
            currencyView = (TextView) view.findViewById(R.id.listing_currency);
            originalPriceView = (TextView) view.findViewById(R.id.original_price);
            // Strike-through marks the regular price as the crossed-out original when a discount
            // is shown.
            originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            discountPriceView = (TextView) view.findViewById(R.id.listing_discount_price);
            discountPriceView = (TextView) view.findViewById(R.id.listing_discount_price);
            instantBookingIcon = (ImageView)view.findViewById(R.id.listing_instant_booking_icon);

            // favourites
            favouriteCheckBox = (CheckBox)view.findViewById(R.id.checkbox_favourite);
        }
    }

    // constructor
    public UserListingsArrayAdaptor(Context aContext, List favouriteListingIds, final RecyclerViewItemClickListener listener, FavouritesActionListener favouritesListenerRef){
        this.context = aContext;
        this.userListings = new ArrayList<SimilarListingsData>();
        this.listener = listener;

        if(favouritesListenerRef != null) {
            this.favouritesListenerRef = new WeakReference<>(favouritesListenerRef);
        }

        this.favouriteListingIds = favouriteListingIds;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // view type 0 is the progress footer
        if(viewType == 0){
            // Footer rows get a plain progress holder with no click handling.
            View progressItemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_view_footer, parent, false);

            return new ProgressLoadingViewHolder(progressItemView);

        } else{

            final View listingItemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_listing_row, parent, false);

            final UserListingItemViewHolder vh = new UserListingItemViewHolder(listingItemView);
            // One click listener is attached per holder when it is created; it reads vh.position
            // when clicked rather than capturing a position now.
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        listener.onItemClick(view, vh.position);
                    }
                }
            });

            return vh;
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Footer holders fail this check and need no binding.
        if (holder instanceof UserListingItemViewHolder) {

            final UserListingItemViewHolder userListingItemHolder = (UserListingItemViewHolder)holder;

            userListingItemHolder.position = position;

            final SimilarListingsData listingData = userListings.get(position);

            Uri uri = Uri.parse(listingData.imageUrl);
            userListingItemHolder.imageView.setImageURI(uri);

            userListingItemHolder.titleView.setText(listingData.title);

            // Pricing
            Pricing pricing = listingData.pricing;

            // A pricing with zero totalDiscount shows only the regular nightly price and hides the
            // badge and original price; any other discount shows both prices.
            if (pricing != null && pricing.totalDiscount == 0){

                userListingItemHolder.discountPercentageView.setVisibility(View.INVISIBLE);
                userListingItemHolder.originalPriceView.setVisibility(View.GONE);
                // NumberFormat uses the default locale's grouping, so 1250 becomes "1,250" in an
                // English locale.
                userListingItemHolder.discountPriceView.setText(String.format(Locale.getDefault(), "%s", NumberFormat.getInstance().format(pricing.regularNightlyPrice)));

            } else if (pricing != null) {

                userListingItemHolder.discountPercentageView.setVisibility(View.VISIBLE);
                userListingItemHolder.originalPriceView.setVisibility(View.VISIBLE);
                userListingItemHolder.originalPriceView.setText(String.format(Locale.getDefault(), "%s", NumberFormat.getInstance().format(pricing.regularNightlyPrice)));
                userListingItemHolder.discountPriceView.setText(String.format(Locale.getDefault(), "%s", NumberFormat.getInstance().format(pricing.discountedNightlyPrice)));
            }

            // The badge background and label depend on discountType: "lmd", in any letter case,
            // gets the red last-minute background, any other non-empty type gets green. With %.0f
            // a totalDiscount of 15.4 prints as "15%" followed by the two strings.
            if (pricing != null && (pricing.discountType != null && !pricing.discountType.isEmpty())) {

                if (pricing.discountType.equalsIgnoreCase("lmd")) {
                    userListingItemHolder.discountPercentageView.setBackgroundResource(R.drawable.offer_background_red);
                    userListingItemHolder.discountPercentageView.setText(String.format(Locale.getDefault(),
                            "%.0f%% %s", pricing.totalDiscount,
                                    context.getString(R.string.LAST_MIN_OFF_FORMATTED) + "  " + context.getString(R.string.LAST_MINUTE_DEAL)));
                } else {
                    userListingItemHolder.discountPercentageView.setBackgroundResource(R.drawable.offer_background_green);
                    userListingItemHolder.discountPercentageView.setText(String.format(Locale.getDefault(),
                            "%.0f%% %s", pricing.totalDiscount,
                                    context.getString(R.string.LAST_MIN_OFF_FORMATTED) + "  " + context.getString(R.string.SPECIAL_DISCOUNT)));
                }
            }

            String roomTypeString = Utility.getRoomTypeDescription(listingData.roomType);

            String locationText;
            int totalReviews = listingData.totalReviewCount;
            // With no reviews only the room type is shown; otherwise it becomes, for example, room
            // type plus " • 3 Reviews", using the singular string when the count is exactly 1.
            if (totalReviews == 0) {
                locationText = roomTypeString;
            } else {
                locationText = String.format(Locale.getDefault(), "%s \u2022 %d %s",
                        roomTypeString, totalReviews,
                        StringUtils.toCapitalCase(
                                (totalReviews == 1) ? context.getResources().getString((R.string.REVIEW)) : context.getResources().getString(R.string.REVIEWS)));
            }

            userListingItemHolder.locationView.setText(locationText);

            // Bracketed placeholder text appears when bedrooms is null; the sleeps line below does
            // the same for accommodates.
            String detailsText = String.format(Locale.getDefault(), "%s: %s",
                    context.getResources().getString(R.string.BEDROOMS_AMN), (listingData.bedrooms != null) ? listingData.bedrooms : "[bedrooms]");
            userListingItemHolder.detailsLine1.setText(detailsText);

            detailsText = String.format(Locale.getDefault(), "%s: %s",
                    context.getResources().getString(R.string.SLEEPS_TEXT), (listingData.accommodates != null) ? listingData.accommodates : "[accommodates]");

            userListingItemHolder.detailsLine2.setText(detailsText);

            userListingItemHolder.currencyView.setText(pricing != null ? pricing.currency : null);

            // The instant-booking icon is hidden for every row in this list.
            userListingItemHolder.instantBookingIcon.setVisibility(View.GONE);

            // favourites
            if(userListingItemHolder.favouriteCheckBox != null){

                // Copied into finals for the listener set below; each bind replaces that listener,
                // so it always uses the row's current listing.
                final String imageUrl = listingData.imageUrl;
                final String listingId = listingData.listingId;
                final String country = listingData.country;
                final Pricing favPricing = listingData.pricing;

                // Rows are ticked only when the current id list contains this listing's id.
                boolean checked = (favouriteListingIds != null && favouriteListingIds.contains(listingId))
                        ? true :false;

                userListingItemHolder.favouriteCheckBox.setChecked(checked);

                userListingItemHolder.favouriteCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox box = (CheckBox)v;
                        // By the time onClick runs the box has already toggled. Checked means the
                        // user is adding: the request goes to the listener and the box is unticked
                        // again, becoming ticked only when favouriteListingIds later contains the
                        // id and the row rebinds.
                        if(box.isChecked()){
                            if(favouritesListenerRef != null){
                                FavouritesActionListener listener = favouritesListenerRef.get();
                                if(listener != null) {
                                    listener.onAddFavourites(listingId, imageUrl, favPricing, country, false);
                                }
                            }
                            box.setChecked(false);
                        } else{
                            // Unchecking removes the favourite directly through FavouritesListing
                            // rather than through the listener.
                            FavouritesListing.delete(listingId, favPricing, country, false,
                                    true, null);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 appears only at the one position after the last listing, and only while the
        // footer is shown.
        return (displayLoadingProgress && position == userListings.size()) ?
                0 : 1;
    }

    @Override
    public int getItemCount() {

        if(userListings == null){
            return 0;
        }

        // The footer adds one position, so 10 listings report 11 items while loading more.
        return (displayLoadingProgress)? userListings.size()+1 : userListings.size();
    }

    public Object getItem(int position){
        // Returns null for the footer position and any index outside the listings.
        if((position >= 0) && (position < userListings.size())) {
            return userListings.get(position);
        } else{
            return null;
        }
    }

    public void clearListings(){
        userListings.clear();
        this.notifyDataSetChanged();
    }

    public void addListings(List<SimilarListingsData> listingsData){
        // Pages are appended in arrival order; duplicate listings are not filtered out.
        userListings.addAll(listingsData);
        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they follow the row's place in the list rather than the
        // listing.
        return position;
    }

    public void setFavouritesListingIds(Activity activity, final List updatedFavouritesListingIds){
        // The swap and redraw run together on the UI thread, where rows are bound, so binding
        // never sees a half-applied update.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                favouriteListingIds = updatedFavouritesListingIds;
                UserListingsArrayAdaptor.this.notifyDataSetChanged();
            }
        });
    }
}
