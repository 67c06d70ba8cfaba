package com.obravan.firebase.models;

import com.obravan.models.api.search.SavedRecentSearch;

/**
 * One recent search as decoded by RecentSearch. Sorts newest first (timestamp in seconds,
 * descending), so trimming a sorted list keeps the latest searches.
 */
public class RecentSearchData implements Comparable<RecentSearchData> {
    public SavedRecentSearch savedRecentSearch;
    public String key;
    public double timestamp;

    @Override
    public int compareTo(RecentSearchData other) {
        return Double.compare(other.timestamp, timestamp);
    }
}
