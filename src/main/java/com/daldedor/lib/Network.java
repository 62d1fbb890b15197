/*
 * Tracks whether the device is on Wi-Fi, mobile data or no connection, and reports changes to one
 * listener. Setting a listener registers a broadcast receiver for connectivity changes. Each
 * broadcast reclassifies the connection into a class-wide last-type value. When the type differs
 * from before, it restarts a one-second delayed runnable on the handler, which passes the latest
 * type to the listener. Unsetting unregisters the receiver, cancels the pending runnable and drops
 * the listener, while static helpers query the system ConnectivityManager directly without needing
 * an instance.
 */
package com.daldedor.lib;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

public class Network {

    public final static String TAG_NAME = "com.daldedor.lib.Network";
    private BroadcastReceiver objBroadcastReceiver;
    /**
     * new Handler() binds to the looper of the thread that builds this object, so the delayed
     * listener call runs on that thread; building it on a thread without a looper throws.
     */
    private Handler objHandler = new Handler();
    /**
     * Created lazily on the first detected change and then reused, so removeCallbacks always
     * targets the same runnable instance that was posted.
     */
    private StartSendNetworkChangeThread objStartSendNetworkChangeThread;
    private OnConnectionTypeChangeListener objOnConnectionTypeChangeListener = null;
    private Context objContext;

    public static final int CONNECTION_TYPE_NO_CONNECTION = 0;
    public static final int CONNECTION_TYPE_MOBILE = 1;
    public static final int CONNECTION_TYPE_WIFI = 2;
    public static final int CONNECTION_TYPE_NOT_YET_DETECTED = -1;

    /**
     * Static, so it is shared by every instance: a second instance starts from the type the first
     * last saw, and its first broadcast notifies only if the type differs from that.
     */
    private static int intLastConnectionType = CONNECTION_TYPE_NOT_YET_DETECTED;

    public Network(Context context) {
        super();

        objContext = context;
    }

    public interface OnConnectionTypeChangeListener
    {
        void onConnectionTypeChange(int intNewConnectionType);
    }

    public void setOnConnectionTypeChangeListener(final OnConnectionTypeChangeListener objOnConnectionTypeChangeListener)
    {
        Log.d(TAG_NAME, "setOnConnectionTypeChangeListener()");

        // A second call while a receiver is registered returns early and keeps the earlier
        // listener; call unset first to swap listeners.
        if (objBroadcastReceiver != null)
        {
            Log.d(TAG_NAME, " => Broadcast receiver already configured, skipping...");
            return;
        }

        this.objOnConnectionTypeChangeListener = objOnConnectionTypeChangeListener;
        objBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                // The stored type starts at NOT_YET_DETECTED (-1), so the first broadcast after
                // the class loads always counts as a change and schedules a notification.
                int intPreviousConnectionType = intLastConnectionType;

                // Wi-Fi is checked first, so when Wi-Fi and mobile are both connected the type
                // recorded is WIFI.
                if (isWifiConnected(context))
                    intLastConnectionType = CONNECTION_TYPE_WIFI;
                else if (isMobileConnected(context))
                    intLastConnectionType = CONNECTION_TYPE_MOBILE;
                else
                    intLastConnectionType = CONNECTION_TYPE_NO_CONNECTION;

                if (intPreviousConnectionType != intLastConnectionType)
                {
                    delayedSendNetworkChange();
                    Log.d(TAG_NAME, "BroadcastReceiver, onReceive() - New connection type: " + intLastConnectionType);
                }
                else
                    Log.d(TAG_NAME, "BroadcastReceiver, onReceive() - No change to connection type: " + intLastConnectionType);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        objContext.registerReceiver(objBroadcastReceiver, filter);
    }

