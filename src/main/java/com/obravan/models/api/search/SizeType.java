/*
 * Serializable count filter option, such as bedrooms, whose selected index points into parallel
 * value and display-value arrays; equality and hash use the server key and the selection.
 */
package com.obravan.models.api.search;

import android.text.TextUtils;

import java.io.Serializable;

public class SizeType implements Serializable {

    public int selectedPosition;
    public int min_count;
    public int max_count;
    public String name;
    public String server_key;
    public String[] values;
    public String[] display_values;

    /**
     * Copies the name, key, selection and count limits, but not the values or display_values
     * arrays, which keep this object's own.
     */
    public void updateFrom ( SizeType r ) {
        if(r == null) return;

        name = r.name;
        server_key = r.server_key;
        selectedPosition = r.selectedPosition;
        max_count  = r.max_count;
        min_count  = r.min_count;
    }

    @Override
    public boolean equals(Object o) {
        boolean isIdentical = false;

        try {
            SizeType r = (SizeType) o;

            if ( r != null && TextUtils.equals(r.server_key, server_key) && r.selectedPosition == selectedPosition ) {
                isIdentical = true;
            }
        } catch (ClassCastException e) {}

        return isIdentical;
    }

    /**
     * A null key with selectedPosition 2 hashes to 0*31+2 = 2.
     */
    @Override
    public int hashCode() {
        return (server_key == null ? 0 : server_key.hashCode()) * 31 + selectedPosition;
    }
}
