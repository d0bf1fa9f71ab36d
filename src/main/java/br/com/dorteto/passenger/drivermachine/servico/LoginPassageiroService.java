/*
 * Posts login data to passageiro/login. enviar stores a LoginObj, and prepareToSend sends its user
 * id, login, senha, fb_access_token and version. prepareToReceive parses the reply into LoginObj
 * and stores it, overwriting the request in the field.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.LoginObj;
import br.com.dorteto.passenger.drivermachine.servico.core.BaseCallback;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class LoginPassageiroService extends CoreCommJ {

    private static final String URL = "passageiro/login";
    private static final String USER_ID = "user_id";
    private static final String LOGIN = "login";
    private static final String SENHA = "senha";
    private static final String FB_ACCESS_TOKEN = "fb_access_token";
    private static final String VERSAO = "versao";

    private LoginObj objeto;

    public LoginPassageiroService(Context context, BaseCallback callback) {
        // Takes a BaseCallback, like DefinirCartaoPrincipalService, and passes false as the base
        // constructor's last flag, where most services in this package pass true.
        super(context, callback, URL, false);
        setShowProgress(true);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        objeto = new Gson().fromJson(response, LoginObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, LOGIN, objeto.getLogin());
        addParam(params, SENHA, objeto.getSenha());
        addParam(params, FB_ACCESS_TOKEN, objeto.getFb_access_token());
        addParam(params, VERSAO, objeto.getVersao());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = (LoginObj) objeto;
        return super.enviar();
    }

}
