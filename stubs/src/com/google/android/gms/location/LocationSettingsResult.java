// Stand-in for Google Play services LocationSettingsResult: the status plus the provider states.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult implements Result {

    private final Status status;
    private final LocationSettingsStates estados;

    LocationSettingsResult(Status status, LocationSettingsStates estados) {
        this.status = status;
        this.estados = estados;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return estados;
    }
}
