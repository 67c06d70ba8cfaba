package com.obravan.firebase.models;

import java.util.Date;

/**
 * One favourited listing as decoded by FavouritesListing: the listing id and the group it was
 * saved to.
 */
public class FavouritesListingData {
    public String listingId;
    public String groupKey;
    public String imageUrl;
    public Date timestamp;
}
