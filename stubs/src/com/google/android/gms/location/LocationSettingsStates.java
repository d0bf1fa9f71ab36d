// Stand-in for Google Play services LocationSettingsStates: which platform providers are present and on.
package com.google.android.gms.location;

/**
 * Has no getters, unlike Play services (isGpsPresent and others).
 */
public final class LocationSettingsStates {

    private final boolean gpsPresente;
    private final boolean gpsLigado;
    private final boolean redePresente;
    private final boolean redeLigada;

    LocationSettingsStates(boolean gpsPresente, boolean gpsLigado, boolean redePresente, boolean redeLigada) {
        this.gpsPresente = gpsPresente;
        this.gpsLigado = gpsLigado;
        this.redePresente = redePresente;
        this.redeLigada = redeLigada;
    }
}
