/*
 * Posts a passenger operation and parses the reply into a TratarPassageiroObj, with the progress
 * dialog shown. The form carries op, versao, the fb_access_token value, the SMS code and the
 * client as JSON.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.TratarPassageiroObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class TratarPassageiroService extends CoreCommJ {

    private static final String URL = "passageiro/tratar";
    private static final String USER_ID = "user_id";
    private static final String OP = "op";
    private static final String VERSAO = "versao";
    private static final String FB_ACCESS_TOKEN = "fb_access_token";
    private static final String SMS_CODE = "sms_code";
    private static final String CLIENTE = "cliente";

    private TratarPassageiroObj objeto;

    public TratarPassageiroService(Context context, ICallback callback) {
        super(context, callback, URL, false);
        setShowProgress(true);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        // Replaces the request held in objeto with the reply. prepareToSend has already run by
        // then, because enviar builds the parameters before starting the worker thread.
        objeto = new Gson().fromJson(response, TratarPassageiroObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Gson gson = new Gson();
        Map<String, Object> params = new HashMap<>();
        // Null fields are skipped by addParam, so an operation sends only the fields that are set,
        // for example with no token or SMS code.
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, OP, objeto.getOp());
        addParam(params, VERSAO, objeto.getVersao());
        addParam(params, FB_ACCESS_TOKEN, objeto.getFb_access_token());
        addParam(params, SMS_CODE, objeto.getSmsCode());
        // The client object travels as one JSON string field rather than as separate form fields.
        addParam(params, CLIENTE, gson.toJson(objeto.getCliente()));
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = (TratarPassageiroObj) objeto;
        return super.enviar();
    }

}
