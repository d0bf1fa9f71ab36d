/*
 * Fetches driver details for the request id sent as "id". enviar stores a DetalhesTaxistaObj with
 * user, client and request ids, and prepareToSend maps them to user_id, cliente_id and id.
 * prepareToReceive parses the reply into the same class. The parsed reply overwrites the stored
 * request, so the field holds the request only from enviar until the reply arrives.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.DetalhesTaxistaObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class DetalhesTaxistaService extends CoreCommJ {

    private static final String URL = "solicitacao/detalhesTaxista";
    private static final String USER_ID = "user_id";
    private static final String CLIENTE_ID = "cliente_id";
    /**
     * As in DetalhesCorridaClienteService, the request id travels under the key "id", not under a
     * name of its own.
     */
    private static final String SOLICITACAO_ID = "id";

    private DetalhesTaxistaObj objeto;

    public DetalhesTaxistaService(Context context, ICallback callback) {
        super(context, callback, URL, true);
        setShowProgress(true);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        // o cache DetalhesTaxistaObj.getStaticResponse() é atualizado pelo próprio Gson (@JsonAdapter)
        objeto = new Gson().fromJson(response, DetalhesTaxistaObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, CLIENTE_ID, objeto.getCliente_id());
        addParam(params, SOLICITACAO_ID, objeto.getId());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = (DetalhesTaxistaObj) objeto;
        return super.enviar();
    }

}
