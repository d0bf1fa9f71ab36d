// Part of the Google Play services location stand-in: the fused provider hands on to the platform
// LocationManager. Updates are asked from GPS_PROVIDER and NETWORK_PROVIDER (each that exists;
// a disabled one delivers once enabled) with no time/distance throttle, on the main looper, and
// are passed to the app's listener while its GoogleApiClient is connected. getLastLocation is the
// newest LocationManager.getLastKnownLocation of those providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

class PlatformFusedLocation implements FusedLocationProviderApi {

    static final String[] PROVEDORES = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, Repasse> repasses = new HashMap<LocationListener, Repasse>();

    static LocationManager gerenciador(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void exigirConexao(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    static boolean ligado(LocationManager lm, String provedor) {
        try {
            return lm.isProviderEnabled(provedor);
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        exigirConexao(client);
        LocationManager lm = gerenciador(client);
        Location melhor = null;
        for (String p : PROVEDORES) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (melhor == null || l.getTime() > melhor.getTime())) {
                    melhor = l;
                }
            } catch (RuntimeException e) {
                // provider missing or no permission: no last location from it
            }
        }
        return melhor;
    }

    @Override
    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        exigirConexao(client);
        LocationManager lm = gerenciador(client);
        boolean algum = false;
        for (String p : PROVEDORES) {
            algum |= ligado(lm, p);
        }
        return new LocationAvailability(algum);
    }

    @Override
    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                                     LocationListener listener) {
        exigirConexao(client);
        LocationManager lm = gerenciador(client);
        Repasse antigo = repasses.remove(listener);
        if (antigo != null) {
            antigo.cancelar();
        }
        Repasse novo = new Repasse(client, lm, listener);
        boolean algum = false;
        for (String p : PROVEDORES) {
            try {
                // The request's priority, interval and fastest interval are ignored, so every fix
                // from each provider is forwarded; the real fused provider throttles updates to
                // the request's intervals.
                lm.requestLocationUpdates(p, 0L, 0f, novo, Looper.getMainLooper());
                algum = true;
            } catch (RuntimeException e) {
                // provider missing or no permission
            }
        }
        if (!algum) {
            return new PendingResult<Status>(new Status(8, "no location provider"));
        }
        repasses.put(listener, novo);
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }

    @Override
    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Repasse r = repasses.remove(listener);
        if (r != null) {
            r.cancelar();
        }
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }

    private synchronized void esquecer(Repasse r) {
        if (repasses.get(r.destino) == r) {
            repasses.remove(r.destino);
        }
    }

    /** Platform listener that passes positions on to the app's listener. */
    private final class Repasse implements android.location.LocationListener {

        final GoogleApiClient client;
        final LocationManager lm;
        final LocationListener destino;
        boolean cancelado;

        Repasse(GoogleApiClient client, LocationManager lm, LocationListener destino) {
            this.client = client;
            this.lm = lm;
            this.destino = destino;
        }

        void cancelar() {
            cancelado = true;
            try {
                lm.removeUpdates(this);
            } catch (RuntimeException e) {
                // nothing registered
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            if (cancelado) {
                return;
            }
            // Updates here end only at the first fix that arrives after the client is
            // disconnected, whereas the real client drops its listeners when it disconnects.
            if (!client.isConnected()) {
                // the client was disconnected: its updates stop
                cancelar();
                esquecer(this);
                return;
            }
            destino.onLocationChanged(location);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
