package br.com.dorteto.passenger.drivermachine.obj.GCM.Polling;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.GCM.PollingService;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusSolicitacaoEnum;
import br.com.dorteto.passenger.drivermachine.obj.json.AutorizacaoPendenteObj;
import br.com.dorteto.passenger.drivermachine.obj.json.DetalhesCorridaClienteObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.servico.AutorizacaoPendenteService;
import br.com.dorteto.passenger.drivermachine.servico.DetalhesCorridaClienteService;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.Util;

/**
 * Monta a consulta que o polling da solicitação executa a cada ciclo: os detalhes da corrida
 * (ou a autorização pendente, enquanto a solicitação aguarda liberação), com o próprio serviço
 * de polling como callback, sem diálogo de progresso nem de erro.
 */
public class FactoryPollingService
{
    private static FactoryPollingService instance;

    private FactoryPollingService() {}

    public static synchronized FactoryPollingService getInstance()
    {
        if (instance == null)
        {
            instance = new FactoryPollingService();
        }

        return instance;
    }

    public ServiceExecutor getService(final PollingService pollingService)
    {
        return getService((Context) pollingService);
    }

    /**
     * @param context contexto do polling; se também for um ICallback, recebe o retorno
     * @return a consulta a executar, ou null se não há solicitação em acompanhamento
     */
    public ServiceExecutor getService(final Context context)
    {
        try
        {
            ClienteSetupObj clienteObj = ClienteSetupObj.carregar(context);
            SolicitacaoSetupObj solObj = SolicitacaoSetupObj.carregar(context);

            String solicitacaoId = solObj.getSolicitacaoID();
            String status = solObj.getSolicitacao().getStatusSolicitacao().getStatus();

            // sem passageiro logado ou sem solicitação em acompanhamento
            if (!clienteObj.getLogado() || Util.ehVazio(solicitacaoId) || Util.ehVazio(status)
                    || StatusSolicitacaoEnum.CANCELADO.getData().equals(status)
                    || StatusSolicitacaoEnum.FINALIZADO.getData().equals(status))
            {
                return null;
            }

            ICallback callback = context instanceof ICallback ? (ICallback) context : null;
            String userId = ConfiguracaoObj.carregar(context).getRegistroServidor().getRegistrationID();

            CoreCommJ service;
            if (StatusSolicitacaoEnum.AGUARDANDO_LIBERACAO.getData().equals(status))
            {
                AutorizacaoPendenteObj dados = new AutorizacaoPendenteObj();
                dados.setUser_id(userId);
                dados.setCliente_id(clienteObj.getClienteID());

                service = new AutorizacaoPendenteService(context, callback);
                prepararServico(service);
                return new ServiceExecutor(service, dados);
            }

            DetalhesCorridaClienteObj dados = new DetalhesCorridaClienteObj();
            dados.setUser_id(userId);
            dados.setCliente_id(clienteObj.getClienteID());
            dados.setId(solicitacaoId);

            service = new DetalhesCorridaClienteService(context, callback);
            prepararServico(service);
            return new ServiceExecutor(service, dados);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private void prepararServico(final CoreCommJ service)
    {
        service.setShowProgress(false);
        service.setShowError(false);
    }
}
