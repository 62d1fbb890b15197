/*
 * Shows the splash screen and then hands off to the home activity after a fixed delay. onCreate
 * loads the station list and picks a current station. It uses that station to colour the splash,
 * log analytics and match a station URL from the launch intent, so loadStations must run before
 * those steps. It also creates notification channels, may take one location fix and starts a
 * background refresh of the station XML cache. The fields filled in along the way are read four
 * seconds later by a delayed runnable, which builds the bundle for UKRDRadioAppHome, starts it and
 * finishes this activity.
 */
package com.daldedor.radioapp;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.daldedor.lib.ClassLoaderHelper;
import com.daldedor.lib.Log;
import com.daldedor.lib.SingleShotLocationProvider;
import com.daldedor.radioapp.notifications.Channel;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UKRDRadioApp extends AppCompatActivity {
    private final static String TAG_NAME = "UKRDRadioApp";
    /**
     * Filled only from an ACTION_VIEW launch URL; a non-empty value keeps blnForceStartPlaying
     * false and is passed on to the home activity.
     */
    String strOnDemandId = null;
    /**
     * Stays false when an on-demand id was found; otherwise takes the autoPlay preference.
     */
    boolean blnForceStartPlaying = false;
    /**
     * The runnable reads its blnUpdated flag to decide whether the already loaded station list
     * must travel in the bundle.
     */
    private UpdateStationXMLCache objUpdateStationXMLCache;
    private FirebaseAnalytics objFirebaseAnalytics;
    private ArrayList<Station> arrStations;
    private Station objCurrentStation;
    /**
     * Set asynchronously by the location callback, so it reaches the home activity only if a fix
     * arrives before the four-second handoff.
     */
    private Location objLocation = null;
    /**
     * Created with the thread that builds the activity, so the delayed runnable runs on that
     * thread; onDestroy clears it.
     */
    private Handler objHandler = new Handler();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Crashlytics is set up before anything else in onCreate, so it is already in place for
        // the rest of the method.
        Fabric.with(this, new Crashlytics());
        Log.d(TAG_NAME, "onCreate()");
        super.onCreate(savedInstanceState);
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        // LeakCanary must also be installed only once per process.
        if (LeakCanary.installedRefWatcher() == RefWatcher.DISABLED) {
            LeakCanary.install(getApplication());
        }
        objFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Fresco is initialised once per process, and before setContentView, because the splash
        // layout inflates a SimpleDraweeView; downsampling lets large logos be decoded at view
        // size.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                    .setDownsampleEnabled(true)
                    .build());
        }
        setContentView(R.layout.splash);
        // Order matters: setupSplash, trackSplashPage and the intent matching below all read
        // arrStations or objCurrentStation, which loadStations fills.
        loadStations();
        setupSplash();
        trackSplashPage();
        createNotificationChannels();
        // The location is only requested when the permission is already granted; no permission
        // prompt is shown here.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            SingleShotLocationProvider.requestSingleUpdate(this, new SingleShotLocationProvider.LocationCallback() {
                @Override
                public void onNewLocationAvailable(Location location) {
                    objLocation = location;
                }
            });
        }
        Intent objIntent = getIntent();
        final SharedPreferences objSharedPreferences = this.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
        if (objIntent != null) {
            String action = objIntent.getAction();
            if (action != null) {
                if (Intent.ACTION_VIEW.equals(action)) {
                    strOnDemandId = UKRDRadioAppHome.getOnDemandIdFromUrl(objIntent.getDataString());
                }
            }
            // With no on-demand id, the launch data string is compared case-insensitively with
            // each station's listen URL. The loop does not break, so the last match wins. An
            // exception is logged and leaves the station chosen by loadStations in place.
            if (strOnDemandId == null) {
                try {
                    String strData = objIntent.getDataString();
                    if (strData != null) {
                        for (Station objStation: arrStations) {
                            if (objStation.strListenOnlineUrl.equalsIgnoreCase(strData)) objCurrentStation = objStation;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG_NAME, "Exception thrown checking for specific radio player link used to start app: " + e.toString());
                    e.printStackTrace();
                }
            }
        }
        // An empty id counts the same as null. Autoplay defaults to true when the preference has
        // never been written.
        if (strOnDemandId == null || strOnDemandId.isEmpty()) {
            blnForceStartPlaying = objSharedPreferences.getBoolean("com.daldedor.radioapp.autoPlay", true);
        }
        // The cache refresh runs in the background during the four-second splash; only whether it
        // reports success within that time affects the bundle.
        objUpdateStationXMLCache = new UpdateStationXMLCache(this);
        objUpdateStationXMLCache.execute();
        Runnable objLoadHomePageRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG_NAME, "objLoadHomePageRunnable.run()");
                Intent objIntent = new Intent(UKRDRadioApp.this, UKRDRadioAppHome.class);
                Bundle objBundle = new Bundle();

                // The app's class loader is stored in the shared static and also set on the
                // bundle, so the parcelled Station objects and the Location can be read back with
                // it.
                ClassLoaderHelper.objClassLoader = getClass().getClassLoader();
                objBundle.setClassLoader(ClassLoaderHelper.objClassLoader);

                Log.d(TAG_NAME, "Class loader:");
                Log.d(TAG_NAME, getClass().getClassLoader().toString());

                // The station list is passed only if the refresh has not reported success by the
                // time this runs; after a successful refresh the home activity gets no "stations"
                // extra.
                if (objUpdateStationXMLCache == null || !objUpdateStationXMLCache.blnUpdated) {
                    objBundle.putParcelableArrayList("stations", arrStations);
                }
                if (strOnDemandId != null && !strOnDemandId.isEmpty()) {
                    objBundle.putString("onDemandItemToPlayOnLoad", strOnDemandId);
                }
                // A matched or restored station also carries its id. Its blnDisableAutoPlay flag
                // can veto forced playback but never turn it on.
                if (objCurrentStation != null) {
                    objBundle.putString("currentStationID", objCurrentStation.strID);
                    // Playback is forced only if the station allows autoplay and blnForceStartPlaying,
                    // the preference without an on-demand item, is true.
                    objBundle.putBoolean(UKRDRadioAppHome.EXTRA_FORCE_START_PLAYING, !objCurrentStation.blnDisableAutoPlay && blnForceStartPlaying);
                } else {
                    objBundle.putBoolean(UKRDRadioAppHome.EXTRA_FORCE_START_PLAYING, blnForceStartPlaying);
                }
                if (objLocation != null) objBundle.putParcelable("location", objLocation);
                // CLEAR_TOP plus NEW_TASK, together with finish() below, leave the splash out of
                // the back stack.
                objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                objIntent.putExtras(objBundle);
                startActivity(objIntent);
                finish();
            }
        };
        // The handoff runs 4000 ms after onCreate, unless onDestroy removes it first.
        objHandler.postDelayed(objLoadHomePageRunnable, 4000);
    }

    /**
     * Only on Android O and later, three channels are created: now playing (low importance), news
     * (high importance, with a custom sound) and alarm warning (low). Each creation is wrapped
     * separately, so one failure does not stop the others.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int intNotificationChannelId;
            NotificationManager objNotificationManager = getSystemService(NotificationManager.class);
            NotificationChannel objNotificationChannel = new NotificationChannel(Channel.NOW_PLAYING,
                    getString(R.string.notification_channel_now_playing_name),
                    NotificationManager.IMPORTANCE_LOW);
            objNotificationChannel.setDescription(getString(R.string.notification_channel_now_playing_description));
            try {
                objNotificationManager.createNotificationChannel(objNotificationChannel);
            } catch (Exception e) {
                Log.exception(this, TAG_NAME, e, "Exception thrown creating now playing notification channel", true);
            }

            // A channel's sound cannot be changed once created, so a new news channel id is used whenever the sound changes
            SharedPreferences objSharedPreferences = this.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);

            final String strPreferencesKeyForChannelId = "com.daldedor.radioapp.notifications.news.channel_id";
            final String strPreferencesKeyForNotificationSoundUri = "com.daldedor.radioapp.notifications.news.notification_sound_uri";

            // -1 means no versioned news channel exists yet, and the plain Channel.NEWS id is
            // used.
            intNotificationChannelId = objSharedPreferences.getInt(strPreferencesKeyForChannelId, -1);
            String strSavedSoundUri = objSharedPreferences.getString(strPreferencesKeyForNotificationSoundUri, "");
            Uri uNotificationSoundUri = null;
            String strNotificationSoundUriString = null;
            // The sound source is chosen in order: a downloaded file in the files directory, then
            // a raw resource named "notification", then the system default. The file's
            // lastModified time is added to its key string, so replacing the file counts as a new
            // sound.
            final File objPushNotificationSoundFile = new File(getFilesDir(), Station.NOTIFICATION_SOUND_FILENAME);
            if (objPushNotificationSoundFile.exists()) {
                // The system UI process is given read access so it can play the file URI.
                grantUriPermission("com.android.systemui", Uri.fromFile(objPushNotificationSoundFile), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uNotificationSoundUri = Uri.fromFile(objPushNotificationSoundFile);
                strNotificationSoundUriString = uNotificationSoundUri.toString() + "#" + objPushNotificationSoundFile.lastModified();
            } else if (getApplicationContext().getResources().getIdentifier("notification", "raw", getApplicationContext().getPackageName()) > 0) {
                uNotificationSoundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/notification");
                strNotificationSoundUriString = uNotificationSoundUri.toString();
            }
            if (strNotificationSoundUriString == null) {
                uNotificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                strNotificationSoundUriString = uNotificationSoundUri.toString();
                // When falling back to the default sound with nothing saved, the saved value is
                // set to the default. The first run then keeps the base channel id instead of
                // creating a numbered one.
                if (strSavedSoundUri.isEmpty()) strSavedSoundUri = strNotificationSoundUriString;
            }
            // A changed sound deletes the current news channel and moves to a new id. Example: the
            // counter is -1 and a sound file appears for the first time; the saved "" differs, so
            // Channel.NEWS is deleted, 0 is saved and Channel.NEWS + "_0" is created. A later
            // replacement of the file changes lastModified, deletes "_0" and creates "_1".
            if (!strSavedSoundUri.equalsIgnoreCase(strNotificationSoundUriString)) {
                try {
                    objNotificationManager.deleteNotificationChannel(Channel.NEWS + (intNotificationChannelId > -1 ? "_" + intNotificationChannelId : ""));
                } catch (Exception e) {
                    Log.e(TAG_NAME, "Exception thrown deleting news channel: " + e.toString());
                    e.printStackTrace();
                }

                SharedPreferences.Editor objEditor = objSharedPreferences.edit();
                // The pre-increment keeps the local counter equal to the saved one, so the channel
                // created below uses the new id.
                objEditor.putInt(strPreferencesKeyForChannelId, ++intNotificationChannelId);
                objEditor.putString(strPreferencesKeyForNotificationSoundUri, strNotificationSoundUriString);
                objEditor.apply();
            }

            // The id is built the same way as the deleted one, so the unchanged-sound case
            // recreates the existing channel.
            objNotificationChannel = new NotificationChannel(Channel.NEWS + (intNotificationChannelId > -1 ? "_" + intNotificationChannelId : ""),
                    getString(R.string.notification_channel_news_name),
                    NotificationManager.IMPORTANCE_HIGH);
            objNotificationChannel.setDescription(getString(R.string.notification_channel_news_description));
            objNotificationChannel.setSound(uNotificationSoundUri, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
            try {
                objNotificationManager.createNotificationChannel(objNotificationChannel);
            } catch (Exception e) {
                Log.exception(this, TAG_NAME, e, "Exception thrown creating news notification channel", true);
            }

            objNotificationChannel = new NotificationChannel(Channel.ALARM_5_MINUTE_WARNING,
                    getString(R.string.notification_channel_alarm_name),
                    NotificationManager.IMPORTANCE_LOW);
            objNotificationChannel.setDescription(getString(R.string.notification_channel_alarm_description));
            try {
                objNotificationManager.createNotificationChannel(objNotificationChannel);
            } catch (Exception e) {
                Log.exception(this, TAG_NAME, e, "Exception thrown creating alarm notification channel", true);
            }
        }
    }
    @Override
    public void onResume() {
        Log.d(TAG_NAME, "onResume()");
        super.onResume();
        // Facebook app events are activated only when the enableFacebookEvents resource is true;
        // failures are logged and ignored.
        if (getResources().getBoolean(R.bool.enableFacebookEvents)) {
            try {
                AppEventsLogger.activateApp(this);
            } catch (Exception e) {
                Log.e(TAG_NAME, "Exception in activateApp()");
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onPause() {
        Log.d(TAG_NAME, "onPause()");
        super.onPause();
        // clearImageMemory only logs here.
        clearImageMemory();
        // deactivateApp is guarded by the same resource flag as activateApp in onResume, so the
        // two calls stay paired.
        if (getResources().getBoolean(R.bool.enableFacebookEvents)) {
            try {
                AppEventsLogger.deactivateApp(this);
            } catch (Exception e) {
                Log.e(TAG_NAME, "Exception in deactivateApp()");
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onDestroy() {
        Log.d(TAG_NAME, "onDestroy()");
        super.onDestroy();
        // Removes the pending handoff, so leaving the splash within four seconds does not start
        // the home activity afterwards.
        objHandler.removeCallbacksAndMessages(null);
        clearImageMemory();
    }
    private void clearImageMemory() {
        Log.d(TAG_NAME, "clearImageMemory()");
    }
    private void loadStations() {
        Log.d(TAG_NAME, "loadStations()");
        // Every later use of arrStations and objCurrentStation in this activity depends on this
        // call running first in onCreate.
        arrStations = Station.loadStations(this);

        SharedPreferences objSharedPreferences = this.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
        // The package's own station is found first, and its analytics id is saved even when a
        // restored station replaces it below.
        objCurrentStation = Station.getStationForPackage(this, arrStations);
        if (objCurrentStation != null) {
            SharedPreferences.Editor objEditor = objSharedPreferences.edit();
            objEditor.putString("com.daldedor.radioapp.analytics", objCurrentStation.strGoogleAnalyticsTrackingId);
            objEditor.apply();
        }
        // When startWithLastSelectedStation is true, the saved current_station id is looked up. If
        // no station matches, it falls back to the package station, which may itself be null.
        if (getResources().getBoolean(R.bool.startWithLastSelectedStation)) {
            objCurrentStation = Station.getStationByID(arrStations, objSharedPreferences.getString("com.daldedor.radioapp.current_station", ""));
            if (objCurrentStation != null) {
                Station objStation = Station.getStationByID(arrStations, objCurrentStation.strID);
                if (objStation == null) objCurrentStation = null;
            }
            if (objCurrentStation == null) {
                objCurrentStation = Station.getStationForPackage(this, arrStations);
            }
        }
    }
    private void setupSplash() {
        Log.d(TAG_NAME, "setupSplash()");
        try {
            Window window = getWindow();

            // The station's "background" colour, defaulting to the splash_background resource, is
            // applied to both the window and the splash view.
            int intColour = objCurrentStation.getColour("background", ContextCompat.getColor(this, R.color.splash_background));
            window.setBackgroundDrawable(new ColorDrawable(intColour));
            findViewById(R.id.splash).setBackgroundColor(intColour);
            // FLAG_LAYOUT_NO_LIMITS lets the splash draw under the system bars on KitKat and
            // later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
            SimpleDraweeView imgLogo = (SimpleDraweeView) findViewById(R.id.splashlogo);
            // Any exception here, including a null objCurrentStation, is dropped without logging
            // and leaves the splash as inflated.
            objCurrentStation.setSplashImage(this, imgLogo);
        } catch (Exception e) {
        }
    }
    private void trackSplashPage() {
        Log.d(TAG_NAME, "trackSplashPage()");
        try {
            // A Google Analytics screen view is sent only when Play services are available and the
            // station has a tracking id. A null station throws inside the try and is only logged.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                if (objCurrentStation.strGoogleAnalyticsTrackingId != null) {
                    GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                    analytics.setLocalDispatchPeriod(getResources().getInteger(R.integer.ga_dispatchPeriod));
                    Tracker objTracker = analytics.newTracker(objCurrentStation.strGoogleAnalyticsTrackingId);
                    objTracker.enableAdvertisingIdCollection(true);
                    objTracker.setScreenName("Splash");
                    objTracker.send(new HitBuilders.ScreenViewBuilder().build());
                }
            }
        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception starting Google Play Services on splash page");
            e.printStackTrace();
        }
        // The Firebase events are in their own try, so a Google Analytics failure above does not
        // stop them.
        try {
            objFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, null);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Splash");
            objFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception thrown raising Firebase Analytics event: " + e.toString());
            e.printStackTrace();
        }
    }
    /**
     * Static, and holding the activity only through a WeakReference, so the task does not keep the
     * activity alive. If the activity is gone, blnUpdated stays false.
     */
    private static class UpdateStationXMLCache extends AsyncTask<Void, Void, Void> {
        /**
         * Written on the background thread and read by the delayed runnable on the handler's
         * thread.
         */
        boolean blnUpdated;
        private final WeakReference<UKRDRadioApp> objParent;
        UpdateStationXMLCache(UKRDRadioApp parent) {
            this.objParent = new WeakReference<>(parent);
            blnUpdated = false;
        }
        protected Void doInBackground(Void... param) {
            UKRDRadioApp objUKRDRadioApp = objParent.get();
            if (objUKRDRadioApp != null) {
                // The result of the cache update becomes blnUpdated, which the handoff runnable
                // checks.
                blnUpdated = Station.updateStationXMLCacheFile(objUKRDRadioApp, true);
            }
            return null;
        }
    }
}
