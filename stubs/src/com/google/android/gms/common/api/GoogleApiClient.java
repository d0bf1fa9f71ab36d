// Stand-in for Google Play services GoogleApiClient: remembers the APIs and listeners given to its
// Builder; connect() becomes connected on the main looper and then calls every
// ConnectionCallbacks.onConnected(null). It never fails (the OnConnectionFailedListeners are kept
// but not called). disconnect() stops location updates requested through it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final Context context;
    private final List<Api<?>> apis;
    private final List<ConnectionCallbacks> callbacks;
    /**
     * These are kept but never called, because connect() here always succeeds; the real client
     * reports a failed connection to these listeners.
     */
    private final List<OnConnectionFailedListener> falhas;
    private boolean conectado;
    private boolean conectando;

    private GoogleApiClient(Builder b) {
        context = b.context;
        apis = new ArrayList<Api<?>>(b.apis);
        callbacks = new ArrayList<ConnectionCallbacks>(b.callbacks);
        falhas = new ArrayList<OnConnectionFailedListener>(b.falhas);
    }

    public Context getContext() {
        return context;
    }

    public synchronized boolean isConnected() {
        return conectado;
    }

    public synchronized boolean hasConnectedApi(Api<?> api) {
        return conectado && apis.contains(api);
    }

    public synchronized void connect() {
        if (conectado || conectando) {
            return;
        }
        conectando = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (!conectando) {
                        return; // disconnect() came first
                    }
                    conectando = false;
                    conectado = true;
                }
                for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks)) {
                    c.onConnected(null);
                }
            }
        });
    }

    public synchronized void disconnect() {
        conectando = false;
        conectado = false;
    }

    /**
     * The stub never calls onConnectionSuspended, whereas the real client calls it with one of
     * these causes when its service connection is lost.
     */
    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private final List<Api<?>> apis = new ArrayList<Api<?>>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> falhas = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            falhas.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
