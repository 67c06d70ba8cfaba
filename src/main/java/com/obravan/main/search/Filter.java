/*
 * Builds and holds the state of a search filter screen: option lists for sorting, room types, size
 * counts and amenities, a price-range map, and a flat filterData list that a list adapter renders
 * row by row. The constructor fills the option lists from string resources and restores selections
 * from a saved search. It then lays them out in filterData as header strings, option objects and
 * HashMap rows whose "view_type" marks a show-more row ("4") or the price slider ("5"). filterData
 * holds the same objects as the option lists, so selecting, resetting or updateValues changes what
 * the list shows. The neighbourhood and amenity sections show five entries until
 * addMoreNeighbourHoods or addMoreAmenities expands them.
 */
package com.obravan.main.search;

import android.content.Context;

import com.obravan.main.R;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.search.Amenity;
import com.obravan.models.api.search.Neighbourhood;
import com.obravan.models.api.search.RoomType;
import com.obravan.models.api.search.SavedRecentSearch;
import com.obravan.models.api.search.SizeType;
import com.obravan.models.api.search.SortOption;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Filter implements Serializable {

    //amenities
    public ArrayList<Amenity>   amenities;
    //neighbourhoods
    public ArrayList<Neighbourhood> neighbourhoods;
    //room types
    public ArrayList<RoomType> roomTypes;
    //size types (bedroom,bathroom etc)
    public ArrayList<SizeType> sizeTypes;
    //sort options
    public ArrayList<SortOption> sortOptions;

    /**
     * updateValues merges into this only when it is already non-null, and generateHash passes it
     * along as it is.
     */
    public SizeType selectedSizeType;
    /**
     * Keys: min_value and max_value (slider bounds), min_selected_value and max_selected_value
     * (the chosen range), currency, and view_type "5". This same map object is an element of
     * filterData, so edits here show up in the price row.
     */
    public HashMap<String, String> priceRange;

    /**
     * Mixed rows in display order: section headers as Strings, option objects, and HashMap rows
     * for show-more and the price slider. Callers tell rows apart by type and by the "view_type"
     * key.
     */
    public ArrayList<Object> filterData;

    /**
     * Transient, so serialization does not write it and a deserialized Filter has it null. reset
     * and the constructor read it.
     */
    private transient Context context;
    /**
     * Private, so only setDirty and reset change it. The dialog reads it to enable or dim its
     * reset control.
     */
    private boolean isDirty = false;

    public void setDirty(){
        isDirty=true;
    }

    public boolean isDirty(){
        return isDirty;
    }

    /**
     * The map holds the same list and map objects as the fields, not copies, so changes made
     * through it change this filter. Its keys are exactly the ones updateValues reads, so passing
     * this map to another Filter's updateValues copies the selections across. filterData and
     * context are left out.
     */
    public HashMap<String,Object> generateHash(){

        HashMap<String,Object> hashMap = new HashMap<>();
        hashMap.put("neighbourhoods", neighbourhoods);
        hashMap.put("roomTypes",roomTypes);
        hashMap.put("sizeTypes",sizeTypes);
        hashMap.put("amenities", amenities);
        hashMap.put("selectedSizeType",selectedSizeType);
        hashMap.put("priceRange",priceRange);
        hashMap.put("sortOptions",sortOptions);

        return hashMap;
    }

    /**
     * Each section is applied only if its key is present. A present key must map to a non-null
     * value of the expected type, or the cast or the loop throws. Incoming items are matched to
     * existing ones by exact name (compareTo == 0). Only the first match is updated, and names
     * with no match are ignored, so this never adds or removes options.
     */
    public void updateValues(HashMap<String,Object> values){


        if(values.containsKey("sortOptions")) {
            ArrayList<SortOption> sortOptionArrayList = (ArrayList<SortOption>) values.get("sortOptions");
            for (SortOption sortOption : sortOptionArrayList) {
                for (SortOption sortOption1 : this.sortOptions) {
                    if (sortOption1.name.compareTo(sortOption.name) == 0) {
                        sortOption1.updateFrom(sortOption);
                        break;
                    }
                }
            }
        }

        if(values.containsKey("neighbourhoods")) {
            ArrayList<Neighbourhood> arrayList = (ArrayList<Neighbourhood>) values.get("neighbourhoods");
            for (Neighbourhood n : arrayList) {
                for (Neighbourhood n1 : this.neighbourhoods) {
                    if (n1.name.compareTo(n.name) == 0) {
                        // Neighbourhoods copy only the selection flag, while the other sections
                        // use updateFrom.
                        n1.isSelected = n.isSelected;
                        break;
                    }
                }
            }
        }


        if(values.containsKey("roomTypes")) {
            ArrayList<RoomType> roomTypeArrayList = (ArrayList<RoomType>) values.get("roomTypes");
            for (RoomType roomType : roomTypeArrayList) {
                for (RoomType roomType1 : this.roomTypes) {
                    if (roomType1.name.compareTo(roomType.name) == 0) {
                        roomType1.updateFrom(roomType);
                        break;
                    }
                }
            }
        }

        if(values.containsKey("sizeTypes")) {
            ArrayList<SizeType> sizeTypeArrayList = (ArrayList<SizeType>) values.get("sizeTypes");
            for (SizeType sizeType : sizeTypeArrayList) {
                for (SizeType sizeType1 : this.sizeTypes) {
                    if (sizeType1.name.compareTo(sizeType.name) == 0) {
                        sizeType1.updateFrom(sizeType);
                        break;
                    }
                }
            }
        }

        if(values.containsKey("amenities")) {
            ArrayList<Amenity> amenityArrayList = (ArrayList<Amenity>) values.get("amenities");
            for (Amenity amenity : amenityArrayList) {
                for (Amenity amenity1 : this.amenities) {
                    if (amenity1.name.compareTo(amenity.name) == 0) {
                        amenity1.updateFrom(amenity);
                        break;
                    }
                }
            }
        }

        // Merged entry by entry, so keys missing from the incoming map, such as view_type, keep
        // their current values. The merge is skipped when this filter has no map yet.
        if(values.containsKey("priceRange") && this.priceRange != null) {
            HashMap<String, String> priceRange = (HashMap<String, String>) values.get("priceRange");
            for (Map.Entry<String, String> entry : priceRange.entrySet()) {
                this.priceRange.put(entry.getKey(), entry.getValue());
            }
        }

        if(values.containsKey("selectedSizeType") && this.selectedSizeType != null){
            SizeType sizeType = (SizeType) values.get("selectedSizeType");
            this.selectedSizeType.updateFrom(sizeType);
        }

    }

    /**
     * context must be non-null, because every label and key below is read from its resources. The
     * lists are created first because initializeDefaultFilterOptions fills them and tests their
     * sizes.
     */
    public Filter(Context context, SavedRecentSearch recentSearch){
        this.amenities          = new ArrayList<>();
        this.neighbourhoods     = new ArrayList<>();
        this.roomTypes          = new ArrayList<>();
        this.sizeTypes          = new ArrayList<>();
        this.sortOptions        = new ArrayList<>();

        this.filterData         = new ArrayList<>();

        this.context            = context;
        initializeDefaultFilterOptions(recentSearch);
    }


    private void initializeDefaultFilterOptions(SavedRecentSearch previouslySelectedSearch){
        // Must run first: the sections below are added only for lists that are already non-empty.
        initFilterData(previouslySelectedSearch);

        Context context = this.context;

        if (this.sortOptions.size() > 0){
            this.filterData.add(context.getString(R.string.SORT_BY_TEXT));
            this.filterData.addAll(this.sortOptions);
        }

        if (this.neighbourhoods.size() > 0){

            this.filterData.add("NEIGHBOURHOODS");
            // With more than five entries, only the first five are listed, followed by a show-more
            // row. For example, 8 neighbourhoods give the header, items 0–4 and the row. With five
            // or fewer, all entries go in and no row is added. This row's title is a literal,
            // while the amenities row below uses a string resource.
            if (this.neighbourhoods.size() > 5){
                for (int i = 0; i< 5; i++){
                    this.filterData.add(this.neighbourhoods.get(i));
                }
                HashMap<String,String> h = new HashMap<String, String>();
                h.put("title","Show more");
                h.put("view_type", Integer.toString(4));
                this.filterData.add(h);
            } else {
                this.filterData.addAll(this.neighbourhoods);
            }


        }

        if (this.roomTypes.size() > 0){
            this.filterData.add(context.getString(R.string.ROOM_TYPE_AMN).toUpperCase());
            this.filterData.addAll(this.roomTypes);
        }

        if (this.sizeTypes.size() > 0) {
            this.filterData.add(context.getString(R.string.ROOM_SIZE_AMN).toUpperCase());
            this.filterData.addAll(this.sizeTypes);
        }
        // The price header and price row are added unconditionally, unlike the other sections.
        this.filterData.add(StringUtils.toCapitalCase(context.getString(R.string.PRICE_TEXT)));

        this.priceRange = new HashMap<>();

        // A positive value from ApiManager wins; otherwise the stored text is parsed, which throws
        // NumberFormatException if it is not an integer. For example, an API value of 0 and a
        // stored "10" give 10. The max bound on the next line works the same way.
        int minSearchRange = ApiManager.getInstance().getMinSearchRange(); minSearchRange = minSearchRange>0?minSearchRange:Integer.parseInt(Utility.getMin_price_range(context));;

        int maxSearchRange = ApiManager.getInstance().getMaxSearchRange(); maxSearchRange = maxSearchRange>0?maxSearchRange:Integer.parseInt(Utility.getMax_price_range(context));
        this.priceRange.put("min_value", Integer.toString(minSearchRange));
        this.priceRange.put("max_value", Integer.toString(maxSearchRange));

        //set the selected price range according to the previously saved search
        if (previouslySelectedSearch != null && previouslySelectedSearch.getStarting_price() != null){
            // Saved prices are stored as the saved strings, without parsing or clamping to the
            // bounds above.
            this.priceRange.put("min_selected_value", previouslySelectedSearch.getStarting_price());
        }
        else
            this.priceRange.put("min_selected_value",Integer.toString(minSearchRange));
        if (previouslySelectedSearch != null && previouslySelectedSearch.getEnd_price() != null){
            this.priceRange.put("max_selected_value",previouslySelectedSearch.getEnd_price());
        }
        else {
            this.priceRange.put("max_selected_value", Integer.toString(maxSearchRange));
        }


        //retrieve all bedrooms for previous search and set them on the correct indices.
        if (previouslySelectedSearch != null && previouslySelectedSearch.getBed_rooms() != null && this.sizeTypes.size() > 0){
            for (SizeType sizeType : this.sizeTypes){
                if (sizeType.name.compareTo(context.getString(R.string.BEDROOMS_AMN)) == 0){
                    for (int i=0; i<sizeType.values.length; i++){
                        String value = sizeType.values[i];
                        if (previouslySelectedSearch.getBed_rooms().compareToIgnoreCase(value) == 0){
                              //we retrieve this room value based on the string (text value) from previouslySelectedSearch and convert it to the title = value pair.
                            sizeType.selectedPosition = i;
                            break;
                        }
                    }
                    break;
                }
            }
        }

        //Check For The Currency

        String currencyLabel =  UserCredentials.getInstance().getCurrency(context);

        // A null currency from the user credentials falls back to "USD".
        currencyLabel = currencyLabel == null ? "USD" : currencyLabel;

        this.priceRange.put("currency", currencyLabel);

        this.priceRange.put("view_type",Integer.toString(5));
        // Added only after all keys are set. reset later edits this same map in place.
        this.filterData.add(this.priceRange);

        if (this.amenities.size() > 0){
            this.filterData.add(context.getString(R.string.AMENITIES_TEXT).toUpperCase());
            if (this.amenities.size() > 5){
                for (int i = 0; i< 5; i++){
                    this.filterData.add(this.amenities.get(i));
                }
                HashMap<String,String> h = new HashMap<String, String>();
                h.put("title", context.getString(R.string.SHOW_MORE));
                h.put("view_type", Integer.toString(4));
                this.filterData.add(h);
            } else {
                this.filterData.addAll(this.amenities);
            }
        }

    }

    /**
     * Finds the index of the first Neighbourhood in filterData. Five previews were placed there,
     * so the show-more row sits at position + 5. For this reason, call it only while that row is
     * still present. An empty filterData leaves position at -1, and a match at index 0 is not
     * expanded.
     */
    public void addMoreNeighbourHoods(){

        int position = -1;
        for (Object object: this.filterData){
            position++;
            if (object instanceof  Neighbourhood){
                break;
            }
        }
        if (position > 0) {
            this.filterData.remove(position + 5);//lose the option item
            int index = -1;
            for (Neighbourhood neighbourhood : this.neighbourhoods) {
                index++;
                if (index > 4) { // we already have the first 0,1,2,3,4 items
                    // Entry k (k ≥ 5) goes to position + k, right after the previews. For example,
                    // if the first neighbourhood is at index 6, the row at 11 is removed and
                    // entries 5, 6, … are inserted at 11, 12, ….
                    this.filterData.add(index + position, neighbourhood);
                }
            }
        }

    }

    /**
     * Same steps as addMoreNeighbourHoods, applied to Amenity rows. With the 28 amenities built
     * here, the show-more row is replaced by the 23 amenities from index 5 onward.
     */
    public void addMoreAmenities (){
        int position = -1;
        for (Object object: this.filterData){
            position++;
            if (object instanceof  Amenity){
                break;
            }
        }

        if (position > 0){
            this.filterData.remove(position+5);//lose the option item
            int index = -1;
            for (Amenity amenity : this.amenities) {
                index++;
              if (index > 4 ){  // we already have the first 0,1,2,3,4 items
                  this.filterData.add(index+position,amenity);
              }
            }
        }

    }

    /**
     * Clears the dirty flag and every selection. Size types go back to position 0, the "any"
     * entry. Sort options are not touched. Only the four price keys are rewritten below, so
     * currency and view_type stay as they are, and the price row in filterData sees the new values
     * because it is the same map.
     */
    public void reset(){
        isDirty = false;
        //remove all the selected amenities
        for (Amenity a : amenities)
            a.isSelected = false;

        //remove the neighbourhood selections
        for (Neighbourhood n : neighbourhoods)
            n.isSelected = false;


        //remove the roomtype options
        for (RoomType roomType : roomTypes)
            roomType.isSelected = false;

        for (SizeType sizeType : sizeTypes){
            sizeType.selectedPosition = 0;
        }

        // Recomputes the bounds with the same API-or-stored-value fallback as the constructor,
        // then sets the selected range to the full span.
        int minSearchRange = ApiManager.getInstance().getMinSearchRange(); minSearchRange = minSearchRange>0?minSearchRange:Integer.parseInt(Utility.getMin_price_range(context));;

        int maxSearchRange = ApiManager.getInstance().getMaxSearchRange(); maxSearchRange = maxSearchRange>0?maxSearchRange:Integer.parseInt(Utility.getMax_price_range(context));
        this.priceRange.put("min_value", Integer.toString(minSearchRange));
        this.priceRange.put("max_value", Integer.toString(maxSearchRange));
        this.priceRange.put("min_selected_value",Integer.toString(minSearchRange));
        this.priceRange.put("max_selected_value",Integer.toString(maxSearchRange));
    }

    //region private methods
    private void initFilterData(SavedRecentSearch previouslySelectedSearch){
        /*
        we are adding:
        1. Sort Options
        2. Room Type Options
        3. Size (bedroom, bathroom)
        4. The Amenities

         */

        SortOption sortOption = new SortOption();
        // One sort option with values "0" to "2", paired by index with three display labels. Its
        // name is what updateValues matches on.
        sortOption.selectedPosition = 0;
        sortOption.name = StringUtils.toCapitalCase(this.context.getString(R.string.SORT_BY_TEXT));
        sortOption.server_key = "sort";
        sortOption.min_count = 0;
        sortOption.max_count = 2;
        sortOption.values = new String[] {"0","1","2"};
        sortOption.display_values = new String[] {StringUtils.toCapitalCase(this.context.getString(R.string.AWESOMENESS_TEXT)),StringUtils.toCapitalCase(this.context.getString(R.string.PRICE_LOWEST)),StringUtils.toCapitalCase(this.context.getString(R.string.PRICE_HIGHEST))};
        this.sortOptions.add(sortOption);

        // Exactly two room types: index 0 gets the entire-home labels and index 1 the private-room
        // labels, each with its server key from resources.
        for (int i=0; i<2; i++) {
            RoomType roomType = new RoomType();
            if (i == 0) { // entire home or apartment
                roomType.name               = StringUtils.toCapitalCase(this.context.getString(R.string.ROOM_TYPE_ENTIRE_HOME_APT));
                roomType.server_key         = this.context.getString(R.string.key_room_type_entire_apt);
            }
            else { // private room ...
                roomType.name              = StringUtils.toCapitalCase(this.context.getString(R.string.ROOM_TYPE_PRIVATE_ROOM));
                roomType.server_key        = this.context.getString(R.string.key_room_type_private);
            }
            this.roomTypes.add(roomType);
        }

        for (int i=0; i<3; i++){
            SizeType sizeType   = new SizeType();
            sizeType.selectedPosition  = 0;
            String[] values;
            String[] displayValues;

            switch (i){
                case 0: //bedrooms
                    sizeType.name = this.context.getString(R.string.BEDROOMS_AMN);
                    sizeType.server_key = "bedrooms";
                    sizeType.min_count = 0;
                    sizeType.max_count = 10;
                    // 11 slots: the "any" text plus 1 to 10.
                    values = new String[11];
                    displayValues = new String[11];
                    break;
                case 1: //bathrooms
                    sizeType.name = this.context.getString(R.string.BATHROOMS_AMN);
                    sizeType.server_key = "bathrooms";
                    sizeType.min_count = 0;
                    sizeType.max_count = 8;
                    // 17 slots: the "any" text plus 16 half steps, from 0.5 to 8.
                    values = new String[17];
                    displayValues = new String[17];
                    break;
                case 2: //beds
                    sizeType.name = this.context.getString(R.string.BEDS_AMN);
                    sizeType.server_key = "beds";
                    sizeType.min_count = 0;
                    sizeType.max_count = 16;
                    values = new String[17];
                    displayValues = new String[17];
                    break;
                default:
                    values = new String[17];
                    displayValues = new String[17];
                    break;
            }
            // Steps of 0.5f are exact in float, so index reaches 8.0 without drift. Odd k hold
            // halves and even k hold whole numbers printed without a decimal: k=1 gives "0.5", k=2
            // gives "1", and k=16 gives "8". The loop stops when index reaches 8.5, having filled
            // all 17 slots.
            if (i == 1) { // bathrooms
                values[0] = this.context.getString(R.string.ANY_TEXT);
                displayValues[0] = values[0];
                float index = 0.5f;
                int k = 1;
                while (index <= sizeType.max_count) {
                    if (k%2==0) // integer values
                    {
                        values[k] = Integer.toString((int) index);
                    }
                    else {
                         values[k] = Float.toString(index);
                         // float values
                    }
                    displayValues[k] = values[k];
                    k+=1;
                    index+=0.5f;
                }
            }
            else {
                // Fills 0 to max_count, which is max_count + 1 entries. That matches the array
                // lengths: 11 for bedrooms (max 10) and 17 for beds (max 16).
                for (int k = 0; k <= sizeType.max_count; k++) {
                    if (k==0)
                        values[0] = this.context.getString(R.string.ANY_TEXT);
                    else
                        values[k]   = Integer.toString(k);
                    displayValues[k] = values[k];
                }
            }
            sizeType.values   = values;
            sizeType.display_values = displayValues;
            // Appends "+" to the last entry, for example "10+" for bedrooms. values
            // and display_values are separate arrays, so values stay plain.
            sizeType.display_values[sizeType.display_values.length - 1] += "+";
            this.sizeTypes.add(sizeType);
        }


        // Builds exactly 28 amenities, one per case. The case order is the display order, so
        // indices 0–4 are the five shown before show-more.
        for (int i = 0; i< 28; i++){
            Amenity value = new Amenity();
            switch (i){
                case 0: //air conditioning
                    value.name = this.context.getString(R.string.AIR_CONDITIONING_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_air_conditioning);
                    break;
                case 1: //wireless internet
                    value.name = this.context.getString(R.string.WIRELESS_INTERNET_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_wireless_internet);
                    break;
                case 2: //TV
                    value.name = this.context.getString(R.string.TV_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_tv);
                    break;
                case 3: //heating
                    value.name = this.context.getString(R.string.HEATING_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_heating);
                    break;
                case 4: //elevator in building
                    value.name = StringUtils.toCapitalCase(this.context.getString(R.string.ELEVATOR_IN_BUILDING_AMN));
                    value.server_key = this.context.getString(R.string.key_amenity_elevator_in_building);
                    break;
                case 5: //beach front
                    value.name = StringUtils.toCapitalCase(this.context.getString(R.string.BEACH_FRONT_AMN));
                    value.server_key = this.context.getString(R.string.key_amenity_beach_front);
                    break;
                case 6: //breakfast
                    value.name = this.context.getString(R.string.BREAKFAST_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_breakfast);
                    break;
                case 7: //buzzer or wireless intercom
                    value.name = this.context.getString(R.string.BUZZER_WIRELESS_INTERCOM_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_buzzer_wireless_intercom);
                    break;
                case 8: //cable tv
                    value.name = this.context.getString(R.string.CABLE_TV_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_cable_tv);
                    break;
                case 9: //chef available
                    value.name = this.context.getString(R.string.CHEF_AVAILABLE_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_chef_available);
                    break;
                case 10: //doorman
                    value.name = this.context.getString(R.string.DOORMAN_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_doorman);
                    break;
                case 11: //family kid friendly
                    value.name = this.context.getString(R.string.FAMILY_KID_FRIENDLY_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_family_kid_friendly);
                    break;
                case 12: //gym
                    value.name = this.context.getString(R.string.GYM_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_gym);
                    break;
                case 13: //handicap accessible
                    value.name = this.context.getString(R.string.HANDICAP_ACCESSIBLE_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_handicap_accessible);
                    break;
                case 14: //hot tub
                    value.name = this.context.getString(R.string.HOT_TUB_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_hot_tub);
                    break;
                case 15: //kitchen
                    value.name = StringUtils.toCapitalCase(this.context.getString(R.string.KITCHEN_AMN));
                    value.server_key = this.context.getString(R.string.key_amenity_kitchen);
                    break;
                case 16: //internet
                    value.name = this.context.getString(R.string.INTERNET_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_internet);
                    break;
                case 17: //parking included
                    value.name = this.context.getString(R.string.PARKING_INCLUDED_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_parking_included);
                    break;
                case 18: //pets allowed
                    value.name = this.context.getString(R.string.PETS_ALLOWED_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_pets_allowed);
                    break;
                // 19 Private Pool
                case  19:
                    value.name = StringUtils.toCapitalCase(this.context.getString(R.string.PRIVATE_POOL_AMN));
                    value.server_key = this.context.getString(R.string.key_amenity_private_pool);
                    break;
                case 20: //satellite tv
                    value.name = this.context.getString(R.string.SATELLITE_TV_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_satellite_tv);
                    break;
                case 21: //sea view
                    value.name = this.context.getString(R.string.SEA_VIEW_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_sea_view);
                    break;
                case 22: // shared or communal pool
                    value.name = this.context.getString(R.string.SHARED_OR_COMMUNAL_POOL_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_shared_or_communal_pool);
                    break;
                case 23: //smoking allowed
                    value.name = this.context.getString(R.string.SMOKING_ALLOWED_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_smoking_allowed);
                    break;
                case 24: //suitable for events
                    value.name = this.context.getString(R.string.SUITABLE_FOR_EVENTS_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_suitable_for_events);
                    break;
                case 25: //villa
                    value.name = this.context.getString(R.string.VILLA_STAFF_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_villa_staff);
                    break;
                case 26: //washer or dryer
                    value.name = this.context.getString(R.string.WASHER_OR_DRYER_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_washer_or_dryer);
                    break;
                case 27: //indoor fireplace
                    value.name = this.context.getString(R.string.INDOOR_FIREPLACE_AMN);
                    value.server_key = this.context.getString(R.string.key_amenity_indoor_fireplace);
                    break;
            }

            /*
            mark the amenities previously selected by the user
             */
            if (previouslySelectedSearch != null && previouslySelectedSearch.amenities.contains(value.server_key))
                value.isSelected = true;

            // Restoring is matched on server_key rather than the display name. A saved search
            // passed in must have a non-null amenities list.
            this.amenities.add(value);
        }
    }

    //endregion
}
