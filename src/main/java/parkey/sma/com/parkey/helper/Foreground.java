/*
 * Counts the app's resumed activities, adding one on each resume and taking one on each pause;
 * isForeground is true while the count is above zero. One static counter serves the process: init
 * registers a new one at zero, and get creates it from the context's application on first use.
 */
package parkey.sma.com.parkey.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tells whether one of the app's activities is in front, from the activity lifecycle callbacks.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {
    private static Foreground instance;
    private int resumed;

    /** Follows the activities of the given application, the one of this process. */
    public static void init(Application application) {
        instance = new Foreground();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static Foreground get(Context context) {
        if (instance == null) {
            // A counter made here starts at zero even if an activity is already resumed, so that
            // activity's later pause takes it to -1.
            init((Application) context.getApplicationContext());
        }
        return instance;
    }

    public boolean isForeground() {
        // Between one activity's pause and the next one's resume the count briefly reads 0.
        return resumed > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
