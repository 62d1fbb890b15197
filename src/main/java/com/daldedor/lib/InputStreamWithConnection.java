/*
 * Pairs an open stream with the HTTP connection it came from so both can be released together.
 * closeAndDisconnect closes the stream, then disconnects; a failure in either step is ignored and
 * doesn't stop the other.
 */
package com.daldedor.lib;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class InputStreamWithConnection {

    public InputStream objInputStream;
    private HttpURLConnection objConnection;

    public InputStreamWithConnection(InputStream objInputStreamIn, HttpURLConnection objConnectionIn) {
        this.objInputStream = objInputStreamIn;
        this.objConnection = objConnectionIn;
    }

    public void closeAndDisconnect() {
        try {
            this.objInputStream.close();
        } catch (Exception e) {
        }

        try {
            this.objConnection.disconnect();
        } catch (Exception e2) {
        }

    }

}
