/*
 * Routes ride updates from push messages and from a bound polling service to registered
 * IMessageReceiver screens and to system notifications. A single instance, created by getInstance,
 * holds the loaded setup objects. For each payload, notificarCliente first merges it into the
 * solicitation data, then calls every receiver, then shows a notification unless an open
 * MensagensActivity handles a new chat message. startDetalhePolling starts and binds
 * SolicitacaoPollingService. Once bound, polling results flow back through
 * notificationFromPollingArrived, which drops them whenever serviceStarted is false. Status
 * notifications appear only when the status or the ride record changes, tracked in two static
 * fields.
 */
package br.com.dorteto.passenger.drivermachine.obj.GCM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.AppTypeEnum;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.RegistroCorridaEnum;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusSolicitacaoEnum;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.TaxiSetupObj;
import br.com.dorteto.passenger.drivermachine.passageiro.MainPassageiroActivity;
import br.com.dorteto.passenger.drivermachine.passageiro.MensagensActivity;
import br.com.dorteto.passenger.drivermachine.util.ManagerUtil;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.util.ArrayList;

public class MessageController
{
    /**
     * Intent extra key, set to true on the notification intent that opens MainPassageiroActivity.
     */
    public static String CHAMAR_LOGIN = "MESSAGE_CONTROLLER_CHAMAR_LOGIN";
    /**
     * Set only by the first getInstance call and passed to the polling service and the
     * notification intent.
     */
    private AppTypeEnum appType;
    /**
     * Null until the first addClientReceiver. When the list is non-empty, status changes play
     * sound and vibrate instead of posting a notification.
     */
    private ArrayList<IMessageReceiver> clientReceivers;
    private static MessageController instance;
    /* ID fixo da notificação de mudança de status da corrida, cada nova notificação substitui a anterior */
    private int STATUS_CORRIDA_NOTIFICATION_ID = 115;
    private ConfiguracaoObj confObj;
    /**
     * Loaded once in getInstance; solObj is then updated in place by each payload and read to
     * build status texts.
     */
    private SolicitacaoSetupObj solObj;
    private ClienteSetupObj clienteObj;
    private TaxiSetupObj taxistaObj;
    /**
     * Starts as the getInstance context and is replaced by each call to the polling start, unbind
     * and stop methods.
     */
    private Context context;

    /**
     * Static and shared. They hold the last status and ride record that produced a status text;
     * null means the next qualifying status counts as new.
     */
    private static String ultimoStatus;
    private static String ultimoRegistro;

    /**
     * Turns true only in onServiceConnected and false in stopDetalhePolling. While it is false,
     * polling results are dropped and startDetalhePolling starts and binds the service again.
     */
    private boolean serviceStarted = false;

    private PollingService pollingService;
    private boolean pollingBound = false;
    private Intent intentPollingService;

    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.

