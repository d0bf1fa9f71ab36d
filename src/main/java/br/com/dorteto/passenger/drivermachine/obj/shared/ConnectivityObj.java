package br.com.dorteto.passenger.drivermachine.obj.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import br.com.dorteto.passenger.drivermachine.obj.GCM.INetworkStatusChangeReceiver;

import java.lang.ref.WeakReference;

/**
 * Acompanha a conectividade do aparelho e avisa a tela atual (INetworkStatusChangeReceiver)
 * quando ela muda. Um único receiver é registrado no contexto da aplicação.
 */
public class ConnectivityObj {

    /**
     * Process-wide singleton. Nothing in this class unregisters the receiver, so it stays
     * registered for the life of the process.
     */
    private static ConnectivityObj me;

    private Context appContext;
    /**
     * Weak so a closed screen can be garbage-collected. A cleared reference just drops the notice.
     */
    private WeakReference<INetworkStatusChangeReceiver> receptor;
    private Boolean online;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            atualizarStatus(true);
        }
    };

    private ConnectivityObj() {

    }

    /**
     * @param context   a tela atual; se for um INetworkStatusChangeReceiver, passa a receber os avisos
     * @param notificar true avisa a tela já agora com o status atual
     */
    public static ConnectivityObj getInstance(Context context, boolean notificar) {

        if (me == null) {
            me = new ConnectivityObj();
            // The application context outlives screens. Registering on an Activity would tie the
            // receiver to that screen.
            me.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            IntentFilter filtro = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // RECEIVER_NOT_EXPORTED exists only from API 33. Older versions use the two-argument
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                me.appContext.registerReceiver(me.connectivityReceiver, filtro, Context.RECEIVER_NOT_EXPORTED);
            } else {
                me.appContext.registerReceiver(me.connectivityReceiver, filtro);
            }
        }

        // Only the latest screen that implements the interface gets notices. A context that does
        // not implement it keeps the previous receiver.
        if (context instanceof INetworkStatusChangeReceiver) {
            me.receptor = new WeakReference<>((INetworkStatusChangeReceiver) context);
        }

        if (notificar) {
            // Clearing the last status makes atualizarStatus see a change and notify even when
            // connectivity did not change.
            me.online = null;
        }
        me.atualizarStatus(notificar);

        return me;

    }

    /**
     * @return true se há rede conectada
     */
    public boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();

    }

    private void atualizarStatus(boolean avisar) {

        boolean agora = isOnline();
        // online is null only before the first check or after a forced notify.
        boolean mudou = online == null || online != agora;
        online = agora;

        if (avisar && mudou && receptor != null) {
            INetworkStatusChangeReceiver r = receptor.get();
            if (r != null) {
                r.networkStatusChangeCallback(agora);
            }
        }

    }

}
