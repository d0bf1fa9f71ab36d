/*
 * Sets a client card as the main card. It sends user_id and cartao_cliente_id from the request
 * stored by enviar and parses the reply into DefinirCartaoPrincipalObj. The request object stays
 * in the field after the reply, so prepareToReceive can still read the requested card id while it
 * builds the result.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.DefinirCartaoPrincipalObj;
import br.com.dorteto.passenger.drivermachine.servico.core.BaseCallback;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class DefinirCartaoPrincipalService extends CoreCommJ {

    private static final String URL = "cartao/definirPrincipal";
    private static final String USER_ID = "user_id";
    private static final String CARTAO_CLIENTE_ID = "cartao_cliente_id";

    private DefinirCartaoPrincipalObj objeto;

    public DefinirCartaoPrincipalService(Context context, BaseCallback callback) {
        super(context, callback, URL, false);
        setShowProgress(true);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        // Read from the request, with a null guard, before the reply is parsed. For example, a
        // request for card "42" whose reply omits cartao_cliente_id yields a result carrying "42";
        // a reply that names a card keeps its own value.
        String cartaoId = objeto != null ? objeto.getCartao_cliente_id() : null;
        DefinirCartaoPrincipalObj retorno = new Gson().fromJson(response, DefinirCartaoPrincipalObj.class);
        // o cartão definido é o da requisição quando o servidor não o devolve
        if (retorno != null && retorno.getCartao_cliente_id() == null) {
            retorno.setCartao_cliente_id(cartaoId);
        }
        return retorno;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, CARTAO_CLIENTE_ID, objeto.getCartao_cliente_id());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = (DefinirCartaoPrincipalObj) objeto;
        return super.enviar();
    }

}
