package br.com.dorteto.passenger.drivermachine.obj.GCM;

import android.app.Service;
import android.content.Intent;

import br.com.dorteto.passenger.drivermachine.obj.enumerator.AppTypeEnum;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import java.io.Serializable;

public abstract class PollingService extends Service implements Runnable, ICallback
{
    public static final int TIME_WAITING_UNTIL_NEXT_POLLING = 10000;

    protected volatile boolean stop = false;
    protected volatile boolean keepRunning = false;
    protected volatile Thread t = null;
    protected AppTypeEnum appType;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_STICKY;
    }

    public void stopService()
    {
        this.stop = true;
        this.keepRunning = false;

        if(t != null && t.isAlive())
        {
            t.interrupt();
        }
    }

    public void startService(final AppTypeEnum appType)
    {
        this.appType = appType;

        if(stop || t == null || !t.isAlive())
        {
            this.stop = false;
            this.keepRunning = false;

            t = new Thread(this);
            t.start();
        }
        else
        {
            this.keepRunning = true;
            t.interrupt();
        }
    }

    @Override
    public void callback(final String erroMessage, final Serializable retorno)
    {
        if(retorno != null)
            MessageController.getInstance(this, appType).notificationFromPollingArrived(retorno);
    }

    public boolean isActive()
    {
        return !stop;
    }
}
