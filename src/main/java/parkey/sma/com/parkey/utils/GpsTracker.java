package parkey.sma.com.parkey.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import parkey.sma.com.parkey.R;

/**
 * Follows the device position through LocationManager, from the GPS and the network providers,
 * from construction until stopUsingGPS. Must be built on a thread with a Looper (the main thread).
 * canGetLocation is false when neither provider is enabled or the location permission is missing.
 */
public class GpsTracker implements LocationListener {

    private static final String TAG = GpsTracker.class.getSimpleName();

    // Updates arrive at most once a minute, and only after a move of 10 metres.
    private static final long MIN_TIME_BW_UPDATES = 60 * 1000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final Context mContext;
    private LocationManager locationManager;
    private Location location;
    private boolean isGPSEnabled = false;
    private boolean isNetworkEnabled = false;
    private boolean canGetLocation = false;

    public GpsTracker(Context context) {
        mContext = context;
        startUsingGPS();
    }

    private void startUsingGPS() {
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        canGetLocation = isGPSEnabled || isNetworkEnabled;
        try {
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            }
            if (isGPSEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            }
            readLastKnownLocation();
        } catch (SecurityException e) {
            // location permission not granted
            Log.e(TAG, "location permission missing", e);
            canGetLocation = false;
        }
    }

    /**
     * Keeps the newest of the providers' last fixes, unless a newer one is already held.
     */
    private void readLastKnownLocation() {
        if (isNetworkEnabled) {
            keepNewest(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        }
        if (isGPSEnabled) {
            keepNewest(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
    }

    private void keepNewest(Location newLocation) {
        if (newLocation != null && (location == null || newLocation.getTime() >= location.getTime())) {
            location = newLocation;
        }
    }

    /**
     * The latest fix, or null when there is none yet.
     */
    public Location getLocation() {
        if (location == null && canGetLocation) {
            try {
                readLastKnownLocation();
            } catch (SecurityException e) {
                Log.e(TAG, "location permission missing", e);
            }
        }
        return location;
    }

    /**
     * 0 when there is no fix.
     */
    public double getLatitude() {
        Location current = getLocation();
        return current != null ? current.getLatitude() : 0;
    }

    /**
     * 0 when there is no fix.
     */
    public double getLongitude() {
        Location current = getLocation();
        return current != null ? current.getLongitude() : 0;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public boolean isGPSEnabled() {
        return isGPSEnabled;
    }

    /**
     * Asks the user to turn on location, with a button to the system location settings.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.gps_settings_title));
        builder.setMessage(mContext.getString(R.string.gps_settings_message));
        builder.setPositiveButton(mContext.getString(R.string.settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton(mContext.getString(R.string.anuluj), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Stops the updates; the last fix stays readable.
     */
    public void stopUsingGPS() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        location = newLocation;
    }

    @Override
    public void onProviderEnabled(String provider) {
        updateProvider(provider, true);
    }

    @Override
    public void onProviderDisabled(String provider) {
        updateProvider(provider, false);
    }

    private void updateProvider(String provider, boolean enabled) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            isGPSEnabled = enabled;
        } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            isNetworkEnabled = enabled;
        }
        canGetLocation = isGPSEnabled || isNetworkEnabled;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