            if (service instanceof SolicitacaoPollingService.SolicitacaoPollingBinder)
            {
                // The cast works because the binder comes from a service in the same process;
                // other binder types are ignored.
                pollingService = ((SolicitacaoPollingService.SolicitacaoPollingBinder) service).getService();
                pollingBound = true;

                // Starts or wakes the polling thread with this controller's appType.
                pollingService.startService(appType);
                serviceStarted = true;
            }
        }

        // Nothing is reset here, so serviceStarted and pollingBound keep their values after a
        // crash.
        public void onServiceDisconnected(ComponentName className)
        {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        }
    };

    private MessageController() {}

    /**
     * @param appType o appType é setado apenas na primeira chamada, o tipo de app não será trocado
     *                durante o uso do sistema
     */
    public static MessageController getInstance(final Context context, final AppTypeEnum appType)
    {
        // Later calls ignore both arguments and return the first instance with its original
        // context and appType.
        if(instance == null)
        {
            instance = new MessageController();
            instance.appType = appType;
            instance.context = context;

            instance.clienteObj = ClienteSetupObj.carregar(context);
            instance.confObj = ConfiguracaoObj.carregar(context);
            instance.taxistaObj = TaxiSetupObj.carregar(context);
            instance.solObj = SolicitacaoSetupObj.carregar(context);
        }

        return instance;
    }

    /**
     * Para inserir um novo receptor de mensagens
     * @param clientReceiver
     */
    public void addClientReceiver(final IMessageReceiver clientReceiver)
    {
        if(this.clientReceivers == null)
        {
            this.clientReceivers = new ArrayList<IMessageReceiver>();
        }

        // contains uses equals, so adding the same receiver twice keeps one entry.
        if(!this.clientReceivers.contains(clientReceiver))
        {
            this.clientReceivers.add(clientReceiver);
        }
    }

    /**
     * Para remover um receptor de mensagens
     * @param clientReceiver
     */
    public void removeClientReceiver(final IMessageReceiver clientReceiver)
    {
        // Removing a receiver before any was added does nothing.
        if(this.clientReceivers == null)
            return;

        this.clientReceivers.remove(clientReceiver);
    }

    public void notificationFromGCMArrived(final Context context, final PushPayloadObj payload)
    {
        if(payload.getTipoPush().equals(GCMConstants.GCM_TIPO_PUSH_MENSAGEM_NOVA))
        {
            // The unread count is stored only when a request is accepted and the push belongs to
            // the current solicitation. Every push still goes on to notificarCliente.
            if(StatusSolicitacaoEnum.isSolicitacaoAceita(context) && solObj.getSolicitacao().getId().equals(payload.getSolicitacaoId()))
            {
                solObj.setNaoLidas(payload.getMensagemNaoLidas());
            }
        }

        notificarCliente(payload);
    }

    /**
     * Returns the text for a status notification, or null when nothing new happened. Example: the
     * first ACEITO gives the status's client message. The same ACEITO with the same record gives
     * null. A new record gives that record's name. A status outside the five listed clears
     * ultimoStatus, so a later return to ACEITO notifies again.
     */
    private String getMudancaStatusText(final Object payload)
    {
        String status;
        String message = null;

        try
        {
            status = solObj.getSolicitacao().getStatusSolicitacao().getStatus();

            if(StatusSolicitacaoEnum.ACEITO.getData().equals(status) || StatusSolicitacaoEnum.CANCELADO.getData().equals(status) || StatusSolicitacaoEnum.NAO_ATENDIDO.getData().equals(status) || StatusSolicitacaoEnum.FINALIZADO.getData().equals(status) || StatusSolicitacaoEnum.EM_ANDAMENTO.getData().equals(status))
            {
                if(!status.equals(ultimoStatus))
                {
                    ultimoStatus = status;
                    ultimoRegistro = solObj.getRegistroCorrida().getRegistro();

                    message = solObj.getSolicitacao().getStatusSolicitacao().getMensagem_cliente();
                }
                else
                {
                    // A missing record clears ultimoRegistro, so the next record seen counts as a
                    // change.
                    if((solObj.getRegistroCorrida() == null) || (solObj.getRegistroCorrida().getRegistro() == null))
                    {
                        ultimoRegistro = null;
                    }
                    else
                    {
                        if(!solObj.getRegistroCorrida().getRegistro().equals(ultimoRegistro))
                        {
                            ultimoStatus = status;
                            ultimoRegistro = solObj.getRegistroCorrida().getRegistro();

                            // no app do passageiro, a marcação de que o passageiro entrou não gera notificação
                            if(appType != AppTypeEnum.APP_PASSAGEIRO
                                    || solObj.getRegistroCorrida() == null
                                    || solObj.getRegistroCorrida().getRegistro() == null
                                    || !solObj.getRegistroCorrida().getRegistro().equals(RegistroCorridaEnum.PASSAGEIRO_MARCA_QUE_ENTROU.getData()))
                            {
                                // With the same status, the text comes from the new ride record's
                                // name.
                                message = solObj.getRegistroCorrida().getNome();
                            }
                        }
                    }
                }
            }
            else
            {
                ultimoStatus = null;
            }
        }
        catch(Exception e)
        {
            // Any failure reading the solicitation resets both markers, so the next call treats
            // its status as new.
            ultimoRegistro = null;
            ultimoStatus = null;
        }

        return message;
    }

    private void showNotification(final Object payload)
    {
        String message;

        // New chat messages and status changes take separate paths; any other payload is treated
        // as a status change.
        if(payload instanceof PushPayloadObj && ((PushPayloadObj) payload).getTipoPush().equals(GCMConstants.GCM_TIPO_PUSH_MENSAGEM_NOVA))
        {
            // A chat notification that opens MensagensActivity is shown only to a logged-in
            // client.
            if(clienteObj != null && clienteObj.getLogado())
            {
                Util.showNotification(context, context.getString(R.string.conversaNovaMensagem), Util.NOVA_MENSAGEM_NOTIFICATION_ID, MensagensActivity.class);
            }
        }
        else // é uma mudança de status
        {
            message = getMudancaStatusText(payload);
            // An empty text means nothing new, so no sound or notification follows.
            if(Util.ehVazio(message))
                return;

            if(StatusSolicitacaoEnum.FINALIZADO.getData().equals(solObj.getSolicitacao().getStatusSolicitacao().getStatus()))
            {
                // A finished ride removes the earlier status notification instead of posting a new
                // one.
                Util.hideNotification(context, STATUS_CORRIDA_NOTIFICATION_ID);
            }
            else
            {
                // há receptores registrados, basta tocar o som da buzina e vibrar
                if(clientReceivers != null && clientReceivers.size() != 0)
                {
                    // With a screen listening, the horn sound and vibration take the place of a
                    // system notification.
                    ManagerUtil.playHorn (context);
                    ManagerUtil.vibrate  (context, 170L, 2, 600);
                }
                else
                {
                    // The notification opens MainPassageiroActivity carrying the login flag, the
                    // app type and the status text.
                    Intent intent = new Intent (context, MainPassageiroActivity.class);
                    intent.putExtra             (CHAMAR_LOGIN, true);
                    intent.putExtra             ("appType", appType.getData());
                    intent.putExtra             ("texto", message);
                    // FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 0,
                    // so the extras carry the latest text.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // Uses the taxi icon by default and replaces it for executive or moto taxi
                    // setups.
                    int notificationLogo = R.drawable.ic_taxi_white_24;

                    if(Util.isTaxiExecutivo(context))
                    {
                        notificationLogo = R.drawable.ic_carro_white_24;
                    }
                    else if(Util.isMotoTaxi(context))
                    {
                        notificationLogo = R.drawable.ic_moto_machine_white_24;
                    }

                    NotificationCompat.Builder builder =
                            new NotificationCompat.Builder(context, Util.NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon (notificationLogo)
                            .setLargeIcon  (BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                            .setContentTitle(context.getResources().getString(R.string.app_name))
                            .setContentText(message)
                            .setTicker     (message)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setDefaults   (Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setAutoCancel (true)
                            .setOngoing    (false)
                            .setWhen       (System.currentTimeMillis())
                            .setSound      (Uri.parse ("android.resource://" + context.getPackageName() + "/" + R.raw.buzina_long))
                            .setContentIntent(pendingIntent);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The fixed ID makes each status notification replace the previous one.
                    notificationManager.notify(STATUS_CORRIDA_NOTIFICATION_ID, builder.build());
                }
            }
        }
    }

    private void atualizarPersistenciaSolicitacao(final Object payload)
    {
        solObj.updateFromDetalhesCorrida(context, payload);
    }

    /**
     * Persisting first matters: getMudancaStatusText reads solObj, so the notification reflects
     * this payload.
     */
    private void notificarCliente(final Object payload)
    {
        boolean show = true;

        atualizarPersistenciaSolicitacao(payload);

        if(clientReceivers != null && clientReceivers.size() > 0)
        {
            for (IMessageReceiver r : clientReceivers)
            {
                // A receiver that throws is skipped, so the remaining receivers still get the
                // payload.
                try
                {
                    /* não exibe notificação de mensagem privada quando a tela de mensagens está aberta,
                     * ela própria atualiza a exibição das mensagens
                     */
                    if(payload instanceof PushPayloadObj && r instanceof MensagensActivity
                            && GCMConstants.GCM_TIPO_PUSH_MENSAGEM_NOVA.equals(((PushPayloadObj) payload).getTipoPush()))
                    {
                        // Once any receiver is an open MensagensActivity for a new-message push,
                        // no notification is shown for this payload.
                        show = false;
                    }

                    r.notificationCallback(payload);
                }
                catch (Exception ignored){}
            }
        }

        if(show)
        {
            showNotification(payload);
        }
    }

    public void notificationFromPollingArrived(final Object data)
    {
        // Results that arrive before the bind completes or after stopDetalhePolling are discarded.
        if(serviceStarted)
        {
            notificarCliente(data);
        }
    }

    private void doBindDetalheService()
    {
        // BIND_AUTO_CREATE creates the service if needed, and completion is reported to
        // mConnection.
        context.bindService(intentPollingService, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindDetalheService()
    {
        if (pollingBound)
        {
            try {
                // An unbind failure is ignored, and pollingBound is cleared anyway.
                context.unbindService(mConnection);
            } catch (Exception ignored) {}
            pollingBound = false;
        }
    }

    public void startDetalhePolling(final Context context)
    {
        this.context = context;
        // If polling is already running, only the context is updated.
        if(serviceStarted)
            return;

        intentPollingService = new Intent(context, SolicitacaoPollingService.class);
        // Starting the service before binding keeps it alive after it is unbound.
        context.startService(intentPollingService);
        doBindDetalheService();
    }

    public void unBindPolling(final Context context)
    {
        this.context = context;
        // Unbinding leaves the polling thread running and serviceStarted true, so results keep
        // arriving.
        doUnbindDetalheService();
    }

    public void stopDetalhePolling(final Context context)
    {
        if(!serviceStarted)
            return;

        // Cleared first so results arriving during shutdown are dropped by
        // notificationFromPollingArrived.
        serviceStarted = false;
        this.context = context;

        doUnbindDetalheService ();
        // Stops the polling loop on the instance obtained in onServiceConnected, before the
        // service itself is stopped.
        pollingService.stopService ();

        try
        {
            context.stopService(intentPollingService);
        }
        catch(Exception ignored) {}
    }
}
