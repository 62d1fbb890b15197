/*
 * Holds one radio station's configuration and builds the list of stations from an XML config file.
 * updateStationXMLCacheFile fetches the online XML over HTTP and checks that it parses and
 * contains this app's station. Only after that check does it swap the download in as the cached
 * copy in the app's files directory. loadStations reads that cache, or the XML bundled as a raw
 * resource when the cache is missing or unusable. Both pass the station elements to
 * handleStations, where the first element is a template that each later station is cloned from
 * before its own elements are applied through the handle helpers.
 */
package com.daldedor.radioapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.daldedor.lib.FileFunctions;
import com.daldedor.lib.HttpFunctions;
import com.daldedor.lib.ImageFunctions;
import com.daldedor.lib.Log;
import com.daldedor.lib.XMLFunctions;
import com.daldedor.radioapp.epg.Feed;
import com.daldedor.radioapp.epg.Programme;
import com.daldedor.radioapp.station.Button;
import com.daldedor.radioapp.station.Carousel;
import com.daldedor.radioapp.station.Colour;
import com.daldedor.radioapp.station.Feature;
import com.daldedor.radioapp.station.Transmitter;
import com.daldedor.radioapp.station.transmitter.NowPlaying;
import com.daldedor.ukrdradioapp.BuildConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A station's settings, kept as public fields that handleStations fills from the XML and other
 * code reads directly. clone copies each list element by element, so a station built from the
 * template does not share lists with it. The order of writes in writeToParcel and of reads in
 * readFromParcel must stay matched.
 */
@SuppressWarnings("WeakerAccess")
public class Station implements Parcelable, Cloneable
{
    private final static String TAG_NAME = "Station";
    /**
     * These are last segments of the app's package name. getXMLFilename, getStationForPackage,
     * handleFeatures and getFolderNameForCurrentPackage compare against them to pick per-app
     * files, station IDs and folders.
     */
    public final static String PACKAGE_RHEMA = "rhemamedia";
    public final static String PACKAGE_BCR = "bcr";
    public final static String PACKAGE_ENCORE = "encore";
    public final static String PACKAGE_LOCALRADIODAY = "localradioday";
    public final static String PACKAGE_MYMUSICRADIO = "mymusicradio";
    public final static String PACKAGE_MINSTERFM = "minsterfm";
    public final static String PACKAGE_YCR = "ycr";
    public final static String PACKAGE_EAGLE = "eagle";
    public final static String PACKAGE_SPIREFM = "spirefm";
    public final static String PACKAGE_KLFM = "klfm";
    public final static String PACKAGE_WESSEXFM = "wessexfm";
    public final static String PACKAGE_MIX96 = "mix96";
    public final static String PACKAGE_PIRATEFM = "piratefm";
    public final static String PACKAGE_STRAYFM = "strayfm";
    public final static String PACKAGE_SPIRITFM = "spiritfm";


    /**
     * Name of the push notification sound in the app's private files directory. handleStations
     * downloads to this name, or deletes the file, while it processes the station whose ID is
     * "default".
     */
    public static final String NOTIFICATION_SOUND_FILENAME = "push_notification_sound.mp3";

    /**
     * Time in milliseconds of the last update attempt that passed the throttle. It is static, so
     * every caller in the process shares it, and it starts at 0, which lets the first call
     * through.
     */
    private static long intLastUpdateCheck;

    public String strID;                                            //The station id, will be the same across all different devices, etc.
    public String strAssets;                                        //The asset url
    public String strName;                                          //The station name
    public String strIcon;                                          //The station icon - this string must match a file stored in /res/drawable folders
    public String strIconUrl;
    public String strIconUrlLarge;
    public String strSplashPortraitUrl;
    public String strSplashLandscapeUrl;
    public String strChromecastArtworkUrl;
    public String strURL;                                           //The main station url
    public String strListenOnlineUrl;                               //Home "Listen Online" button link
    public String strAndroidAppDownloadUrl;                         //Home "Download Android App" button link
    public String strPhone;                                         //Station phone
    public String strSMS;                                           //Station SMS phone number (incl no spaces or symbols etc apart from risk of manually entering + sign)
    public String strSMSPrefix;                                     //Station SMS Prefix required before content of message (on new line) eg: "#APP"
    public String strEmail;                                         //Station email address
    public String strEmailUrl;                                      //Station email Url for feedback
    /**
     * The lists start empty rather than null, so the handlers can append without checks. For every
     * station after the template they already hold the template's cloned items when parsing
     * begins.
     */
    public ArrayList<Transmitter> arrTransmitters = new ArrayList<>();         //An array of 1 or more transmitters
    public ArrayList<Colour> arrColours = new ArrayList<>();                   //An array of 1 or more colour/hex combinations
    public ArrayList<Button> arrButtons = new ArrayList<>();                   //An array of 1 or more buttons
    public ArrayList<Feature> arrFeatures = new ArrayList<>();                 //An array of 1 or more features
    public ArrayList<Carousel> arrCarousels = new ArrayList<>();               //An array of 1 or more carousel config loaction items
    /**
     * Neither the XML parsing here nor the Parcel fills this list. getCurrentProgramme reads only
     * its first Feed.
     */
    public ArrayList<Feed> arrSchedulePerDay = new ArrayList<>();    //An array of all the schedule items for all the days in the week when they opened the schedule
    public String strInfo;                                          //Station info text
    public String strAmazonAffiliateID;
    public String strTwitterHashTag;
    public String strFacebookName;
    public String strFacebookAppID;
    /**
     * handleStations resets this to true before it reads each station's elements. Only a
     * send_crash_reports element with the text false, inside that same station, turns it off.
     */
    public boolean blnSendCrashReports;
    public boolean blnHasAlarm;                                     //Station flagged as having alarm functionality
    public boolean blnAskForLogin = false;                          //Station flagged as allowing the ability for the app to ask for login
    public boolean blnAskForLoginAnnoying = false;                  //Station flagged as asking annoyingly for login every time the app restarts
    public boolean blnDisableAutoPlay;
    public boolean blnDisplayCarouselOnSplash = true;               //Flag for carousel on splash screen feature
    public String strPushNotificationSoundUrl;
    public boolean blnShowCoverArt;                                 //Whether to show NowPlaying cover art
    /**
     * Forced back to false after parsing whenever blnShowCoverArt is false, so the element alone
     * is not enough.
     */
    public boolean blnShowCoverArtInCarousel;                       //Station has cover art as first slide of carousel
    /**
     * Written to and read from the Parcel, but no XML element in this class sets it.
     */
    public int intStaticCarouselItem = 0;
    public String strEPGURL;                                        //Status var for EPG location
    public String strEPGWebpageURL;                                 //Status var for EPG schedule page
    public String strEPGDefaultName;                                //Status var for EPG default schedule name
    public String strEPGDefaultDescription;                         //Status var for EPG default schedule description
    public boolean blnAskForTransmitterChoice = false;              //Station flagged as multiple transmitters and as requiring the user to choose one
    public boolean blnUseLocationForTransmitterChoice = false;      //Station flagged as multiple transmitters and as having the ability to detect user's location
    public String strPrefix;
    public boolean blnShowStationNameOnActionBar = false;
    public boolean blnShowFavouritesButton = true;
    public boolean blnShowNewsButton = false;
    public boolean blnShowScheduleButton = true;
    public boolean blnShowFeaturesButton = true;
    public boolean blnShowStationsButton = true;
    public boolean blnShowListenAgainButton = false;
    public String strNewsUrl;
    public String strNewsRssUrl;
    public boolean blnNewsUseRss;
    /**
     * Default query parameter name for the news RSS article count. A non-empty count_param
     * attribute on news_rss replaces it.
     */
    public String strNewsRssUrlArticlesParam = "articles";
    public String strListenAgainUrl;
    public String strListenAgainRssUrl;
    public boolean blnListenAgainUseRss;
    /**
     * Relative by default. getTermsAndConditionsUrl puts strURL in front of any value that has no
     * "://".
     */
    public String strTermsAndConditionsUrl = "/terms/";
    public String strHeaderUrl;
    /**
     * The no-argument constructor sets this. loadStations then overwrites it for every loaded
     * station when the XML root has an agent attribute; no per-station element sets it.
     */
    public String strUserAgent;
    public String strNotificationsUrl;
    public String strGoogleAnalyticsTrackingId;

    /**
     * Only the user agent gets a value here. Every other field keeps its declared default until
     * handleStations or a clone fills it.
     */
    public Station ()
    {
        this.strUserAgent = "App built by Acme Radio - http://www.acmeradio.example";
    }

    //Generate Station object from Parcel
    public Station (Parcel in)
    {
        // Field initializers run before this call, so readFromParcel appends to empty lists. The
        // constructor's default user agent is not applied here; the value read from the parcel is
        // used.
        this.readFromParcel (in);
    }

