// Stand-in for Google Analytics HitBuilders: build plain parameter maps for Tracker.send.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Only category, action and value can be set on events, and neither builder extends HitBuilder,
 * unlike the Analytics builders.
 */
public class HitBuilders {

    public static class ScreenViewBuilder {

        public ScreenViewBuilder() {
        }

        public Map<String, String> build() {
            Map<String, String> m = new HashMap<String, String>();
            m.put("&t", "screenview");
            return m;
        }
    }

    public static class EventBuilder {

        private final Map<String, String> m = new HashMap<String, String>();

        public EventBuilder() {
            m.put("&t", "event");
        }

        public EventBuilder(String category, String action) {
            this();
            setCategory(category);
            setAction(action);
        }

        public EventBuilder setCategory(String category) {
            m.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            m.put("&ea", action);
            return this;
        }

        public EventBuilder setValue(long value) {
            m.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(m);
        }
    }
}