    /**
     * Safe to call repeatedly: the receiver is unregistered only when one is held, then cleared so
     * set can register again. A pending callback is dropped with the listener.
     */
    public void unsetOnConnectionTypeChangeListener()
    {
        Log.d(TAG_NAME, "unsetOnConnectionTypeChangeListener()");

        if (objBroadcastReceiver != null)
        {
            Log.d(TAG_NAME, " => Unregistering...");
            objContext.unregisterReceiver(objBroadcastReceiver);
            objBroadcastReceiver = null;
        }
        if (objStartSendNetworkChangeThread != null)
            objHandler.removeCallbacks(objStartSendNetworkChangeThread);
        objOnConnectionTypeChangeListener = null;
    }

    /**
     * Debounces changes: each call cancels any pending run and posts again for 1000 ms, and the
     * runnable reads the type only when it fires. Example: WIFI to NO_CONNECTION, then to MOBILE
     * within a second, gives one callback with MOBILE one second after the last change.
     */
    private void delayedSendNetworkChange()
    {
        if (objStartSendNetworkChangeThread != null)
            objHandler.removeCallbacks(objStartSendNetworkChangeThread);
        else
            objStartSendNetworkChangeThread = new StartSendNetworkChangeThread();

        objHandler.postDelayed(objStartSendNetworkChangeThread, 1000);
    }

    private class StartSendNetworkChangeThread implements Runnable {

        @Override
        public void run()
        {
            // The listener field is read when the runnable fires, so a listener cleared during the
            // delay is not called.
            if (objOnConnectionTypeChangeListener != null)
                objOnConnectionTypeChangeListener.onConnectionTypeChange(intLastConnectionType);
        }
    }

    //getSystemService(Context.CONNECTIVITY_SERVICE)   returns a ConnectivityManager object, which
    // answers queries about the state of network connectivity. It also notifies applications when network connectivity changes.
    // Get a handle to the system's ConnectivityManager.
    public int getConnectionType() {

        ConnectivityManager objConnectivityManager = (ConnectivityManager) objContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        //getActiveNetworkInfo(). This method returns a NetworkInfo instance representing the first connected network interface it can find or null if none of the interfaces are connected.
        NetworkInfo objNetworkInfo = objConnectivityManager.getActiveNetworkInfo();

        // Unlike the receiver, this reads only the active network and leaves the stored last type
        // untouched. Any active network that is connecting or available counts. Only a fully
        // connected Wi-Fi network returns WIFI, so Wi-Fi that is still connecting returns MOBILE,
        // as does any other network type.
        if (objNetworkInfo != null && (objNetworkInfo.isConnectedOrConnecting() || objNetworkInfo.isAvailable()))
        {
            if (objNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI && objNetworkInfo.isConnected())
                return CONNECTION_TYPE_WIFI;

            return CONNECTION_TYPE_MOBILE;
        }

        return CONNECTION_TYPE_NO_CONNECTION;
    }

    /**
     * Check if the active network is connected
     */
    public static boolean isConnected(@NonNull Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info != null) {
            return info.isConnected();
        }
        return false;
    }

    public static boolean isWifiConnected(@NonNull Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(@NonNull Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Below Lollipop it asks for the network info of the given type directly; from Lollipop on it
     * scans every network instead.
     */
    private static boolean isConnected(@NonNull Context context, int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            NetworkInfo info = connectivityManager.getNetworkInfo(type);
            return (info != null && info.isConnected());
        } else {
            return isConnected(connectivityManager, type);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isConnected(@NonNull ConnectivityManager connectivityManager, int type) {
        android.net.Network[] networks = new android.net.Network[0];
        // Any exception while listing or reading networks is logged and treated as not connected.
        try {
            networks = connectivityManager.getAllNetworks();

            for (android.net.Network network : networks) {

                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

                // Returns true at the first network of the requested type that is connected;
                // networks with null info are skipped.
                if (networkInfo != null && networkInfo.getType() == type && networkInfo.isConnected()) {

                    return true;
                }

            } //for ()
        }
        catch (Exception ex)
        {
            Log.e(TAG_NAME, "Exception thrown in isConnected()");
            ex.printStackTrace();
        }

        return false;
    }

} //class Network
