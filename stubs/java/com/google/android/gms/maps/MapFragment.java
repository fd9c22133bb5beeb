// Stand-in for the Google Maps MapFragment of the MapFragment.getMap() era (no served version of
// the Maps library still has getMap()): a plain Fragment holding one GoogleMap stand-in for its
// whole life; its view draws no tiles, only one small dot a marker, placed from the marker's
// latitude and longitude relative to the camera (Web Mercator, 256 dp for the world at zoom 0).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext()) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                CameraPosition camera = map.getCameraPosition();
                float density = getResources().getDisplayMetrics().density;
                double world = 256 * Math.pow(2, camera.zoom) * density;
                paint.setColor(Color.rgb(0x19, 0x76, 0xD2));
                for (Marker marker : map.getMarkers()) {
                    double x = (marker.getPosition().longitude - camera.target.longitude) / 360 * world;
                    double y = (mercator(camera.target.latitude) - mercator(marker.getPosition().latitude)) / (2 * Math.PI) * world;
                    canvas.drawCircle((float) (getWidth() / 2 + x), (float) (getHeight() / 2 + y), 4 * density, paint);
                }
            }
        };
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    public final GoogleMap getMap() {
        return map;
    }
}
