// Stand-in for Google Play services Maps CameraUpdate: describes one camera change that the
// GoogleMap stand-in applies (a full position, a target with zoom, a zoom, or bounds).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    static final int POSICAO = 0;
    static final int ALVO_ZOOM = 2;
    static final int ZOOM_PARA = 3;
    static final int LIMITES = 5;

    final int tipo;
    final CameraPosition posicao;
    final LatLng alvo;
    final float zoom;
    final LatLngBounds limites;
    final int margem;

    CameraUpdate(int tipo, CameraPosition posicao, LatLng alvo, float zoom, LatLngBounds limites, int margem) {
        this.tipo = tipo;
        this.posicao = posicao;
        this.alvo = alvo;
        this.zoom = zoom;
        this.limites = limites;
        this.margem = margem;
    }
}
