package com.obravan.firebase.models;

import java.util.Date;

/**
 * One recently viewed listing as decoded by RecentView. Sorts newest first; an entry without a
 * timestamp sorts last.
 */
public class RecentViewData implements Comparable<RecentViewData> {
    public String listingId;
    public String imageUrl;
    public String name;
    public Date timestamp;

    @Override
    public int compareTo(RecentViewData other) {
        long mine = timestamp != null ? timestamp.getTime() : Long.MIN_VALUE;
        long theirs = other.timestamp != null ? other.timestamp.getTime() : Long.MIN_VALUE;
        return Long.compare(theirs, mine);
    }
}
