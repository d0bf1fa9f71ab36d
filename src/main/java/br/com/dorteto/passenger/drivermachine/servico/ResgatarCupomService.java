/*
 * Redeems a coupon code for a client by POST, with the progress dialog shown, and parses the reply
 * into a ResgatarCupomObj. When the reply has success false, its error text reaches the callback
 * through the base class.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ResgatarCupomObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ResgatarCupomService extends CoreCommJ {

    private static final String URL_RESGATAR_CUPOM = "cupom/resgatar";
    private static final String USER_ID = "user_id";
    private static final String CLIENTE_ID = "cliente_id";
    private static final String CODIGO_CUPOM = "codigo_cupom";

    private ResgatarCupomObj objeto;

    public ResgatarCupomService(Context context, ICallback callback) {
        // false selects POST, so a read timeout or a connection lost after sending counts as a
        // possibly delivered request. Only an ICallbackIncompletePost callback is told so; other
        // callbacks get the connection error message.
        super(context, callback, URL_RESGATAR_CUPOM, false);
        setShowProgress(true);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        objeto = new Gson().fromJson(response, ResgatarCupomObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, CLIENTE_ID, objeto.getCliente_id());
        addParam(params, CODIGO_CUPOM, objeto.getCodigo_cupom());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        // Must be a ResgatarCupomObj. It is stored before super.enviar() because prepareToSend
        // runs inside that call.
        this.objeto = (ResgatarCupomObj) objeto;
        return super.enviar();
    }

}
