// Stand-in for Fabric: with() starts nothing and sends nothing (no crash reporting in this build).
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
