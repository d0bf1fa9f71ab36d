package br.com.dorteto.passenger.drivermachine.mapa;

import com.google.android.gms.maps.model.LatLng;

/**
 * Interpolação de posições para animar markers no mapa.
 */
public interface LatLngInterpolator {

    /**
     * @param fraction 0 = a, 1 = b
     */
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Interpolação linear simples de latitude e longitude.
     */
    class Linear implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    /**
     * Interpolação linear que segue o caminho mais curto ao cruzar o meridiano de 180 graus.
     */
    class LinearFixed implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;

            // toma o caminho mais curto em volta do globo
            if (Math.abs(lngDelta) > 180) {
                lngDelta -= Math.signum(lngDelta) * 360;
            }

            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

}
