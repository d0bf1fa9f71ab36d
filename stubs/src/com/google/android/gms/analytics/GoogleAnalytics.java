// Stand-in for Google Analytics: makes Trackers and keeps its settings; sends nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instancia;

    private int periodoEnvio;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instancia == null) {
            instancia = new GoogleAnalytics();
        }
        return instancia;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void setLocalDispatchPeriod(int seconds) {
        periodoEnvio = seconds;
    }

    /**
     * Ignores the flag, whereas the real GoogleAnalytics stops sending hits once opted out.
     */
    public void setAppOptOut(boolean optOut) {
    }
}
