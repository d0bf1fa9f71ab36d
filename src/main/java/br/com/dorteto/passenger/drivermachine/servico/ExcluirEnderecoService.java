/*
 * Deletes a saved address. enviar stores the request with user, client and address ids, and
 * prepareToSend sends them as user_id, cliente_id and id. prepareToReceive parses the reply and,
 * when it reports success, tells EnderecoUtil which address was removed. The request object stays
 * in the field after the reply, so its id is still at hand when the result arrives.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ExcluirEnderecoObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.EnderecoUtil;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ExcluirEnderecoService extends CoreCommJ {

    private static final String URL = "endereco/excluir";
    private static final String USER_ID = "user_id";
    private static final String CLIENTE_ID = "cliente_id";
    private static final String ENDERECO_ID = "id";

    private ExcluirEnderecoObj objeto;

    public ExcluirEnderecoService(Context context, ICallback callback) {
        super(context, callback, URL, false);
        setShowProgress(true);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        // The id is taken from the request, not the reply, so the cache update uses the address
        // that was sent. A null or failed reply leaves the cache as it was.
        String idEndereco = objeto != null ? objeto.getId() : null;
        ExcluirEnderecoObj retorno = new Gson().fromJson(response, ExcluirEnderecoObj.class);
        // retira o endereço do cache de favoritos
        if (retorno != null && retorno.isSuccess()) {
            EnderecoUtil.onEnderecoExcluido(ctx, idEndereco);
        }
        return retorno;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, CLIENTE_ID, objeto.getCliente_id());
        addParam(params, ENDERECO_ID, objeto.getId());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = (ExcluirEnderecoObj) objeto;
        return super.enviar();
    }

}
