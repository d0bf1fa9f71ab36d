package br.com.dorteto.passenger.drivermachine.obj.GCM;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import br.com.dorteto.passenger.drivermachine.obj.GCM.Polling.FactoryPollingService;
import br.com.dorteto.passenger.drivermachine.obj.GCM.Polling.ServiceExecutor;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusSolicitacaoEnum;
import br.com.dorteto.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.util.Util;

public class SolicitacaoPollingService extends PollingService
{
    /**
     * Interface para clientes comunicarem com o serviço, que roda no mesmo processo do cliente
     */
    private final IBinder mBinder = new SolicitacaoPollingBinder();

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class SolicitacaoPollingBinder extends Binder
    {
        /**
         * Same process, so the service object is handed over directly.
         */
        SolicitacaoPollingService getService()
        {
            // Return this instance so clients can call public methods
            return SolicitacaoPollingService.this;
        }
    }

    /**
     * When binding to the service, we return the binder that gives access to this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }


    @Override
    public void run()
    {
        ServiceExecutor task;
        // Counts consecutive cycles with stored status NAO_ATENDIDO. Example: the first four such
        // cycles each query and raise the count to 4. From the fifth on, no query runs, but the
        // stored status is still read each cycle.
        long tentativasCorridaNaoIniciada = 0;

        while (!stop)
        {
            try
            {
                try
                {
                    if(tentativasCorridaNaoIniciada < 4)
                    {
                        task = FactoryPollingService.getInstance().getService(this);
                        if(task != null)
                        {
                            task.execute();
                        }
                    }

                    // Reads the persisted request, so status changes written by pushes also count.
                    // A null anywhere in this chain throws, which the catch below logs.
                    String status = SolicitacaoSetupObj.carregar(this).getSolicitacao().getStatusSolicitacao().getStatus();

                    if(StatusSolicitacaoEnum.NAO_ATENDIDO.getData().equals(status))
                    {
                        tentativasCorridaNaoIniciada++;
                    }
                    else
                    {
                        // Leaving NAO_ATENDIDO after queries were suspended triggers one immediate
                        // query.
                        if(tentativasCorridaNaoIniciada > 0)
                        {
                            // ao sair de NAO_ATENDIDO consulta novamente antes de zerar as tentativas
                            task = FactoryPollingService.getInstance().getService(this);
                            if(task != null)
                            {
                                task.execute();
                            }
                        }

                        tentativasCorridaNaoIniciada = 0;
                    }
                }
                catch (RuntimeException e)
                {
                    // um erro no ciclo não para o polling nem pula a espera até o próximo ciclo
                    Util.log("Polling da solicitação: " + e);
                }

                // Interrupts land here. With keepRunning true the loop starts the next cycle at
                // once; otherwise it stops.
                Thread.sleep(TIME_WAITING_UNTIL_NEXT_POLLING);
            }
            catch (InterruptedException ignored)
            {
                // keepRunning is not reset, so later interrupts also continue the loop until
                // stopService sets it false.
                if(!keepRunning)
                {
                    stop = true;
                }
            }
        }

        // Cleared only if no newer thread replaced this one, so startService then sees no live
        // thread and starts one.
        if(thread == Thread.currentThread())
        {
            thread = null;
        }
    }
}
