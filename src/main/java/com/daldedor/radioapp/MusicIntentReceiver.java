package com.daldedor.radioapp;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.KeyEvent;

import com.daldedor.lib.Log;

/**
 * Turns media buttons, wired headset unplugs and Bluetooth disconnects into Toggle, Start or Stop
 * intents for UKRDRadioPlayerService.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    private final static String TAG_NAME = "MusicIntentReceiver";

    @Override
    public void onReceive(Context objContext, Intent objIntent) {
        // Variables
        Intent objSvcIntent;  // Intent for playstop receiver service
        String strAction;     // Intent action code
        int intState;         // Headset state
        SharedPreferences objPrefs;

        Log.d(TAG_NAME, "onReceive()");

        // One intent is reused; each branch only sets its action before starting the service.
        objSvcIntent = new Intent(objContext, UKRDRadioPlayerService.class);

        strAction = objIntent.getAction();
        // Check whether this is a request to play or stop
        if (strAction != null) {
            Log.d(TAG_NAME, "Action: " + strAction);

            // Check the request
            if (strAction.equals(Intent.ACTION_MEDIA_BUTTON)) {
                /* This is a button press */

                // Fetch the key event from the extras
                KeyEvent objEvent = null;
                // Media button broadcasts may carry no extras or no key event; both cases are
                // ignored.
                if ((objIntent.getExtras() != null) && (objIntent.getExtras().get(Intent.EXTRA_KEY_EVENT) != null))
                    objEvent = (KeyEvent) objIntent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                // Only ACTION_DOWN is handled, so one press and release sends a single request.
                if (objEvent != null) {
                    // Check the event code
                    if (objEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        // Check the keycode to determine which button was pressed
                        switch (objEvent.getKeyCode()) {
                            // PAUSE and PLAY_PAUSE both map to Toggle.
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                // Request the toggle action from the service
                                objSvcIntent.setAction(UKRDRadioPlayerService.ACTION_TOGGLE);
                                // From API 26 a service started from the background must use
                                // startForegroundService. The service then has to call
                                // startForeground promptly or the system stops it.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    objContext.startForegroundService(objSvcIntent);
                                else
                                    objContext.startService(objSvcIntent);

                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                // Request the start action from the service
                                objSvcIntent.setAction(UKRDRadioPlayerService.ACTION_START);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    objContext.startForegroundService(objSvcIntent);
                                else
                                    objContext.startService(objSvcIntent);

                                break;
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                // Request the stop action from the service
                                objSvcIntent.setAction(UKRDRadioPlayerService.ACTION_STOP);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    objContext.startForegroundService(objSvcIntent);
                                else
                                    objContext.startService(objSvcIntent);

                                break;
                            default:
                                // Do nothing
                                Log.d(TAG_NAME, "Unhandled key event: " + objEvent.getKeyCode());
                        }  // Switch
                    }  // If (Event action)
                }  // If (objEvent is not null)
            }
            // Handle when headphones are plugged in/out
            else if (strAction.equals(Intent.ACTION_HEADSET_PLUG)) {
                /* This is a headphones event */

                // We get a broadcast when we register the event receiver
                if (!isInitialStickyBroadcast()) {
                    // Wrap the handler so we can catch any errors
                    try {
                        // Fetch the headphones state
                        intState = objIntent.getIntExtra("state", -1);
                        // Switch on the state
                        switch (intState) {
                            // Headphones unplugged or were never plugged in
                            case 0:
                                // State 0 means unplugged. The sticky broadcast sent when the
                                // receiver registers is skipped above, so registering never stops
                                // playback.
                                Log.d(TAG_NAME, "Headset unplugged");
                                // Stop playback if the user wants it stopped when headphones are unplugged
                                boolean blnStopWhenHeadphonesUnplugged = true;
                                // The preference defaults to true when unset, so playback stops
                                // unless the user has turned this off.
                                objPrefs = objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
                                if (objPrefs != null) {
                                    blnStopWhenHeadphonesUnplugged = objPrefs.getBoolean("com.daldedor.radioapp.stopWhenHeadphonesUnplugged", true);
                                }
                                if (blnStopWhenHeadphonesUnplugged) {
                                    // Request the stop action from the service
                                    objSvcIntent.setAction(UKRDRadioPlayerService.ACTION_STOP);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                        objContext.startForegroundService(objSvcIntent);
                                    else
                                        objContext.startService(objSvcIntent);
                                }
                                break;
                            case 1:
                                // Plugging in only logs; playback is not resumed.
                                Log.d(TAG_NAME, "Headset plugged in");
                                break;
                            default:
                                // Do nothing
                                Log.d(TAG_NAME, "Unknown headset status");
                        }
                    } catch (Exception e) {
                        Log.exception(objContext, TAG_NAME, e, "Exception thrown handling headphone event");
                    }
                }
            } else if (strAction.equalsIgnoreCase(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing extra gives -1, which matches no state, so nothing happens.
                int state = objIntent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                // Only a full disconnect stops playback; connecting and connected states are
                // ignored.
                if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                    Log.d(TAG_NAME, "Bluetooth headset disconnected (" + state + ")");
                    // Stop playback if the user wants it stopped when headphones are unplugged
                    boolean blnStopWhenHeadphonesUnplugged = true;
                    objPrefs = objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
                    if (objPrefs != null) {
                        blnStopWhenHeadphonesUnplugged = objPrefs.getBoolean("com.daldedor.radioapp.stopWhenHeadphonesUnplugged", true);
                    }
                    if (blnStopWhenHeadphonesUnplugged) {
                        // Request the stop action from the service
                        objSvcIntent.setAction(UKRDRadioPlayerService.ACTION_STOP);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            objContext.startForegroundService(objSvcIntent);
                        else
                            objContext.startService(objSvcIntent);
                    }
                }
            } else if( strAction.equalsIgnoreCase( BluetoothAdapter.ACTION_STATE_CHANGED ) ){
                // A missing extra gives Integer.MIN_VALUE, which matches none of the states below.
                int state = objIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                if (state == BluetoothAdapter.STATE_OFF ||
                    state == BluetoothAdapter.STATE_DISCONNECTING ||
                    state == BluetoothAdapter.STATE_TURNING_OFF ||
                    state== BluetoothAdapter.STATE_DISCONNECTED) {
                    Log.d(TAG_NAME, "Bluetooth adapter disconnecting or turning off (" + state + ")");
                    // Stop playback if the user wants it stopped when headphones are unplugged
                    boolean blnStopWhenHeadphonesUnplugged = true;
                    objPrefs = objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
                    if (objPrefs != null) {
                        blnStopWhenHeadphonesUnplugged = objPrefs.getBoolean("com.daldedor.radioapp.stopWhenHeadphonesUnplugged", true);
                    }
                    if (blnStopWhenHeadphonesUnplugged) {
                        // Request the stop action from the service
                        objSvcIntent.setAction(UKRDRadioPlayerService.ACTION_STOP);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            objContext.startForegroundService(objSvcIntent);
                        else
                            objContext.startService(objSvcIntent);
                    }
                }
            }
        } else {
            // A broadcast with no action is only logged.
            Log.d(TAG_NAME, "Action: <null>");
        }  // If (Action != null)
    }
}
