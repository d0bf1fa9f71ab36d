/*
 * Fetches the pending-authorization details of a ride with a progress indicator shown. enviar
 * stores the request object and then calls the base send. prepareToSend reads the user and client
 * ids from that object, so enviar must run first. prepareToReceive turns the JSON reply into ride
 * details with Gson.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.AutorizacaoPendenteObj;
import br.com.dorteto.passenger.drivermachine.obj.json.DetalhesCorridaClienteObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AutorizacaoPendenteService extends CoreCommJ {

    private static final String URL = "solicitacao/pendenteAutorizacao";
    private static final String USER_ID  = "user_id";
    private static final String CLIENTE_ID = "cliente_id";

    private AutorizacaoPendenteObj objeto;
    private DetalhesCorridaClienteObj resposta;

    public AutorizacaoPendenteService(Context ctx, ICallback callback) {
        super(ctx, callback, URL, true);
        setShowProgress(true);
    }

    @Override
    protected Serializable prepareToReceive(String response) {
        // The parsed reply is also kept in the resposta field.
        resposta = new Gson().fromJson(response, DetalhesCorridaClienteObj.class);
        return resposta;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, CLIENTE_ID, objeto.getCliente_id());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        // Throws ClassCastException if any other DefaultObj subtype is passed.
        this.objeto = (AutorizacaoPendenteObj) objeto;
        return super.enviar();
    }
}
