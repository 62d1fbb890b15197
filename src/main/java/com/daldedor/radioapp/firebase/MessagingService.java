package com.daldedor.radioapp.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.daldedor.lib.ImageFunctions;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;
import com.daldedor.radioapp.UKRDRadioAppHome;
import com.daldedor.radioapp.notifications.Channel;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

/**
 * This service is responsible for processing push notification received from
 * Firebase and displaying them on the device.
 *
 * When new messages come in, the onMessageReceived method is made aware of
 * them, but it then needs to display a notification. See the
 * displayNotification method for information on how it does that; it
 * displays them in the system tray.
 *
 * The messages sent to the app from firebase need to be in a custom format,
 * specifically, they need to be in the "data" portion of the firebase message.
 * The elements used by this app are as follows:
 *
 * title (required): This will be the title of the message to be displayed in
 * the notification
 * description (required): This will be the description of the message to be
 * displayed in the notification
 * imageUrl: A URL to an relatively small image to be displayed in the
 * notification thumbnail
 * commonCategoryNamePkids: A journo-supplied category for the notification,
 * this will be used to control whether or not the user sees the notification
 * at all, based on their preferences.
 * breaking: If this is set to true and the user has enabled breaking news
 * notifications, the notification is delivered regardless of their category
 * preferences.
 * url: To be opened if user taps notification
 * play: If true, playback is started when the user taps the notification
 * posted: The time that the notification was sent, used by Google Analytics
 */
@SuppressWarnings({"unused", "deprecation"})
public class MessagingService extends FirebaseMessagingService {
    private static final String TAG_NAME = "firebase.MessagingService";

    /**
     * Override to ensure that the Fresco library is initiated, because if the
     * app isn't already running, then we need to set up Fresco.
     */
    @Override
    public void onCreate() {
        // Crashlytics is started before anything else so that a failure later in onCreate can
        // still be reported when the service runs without the app having been opened.
        Fabric.with(this, new Crashlytics());
        Log.d(TAG_NAME, "onCreate()");
        super.onCreate();

        // Fresco may only be initialised once per process, so this check avoids a second
        // initialisation when the app is already running.
        if (!Fresco.hasBeenInitialized()) {
            ImagePipelineConfig imagePipelineConfig = ImagePipelineConfig.newBuilder(this)
                    .setDownsampleEnabled(true)
                    .build();
            Fresco.initialize(this, imagePipelineConfig);
        }
    }

    /**
     * Called when a new token is generated for this device.
     *
     * @param pToken The refreshed token.
     */
    @Override
    public void onNewToken(String pToken) {
        super.onNewToken(pToken);
    }

    /**
     * This is called whenever a message is received - with the entire payload
     * as a parameter. It will call displayNotification to actually display the
     * notification.
     *
     * @param pMessage RemoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage pMessage) {
        Log.d(TAG_NAME, "onMessageReceived()");
        super.onMessageReceived(pMessage);

        try {
            Log.d(TAG_NAME, " From: " + pMessage.getFrom());
            Map<String, String> data = pMessage.getData();
            // A message that carries only a notification block and no data map is dropped here,
            // because every field used below comes from the data map.
            if (data == null || (data.size() == 0)) {
                Log.e(TAG_NAME, "No data found in message");
                return;
            }
            SharedPreferences objPrefs = getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);

            // Find the category, if there is one
            String strCategory;
            try {
                // The category is the segment between ".radio-cms." and the next dot in the
                // sender. For example, ".radio-cms.news.x" gives "news". A sender without that
                // pattern gives a null category.
                String regex = "\\.radio-cms\\.([^.]*)\\.";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(pMessage.getFrom());
                if (matcher.find()) {
                    strCategory = matcher.group(1);
                } else {
                    strCategory = null;
                }
            } catch (PatternSyntaxException ex) {
                strCategory = null;
            }

            /*
             * All notifications are prefixed by an icon, either the news icon if they've
             * gone through the news category, or the app default icon if they haven't.
             */
            int resSmallIcon = (strCategory != null && strCategory.equalsIgnoreCase("news")) ? R.drawable.button_news_30dp : R.drawable.notification_icon;

            // Every value in the data map is a string, so optBoolean below relies on the JSON
            // conversion of "true" and "false". An absent optional field reads as false or empty.
            final JSONObject objData = new JSONObject(data);

