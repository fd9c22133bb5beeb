// Stand-in for Fabric's kit loader, which no registry serves: it takes the kits and starts none.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
