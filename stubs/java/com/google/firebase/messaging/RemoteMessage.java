// Stand-in for Firebase Messaging's RemoteMessage: a sender and its data map.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String strFrom;
    private final Map<String, String> arrData;

    /**
     * The library builds these from a Bundle instead.
     */
    public RemoteMessage(String strFrom, Map<String, String> arrData) {
        this.strFrom = strFrom;
        this.arrData = Collections.unmodifiableMap(new HashMap<>(arrData));
    }

    public String getFrom() {
        return strFrom;
    }

    public Map<String, String> getData() {
        return arrData;
    }
}
