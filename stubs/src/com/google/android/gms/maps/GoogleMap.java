// Stand-in for Google Play services Maps GoogleMap (a renderer): draws nothing. It keeps the
// markers and polylines added to it, the camera position (never null; starts at 0,0 zoom 2),
// padding, map type, my-location flag, UiSettings and the listeners. Every camera change made by
// moveCamera/animateCamera is applied at once and then told, in this order, to the camera
// move-started, move, change and idle listeners (and to a CancelableCallback's onFinish).
// Extras for tests (not in the real API): getMarkers(), getPolylines(), getPadding(),
// performMarkerClick(Marker), performInfoWindowClick(Marker), performMapClick(LatLng),
// getInfoWindowView().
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

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float ZOOM_MIN = 2f;
    private static final float ZOOM_MAX = 21f;
    private static final int LARGURA_PADRAO = 1080;
    private static final int ALTURA_PADRAO = 1920;

    private final SupportMapFragment fragmento;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), ZOOM_MIN, 0f, 0f);
    private final int[] padding = new int[4];
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private View infoWindowView;

    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapClickListener onMapClickListener;
    private InfoWindowAdapter infoWindowAdapter;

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
        aplicar(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void stopAnimation() {
    }

    public float getMaxZoomLevel() {
        return ZOOM_MAX;
    }

    public float getMinZoomLevel() {
        return ZOOM_MIN;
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
            case CameraUpdate.ALVO:
                nova = new CameraPosition(u.alvo, camera.zoom, camera.tilt, camera.bearing);
                break;
            case CameraUpdate.ALVO_ZOOM:
                nova = new CameraPosition(u.alvo, limitarZoom(u.zoom), camera.tilt, camera.bearing);
                break;
            case CameraUpdate.ZOOM_PARA:
                nova = new CameraPosition(camera.target, limitarZoom(u.zoom), camera.tilt, camera.bearing);
                break;
            case CameraUpdate.ZOOM_DELTA:
                nova = new CameraPosition(camera.target, limitarZoom(camera.zoom + u.zoom), camera.tilt, camera.bearing);
                break;
            default:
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
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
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
        infoWindowView = null;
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

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /** Stand-in extra: {left, top, right, bottom} last given to setPadding. */
    public int[] getPadding() {
        return padding.clone();
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    // ---- listeners ----

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- stand-in extras that play a user's touch ----

    /**
     * Plays a tap on the marker: the marker-click listener decides; when it doesn't consume the
     * tap, the marker's info window is shown (built by the InfoWindowAdapter if one is set,
     * see getInfoWindowView()). Returns whether the listener consumed the tap.
     */
    public boolean performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        for (Marker m : getMarkers()) {
            if (m != marker) {
                m.hideInfoWindow();
            }
        }
        marker.showInfoWindow();
        infoWindowView = null;
        if (infoWindowAdapter != null) {
            infoWindowView = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindowView == null) {
                infoWindowView = infoWindowAdapter.getInfoContents(marker);
            }
        }
        return false;
    }

    /** Plays a tap on the marker's info window. */
    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Plays a tap on the map at that point (hides open info windows first). */
    public void performMapClick(LatLng point) {
        for (Marker m : getMarkers()) {
            m.hideInfoWindow();
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /** The view the InfoWindowAdapter gave for the last marker tapped with performMarkerClick, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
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
