/*
 * Renders a user's profile screen from one ProfileData object inside a vertical LinearLayout that
 * inflates its own layout. setContent stores the callbacks and then fills four sections in turn:
 * personal details (photo, name, summary, verification and detail tables, about-me text), reviews,
 * references and listings. Every section clears its container before adding rows, so calling
 * setContent again rebuilds the screen rather than appending to it. Click handlers read the
 * actionListener field only when clicked, while the favourites listener is held through a weak
 * reference.
 */
package com.obravan.main.profile;

import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.firebase.HAFirebaseObserverManager;
import com.obravan.firebase.fir_models.FavouritesListing;
import com.obravan.main.R;
import com.obravan.main.favourites.FavouritesActionListener;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ProfileData;
import com.obravan.models.api.ProfileListing;
import com.obravan.models.api.Review;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;
import com.obravan.views.DescriptionView;
import com.obravan.views.UserReviewView;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserProfileView extends LinearLayout implements View.OnClickListener {

    /**
     * Callbacks fired by this view's click handlers. Every call site checks actionListener for
     * null first, so a missing listener turns clicks into no-ops.
     */
    public interface UserProfileViewActionListener {
        public void onSelectListing(ProfileListing listing);
        public void onClickShowAboutMoreDescription();
        public void onClickSeeMoreListings();
        public void onClickSeeMoreReviews();
        public void onClickSeeMoreReferences();
    }

    /**
     * Kept from the constructor and used to get the inflater for table and listing rows and to
     * build review views.
     */
    private Context context;
    /**
     * Assigned in setContent and read only inside click handlers, so a click always reaches the
     * listener stored by the latest setContent call.
     */
    private UserProfileViewActionListener actionListener;
    /**
     * Weak, so this view does not keep the favourites listener alive. It is replaced only when
     * setContent receives a non-null listener; passing null keeps any earlier reference.
     */
    private WeakReference<FavouritesActionListener> favouritesListenerRef;

    /**
     * Each constructor stores the context and runs setupView, so the child views exist however the
     * view is created.
     */
    public UserProfileView(Context context) {
        super(context);
        this.context = context;
        setupView(context, null);
    }

    public UserProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setupView(context, attrs);
    }

    public UserProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupView(context, attrs);
    }

    /**
     * Inflates the layout with this view as parent and attaches it, so every findViewById call
     * below searches this view's own children. The background is loaded through a res: URI built
     * from the drawable id, the form Fresco's SimpleDraweeView takes for local resources.
     */
    private void setupView(Context context, Object attrs) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_user_profile, this, true);

        SimpleDraweeView profile_background = (SimpleDraweeView)findViewById(R.id.profile_background);
        if (profile_background != null) {
            profile_background.setImageURI(new Uri.Builder().scheme("res")
                    .path(String.valueOf(R.drawable.profile_background_default)).build());
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Entry point that fills every section. profileData, its metadata and its languages must be
     * non-null: displayUserDetails dereferences them directly, and the ArrayList copy constructor
     * throws on a null collection.
     */
    public void setContent(String userName, ProfileData profileData, UserProfileViewActionListener actionListener, FavouritesActionListener favouritesActionListener) {
        this.actionListener = actionListener;
        if (favouritesActionListener != null) {
            this.favouritesListenerRef = new WeakReference<>(favouritesActionListener);
        }
        displayUserDetails(userName, profileData);
        displayUserReviews(profileData);
        displayUserReferences(profileData);
        displayUserListings(profileData);
    }

    /**
     * Fills the header area and the two two-column tables. Each table is emptied first, then
     * hidden together with its separator when it has no entries.
     */
    private void displayUserDetails(String userName, final ProfileData profileData) {
        SimpleDraweeView profile_image = (SimpleDraweeView)findViewById(R.id.profile_image);
        if (profile_image != null) {
            profile_image.setImageURI(Uri.parse(profileData.image));
        }

        TextView profile_name = (TextView)findViewById(R.id.profile_name);
        if (profile_name != null) {
            // A null userName falls back to the profile's first name before it is inserted into
            // the name format string.
            userName = userName != null ? userName : profileData.firstName;
            profile_name.setText(getResources().getString(R.string.PROFILE_NAME_TEXT, userName));
        }

        TextView profile_summary = (TextView)findViewById(R.id.profile_summary);
        if (profile_summary != null) {
            // The member-since text is built before the branch because both the location branch
            // and the member-since-only branch use it. For location "Porto" the summary reads
            // "Porto • " followed by this text.
            String member_since = String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.PROFILE_MEMBER_SINCE_TEXT), profileData.metadata.memberSince);
            // Made visible first because an earlier call may have left it INVISIBLE. INVISIBLE
            // rather than GONE keeps its space in the layout.
            profile_summary.setVisibility(VISIBLE);
            if (StringUtils.isValid(profileData.location)) {
                profile_summary.setText(String.format(Locale.getDefault(), "%s \u2022 %s", profileData.location, member_since));
            } else if (StringUtils.isValid(profileData.metadata.memberSince)){
                profile_summary.setText(member_since);
            } else {
                profile_summary.setVisibility(INVISIBLE);
            }
        }

        TableLayout profile_verification_table = (TableLayout)findViewById(R.id.profile_verification_table);
        // No null check here, so the layout must contain this table. Clearing it keeps a repeated
        // call from stacking rows.
        profile_verification_table.removeAllViews();

        String verified = getResources().getString(R.string.VERIFIED);

        // Collects one label per verified channel in a fixed order: email, phone, Facebook,
        // Google+. The map keys come from string resources; a missing key (null) or false is
        // skipped.
        ArrayList<String> credentials = new ArrayList<>();
        if (profileData.credentials != null) {
            Boolean value = profileData.credentials.get(getResources().getString(R.string.key_credentials_email));
            // The null test must come first because comparing the Boolean to true unboxes it.
            if (value != null && value == true) {
                credentials.add(StringUtils.toSentenceCase(String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.EMAIL), verified)));
            }
            value = profileData.credentials.get(getResources().getString(R.string.key_credentials_phone));
            if (value != null && value == true) {
                credentials.add(StringUtils.toSentenceCase(String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.PHONE), verified)));
            }
            value = profileData.credentials.get(getResources().getString(R.string.key_credentials_facebook));
            if (value != null && value == true) {
                credentials.add(StringUtils.toSentenceCase(String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.FACEBOOK_TEXT), verified)));
            }
            value = profileData.credentials.get(getResources().getString(R.string.key_credentials_googleplus));
            if (value != null && value == true) {
                credentials.add(StringUtils.toSentenceCase(String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.GOOGLE_PLUS_TEXT), verified)));
            }
        }

        View verification_separator = findViewById(R.id.profile_verification_table_separator);
        if (credentials.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Two credentials per row. Three credentials give ceil(1.5) = 2 rows: row 0 shows
            // items 0 and 1, and row 1 shows item 2 with its second slot hidden.
            double rows = Math.ceil(credentials.size() / 2.0);
            for (int i = 0; i < rows; i++) {
                TableRow row = (TableRow) inflater.inflate(R.layout.profile_verification_row, null);
                TextView text = (TextView) row.findViewById(R.id.profile_verification_1);
                text.setText(credentials.get(i * 2));
                text = (TextView) row.findViewById(R.id.profile_verification_2);
                ImageView icon = (ImageView) row.findViewById(R.id.profile_verification_2_icon);
                if (i * 2 + 1 < credentials.size()) {
                    text.setText(credentials.get(i * 2 + 1));
                    text.setVisibility(VISIBLE);
                    icon.setVisibility(VISIBLE);
                } else {
                    text.setVisibility(INVISIBLE);
                    icon.setVisibility(INVISIBLE);
                }
                profile_verification_table.addView(row);
            }
            profile_verification_table.setVisibility(VISIBLE);
            if (verification_separator != null) {
                verification_separator.setVisibility(VISIBLE);
            }
        } else {
            profile_verification_table.setVisibility(GONE);
            if (verification_separator != null) {
                verification_separator.setVisibility(GONE);
            }
        }

        TableLayout profile_details_table = (TableLayout)findViewById(R.id.profile_details_table);
        profile_details_table.removeAllViews();

        // Parallel lists: entry i of titles labels entry i of details, so both are always added
        // together.
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> details = new ArrayList<>();

        if (StringUtils.isValid(profileData.work)) {
            titles.add(getResources().getString(R.string.WORK));
            details.add(profileData.work);
        }
        if (StringUtils.isValid(profileData.education)) {
            titles.add(getResources().getString(R.string.SCHOOL));
            details.add(profileData.education);
        }
        // Languages are joined with ", ". An empty list gives a string that isValid rejects, so
        // the row is left out.
        String languages = StringUtils.arrayToString(new ArrayList<>(profileData.languages), ", ");
        if (StringUtils.isValid(languages)) {
            titles.add(getResources().getString(R.string.LANGUAGES));
            details.add(languages);
        }
        // Only a positive rate is shown; for example 85 becomes "85%".
        if (profileData.metadata.responseRate > 0) {
            titles.add(getResources().getString(R.string.RESPONSE_RATE));
            details.add(String.format(Locale.getDefault(), "%d%%", profileData.metadata.responseRate));
        }
        // The response time is hidden when it matches the not-available resource string once all
        // whitespace is removed and case is ignored. A value that differs from it only in spacing
        // or letter case therefore counts as not available.
        if (StringUtils.isValid(profileData.metadata.responseTimeText) && profileData.metadata.responseTimeText. replaceAll("\\s", "").compareToIgnoreCase(getResources().getString(R.string.key_notavailable).replaceAll("\\s", "")) != 0) {
            titles.add(getResources().getString(R.string.RESPONSE_TIME));
            details.add(profileData.metadata.responseTimeText);
        }

        View details_separator = findViewById(R.id.profile_details_table_separator);
        if (titles.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each iteration adds a header row and a value row holding up to two entries. Five
            // entries give ceil(2.5) = 3 iterations and six TableRows, with the second column of
            // the last pair hidden.
            double rows = Math.ceil(titles.size() / 2.0);
            for (int i = 0; i < rows; i++) {
                TableRow row1 = (TableRow) inflater.inflate(R.layout.profile_details_header_row, null);
                TableRow row2 = (TableRow) inflater.inflate(R.layout.profile_details_row, null);
                TextView header = (TextView) row1.findViewById(R.id.profile_details_header_1);
                TextView text = (TextView) row2.findViewById(R.id.profile_details_1);
                text.setText(details.get(i * 2));
                header.setText(titles.get(i * 2));
                header = (TextView) row1.findViewById(R.id.profile_details_header_2);
                text = (TextView) row2.findViewById(R.id.profile_details_2);
                if (i * 2 + 1 < titles.size()) {
                    text.setText(details.get(i * 2 + 1));
                    header.setText(titles.get(i * 2 + 1));
                } else {
                    header.setVisibility(INVISIBLE);
                    text.setVisibility(INVISIBLE);
                }
                if (((TextView)row1.findViewById(R.id.profile_details_header_1)).getVisibility() == INVISIBLE && header.getVisibility() == INVISIBLE) {
                    ((TextView)row1.findViewById(R.id.profile_details_header_1)).setVisibility(GONE);
                    ((TextView)row1.findViewById(R.id.profile_details_header_2)).setVisibility(GONE);
                }
                // The header row is added before its value row so each title sits directly above
                // its value.
                profile_details_table.addView(row1);
                profile_details_table.addView(row2);
            }
            profile_details_table.setVisibility(VISIBLE);
            if (details_separator != null) {
                details_separator.setVisibility(VISIBLE);
            }
        } else {
            profile_details_table.setVisibility(GONE);
            if (details_separator != null) {
                details_separator.setVisibility(GONE);
            }
        }

        // Hidden when aboutMe is not valid. The "more" callback checks actionListener only at
        // click time.
        final DescriptionView section_description = (DescriptionView)findViewById(R.id.section_description);
        if (StringUtils.isValid(profileData.aboutMe)) {
            if (section_description != null) {
                section_description.setContent(profileData.aboutMe, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.onClickShowAboutMoreDescription();
                        }
                    }
                });
                section_description.setVisibility(VISIBLE);
            }
        } else {
            if (section_description != null) {
                section_description.setVisibility(GONE);
            }
        }
    }

    /**
     * Public, so the listings section can be rebuilt alone. profileData.listings must hold at
     * least min(cap, totalListings) entries, because the loop counts from totalListings, not from
     * the list's size.
     */
    public void displayUserListings(final ProfileData profileData) {
        // When totalListings is 0, the title, container and "more" link are all hidden and the
        // method returns before building any rows. The title text is still set on the hidden view.
        boolean isHidden = profileData.totalListings == 0;

        TextView title = (TextView)findViewById(R.id.profile_listings_title);
        title.setVisibility(isHidden ? GONE : VISIBLE);
        title.setText(String.format(Locale.getDefault(), "%s (%d)", StringUtils.toCapitalCase(getResources().getString(R.string.LISTINGS_TEXT)), profileData.totalListings));

        int maxShownListings = getResources().getInteger(R.integer.user_max_shown_listings);
        // The count shown is capped by the user_max_shown_listings integer resource. For example,
        // a cap of 3 with 10 listings builds 3 rows.
        int totalListingsToDisplay = Math.min(maxShownListings, profileData.totalListings);

        LinearLayout container = (LinearLayout)findViewById(R.id.profile_listings_container);
        container.removeAllViews();
        container.setVisibility(isHidden ? GONE : VISIBLE);

        TextView less_more = (TextView)findViewById(R.id.profile_listings_more);
        less_more.setVisibility(isHidden ? GONE : VISIBLE);

        if (isHidden) {
            return;
        }

        // Holds the previous row so a separator is added between rows but never before the first
        // one.
        View lastView = null;
        for (int i = 0; i < totalListingsToDisplay; i++) {

            if (lastView != null) {
                container.addView(Utility.getSectionSeparator(getContext()));
            }

            lastView = View.inflate(context, R.layout.user_listing_row, null);
            final ProfileListing listing = profileData.listings.get(i);
            TextView listing_title = (TextView)lastView.findViewById(R.id.listing_title);
            listing_title.setText(listing.listingTitle);

            SimpleDraweeView image = (SimpleDraweeView)lastView.findViewById(R.id.listing_image_view);
            if (image != null) {
                image.setImageURI(Uri.parse(listing.image));
            }

            TextView entire_app = (TextView)lastView.findViewById(R.id.listing_entire_app);
            TextView discount_percentage = (TextView)lastView.findViewById(R.id.listing_discount_percentage);

            String entireAppStr = Utility.getRoomTypeDescription(listing.roomType);
            int reviewsCount = listing.total_review;
            // The singular or plural review label depends on the count: 1 gives REVIEW, 2 gives
            // REVIEWS. With no reviews only the room type is shown.
            if (reviewsCount > 0) {
                entire_app.setText(String.format(Locale.getDefault(), "%s \u2022  %d %s", StringUtils.toCapitalCase(entireAppStr), reviewsCount, StringUtils.toCapitalCase(reviewsCount == 1 ? getResources().getString(R.string.REVIEW) : getResources().getString(R.string.REVIEWS))));
            } else {
                entire_app.setText(StringUtils.toCapitalCase(entireAppStr));
            }

            String bedroomText = getResources().getString(R.string.BEDROOMS_AMN);
            TextView bedrooms = (TextView)lastView.findViewById(R.id.listing_bedrooms);
            // Formatted with %s, so the value is printed with its own toString whatever its type.
            bedrooms.setText(String.format(Locale.getDefault(), "%s: %s", bedroomText, listing.bedrooms));

            String sleepsText = getResources().getString(R.string.SLEEPS_TEXT);
            TextView accommodates = (TextView)lastView.findViewById(R.id.listing_accommodates);
            accommodates.setText(String.format(Locale.getDefault(), "%s: %s", sleepsText, listing.accommodates));

            TextView currency = (TextView)lastView.findViewById(R.id.listing_currency);
            // With no priceDetails, the currency text, both prices and the badge are left as the
            // inflated layout set them.
            if (listing.priceDetails != null) {
                currency.setText(listing.priceDetails.currency);
            }

            TextView original_price = (TextView)lastView.findViewById(R.id.original_price);
            // The strike-through flag is ORed into the existing paint flags so the other flags
            // stay as they are.
            original_price.setPaintFlags(original_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            TextView discount_price = (TextView)lastView.findViewById(R.id.listing_discount_price);

            // An exactly zero discount shows only the regular price rounded to whole units (89.6
            // becomes "90") and hides the struck-through price and the badge. Any other discount
            // shows both prices through the default-locale NumberFormat, for example 1234.5 as
            // "1,234.5" in an English locale.
            if (listing.priceDetails != null && listing.priceDetails.totalDiscount == 0.0f) {
                discount_percentage.setVisibility(INVISIBLE);
                original_price.setVisibility(GONE);
                discount_price.setText(String.format(Locale.getDefault(), "%.0f", listing.priceDetails.regularNightlyPrice));
            } else if (listing.priceDetails != null) {

                discount_percentage.setVisibility(VISIBLE);
               original_price.setVisibility(VISIBLE);

                original_price.setText(String.format(Locale.getDefault(), "%s", NumberFormat.getInstance().format((double) listing.priceDetails.regularNightlyPrice)));
                discount_price.setText(String.format(Locale.getDefault(), "%s", NumberFormat.getInstance().format((double)listing.priceDetails.discountedNightlyPrice)));
            }
            // The badge is red for discount type "lmd" (case-insensitive) and green for any other
            // non-empty type. The text starts with totalDiscount rounded with %.0f, so 15.0 gives
            // "15% " followed by the two resource strings. This runs even when the discount is
            // zero and the badge is already hidden.
            if (listing.priceDetails != null && listing.priceDetails.discountType != null && !listing.priceDetails.discountType.isEmpty()) {
                if (listing.priceDetails.discountType.equalsIgnoreCase("lmd")) {
                    discount_percentage.setBackgroundResource(R.drawable.offer_background_red);
                    discount_percentage.setText(String.format(Locale.getDefault(), "%.0f%% %s", listing.priceDetails.totalDiscount, getResources().getString(R.string.LAST_MIN_OFF_FORMATTED) + "  " + getResources().getString(R.string.LAST_MINUTE_DEAL)));
                } else {
                    discount_percentage.setBackgroundResource(R.drawable.offer_background_green);
                    discount_percentage.setText(String.format(Locale.getDefault(), "%.0f%% %s", listing.priceDetails.totalDiscount, getResources().getString(R.string.LAST_MIN_OFF_FORMATTED) + "  " + getResources().getString(R.string.SPECIAL_DISCOUNT)));
                }
            }

            final CheckBox checkbox_favourite = (CheckBox)lastView.findViewById(R.id.checkbox_favourite);
            if (checkbox_favourite != null) {
                boolean isFavouriteVisible = true;
                String loggedInUserId = UserCredentials.getInstance().getUserId(getContext());
                // Hidden when nobody is logged in or the profile is the user's own
                if (loggedInUserId == null || loggedInUserId.compareTo(profileData.userUniqueId) == 0) {
                    isFavouriteVisible = false;
                    checkbox_favourite.setVisibility(GONE);
                }
                if (isFavouriteVisible) {
                    List<String> favourites = HAFirebaseObserverManager.getInstance().lastFavouriteListingDataIds();
                    // The initial checked state comes from the list of favourite listing ids held
                    // by HAFirebaseObserverManager. A null list leaves the box unchecked.
                    checkbox_favourite.setChecked(favourites != null && favourites.contains(listing.listingId));
                    checkbox_favourite.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final CheckBox checkBox = (CheckBox) v;
                            // Inside onClick, isChecked already reflects the new state. A tap that
                            // checks the box asks the favourites listener to add the listing, then
                            // resets the box to unchecked; a tap that unchecks it deletes the
                            // favourite directly through FavouritesListing without going through
                            // the listener.
                            if (checkBox.isChecked()) {
                                if (favouritesListenerRef != null) {
                                    FavouritesActionListener favouritesActionListener = favouritesListenerRef.get();
                                    if (favouritesActionListener != null) {
                                        favouritesActionListener.onAddFavourites(listing.listingId, listing.image, listing.priceDetails, listing.country, false);
                                    }
                                }
                                checkBox.setChecked(false);
                            } else {
                                FavouritesListing.delete(listing.listingId, listing.priceDetails, listing.country, false, true, null);
                            }
                        }
                    });
                    checkbox_favourite.setVisibility(VISIBLE);
                }
            }

            // The listing is stored as the row's tag, and the row's click handler reads it back
            // from the clicked view.
            lastView.setTag(listing);
            lastView.setClickable(true);
            lastView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ProfileListing listing = (ProfileListing)v.getTag();
                    if (actionListener != null) {
                        actionListener.onSelectListing(listing);
                    }
                }
            });

            container.addView(lastView);
        }

        // The "more" link is hidden when every listing already fits under the cap. With a cap of
        // 3, 3 listings hide it and 4 show it.
        less_more.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onClickSeeMoreListings();
                }
            }
        });

        if (profileData.totalListings <= maxShownListings) {
            less_more.setVisibility(GONE);
        }

    }

    /**
     * Builds the review rows the same way as the listings, but hides the title, separator,
     * container and "more" link when totalReviews is 0. The click listener is set before that
     * check, so it is in place whatever the count.
     */
    private void displayUserReviews(ProfileData profileData) {

        TextView title = (TextView)findViewById(R.id.profile_review_title);
        View top_separator = findViewById(R.id.profile_review_separator);
        LinearLayout container = (LinearLayout)findViewById(R.id.profile_review_container);
        container.removeAllViews();
        TextView less_more = (TextView)findViewById(R.id.profile_review_more);
        less_more.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onClickSeeMoreReviews();
                }
            }
        });

        int maxShownReviews = getResources().getInteger(R.integer.user_max_shown_reviews);

        if (profileData.totalReviews == 0) {
            title.setVisibility(GONE);
            top_separator.setVisibility(GONE);
            container.setVisibility(GONE);
            less_more.setVisibility(GONE);
        } else {
            title.setText(String.format(Locale.getDefault(), "%s (%d)", StringUtils.toCapitalCase(getResources().getString(R.string.REVIEWS)), profileData.totalReviews));
            title.setVisibility(VISIBLE);
            top_separator.setVisibility(VISIBLE);
            container.setVisibility(VISIBLE);
            less_more.setVisibility(VISIBLE);

            // Capped by the user_max_shown_reviews resource, and profileData.reviews must hold at
            // least this many entries. Only the last review view hides its separator, so no
            // separator is left trailing below the list.
            int totalReviewsToDisplay = Math.min(maxShownReviews, profileData.totalReviews);
            for (int i = 0; i < totalReviewsToDisplay; i++) {
                Review review = profileData.reviews.get(i);
                UserReviewView reviewView = new UserReviewView(context);
                reviewView.hideSeparator(i == totalReviewsToDisplay - 1);
                reviewView.display(review, false, false);
                container.addView(reviewView);
            }
            // The "more" link stays visible only when some reviews were not shown; for example a
            // cap of 2 with 2 reviews hides it.
            if (profileData.totalReviews <= maxShownReviews) {
                less_more.setVisibility(GONE);
            }
        }
    }

    /**
     * Mirrors displayUserReviews for references: it reads totalReferences and referencesList, uses
     * the same user_max_shown_reviews cap, and passes true as the last argument of display where
     * reviews pass false.
     */
    private void displayUserReferences(ProfileData profileData) {

        TextView title = (TextView)findViewById(R.id.profile_reference_title);
        View top_separator = findViewById(R.id.profile_reference_separator);
        LinearLayout container = (LinearLayout)findViewById(R.id.profile_reference_container);
        container.removeAllViews();
        TextView less_more = (TextView)findViewById(R.id.profile_reference_more);
        less_more.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onClickSeeMoreReferences();
                }
            }
        });

        int maxShownReviews = getResources().getInteger(R.integer.user_max_shown_reviews);

        if (profileData.totalReferences == 0) {
            title.setVisibility(GONE);
            top_separator.setVisibility(GONE);
            container.setVisibility(GONE);
            less_more.setVisibility(GONE);
        } else {
            title.setText(String.format(Locale.getDefault(), "%s (%d)", StringUtils.toCapitalCase(getResources().getString(R.string.REFERENCES_TEXT)), profileData.totalReferences));
            title.setVisibility(VISIBLE);
            top_separator.setVisibility(VISIBLE);
            container.setVisibility(VISIBLE);
            less_more.setVisibility(VISIBLE);

            // References are capped by the review limit resource, so changing that value changes
            // both sections.
            int totalReviewsToDisplay = Math.min(maxShownReviews, profileData.totalReferences);
            for (int i = 0; i < totalReviewsToDisplay; i++) {
                Review review = profileData.referencesList.get(i);
                UserReviewView reviewView = new UserReviewView(context);
                reviewView.hideSeparator(i == totalReviewsToDisplay - 1);
                reviewView.display(review, false, true);
                container.addView(reviewView);
            }
            if (profileData.totalReferences <= maxShownReviews) {
                less_more.setVisibility(GONE);
            }
        }
    }
}
