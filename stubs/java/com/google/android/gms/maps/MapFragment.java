// Stand-in for the Google Maps MapFragment of the MapFragment.getMap() era (no served version of
// the Maps library still has getMap()): a plain Fragment whose view is an empty View, holding one
// GoogleMap stand-in for its whole life.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public final GoogleMap getMap() {
        return map;
    }
}
