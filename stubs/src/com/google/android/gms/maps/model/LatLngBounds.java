// Stand-in for Google Play services Maps LatLngBounds: a lat/lng box (southwest, northeast)
// with contains/getCenter, and a Builder that grows the box over the points it is given.
package com.google.android.gms.maps.model;

/**
 * A lat/lng box from its southwest and northeast corners; a west longitude above the east one
 * means the box wraps across the 180th meridian, which contains and getCenter both handle.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest == null || northeast == null) {
            throw new NullPointerException("southwest and northeast must not be null");
        }
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    private boolean atravessaAntimeridiano() {
        return southwest.longitude > northeast.longitude;
    }

    public boolean contains(LatLng point) {
        if (point == null) {
            return false;
        }
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
            return false;
        }
        if (atravessaAntimeridiano()) {
            return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
        }
        return point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0;
        double leste = northeast.longitude;
        if (atravessaAntimeridiano()) {
            leste += 360.0;
        }
        return new LatLng(lat, (southwest.longitude + leste) / 2.0);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLngBounds)) {
            return false;
        }
        LatLngBounds outro = (LatLngBounds) o;
        return southwest.equals(outro.southwest) && northeast.equals(outro.northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder {

        private double sul = Double.POSITIVE_INFINITY;
        private double norte = Double.NEGATIVE_INFINITY;
        private double oeste = Double.POSITIVE_INFINITY;
        private double leste = Double.NEGATIVE_INFINITY;

        public Builder() {
        }

        /**
         * Longitude uses plain min/max, so points on either side of the 180th meridian give a box
         * spanning nearly the whole globe; the library's Builder picks the narrower wrapped span
         * instead.
         */
        public Builder include(LatLng point) {
            sul = Math.min(sul, point.latitude);
            norte = Math.max(norte, point.latitude);
            oeste = Math.min(oeste, point.longitude);
            leste = Math.max(leste, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (Double.isInfinite(sul)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(sul, oeste), new LatLng(norte, leste));
        }
    }
}
