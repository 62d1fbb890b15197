// Stand-in for Firebase Analytics: keeps each logged event with its parameters.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics objInstance;
    private final List<Pair<String, Bundle>> arrEvents = Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());

    public static synchronized FirebaseAnalytics getInstance(Context objContext) {
        if (objInstance == null) {
            objInstance = new FirebaseAnalytics();
        }
        return objInstance;
    }

    public void logEvent(String strName, Bundle objParams) {
        // Kept in memory rather than sent, with the bundle copied, so later changes to the
        // caller's bundle do not show here.
        arrEvents.add(new Pair<>(strName, objParams == null ? null : new Bundle(objParams)));
    }

    public List<Pair<String, Bundle>> getLoggedEvents() {
        return arrEvents;
    }

    public static class Event {
        public static final String APP_OPEN = "app_open";
        public static final String VIEW_ITEM = "view_item";
    }

    public static class Param {
        public static final String ITEM_NAME = "item_name";
    }
}
