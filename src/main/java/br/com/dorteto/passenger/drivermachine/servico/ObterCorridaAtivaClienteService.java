/*
 * Asks the server by GET, silently (no progress dialog, no error popup), for the client's active
 * ride and parses the reply into a DetalhesCorridaClienteObj. The static checks read a value
 * stored locally in SolicitacaoSetupObj, run this request and compare that value with the same
 * value in the server's reply. The caller gets SAME_STATUS or DIFF_STATUS. enviar must receive the
 * request object first, because prepareToSend reads the ids from it.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.ErrConnStatusEnum;
import br.com.dorteto.passenger.drivermachine.obj.json.DetalhesCorridaClienteObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ObterCorridaAtivaClienteService extends CoreCommJ {

    private static final String URL = "solicitacao/corridaAtivaCliente";
    private static final String USER_ID = "user_id";
    private static final String CLIENTE_ID = "cliente_id";

    private DetalhesCorridaClienteObj objeto;

    public ObterCorridaAtivaClienteService(Context context, ICallback callback) {
        super(context, callback, URL, true);
        setShowProgress(false);
        setShowError(false);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        // o cache DetalhesCorridaClienteObj.getStaticResponse() é atualizado pelo próprio Gson (@JsonAdapter)
        return new Gson().fromJson(response, DetalhesCorridaClienteObj.class);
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
        // Stored before super.enviar(), which calls prepareToSend on this same thread. Passing any
        // other DefaultObj type throws ClassCastException here.
        this.objeto = (DetalhesCorridaClienteObj) objeto;
        return super.enviar();
    }

    /**
     * Após um POST incompleto, confere no servidor se o status da solicitação mudou:
     * callback com ErrConnStatusEnum.DIFF_STATUS ou SAME_STATUS (null se não foi possível consultar).
     */
    public static void checkStatusSolicitacao(Context ctx, ICallback callback) {
        conferir(ctx, callback, false);
    }

    /**
     * Idem, comparando o registro da corrida (chegada, entrada do passageiro...).
     */
    public static void checkStatusRegistroCorrida(Context ctx, ICallback callback) {
        conferir(ctx, callback, true);
    }

    private static void conferir(final Context ctx, final ICallback callback, final boolean registro) {
        // The local value is read once, before the request is sent, so the comparison uses this
        // snapshot and not anything stored while the request is in flight.
        final String local = getValor(SolicitacaoSetupObj.carregar(ctx), null, registro);

        ICallback conferencia = new ICallback() {
            @Override
            public void callback(String msgErro, Serializable resposta) {
                if (callback == null) {
                    return;
                }
                // A missing reply, a reply of another type or success false gives a null result
                // with msgErro passed through, so the caller can tell that nothing was compared.
                if (!(resposta instanceof DetalhesCorridaClienteObj) || !((DetalhesCorridaClienteObj) resposta).isSuccess()) {
                    callback.callback(msgErro, null);
                    return;
                }
                String servidor = getValor(null, ((DetalhesCorridaClienteObj) resposta).getResponse(), registro);
                // getValor turns missing values on both sides into the same empty string, so no
                // local value against no server value counts as SAME_STATUS, while local "X"
                // against server "Y" gives DIFF_STATUS.
                callback.callback(null, local.equals(servidor) ? ErrConnStatusEnum.SAME_STATUS : ErrConnStatusEnum.DIFF_STATUS);
            }
        };

        DetalhesCorridaClienteObj dados = new DetalhesCorridaClienteObj();
        dados.setCliente_id(ClienteSetupObj.carregar(ctx).getClienteID());
        dados.setUser_id(ConfiguracaoObj.carregar(ctx).getRegistroServidor().getRegistrationID());

        // When offline, enviar returns false and shows nothing, because setShowError(false) is set
        // in the constructor. The check then reports a null result synchronously through the
        // resposta test above.
        if (!new ObterCorridaAtivaClienteService(ctx, conferencia).enviar(dados)) {
            // sem conexão: não foi possível conferir
            conferencia.callback(null, null);
        }
    }

    /**
     * Status (ou registro) da solicitação local ou da corrida do servidor; "" quando não há.
     */
    private static String getValor(SolicitacaoSetupObj local, DetalhesCorridaClienteObj.DetalhesCorridaJson corrida, boolean registro) {
        String valor = null;
        try {
            if (local != null) {
                valor = registro ? local.getRegistroCorrida().getRegistro() : local.getSolicitacao().getStatusSolicitacao().getStatus();
            } else if (corrida != null) {
                valor = registro ? corrida.getRegistroCorrida().getRegistro() : corrida.getStatusSolicitacao().getStatus();
            }
        } catch (Exception ignored) {
        }
        // A null anywhere along the getter chain throws inside the try and is swallowed, so a
        // partly filled object also yields an empty string. If local is not null it takes
        // precedence over corrida.
        return valor == null ? "" : valor;
    }
}
