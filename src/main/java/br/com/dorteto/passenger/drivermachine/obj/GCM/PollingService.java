/*
 * Base for a service that polls on its own thread. startService starts the loop or wakes it,
 * stopService ends it, and non-null results reach MessageController through callback. Subclasses
 * write run() to honor the stop and keepRunning flags.
 */
package br.com.dorteto.passenger.drivermachine.obj.GCM;

import android.app.Service;
import android.content.Intent;

import br.com.dorteto.passenger.drivermachine.obj.enumerator.AppTypeEnum;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import java.io.Serializable;

public abstract class PollingService extends Service implements Runnable, ICallback
{
    /**
     * Milliseconds slept between polling cycles.
     */
    public static final int TIME_WAITING_UNTIL_NEXT_POLLING = 10000;

    protected volatile boolean stop = false;
    protected volatile boolean keepRunning = false;
    protected volatile Thread thread = null;
    protected AppTypeEnum appType;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    public void stopService()
    {
        this.stop = true;
        this.keepRunning = false;

        if(thread != null && thread.isAlive())
        {
            thread.interrupt();
        }
    }

    public void startService(final AppTypeEnum appType)
    {
        this.appType = appType;

        // A stopped or dead thread is replaced. A live one is interrupted with keepRunning set,
        // which in SolicitacaoPollingService cuts its sleep short and starts a new cycle at once.
        if(stop || thread == null || !thread.isAlive())
        {
            this.stop = false;
            this.keepRunning = false;

            thread = new Thread(this);
            thread.start();
        }
        else
        {
            this.keepRunning = true;
            thread.interrupt();
        }
    }

    @Override
    public void callback(final String erroMessage, final Serializable retorno)
    {
        // Null results are ignored.
        if(retorno != null)
            MessageController.getInstance(this, appType).notificationFromPollingArrived(retorno);
    }

    public boolean isActive()
    {
        return !stop;
    }
}
