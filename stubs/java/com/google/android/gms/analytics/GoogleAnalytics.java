// Stand-in for Google Analytics: makes trackers and keeps every hit they send.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics objInstance;
    final List<Map<String, String>> arrHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private int intDispatchPeriod;

    public static synchronized GoogleAnalytics getInstance(Context objContext) {
        if (objInstance == null) {
            objInstance = new GoogleAnalytics();
        }
        return objInstance;
    }

    /**
     * Only stored; nothing is ever dispatched, and hits stay in the list getSentHits returns.
     */
    public void setLocalDispatchPeriod(int intSeconds) {
        intDispatchPeriod = intSeconds;
    }

    public int getLocalDispatchPeriod() {
        return intDispatchPeriod;
    }

    public Tracker newTracker(String strTrackingId) {
        return new Tracker(this, strTrackingId);
    }

    public List<Map<String, String>> getSentHits() {
        return arrHits;
    }
}
