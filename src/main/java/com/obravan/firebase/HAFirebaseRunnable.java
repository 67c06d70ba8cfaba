/*
 * Runnable that hands its ref and data fields to run(ref, results), which subclasses override; the
 * base version does nothing.
 */
package com.obravan.firebase;

import com.google.firebase.database.DatabaseReference;

public class HAFirebaseRunnable implements Runnable {
    public Object data;
    DatabaseReference ref;

    @Override
    public void run() {
        this.run(ref, data);
    }

    public void run(DatabaseReference ref, Object results) {

    }
}
