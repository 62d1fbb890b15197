// Stand-in for Google Analytics' HitBuilders: builds hits as maps of measurement protocol parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder {
        final Map<String, String> arrHit = new HashMap<>();

        HitBuilder(String strType) {
            arrHit.put("&t", strType);
        }

        public Map<String, String> build() {
            return new HashMap<>(arrHit);
        }
    }

    /**
     * Only the no-argument constructor is given, unlike the library, which also has one taking
     * category and action.
     */
    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String strCategory) {
            arrHit.put("&ec", strCategory);
            return this;
        }

        public EventBuilder setAction(String strAction) {
            arrHit.put("&ea", strAction);
            return this;
        }

        public EventBuilder setLabel(String strLabel) {
            arrHit.put("&el", strLabel);
            return this;
        }

        public EventBuilder setValue(long intValue) {
            arrHit.put("&ev", Long.toString(intValue));
            return this;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }
}
