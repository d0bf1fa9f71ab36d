// Stand-in for Google Play services Maps Projection: a Web Mercator projection of the camera at the
// time getProjection() was called, centred on the camera target in a view of the map's pixel size
// (256 px per world tile at zoom 0; bearing and tilt are ignored). toScreenLocation and
// fromScreenLocation are inverses.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double TILE = 256.0;

    private final CameraPosition camera;
    private final int largura;
    private final int altura;

    Projection(CameraPosition camera, int largura, int altura) {
        this.camera = camera;
        this.largura = largura;
        this.altura = altura;
    }

    /** World x (0..1) of a longitude. */
    static double mundoX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** World y (0..1, north at 0) of a latitude. */
    static double mundoY(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        s = Math.max(-0.9999, Math.min(0.9999, s));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double tamanhoMundo(float zoom) {
        return TILE * Math.pow(2.0, zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double w = tamanhoMundo(camera.zoom);
        double x = largura / 2.0 + (mundoX(location.longitude) - mundoX(camera.target.longitude)) * w;
        double y = altura / 2.0 + (mundoY(location.latitude) - mundoY(camera.target.latitude)) * w;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double w = tamanhoMundo(camera.zoom);
        double mx = mundoX(camera.target.longitude) + (point.x - largura / 2.0) / w;
        double my = mundoY(camera.target.latitude) + (point.y - altura / 2.0) / w;
        double longitude = mx * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(largura, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, altura));
        LatLng nearRight = fromScreenLocation(new Point(largura, altura));
        double graus = largura / tamanhoMundo(camera.zoom) * 360.0;
        LatLngBounds limites;
        if (graus >= 360.0) {
            // the whole world is across the view
            limites = new LatLngBounds(new LatLng(nearLeft.latitude, -180.0),
                    new LatLng(farLeft.latitude, 179.999999));
        } else {
            limites = new LatLngBounds(new LatLng(nearLeft.latitude, nearLeft.longitude),
                    new LatLng(farRight.latitude, farRight.longitude));
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, limites);
    }
}
