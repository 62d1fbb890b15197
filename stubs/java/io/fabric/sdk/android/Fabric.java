// Stand-in for Fabric: started once per process with its Crashlytics kit.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static Fabric objInstance;

    public static synchronized Fabric with(Context objContext, Crashlytics... arrKits) {
        if (objInstance == null) {
            objInstance = new Fabric();
            // Only prints; unlike Fabric, no kit is initialised.
            System.out.println("Fabric: started with " + arrKits.length + " kit(s)");
        }
        return objInstance;
    }
}
