/*
 * Serializable amenity filter option: display name, server key and selection flag, with copying
 * from another option.
 */
package com.obravan.models.api.search;

import android.text.TextUtils;

import java.io.Serializable;

public class Amenity implements Serializable {

    public boolean isSelected;
    public String name;
    public String server_key;

    public void updateFrom ( Amenity r ) {
        if(r == null) return;

        name = r.name;
        server_key = r.server_key;
        isSelected = r.isSelected;
    }

    /**
     * Equal when server keys match, nulls included, and selection flags agree; name is ignored,
     * and null or a non-Amenity gives false.
     */
    @Override
    public boolean equals(Object o) {
        boolean isIdentical = false;

        try {
            Amenity r = (Amenity) o;

            if ( r != null && TextUtils.equals(r.server_key, server_key) && r.isSelected == isSelected ) {
                isIdentical = true;
            }
        } catch (ClassCastException e) {}

        return isIdentical;
    }
}
