// Stand-in for the app's REST API: searching listings, the listings similar to one and the popular
// destinations, and for the place autocomplete and geocoding services the app calls beside it
// (under /maps/api/). Every answer is computed from the active listings in data/listings.json.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Places are the listings' cities ("Lisbon, Portugal") and countries ("Portugal"); a place lies at
 * the mean position of its listings. A text names a listing's place when each of its
 * comma-separated parts is the listing's city, state or country.
 */
final class Search {

    /** Where the place autocomplete and geocoding services are served. */
    static final String MAPS_PATH = "/maps/api/";

    private static final int DEFAULT_PER_PAGE = 50;
    /** Reverse geocoding answers with the nearest city within this distance; a search around a point reaches as far. */
    private static final double NEARBY_KM = 50;
    /** The app's key_checkin_date and key_checkout_date, in its yyyyMMdd format. */
    private static final String CHECKIN = "checkin";
    private static final String CHECKOUT = "checkout";
    /** How many similar listings one answer holds: the screen asks for no more and no other page. */
    private static final int SIMILAR_COUNT = 10;

    private final Listings listings;
    private final Calendars calendars;

    Search(Listings listings, Calendars calendars) {
        this.listings = listings;
        this.calendars = calendars;
    }

    /**
     * search_popular_destinations: one {"City, Country": "country code"} object per city, the city
     * with most listings first.
     */
    JsonElement popularDestinations(Call call) {
        List<Map.Entry<String, List<Listings.Listing>>> cities = new ArrayList<>(places(true).entrySet());
        cities.sort((a, b) -> b.getValue().size() - a.getValue().size());
        JsonArray answer = new JsonArray();
        for (Map.Entry<String, List<Listings.Listing>> city : cities) {
            JsonObject destination = new JsonObject();
            destination.addProperty(city.getKey(), city.getValue().get(0).countryCode);
            answer.add(destination);
        }
        return answer;
    }

