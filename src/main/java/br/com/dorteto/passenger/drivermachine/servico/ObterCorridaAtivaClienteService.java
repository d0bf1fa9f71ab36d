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
        DetalhesCorridaClienteObj retorno = new Gson().fromJson(response, DetalhesCorridaClienteObj.class);
        // mantém o cache estático com os últimos detalhes recebidos
        if (retorno != null && retorno.isSuccess() && retorno.getResponse() != null) {
            DetalhesCorridaClienteObj.setStaticResponse(retorno.getResponse());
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
        this.objeto = (DetalhesCorridaClienteObj) objeto;
        return super.enviar();
    }

    /**
     * Após um POST incompleto, confere no servidor se o status da solicitação mudou.
     * Retorna ErrConnStatusEnum.DIFF_STATUS ou SAME_STATUS (null se não foi possível consultar).
     */
    public static void checkStatusSolicitacao(final Context ctx, final ICallback callback) {
        final String statusLocal = getStatusLocal(ctx);

        consultarCorridaAtiva(ctx, new ICallback() {
            @Override
            public void callback(String msgErro, Serializable resposta) {
                if (!respostaValida(resposta)) {
                    retornar(callback, msgErro, null);
                    return;
                }

                DetalhesCorridaClienteObj.DetalhesCorridaJson corrida = ((DetalhesCorridaClienteObj) resposta).getResponse();
                String statusServidor = null;
                if (corrida != null && corrida.getStatusSolicitacao() != null) {
                    statusServidor = corrida.getStatusSolicitacao().getStatus();
                }

                retornar(callback, null, iguais(statusLocal, statusServidor) ? ErrConnStatusEnum.SAME_STATUS : ErrConnStatusEnum.DIFF_STATUS);
            }
        });
    }

    /**
     * Após um POST incompleto, confere no servidor se o registro da corrida (chegada, entrada...) mudou.
     * Retorna ErrConnStatusEnum.DIFF_STATUS ou SAME_STATUS (null se não foi possível consultar).
     */
    public static void checkStatusRegistroCorrida(final Context ctx, final ICallback callback) {
        final String registroLocal = getRegistroLocal(ctx);

        consultarCorridaAtiva(ctx, new ICallback() {
            @Override
            public void callback(String msgErro, Serializable resposta) {
                if (!respostaValida(resposta)) {
                    retornar(callback, msgErro, null);
                    return;
                }

                DetalhesCorridaClienteObj.DetalhesCorridaJson corrida = ((DetalhesCorridaClienteObj) resposta).getResponse();
                String registroServidor = null;
                if (corrida != null && corrida.getRegistroCorrida() != null) {
                    registroServidor = corrida.getRegistroCorrida().getRegistro();
                }

                retornar(callback, null, iguais(registroLocal, registroServidor) ? ErrConnStatusEnum.SAME_STATUS : ErrConnStatusEnum.DIFF_STATUS);
            }
        });
    }

    private static void consultarCorridaAtiva(Context ctx, ICallback callback) {
        ObterCorridaAtivaClienteService service = new ObterCorridaAtivaClienteService(ctx, callback);

        DetalhesCorridaClienteObj dados = new DetalhesCorridaClienteObj();
        dados.setCliente_id(ClienteSetupObj.carregar(ctx).getClienteID());
        dados.setUser_id(ConfiguracaoObj.carregar(ctx).getRegistroServidor().getRegistrationID());

        if (!service.enviar(dados)) {
            // sem conexão: não foi possível conferir
            retornar(callback, null, null);
        }
    }

    private static String getStatusLocal(Context ctx) {
        try {
            return SolicitacaoSetupObj.carregar(ctx).getSolicitacao().getStatusSolicitacao().getStatus();
        } catch (Exception e) {
            return null;
        }
    }

    private static String getRegistroLocal(Context ctx) {
        try {
            return SolicitacaoSetupObj.carregar(ctx).getRegistroCorrida().getRegistro();
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean respostaValida(Serializable resposta) {
        return resposta instanceof DetalhesCorridaClienteObj && ((DetalhesCorridaClienteObj) resposta).isSuccess();
    }

    private static boolean iguais(String a, String b) {
        String x = a == null ? "" : a;
        String y = b == null ? "" : b;
        return x.equals(y);
    }

    private static void retornar(ICallback callback, String msg, Serializable resposta) {
        if (callback != null) {
            callback.callback(msg, resposta);
        }
    }
}
