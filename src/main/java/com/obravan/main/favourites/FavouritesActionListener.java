package com.obravan.main.favourites;

import com.obravan.models.api.Pricing;

/**
 * Favourites actions on a listing: add it to a favourites group, or create a new group for it.
 */
public interface FavouritesActionListener {
    void onAddFavourites(String listingId, String listingImage, Pricing pricing, String userCountryCode, boolean instantBookingSupported);

    void onCreateNewFavouritesList(String listingId, String listingImage, Pricing pricing, String userCountryCode, boolean instantBookingSupported);
}
