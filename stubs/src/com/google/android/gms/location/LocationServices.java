// Stand-in for Google Play services LocationServices: the fused provider and the settings check
// are answered by the platform android.location.LocationManager (see PlatformFusedLocation and
// PlatformSettingsApi), so a position set with Robolectric's ShadowLocationManager reaches the app.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api<Void> API = new Api<Void>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new PlatformFusedLocation();

    public static final SettingsApi SettingsApi = new PlatformSettingsApi();

    private LocationServices() {
    }
}
