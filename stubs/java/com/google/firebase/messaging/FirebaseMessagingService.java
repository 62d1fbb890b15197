// Stand-in for Firebase Messaging's service: the host delivers a message by calling onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage objMessage) {
    }

    public void onNewToken(String strToken) {
    }

    @Override
    public IBinder onBind(Intent objIntent) {
        return null;
    }
}
