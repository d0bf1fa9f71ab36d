package br.com.dorteto.passenger.drivermachine.obj.GCM.Polling;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;

/**
 * Uma consulta do polling: o serviço já montado e os dados a enviar.
 */
public class ServiceExecutor
{
    private final CoreCommJ service;
    private final DefaultObj dados;

    public ServiceExecutor(final CoreCommJ service, final DefaultObj dados)
    {
        this.service = service;
        this.dados = dados;
    }

    /**
     * Dispara a consulta (o retorno chega no callback do serviço, na thread principal).
     *
     * @return true se a requisição foi enviada
     */
    public boolean execute()
    {
        try
        {
            return service.enviar(dados);
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
