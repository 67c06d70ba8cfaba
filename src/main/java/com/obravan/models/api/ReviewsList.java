/*
 * Gson target for one page of review results: paging counters plus that page's ReviewItem entries.
 */
package com.obravan.models.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ReviewsList {

    @SerializedName("total_count")
    public int totalReviews;

    @SerializedName("page")
    public int currentPage;

    @SerializedName("count")
    public int count;

    @SerializedName("per_page")
    public int perPage;

    @SerializedName("total_pages")
    public int totalPages;

    @SerializedName("prev_page")
    public int previousPage;

    @SerializedName("next_page")
    public int nextPage;

    @SerializedName("items")
    public List<ReviewItem> reviewItemList;

    /**
     * Starts as an empty list, so an object built directly never has a null list. Gson overwrites
     * the field when the JSON carries items.
     */
    public ReviewsList() {
        reviewItemList = new ArrayList<ReviewItem>();
    }
}
