/*
 * Looks up a driver record at "taxista/pesquisa" by id for a given user, showing progress with the
 * carregandoDados string resource. enviar must receive a BuscarCadastroTaxistaObj, which
 * prepareToSend reads. The parsed reply then replaces it in objeto.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.BuscarCadastroTaxistaObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class BuscarCadastroTaxistaService extends CoreCommJ {

    private static final String URL = "taxista/pesquisa";
    private static final String USER_ID = "user_id";
    /**
     * The driver's id is sent under the key "id".
     */
    private static final String TAXISTA = "id";

    private BuscarCadastroTaxistaObj objeto;

    public BuscarCadastroTaxistaService(Context ctx, ICallback callback) {
        super(ctx, callback, URL, true);
        setShowProgress(true);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        objeto = new Gson().fromJson(response, BuscarCadastroTaxistaObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, TAXISTA, objeto.getId());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        // The cast throws ClassCastException for any DefaultObj that is not a
        // BuscarCadastroTaxistaObj.
        this.objeto = (BuscarCadastroTaxistaObj) objeto;
        return super.enviar();
    }

    @Override
    protected String getProgressMessage() {
        // Replaces the base progress text with the carregandoDados string, resolved through the
        // ctx Context.
        return ctx.getResources().getString(R.string.carregandoDados);
    }
}
