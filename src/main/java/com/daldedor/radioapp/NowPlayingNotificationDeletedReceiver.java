/*
 * Turns the dismissal of the now-playing notification into a service start: onReceive sends
 * UKRDRadioPlayerService an intent with the dismissed action.
 */
package com.daldedor.radioapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daldedor.lib.Log;

/**
 * Receives the player notification's delete intent and lets UKRDRadioPlayerService know it was dismissed.
 */
public class NowPlayingNotificationDeletedReceiver extends BroadcastReceiver {

    private final static String TAG_NAME = "NowPlayingNotificationDeletedReceiver";

    @Override
    public void onReceive(Context objContext, Intent objIntent) {
        Log.d(TAG_NAME, "onReceive()");
        Intent objSvcIntent = new Intent(objContext, UKRDRadioPlayerService.class);
        // startService delivers the action to the service, starting it first if it is not running.
        objSvcIntent.setAction(UKRDRadioPlayerService.ACTION_NOW_PLAYING_NOTIFICATION_DISMISSED);
        objContext.startService(objSvcIntent);
    }
}
