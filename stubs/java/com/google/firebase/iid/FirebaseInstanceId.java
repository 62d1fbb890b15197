// Stand-in for Firebase Instance ID: one random token per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId objInstance;
    private final String strToken = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (objInstance == null) {
            objInstance = new FirebaseInstanceId();
        }
        return objInstance;
    }

    public String getToken() {
        return strToken;
    }
}
