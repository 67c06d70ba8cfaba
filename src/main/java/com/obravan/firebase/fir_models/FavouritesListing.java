/*
 * Keeps the user's favourite listings in the Firebase database, one node per listing id under the
 * user's favourites path, and keeps each listing's group record (cover image, image list and
 * count) in step as listings are added or removed. Adding goes through save, which may first fetch
 * and update the group via Favourites.get before saveListing writes the listing node. Removing
 * goes through delete, which may first read the listing and the other listings of its group to
 * recompute the group's count and cover image. Reads come back from HAFirebaseManager.query and
 * are turned into FavouritesListingData by decodeValue and mDecodeValue, using the same
 * string-resource key names the writers use. Each add or remove also sends an analytics event.
 */
package com.obravan.firebase.fir_models;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.obravan.analytics.Analytics;
import com.obravan.firebase.HAFirebaseManager;
import com.obravan.firebase.HAFirebaseModel;
import com.obravan.firebase.HAFirebaseOpResults;
import com.obravan.firebase.HAFirebaseRunnable;
import com.obravan.firebase.models.FavouritesData;
import com.obravan.firebase.models.FavouritesListingData;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.Pricing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FavouritesListing extends HAFirebaseModel
{
	/**
	 * Group this listing belongs to; when set, observe filters by it and the broadcast key and
	 * path match include it.
	 */
	public String groupKey;

    public FavouritesListing()
    {
        super();
    }

	/**
	 * A set firebaseKey makes decodeValue return one FavouritesListingData instead of a list.
	 */
	public FavouritesListing(String listingId)
	{
		this.firebaseKey = listingId;
	}

	@Override
	public boolean pathContainsKey(String key)
	{
		// Matches the group key or the listing key exactly, so a change under either one counts as
		// touching this model before falling back to the base check.
		if (this.groupKey != null && this.groupKey.compareTo(key) == 0)
			return true;
		else if (this.firebaseKey != null && this.firebaseKey.compareTo(key) == 0)
			return true;
		else
			return super.pathContainsKey(key);
	}

	@Override
	public String updateBroadcastEventKey()
	{
		// Appends each key that is set, so a base key K with group g1 and listing l9 gives
		// K_g1_l9, and with neither set just K.
		String key = FavouritesListing.broadcastEventKey();
		if (this.groupKey != null)
			key += "_" + this.groupKey;

		if (this.firebaseKey != null)
			key += "_" + this.firebaseKey;
		
		return key;
	}

	public static String broadcastEventKey()
	{
		MainApplication mainApp = MainApplication.getInstance();
		String broadcastKey = mainApp.getString(R.string.broadcast_firebase_favourites_listings_updated);
		return broadcastKey;
	}

    /**
     * Builds the path segments to the listings node: database root, the user id when known, the
     * favourites path, then the listings path. With no user id, the user segment is skipped and
     * the path is one element shorter.
     */
    public static ArrayList<String> firebasePaths()
    {
        MainApplication mainApp = MainApplication.getInstance();
        ArrayList<String> array = new ArrayList<String>();
        array.add(mainApp.getString(R.string.firebase_database_path));
        String userId = UserCredentials.getInstance().getUserId(mainApp);
        if (userId != null)
            array.add(userId);

        array.add(mainApp.getString(R.string.firebase_database_favourites_path));
        array.add(mainApp.getString(R.string.firebase_database_favourites_listings_path));
        return array;
    }

	/**
	 * fetchGroup chooses whether the group record is fetched and updated first, or whether
	 * groupName and groupKey are used as given.
	 */
	public static void saveToFavouritesGroup(String listingId, final String imageUrl, final Pricing pricing, final String cityName, final boolean instantBookable, String groupName, String groupKey, boolean fetchGroup)
	{
		save(listingId, imageUrl, pricing, cityName, instantBookable, groupName, groupKey, fetchGroup);
	}

	private static void save(final String listingId, final String imageUrl, final Pricing pricing, final String cityName, final boolean instantBookable, String groupName, String groupKey, boolean fetchGroup)
	{
		final MainApplication mainApp = MainApplication.getInstance();

		// This map is built once and handed to the group callbacks, so the timestamp is the time
		// of the call, not of the write.
		final HashMap<String, Object> map = new HashMap<String, Object>();

		if (imageUrl != null)
			map.put(mainApp.getString(R.string.firebase_image_url_key), imageUrl);

		// The timestamp is stored as formatted text, not a number. mDecodeValue parses the fields
		// of this pattern up to the seconds and ignores the trailing marker.
		SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy', 'HH:mm:ssa", Locale.US);
        map.put(mainApp.getString(R.string.firebase_timestamp_key), sdf.format(new Date()));

		// When fetchGroup is set but both groupKey and groupName are null, neither branch runs and
		// nothing is saved or tracked.
		if (fetchGroup)
		{
			// The group key is preferred over the name; the name lookup is used only when no key
			// is given.
			if (groupKey != null)
			{
				Favourites.get(null, groupKey, new HAFirebaseRunnable()
				{
					@Override
					public void run(DatabaseReference ref, Object value)
					{
						// If the lookup does not yield FavouritesData, the listing itself is not
						// saved either.
						if (value instanceof FavouritesData)
						{
							FavouritesData fd = (FavouritesData)value;
							fd.imageURLString = imageUrl;
							if (imageUrl != null && fd.imageURLS != null && !fd.imageURLS.contains(imageUrl))
								fd.imageURLS.add(imageUrl);

							// The count is raised by one per save, even if this listing was
							// already stored in the group.
							fd.favCount += 1;
							Favourites.save(fd);

                            // The listing is written with the name and key read from the fetched
                            // group, so a lookup by name still stores the group key.
                            saveListing(listingId, map, pricing, cityName, instantBookable, fd.name, fd.key);
						}
					}
				});
			}
			else if (groupName != null)
			{
				Favourites.get(groupName, null, new HAFirebaseRunnable()
				{
					@Override
					public void run(DatabaseReference ref, Object value)
					{
						if (value instanceof FavouritesData)
						{
							FavouritesData fd = (FavouritesData)value;
							fd.imageURLString = imageUrl;
							if (imageUrl != null && fd.imageURLS != null && !fd.imageURLS.contains(imageUrl))
								fd.imageURLS.add(imageUrl);

							fd.favCount += 1;
							Favourites.save(fd);

                            saveListing(listingId, map, pricing, cityName, instantBookable, fd.name, fd.key);
						}
					}
				});
			}
		}
		else
        {
            // Without a fetch the group record is left untouched and the caller's name and key are
            // stored as given.
            saveListing(listingId, map, pricing, cityName, instantBookable, groupName, groupKey);
        }
	}

    /**
     * Adds the group key to the map, appends the listing id to the path and writes the node, then
     * reports an add. A null listing id writes nothing and sends no event.
     */
    private static void saveListing(final String listingId, HashMap<String, Object> map, Pricing pricing, String cityName, boolean instantBookable, String groupName, String groupKey)
    {
        ArrayList<String> f = FavouritesListing.firebasePaths();
        MainApplication mainApp = MainApplication.getInstance();

        if (groupKey != null)
            map.put(mainApp.getString(R.string.firebase_group_key), groupKey);

        if (listingId != null)
        {
            f.add(listingId);
            HAFirebaseManager.save(f, false, map, null);

            sendAnalytics(mainApp, listingId, pricing, cityName, instantBookable, true, groupName);
        }
    }

	/**
	 * With fetchFirst the stored listing is read so its group can be updated, and the removal
	 * event then carries the fetched group's name; groupName is used only when fetchFirst is
	 * false.
	 */
	public static void delete(final String listingId, final Pricing pricing, final String cityName, final boolean instantBookable, boolean fetchFirst, String groupName)
	{
		if (listingId != null)
		{
			if (fetchFirst)
			{
				getListing(listingId, new HAFirebaseRunnable()
				{
					@Override
					public void run(DatabaseReference ref, Object value)
					{
						if (value instanceof FavouritesListingData)
						{
							final FavouritesListingData fld = (FavouritesListingData)value;

							// A listing without a group key is only deleted, with no group update
							// and no analytics event.
							if (fld.groupKey != null)
							{
								getListingsInGroup(fld.groupKey, new HAFirebaseRunnable()
								{
									@Override
									public void run(DatabaseReference ref, Object value)
									{
										String imageUrlToSave = null;
										long favCount = 0;

										if (value != null && value instanceof List)
										{
											List<FavouritesListingData> list = (List<FavouritesListingData>)value;
											// Only listings other than the one being removed are
											// counted, whether or not it is still in the list. An
											// empty list leaves the count at 0.
											for (FavouritesListingData listingData : list)
												if (listingData.listingId.compareTo(listingId) != 0)
													favCount++;

											// The new cover image is the image of the first other
											// listing in the list order; with no other listing it
											// stays null.
											for (FavouritesListingData listingData : list)
											{
												if (listingData.listingId.compareTo(listingId) != 0)
												{
													imageUrlToSave = listingData.imageUrl;
													break;
												}
											}
										}

										final String fImageURLRemove = fld.imageUrl;
										final String fImageURLToSave = imageUrlToSave;
										final long fCount = favCount;

										Favourites.get(null, fld.groupKey, new HAFirebaseRunnable()
										{
											@Override
											public void run(DatabaseReference ref, Object value)
											{
												if (value instanceof FavouritesData)
												{
													FavouritesData fd = (FavouritesData)value;
													fd.imageURLString = fImageURLToSave;
													if (fd.imageURLS != null)
														fd.imageURLS.remove(fImageURLRemove);
													// The count is replaced with the recomputed value
													// rather than decremented, so drift from earlier
													// saves is corrected.
													fd.favCount = fCount;

													Favourites.save(fd);

													MainApplication mainApp = MainApplication.getInstance();
													sendAnalytics(mainApp, listingId, pricing, cityName, instantBookable, false, fd.name);
												}
											}
										});
									}
								});
							}
						}

						// The listing node is deleted here whether or not the read found data, and
						// this call is made once the group query has been started, not from inside
						// its callback.
						ArrayList<String> f = FavouritesListing.firebasePaths();
						f.add(listingId);
						HAFirebaseManager.delete(f, null);
					}
				});
			}
			else
			{
				ArrayList<String> f = FavouritesListing.firebasePaths();
				f.add(listingId);
				HAFirebaseManager.delete(f, null);

				// Without a fetch the group record is not adjusted; only the node is removed and
				// the event sent.
				sendAnalytics(MainApplication.getInstance(), listingId, pricing, cityName, instantBookable, false, groupName);
			}
		}
	}

    /*
     * Observes a single listing under the favourite listings path.
     */
    public void observeListingId(String listingId)
    {
        ArrayList<String> f = FavouritesListing.firebasePaths();
        if (listingId != null)
        {
            f.add(listingId);
            super.observe(f);
        }
    }

	@Override
	public void observe()
	{
		// With a group key, the listings path is observed filtered to entries whose group-key
		// field equals it; otherwise all listings are observed.
		if (this.groupKey != null)
		{
			MainApplication mainApp = MainApplication.getInstance();
			HashMap<String, String> map = new HashMap<String, String>();
			String paramName = mainApp.getString(R.string.firebase_group_key);
			map.put(paramName, this.groupKey);
			super.observe(FavouritesListing.firebasePaths(), map);
		}
		else
		{
			super.observe(FavouritesListing.firebasePaths());
		}
	}

    /**
     * Reads one listing node and passes it to runnable as data with its listingId filled in. If
     * the node does not decode, data is left as it was and runnable still runs.
     */
    private static void getListing(final String listingId, final HAFirebaseRunnable runnable)
    {
        ArrayList<String> f = FavouritesListing.firebasePaths();
        f.add(listingId);

        HAFirebaseManager.query(f, null, new HAFirebaseRunnable()
        {
            @Override
            public void run(DatabaseReference ref, Object value)
            {
                @SuppressWarnings(value = "unchecked")
                HashMap<String, Object> o = (HashMap<String, Object>)((HAFirebaseOpResults)value).info;

                FavouritesListingData fld = (FavouritesListingData)FavouritesListing.mDecodeValue(o);
                if (fld != null)
                {
                    fld.listingId = listingId;
                    runnable.data = fld;
                }

                runnable.run();
            }
        });

    }

    /**
     * Queries the listings node filtered by the group-key field and passes runnable a List of
     * FavouritesListingData, or null when the query returns no info.
     */
    public static void getListingsInGroup(String groupKey, final HAFirebaseRunnable runnable)
    {
        ArrayList<String> f = FavouritesListing.firebasePaths();
        MainApplication mainApp = MainApplication.getInstance();

        HashMap<String, String> statement = new HashMap<String, String>();
        String paramName = mainApp.getString(R.string.firebase_group_key);
        statement.put(paramName, groupKey);

        HAFirebaseManager.query(f, statement, new HAFirebaseRunnable()
        {
            @Override
            public void run(DatabaseReference ref, Object value)
            {
                @SuppressWarnings(value = "unchecked")
                HashMap<String, Object> o = (HashMap<String, Object>)((HAFirebaseOpResults)value).info;

                // A fresh instance has no firebaseKey, so decodeValue takes the list branch and
                // keys each entry by its child name.
                FavouritesListing fav = new FavouritesListing();
                runnable.data = (List<?>)fav.decodeValue(o);

                runnable.run();
            }
        });
    }

	@Override
	public Object decodeValue(Object value)
	{
		if (value == null)
			return null;
		
		if (value instanceof HashMap)
		{
            // Single-listing mode: the map is one listing's fields and the id comes from this
            // model.
            if (this.firebaseKey != null)
            {
                final FavouritesListingData fld = (FavouritesListingData)FavouritesListing.mDecodeValue(value);
                fld.listingId = this.firebaseKey;
                return fld;
            }
            else
            {
                @SuppressWarnings(value = "unchecked")
                HashMap<String, Object> map = (HashMap<String, Object>)value;
                List<Object> list = new ArrayList<Object>();

                for (Map.Entry<String, Object> entry : map.entrySet())
                {
                    final Object listingValue = entry.getValue();
                    // Child entries that are not maps are skipped, so the list can be shorter than
                    // the map.
                    if (listingValue instanceof HashMap)
                    {
                        final FavouritesListingData fld = (FavouritesListingData)FavouritesListing.mDecodeValue(listingValue);
                        fld.listingId = entry.getKey();
                        list.add(fld);
                    }
                }

                return list;
            }
		}
		else
		{
			return value;
		}
	}

    /**
     * Turns one listing's field map into FavouritesListingData; a non-map value gives null. Each
     * field is taken only when it is a String, otherwise it stays unset.
     */
    private static Object mDecodeValue(Object value)
    {
        if (value == null)
            return null;

        if (value instanceof HashMap)
        {
            MainApplication mainApp = MainApplication.getInstance();

            SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy', 'HH:mm:ss", Locale.US);
            FavouritesListingData fld = new FavouritesListingData();

            @SuppressWarnings(value = "unchecked")
            HashMap<String, Object> map = (HashMap<String, Object>)value;

            String paramName = mainApp.getString(R.string.firebase_group_key);
            Object obj = map.get(paramName);
            if (obj instanceof String)
                fld.groupKey = (String)obj;

            paramName = mainApp.getString(R.string.firebase_image_url_key);
            obj = map.get(paramName);
            if (obj instanceof String)
                fld.imageUrl = (String)obj;

            paramName = mainApp.getString(R.string.firebase_timestamp_key);
            obj = map.get(paramName);
            if (obj instanceof String)
            {
                try
                {
                    // A timestamp that fails to parse leaves timestamp unset while the other
                    // fields are still returned.
                    fld.timestamp = sdf.parse((String)obj);
                }
                catch (ParseException pe)
                {}
            }

            return fld;
        }
        else
        {
            return null;
        }
    }

	/**
	 * Sends an add or remove event; a null context sends nothing, and a null Pricing sends a null
	 * price with the user's stored currency.
	 */
	private static void sendAnalytics(Context context, String identifier, Pricing pricing, String cityName, boolean instantBookable, boolean isAdd, String groupName)
	{
		if (context == null)
			return;

		final Analytics analytics = Analytics.getInstance();
		if (analytics != null)
		{
			Float price = null;
			String currency = UserCredentials.getInstance().getCurrency(context);
			if (pricing != null)
			{
				price = pricing.regularNightlyPrice;
				// Any discount switches to the discounted price: regular 120 with totalDiscount 15
				// reports discountedNightlyPrice.
				if (pricing.totalDiscount > 0.0f)
					price = pricing.discountedNightlyPrice;

				// The pricing currency replaces the user's currency even when it is null.
				currency = pricing.currency;
			}

			if (isAdd)
			{
				analytics.trackAddToFavourites(context, identifier, cityName, instantBookable, currency, price, groupName);
			}
			else
			{
				analytics.trackRemoveFromFavourites(context, identifier, cityName, instantBookable, currency, price, groupName);
			}
		}
	}
}
