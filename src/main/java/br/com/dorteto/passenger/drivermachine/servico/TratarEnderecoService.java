/*
 * Sends an address by POST, serialized as a JSON string in the single form field "endereco", and
 * parses the reply into a TratarEnderecoObj. On a successful reply, both the request object and
 * the reply are passed to EnderecoUtil.onEnderecoTratado before the callback receives the reply.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.TratarEnderecoObj;
import br.com.dorteto.passenger.drivermachine.servico.core.BaseCallback;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.util.EnderecoUtil;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class TratarEnderecoService extends CoreCommJ {

    private static final String URL = "endereco/tratar";
    private static final String USER_ID = "user_id";
    private static final String ENDERECO = "endereco";

    private TratarEnderecoObj objeto;

    /**
     * Accepts any BaseCallback. The base class delivers only to ICallback, ICallback2 or
     * ICallbackIncompletePost and gives other types nothing.
     */
    public TratarEnderecoService(Context context, BaseCallback callback) {
        super(context, callback, URL, false);
        setShowProgress(true);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        // prepareToReceive runs on the request thread, so onEnderecoTratado is called off the main
        // thread, before the result is posted to the callback.
        TratarEnderecoObj requisicao = objeto;
        TratarEnderecoObj retorno = new Gson().fromJson(response, TratarEnderecoObj.class);
        // mantém o cache de endereços favoritos em dia
        if (retorno != null && retorno.isSuccess()) {
            EnderecoUtil.onEnderecoTratado(ctx, requisicao, retorno);
        }
        return retorno;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Gson gson = new Gson();
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, ENDERECO, gson.toJson(objeto.getEndereco()));
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = (TratarEnderecoObj) objeto;
        return super.enviar();
    }

}
