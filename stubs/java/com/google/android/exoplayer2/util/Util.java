// Stand-in for ExoPlayer 2.x Util: the user agent for stream requests.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {

    public static String getUserAgent(Context objContext, String strApplicationName) {
        String strVersion;
        try {
            strVersion = objContext.getPackageManager().getPackageInfo(objContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            strVersion = "?";
        }
        // Unlike ExoPlayer, no library version is appended.
        return strApplicationName + "/" + strVersion + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
