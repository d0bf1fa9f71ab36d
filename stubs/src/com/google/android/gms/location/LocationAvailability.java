// Stand-in for Google Play services LocationAvailability: whether a platform provider is on.
package com.google.android.gms.location;

public final class LocationAvailability {

    private final boolean disponivel;

    LocationAvailability(boolean disponivel) {
        this.disponivel = disponivel;
    }

    public boolean isLocationAvailable() {
        return disponivel;
    }
}
