/*
 * Sends a user id, a client id, a driver id and a relationship type to the driver-marking
 * endpoint, then parses the JSON reply into a MarcarTaxistaObj. enviar stores the request in the
 * objeto field, and prepareToSend builds the four parameters from it. prepareToReceive replaces
 * the field with the parsed reply, so enviar must run before the parameters are built.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.MarcarTaxistaObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class MarcarTaxistaService extends CoreCommJ {

    private static final String URL = "taxista/marcar";
    private static final String USER_ID = "user_id";
    private static final String CLIENTE_ID = "cliente_id";
    private static final String TAXISTA_ID = "taxista_id";
    private static final String TIPO_RELACIONAMENTO = "tipo_relacionamento";

    private MarcarTaxistaObj objeto;

    public MarcarTaxistaService(Context context, ICallback callback) {
        super(context, callback, URL, false);
        setShowProgress(false);
        setShowError(false);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        // After this line the field holds the reply, not the request. A later prepareToSend
        // without a new enviar would send the reply's ids.
        objeto = new Gson().fromJson(response, MarcarTaxistaObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, CLIENTE_ID, objeto.getCliente_id());
        addParam(params, TAXISTA_ID, objeto.getTaxista_id());
        addParam(params, TIPO_RELACIONAMENTO, objeto.getTipo_relacionamento());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = (MarcarTaxistaObj) objeto;
        return super.enviar();
    }

}
