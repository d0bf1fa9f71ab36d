// Stand-in for Google Play services Maps SupportMapFragment: a support Fragment (so a platform
// Fragment) whose view is an empty FrameLayout, owning one GoogleMap stand-in. getMapAsync posts
// the callback to the main looper, with that same GoogleMap every time.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mapa;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap map = mapa();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    private synchronized GoogleMap mapa() {
        if (mapa == null) {
            mapa = new GoogleMap(this);
        }
        return mapa;
    }
}
