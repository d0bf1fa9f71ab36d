// Stand-in for a Google Analytics Tracker: keeps the screen name and the last hit sent, in memory only.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private boolean relatarExcecoes;
    private String screenName;
    private Map<String, String> ultimoHit;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        relatarExcecoes = enable;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>();
        if (params != null) {
            hit.putAll(params);
        }
        if (screenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", screenName);
        }
        // The hit is only kept in memory, whereas the real Tracker.send queues it for dispatch to
        // Google Analytics.
        ultimoHit = hit;
    }

    public String get(String key) {
        if ("&tid".equals(key)) {
            return trackingId;
        }
        if ("&cd".equals(key)) {
            return screenName;
        }
        return ultimoHit != null ? ultimoHit.get(key) : null;
    }
}
