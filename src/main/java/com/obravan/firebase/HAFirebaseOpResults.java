/*
 * Serializable operation result, so it can travel as an intent extra.
 */
package com.obravan.firebase;

import java.io.Serializable;

public class HAFirebaseOpResults implements Serializable {
        public boolean result;
        public Object info;
}
