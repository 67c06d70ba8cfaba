/*
 * Serializable room-type filter option whose equality and hash depend only on the server key and
 * the selection flag.
 */
package com.obravan.models.api.search;

import android.text.TextUtils;

import java.io.Serializable;

public class RoomType implements Serializable {

    public String name;
    public String server_key;
    public boolean isSelected;

    /**
     * A null source leaves this option unchanged.
     */
    public void updateFrom ( RoomType r ) {
        if(r == null) return;

        name = r.name;
        server_key = r.server_key;
        isSelected = r.isSelected;
    }

    @Override
    public boolean equals(Object o) {
        boolean isIdentical = false;

        try {
            RoomType r = (RoomType) o;

            if ( r != null && TextUtils.equals(r.server_key, server_key) && r.isSelected == isSelected ) {
                isIdentical = true;
            }
        } catch (ClassCastException e) {}

        return isIdentical;
    }

    /**
     * Combines the same two fields that equals uses, so equal options hash alike; e.g. a null key
     * that is selected gives 31*0+1 = 1.
     */
    @Override
    public int hashCode() {
        int result = server_key != null ? server_key.hashCode() : 0;
        return 31 * result + (isSelected ? 1 : 0);
    }
}
