// Stand-in for ExoPlayer 2.x DefaultDataSourceFactory: opens a URI with the given user agent.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DefaultDataSourceFactory {
    private final String strUserAgent;

    public DefaultDataSourceFactory(Context objContext, String strUserAgent) {
        this.strUserAgent = strUserAgent;
    }

    /**
     * Not an ExoPlayer method: opens the URI directly, failing with an IOException on a non-2xx
     * HTTP reply.
     */
    public URLConnection open(Uri objUri) throws IOException {
        URLConnection objConnection = new URL(objUri.toString()).openConnection();
        objConnection.setRequestProperty("User-Agent", strUserAgent);
        objConnection.setConnectTimeout(8000);
        objConnection.setReadTimeout(8000);
        if (objConnection instanceof HttpURLConnection) {
            int intCode = ((HttpURLConnection) objConnection).getResponseCode();
            if (intCode < 200 || intCode > 299) {
                throw new IOException("Response code: " + intCode);
            }
        }
        return objConnection;
    }
}
