/*
 * Fetches web resources over HttpURLConnection in three ways. It opens a stream to a URL while
 * following redirects, copies a stream into a private file, and, on a background AsyncTask,
 * downloads a file only when the server's Last-Modified date is newer than the local copy. The
 * conditional download writes to a ".tmp" file first and then swaps it in through
 * FileFunctions.replaceExistingWithNew, so the old file stays until the download is complete.
 * ensureHttps rewrites plain http URLs.
 */
package com.daldedor.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HttpFunctions {

    private static final String TAG_NAME = "HttpFunctions";


    /**
     * Returns an open stream paired with its connection, which the caller must release with
     * closeAndDisconnect. It returns null for a null or empty URL, for any non-OK final status, or
     * on any exception. Statuses 301, 302 and 303 are followed by recursing on the Location
     * header, so a chain of redirects resolves to the first response that isn't a redirect.
     */
    public static InputStreamWithConnection getInputStreamForUrl(String strUrlIn) {
        Log.d(TAG_NAME, "getInputStreamForUrl(" + strUrlIn + ")");

        if ((strUrlIn == null) || strUrlIn.isEmpty()) {
            return null;
        }

        try {
            URL objUrl = new URL(strUrlIn);
            // setFollowRedirects is static and applies to every HttpURLConnection created
            // afterwards in the process, not only this one.
            HttpURLConnection.setFollowRedirects(true);
            HttpURLConnection objHttpConn = (HttpURLConnection) objUrl.openConnection();
            objHttpConn.setConnectTimeout(5000);
            objHttpConn.setReadTimeout(30000);

            // getResponseCode performs the request. The connection is left open only in the OK
            // case, because the returned wrapper takes it over.
            switch (objHttpConn.getResponseCode()) {
                case HttpURLConnection.HTTP_OK: {
                    return new InputStreamWithConnection(new BufferedInputStream(objHttpConn.getInputStream()), objHttpConn);
                }
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_SEE_OTHER: {
                    // Location is used as given. A missing header makes the recursive call return
                    // null at once, and a relative value fails in new URL and ends in the catch
                    // block.
                    String strNewUrl = objHttpConn.getHeaderField("Location");

                    objHttpConn.disconnect();

                    return getInputStreamForUrl(strNewUrl);
                }
                default: {
                    objHttpConn.disconnect();
                    break;
                }
            }

        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception thrown getting InputStream for URL: " + e.toString());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies the stream into a private app file, replacing any existing file. Each line is written
     * with a newline. The platform default charset is used.
     */
    public static void writeInputStreamToFile(InputStream objInputStream, String strFile, Context objContext) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(objInputStream));
        FileOutputStream objFileOutputStream = objContext.openFileOutput(strFile, Context.MODE_PRIVATE);
        BufferedWriter objWriter = new BufferedWriter(new OutputStreamWriter(objFileOutputStream));

        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }

            objWriter.write(line);
            objWriter.newLine();
        }

        reader.close();
        objInputStream.close();
        objWriter.close();
        objFileOutputStream.close();

    }

    public static String ensureHttps(String strUrl) {
        if ((strUrl != null) &&  strUrl.toLowerCase().startsWith("http:")) {
            return "https" + strUrl.substring(4);
        }

        return strUrl;
    }

    /**
     * Starts the check-and-download on an AsyncTask and returns at once. Nothing is reported back
     * to the caller, and any failure ends in a warning log. objContext is captured by the task and
     * used off the main thread.
     */
    public static void downloadFileIfModified(final Context objContext, final String strUrlIn, final String strFile) {

        // A local class so it can read the final parameters objContext, strUrlIn and strFile
        // directly; execute passes no arguments.
        class DownloadFile extends AsyncTask<String, Integer, String> {

            protected String doInBackground(String... args) {
                try {
                    Log.d(TAG_NAME, "Connecting to config file on web to check last modified etc...");

                    HttpURLConnection objHUC = null;
                    String strUrlString = strUrlIn;

                    // Follow 301/302 redirects until another response code is returned
                    for (String strGoodUrl = null; strGoodUrl == null; ) {
                        URL objUrl = new URL(strUrlString);
                        objHUC = (HttpURLConnection) objUrl.openConnection();

                        // Replaced by packageName/versionName when the package lookup succeeds;
                        // otherwise this fallback is sent.
                        String strVersionString = "com.daldedor.unknown/0.0.0";
                        try {
                            PackageManager objPackageManager = objContext.getPackageManager();
                            strVersionString = objPackageManager.getPackageInfo(objContext.getPackageName(), 0).packageName + "/" + objPackageManager.getPackageInfo(objContext.getPackageName(), 0).versionName;
                        } catch (Exception e) {
                            // keep the default version string
                        }

                        objHUC.setRequestProperty("User-Agent", "Android Radio App/" + strVersionString);
                        objHUC.setConnectTimeout(5000);
                        objHUC.setReadTimeout(10000);
                        // The request properties and timeouts above must be set before connect,
                        // since they can't be changed once connected.
                        objHUC.connect();

                        switch (objHUC.getResponseCode()) {
                            case HttpURLConnection.HTTP_OK:
                                strGoodUrl = strUrlString;
                                break;
                            case HttpURLConnection.HTTP_MOVED_PERM:
                            case HttpURLConnection.HTTP_MOVED_TEMP:
                                String strNewUrl = objHUC.getHeaderField("Location");
                                objHUC.disconnect();
                                URL objUrlNew = new URL(strUrlString);
                                strUrlString = new URL(objUrlNew, strNewUrl).toExternalForm();
                                break;
                            // Any other status, including 303 and errors, also ends the loop. The
                            // status check after the loop then turns away everything but 200.
                            default:
                                strGoodUrl = strUrlString;
                                break;
                        }
                    }

                    // getResponseCode returns the status already received by the connection that
                    // ended the loop.
                    Log.d(TAG_NAME, "objHUC.getResponseCode(): " + objHUC.getResponseCode());

                    if (objHUC.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        objHUC.disconnect();
                        return null;
                    }

                    // Stays null if the header is missing or can't be parsed, which forces a
                    // download below.
                    Date objDateLastModified = null;

                    try {
                        String strLastModifiedDate = objHUC.getHeaderField("Last-Modified");
                        // Locale.UK makes English day and month names parse whatever the device
                        // locale. The pattern follows the HTTP date layout: day name, day, month
                        // name, year, time, zone.
                        SimpleDateFormat objSimpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.UK);

                        if ((strLastModifiedDate != null) && !strLastModifiedDate.isEmpty()) {
                            objDateLastModified = objSimpleDateFormat.parse(strLastModifiedDate);
                            if (objDateLastModified != null) {
                                Log.d(TAG_NAME, " => Last modified date of " + strUrlString + ": " + objDateLastModified.toString() + " [" + objDateLastModified.getTime() + "]");
                            }
                        }

                    } catch (Exception e) {
                        // Passing false keeps this parse failure in the local log only, without a
                        // Crashlytics report.
                        Log.exception(objContext, TAG_NAME, e, "Exception thrown getting Date from Station XML request", false);
                    }

                    File objFileLocal = new File(objContext.getFilesDir(), strFile);

                    if (objFileLocal.exists()) {
                        Log.d(TAG_NAME, " => Local file exists, last modified: [" + objFileLocal.lastModified() + "]");

                        // The download is skipped only when the local file is strictly newer than
                        // the server date. An equal or older timestamp, or no server date, means
                        // the file is fetched again.
                        if ((objDateLastModified != null) && (objFileLocal.lastModified() > objDateLastModified.getTime())) {
                            Log.d(TAG_NAME, " => Live config file has not changed since last run, skipping");

                            objHUC.disconnect();
                            return null;
                        }
                    }

                    Log.d(TAG_NAME, "Updating local file from web...");

                    // The body goes to strFile + ".tmp" so the existing file stays in place until
                    // the copy is finished.
                    InputStream objInputStream = objHUC.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(objInputStream));
                    FileOutputStream objFileOutputStream = objContext.openFileOutput(strFile + ".tmp", Context.MODE_PRIVATE);
                    BufferedWriter objWriter = new BufferedWriter(new OutputStreamWriter(objFileOutputStream));

                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }

                        objWriter.write(line);
                    }

                    reader.close();
                    objInputStream.close();
                    objWriter.close();
                    objFileOutputStream.close();

                    // Deletes the old file and renames the .tmp file to strFile inside
                    // getFilesDir.
                    FileFunctions.replaceExistingWithNew(strFile, strFile + ".tmp", objContext);

                    objHUC.disconnect();
                } catch (Exception e) {
                    // Errors from anywhere in the task end here, including malformed redirect
                    // targets and I/O failures. They are logged as a warning and not rethrown.
                    Log.w(TAG_NAME, "Warning, unable to download online stations config file");
                }

                return null;
            }

        }

        // execute runs doInBackground on AsyncTask's default executor.
        new DownloadFile().execute();
    }

}
