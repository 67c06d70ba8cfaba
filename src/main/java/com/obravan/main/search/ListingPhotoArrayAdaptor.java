/*
 * Adapts a list of listing objects for a RecyclerView as rows with photo, title, price, rating and
 * a favourites checkbox. Each item may be a FeaturedListing, SearchListing or SimilarListingsData,
 * and the static getters pull each displayed field from whichever of the three is non-null.
 * Featured is checked first, then search, then similar data. The inherited displayLoadingProgress
 * flag adds one extra row after the data that shows a progress footer. Data replacement, clearing
 * and favourites refreshes are posted to the activity's UI thread before notifyDataSetChanged
 * runs, and ticking a favourite goes through a weakly held listener.
 */
package com.obravan.main.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.firebase.HAFirebaseObserverManager;
import com.obravan.firebase.HAFirebaseRemoteConfig;
import com.obravan.firebase.fir_models.FavouritesListing;
import com.obravan.main.R;
import com.obravan.main.common.HARecyclerViewAdapter;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.main.favourites.FavouritesActionListener;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.FeaturedListing;
import com.obravan.models.api.Pricing;
import com.obravan.models.api.SearchListing;
import com.obravan.models.api.SimilarListingsData;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * ListingPhotoArrayAdaptor
 *
 * The array adapter to show an list of listing items with add/remove to Favourites
 */
public class ListingPhotoArrayAdaptor extends HARecyclerViewAdapter {

    /**
     * Chooses the row layout and how room details are split between the two room-detail text views
     * when a row is bound.
     */
    public enum LayoutType {MAP, LIST}

    /**
     * Set by whichever factory method created the adapter; read when rows are inflated and bound.
     */
    private LayoutType layoutType = LayoutType.LIST;

    private Context context;
    /**
     * Receives row taps together with the position recorded on the holder at its last bind; may be
     * null, in which case taps are ignored.
     */
    private RecyclerViewItemClickListener listener;
    /**
     * Held weakly so the adapter does not keep the favourites listener alive; once it is
     * collected, ticking a favourite does nothing.
     */
    private WeakReference<FavouritesActionListener> favouritesListenerRef;
    private Point screenSize;
    /**
     * Stored by reference, not copied, so clearAllData empties the same list object the caller
     * passed in; a null list means no rows at all.
     */
    protected List listings;


    /**
     * Private, like the four-argument constructor, so instances come only from the two factory
     * methods below.
     */
    private ListingPhotoArrayAdaptor() {
    }

    private ListingPhotoArrayAdaptor(Context context, List listings, RecyclerViewItemClickListener listener, FavouritesActionListener favouritesListener) {
        this.context = context;
        this.listings = listings;
        this.listener = listener;

        // A null favourites listener leaves the reference null, which the checkbox handler checks
        // before use.
        if (favouritesListener != null) {
            favouritesListenerRef = new WeakReference<>(favouritesListener);
        }
    }

    /**
     * Builds an adapter whose rows use a list layout, chosen at inflate time by remote config.
     */
    public static ListingPhotoArrayAdaptor newListPhotoArrayAdaptor(Context context, List listings, RecyclerViewItemClickListener listener, FavouritesActionListener favouritesListener) {

        ListingPhotoArrayAdaptor adaptor = new ListingPhotoArrayAdaptor(context, listings, listener, favouritesListener);
        adaptor.layoutType = LayoutType.LIST;
        return adaptor;
    }

    /**
     * Builds an adapter whose rows always use the map row layout.
     */
    public static ListingPhotoArrayAdaptor newMapPhotoArrayAdaptor(Context context, List listings, RecyclerViewItemClickListener listener, FavouritesActionListener favouritesListener) {

        ListingPhotoArrayAdaptor adaptor = new ListingPhotoArrayAdaptor(context, listings, listener, favouritesListener);
        adaptor.layoutType = LayoutType.MAP;
        return adaptor;
    }

