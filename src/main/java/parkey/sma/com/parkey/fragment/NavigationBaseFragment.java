package parkey.sma.com.parkey.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.location.Location;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import parkey.sma.com.parkey.utils.GpsTracker;

/**
 * Base of the navigation screens: a map with the destination parking (dest) and the user's
 * position. The subclass obtains mMap and sets dest in onCreateView; with forceCalculatingDirections
 * set, the next onResume frames the user and the destination together (centerMap) and clears the
 * flag. The map takes 1/fraction of the screen height (setDimensionFraction), which sets the zoom.
 */
public class NavigationBaseFragment extends Fragment {

    protected static final String TAG = NavigationBaseFragment.class.getSimpleName();

    // Space kept free around the user and the destination, in pixels.
    private static final int MAP_PADDING = 100;

    // Zoom used when only the destination is known, and the closest zoom when framing both.
    private static final float DESTINATION_ZOOM = 16;

    protected GoogleMap mMap;
    protected LatLng dest;
    protected boolean forceCalculatingDirections = false;
    protected Activity activity;

    private int dimensionFraction = 1;
    private GpsTracker gpsTracker;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * The map shows in 1/fraction of the screen height, e.g. 2 for the upper half.
     */
    public void setDimensionFraction(int fraction) {
        dimensionFraction = fraction > 0 ? fraction : 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        gpsTracker = new GpsTracker(activity);
        if (forceCalculatingDirections) {
            forceCalculatingDirections = false;
            centerMap(MAP_PADDING);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (gpsTracker != null) {
            gpsTracker.stopUsingGPS();
        }
    }

    /**
     * Moves the camera so the user's position and dest both show, padding pixels inside the map
     * edges; without a position fix the camera goes to dest alone. Nothing happens before the map
     * and dest are set.
     */
    public void centerMap(int padding) {
        if (mMap == null || dest == null) {
            return;
        }
        Location location = gpsTracker != null && gpsTracker.canGetLocation() ? gpsTracker.getLocation() : null;
        if (location == null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(dest, DESTINATION_ZOOM));
            return;
        }

        LatLng middle = new LatLng((location.getLatitude() + dest.latitude) / 2,
                (location.getLongitude() + dest.longitude) / 2);

        // At zoom z the whole world is 256 * 2^z dp wide; the larger of the two spans has to fit
        // in the smaller side of the map less the padding.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float mapSide = Math.min(metrics.widthPixels, metrics.heightPixels / dimensionFraction) - 2 * padding;
        double span = Math.max(Math.abs(location.getLatitude() - dest.latitude),
                Math.abs(location.getLongitude() - dest.longitude));
        float zoom = DESTINATION_ZOOM;
        if (span > 0 && mapSide > 0) {
            double worldWidthDp = mapSide / metrics.density * 360 / span;
            zoom = (float) Math.min(DESTINATION_ZOOM, Math.max(2, Math.log(worldWidthDp / 256) / Math.log(2)));
        }
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(middle, zoom));
    }
}
