package br.com.dorteto.passenger.drivermachine.gps;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.Serializable;
import java.util.Date;

/**
 * Uma posição (GPS ou calculada). Sem valores, a posição é 0,0 (inválida para Util.invalidPosition).
 * Atenção: o construtor recebe a LONGITUDE primeiro.
 */
public class GPSDataObj implements Serializable {

    private static final long serialVersionUID = -2903541468092214751L;

    /** diferença máxima (graus) para considerar duas posições iguais (~10 cm) */
    private static final double TOLERANCIA = 0.000001;

    private double latitude;
    private double longitude;
    private int acuracia;
    private Date quando;

    public GPSDataObj() {
    }

    /**
     * Order is (longitude, latitude), the reverse of LatLng and getLatLng(). Swapped arguments
     * still give a point that looks valid.
     */
    public GPSDataObj(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /** null vira 0 (posição inválida) */
    public void setLatitude(Double latitude) {
        this.latitude = latitude != null ? latitude : 0d;
    }

    public double getLongitude() {
        return longitude;
    }

    /** null vira 0 (posição inválida) */
    public void setLongitude(Double longitude) {
        this.longitude = longitude != null ? longitude : 0d;
    }

    public void setAcuracia(int acuracia) {
        this.acuracia = acuracia;
    }

    public void setQuando(Date quando) {
        this.quando = quando;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * @return true se latLng é a mesma posição (tolerância de ~10 cm); false se latLng é null
     */
    public boolean equalsLatLng(LatLng latLng) {
        // Strictly less than, so a difference of exactly TOLERANCIA counts as a different
        // position. Each axis is tested on its own, so the match area is a square, not a circle.
        return latLng != null
                && Math.abs(latLng.latitude - latitude) < TOLERANCIA
                && Math.abs(latLng.longitude - longitude) < TOLERANCIA;
    }

    /**
     * Move a câmera do mapa para mostrar todos os pontos (nulls são ignorados).
     * Pode lançar exceção se o mapa ainda não foi dimensionado: quem chama tenta de novo depois.
     *
     * @param pontos          posições a mostrar
     * @param map             mapa
     * @param padding         margem em pixels em volta dos pontos
     * @param paddingExtra    margem adicional em pixels (metade dela é somada à margem)
     * @param animar          true anima a câmera, false move direto
     * @param incluirPrimeiro sem efeito: todos os pontos (inclusive o primeiro)
     *                        entram sempre nos limites, para que origem e destino fiquem visíveis
     */
    public static void zoomSpan(LatLng[] pontos, GoogleMap map, int padding, int paddingExtra,
                                boolean animar, boolean incluirPrimeiro) {
        // A null map throws. An empty, null or all-null pontos only returns.
        if (map == null) {
            throw new IllegalStateException("Mapa indisponível");
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng unico = null;
        int quantidade = 0;
        if (pontos != null) {
            for (LatLng ponto : pontos) {
                if (ponto != null) {
                    builder.include(ponto);
                    // Keeps the last non-null point, which is used only when it is the only one.
                    unico = ponto;
                    quantidade++;
                }
            }
        }

        // With nothing to show, the camera stays where it was.
        if (quantidade == 0) {
            return;
        }

        CameraUpdate cameraUpdate;
        // Bounds around a single point have zero size, so a fixed zoom of 16 is used instead.
        if (quantidade == 1) {
            // um único ponto: centraliza nele
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(unico, 16);
        } else {
            // Integer division: padding 40 and paddingExtra 30 give 55 px, and paddingExtra 31
            // also adds only 15.
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), padding + paddingExtra / 2);
        }

        if (animar) {
            map.animateCamera(cameraUpdate);
        } else {
            map.moveCamera(cameraUpdate);
        }
    }

}
