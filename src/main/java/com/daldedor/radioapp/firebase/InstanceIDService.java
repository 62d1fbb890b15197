package com.daldedor.radioapp.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.daldedor.lib.Log;

/**
 * This service is notified by Firebase whenever a fresh unique token is
 * generated for the device, and logs that token. Note that the
 * MessagingService is responsible for processing the actual push notifications.
 */
@SuppressWarnings("unused")
public class InstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG_NAME = "firebase.InstanceIDService";

    public InstanceIDService() {
        super();
    }

    /**
     * This gets called automatically every time a new token is generated and
     * logs the new token.
     */
    @Override
    public void onTokenRefresh() {
        // getToken may still return null at this point, in which case the log line shows "null"
        // rather than a token.
        Log.d(TAG_NAME, "New Firebase token: "+ FirebaseInstanceId.getInstance().getToken());
    }
}
