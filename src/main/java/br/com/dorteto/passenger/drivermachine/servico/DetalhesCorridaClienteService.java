/*
 * Fetches the details of one ride for a client. enviar stores a DetalhesCorridaClienteObj, and
 * prepareToSend maps its user id, client id and ride id to user_id, cliente_id and id.
 * prepareToReceive parses the reply into the same class and stores it in the field. After a reply
 * the field holds the response, not the request, so each new send needs its own enviar call to
 * carry a request.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.DetalhesCorridaClienteObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class DetalhesCorridaClienteService extends CoreCommJ {

    private static final String URL = "solicitacao/detalhesCorridaCliente";
    private static final String USER_ID = "user_id";
    private static final String CLIENTE_ID = "cliente_id";
    /**
     * The ride id goes out under the plain key "id".
     */
    private static final String SOLICITACAO_ID = "id";

    private DetalhesCorridaClienteObj objeto;

    public DetalhesCorridaClienteService(Context context, ICallback callback) {
        super(context, callback, URL, true);
        setShowProgress(true);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        // o cache DetalhesCorridaClienteObj.getStaticResponse() é atualizado pelo próprio Gson (@JsonAdapter)
        objeto = new Gson().fromJson(response, DetalhesCorridaClienteObj.class);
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
        this.objeto = (DetalhesCorridaClienteObj) objeto;
        return super.enviar();
    }

}
