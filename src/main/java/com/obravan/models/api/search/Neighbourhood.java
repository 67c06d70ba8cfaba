/*
 * Serializable filter option pairing a neighbourhood name with its selection flag.
 */
package com.obravan.models.api.search;

import java.io.Serializable;

public class Neighbourhood implements Serializable {

    public String name;
    public boolean isSelected;
}
