/*
 * Holds the package's custom permission names as string constants in a nested class.
 */
package com.obravan.main;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obravan.main.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.obravan.main.permission.MAPS_RECEIVE";
    }
}
