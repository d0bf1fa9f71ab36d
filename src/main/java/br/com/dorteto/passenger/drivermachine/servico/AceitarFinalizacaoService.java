/*
 * Sends acceptance of a request's finalisation to "solicitacao/aceitarFinalizacao" through the
 * CoreCommJ base class. enviar stores the request object and then calls the base send, and
 * prepareToSend reads that stored object to build the parameters. The reply is parsed by Gson into
 * the same field, replacing the request.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.AceitarFinalizacaoObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class AceitarFinalizacaoService extends CoreCommJ {

    private static final String URL = "solicitacao/aceitarFinalizacao";
    private static final String USER_ID = "user_id";
    private static final String SOLICITACAO = "solicitacao";

    private AceitarFinalizacaoObj objeto;

    public AceitarFinalizacaoService(Context context, ICallback callback) {
        super(context, callback, URL, false);
        setShowProgress(true);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        objeto = new Gson().fromJson(response, AceitarFinalizacaoObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Gson gson = new Gson();
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        // The solicitacao object is sent as a single Gson-serialised JSON string, not as separate
        // fields.
        addParam(params, SOLICITACAO, gson.toJson(objeto.getSolicitacao()));
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        // The cast throws ClassCastException for any DefaultObj that is not an
        // AceitarFinalizacaoObj, before anything is sent.
        this.objeto = (AceitarFinalizacaoObj) objeto;
        return super.enviar();
    }

}
