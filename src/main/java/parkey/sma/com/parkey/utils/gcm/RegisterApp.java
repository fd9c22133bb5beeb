package parkey.sma.com.parkey.utils.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import parkey.sma.com.parkey.facades.ParkeyFacade;

/**
 * Registers the device with GCM in the background, stores the registration id with the app version
 * and then tells the Parkey server (changeApns) that this user's push id changed.
 */
public class RegisterApp extends AsyncTask<Void, Void, String> {
    private static final String TAG = RegisterApp.class.getSimpleName();

    private Context mContext;
    private GoogleCloudMessaging mGcm;
    private int mAppVersion;
    private String mUserId;

    public RegisterApp(Context context, GoogleCloudMessaging gcm, int appVersion, String userId) {
        this.mContext = context;
        this.mGcm = gcm;
        this.mAppVersion = appVersion;
        this.mUserId = userId;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            String regId = mGcm.register(GcmUtils.SENDER_ID);
            Log.d(TAG, "Device registered, registration id: " + regId);
            GcmUtils.storeRegistrationId(mContext, regId, mAppVersion);
            return regId;
        } catch (IOException ex) {
            Log.e(TAG, "GCM registration failed", ex);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String regId) {
        // Only a successful registration is sent to the server.
        if (regId != null) {
            ParkeyFacade.getInstance().apnsChange(mUserId);
        }
    }
}
