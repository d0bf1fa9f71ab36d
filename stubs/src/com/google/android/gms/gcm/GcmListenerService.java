// Stand-in for the GCM listener service: the hook where the app's push receiver gets messages.
// A subclass overrides onMessageReceived(from, data). A test may call onMessageReceived directly,
// or start the service with an Intent of action ACTION_RECEIVE whose extras are the message data
// (extra "from" = sender); the stand-in then calls onMessageReceived on the calling (main) thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public GcmListenerService() {
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle dados = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = dados.getString("from");
            dados.remove("from");
            onMessageReceived(from, dados);
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
