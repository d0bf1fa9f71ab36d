/*
 * Lists the client's saved addresses. enviar stores the request with user and client ids, and
 * prepareToSend sends them as user_id and cliente_id. prepareToReceive parses the reply into
 * ListaEnderecosObj and refreshes the address cache in EnderecoUtil. Unlike most services in this
 * package, the reply goes into a local variable, so the stored request stays in the field after
 * the reply.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ListaEnderecosObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.EnderecoUtil;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ListarEnderecosService extends CoreCommJ {

    private static final String URL = "endereco/listar";
    private static final String USER_ID = "user_id";
    private static final String CLIENTE_ID = "cliente_id";

    private ListaEnderecosObj objeto;

    public ListarEnderecosService(Context context, ICallback callback) {
        super(context, callback, URL, true);
        setShowProgress(true);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        ListaEnderecosObj retorno = new Gson().fromJson(response, ListaEnderecosObj.class);
        // mantém o cache de endereços favoritos em dia
        if (retorno != null && retorno.isSuccess() && retorno.getResponse() != null) {
            EnderecoUtil.setMeusEnderecos(ctx, retorno.getResponse());
        }
        return retorno;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, CLIENTE_ID, objeto.getCliente_id());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = (ListaEnderecosObj) objeto;
        return super.enviar();
    }

}