    /**
     * Picks the config file name from the app's package name. Any exception, such as a failed
     * package lookup, is logged and the name built so far is returned. The name for
     * fetchAlternativeSource false is the one used for the local cache and the raw resource.
     */
    private static String getXMLFilename(Context context, boolean fetchAlternativeSource)
    {
        String strBaseName = "stations.xml";
        try
        {
            String strPackageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
            // The switch compares the full package name, so only these five exact packages get
            // their own file. Any other package keeps "stations.xml".
            switch (strPackageName)
            {
                case "com.daldedor." + PACKAGE_RHEMA:
                    strBaseName = "stations_rhema.xml";
                    break;
                    case "com.daldedor." + PACKAGE_BCR:
                        strBaseName = "stations_bcr.xml";
                        break;
                case "com.daldedor." + PACKAGE_ENCORE:
                    strBaseName = "stations_encore.xml";
                    break;
                case "com.daldedor." + PACKAGE_LOCALRADIODAY:
                    strBaseName = "stations_lrd.xml";
                    break;
                case "com.daldedor." + PACKAGE_MYMUSICRADIO:
                    strBaseName = "stations_mymusicradio.xml";
                    break;
            }

            if(fetchAlternativeSource)
            {
                String ukrdCustomerDeviceSuffix = null;
                // The escaped dot is followed by no dots, so group 1 captures the final package
                // segment. For example, a package ending ".bcr" gives "bcr".
                Pattern p = Pattern.compile("\\.([^.]*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
                Matcher m = p.matcher(strPackageName);
                if (m.find())
                {
                    ukrdCustomerDeviceSuffix = m.group(1);
                }
                if(ukrdCustomerDeviceSuffix != null)
                {
                    if(ukrdCustomerDeviceSuffix.equalsIgnoreCase("twobr")) ukrdCustomerDeviceSuffix = "2br";
                    // The greedy group keeps everything before the last ".xml" and inserts ".id2."
                    // plus the segment there. For example, "stations_bcr.xml" becomes
                    // "stations_bcr.id2.bcr.xml", and a segment of "twobr" is written as "2br".
                    strBaseName = strBaseName.replaceAll("(?im)(.*)\\.xml", "$1.id2." + ukrdCustomerDeviceSuffix + ".xml");
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG_NAME, "Exception fetching alternative config file name");
            ex.printStackTrace();
        }
        return strBaseName;
    }

    /**
     * Appends the file name to a fixed resources path. The context argument is not used.
     */
    private static String getXMLUrl(Context context, String strBaseName)
    {
        return "https://www.acmeradio.example/resources/" + strBaseName;
    }

    /**
     * Refreshes the cached station XML from the server. It returns true when the cache is known to
     * be current: the server answered 304, the local file is newer than Last-Modified, or a
     * checked download replaced it. It returns false when the call is throttled, on any network or
     * parse failure, when the download lacks this app's station, or when the file swap fails.
     * blnFastTimeout selects the shorter connect and read limits.
     */
    static boolean updateStationXMLCacheFile(Context context, boolean blnFastTimeout)
    {
        Log.d(TAG_NAME, "updateStationXMLCacheFile()");
        long intNow = System.currentTimeMillis();
        // A second call within 60000 ms of the last accepted one returns false at once, without
        // any network access. The timestamp is stored before the request, so a failed attempt
        // still blocks retries for that minute.
        if(intNow - intLastUpdateCheck < 60000)
        {
            Log.d(TAG_NAME, " => Previously called less than 60s ago, skipping...");
            return false;
        }
        intLastUpdateCheck = intNow;

        try
        {
            // The download goes to a ".tmp" sibling of the plain cache name, and the cache is
            // replaced only after the check passes. The online file may have a per-package ".id2."
            // name, but it is saved locally under the plain name so that loadStations finds it.
            String strXMLFilename = getXMLFilename(context, false);
            String strXMLNewFilename = strXMLFilename + ".tmp";
            String strXMLOnlineFilename = getXMLFilename(context, true);
            Log.d(TAG_NAME, " => Connecting to config file on web to check last modified etc...");

            // The cache lives in the app's private files directory, which is the same place that
            // openFileOutput and openFileInput use below.
            File objLocalFile = new File (context.getFilesDir(), strXMLFilename);
            SharedPreferences SP = context.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
            if(objLocalFile.exists())
            {
                // The cache file is only trusted if it was saved by this build, the same number
                // written below after a good download. A file left by any other build is deleted
                // so that one in an older format is not reused.
                int intVersionThatDownloadedCacheFile = SP.getInt("com.daldedor.radioapp.app_version_that_downloaded_cache_file", -1);
                Log.d(TAG_NAME, " => We have an existing downloaded stations.xml file, by build " + intVersionThatDownloadedCacheFile);
                if(intVersionThatDownloadedCacheFile != BuildConfig.VERSION_CODE)
                {
                    Log.d(TAG_NAME, " => Downloaded by previous version of the app, deleting...");
                    objLocalFile.delete();
                }
                else
                {
                    Log.d(TAG_NAME, " => That was downloaded by this build, leave so that we can just check the server for a newer version");
                }
            }
            else
            {
                Log.d(TAG_NAME, " => There is currently no locally downloaded stations.xml file.");
            }
            HttpURLConnection objHUC = null;
            String strXMLUrl = Station.getXMLUrl(context, strXMLOnlineFilename);
            // HTTP dates use English day and month names and a fixed pattern, so the locale is
            // pinned to UK and the zone to GMT to keep formatting and parsing independent of the
            // device language and zone.
            SimpleDateFormat objHttpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.UK);
            objHttpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            // Follows 301 and 302 responses by hand. Each time, it resolves the Location, closes
            // the connection and opens a new one with the same headers. Any other status ends the
            // loop and leaves objHUC connected for the checks below.
            boolean blnRedirect = true;
            while(blnRedirect)
            {
                objHUC = (HttpURLConnection) new URL (strXMLUrl).openConnection();
                String strAgentBuild = "com.daldedor.unknown/0.0.0";
                try
                {
                    // Sends the package name and version name. If the lookup fails, the
                    // placeholder agent above is kept.
                    strAgentBuild = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName + "/" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                }
                catch (Exception ignored) {}
                objHUC.setRequestProperty("User-Agent", "Android Radio App/" + strAgentBuild);
                // Checked on every request, after the deletion of a file from another build. Such
                // a file therefore gets no conditional header, and a full download follows. The
                // server compares this date with its own copy to decide whether to answer 304.
                if(objLocalFile.exists())
                {
                    String strIfModifiedSince = objHttpDateFormat.format(new Date(objLocalFile.lastModified()));
                    Log.d(TAG_NAME, " => Setting if-modified-since to " + strIfModifiedSince);
                    objHUC.setRequestProperty("If-Modified-Since", strIfModifiedSince);
                }

                if(blnFastTimeout)
                {
                    objHUC.setConnectTimeout(1000);  //1 seconds to timeout
                    objHUC.setReadTimeout(3000);    //3 seconds to timeout
                }
                else
                {
                    objHUC.setConnectTimeout(5000);  //5 seconds to timeout
                    objHUC.setReadTimeout(10000);    //10 seconds to timeout
                }
                objHUC.connect();
                switch (objHUC.getResponseCode())
                {
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                        String location = objHUC.getHeaderField("Location");
                        URL base = new URL(strXMLUrl);
                        // A relative Location keeps the parts it lacks from the current URL. For
                        // example, "/a.xml" keeps the current scheme and host.
                        URL next = new URL(base, location);  // Deal with relative URLs
                        strXMLUrl = next.toExternalForm();
                        objHUC.disconnect();
                        blnRedirect = true;
                        break;
                    default:
                        blnRedirect = false;
                }
            }
            Log.d(TAG_NAME, " => objHUC.getResponseCode(): " + objHUC.getResponseCode());
            if(objHUC.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                // Set only when the downloaded file parses and holds the station for this package.
                // It alone decides whether the temp file replaces the cache.
                boolean blnGoodQuality = false;
                try
                {
                    Date dtServerTime = null;
                    Date dtLastModified = null;

                    //work out server time delta and save it to a preference for other parts of the app to use, then read the last modified date
                    try
                    {
                        String strServerTime = objHUC.getHeaderField("Date");
                        String strLastModified = objHUC.getHeaderField("Last-Modified");
                        if(strServerTime != null && !strServerTime.isEmpty())
                        {
                            dtServerTime = objHttpDateFormat.parse(strServerTime);
                            // The value is positive when the device clock is ahead. A device
                            // reading 10:00:05 against a server Date of 10:00:00 stores 5000. A
                            // header that fails to parse is caught below and leaves its date null
                            // without stopping the update.
                            long intDeltaBetweenDeviceAndServer = System.currentTimeMillis() - dtServerTime.getTime();
                            Log.d(TAG_NAME, " => Delta between device and server: " + intDeltaBetweenDeviceAndServer);
                            SharedPreferences.Editor objEditor = SP.edit();
                            objEditor.putLong("com.daldedor.exaget.time_delta_between_device_and_server", intDeltaBetweenDeviceAndServer);
                            objEditor.apply();
                        }

                        if(strLastModified != null && !strLastModified.isEmpty())
                        {
                            dtLastModified = objHttpDateFormat.parse(strLastModified);
                            Log.d(TAG_NAME, " => Last modified date of " + strXMLUrl + ": " + (dtLastModified.toString() + " [" + dtLastModified.getTime() + "]"));
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.exception(context, TAG_NAME, ex, "Exception thrown getting Date from Station XML request", false);
                    }

                    if(objLocalFile.exists())
                    {
                        Log.d(TAG_NAME, " => Local config file exists, last modified: [" + objLocalFile.lastModified() + "]");
                        boolean blnForceUpdate = context.getResources().getBoolean(R.bool.alwaysDownloadStationsXMLUpdates);
                        Log.d(TAG_NAME, " => Always update: " + (blnForceUpdate ? "Yes" : "No"));
                        // Skips the download when the local copy was modified after the server's
                        // Last-Modified, unless the alwaysDownloadStationsXMLUpdates resource
                        // forces it. A missing Last-Modified header leaves dtLastModified null, so
                        // the file is downloaded. Equal times also download, because the
                        // comparison is strict.
                        if(dtLastModified != null && objLocalFile.lastModified() > dtLastModified.getTime() && !blnForceUpdate)
                        {
                            Log.d(TAG_NAME, " => Live config file has not changed since last run, skipping");
                            objHUC.disconnect();
                            return true;
                        }
                    }


                    Log.d(TAG_NAME, " => Updating config file from web...");
                    InputStream IS = objHUC.getInputStream();
                    String strLine;
                    BufferedReader BR = new BufferedReader(new InputStreamReader(IS));
                    FileOutputStream FOS = context.openFileOutput(strXMLNewFilename, Context.MODE_PRIVATE);
                    BufferedWriter BW = new BufferedWriter(new OutputStreamWriter(FOS));
                    // readLine drops line terminators and none are written back, so the temp file
                    // holds the lines joined end to end. The parser below reads that joined text.
                    while( (strLine = BR.readLine()) != null)
                    {
                        BW.write(strLine);
                    }
                    BR.close();
                    IS.close();
                    BW.close();
                    FOS.close();

                    DocumentBuilderFactory objDBF = DocumentBuilderFactory.newInstance();
                    DocumentBuilder objDB = objDBF.newDocumentBuilder();
                    Document objDoc;
                    try
                    {
                        FileInputStream FileIS = context.openFileInput(strXMLNewFilename);
                        // The check runs the downloaded file through handleStations and
                        // getStationForPackage, the same checks loadStations applies to the cache.
                        // handleStations also downloads or deletes the notification sound at this
                        // point.
                        objDoc = objDB.parse(FileIS);
                        FileIS.close();

                        objDoc.normalize();
                        NodeList lstStations = objDoc.getElementsByTagName("station");
                        // A file with no station elements leaves blnGoodQuality false.
                        if(lstStations.getLength() >= 1)
                        {
                            ArrayList<Station> arrStations = handleStations(lstStations, context);
                            blnGoodQuality = (getStationForPackage(context, arrStations) != null);
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG_NAME, " => Exception reading station config file: " + ex.toString());
                        ex.printStackTrace();
                    }
                    if(blnGoodQuality)
                    {
                        objHUC.disconnect();
                        // On a successful swap, the current build number is stored. The next call
                        // then keeps this file and sends If-Modified-Since, instead of deleting
                        // the file.
                        if(FileFunctions.replaceExistingWithNew(strXMLFilename, strXMLNewFilename, context))
                        {
                            Log.d(TAG_NAME, " => Downloaded station config file is good, have saved locally for future use.");
                            SharedPreferences.Editor objEditor = SP.edit();
                            objEditor.putInt("com.daldedor.radioapp.app_version_that_downloaded_cache_file", BuildConfig.VERSION_CODE);
                            objEditor.apply();
                            return true;
                        }
                        return false;
                    }
                    else
                    {
                        // No step here removes the rejected temp file. A later download writes
                        // over it, because openFileOutput in private mode replaces an existing
                        // file.
                        Log.e(TAG_NAME, " => Downloaded station config file is invalid, will not be used.");
                    }
                }
                catch (Exception ex)
                {
                    Log.w(TAG_NAME, " => Warning, unable to download online stations config file");
                    return false;
                }
            }
            else if(objHUC.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
            {
                // A 304 answer means the server has no newer copy than the If-Modified-Since date,
                // so the existing cache stays.
                Log.d(TAG_NAME, " => Not modified live, no need to update.");
                objHUC.disconnect();
                return true;
            }
            // Reached for other status codes and for an invalid download. The method then returns
            // false after closing the connection.
            try
            {
                objHUC.disconnect();
            }
            catch (Exception ex)
            {
                Log.w(TAG_NAME, " => Warning, unable to download online stations config file");
            }
        }
        catch (Exception ex)
        {
            Log.w(TAG_NAME, " => Warning, unable to download online stations config file");
        }
        return false;
    }

    // <editor-fold defaultstate="collapsed" desc="setSplashImage">
    /**
     * Tries to open the default station resource image, set it as the ImageView graphic, then attempt to download and replace if possible
     */
    void setSplashImage(Context context, SimpleDraweeView imgSplashImage)
    {
        Log.d(TAG_NAME, "setSplashImage(<Context>, <ImageView>)");
        // The portrait URL is used only for portrait orientation; every other orientation value
        // selects the landscape URL. R.drawable.splash is passed as the fallback image.
        int intOrientation = context.getResources().getConfiguration().orientation;
        String strURL = ((intOrientation == Configuration.ORIENTATION_PORTRAIT) ? strSplashPortraitUrl : strSplashLandscapeUrl);
        ImageFunctions.setSimpleDraweeViewUrlAndDefault(context, imgSplashImage, strURL, R.drawable.splash);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="setHeaderImage">
    /**
     * Uses the station header resource image as the fallback, then loads the header url if one is set
     */
    void setHeaderImage(Context context, SimpleDraweeView imgHeaderImage)
    {
        // Looks for a per-station drawable named "header_" plus the station ID. getIdentifier
        // returns 0 when no such resource exists, and the generic header is then used.
        int resId = context.getResources().getIdentifier("header_" + strID, "drawable", context.getPackageName());
        if (resId == 0)
        {
            resId = R.drawable.header;
        }
        if(strHeaderUrl != null && !strHeaderUrl.isEmpty())
        {
            // The drawable is installed as the failure image, so it shows if the remote header
            // cannot load.
            GenericDraweeHierarchy objHierarchy = GenericDraweeHierarchyBuilder.newInstance(context.getResources())
                    .setFailureImage(resId)
                    .build();
            imgHeaderImage.setHierarchy(objHierarchy);
            imgHeaderImage.setImageURI(strHeaderUrl);
        }
        else
        {
            // With no URL, the drawable is shown directly and no network load starts.
            imgHeaderImage.setActualImageResource(resId);
        }
    }
    // </editor-fold>

    int getDefaultLogoResource(Context context)
    {
        // Uses strIcon as a drawable name when it is set, otherwise "logo_" plus the ID; for
        // example, ID "abc" looks up logo_abc. A result of 0 means the drawable is missing, and
        // R.drawable.logo is returned instead.
        int intResId = context.getResources().getIdentifier((strIcon != null ? strIcon : "logo_" + strID), "drawable", context.getPackageName());
        if (intResId == 0) intResId = R.drawable.logo;         //Hard code to my default logo if no default found
        return intResId;
    }

    /**
     * Uses the same drawable lookup as getDefaultLogoResource, here as the fallback image while
     * strIconUrl loads.
     */
    public void setIconImage(Context context, SimpleDraweeView imgLogoImage)
    {
        //Try to set default to the station icon, or logo_{strID}, from the drawables
        int intDefaultResId = context.getResources().getIdentifier((strIcon != null ? strIcon : "logo_" + strID), "drawable", context.getPackageName());
        if (intDefaultResId == 0) intDefaultResId = R.drawable.logo;         //Hard code to my default logo if no default found

        //Attempt to load the icon from the station icon url
        ImageFunctions.setSimpleDraweeViewUrlAndDefault(context, imgLogoImage, this.strIconUrl, intDefaultResId);
    }

    /**
     * Builds the station list, preferring the downloaded cache over the bundled copy. A cache that
     * fails to parse is skipped; one that yields no stations or lacks this package's station is
     * skipped and deleted, so it is not read again. The bundled raw resource is then parsed
     * instead. Errors are logged, and the list built so far, possibly empty, is returned; it never
     * includes the template from the first station element.
     */
    static ArrayList<Station> loadStations (Context context)
    {
        ArrayList<Station> arrStations = new ArrayList<>();
        String strSourceXMLFilename = "";             //Set to the cached filename only once it has been found to be usable
        String strXMLFilename = getXMLFilename(context, false);
        // An empty name marks the cache as absent. FileFunctions.exists is given the plain cache
        // name, not the ".id2." online name.
        strXMLFilename = (FileFunctions.exists(strXMLFilename, context) ? strXMLFilename : "");

        try
        {
            DocumentBuilderFactory objDBF = DocumentBuilderFactory.newInstance();
            DocumentBuilder objDB = objDBF.newDocumentBuilder();
            Document objDoc = null;
            if (!strXMLFilename.isEmpty())
            {
                FileInputStream FileIS;
                try
                {
                    FileIS = context.openFileInput(strXMLFilename);
                    objDoc = objDB.parse(FileIS);
                    try
                    {
                        FileIS.close();

                        NodeList lstStations = objDoc.getElementsByTagName("station");
                        arrStations = handleStations(lstStations, context);
                        Station objStation = null;
                        if(arrStations.size() > 0)
                        {
                            objStation = getStationForPackage(context, arrStations);
                        }
                        // Deleting the file also means the next updateStationXMLCacheFile call has
                        // no local file, sends no If-Modified-Since and downloads in full.
                        if(arrStations.size() == 0 || objStation == null)
                        {
                            new File(context.getFilesDir(), strXMLFilename).delete();
                        }
                        else
                        {
                            strSourceXMLFilename = strXMLFilename;
                        }
                    }
                    catch (Exception ignored){}
                }
                catch (Exception ignored){}
            }

            //Fall back to the stations file bundled in the raw resources
            if(strSourceXMLFilename.isEmpty() || objDoc == null)
            {
                // strSourceXMLFilename is set only after the cache passed its checks, so an empty
                // value leads to the bundled copy of the plain file name.
                if(strSourceXMLFilename.isEmpty())
                {
                    strSourceXMLFilename = getXMLFilename(context, false);
                }
                // The raw resource is found by the file name minus its extension; for example,
                // "stations_bcr.xml" becomes the raw resource stations_bcr. The bundled list is
                // not checked for this package's station.
                int rawId = context.getResources().getIdentifier(strSourceXMLFilename.substring(0, strSourceXMLFilename.lastIndexOf('.')), "raw", context.getPackageName());
                objDoc = objDB.parse(context.getResources().openRawResource(rawId));
                NodeList lstStations = objDoc.getElementsByTagName("station");
                arrStations = handleStations(lstStations, context);
            }

            //Get the stations user agent
            Node objUserAgentNode = objDoc.getFirstChild().getAttributes().getNamedItem("agent");
            // The document's first child is read as the root, and its agent attribute, trimmed,
            // replaces strUserAgent on every station. This is the cache document when the cache
            // was used, otherwise the bundled one. With no agent attribute, each station keeps the
            // constructor's value.
            if (objUserAgentNode != null)
            {
                String strUserAgentString = objUserAgentNode.getNodeValue();
                if(strUserAgentString != null) strUserAgentString = strUserAgentString.trim();
                for(Station objStation : arrStations)
                {
                    objStation.strUserAgent = strUserAgentString;
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG_NAME, "Error loading stations.xml");
            ex.printStackTrace();
        }
        return arrStations;
    }

    /**
     * Turns station elements into Station objects. Element 0 is parsed as the template, stored as
     * objDefaultStation and not returned. Each later element starts as a clone of it, so unset
     * values, colours, buttons, carousels and transmitters are inherited. Scalar elements
     * overwrite, list elements append, colours replace by name, and a features element replaces
     * the inherited features. Three elements therefore give two stations.
     */
    private static ArrayList<Station> handleStations(NodeList lstStations, Context context)
    {
        ArrayList<Station> arrStations = new ArrayList<>();

        // This stays a blank station until element 0 has been processed, and it is cloned only
        // from index 1 onward.
        Station objDefaultStation = new Station();
        for(int intStation = 0; intStation < lstStations.getLength(); intStation++)
        {
            Node nodeStation = lstStations.item(intStation);
            NodeList lstStationData = nodeStation.getChildNodes();
            Station objStation;

            if(intStation == 0)
            {
                objStation = new Station();
            }
            else
            {
                try
                {
                    objStation = objDefaultStation.clone();
                }
                catch (CloneNotSupportedException ex)
                {
                    Log.e(TAG_NAME, "CloneNotSupportedException thrown cloning default station to new station object");
                    ex.printStackTrace();
                    objStation = new Station();
                }
            }
            // The flag is reset even on a clone, so a template that turns crash reports off does
            // not pass that on.
            objStation.blnSendCrashReports = true;
            for(int intNode = 0; intNode < lstStationData.getLength(); intNode++)
            {
                // <editor-fold defaultstate="collapsed" desc="Handle station details">
                Node objNode = lstStationData.item(intNode);
                String strNodeName = objNode.getNodeName();
                // Only the first child's text is used. Flag elements with no children get "", and
                // whitespace is trimmed away. Whitespace text nodes have the name "#text", which
                // matches no case below.
                if(strNodeName != null)
                {
                    String strNodeValue = null;
                    Node objChild = objNode.getFirstChild();
                    if(objChild != null)
                    {
                        strNodeValue = objChild.getNodeValue();
                    }
                    if(strNodeValue == null) strNodeValue = "";
                    strNodeValue = strNodeValue.trim();
                    switch (strNodeName)
                    {
                        case "id"                               : objStation.strID                              = strNodeValue; break;
                        case "assets"                           : objStation.strAssets                          = strNodeValue; break;
                        case "name"                             : objStation.strName                            = strNodeValue; break;

                        case "icon_url"                         : objStation.strIconUrl                         = strNodeValue; break;
                        case "icon_url_large"                   : objStation.strIconUrlLarge                    = strNodeValue; break;
                        case "splash_android_portrait_url"      : objStation.strSplashPortraitUrl               = strNodeValue; break;
                        case "splash_android_landscape_url"     : objStation.strSplashLandscapeUrl              = strNodeValue; break;
                        case "chromecast_artwork_url"           : objStation.strChromecastArtworkUrl            = strNodeValue; break;
                        case "header_url"                       : objStation.strHeaderUrl                       = strNodeValue; break;

                        case "url"                              : objStation.strURL                             = strNodeValue; break;
                        case "listen_online_url"                : objStation.strListenOnlineUrl                 = strNodeValue; break;
                        case "android_app_download_url"         : objStation.strAndroidAppDownloadUrl           = strNodeValue; break;
                        case "news_url"                         : objStation.strNewsUrl                         = strNodeValue; break;
                        // Besides the URL, the attribute show_in_tab="true" (in any case) turns
                        // the RSS tab on. Any other value leaves the inherited blnNewsUseRss as it
                        // is rather than clearing it.
                        case "news_rss"                         :
                            objStation.strNewsRssUrl                        = strNodeValue;
                            String strShowInTab = XMLFunctions.getAttributeValue(objNode, "show_in_tab");
                            if(strShowInTab != null && strShowInTab.equalsIgnoreCase("true"))
                            {
                                objStation.blnNewsUseRss = true;
                            }
                            String strArticlesParam = XMLFunctions.getAttributeValue(objNode, "count_param");
                            if(strArticlesParam != null && !strArticlesParam.isEmpty())
                            {
                                objStation.strNewsRssUrlArticlesParam = strArticlesParam;
                            }
                            break;
                        case "listenagain_url"                  : objStation.strListenAgainUrl                  = strNodeValue; break;
                        case "listenagain_rss"                  :
                            objStation.strListenAgainRssUrl                    = strNodeValue;
                            String strLAShowInTab = XMLFunctions.getAttributeValue(objNode, "show_in_tab");
                            if(strLAShowInTab != null && strLAShowInTab.equalsIgnoreCase("true"))
                            {
                                objStation.blnListenAgainUseRss = true;
                            }
                            break;
                        case "prefix"                           : objStation.strPrefix                          = strNodeValue; break;
                        case "terms_and_conditions_url"         : objStation.strTermsAndConditionsUrl           = strNodeValue; break;
                        case "notifications_url"                : objStation.strNotificationsUrl                = strNodeValue; break;
                        // The element is recognised but ignored, so this switch does not set
                        // strPushNotificationSoundUrl.
                        case "push_alert_audio"                 : break;

                        case "phone"                            : objStation.strPhone                           = strNodeValue; break;
                        case "info"                             : objStation.strInfo                            = strNodeValue; break;
                        case "sms"                              : objStation.strSMS                             = strNodeValue; break;
                        case "sms_prefix"                       : objStation.strSMSPrefix                       = strNodeValue; break;
                        case "amazon_affiliate_id"              : objStation.strAmazonAffiliateID               = strNodeValue; break;
                        case "twitter_hash_tag"                 : objStation.strTwitterHashTag                  = strNodeValue; break;
                        case "facebook_name"                    : objStation.strFacebookName                    = strNodeValue; break;
                        case "facebook_app_id"                  : objStation.strFacebookAppID                   = strNodeValue; break;

                        case "email"                            : objStation.strEmail                           = strNodeValue; break;
                        case "emailUrl"                         : objStation.strEmailUrl                        = strNodeValue; break;

                        case "icon"                             : objStation.strIcon                            = strNodeValue; break;

                        case "transmitters"                     : handleTransmitters(objStation, objNode); break;

                        // A shorthand for a carousel that has only a URL. It is appended next to
                        // any carousels from a carousels element or from the template.
                        case "carouselUrl"                      :
                            Carousel objCarousel = new Carousel();
                            objCarousel.strXMLURL = strNodeValue;
                            objStation.arrCarousels.add(objCarousel);
                            break;
                        case "carousels"                        : handleCarousels(objStation, objNode); break;
                        // For these flags, the presence of the element alone sets the flag, and
                        // its text is ignored. None of them can be switched off once the template
                        // has set it.
                        case "carousel_nowplaying"              : objStation.blnShowCoverArtInCarousel = true; break;
                        case "nowplaying_images"                : objStation.blnShowCoverArt  = true; break;

                        case "colours"                          : handleColours(objStation, objNode); break;

                        case "buttons"                          : handleButtons(objStation, objNode, context); break;

                        case "features"                         : handleFeatures(objStation, objNode, context); break;
                        // Also presence flags that only ever set true; a station inherits the
                        // template's true values.
                        case "no_auto_play"                     : objStation.blnDisableAutoPlay                 = true; break;
                        case "show_station_name_on_action_bar"  : objStation.blnShowStationNameOnActionBar                 = true; break;
                        case "has_alarm"                        : objStation.blnHasAlarm                        = true; break;
                        // Only the text "false", in any case, clears the flag. Any other text, or
                        // an empty element, leaves the true value set before this loop.
                        case "send_crash_reports"               :
                            if(strNodeValue.equalsIgnoreCase("false"))
                            {
                                objStation.blnSendCrashReports = false;
                            }
                            break;
                        // The true default comes from the field, and a clone inherits the
                        // template's value. Only the text "false" turns the splash carousel off.
                        case "displayCarouselOnSplash"          :
                            if(strNodeValue.equalsIgnoreCase("false"))
                            {
                                objStation.blnDisplayCarouselOnSplash = false;
                            }
                            break;
                        // Both spellings turn login on. If the element has an annoying attribute,
                        // whatever its value, the annoying flag is set too; an exception while
                        // reading attributes is ignored.
                        case "ask-for-login"                    : case "ask_for_login": objStation.blnAskForLogin    = true;
                            try
                            {
                                if(objNode.getAttributes().getNamedItem("annoying") != null)
                                {
                                    objStation.blnAskForLoginAnnoying    = true;
                                }
                            }
                            catch (Exception ex)
                            {
                            }
                            break;

                        case "epg"                              : objStation.strEPGURL                          = strNodeValue; break;
                        case "epg_default_name"                 : objStation.strEPGDefaultName                  = strNodeValue; break;
                        case "epg_default_description"          : objStation.strEPGDefaultDescription           = strNodeValue; break;
                        case "epg_web"                          : objStation.strEPGWebpageURL                   = strNodeValue; break;
                        case "analytics"                        : objStation.strGoogleAnalyticsTrackingId            = strNodeValue; break;
                    }
                }
                // </editor-fold>
            }
            // When only the large icon URL is given, it becomes the regular icon. If it matches
            // the image-server pattern, a size suffix goes before the extension, so
            // ".../image/123.png" becomes ".../image/123-146x110.png". Any other URL is used
            // unchanged.
            if(objStation.strIconUrl == null && objStation.strIconUrlLarge != null)
            {
                objStation.strIconUrl = objStation.strIconUrlLarge;
                try
                {
                    Pattern pImage = Pattern.compile("^(http(s)?://cml\\.sad\\.acmeradio\\.example/image/[0-9]*)\\.([a-z]*)$");
                    Matcher mImage = pImage.matcher(objStation.strIconUrl);
                    if (mImage.find())
                    {
                        objStation.strIconUrl = mImage.group(1) + "-146x110." + mImage.group(3);
                    }
                }
                catch (PatternSyntaxException ex)
                {
                    Log.e(TAG_NAME, "Exception performing regex converting large station icon to regular icon");
                    ex.printStackTrace();
                }
            }
            //Cover art in the carousel is only shown when cover art is enabled
            if(!objStation.blnShowCoverArt)
            {
                objStation.blnShowCoverArtInCarousel = false;
            }

            // Only the station with ID "default" manages the notification sound. A set URL has
            // everything after its last dot replaced by "mp3" before download, so "tone.wav" is
            // fetched as "tone.mp3". With no URL, any stored sound file is deleted.
            if(objStation.strID.equalsIgnoreCase("default"))
            {
                if(objStation.strPushNotificationSoundUrl != null && !objStation.strPushNotificationSoundUrl.isEmpty())
                {
                    int intExtensionLocation = objStation.strPushNotificationSoundUrl.lastIndexOf(".");
                    String strDownloadUrl = objStation.strPushNotificationSoundUrl.substring(0, intExtensionLocation) + ".mp3";
                    HttpFunctions.downloadFileIfModified(context, strDownloadUrl, NOTIFICATION_SOUND_FILENAME);
                }
                else
                {
                    File objFile = new File (context.getFilesDir(), NOTIFICATION_SOUND_FILENAME);
                    if(objFile.exists())
                    {
                        objFile.delete();
                    }
                }
            }

            // Element 0 becomes the template instead of a result. A clone is stored rather than
            // the object, so no later change to objStation reaches the template; if cloning fails,
            // the template stays blank.
            if(intStation > 0)
            {
                arrStations.add (objStation);
            }
            else
            {
                try
                {
                    objDefaultStation = objStation.clone();
                }
                catch (CloneNotSupportedException ex)
                {
                    Log.e(TAG_NAME, "CloneNotSupportedException thrown cloning station to default");
                    ex.printStackTrace();
                }
            }
        }

        return arrStations;
    }

    /**
     * Each child that has child nodes of its own becomes one Carousel appended to the station, so
     * whitespace text between elements is skipped. A child with no recognised elements still adds
     * a Carousel with default fields.
     */
    private static void handleCarousels(Station objStation, Node objCarouselsNode)
    {
        NodeList lstCarousels = objCarouselsNode.getChildNodes();
        for(int intCarousel = 0; intCarousel < lstCarousels.getLength(); intCarousel++)
        {
            Node objCarousel = lstCarousels.item(intCarousel);
            NodeList lstCarouselData = objCarousel.getChildNodes();
            if(lstCarouselData.getLength() > 0)
            {
                //DOM Carousel object
                Carousel objCarouselObject = new Carousel();
                for(int intNode = 0; intNode < lstCarouselData.getLength(); intNode++)
                {
                    // <editor-fold defaultstate="collapsed" desc="Handle carousel details">
                    Node objNode = lstCarouselData.item(intNode);
                    String strNodeName = objNode.getNodeName();
                    if(strNodeName != null)
                    {
                        String strNodeValue = null;
                        Node objChild = objNode.getFirstChild();
                        if(objChild != null)
                        {
                            strNodeValue = objChild.getNodeValue();
                        }
                        if(strNodeValue == null) strNodeValue = "";
                        strNodeValue = strNodeValue.trim();
                        switch (strNodeName)
                        {
                            case "url"                              : objCarouselObject.strXMLURL                       = strNodeValue; break;
                            // Integer.parseInt throws NumberFormatException on empty or
                            // non-numeric text. Nothing here catches it, so it leaves
                            // handleStations and reaches the caller's catch.
                            case "maxSlidesToDisplay"               : objCarouselObject.intMaxSlidesToDisplay           = Integer.parseInt(strNodeValue); break;

                            // True only for the text "true" in any case; anything else stores
                            // false.
                            case "hideSlidesWithNoLinkURL"          : objCarouselObject.blnHideSlidesWithNoLinkURL      = strNodeValue.equalsIgnoreCase("true"); break;
                        }
                    }
                    // </editor-fold>
                }
                objStation.arrCarousels.add(objCarouselObject);
            }
        }
    }

    /**
     * Each element's name becomes the colour name, and its trimmed text is the value passed to
     * Colour. Elements with no first child, or with null text, are skipped.
     */
    private static void handleColours(Station objStation, Node objColoursNode)
    {
        NodeList lstColours = objColoursNode.getChildNodes();
        for(int intColourNode = 0; intColourNode < lstColours.getLength(); intColourNode++)
        {
            Node objColour = lstColours.item(intColourNode);
            if(objColour.getNodeName() != null)
            {
                Node objColourNode = objColour.getFirstChild();
                if(objColourNode != null)
                {
                    //DOM Colour object
                    String strColourName = objColour.getNodeName();
                    String strColourValue = objColourNode.getNodeValue();
                    if(strColourValue != null)
                    {
                        Colour objColourObject = new Colour(strColourName, strColourValue.trim());
                        boolean blnFound = false;
                        for(int intArrCol = 0; intArrCol < objStation.arrColours.size(); intArrCol++)
                        {
                            // A name already in the list, compared ignoring case, is replaced at
                            // the same index. A station therefore overrides a template colour
                            // without changing its order; new names go at the end.
                            if(objStation.arrColours.get(intArrCol).strName.equalsIgnoreCase(objColourObject.strName))
                            {
                                 objStation.arrColours.set(intArrCol, objColourObject);
                                blnFound = true;
                                break;
                            }
                        }

                        if(!blnFound)
                        {
                            objStation.arrColours.add(objColourObject);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only child nodes with an id attribute create buttons. Each button is built by Button(id,
     * context), then each non-empty title, url, rss, image or icon attribute overrides its field.
     * Buttons are appended, so a station keeps the template's buttons and adds its own.
     */
    private static void handleButtons(Station objStation, Node objBaseNode, Context context)
    {
        //Loop through button tags from stations.xml
        NodeList arrSubTags = objBaseNode.getChildNodes();
        for(int intSubTag = 0; intSubTag < arrSubTags.getLength(); intSubTag++)
        {
            Node objSubTag = arrSubTags.item(intSubTag);
            String strId = XMLFunctions.getAttributeValue(objSubTag, "id");
            if(strId != null)
            {
                //A custom button defined in station.xml has an 'id'
                //...so create the new object
                Button objButton = new Button (strId, context);
                String strTitle = XMLFunctions.getAttributeValue(objSubTag, "title");
                if(strTitle != null && !strTitle.isEmpty()) objButton.strTitle = strTitle;
                String strUrl = XMLFunctions.getAttributeValue(objSubTag, "url");
                if(strUrl != null && !strUrl.isEmpty()) objButton.strUrl = strUrl;
                String strRss = XMLFunctions.getAttributeValue(objSubTag, "rss");
                if(strRss != null && !strRss.isEmpty()) objButton.strRss = strRss;
                String strImage = XMLFunctions.getAttributeValue(objSubTag, "image");
                if(strImage != null && !strImage.isEmpty()) objButton.strImageUrl = strImage;
                String strIcon = XMLFunctions.getAttributeValue(objSubTag, "icon");
                if(strIcon != null && !strIcon.isEmpty()) objButton.strIcon = strIcon;
                objStation.arrButtons.add(objButton);
            }
        }
    }

    /**
     * Starts a fresh feature list, so a features element drops the inherited features. Each child
     * node becomes a Feature built from its child elements, and add-location is a presence flag.
     * Features whose URL starts with sms:, mailto: or tel: copy their contact details onto the
     * station.
     */
    private static void handleFeatures(Station objStation, Node objFeaturesNode, Context context)
    {
        //Loop through feature objects from stations.xml
        objStation.arrFeatures = new ArrayList<>();
        NodeList lstFeatures = objFeaturesNode.getChildNodes();
        for(int intFeature = 0; intFeature < lstFeatures.getLength(); intFeature++)
        {
            //Construct a feature object
            Node objFeatureNode = lstFeatures.item(intFeature);
            NodeList lstFeatureNodes = objFeatureNode.getChildNodes();
            Feature objFeature = new Feature();
            for(int intFeatureChild = 0; intFeatureChild < lstFeatureNodes.getLength(); intFeatureChild++)
            {
                Node objNode = lstFeatureNodes.item(intFeatureChild);
                String strNodeName = objNode.getNodeName();
                if (strNodeName != null)
                {
                    String strNodeValue = null;
                    Node objChild = objNode.getFirstChild();
                    if (objChild != null)
                    {
                        strNodeValue = objChild.getNodeValue();
                    }
                    if (strNodeValue == null) strNodeValue = "";
                    strNodeValue = strNodeValue.trim();
                    switch (strNodeName)
                    {
                        case "title"                        : objFeature.strTitle = strNodeValue; break;
                        case "type"                         : objFeature.strType = strNodeValue; break;
                        case "url"                          : objFeature.strUrl = strNodeValue; break;
                        case "rss"                          : objFeature.strRss = strNodeValue; break;
                        case "image"                        : objFeature.strImageUrl = strNodeValue; break;
                        case "add-location"                 : objFeature.blnAddLocationToUrl = true; break;
                        case "icon"                         : objFeature.strIcon = strNodeValue; break;
                        case "display_title"                : objFeature.strDisplayTitle = strNodeValue; break;
                        case "tab_image"                    : objFeature.strTabImageUrl = strNodeValue; break;
                    }
                }
            }
            if(objFeature.strUrl != null && !objFeature.strUrl.isEmpty())
            {
                //Set contact details if the app has a SMS / Mail / Phone feature
                if(objFeature.strUrl.startsWith("sms:"))
                {
                    //Set no title so it's not displayed, and instead display the SMS message functionality in the action bar
                    objFeature.strTitle = null;
                    try
                    {
                        // Group 1 is the digits and plus signs, and group 4 is the text after
                        // &body= or &amp;body=. "sms:12345&amp;body=APP" sets strSMS to "12345"
                        // and strSMSPrefix to "APP". Without a body, group 4 is null and so is
                        // strSMSPrefix.
                        Pattern p = Pattern.compile("sms:([0-9+]*)(&(amp;)?body=(.*))?");
                        Matcher m = p.matcher(objFeature.strUrl);
                        if (m.find())
                        {
                            objStation.strSMS = m.group(1);
                            objStation.strSMSPrefix = m.group(4);
                        }
                    }
                    catch (PatternSyntaxException ex){}
                }
                else if(objFeature.strUrl.startsWith("mailto:"))
                {
                    //Set no title so it's not displayed, and instead display the Email functionality in the action bar
                    objFeature.strTitle = null;
                    try
                    {
                        // Takes the address up to any query, so "mailto:name?subject=x" gives
                        // "name".
                        Pattern p = Pattern.compile("mailto:([^?]*)");
                        Matcher m = p.matcher(objFeature.strUrl);
                        if (m.find())
                        {
                            objStation.strEmail = m.group(1);
                        }
                    }
                    catch (PatternSyntaxException ex){}
                }
                else if(objFeature.strUrl.startsWith("tel:"))
                {
                    //Set no title so it's not displayed, and instead display the Phone functionality in the action bar
                    objFeature.strTitle = null;
                    try
                    {
                        // Takes the number up to any query, so "tel:123?x" gives "123".
                        Pattern p = Pattern.compile("tel:([^?]*)");
                        Matcher m = p.matcher(objFeature.strUrl);
                        if (m.find())
                        {
                            objStation.strPhone = m.group(1);
                        }
                    }
                    catch (PatternSyntaxException ex) {}
                }
            }
            // A feature with no title is dropped. This covers the sms, mailto and tel features
            // cleared above, and the empty Feature built from a whitespace text node.
            boolean blnAdd = objFeature.strTitle != null;

            // In the PACKAGE_ENCORE app, a feature whose title matches a button title, ignoring
            // case, is not added. Only buttons already on the station count: inherited ones, and
            // those from a buttons element that came earlier in the same station.
            if(Station.getTopLevelPackageName(context).equalsIgnoreCase(PACKAGE_ENCORE))
            {
                for(Button objButton : objStation.arrButtons)
                {
                    if(objButton.strTitle != null && objButton.strTitle.equalsIgnoreCase(objFeature.strTitle))
                    {
                        blnAdd = false;
                        break;
                    }
                }
            }

            if(blnAdd)
            {
                objStation.arrFeatures.add(objFeature);
            }
        }
    }

    /**
     * Reads three kinds of child, with names compared ignoring case. ask-for-choice sets the
     * choice flag, and also the location flag when use_location is "true". use-location sets only
     * the location flag. transmitter builds a Transmitter, which is appended to any inherited from
     * the template.
     */
    private static void handleTransmitters(Station objStation, Node objTransmittersNode)
    {
        NodeList lstTransmitters = objTransmittersNode.getChildNodes();
        for(int intTransmitter = 0; intTransmitter < lstTransmitters.getLength(); intTransmitter++)
        {
            Node objTransmitter = lstTransmitters.item(intTransmitter);
            if(objTransmitter.getNodeName() != null)
            {
                if(objTransmitter.getNodeName().equalsIgnoreCase("ask-for-choice"))
                {
                    objStation.blnAskForTransmitterChoice = true;
                    String strUseLocation = XMLFunctions.getAttributeValue(objTransmitter, "use_location");
                    if(strUseLocation != null && strUseLocation.equalsIgnoreCase("true"))
                    {
                        objStation.blnUseLocationForTransmitterChoice = true;
                    }
                }
                else if(objTransmitter.getNodeName().equalsIgnoreCase("use-location"))
                {
                    objStation.blnUseLocationForTransmitterChoice = true;
                }
                else if(objTransmitter.getNodeName().equalsIgnoreCase("transmitter"))
                {
                    NodeList lstTransmitterNodes = lstTransmitters.item(intTransmitter).getChildNodes();
                    Transmitter objTransmitterObject = new Transmitter();
                    for(int intNode = 0; intNode < lstTransmitterNodes.getLength(); intNode++)
                    {
                        Node objNode = lstTransmitterNodes.item(intNode);
                        String strNodeName = objNode.getNodeName();
                        if (strNodeName != null)
                        {
                            String strNodeValue = null;
                            Node objChild = objNode.getFirstChild();
                            if (objChild != null)
                            {
                                strNodeValue = objChild.getNodeValue();
                            }
                            if (strNodeValue == null) strNodeValue = "";
                            strNodeValue = strNodeValue.trim();
                            switch (strNodeName)
                            {
                                case "name"                     : objTransmitterObject.strName              = strNodeValue; break;

                                case "stream"                   :
                                    // The first non-empty stream URL wins, and later stream
                                    // elements leave it. Each type attribute still overwrites
                                    // strStreamType, so the last type seen is kept.
                                    if(objTransmitterObject.strStream == null || objTransmitterObject.strStream.isEmpty())
                                    {
                                        objTransmitterObject.strStream              = strNodeValue;
                                    }
                                    String strStreamType = XMLFunctions.getAttributeValue(objNode, "type");
                                    if(strStreamType != null)
                                    {
                                        objTransmitterObject.strStreamType       = strStreamType;
                                    }
                                    break;
                                case "streamLow"                :
                                    if(objTransmitterObject.strStreamLow == null || objTransmitterObject.strStreamLow.isEmpty())
                                    {
                                        objTransmitterObject.strStreamLow              = strNodeValue;
                                    }
                                    String strStreamTypeLow = XMLFunctions.getAttributeValue(objNode, "type");
                                    if(strStreamTypeLow != null)
                                    {
                                        objTransmitterObject.strStreamTypeLow       = strStreamTypeLow;
                                    }
                                    break;
                                case "stream_hls"               : objTransmitterObject.strStreamHls         = strNodeValue; break;
                                case "stream_rtmp"              : objTransmitterObject.strStreamRtmp        = strNodeValue; break;
                                case "stream_rtsp"              : objTransmitterObject.strStreamRtsp        = strNodeValue; break;

                                case "nowplaying"               : handleNowPlaying(objTransmitterObject, objNode); break;
                                case "locations"                : handleTransmitterLocations(objTransmitterObject, objNode); break;
                                // Transmitter.handleAlt parses the alt element.
                                case "alt"                      : objTransmitterObject.handleAlt(objNode); break;
                            }
                        }
                    }
                    // A transmitter with no name element is dropped, together with its streams.
                    if(objTransmitterObject.strName != null)
                    {
                        objStation.arrTransmitters.add(objTransmitterObject);
                    }
                }
            }
        }
    }

    /**
     * Adds the trimmed text of each location child, matched ignoring case, in document order.
     * Empty location elements are skipped, and duplicates are kept.
     */
    private static void handleTransmitterLocations(Transmitter objTransmitter, Node objLocationsNode)
    {
        NodeList lstLocations = objLocationsNode.getChildNodes();
        for(int intLocNode = 0; intLocNode < lstLocations.getLength(); intLocNode++)
        {
            Node objLocation = lstLocations.item(intLocNode);
            if(objLocation.getNodeName() != null && objLocation.getNodeName().equalsIgnoreCase("location"))
            {
                Node objLocationNode = objLocation.getFirstChild();
                if(objLocationNode != null && objLocationNode.getNodeValue() != null)
                {
                    String strLocationName = objLocationNode.getNodeValue().trim();
                    objTransmitter.arrLocations.add(strLocationName);
                }
            }
        }
    }

    /**
     * Builds a NowPlaying from its child elements and attaches it only when a type was given. A
     * nowplaying element without a type leaves objNowPlaying unchanged.
     */
    private static void handleNowPlaying (Transmitter objTransmitter, Node objNowPlayingNode)
    {
        NodeList lstNowPlayingNodes = objNowPlayingNode.getChildNodes();
        NowPlaying objNowPlaying = new NowPlaying();
        for(int intNode = 0; intNode < lstNowPlayingNodes.getLength(); intNode++)
        {
            Node objNode = lstNowPlayingNodes.item(intNode);
            if (objNode.getNodeName() != null)
            {
                String strNodeName = objNode.getNodeName();
                String strNodeValue = null;
                Node objChild = objNode.getFirstChild();
                if (objChild != null)
                {
                    strNodeValue = objChild.getNodeValue();
                }
                if (strNodeValue == null) strNodeValue = "";
                strNodeValue = strNodeValue.trim();
                switch (strNodeName)
                {
                    case "type"             : objNowPlaying.strType                 = strNodeValue; break;
                    case "host"             : objNowPlaying.strHost                 = strNodeValue; break;
                    // port and update go through Integer.parseInt. Empty or non-numeric text
                    // throws, and the exception ends the whole handleStations call.
                    case "port"             : objNowPlaying.intPort                 = Integer.parseInt(strNodeValue); break;
                    case "socketserver_feed_name"       : objNowPlaying.strSocketServerFeedName    = strNodeValue; break;
                    case "url"              : objNowPlaying.strURL                  = strNodeValue; break;
                    case "update"           : objNowPlaying.intUpdate               = Integer.parseInt(strNodeValue); break;
                    case "carousel_suffix"  : objNowPlaying.strSuffix               = strNodeValue; break;
                }
            }
        }
        if(objNowPlaying.strType != null)
        {
            objTransmitter.objNowPlaying = objNowPlaying;
        }
    }

    /**
     * Returns the first station whose ID equals strStationID, ignoring case. Returns null when no
     * station matches or the list is empty.
     */
    public static Station getStationByID(ArrayList<Station> arrStations, String strStationID)
    {
        for(Station objStation : arrStations)
        {
            if(objStation.strID.equalsIgnoreCase(strStationID))
            {
                return objStation;
            }
        }
        return null;
    }

    /**
     * The Parcelable framework uses this to rebuild stations through the Parcel constructor and to
     * size arrays.
     */
    public static final Creator<Station> CREATOR = new Creator<Station>()
    {
        @Override
        public Station createFromParcel(Parcel in) {
            return new Station(in);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    @Override
    public int describeContents() { return 0; }

    /**
     * Fields are written in a fixed order, and readFromParcel reads them back one for one. Adding,
     * removing or reordering a write needs the same change there, or every later field is misread.
     * arrSchedulePerDay is not written, so a rebuilt station has an empty schedule. Booleans are
     * written as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel out, int intFlag)
    {
        out.writeString(strID);
        out.writeString(strAssets);
        out.writeString(strName);
        out.writeString(strIcon);
        out.writeString(strURL);
        out.writeString(strListenOnlineUrl);
        out.writeString(strAndroidAppDownloadUrl);
        out.writeString(strPhone);
        out.writeString(strSMS);
        out.writeString(strSMSPrefix);
        out.writeString(strEmail);
        out.writeString(strEmailUrl);

        out.writeInt(arrButtons.size());
        for (Button p : arrButtons)
            out.writeParcelable(p, intFlag);

        // Each list is written as its size followed by its items. The copy means the count and the
        // items come from the same snapshot.
        ArrayList<Colour> arrColours2 = new ArrayList<>(arrColours);
        out.writeInt(arrColours2.size());
        for (Colour p : arrColours2)
            out.writeParcelable(p, intFlag);

        out.writeString(strInfo);

        ArrayList<Feature> arrFeatures2 = new ArrayList<>(arrFeatures);
        out.writeInt(arrFeatures2.size());
        for (Feature p : arrFeatures2)
            out.writeParcelable(p, intFlag);


        ArrayList<Transmitter> arrTransmitters2 = new ArrayList<>(arrTransmitters);
        out.writeInt(arrTransmitters2.size());
        for (Transmitter p : arrTransmitters2)
            out.writeParcelable(p, intFlag);
        out.writeString(strAmazonAffiliateID);
        out.writeString(strTwitterHashTag);
        out.writeString(strFacebookName);
        out.writeString(strFacebookAppID);
        out.writeInt(blnSendCrashReports ? 1 : 0);
        out.writeInt(blnDisplayCarouselOnSplash ? 1 : 0);

        ArrayList<Carousel> arrCarousels2 = new ArrayList<>(arrCarousels);
        out.writeInt(arrCarousels2.size());
        for (Carousel p : arrCarousels2)
            out.writeParcelable(p, intFlag);
        out.writeInt(intStaticCarouselItem);
        out.writeString(strEPGURL);
        out.writeString(strEPGWebpageURL);
        out.writeInt(blnAskForTransmitterChoice ? 1 : 0);
        out.writeInt(blnUseLocationForTransmitterChoice ? 1 : 0);
        out.writeString(strIconUrl);
        out.writeString(strIconUrlLarge);
        out.writeString(strSplashPortraitUrl);
        out.writeString(strSplashLandscapeUrl);
        out.writeString(strChromecastArtworkUrl);
        out.writeString(strEPGDefaultName);
        out.writeString(strEPGDefaultDescription);
        out.writeString(strGoogleAnalyticsTrackingId);
        out.writeInt(blnDisableAutoPlay ? 1 : 0);
        out.writeInt(blnHasAlarm ? 1 : 0);
        out.writeInt(blnAskForLogin ? 1 : 0);
        out.writeInt(blnAskForLoginAnnoying ? 1 : 0);
        out.writeInt(blnShowStationNameOnActionBar ? 1 : 0);
        out.writeInt(blnShowFavouritesButton ? 1 : 0);
        out.writeInt(blnShowNewsButton ? 1 : 0);
        out.writeInt(blnShowScheduleButton ? 1 : 0);
        out.writeInt(blnShowFeaturesButton ? 1 : 0);
        out.writeInt(blnShowStationsButton ? 1 : 0);
        out.writeInt(blnShowListenAgainButton ? 1 : 0);
        out.writeString(strNewsUrl);
        out.writeString(strNewsRssUrl);
        out.writeInt(blnNewsUseRss ? 1 : 0);
        out.writeString(strNewsRssUrlArticlesParam);
        out.writeString(strListenAgainUrl);
        out.writeString(strListenAgainRssUrl);
        out.writeInt(blnListenAgainUseRss ? 1 : 0);
        out.writeString(strUserAgent);
        out.writeInt(blnShowCoverArtInCarousel ? 1 : 0);
        out.writeInt(blnShowCoverArt ? 1 : 0);
        out.writeString(strNotificationsUrl);
        out.writeString(strPrefix);
        out.writeString(strHeaderUrl);
        out.writeString(strTermsAndConditionsUrl);
        out.writeString(strPushNotificationSoundUrl);
    }

    /**
     * Mirrors writeToParcel, so the reads must follow its order exactly. Buttons and colours get
     * new lists; features, transmitters and carousels are appended to the lists created by the
     * field initializers. Any stored int other than 1 reads back as false.
     */
    private void readFromParcel(Parcel in)
    {
        strID = in.readString();
        strAssets = in.readString();
        strName = in.readString();
        strIcon = in.readString();
        strURL = in.readString();
        strListenOnlineUrl = in.readString();
        strAndroidAppDownloadUrl = in.readString();
        strPhone = in.readString();
        strSMS = in.readString();
        strSMSPrefix = in.readString();
        strEmail = in.readString();
        strEmailUrl = in.readString();

        int intButtons = in.readInt();
        arrButtons = new ArrayList<>();
        for(int intButton = 0; intButton < intButtons; intButton++)
            arrButtons.add(in.<Button>readParcelable(Button.class.getClassLoader()));

        int intColours = in.readInt();
        arrColours = new ArrayList<>();
        for(int intColour = 0; intColour < intColours; intColour++)
            arrColours.add(in.<Colour>readParcelable(Colour.class.getClassLoader()));

        strInfo = in.readString();

        int intFeatures = in.readInt();
        for(int intFeature = 0; intFeature < intFeatures; intFeature++)
            arrFeatures.add(in.<Feature>readParcelable(Feature.class.getClassLoader()));

        int intTransmitters = in.readInt();
        for(int intTransmitter = 0; intTransmitter < intTransmitters; intTransmitter++)
            arrTransmitters.add(in.<Transmitter>readParcelable(Transmitter.class.getClassLoader()));
        strAmazonAffiliateID = in.readString();
        strTwitterHashTag = in.readString();
        strFacebookName = in.readString();
        strFacebookAppID = in.readString();
        blnSendCrashReports = in.readInt() == 1;
        blnDisplayCarouselOnSplash = in.readInt() == 1;
        int intCarousels = in.readInt();
        for(int intCarousel = 0; intCarousel < intCarousels; intCarousel++)
        {
            arrCarousels.add(in.<Carousel>readParcelable(Carousel.class.getClassLoader()));
        }
        intStaticCarouselItem = in.readInt();
        strEPGURL = in.readString();
        strEPGWebpageURL = in.readString();
        blnAskForTransmitterChoice = in.readInt() == 1;
        blnUseLocationForTransmitterChoice = in.readInt() == 1;
        strIconUrl = in.readString();
        strIconUrlLarge = in.readString();
        strSplashPortraitUrl = in.readString();
        strSplashLandscapeUrl = in.readString();
        strChromecastArtworkUrl = in.readString();
        strEPGDefaultName = in.readString();
        strEPGDefaultDescription = in.readString();
        strGoogleAnalyticsTrackingId = in.readString();
        blnDisableAutoPlay = in.readInt() == 1;
        blnHasAlarm = in.readInt() == 1;
        blnAskForLogin = in.readInt() == 1;
        blnAskForLoginAnnoying = in.readInt() == 1;
        blnShowStationNameOnActionBar = in.readInt() == 1;
        blnShowFavouritesButton = in.readInt() == 1;
        blnShowNewsButton = in.readInt() == 1;
        blnShowScheduleButton = in.readInt() == 1;
        blnShowFeaturesButton = in.readInt() == 1;
        blnShowStationsButton = in.readInt() == 1;
        blnShowListenAgainButton = in.readInt() == 1;
        strNewsUrl = in.readString();
        strNewsRssUrl = in.readString();
        blnNewsUseRss = in.readInt() == 1;
        strNewsRssUrlArticlesParam = in.readString();
        strListenAgainUrl = in.readString();
        strListenAgainRssUrl = in.readString();
        blnListenAgainUseRss = in.readInt() == 1;
        strUserAgent = in.readString();
        blnShowCoverArtInCarousel = in.readInt() == 1;
        blnShowCoverArt = in.readInt() == 1;
        strNotificationsUrl = in.readString();
        strPrefix = in.readString();
        strHeaderUrl = in.readString();
        strTermsAndConditionsUrl = in.readString();
        strPushNotificationSoundUrl = in.readString();
    }

    /**
     * Cascades to getColour(String, int) with a default of 0
     */
    public int getColour(String strColourName)
    {
        return getColour(strColourName, 0);
    }

    /**
     * Returns the value of the colour whose name matches ignoring case, otherwise intDefault.
     */
    public int getColour(String strColourName, int intDefault)
    {
        boolean blnFound = false;
        for(Colour objColour: arrColours)
        {
            if(objColour.strName.equalsIgnoreCase(strColourName))
            {
                intDefault = objColour.intColour;
                blnFound = true;
                break;
            }
        }
        // For "background" or "app_background" with no entry, the result comes from
        // getColour("primary"). That is 0 when primary is missing too, so getColour("background",
        // 7) then returns 0, not 7.
        if(!blnFound && (strColourName.equalsIgnoreCase("background") || strColourName.equalsIgnoreCase("app_background")))
        {
            //app background colour is considered as the same as primary by default
            intDefault = getColour("primary");
        }
        return intDefault;
    }

    /**
     * Each placeholder is replaced by the value at the same index in csInsert, so the two arrays
     * must stay the same length and in the same order. A missing email, phone, SMS prefix or link
     * is replaced by an empty string.
     */
    public CharSequence replaceTemplatePlaceholders(CharSequence csTemplate)
    {
        String[] csRemove = {
                "#station_name#",

                "#station_email#",
                "#station_phone#",
                "#station_sms#", "#station_sms_prefix#",

                "#station_link_start#", "#station_link_end#",
                "#station_android_app_link_start#", "#station_android_app_link_end#",
                "#station_listen_online_link_start#", "#station_listen_online_link_end#",
                "#station_twitter_hash_tag#",
                "#station_facebook_link_start#", "#station_facebook_link_end#", "#station_facebook_name#",
                "#station_facebook_name_link#",

                "#station_listen_online_url#",
                "#station_android_app_url#"
        };
        // The SMS entry adds an instruction when a prefix exists: strSMS "12345" with prefix "APP"
        // gives 12345, starting your message with "APP". Each link start and end pair becomes
        // empty together when its URL is null, so the text between them stays but is not linked.
        CharSequence[] csInsert = {
                strName,            //Station Name

                strEmail != null ? strEmail : "",           //Email addr
                strPhone != null ? strPhone : "",           //Phone addr
                strSMS + (strSMSPrefix != null && !strSMSPrefix.isEmpty() ? ", starting your message with \"" + strSMSPrefix + "\"" : ""),             //SMS addr
                strSMSPrefix != null ? strSMSPrefix : "",       //SMS Prefix eg. #APP

                "<a href=\"" + strURL + "\" title=\"Go to the " + strName + " homepage\">",        //Station website link
                "</a>",             //Station website link end
                strAndroidAppDownloadUrl != null ? "<a href=\"" + strAndroidAppDownloadUrl + "\" title=\"Download the " + strName + " Android App\">" : "",        //Station Android App Link
                strAndroidAppDownloadUrl != null ? "</a>" : "",             //Station Android App Link end
                strListenOnlineUrl != null ? "<a href=\"" + strListenOnlineUrl + "\" title=\"Listen to " + strName + " online\">" : "",      //Station Listen Online Link
                strListenOnlineUrl != null ? "</a>" : "",           //Station Listen Online Link end
                strTwitterHashTag != null ? strTwitterHashTag : "",
                getFacebookLinkIfExists(),        //Station Facebook Link
                "</a>",             //Station Facebook Link end
                strFacebookName != null ? strFacebookName : "",
                strFacebookName != null ? "(https://facebook.com/" + strFacebookName + ")" : "",
                strListenOnlineUrl != null ? strListenOnlineUrl : "",         //Station Listen Online Link (just URL)
                strAndroidAppDownloadUrl != null ? strAndroidAppDownloadUrl : "",   //Station Android App Download Link (just URL)
        };
        // TextUtils.replace returns a new CharSequence built from the template, matching each
        // entry of csRemove to the entry of csInsert at the same index.
        return TextUtils.replace(csTemplate, csRemove, csInsert);
    }

    /**
     * replaceTemplatePlaceholders() function subfunction to get the opening link tag for the station's Facebook page
     * @return Either a link to https://www.facebook.com/stationusername , or a link to the station's "facebook" feature, falling back to the station homepage
     */
    private CharSequence getFacebookLinkIfExists()
    {
        CharSequence csFacebookLink;
        if(strFacebookName == null)
        {
            csFacebookLink = "<a href=\"" + strURL + "\" title=\"Go to the " + strName + " homepage\">";
            // Takes the first feature titled "facebook", ignoring case. If none matches, the
            // homepage link set above remains.
            for (Feature objFeature : arrFeatures)
            {
                if (objFeature.strTitle.equalsIgnoreCase("facebook"))
                {
                    csFacebookLink = "<a href=\"" + objFeature.strUrl + "\" title=\"Go to the " + strName + " facebook page\">";
                    break;
                }
            }
        }
        else
        {
            csFacebookLink = "<a href=\"https://www.facebook.com/" + strFacebookName + "\" title=\"Go to the " + strName + " homepage\">";
        }
        return csFacebookLink;
    }

    /**
     * Turns the last package segment into a station ID and looks that ID up in the list.
     */
    static Station getStationForPackage(Context context, ArrayList<Station> arrStations)
    {
        String strPackageLabel = getTopLevelPackageName(context);
        // Three suffixes use a different ID; for example, PACKAGE_RHEMA looks up "rhema". Any
        // other suffix is used as the ID itself.
        if(strPackageLabel != null)
        {
            // <editor-fold defaultstate="collapsed" desc="Adjust package for build flavour id">
            switch (strPackageLabel)
            {
                case PACKAGE_LOCALRADIODAY:
                    strPackageLabel = "pick";
                    break;
                case PACKAGE_MYMUSICRADIO:
                    strPackageLabel = "mymusic";
                    break;
                case PACKAGE_RHEMA:
                    strPackageLabel = "rhema";
                    break;
            }
            // </editor-fold>
            return getStationByID(arrStations, strPackageLabel);
        }
        else
        {
            // Reached when the package lookup failed. The first station is returned, or null for
            // an empty list.
            if(arrStations.size() > 0)
            {
                return arrStations.get(0);
            }
            return null;
        }
    }

    /**
     * Returns the final segment of the app's package name, or null if the package lookup fails.
     */
    public static String getTopLevelPackageName(Context context)
    {
        String strPackage = null;
        try
        {
            String strPackageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
            // The leading "." is unescaped and matches any character, but because the group
            // excludes dots it still captures the last segment, e.g. "com.daldedor.bcr" gives "bcr".
            Pattern p = Pattern.compile(".([^.]*)$");
            Matcher m = p.matcher(strPackageName);
            if (m.find()) strPackage = m.group(1);
        }
        catch (PatternSyntaxException ignored) {}
        catch (PackageManager.NameNotFoundException ex)
        {
            Log.e(TAG_NAME, "Name not found exception thrown getting station folder name for package");
            ex.printStackTrace();
        }
        return strPackage;
    }

    /**
     * Four package suffixes map to different folder names; for example, PACKAGE_KLFM gives
     * "klfm967". Any other suffix is returned unchanged.
     */
    public static String getFolderNameForCurrentPackage(Context context)
    {
        String strPackageFolder = getTopLevelPackageName(context);
        switch (strPackageFolder)
        {
            case Station.PACKAGE_EAGLE: strPackageFolder = "964eagle"; break;
            case Station.PACKAGE_KLFM: strPackageFolder = "klfm967"; break;
            case Station.PACKAGE_YCR: strPackageFolder = "yorkshirecoastradio"; break;
            case Station.PACKAGE_ENCORE: strPackageFolder = "encoreradio"; break;
        }
        return strPackageFolder;
    }

    /**
     * Asks the first Feed in arrSchedulePerDay for its current programme. Returns null when the
     * list is null or empty, or when its first entry is null.
     */
    Programme getCurrentProgramme()
    {
        if(this.arrSchedulePerDay != null && this.arrSchedulePerDay.size() > 0 && this.arrSchedulePerDay.get(0) != null)
        {
            return this.arrSchedulePerDay.get(0).getCurrentProgramme();
        }
        return null;
    }

    /**
     * super.clone copies every field, so strings and flags are shared. Each list is then rebuilt
     * from cloned elements, so edits to the copy's lists or their items do not reach the original.
     * handleStations depends on this each time it clones the template for a station.
     */
    @Override
    public Station clone() throws CloneNotSupportedException
    {
        Station objStation = (Station) super.clone();
        objStation.arrButtons = new ArrayList<>();
        for(Button objButton : this.arrButtons)
        {
            objStation.arrButtons.add(objButton.clone());
        }
        objStation.arrCarousels = new ArrayList<>();
        for(Carousel objCarousel : this.arrCarousels)
        {
            objStation.arrCarousels.add(objCarousel.clone());
        }
        objStation.arrColours = new ArrayList<>();
        for(Colour objColour : this.arrColours)
        {
            objStation.arrColours.add(objColour.clone());
        }
        objStation.arrFeatures = new ArrayList<>();
        for(Feature objFeature : this.arrFeatures)
        {
            objStation.arrFeatures.add(objFeature.clone());
        }
        objStation.arrSchedulePerDay = new ArrayList<>();
        for(Feed objFeed : this.arrSchedulePerDay)
        {
            objStation.arrSchedulePerDay.add(objFeed.clone());
        }
        objStation.arrTransmitters = new ArrayList<>();
        for(Transmitter objTransmitter : this.arrTransmitters)
        {
            objStation.arrTransmitters.add(objTransmitter.clone());
        }
        return objStation;
    }

    /**
     * An empty value is reset to "/terms/", and this changes the field itself. A value without
     * "://" is treated as a path and appended to strURL, so strURL "S" gives "S/terms/". A full
     * URL is returned unchanged.
     */
    String getTermsAndConditionsUrl()
    {
        if(strTermsAndConditionsUrl.isEmpty())
            strTermsAndConditionsUrl = "/terms/";
        if (!strTermsAndConditionsUrl.contains("://"))
            return strURL + strTermsAndConditionsUrl;
        return strTermsAndConditionsUrl;
    }

    /**
     * True if any button's ID matches, ignoring case. Buttons inherited from the template count
     * too.
     */
    boolean hasButton(String buttonId)
    {
        for(Button button : arrButtons)
        {
            if(button.strId.equalsIgnoreCase(buttonId)) return true;
        }
        return false;
    }
}
