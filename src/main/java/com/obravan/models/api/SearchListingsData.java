/*
 * Holds one page of search results: paging figures, a bounding box and the listings. A cursor,
 * _currentPointer, is moved by getCurrentListing, getNextListing and getPreviousListing. The
 * cursor and mapBounds are parcelled with everything else, so a restored copy resumes at the same
 * listing. Each cursor method indexes the list directly, so callers need a non-empty list.
 */
package com.obravan.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SearchListingsData implements Parcelable {

    @SerializedName("status")
    public boolean statusFlag;

    @SerializedName("total_count")
    public int pageCount;

    @SerializedName("bounding_box")
    public BoundingBox boundingBox;

    @SerializedName("current_page")
    public int currentPage;

    @SerializedName("total_entries")
    public int totalEntries;

    @SerializedName("total_pages")
    public int totalPages;

    @SerializedName("per_page")
    public int perPage;

    /**
     * The field constructor stores the caller's list reference, while the Parcel constructor
     * replaces it with a fresh list.
     */
    @SerializedName("listings")
    public List<SearchListing> listings = new ArrayList<SearchListing>();

    /**
     * Index of the current listing, starting at 0. With a non-empty list, the next and previous
     * methods keep it between 0 and size minus 1.
     */
    private int _currentPointer = 0;

    private LatLngBounds mapBounds;

    public SearchListingsData(Parcel in) {
        statusFlag = in.readByte() != 0;
        _currentPointer = in.readInt();
        pageCount = in.readInt();
        boundingBox = in.readParcelable(BoundingBox.class.getClassLoader());
        currentPage = in.readInt();
        totalEntries = in.readInt();
        totalPages = in.readInt();
        perPage = in.readInt();
        listings = new ArrayList<SearchListing>();
        // Fills the list through SearchListing.CREATOR, matching the writeTypedList call in
        // writeToParcel.
        in.readTypedList(listings, SearchListing.CREATOR);
        mapBounds = in.readParcelable(LatLngBounds.class.getClassLoader());
    }

    public SearchListingsData(boolean flag, int pageCount, BoundingBox boundingBox, int currentPage, int totalEntries, int totalPages, int perPage, List<SearchListing> searchListingList) {
        this.statusFlag = flag;
        this.pageCount = pageCount;
        this.boundingBox = boundingBox;
        this.currentPage = currentPage;
        this.totalEntries = totalEntries;
        this.totalPages = totalPages;
        this.perPage = perPage;
        this.listings = searchListingList;
    }

    public boolean getStatusFlag() {
        return statusFlag;
    }

    /**
     * With an empty list, get(0) throws IndexOutOfBoundsException.
     */
    public SearchListing getCurrentListing() {
        return listings.get(_currentPointer);
    }

    /**
     * Stops at the last item instead of wrapping. With 3 listings and the pointer at 2, it steps
     * to 3, which equals the size, falls back to 2, and returns the last listing again.
     */
    public SearchListing getNextListing() {
        _currentPointer++;
        if (_currentPointer == listings.size()) {
            _currentPointer--;
        }
        return listings.get(_currentPointer);
    }

    /**
     * Stops at the first item. From 0 the pointer goes to -1, is reset to 0, and the first listing
     * is returned again.
     */
    public SearchListing getPreviousListing() {
        _currentPointer--;
        if (_currentPointer < 0) {
            _currentPointer = 0;
        }
        return listings.get(_currentPointer);
    }

    public static final Creator<SearchListingsData> CREATOR = new Creator<SearchListingsData>() {
        @Override
        public SearchListingsData createFromParcel(Parcel in) {
            return new SearchListingsData(in);
        }

        @Override
        public SearchListingsData[] newArray(int size) {
            return new SearchListingsData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (statusFlag ? 1 : 0));
        // The cursor is written right after the status byte, and the Parcel constructor reads it
        // back at that position.
        dest.writeInt(_currentPointer);
        dest.writeInt(pageCount);
        dest.writeParcelable(boundingBox, flags);
        dest.writeInt(currentPage);
        dest.writeInt(totalEntries);
        dest.writeInt(totalPages);
        dest.writeInt(perPage);
        dest.writeTypedList(listings);
        dest.writeParcelable(mapBounds, flags);
    }
}
