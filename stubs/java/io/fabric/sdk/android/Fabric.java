// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served by any registry). It starts no
// kit: no crash data is recorded or sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    private Fabric() {
    }

    /**
     * The first call creates the instance; later calls return the same one.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