    /**
     * Resolved on every onCreateViewHolder call, so a change in the remote config style affects
     * only rows inflated after the change.
     */
    private int getLayout() {

        if (layoutType == LayoutType.LIST) {
            // STYLE1 selects listing_row_style_1; any other style value selects listing_row.
            return  (HAFirebaseRemoteConfig.getInstance().getSearchResultsStyle() == HAFirebaseRemoteConfig.SearchResultsStyle.STYLE1) ? R.layout.listing_row_style_1 : R.layout.listing_row;

        } else if (layoutType == LayoutType.MAP) {
            return R.layout.listing_row_map;
        }
        // Fallback for a layout type matching neither branch.
        return R.layout.listing_row;
    }

    /**
     * Uses the list's equals-based indexOf, so it returns -1 both when the item is absent and when
     * there is no list.
     */
    public int getItemIndex(Object myItem) {
        return listings != null ? listings.indexOf(myItem) : -1;
    }

    /**
     * Every layout inflated here must contain the currency, original price and discount price
     * views, because onBindViewHolder writes to them without null checks.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // view type 0 is the loading footer
        if (viewType == 0) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_view_footer, parent, false);

            return new ProgressLoadingViewHolder(view);

        } else {

            // Layout is re-read from getLayout rather than cached, see that method for the choice.
            int layout = getLayout();

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false);

            // The holder is final so the click listener below can read the position that
            // onBindViewHolder stores in it.
            final ListingViewHolder viewHolder = new ListingViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Reports viewHolder.position, the index saved at the last bind, rather
                        // than asking RecyclerView for the adapter position.
                        listener.onItemClick(view, viewHolder.position);
                    }
                }
            });
            return viewHolder;
        }
    }

    /**
     * Footer holders fall through untouched; listing holders get every optional view filled, and
     * each view absent from the inflated layout is skipped.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ListingViewHolder) {

            final ListingViewHolder viewHolder = (ListingViewHolder) holder;
            // Saved for the row click listener created in onCreateViewHolder.
            viewHolder.position = position;

            FeaturedListing featuredListing = null;
            SearchListing searchListing = null;
            SimilarListingsData similarData = null;

            // getItem returns null for out-of-range positions, and then nothing below is bound.
            final Object myItem = getItem(position);
            if (myItem instanceof FeaturedListing) {
                // At most one of the three typed locals ends up non-null; an item of any other
                // type leaves all three null, so the getters fall back to empty strings, zero or
                // null pricing.
                featuredListing = (FeaturedListing)getItem(position);

            } else if (myItem instanceof SearchListing){
                searchListing = (SearchListing) myItem;

            } else if (myItem instanceof SimilarListingsData) {
                similarData = (SimilarListingsData) myItem;
            }

            if (myItem != null) {
                if (viewHolder.imageView != null) {
                    // Uri.parse receives an empty string when the item is of an unrecognised type,
                    // since getImageUrl then returns "".
                    final Uri uri = Uri.parse(getImageUrl(featuredListing, similarData, searchListing));
                    viewHolder.imageView.setImageURI(uri);
                }

                if (viewHolder.titleView != null) {
                    String title = getTitle(featuredListing, similarData, searchListing);
                    viewHolder.titleView.setText(title);
                }

                if (viewHolder.instantBookableIconView != null) {
                    // Similar-listing data is deliberately not passed, so such rows show the icon
                    // only through the featured or search branches, which for them are null,
                    // giving false.
                    if (getInstantBookable(featuredListing, null, searchListing)) {
                        viewHolder.instantBookableIconView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.instantBookableIconView.setVisibility(View.INVISIBLE);
                    }
                }

                // Price Details
                Pricing pricing = getPricing(featuredListing, similarData, searchListing);
                // The discounted and undiscounted paths each overwrite every price view, because
                // recycled holders still carry the previous row's text and visibility.
                if (pricing != null) {
                    // Exact zero means no discount: e.g. a regular price of 120 shows only the
                    // formatted 120 in the discount price view and an empty struck-through
                    // original price.
                    if (pricing.totalDiscount == 0) {
                        if (viewHolder.discountContainerView != null) {
                            viewHolder.discountContainerView.setVisibility(View.INVISIBLE);
                        }

                        // Cleared rather than hidden; the discounted branch sets it visible again.
                        viewHolder.originalPriceView.setText("");

                        viewHolder.discountPriceView.setText(String.format(Locale.getDefault(), "%s", Utility.getNumberFormatted(pricing.regularNightlyPrice)));
                    } else {
                        if (viewHolder.discountContainerView != null) {
                            viewHolder.discountContainerView.setVisibility(View.VISIBLE);

                            final String discountPercentFormatted = context.getResources().getString(R.string.LAST_MIN_OFF_FORMATTED);
                            // %.0f rounds the percentage to a whole number, so a totalDiscount of
                            // 15.4 shows as "15%" followed by the localised off text.
                            viewHolder.discountPercentageView.setText(String.format(Locale.getDefault(), "%.0f%% %s", pricing.totalDiscount, discountPercentFormatted));

                            if (viewHolder.discountTypeView != null && StringUtils.isValid(pricing.discountType)) {
                                // A discount type of "lmd" in any letter case gets the last-minute
                                // wording and red background; every other non-empty type gets the
                                // special-discount wording and green background.
                                if (pricing.discountType.equalsIgnoreCase("lmd")) {
                                    viewHolder.discountTypeView.setText(context.getString(R.string.LAST_MINUTE_DEAL));
                                    viewHolder.discountContainerView.setBackgroundResource(R.drawable.offer_background_red);

                                } else {
                                    viewHolder.discountTypeView.setText(context.getString(R.string.SPECIAL_DISCOUNT));
                                    viewHolder.discountContainerView.setBackgroundResource(R.drawable.offer_background_green);
                                }
                            }
                        }

                        // The original price is shown struck through (see the holder constructor)
                        // above the discounted nightly price.
                        viewHolder.originalPriceView.setVisibility(View.VISIBLE);
                        viewHolder.originalPriceView.setText(String.format(Locale.getDefault(), "%s", Utility.getNumberFormatted(pricing.regularNightlyPrice)));
                        viewHolder.discountPriceView.setText(String.format(Locale.getDefault(), "%s", Utility.getNumberFormatted(pricing.discountedNightlyPrice)));
                    }
                    // When pricing is null, the price and currency views are blanked on
                    // this bind.
                    viewHolder.currencyView.setText(pricing.currency);
                } else {
                    // Without pricing the discount badge and all three price-related texts are
                    // blanked so a recycled row shows no stale price.
                    if (viewHolder.discountContainerView != null) {
                        viewHolder.discountContainerView.setVisibility(View.INVISIBLE);
                    }
                    viewHolder.originalPriceView.setText("");
                    viewHolder.discountPriceView.setText("");
                    viewHolder.currencyView.setText("");
                }

                if (viewHolder.locationView != null) {
                    String locationStr = getLocationTitle(featuredListing, similarData, searchListing);
                    viewHolder.locationView.setText(locationStr);
                }

                // Accommodates is fetched here alongside the other fields but does not appear in
                // any view.
                String roomTypeStr = getRoomType(featuredListing, similarData, searchListing);
                String bedroomAmount =   getBedrooms(featuredListing, similarData, searchListing);
                String maxAccommodates = getAccommodates(featuredListing, similarData, searchListing);
                String country = getCountry(featuredListing, similarData, searchListing);
                final String imageUrl = getImageUrl(featuredListing, similarData, searchListing);
                // listingId, imageUrl, country, mPricing and mInstantBookable are captured as
                // finals for the favourites click handler, which runs later.
                final String listingId = getListingId(featuredListing, similarData, searchListing);

                // Take a note the priceing and instant book info could be using different information, e.q. for Feature listing
                final Pricing mPricing = getPricing(featuredListing, similarData, searchListing);
                final boolean mInstantBookable = getInstantBookable(featuredListing, null, searchListing);

                // Text depends on the layout: a LIST row with room type "X" and 2 bedrooms reads
                // "X • <bedrooms label>: 2", while a MAP row shows only "X".
                if (viewHolder.roomDetailsView != null) {
                    String roomDetailsStr = "";

                    if (layoutType == LayoutType.LIST) {
                        roomDetailsStr = String.format(Locale.getDefault(), "%s • %s: %s",
                                roomTypeStr,
                                context.getResources().getString(R.string.BEDROOMS_AMN),
                                bedroomAmount);

                    } else if (layoutType == LayoutType.MAP) {
                        roomDetailsStr = String.format(Locale.getDefault(), "%s",
                                roomTypeStr);
                    }

                    viewHolder.roomDetailsView.setText(roomDetailsStr);
                }

                // The two layouts swap content here: LIST shows country then room type, MAP shows
                // the bedroom count, which LIST already put in roomDetailsView.
                if (viewHolder.roomDetailsSummaryView != null) {

                    String roomDetailsStr = "";
                    if (layoutType == LayoutType.LIST) {
                        roomDetailsStr = String.format(Locale.getDefault(), "%s • %s", country, roomTypeStr);

                    } else if (layoutType == LayoutType.MAP) {
                        roomDetailsStr = String.format(Locale.getDefault(), "%s: %s", context.getResources().getString(R.string.BEDROOMS_AMN), bedroomAmount);
                    }

                    viewHolder.roomDetailsSummaryView.setText(roomDetailsStr);
                }

                // Both rating views are required; if either is missing from the layout, the rating
                // section is left as inflated.
                if (viewHolder.ratingCountView != null && viewHolder.ratingBarView != null) {
                    final int reviewCount = getReviewCount(featuredListing, similarData, searchListing);
                    final float ratingCount = getRating(featuredListing, similarData, searchListing);
                    // A zero review count hides the bar entirely (GONE) rather than showing an
                    // empty rating.
                    if (reviewCount == 0) {
                        viewHolder.ratingCountView.setText("");
                        viewHolder.ratingBarView.setVisibility(View.GONE);
                    } else {
                        // A listing with 12 reviews shows "(12)" beside a bar set to its rating.
                        viewHolder.ratingCountView.setText(String.format(Locale.getDefault(), "(%d)", reviewCount));
                        viewHolder.ratingBarView.setVisibility(View.VISIBLE);
                        viewHolder.ratingBarView.setRating(ratingCount);
                    }
                }

                // The checkbox is hidden on the user's own listings and otherwise reflects the ids
                // most recently reported by the Firebase observer manager.
                if (viewHolder.favouriteCheckBox != null) {
                    // Only search listings can be detected as the current user's own, see
                    // isHostListing.
                    final boolean isHostListing = isHostListing(context, featuredListing, similarData, searchListing);
                    if (isHostListing) {
                        viewHolder.favouriteCheckBox.setVisibility(View.GONE);

                    } else {
                        List<String> listingIds = HAFirebaseObserverManager.getInstance().lastFavouriteListingDataIds();
                        // A null id list counts as no favourites, so the box is unchecked.
                        viewHolder.favouriteCheckBox.setChecked(listingIds != null && listingIds.contains(listingId));
                        // The tag carries the bound item for code that reads it from the view.
                        viewHolder.favouriteCheckBox.setTag(myItem);
                        // A new listener is attached on every bind so it always captures this
                        // row's current values, replacing the recycled row's previous one.
                        viewHolder.favouriteCheckBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CheckBox cb = (CheckBox) v;
                                if (cb.isChecked()) {

                                    if (favouritesListenerRef != null) {
                                        FavouritesActionListener favouritesListener = favouritesListenerRef.get();
                                        if (favouritesListener != null) {
                                            favouritesListener.onAddFavourites(listingId, imageUrl, mPricing, country, mInstantBookable);
                                        }
                                    }

                                    // The tick is undone at once; the box only shows checked after
                                    // the favourite ids change and a later rebind, for example via
                                    // updateFavouritesListingIds, reads them again.
                                    cb.setChecked(false);

                                } else {
                                    // Unticking removes the favourite directly through
                                    // FavouritesListing rather than through the weakly held
                                    // listener.
                                    FavouritesListing.delete(listingId, mPricing, country, mInstantBookable, true, null);
                                }
                            }
                        });

                        // Made visible again because a recycled holder may have been hidden for a
                        // host's own listing.
                        viewHolder.favouriteCheckBox.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * With progress shown and 20 listings, position 20 is the footer and positions 0 to 19 are
     * listings.
     */
    @Override
    public int getItemViewType(int position) {
        // 0: loading footer, 1: listing item
        return displayLoadingProgress && position == listings.size() ? 0 : 1;
    }

