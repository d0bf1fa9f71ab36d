// Stand-in for Google Play services LocationSettingsStates: which platform providers are present and on.
package com.google.android.gms.location;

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

    public boolean isGpsPresent() {
        return gpsPresente;
    }

    public boolean isGpsUsable() {
        return gpsLigado;
    }

    public boolean isNetworkLocationPresent() {
        return redePresente;
    }

    public boolean isNetworkLocationUsable() {
        return redeLigada;
    }

    public boolean isLocationPresent() {
        return gpsPresente || redePresente;
    }

    public boolean isLocationUsable() {
        return gpsLigado || redeLigada;
    }
}
