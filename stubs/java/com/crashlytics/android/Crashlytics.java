// Stand-in for the Crashlytics crash reporter, which no registry serves: it only writes what
// would have been reported to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
