package br.com.dorteto.passenger.drivermachine.servico.rota;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.rota.json.LatLongObj;
import br.com.dorteto.passenger.drivermachine.obj.rota.json.LegsObj;
import br.com.dorteto.passenger.drivermachine.obj.rota.json.RouteObj;
import br.com.dorteto.passenger.drivermachine.obj.rota.json.StepsObj;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.LocationGooglePlayRetriever;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Calcula a rota entre o taxista e o passageiro pela API de direções do Google.
 */
public class DesenharRota {

    private static final String URL_DIRECTIONS = "https://maps.googleapis.com/maps/api/directions/json?origin=%1$f,%2$f&destination=%3$f,%4$f&mode=driving&language=pt-BR&key=%5$s";
    private static final String STATUS_OK = "OK";

    private static DesenharRota instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private DesenharRota() {
    }

    public static synchronized DesenharRota getInstance() {
        if (instance == null) {
            instance = new DesenharRota();
        }
        return instance;
    }

    /**
     * Obtém em segundo plano os pontos da rota de pontos[0] (taxista) até pontos[1] (passageiro).
     * O callback é chamado na thread principal com um Serializable[] cuja posição 0 é o LatLng[]
     * da rota (primeiro ponto = origem, último = destino), ou com null se não foi possível calcular.
     */
    public void rotearPassageiroTaxista(final LatLng[] pontos, final GoogleMap map, final Context ctx, final ICallback callback) {
        if (pontos == null || pontos.length < 2 || pontos[0] == null || pontos[1] == null || ctx == null) {
            retornar(callback, null);
            return;
        }

        final String url = String.format(Locale.ENGLISH, URL_DIRECTIONS,
                pontos[0].latitude, pontos[0].longitude,
                pontos[1].latitude, pontos[1].longitude,
                ctx.getString(R.string.map_key_gaudium_get));

        new Thread(new Runnable() {
            @Override
            public void run() {
                LatLng[] rota = null;
                try {
                    rota = calcularRota(url, pontos[0], pontos[1]);
                } catch (Exception ignored) {
                }

                retornar(callback, rota);
            }
        }).start();
    }

    private LatLng[] calcularRota(String url, LatLng origem, LatLng destino) throws Exception {
        JSONObject json = LocationGooglePlayRetriever.ParserJson.getJSONfromURL(url);
        if (json == null || !STATUS_OK.equals(json.optString("status"))) {
            return null;
        }

        JSONArray routes = json.optJSONArray("routes");
        if (routes == null || routes.length() == 0) {
            return null;
        }

        RouteObj route = new Gson().fromJson(routes.getJSONObject(0).toString(), RouteObj.class);
        if (route == null || route.getLegs() == null || route.getLegs().length == 0) {
            return null;
        }

        // pontos dos passos da rota (início e fim de cada passo, sem repetir o fim de um com o início do próximo)
        List<LatLng> passos = new ArrayList<LatLng>();
        for (LegsObj leg : route.getLegs()) {
            if (leg == null || leg.getSteps() == null) {
                continue;
            }
            for (StepsObj step : leg.getSteps()) {
                if (step == null) {
                    continue;
                }
                adicionar(passos, step.getStart_location());
                adicionar(passos, step.getEnd_location());
            }
        }

        if (passos.isEmpty()) {
            return null;
        }

        // a rota começa na origem e termina no destino; os passos ficam entre eles
        List<LatLng> lista = new ArrayList<LatLng>();
        lista.add(origem);
        lista.addAll(passos);
        lista.add(destino);

        return lista.toArray(new LatLng[lista.size()]);
    }

    /**
     * Adiciona o ponto se for válido e diferente do último da lista.
     */
    private void adicionar(List<LatLng> lista, LatLongObj ponto) {
        if (ponto == null || ponto.getLat() == null || ponto.getLng() == null) {
            return;
        }

        LatLng latLng = new LatLng(ponto.getLat(), ponto.getLng());
        LatLng ultimo = lista.isEmpty() ? null : lista.get(lista.size() - 1);
        if (ultimo == null || ultimo.latitude != latLng.latitude || ultimo.longitude != latLng.longitude) {
            lista.add(latLng);
        }
    }

    private void retornar(final ICallback callback, final LatLng[] rota) {
        if (callback == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rota == null) {
                    callback.callback(null, null);
                } else {
                    callback.callback(null, new Serializable[]{rota});
                }
            }
        });
    }
}
