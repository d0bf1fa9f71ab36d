/*
 * Requests the area configuration for a user id and a lat/lng pair. enviar stores the request
 * object, and prepareToSend turns it into the user_id, lat and lng parameters. prepareToReceive
 * then replaces that same field with the parsed ConfiguracaoAreaObj reply and returns it, so the
 * field holds the request only between enviar and the reply.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ConfiguracaoAreaObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ConfiguracaoAreaService extends CoreCommJ {

    private static final String URL = "passageiro/configuracao";
    private static final String USER_ID = "user_id";
    private static final String LATITUDE = "lat";
    private static final String LONGITUDE = "lng";

    private ConfiguracaoAreaObj objeto;

    public ConfiguracaoAreaService(Context context, ICallback callback) {
        super(context, callback, URL, true);
        // Progress and error display are both off here, unlike the services in this package that
        // call setShowProgress(true).
        setShowProgress(false);
        setShowError(false);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        objeto = new Gson().fromJson(response, ConfiguracaoAreaObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, LATITUDE, objeto.getLat());
        addParam(params, LONGITUDE, objeto.getLng());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = (ConfiguracaoAreaObj) objeto;
        return super.enviar();
    }

}