    /**
     * A null list yields zero rows, and the footer is then not shown even if progress is on.
     */
    @Override
    public int getItemCount() {
        if (listings == null) {
            return 0;
        } else {
            // Adds one row for the loading footer, e.g. 20 listings become 21 rows.
            return displayLoadingProgress ? listings.size() + 1 : listings.size();
        }
    }

    /**
     * Returns null for the footer position and for any index outside the list, which
     * onBindViewHolder treats as nothing to bind.
     */
    public Object getItem(int position) {
        return listings != null && position >= 0 && position < listings.size() ? listings.get(position) : null;
    }

    /**
     * Clears the shared list in place and then drops it, so getItemCount reports zero until
     * setListingData supplies a new list.
     */
    public void clearAllData(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listings != null) {
                    listings.clear();
                    listings = null;
                }

                notifyDataSetChanged();
            }
        });
    }

    /**
     * Only re-binds visible rows, which makes each favourites checkbox re-read the latest
     * favourite ids.
     */
    public void updateFavouritesListingIds(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The new list replaces the old reference without copying, and the swap and notify happen
     * together on the UI thread so RecyclerView never sees a size change without notice.
     */
    public void setListingData(Activity activity, final List updatedlistings) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listings = updatedlistings;
                notifyDataSetChanged();
            }
        });
    }


    /**
     * Counts listings only, excluding the loading footer that getItemCount may add.
     */
    public int getListingDataSize() {
        return listings != null ? listings.size() : 0;
    }

    /**
     * Featured is checked first, then search, then similar; with all three null the id is "",
     * which matches no favourite id.
     */
    public static String getListingId(FeaturedListing featuredListing, SimilarListingsData similarData, SearchListing searchListing) {
        return (featuredListing != null) ? featuredListing.listingId : (searchListing != null ? searchListing.listingId : (similarData != null ? similarData.listingId : ""));
    }

    /**
     * Each source names its image field differently: image, coverImageUrl or imageUrl.
     */
    public static String getImageUrl(FeaturedListing featuredListing, SimilarListingsData similarData, SearchListing searchListing) {
        return (featuredListing != null) ? featuredListing.image : (searchListing != null ? searchListing.coverImageUrl : (similarData != null ? similarData.imageUrl : ""));
    }

    public static String getTitle(FeaturedListing featuredListing, SimilarListingsData similarData, SearchListing searchListing) {
        return (featuredListing != null) ? featuredListing.title : (searchListing != null ? searchListing.title : (similarData != null ? similarData.title : ""));
    }

    /**
     * Similar data is never consulted, so it can only yield false through the final branch.
     */
    public static boolean getInstantBookable(FeaturedListing featuredListing, SimilarListingsData similarData, SearchListing searchListing) {
        return (featuredListing != null) ? featuredListing.instantBookable : (searchListing != null && searchListing.instantBookable);
    }

    /**
     * Returns null when no source is given, which makes the row blank its price views.
     */
    public static Pricing getPricing(FeaturedListing featuredListing, SimilarListingsData similarData, SearchListing searchListing) {
        return (featuredListing != null) ? featuredListing.pricing : (searchListing != null ? searchListing.pricing : (similarData != null ? similarData.pricing : null));
    }

    public static String getLocationTitle(FeaturedListing featuredListing, SimilarListingsData similarData, SearchListing searchListing) {
        return (featuredListing != null) ? featuredListing.location : (searchListing != null ? searchListing.getLocation(): (similarData != null ? similarData.getLocation() : ""));
    }

    /**
     * For a featured listing the value comes from its location field, the same one
     * getLocationTitle returns.
     */
    public static String getCountry(FeaturedListing featuredListing, SimilarListingsData similarData, SearchListing searchListing) {
        return (featuredListing != null) ? featuredListing.location : (searchListing != null ? searchListing.country: (similarData != null ? similarData.country : ""));
    }

    /**
     * The raw room type from the chosen source, or "", is passed through
     * Utility.getRoomTypeDescription before display.
     */
    public static String getRoomType(FeaturedListing featuredListing, SimilarListingsData similarData, SearchListing searchListing) {
        final String roomType = (featuredListing != null) ? featuredListing.roomType : (searchListing != null ? searchListing.roomType : (similarData != null ? similarData.roomType : ""));
        return Utility.getRoomTypeDescription(roomType);
    }

    /**
     * Zero when no source is given, which hides the rating bar on bind.
     */
    public static int getReviewCount(FeaturedListing featuredListing, SimilarListingsData similarData, SearchListing searchListing) {
        return (featuredListing != null) ? featuredListing.reviewCount : (searchListing != null ? searchListing.totalReview : (similarData != null ? similarData.totalReviewCount : 0));
    }

    public static float getRating(FeaturedListing featuredListing, SimilarListingsData similarData, SearchListing searchListing) {
        return (featuredListing != null) ? featuredListing.rating : (searchListing != null ? searchListing.rating : (similarData != null ? similarData.rating : 0F));
    }

    /**
     * A search listing stores bedrooms as an int, converted here, so 3 becomes "3"; the other two
     * sources already hold text.
     */
    public static String getBedrooms(FeaturedListing featuredListing, SimilarListingsData similarData, SearchListing searchListing) {
        return (featuredListing != null) ? featuredListing.bedrooms : (searchListing != null ? Integer.toString(searchListing.bedrooms) : (similarData != null ? similarData.bedrooms : ""));
    }

    public static String getAccommodates(FeaturedListing featuredListing, SimilarListingsData similarData, SearchListing searchListing) {
        return (featuredListing != null) ? featuredListing.accommodates : (searchListing != null ? searchListing.accommodates : (similarData != null ? similarData.accommodates : ""));
    }

    /**
     * Only a search listing with a non-null host can match; any featured or similar data passed in
     * forces the result to false.
     */
    public static boolean isHostListing(Context context, FeaturedListing featuredListing, SimilarListingsData similarData, SearchListing searchListing) {
        String hostUserId = null;
        if (featuredListing == null && similarData == null && searchListing != null && searchListing.host != null) {
            hostUserId = searchListing.getHostID();
        }
        String userId = UserCredentials.getInstance().getUserId(context);

        // compareTo returning 0 means the two ids are equal strings; a missing host id or user id
        // gives false.
        return hostUserId != null && userId != null && userId.compareTo(hostUserId) == 0;
    }


    /**
     * Caches the row's child views by id; each id absent from the inflated layout leaves its field
     * null, and binding skips those views except the three price views.
     */
    public static class ListingViewHolder extends RecyclerView.ViewHolder {
        /**
         * The adapter position set on bind, read by the row click listener.
         */
        public int position;
        public SimpleDraweeView imageView;
        public TextView titleView;
        public View instantBookableIconView;
        public View discountContainerView;
        public TextView discountPercentageView;
        public TextView discountTypeView;
        public TextView ratingCountView;
        public RatingBar ratingBarView;
        public TextView locationView;
        public TextView currencyView;
        public TextView originalPriceView;
        public TextView discountPriceView;
        public TextView roomDetailsView;
        public TextView roomDetailsSummaryView;
        public CheckBox favouriteCheckBox;

        public ListingViewHolder(View view) {
            super(view);

            imageView = (SimpleDraweeView) view.findViewById(R.id.listing_image);
            titleView = (TextView) view.findViewById(R.id.listing_title);
            instantBookableIconView = (View) view.findViewById(R.id.listing_instant_booking);
            discountContainerView = (View) view.findViewById(R.id.listing_discount_container);
            discountPercentageView = (TextView) view.findViewById(R.id.listing_discount_percentage);
            discountTypeView = (TextView) view.findViewById(R.id.listing_discount_type);
            ratingCountView = (TextView) view.findViewById(R.id.listing_rating_count);
            ratingBarView = (RatingBar) view.findViewById(R.id.listing_rating_bar);
            locationView = (TextView) view.findViewById(R.id.listing_location);
            roomDetailsView = (TextView) view.findViewById(R.id.listing_room_details);
            roomDetailsSummaryView = (TextView) view.findViewById(R.id.listing_room_details_summary);
            currencyView = (TextView) view.findViewById(R.id.listing_currency);
            originalPriceView = (TextView) view.findViewById(R.id.listing_original_price);
            // Applied once at creation, so the original price keeps its strike-through across
            // every rebind of this holder.
            originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            discountPriceView = (TextView) view.findViewById(R.id.listing_discount_price);
            favouriteCheckBox = (CheckBox) view.findViewById(R.id.checkbox_favourite);
        }
    }
}