    /**
     * api_search: the listings inside bounding_box ("swLat,swLng,neLat,neLng"), or else within
     * NEARBY_KM of lat and long (a search around the device) or in the place named by location,
     * that sleep the people, allow a stay from checkin to checkout (its
     * nights within the listing's minimum and maximum and free in its calendar), cost per night
     * between starting_price and end_price ("EUR 40", in that currency), are of one of
     * room_types[] and have all amenities[] (both comma-separated), with at least bedrooms,
     * bathrooms and beds. Sorted by sort (0 best
     * rated, 1 cheapest, 2 dearest first) and cut into pages of per_page; status is false for a
     * page without listings. Prices come in the currency of the request's cookie.
     */
    JsonObject search(Call call) {
        double[] box = numbers(call.param("bounding_box"), 4);
        double[] near = numbers(call.param("lat") + "," + call.param("long"), 2);
        String location = call.param("location");
        int people = (int) number(call.param("people"), 1);
        String[] minPrice = price(call.param("starting_price"));
        String[] maxPrice = price(call.param("end_price"));
        Set<String> roomTypes = set(call.param("room_types[]"));
        Set<String> amenities = set(call.param("amenities[]"));
        double bedrooms = number(call.param("bedrooms"), 0);
        double bathrooms = number(call.param("bathrooms"), 0);
        double beds = number(call.param("beds"), 0);

        List<Listings.Listing> found = new ArrayList<>();
        for (Listings.Listing listing : listings.active()) {
            boolean matches = (box != null ? inside(listing, box) : near != null
                    ? kilometres(near[0], near[1], listing.lat, listing.lng) <= NEARBY_KM : names(location, listing))
                    && listing.accommodates >= people
                    && calendars.allowsStay(listing, call.param(CHECKIN), call.param(CHECKOUT))
                    && (minPrice == null || nightly(listing, minPrice[0]) >= Double.parseDouble(minPrice[1]))
                    && (maxPrice == null || nightly(listing, maxPrice[0]) <= Double.parseDouble(maxPrice[1]))
                    && (roomTypes.isEmpty() || roomTypes.contains(listing.roomType))
                    && listing.amenities.containsAll(amenities)
                    && listing.bedrooms >= bedrooms && listing.bathrooms >= bathrooms && listing.beds >= beds;
            if (matches) {
                found.add(listing);
            }
        }
        found.sort(order((int) number(call.param("sort"), 0)));

        int perPage = Math.max(1, (int) number(call.param("per_page"), DEFAULT_PER_PAGE));
        int page = Math.max(1, (int) number(call.param("page"), 1));
        int totalPages = (found.size() + perPage - 1) / perPage;
        List<Listings.Listing> onPage = page > totalPages ? new ArrayList<Listings.Listing>()
                : found.subList((page - 1) * perPage, Math.min(found.size(), page * perPage));

        JsonArray results = new JsonArray();
        for (Listings.Listing listing : onPage) {
            results.add(listings.searchSummary(listing, listings.currencyOf(call, listing)));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", !onPage.isEmpty());
        answer.addProperty("total_count", found.size());
        answer.addProperty("total_entries", found.size());
        answer.addProperty("current_page", page);
        answer.addProperty("total_pages", totalPages);
        answer.addProperty("per_page", perPage);
        answer.add("bounding_box", box != null ? boundingBox(box) : boundsOf(found));
        answer.add("listings", results);
        return answer;
    }

    /**
     * api_similar_listings: the active listings like listing_id (in its city or of its room type),
     * not itself, that sleep the guests and allow a stay from checkin to checkout, as
     * SimilarListingsData: those in its city first, then the best rated. 404 for an unknown listing.
     */
    JsonElement similar(Call call) {
        Listings.Listing like = listings.anyById(call.param("listing_id"));
        if (like == null) {
            call.status = 404;
            return ApiServer.message("This listing is not available.");
        }
        int guests = (int) number(call.param("guests"), 1);
        List<Listings.Listing> found = new ArrayList<>();
        for (Listings.Listing listing : listings.active()) {
            if (!listing.id.equals(like.id) && listing.accommodates >= guests
                    && (listing.location().equals(like.location()) || listing.roomType.equals(like.roomType))
                    && calendars.allowsStay(listing, call.param(CHECKIN), call.param(CHECKOUT))) {
                found.add(listing);
            }
        }
        found.sort(Comparator.comparing((Listings.Listing listing) -> !listing.location().equals(like.location()))
                .thenComparing(order(0)));
        JsonArray answer = new JsonArray();
        for (Listings.Listing listing : found.subList(0, Math.min(SIMILAR_COUNT, found.size()))) {
            answer.add(listings.similarSummary(listing, listings.currencyOf(call, listing)));
        }
        return answer;
    }

    /**
     * Place autocomplete: the places a part of whose name starts with the input, as predictions
     * with a description; status ZERO_RESULTS when none does, REQUEST_DENIED without a key.
     */
    JsonObject autocomplete(Call call) {
        String input = call.param("input");
        JsonArray predictions = new JsonArray();
        if (input != null) {
            for (String place : places(false).keySet()) {
                if ((", " + place.toLowerCase(Locale.ROOT)).contains(", " + input.toLowerCase(Locale.ROOT))) {
                    JsonObject prediction = new JsonObject();
                    prediction.addProperty("description", place);
                    prediction.addProperty("place_id", place.toLowerCase(Locale.ROOT).replaceAll("[^a-z]+", "-"));
                    predictions.add(prediction);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", call.param("key") == null ? "REQUEST_DENIED"
                : input == null ? "INVALID_REQUEST" : predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        answer.add("predictions", predictions);
        return answer;
    }

    /**
     * Geocoding: for address, the place it names at the mean position of its listings; for latlng
     * ("lat,lng"), the nearest city within NEARBY_KM at that point. Results carry the locality and
     * country as address components.
     */
    JsonObject geocode(Call call) {
        String address = call.param("address");
        double[] point = numbers(call.param("latlng"), 2);
        List<Listings.Listing> place = new ArrayList<>();
        if (address != null) {
            for (Listings.Listing listing : listings.active()) {
                if (names(address, listing)) {
                    place.add(listing);
                }
            }
        } else if (point != null) {
            double nearest = NEARBY_KM;
            for (List<Listings.Listing> city : places(true).values()) {
                double[] centre = centre(city);
                double distance = kilometres(point[0], point[1], centre[0], centre[1]);
                if (distance <= nearest) {
                    nearest = distance;
                    place = city;
                }
            }
        }
        JsonArray results = new JsonArray();
        if (!place.isEmpty()) {
            Listings.Listing first = place.get(0);
            boolean oneCity = true;
            for (Listings.Listing listing : place) {
                oneCity &= listing.city.equals(first.city);
            }
            JsonArray components = new JsonArray();
            if (oneCity) {
                components.add(component(first.city, "locality"));
            }
            components.add(component(first.country, "country"));
            double[] at = point != null ? point : centre(place);
            JsonObject location = new JsonObject();
            location.addProperty("lat", at[0]);
            location.addProperty("lng", at[1]);
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject result = new JsonObject();
            result.addProperty("formatted_address", (oneCity ? first.city + ", " : "") + first.country);
            result.add("address_components", components);
            result.add("geometry", geometry);
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        answer.add("results", results);
        return answer;
    }

    /** Cities ("City, Country") and, unless only cities are asked for, countries, with their listings. */
    private Map<String, List<Listings.Listing>> places(boolean citiesOnly) {
        Map<String, List<Listings.Listing>> places = new LinkedHashMap<>();
        List<Listings.Listing> active = listings.active();
        for (Listings.Listing listing : active) {
            places.computeIfAbsent(listing.location(), k -> new ArrayList<Listings.Listing>()).add(listing);
        }
        for (Listings.Listing listing : citiesOnly ? new ArrayList<Listings.Listing>() : active) {
            places.computeIfAbsent(listing.country, k -> new ArrayList<Listings.Listing>()).add(listing);
        }
        return places;
    }

    private static boolean names(String text, Listings.Listing listing) {
        boolean named = false;
        for (String part : text == null ? new String[0] : text.split(",")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            if (!part.equalsIgnoreCase(listing.city) && !part.equalsIgnoreCase(listing.state)
                    && !part.equalsIgnoreCase(listing.country)) {
                return false;
            }
            named = true;
        }
        return named;
    }

    /** Inside the box, also when the box crosses the 180th meridian (west edge east of the east edge). */
    private static boolean inside(Listings.Listing listing, double[] box) {
        boolean longitude = box[1] <= box[3] ? listing.lng >= box[1] && listing.lng <= box[3]
                : listing.lng >= box[1] || listing.lng <= box[3];
        return listing.lat >= box[0] && listing.lat <= box[2] && longitude;
    }

    /** The nightly price after discount, in the currency; a currency the server doesn't know fails every bound. */
    private double nightly(Listings.Listing listing, String currency) {
        try {
            return listings.convert(listing.nightlyPrice * (100 - listing.discountPercent) / 100, listing.currency, currency);
        } catch (NullPointerException unknownCurrency) {
            return Double.NaN;
        }
    }

    private Comparator<Listings.Listing> order(int sort) {
        Comparator<Listings.Listing> byPrice = Comparator.comparingDouble(listing -> nightly(listing, "EUR"));
        if (sort == 1) {
            return byPrice;
        } else if (sort == 2) {
            return byPrice.reversed();
        }
        return Comparator.comparingDouble((Listings.Listing listing) -> listing.rating).reversed()
                .thenComparing(Comparator.comparingInt((Listings.Listing listing) -> listing.reviewsCount).reversed());
    }

    /** "EUR 40" as {currency, amount}; null when absent. */
    private static String[] price(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.trim().split("\\s+");
        return parts.length == 2 ? new String[] {parts[0].toUpperCase(Locale.ROOT), parts[1]} : new String[] {"EUR", parts[0]};
    }

    private static Set<String> set(String commaSeparated) {
        return commaSeparated == null ? new HashSet<String>() : new HashSet<>(Arrays.asList(commaSeparated.split("\\s*,\\s*")));
    }

    private static double number(String value, double otherwise) {
        try {
            return value == null ? otherwise : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** count comma-separated numbers, or null when the value has another form. */
    private static double[] numbers(String value, int count) {
        String[] parts = value == null ? new String[0] : value.split(",");
        if (parts.length != count) {
            return null;
        }
        double[] numbers = new double[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = number(parts[i].trim(), Double.NaN);
            if (Double.isNaN(numbers[i])) {
                return null;
            }
        }
        return numbers;
    }

    private static JsonObject boundingBox(double[] box) {
        JsonObject bounds = new JsonObject();
        bounds.addProperty("sw_lat", box[0]);
        bounds.addProperty("sw_long", box[1]);
        bounds.addProperty("ne_lat", box[2]);
        bounds.addProperty("ne_long", box[3]);
        return bounds;
    }

    private static JsonObject boundsOf(List<Listings.Listing> found) {
        if (found.isEmpty()) {
            return null;
        }
        double[] box = {90, 180, -90, -180};
        for (Listings.Listing listing : found) {
            box[0] = Math.min(box[0], listing.lat);
            box[1] = Math.min(box[1], listing.lng);
            box[2] = Math.max(box[2], listing.lat);
            box[3] = Math.max(box[3], listing.lng);
        }
        return boundingBox(box);
    }

    private static double[] centre(List<Listings.Listing> place) {
        double lat = 0;
        double lng = 0;
        for (Listings.Listing listing : place) {
            lat += listing.lat / place.size();
            lng += listing.lng / place.size();
        }
        return new double[] {lat, lng};
    }

    private static double kilometres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static JsonObject component(String name, String type) {
        JsonObject component = new JsonObject();
        component.addProperty("long_name", name);
        component.addProperty("short_name", name);
        JsonArray types = new JsonArray();
        types.add(type);
        component.add("types", types);
        return component;
    }
}
