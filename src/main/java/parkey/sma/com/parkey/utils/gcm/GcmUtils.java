package parkey.sma.com.parkey.utils.gcm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import parkey.sma.com.parkey.helper.SharedPreferencsHelpers;
import parkey.sma.com.parkey.utils.CommonUtilities;

/**
 * Helpers for push registration: the GCM instance, the stored registration id and the Play
 * Services check made before registering.
 */
public class GcmUtils {
    private static final String TAG = GcmUtils.class.getSimpleName();

    // Sender (project) id the device registers for. Placeholder: the GCM here is a local stand-in.
    public static final String SENDER_ID = "000000000000";

    /**
     * Tells whether push registration may go on. There are no Play Services on this build: the GCM
     * stand-in needs none, so registration always may.
     */
    public static boolean checkPlayServices(Context context, Activity activity) {
        return true;
    }

    public static GoogleCloudMessaging getGoogleCloudMessage(Context context) {
        return GoogleCloudMessaging.getInstance(context);
    }

    /**
     * Returns the stored registration id, or "" when there is none or it was stored by another app
     * version (an updated app must register again).
     */
    public static String getRegistrationId(Context context) {
        String registrationId = SharedPreferencsHelpers.getStringFromPrefs(context, SharedPreferencsHelpers.PREFS_REG_ID_KEY, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        int registeredVersion = SharedPreferencsHelpers.getIntFromPrefs(context, SharedPreferencsHelpers.PREFS_APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != CommonUtilities.getAppVersion(context)) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Stores the registration id together with the app version it was obtained with.
     */
    public static void storeRegistrationId(Context context, String regId, int appVersion) {
        SharedPreferencsHelpers.saveStringToPrefs(context, SharedPreferencsHelpers.PREFS_REG_ID_KEY, regId);
        SharedPreferencsHelpers.saveIntToPrefs(context, SharedPreferencsHelpers.PREFS_APP_VERSION, appVersion);
    }
}
