/*
 * Posts a new taxi request to "solicitacao20/nova" through CoreCommJ. Callers hand an
 * AgendarTaxiObj to enviar, which keeps it in objeto before the base send, so prepareToSend can
 * read the user id, version and request. The Gson-parsed reply then overwrites objeto.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.AgendarTaxiObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class AgendarTaxiService extends CoreCommJ {

    private static final String URL_SOLICITAR_TAXI = "solicitacao20/nova";
    private static final String USER_ID = "user_id";
    private static final String VERSAO = "versao";
    private static final String SOLICITACAO = "solicitacao";

    private AgendarTaxiObj objeto;

    public AgendarTaxiService(Context context, ICallback callback) {
        super(context, callback, URL_SOLICITAR_TAXI, false);
        setShowProgress(true);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        objeto = new Gson().fromJson(response, AgendarTaxiObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Gson gson = new Gson();
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, VERSAO, objeto.getVersao());
        // Only solicitacao is JSON-encoded; user_id and versao are sent as plain values.
        addParam(params, SOLICITACAO, gson.toJson(objeto.getSolicitacao()));
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        // The cast throws ClassCastException for any DefaultObj that is not an AgendarTaxiObj,
        // before anything is sent.
        this.objeto = (AgendarTaxiObj) objeto;
        return super.enviar();
    }

}
