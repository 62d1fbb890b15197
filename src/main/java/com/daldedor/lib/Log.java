/*
 * Mirrors the android.util.Log call shapes but routes messages to Crashlytics. v and d only add to
 * the Crashlytics log and drop the message if that throws, while i, e and w fall back to the
 * platform log. exception sets up Fabric and reports the throwable when blLogToFabric is true;
 * otherwise it only logs the message through e.
 */
package com.daldedor.lib;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class Log {

    /**
     * strTag is not used here or in d.
     */
    public static void v(String strTag, String strMsg) {
        try {
            Crashlytics.log(strMsg);
        } catch (Exception e) {
        }
    }

    public static void d(String strTag, String strMsg) {
        try {
            Crashlytics.log(strMsg);
        } catch (Exception e) {
        }
    }

    public static void i(String strTag, String strMsg) {
        try {
            Crashlytics.log(android.util.Log.INFO, strTag, strMsg);
        } catch (Exception e) {
            android.util.Log.i(strTag, strMsg);
        }
    }

    public static void e(String strTag, String strMsg) {
        try {
            Crashlytics.log(android.util.Log.ERROR, strTag, strMsg);
        } catch (Exception e) {
            android.util.Log.e(strTag, strMsg);
        }
    }

    /**
     * Prints the stack trace after logging the message, but the exception itself is not sent to
     * Crashlytics.
     */
    public static void e(String strTag, String strMsg, Exception e) {
        e(strTag, strMsg);
        e.printStackTrace();
    }

    public static void w(String strTag, String strMsg) {
        try {
            Crashlytics.log(android.util.Log.WARN, strTag, strMsg);
        } catch (Exception e) {
            android.util.Log.w(strTag, strMsg);
        }
    }

    /**
     * Defaults to reporting to Crashlytics.
     */
    public static void exception(Context objContext, String strTag, Exception e, String strMsg) {
        exception(objContext, strTag, e, strMsg, true);
    }

    public static void exception(Context objContext, String strTag, Exception e, String strMsg, boolean blLogToFabric) {
        if (blLogToFabric) {
            try {
                // Fabric is set up on each call before logging, so Crashlytics is ready here.
                Fabric.with(objContext, new Crashlytics());
                Crashlytics.log(android.util.Log.ERROR, strTag, strMsg);
                Crashlytics.logException(e);
                e.printStackTrace();
            } catch (Exception ex) {
                // This is this class's e, which itself falls back to the platform log.
                Log.e(strTag, strMsg);
            }
        } else {
            Log.e(strTag, strMsg);
        }
    }

}
