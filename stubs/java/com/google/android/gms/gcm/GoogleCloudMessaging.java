// Stand-in for Google Play Services' GoogleCloudMessaging (play-services-gcm), which no registry
// serves. It carries only the members the app calls and reaches no server: register() hands out a
// registration id made locally.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private String mRegistrationId;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * Returns this device's registration id for the given senders. The id is made once per process
     * and the same one is returned on every later call.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        if (mRegistrationId == null) {
            mRegistrationId = "local-" + UUID.randomUUID().toString();
        }
        return mRegistrationId;
    }
}
