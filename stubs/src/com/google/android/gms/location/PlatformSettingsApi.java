// Part of the Google Play services location stand-in: the location settings check answers SUCCESS
// when the platform GPS provider is enabled, else RESOLUTION_REQUIRED with a Status whose
// resolution opens the platform location settings screen (Settings.ACTION_LOCATION_SOURCE_SETTINGS).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

class PlatformSettingsApi implements SettingsApi {

    @Override
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager lm = PlatformFusedLocation.gerenciador(client);
        boolean gpsPresente = lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        boolean redePresente = lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        boolean gpsLigado = PlatformFusedLocation.ligado(lm, LocationManager.GPS_PROVIDER);
        boolean redeLigada = PlatformFusedLocation.ligado(lm, LocationManager.NETWORK_PROVIDER);
        LocationSettingsStates estados = new LocationSettingsStates(gpsPresente, gpsLigado, redePresente, redeLigada);
        Status status;
        // The LocationSettingsRequest is ignored and only the GPS provider decides; the real check
        // weighs the LocationRequests held in the request.
        if (gpsLigado) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS);
        } else if (gpsPresente) {
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "location settings off",
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "no GPS on this device");
        }
        return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(status, estados));
    }
}
