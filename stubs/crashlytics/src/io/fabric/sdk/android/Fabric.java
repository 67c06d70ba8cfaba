// Stand-in for Fabric (io.fabric.sdk.android.Fabric): keeps the kits the app starts so that their
// static entry points can find them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance of each kit class; a later with() replaces kits of the same class.
 */
public class Fabric {

    private static final String TAG = "Fabric";

    private static final Map<Class<?>, Kit> kits = new HashMap<>();
    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kitsToStart) {
        for (Kit kit : kitsToStart) {
            kits.put(kit.getClass(), kit);
            Log.i(TAG, "Started " + kit.getClass().getName());
        }
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }

    /**
     * The started kit of that class, or null if with() hasn't started one.
     */
    public static synchronized <T extends Kit> T getKit(Class<T> kitClass) {
        return kitClass.cast(kits.get(kitClass));
    }
}
