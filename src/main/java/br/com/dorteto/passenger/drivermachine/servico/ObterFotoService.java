/*
 * Fetches a photo record by GET with the user id and photo id, with the progress dialog shown, and
 * parses the JSON reply into an ObterFotoObj for the callback.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ObterFotoObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ObterFotoService extends CoreCommJ {

    private static final String URL = "foto/obter";
    private static final String USER_ID = "user_id";
    private static final String FOTO_ID = "id";

    private ObterFotoObj objeto;

    public ObterFotoService(Context context, ICallback callback) {
        super(context, callback, URL, true);
        setShowProgress(true);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        // The field is overwritten with the parsed reply, so after a response it no longer holds
        // the request values that prepareToSend read.
        objeto = new Gson().fromJson(response, ObterFotoObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, FOTO_ID, objeto.getId());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        // Set before super.enviar(), which calls prepareToSend synchronously. Null ids are left
        // out of the query by addParam.
        this.objeto = (ObterFotoObj) objeto;
        return super.enviar();
    }

}
