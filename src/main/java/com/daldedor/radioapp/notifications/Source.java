/*
 * Loads the notification configuration XML and applies it to Firebase subscriptions and stored
 * preferences. updateAndPopulate returns a Source at once and starts a background task that
 * downloads the station's XML, checks that it parses, and only then swaps it in for the cached
 * copy. When the task finishes it marks the Source ready and asks the home screen to subscribe.
 * The static subscribe, receiveNotifications and setReceiveNotifications each parse the cached
 * file, or the bundled raw resource when none is cached, into categories. They then pass the call
 * down through modules to each notification.
 */
package com.daldedor.radioapp.notifications;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.daldedor.lib.FileFunctions;
import com.daldedor.lib.HttpFunctions;
import com.daldedor.lib.InputStreamWithConnection;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;
import com.daldedor.radioapp.UKRDRadioAppHome;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Source {

    /**
     * False until the background update finishes; set on the main thread in onPostExecute whether
     * or not the download succeeded.
     */
    public boolean blnReady = false;

    private final static String TAG_NAME = "notifications.Source";

    // Filenames
    private static final String LIVE_FILENAME = "notifications.xml";
    /**
     * Downloads land in this file first, so a download that fails to parse never replaces the live
     * file.
     */
    private static final String TEMP_FILENAME = "notifications.tmp";

    /***
     * Update cached file from online source, then return Source instance
     */
    public static Source updateAndPopulate(UKRDRadioAppHome objParentUKRDRadioAppHome) {

        // Create new Source object
        Source objReturn = new Source();

        /*
         * Asynchronously update source file and schedule subscription, if appropriate
         */
        UpdateSourceAsync objUpdateSourceAsync = new UpdateSourceAsync(objParentUKRDRadioAppHome, objReturn);
        // The task runs after this returns, so blnReady is still false when the caller gets the
        // Source.
        objUpdateSourceAsync.execute();

        return objReturn;

    }

    /**
     * Asynchronous task class to get notifications file online, then mark source ready and trigger subscription if appropriate
     */
    private static class UpdateSourceAsync extends AsyncTask<Void, Void, Void> {

        /**
         * Weak references let the activity and the Source be collected while the download runs; if
         * either is gone, the task skips its work.
         */
        private final WeakReference<UKRDRadioAppHome> objParentUKRDRadioAppHome;
        private final WeakReference<Source> objParentSource;

        UpdateSourceAsync(UKRDRadioAppHome objUKRDRadioAppHome, Source objSource) {
            this.objParentUKRDRadioAppHome = new WeakReference<UKRDRadioAppHome>(objUKRDRadioAppHome);
            this.objParentSource = new WeakReference<Source>(objSource);
        }

        @Override
        protected Void doInBackground(Void... params) {

            UKRDRadioAppHome objUKRDRadioAppHome = this.objParentUKRDRadioAppHome.get();
            Source objSource = this.objParentSource.get();

            if ((objUKRDRadioAppHome != null) && (objSource != null)) {

                // Download remote file to local cache
                updateCacheFile(objUKRDRadioAppHome.getApplicationContext(), objUKRDRadioAppHome.getStationForApp());

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            UKRDRadioAppHome objUKRDRadioAppHome = this.objParentUKRDRadioAppHome.get();
            Source objSource = this.objParentSource.get();

            // If either referent was collected, the Source is never marked ready and no
            // subscription is requested.
            if ((objUKRDRadioAppHome != null) && (objSource != null)) {
                objSource.blnReady = true;
                objUKRDRadioAppHome.subscribeToNotificationsIfReady();
            }

        }

    }

    /**
     * Create cache file from online source (falling back to the generic online file if the station one is unavailable). Return whether file created successfully.
     */
	private static boolean updateCacheFile(Context objContext, Station objStation) {

        InputStreamWithConnection objInputStreamWithConnection = null;

        try {

            // A station-specific URL is used when set; otherwise a remote file named from the
            // station id is requested.
            objInputStreamWithConnection = HttpFunctions.getInputStreamForUrl(objStation.strNotificationsUrl != null && !objStation.strNotificationsUrl.isEmpty() ? objStation.strNotificationsUrl : "https://www.radio-resources.example/resources/notifications.id." + objStation.strID + ".xml");

            // If the first request yields no stream, any open connection is closed before falling
            // back to the generic remote file.
            if (objInputStreamWithConnection == null || objInputStreamWithConnection.objInputStream == null) {

                try {
                    if ((objInputStreamWithConnection != null)) objInputStreamWithConnection.closeAndDisconnect();
                } catch (Exception objException) {}

                objInputStreamWithConnection = HttpFunctions.getInputStreamForUrl("https://www.radio-resources.example/resources/notifications.xml");

            }

            if((objInputStreamWithConnection != null) && (objInputStreamWithConnection.objInputStream != null)) {

                // The connection is closed after copying and before the verify and swap, which
                // work only on local files.
                HttpFunctions.writeInputStreamToFile(objInputStreamWithConnection.objInputStream, TEMP_FILENAME, objContext);
                objInputStreamWithConnection.closeAndDisconnect();

                // Only a temp file that parses is moved over the live file, and the result of that
                // move is returned.
                if (verifyNotificationsFileContents(TEMP_FILENAME, objContext))
                    return FileFunctions.replaceExistingWithNew(LIVE_FILENAME, TEMP_FILENAME, objContext);

                return false;

            }

        } catch (Exception objException) {
            // Any exception closes the connection and reports failure, leaving the live file as it
            // was.
            Log.exception(objContext, TAG_NAME, objException, "Exception thrown updating notifications from online source", false);
            if (objInputStreamWithConnection != null)
                objInputStreamWithConnection.closeAndDisconnect();
            return false;
        }

        // Reached only when neither request gave a stream; any connection object is closed
        // quietly.
        try {
            if (objInputStreamWithConnection != null)
                objInputStreamWithConnection.closeAndDisconnect();
        } catch (Exception objException) {}

        return false;

	}

    /**
     * Check that current notifications XML FILE can be parsed
     */
    private static boolean verifyNotificationsFileContents(String strFileName, Context objContext) {

        ArrayList<Category> arrCategories = null;

        try {
            arrCategories = parseFile(strFileName, objContext);
        } catch (Exception objException) {
            Log.exception(objContext, TAG_NAME, objException, "Exception thrown parsing Notifications XML", false);
        }

        // Any parse failure gives null and so false, while a file with no <category> elements
        // still gives an empty list and passes.
        return arrCategories != null;

    }

    /**
     * Parse the cache file and return ArrayList of Category objects
     */
    @Nullable
    private static ArrayList<Category> parseFile(String strFileName, Context objContext) {

        ArrayList<Category> arrReturn = null;

        try {
            // openFileInput reads from the app's private files directory, the same directory
            // getCategories checks through getFilesDir.
            arrReturn = parseFile(objContext.openFileInput(strFileName), objContext);
        } catch (Exception objException) {
            Log.exception(objContext, TAG_NAME, objException, "Exception parsing local notifications xml file");
        }

        return arrReturn;

    }

    /**
     * Parse Category objects from supplied R.raw reference
     */
    @Nullable
    private static ArrayList<Category> parseFile(int intResourceId, Context objContext) {

        ArrayList<Category> arrReturn = null;

        try {
            arrReturn = parseFile(objContext.getResources().openRawResource(intResourceId), objContext);
        } catch (Exception objException) {
            Log.exception(objContext, TAG_NAME, objException, "Exception parsing notifications resource xml file");
        }

        return arrReturn;

    }

    /**
     * Parses the supplied XML InputStream and create ArrayList of Category objects
     */
    @Nullable
    private static ArrayList<Category> parseFile(InputStream objInputStream, Context objContext) {

        ArrayList<Category> arrReturn = new ArrayList<>();
        XmlPullParser objParser;

        try {

            XmlPullParserFactory objParserFactory = XmlPullParserFactory.newInstance();
            // Namespace awareness is on, and a null encoding lets the parser detect it from the
            // document.
            objParserFactory.setNamespaceAware(true);
            objParser = objParserFactory.newPullParser();
            objParser.setInput(objInputStream, null);

            // Each <category> start tag is handed to Category, which consumes its subtree through
            // </category> before this loop resumes.
            for (int intEvent = objParser.getEventType(); intEvent != XmlPullParser.END_DOCUMENT; intEvent = objParser.next()) {

                String strTagName = objParser.getName();

                if ((intEvent == XmlPullParser.START_TAG) && strTagName.equalsIgnoreCase("category"))
                    arrReturn.add(new Category(objParser));

            }

        } catch(Exception objException) {
            Log.exception(objContext, TAG_NAME, objException, "Exception thrown parsing notification XML", false);
            // Any failure, including a category, module or notification missing its required
            // attribute, discards the partial list so callers see null.
            arrReturn = null;
        }

        try {
            // The stream is closed on both the success and failure paths.
            objInputStream.close();
        } catch (Exception objException) {}

        return arrReturn;

    }

    private static ArrayList<Category> getCategories(Context objContext) {
        // A downloaded live file, when present, takes precedence over the raw resource bundled
        // with the app.
        File objFile = new File(objContext.getFilesDir(), LIVE_FILENAME);
        return objFile.exists() ? parseFile(LIVE_FILENAME, objContext) : parseFile(R.raw.notifications, objContext);
    }

    public static void subscribe(Context objContext) {

        for (Category objCategory : getCategories(objContext))
            objCategory.subscribe(objContext);

    }

    public static boolean receiveNotifications(AppCompatActivity objActivity) {

        boolean blnReturn = false;

        // Short-circuits after the first category with a wanted notification; no categories gives
        // false.
        for(Category objCategory : getCategories(objActivity))
            if (blnReturn || objCategory.receiveNotifications(objActivity))
                blnReturn = true;

        return blnReturn;

    }

    public static void setReceiveNotifications(AppCompatActivity objActivity, boolean blnReceive) {

        // Writes the same choice for every notification in every category.
        for(Category objCategory : getCategories(objActivity))
            objCategory.setReceiveNotifications(objActivity, blnReceive);

    }

}
