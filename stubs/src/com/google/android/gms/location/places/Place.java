// Stand-in for Google Play services Places Place: the interface the app's CustomPlace implements.
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;
import java.util.Locale;

/**
 * Declares freeze() and isDataValid() itself instead of extending Freezable<Place>.
 */
public interface Place {

    String getId();

    CharSequence getName();

    LatLng getLatLng();

    Place freeze();

    CharSequence getAddress();

    CharSequence getAttributions();

    Locale getLocale();

    CharSequence getPhoneNumber();

    List<Integer> getPlaceTypes();

    int getPriceLevel();

    float getRating();

    LatLngBounds getViewport();

    Uri getWebsiteUri();

    boolean isDataValid();
}
