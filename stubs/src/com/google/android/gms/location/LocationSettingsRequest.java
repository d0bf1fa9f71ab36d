// Stand-in for Google Play services LocationSettingsRequest: the requests whose settings are checked.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Not Parcelable, unlike the real class, and its builder lacks addAllLocationRequests and
 * setNeedBle.
 */
public final class LocationSettingsRequest {

    private final List<LocationRequest> pedidos;
    private final boolean sempreMostrar;

    private LocationSettingsRequest(List<LocationRequest> pedidos, boolean sempreMostrar) {
        this.pedidos = pedidos;
        this.sempreMostrar = sempreMostrar;
    }

    public static final class Builder {

        private final List<LocationRequest> pedidos = new ArrayList<LocationRequest>();
        private boolean sempreMostrar;

        public Builder() {
        }

        public Builder addLocationRequest(LocationRequest request) {
            pedidos.add(request);
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            sempreMostrar = show;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<LocationRequest>(pedidos), sempreMostrar);
        }
    }
}
