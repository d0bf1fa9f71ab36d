/*
 * Fetches the cancellation reasons for a client. prepareToSend sends only user_id, and
 * prepareToReceive parses the reply into MotivoCancelamentoObj and stores it. enviar still stores
 * the object passed in, but none of its fields reach the request, and the parsed reply then
 * overwrites it.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.MotivoCancelamentoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class MotivoCancelamentoClienteService extends CoreCommJ {

    private static final String URL = "motivoCancelamento/cliente";
    private static final String USER_ID = "user_id";

    private MotivoCancelamentoObj objeto;

    public MotivoCancelamentoClienteService(Context context, ICallback callback) {
        super(context, callback, URL, true);
        setShowProgress(true);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        objeto = new Gson().fromJson(response, MotivoCancelamentoObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        // a tela não informa o usuário: vem da configuração salva
        addParam(params, USER_ID, ConfiguracaoObj.carregar(ctx).getRegistroServidor().getRegistrationID());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = (MotivoCancelamentoObj) objeto;
        return super.enviar();
    }

}
