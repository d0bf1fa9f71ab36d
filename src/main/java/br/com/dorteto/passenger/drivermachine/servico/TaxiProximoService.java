/*
 * Asks the server by GET, without any dialog, for nearby drivers around a latitude and longitude,
 * and parses the reply into a TaxiProximoObj.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.TaxiProximoObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class TaxiProximoService extends CoreCommJ {

    private static final String URL = "taxista/proximos";
    private static final String USER_ID = "user_id";
    private static final String LATITUDE = "lat";
    private static final String LONGITUDE = "lng";

    private TaxiProximoObj objeto;

    public TaxiProximoService(Context context, ICallback callback) {
        super(context, callback, URL, true);
        // With both dialogs off, failures reach only the callback; when there is no callback,
        // nothing at all is shown.
        setShowProgress(false);
        setShowError(false);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        objeto = new Gson().fromJson(response, TaxiProximoObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        // Coordinates go into the query string through String.valueOf. A null coordinate is
        // dropped from the request rather than sent empty.
        addParam(params, LATITUDE, objeto.getLatitude());
        addParam(params, LONGITUDE, objeto.getLongitude());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        // Stored before super.enviar() so that prepareToSend, called synchronously there, can read
        // it.
        this.objeto = (TaxiProximoObj) objeto;
        return super.enviar();
    }

}