            /*
             * News notifications are categorised, and can be selectively blocked at
             * the user level.
             */
            if (strCategory != null && strCategory.equalsIgnoreCase("news")) {
                /*
                 * Notifications marked as breaking news override the user
                 * category preference if the user has enabled breaking news.
                 */
                boolean blnDeliver = objData.optBoolean("breaking") && objPrefs.getBoolean("com.daldedor.radioapp.notifications.news.breaking", false);
                if (!blnDeliver) {
                    // Has to mark at least one category allowed for this to be delivered.
                    String[] arrCategories = objData.getString("commonCategoryNamePkids").replace("[", "").replace("]", "").split(",");
                    for (String category : arrCategories)
                        if (objPrefs.getBoolean("com.daldedor.radioapp.notifications.news." + category, true))
                            blnDeliver = true;
                }
                if (!blnDeliver)
                    return;
            }

            // Notifications with a URL open the URL view when tapped.
            int intViewToShow = 0;
            if (!objData.optString("url").isEmpty())
                intViewToShow = UKRDRadioAppHome.VIEW_URL;

            /*
             * Notifications can have a thumbnail image, which is shown as the
             * large icon of the notification.
             */
            String strThumbnail = objData.optString("imageUrl", "");

            // These final copies exist because the anonymous subscriber can only capture
            // effectively final locals.
            final int intSmallIconResource = resSmallIcon;
            final int intViewToShowInThread = intViewToShow;

