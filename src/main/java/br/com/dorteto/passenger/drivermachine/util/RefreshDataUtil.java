package br.com.dorteto.passenger.drivermachine.util;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.gps.GPSDataObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ConfiguracaoAreaObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.servico.ConfiguracaoAreaService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import java.io.Serializable;

/**
 * Atualiza a configuração do passageiro (formas de pagamento, categorias, estimativa, chave do Google...)
 * pela configuração da área onde ele está (ConfiguracaoAreaService, GET passageiro/configuracao) e a guarda
 * no ClienteSetupObj, junto com a posição usada (configPosition) e se foi obtida antes do login (configBeforeLogin).
 */
public class RefreshDataUtil {

    /**
     * distância, em metros, entre a posição atual e a da última configuração acima da qual a configuração
     * por área é pedida de novo (MainPassageiroActivity)
     */
    public static final int MIN_DISTANCE_CONFIG = 5000;

    private RefreshDataUtil() {
    }

    /**
     * Atualiza a configuração sem posição (configuração geral do app).
     *
     * @param logado   true quando chamado com o passageiro logado; false antes do login / no logout
     *                 (a configuração guardada fica marcada como "antes do login")
     * @param callback chamado ao fim: callback(null, ConfiguracaoAreaObj) no sucesso; callback(mensagem de erro,
     *                 resposta ou null) na falha (sem conexão: callback(texto de internetNOK, null)). Pode ser null.
     */
    public static void refreshConfigData(Context context, boolean logado, ICallback callback) {
        refreshConfigData(context, null, logado, callback);
    }

    /**
     * Atualiza a configuração da área da posição gps (posição nula ou inválida = configuração geral).
     * No sucesso copia a configuração para ClienteSetupObj (carregarConfiguracao), guarda a posição em
     * configPosition (null sem posição válida), configBeforeLogin = !logado, e salva.
     */
    public static void refreshConfigData(final Context context, GPSDataObj gps, final boolean logado, final ICallback callback) {
        if (context == null) {
            return;
        }
        final GPSDataObj posicao = gps != null && !Util.invalidPosition(gps)
                ? new GPSDataObj(gps.getLongitude(), gps.getLatitude()) : null;

        ConfiguracaoAreaObj requisicao = new ConfiguracaoAreaObj();
        try {
            requisicao.setUser_id(ConfiguracaoObj.carregar(context).getRegistroServidor().getRegistrationID());
        } catch (Exception ignored) {
        }
        if (posicao != null) {
            requisicao.setLat(posicao.getLatitude());
            requisicao.setLng(posicao.getLongitude());
        }

        ConfiguracaoAreaService service = new ConfiguracaoAreaService(context, new ICallback() {
            @Override
            public void callback(String msgErro, Serializable resposta) {
                boolean sucesso = resposta instanceof ConfiguracaoAreaObj && ((ConfiguracaoAreaObj) resposta).isSuccess()
                        && ((ConfiguracaoAreaObj) resposta).getResponse() != null;
                if (sucesso) {
                    ClienteSetupObj cliente = ClienteSetupObj.carregar(context);
                    cliente.carregarConfiguracao(context, ((ConfiguracaoAreaObj) resposta).getResponse());
                    cliente.setConfigPosition(posicao);
                    cliente.setConfigBeforeLogin(!logado);
                    cliente.salvar(context);
                    Util.log("CONFIGURACAO ATUALIZADA " + (posicao != null ? posicao.getLatitude() + "," + posicao.getLongitude() : "(sem posição)"));
                } else {
                    Util.log("CONFIGURACAO NAO ATUALIZADA: " + msgErro);
                }
                if (callback != null) {
                    callback.callback(sucesso ? null : msgErro, resposta);
                }
            }
        });
        service.setShowProgress(false);
        service.setShowError(false);
        if (!service.enviar(requisicao) && callback != null) {
            // sem conexão: o serviço não chama o callback
            callback.callback(context.getString(R.string.internetNOK), null);
        }
    }
}
