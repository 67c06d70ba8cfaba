// Stand-in for Fabric (io.fabric.sdk.android.Kit): a library that Fabric.with starts.
package io.fabric.sdk.android;

/**
 * A Fabric library, registered with {@link Fabric#with}.
 */
public abstract class Kit {
}
