/*
 * Fetches voucher card brands from "bandeira/bandeirasVoucher" with both progress and error
 * display turned off. No request parameters are built, and the reply is parsed as a BandeiraObj
 * into objeto.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.BandeiraObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.util.Map;

public class BandeiraService extends CoreCommJ {

    private static final String URL = "bandeira/bandeirasVoucher";

    private DefaultObj objeto;

    public BandeiraService(Context ctx, ICallback callback) {
        super(ctx, callback, URL, true);
        setShowProgress(false);
        setShowError(false);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        objeto = new Gson().fromJson(response, BandeiraObj.class);
        return objeto;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        // No cast is made here, because this object is never read while sending.
        this.objeto = objeto;
        return super.enviar();
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        // No parameters are built for this request.
        return null;
    }
}
