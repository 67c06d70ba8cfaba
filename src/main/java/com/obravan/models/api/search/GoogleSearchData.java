/*
 * Gson mapping of a place-autocomplete response: a status string and a list of predictions, each
 * with its description text and place id.
 */
package com.obravan.models.api.search;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GoogleSearchData {
    @SerializedName("predictions")
    public ArrayList<Predictions> predictions;

    @SerializedName("status")
    public String status;

    public class Predictions {
        @SerializedName("description")
        public String location_name;

        @SerializedName("place_id")
        public String place_id;
    }
}