            // The thumbnail is requested at the system's large-icon size, so Fresco can downsample
            // it instead of decoding the full image.
            DataSource<CloseableReference<CloseableImage>> imageSource = ImageFunctions.getFrescoImageDataSource(
                    this,
                    strThumbnail,
                    0,
                    (int)getResources().getDimension(android.R.dimen.notification_large_icon_width),
                    (int)getResources().getDimension(android.R.dimen.notification_large_icon_height));
            if (imageSource != null) {
                // The notification is shown from this callback on the UI thread. If the image
                // fails to load, the notification is still shown, just without a large icon.
                imageSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onNewResultImpl(Bitmap bitmap) {
                        // We're fetching this bitmap async from the notification, so we don't own it and can't assume it's
                        // going to be alive when displayNotification is called. So we check the bitmap is still alive and if not, just pass null.
                        displayNotification(objData, intSmallIconResource, (bitmap.isRecycled() ? null : bitmap), intViewToShowInThread);
                    }
                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        displayNotification(objData, intSmallIconResource, null, intViewToShowInThread);
                    }
                }, UiThreadImmediateExecutorService.getInstance());
            } else {
                displayNotification(objData, resSmallIcon, null, intViewToShow);
            }

            // GA
            GoogleApiAvailability objAvailability = GoogleApiAvailability.getInstance();
            String strGa = objPrefs.getString("com.daldedor.radioapp.analytics", "");
            // Analytics only runs when Play Services is usable and an analytics ID has been
            // stored.
            if (objAvailability.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && !strGa.isEmpty()) {
                GoogleAnalytics objGa = GoogleAnalytics.getInstance(this);
                objGa.setLocalDispatchPeriod(getResources().getInteger(R.integer.ga_dispatchPeriod));
                Tracker objTracker = objGa.newTracker(strGa);
                objTracker.enableAdvertisingIdCollection(true);
                objTracker.send(new HitBuilders.EventBuilder().setCategory("Notification").setAction(pMessage.getFrom()).setLabel(objData.getString("title")).build());
                String posted = objData.optString("posted");
                if (posted != null && !posted.isEmpty()) {
                    // Integer.parseInt throws on a non-numeric "posted" value. The exception falls
                    // to the outer catch, which skips the delay event but not the notification,
                    // because the notification has already been dispatched.
                    int intPosted = Integer.parseInt(posted);
                    if (intPosted > 0) {
                        // The stored device-minus-server offset is removed first so the delay is
                        // measured in server seconds. For example, now=1,000,500 ms, delta=500 ms
                        // and posted=990 give (1,000,000 / 1000) - 990 = 10 seconds.
                        long intPostingDelay = (System.currentTimeMillis() - objPrefs.getLong("com.daldedor.exaget.time_delta_between_device_and_server", 0L)) / 1000 - intPosted;
                        Log.d(TAG_NAME, " => Delay: " + intPostingDelay);
                        objTracker.send(new HitBuilders.EventBuilder().setCategory("Notification").setAction("Delivery Delay").setValue(intPostingDelay).build());
                    }
                }
            }
        } catch (Exception e) {
            Log.exception(this, TAG_NAME, e, "Error handling notification message");
        }
    }

    /**
     * Builds and shows the notification. The intent attached to it controls
     * what the user sees when they tap the notification, via the view to show,
     * the URL (if any) and whether playback should start.
     *
     * @param objData A JSONObject representing the message payload
     * @param intSmallIconRes The resource to use for the small icon
     * @param objBitmap The bitmap to use for the large icon (can be null to ignore)
     * @param intViewToShow The view the user should see when they tap the notification
     */
    private void displayNotification(JSONObject objData, int intSmallIconRes, Bitmap objBitmap, int intViewToShow) {
        displayNotification(objData, intSmallIconRes, objBitmap, intViewToShow, intViewToShow);
    }

    // The view passed in for the current display and the view passed for on-load are always the
    // same value when called through the overload above.
    private void displayNotification(JSONObject objData, int intSmallIconRes, Bitmap objBitmap, int intViewToShow, int intViewToShowOnLoad) {
        try {
            /*
             * When the user taps the notification, the notification is able to launch the
             * application immediately into the specified view.
             */
            Intent intntNotification = new Intent(this, UKRDRadioAppHome.class);
            // CLEAR_TOP reuses an existing home activity instead of stacking a new one for each
            // tap.
            intntNotification.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intntNotification.putExtra(UKRDRadioAppHome.EXTRA_SHOW_VIEW_ON_LOAD, intViewToShowOnLoad);
            try {
                if (!objData.getString("url").isEmpty()) {
                    intntNotification.putExtra(UKRDRadioAppHome.EXTRA_SHOW_URL_ON_LOAD, objData.getString("url"));
                }
            } catch (Exception ignored) {}
            try {
                if (objData.getBoolean("play")) {
                    intntNotification.putExtra(UKRDRadioAppHome.EXTRA_FORCE_START_PLAYING, true);
                }
            } catch (Exception ignored) {}
            // Request code 0 combined with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, so the extras of the newest message replace those of older ones.
            PendingIntent objPendingIntent = PendingIntent.getActivity(this, 0, intntNotification, PendingIntent.FLAG_UPDATE_CURRENT);

            SharedPreferences objPrefs = getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);

            // The channel id is "news" or "news_N", where N is the stored version. For example, 2
            // gives "news_2", and the default of -1 gives "news".
            int intGlobalNotificationsVersion = objPrefs.getInt("com.daldedor.radioapp.notifications.news.channel_id", -1);

            NotificationCompat.Builder objNotificationBuilder = new NotificationCompat.Builder(this, Channel.NEWS + (intGlobalNotificationsVersion > -1 ? "_"+intGlobalNotificationsVersion : ""))
                    // Setting the small icon for the notification - displays in status bar.
                    .setSmallIcon(intSmallIconRes)
                    // Setting the title
                    .setContentTitle(objData.getString("title"))
                    // Setting the text
                    .setContentText(objData.getString("description"))
                    // So it goes away when pressed
                    .setAutoCancel(true)
                    // Setting the content intent
                    .setContentIntent(objPendingIntent);

            /*
             * Play a sound if the user allows notification sounds
             */
            File audioFile = new File(getFilesDir(), Station.NOTIFICATION_SOUND_FILENAME);
            Uri audioUri;
            // Notification channel sounds are handled outside the app
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && objPrefs.getBoolean("com.daldedor.radioapp.play_notification_sounds", true)) {
                if (audioFile.exists()) {
                    // The system UI process plays the sound, so it needs read access to this file
                    // in the app's private storage.
                    grantUriPermission("com.android.systemui", Uri.fromFile(audioFile), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    audioUri = Uri.fromFile(audioFile);
                } else if (getApplicationContext().getResources().getIdentifier("notification", "raw", getApplicationContext().getPackageName()) > 0) {
                    audioUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/notification");
                } else {
                    // Set the default notification sound
                    audioUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                objNotificationBuilder.setSound(audioUri);
            }

            if (objBitmap != null) {
                objNotificationBuilder.setLargeIcon(objBitmap);
            }

            NotificationManager objNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 means each new notification replaces the previous one instead of
            // adding to the tray.
            objNotificationManager.notify(0, objNotificationBuilder.build());
        } catch (Exception e) {
            Log.e(TAG_NAME,"Exception thrown creating message notification:"+e.toString());
            e.printStackTrace();
        }
    }
}
