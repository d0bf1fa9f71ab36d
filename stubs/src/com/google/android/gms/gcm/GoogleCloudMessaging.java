// Stand-in for Google Cloud Messaging: register() answers a registration token made on this device
// (from a random UUID, kept in memory); no push server is contacted. Pushes are
// delivered by calling GcmListenerService.onMessageReceived on the app's listener service.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instancia;
    private static String token;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instancia == null) {
            instancia = new GoogleCloudMessaging();
        }
        return instancia;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        synchronized (GoogleCloudMessaging.class) {
            if (token == null) {
                token = "gcm-" + UUID.randomUUID().toString().replace("-", "");
            }
            return token;
        }
    }

    public void close() {
    }
}
