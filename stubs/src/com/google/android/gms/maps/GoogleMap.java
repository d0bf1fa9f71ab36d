// Stand-in for Google Play services Maps GoogleMap (a renderer): draws nothing. It keeps the
// markers and polylines added to it, the camera position (never null; starts at 0,0 zoom 2),
// UiSettings and the listeners. Every camera change made by moveCamera/animateCamera is applied
// at once and then told to the camera change listener (and to a CancelableCallback's onFinish).
// Extras for tests (not in the real API): getMarkers(), getPolylines().
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class GoogleMap {

    private static final float ZOOM_MIN = 2f;
    private static final float ZOOM_MAX = 21f;
    private static final int LARGURA_PADRAO = 1080;
    private static final int ALTURA_PADRAO = 1920;

    private final SupportMapFragment fragmento;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), ZOOM_MIN, 0f, 0f);

    private OnCameraChangeListener onCameraChangeListener;

    GoogleMap(SupportMapFragment fragmento) {
        this.fragmento = fragmento;
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        aplicar(update);
    }

    public void animateCamera(CameraUpdate update) {
        aplicar(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // The duration is ignored and the move is instant, so onFinish runs synchronously inside
        // this call; the real map animates and calls onFinish later, when the animation ends.
        aplicar(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Projection getProjection() {
        return new Projection(camera, largura(), altura());
    }

    private int largura() {
        View v = fragmento != null ? fragmento.getView() : null;
        return v != null && v.getWidth() > 0 ? v.getWidth() : LARGURA_PADRAO;
    }

    private int altura() {
        View v = fragmento != null ? fragmento.getView() : null;
        return v != null && v.getHeight() > 0 ? v.getHeight() : ALTURA_PADRAO;
    }

    private static float limitarZoom(float zoom) {
        return Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, zoom));
    }

    private void aplicar(CameraUpdate u) {
        if (u == null) {
            throw new NullPointerException("CameraUpdate must not be null");
        }
        CameraPosition nova;
        switch (u.tipo) {
            case CameraUpdate.POSICAO:
                nova = new CameraPosition(u.posicao.target, limitarZoom(u.posicao.zoom), u.posicao.tilt, u.posicao.bearing);
                break;
            case CameraUpdate.ALVO_ZOOM:
                nova = new CameraPosition(u.alvo, limitarZoom(u.zoom), camera.tilt, camera.bearing);
                break;
            case CameraUpdate.ZOOM_PARA:
                nova = new CameraPosition(camera.target, limitarZoom(u.zoom), camera.tilt, camera.bearing);
                break;
            default:
                // A bounds update made before the view has a size is fitted to 1080 by 1920 here,
                // whereas the real map throws IllegalStateException for a bounds update before
                // layout.
                nova = new CameraPosition(u.limites.getCenter(), zoomParaLimites(u.limites, u.margem), 0f, 0f);
                break;
        }
        camera = nova;
        avisarCamera();
    }

    /** Largest zoom at which the bounds fit in the view less the padding on each side. */
    private float zoomParaLimites(LatLngBounds b, int margem) {
        double larguraUtil = Math.max(1, largura() - 2 * margem);
        double alturaUtil = Math.max(1, altura() - 2 * margem);
        double dx = Projection.mundoX(b.northeast.longitude) - Projection.mundoX(b.southwest.longitude);
        if (dx < 0) {
            dx += 1.0;
        }
        double dy = Projection.mundoY(b.southwest.latitude) - Projection.mundoY(b.northeast.latitude);
        double zx = dx > 0 ? Math.log(larguraUtil / (dx * Projection.tamanhoMundo(0))) / Math.log(2) : ZOOM_MAX;
        double zy = dy > 0 ? Math.log(alturaUtil / (dy * Projection.tamanhoMundo(0))) / Math.log(2) : ZOOM_MAX;
        return limitarZoom((float) Math.min(zx, zy));
    }

    private void avisarCamera() {
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
    }

    // ---- shapes ----

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options);
        markers.add(m);
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options);
        polylines.add(p);
        return p;
    }

    public void clear() {
        for (Marker m : markers) {
            m.remove();
        }
        for (Polyline p : polylines) {
            p.remove();
        }
        markers.clear();
        polylines.clear();
    }

    /** Stand-in extra: the markers on the map now (added and not removed), in the order added. */
    public List<Marker> getMarkers() {
        for (Iterator<Marker> it = markers.iterator(); it.hasNext(); ) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        return new ArrayList<Marker>(markers);
    }

    /** Stand-in extra: the polylines on the map now (added and not removed). */
    public List<Polyline> getPolylines() {
        for (Iterator<Polyline> it = polylines.iterator(); it.hasNext(); ) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        return new ArrayList<Polyline>(polylines);
    }

    // ---- settings ----

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Padding is ignored, so the camera and projection never shift for it, unlike on the real map.
     */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    // ---- listeners ----

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    /**
     * The listener is dropped and never called, whereas the real map calls it when a marker is
     * tapped.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    // ---- nested types ----

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
