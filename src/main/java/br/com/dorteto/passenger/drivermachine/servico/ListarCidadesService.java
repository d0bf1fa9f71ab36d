/*
 * Lists cities for the uf_id sent. enviar stores a ListaCidadesObj, and prepareToSend sends its
 * user_id and uf_id. prepareToReceive parses the reply into the same class and replaces the stored
 * request with it.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ListaCidadesObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ListarCidadesService extends CoreCommJ {

    private static final String URL = "endereco/cidades";
    private static final String USER_ID = "user_id";
    private static final String UF_ID = "uf_id";

    private ListaCidadesObj objeto;

    public ListarCidadesService(Context context, ICallback callback) {
        super(context, callback, URL, true);
        // Progress and error display are both off, the same setup as ConfiguracaoAreaService.
        setShowProgress(false);
        setShowError(false);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        objeto = new Gson().fromJson(response, ListaCidadesObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, UF_ID, objeto.getUf_id());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = (ListaCidadesObj) objeto;
        return super.enviar();
    }

}
