// Stand-in for Fabric's io.fabric.sdk.android.Kit (not served by any registry): the common
// type of the kits passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
