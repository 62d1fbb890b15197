// Stand-in for Google Analytics' Tracker: adds its tracking id and screen name to each hit and keeps it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics objAnalytics;
    private final String strTrackingId;
    private String strScreenName;
    private boolean blnAdvertisingIdCollection;

    Tracker(GoogleAnalytics objAnalytics, String strTrackingId) {
        this.objAnalytics = objAnalytics;
        this.strTrackingId = strTrackingId;
    }

    public void enableAdvertisingIdCollection(boolean blnEnabled) {
        blnAdvertisingIdCollection = blnEnabled;
    }

    public void setScreenName(String strName) {
        strScreenName = strName;
    }

    public void send(Map<String, String> arrParams) {
        Map<String, String> arrHit = new HashMap<>(arrParams);
        arrHit.put("&tid", strTrackingId);
        if (strScreenName != null) {
            arrHit.put("&cd", strScreenName);
        }
        if (blnAdvertisingIdCollection) {
            arrHit.put("&ate", "1");
        }
        // Kept in the shared list instead of being sent to Google Analytics.
        objAnalytics.arrHits.add(arrHit);
    }
}
