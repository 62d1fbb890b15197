// Stand-in for Crashlytics: its log lines and exceptions go to standard output.
package com.crashlytics.android;

public class Crashlytics {

    public static void log(String strMsg) {
        System.out.println("Crashlytics: " + strMsg);
    }

    public static void log(int intPriority, String strTag, String strMsg) {
        System.out.println("??VDIWEA".charAt(intPriority & 7) + "/" + strTag + ": " + strMsg);
    }

    public static void logException(Throwable objThrowable) {
        System.out.println("Crashlytics exception: " + objThrowable);
    }
}
