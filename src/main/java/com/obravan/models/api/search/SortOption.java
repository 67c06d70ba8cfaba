/*
 * Holds one server-side sort or filter choice: the key sent to the server, its value lists, the
 * selected index and count limits. Two options count as equal when their server_key and
 * selectedPosition match, and hashCode is built from exactly those two fields so hashed
 * collections agree with equals.
 */
package com.obravan.models.api.search;

import android.text.TextUtils;

import java.io.Serializable;

public class SortOption implements Serializable {

    public String name;

    public String server_key;
    public String[] values;
    public String[] display_values;
    public int selectedPosition;
    public int max_count;
    public int min_count;

    /**
     * Copies the name, key, selection and count limits from other; the values and display_values
     * arrays are left as they are. A null argument changes nothing.
     */
    public void updateFrom(SortOption other) {
        if (other == null)
            return;

        this.name = other.name;
        this.server_key = other.server_key;
        this.selectedPosition = other.selectedPosition;
        this.max_count = other.max_count;
        this.min_count = other.min_count;
    }

    @Override
    public boolean equals(Object obj) {
        try{
            // A null obj casts without error and is rejected by the null check; an object of
            // another type throws here and yields false.
            SortOption other = (SortOption) obj;
            return (other != null && TextUtils.equals(other.server_key, this.server_key) && other.selectedPosition == this.selectedPosition);
        }catch (ClassCastException e){
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Example: server_key "price" with selectedPosition 2 gives "price".hashCode() * 31 + 2; a
        // null key contributes 0, so the hash is just the position.
        return (server_key == null ? 0 : server_key.hashCode()) * 31 + selectedPosition;
    }
}
