/*
 * Runs the home screen. It takes the station list and the selection from the starting intent,
 * saved state or preferences, draws the chosen station, and drives playback in
 * UKRDRadioPlayerService through Messenger messages. The service is both started and bound; once
 * connected, the screen registers as a client, and IncomingHandler turns the player's replies into
 * the play button, status text, now-playing track, seek bar and warnings. Station buttons and menu
 * items load RSS or schedule lists through LoadListTask, open links, or show dialogs whose
 * callbacks land in the listener methods here. objCurrentStation and intCurrentTransmitter are the
 * shared selection, changed only in onCreate and setStationAndTransmitter.
 */
package com.daldedor.radioapp;

import android.Manifest;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.daldedor.lib.Amazon;
import com.daldedor.lib.ClassLoaderHelper;
import com.daldedor.lib.Log;
import com.daldedor.lib.SingleShotLocationProvider;
import com.daldedor.radioapp.dialog.LocationPermissionDialog;
import com.daldedor.radioapp.dialog.LoginDialog;
import com.daldedor.radioapp.dialog.SMSDialog;
import com.daldedor.radioapp.dialog.ShareDialog;
import com.daldedor.radioapp.dialog.StationsDialog;
import com.daldedor.radioapp.dialog.TransmitterDialog;
import com.daldedor.radioapp.dialog.TransmitterLocationDialog;
import com.daldedor.radioapp.dialog.UpdatingDialog;
import com.daldedor.radioapp.dialog.WarningDialog;
import com.daldedor.radioapp.notifications.Source;
import com.daldedor.radioapp.radiocms.UsersUser;
import com.daldedor.radioapp.rss.Item;
import com.daldedor.radioapp.station.Button;
import com.daldedor.radioapp.station.ButtonsAdapter;
import com.daldedor.radioapp.station.Feature;
import com.daldedor.radioapp.station.FeaturesAdapter;
import com.daldedor.radioapp.station.StationAndTransmitter;
import com.daldedor.radioapp.station.Transmitter;
import com.daldedor.radioapp.station.transmitter.NowPlaying;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;
import com.daldedor.radioapp.station.transmitter.NowPlayingItemAdapter;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The home screen: shows the current station, plays it through UKRDRadioPlayerService, and hosts the station's
 * buttons, lists, features and dialogs.
 */
public class UKRDRadioAppHome extends AppCompatActivity implements StationsDialog.StationDialogListener,
        TransmitterDialog.TransmitterDialogListener, TransmitterLocationDialog.TransmitterLocationDialogListener,
        UpdatingDialog.UpdatingDialogListener, ShareDialog.ShareDialogListener, SMSDialog.SMSDialogListener,
        LoginDialog.LoginDialogListener {
    private final static String TAG_NAME = "UKRDRadioAppHome";
    /**
     * handleIntent stores this flag, and it is used at the next chance to talk to the player, so a
     * screen opened before the bind completes still plays.
     */
    public final static String EXTRA_FORCE_START_PLAYING = "com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing";
    /**
     * Int extra naming a view to show on load; only VIEW_URL is acted on, and only together with a
     * non-empty EXTRA_SHOW_URL_ON_LOAD.
     */
    public final static String EXTRA_SHOW_VIEW_ON_LOAD = "com.daldedor.radioapp.UKRDRadioAppHome.showViewOnLoad";
    public final static String EXTRA_SHOW_URL_ON_LOAD = "com.daldedor.radioapp.UKRDRadioAppHome.showUrlOnLoad";
    public final static int VIEW_URL = 5;
    /**
     * Request codes checked in onRequestPermissionsResult; the SMS one is passed to
     * requestPermissions in onSMSDialogSend.
     */
    private final static int REQUEST_LOCATION_PERMISSION = 2;
    private final static int REQUEST_SMS_PERMISSION = 3;
    /**
     * Article count appended to a news RSS URL by onStationButton.
     */
    private final static int NEWS_ARTICLES = 20;
    private final static String FAVOURITES_FILENAME = "favourites.ser";
    /**
     * Set once the login dialog has been answered, so the question is not repeated unless the
     * station asks for it every time.
     */
    private final static String PREFERENCE_LOGIN_ANSWERED = "com.daldedor.radioapp.login_answered";

    /**
     * Which list fills objList; onListItem switches on it to decide what a tap does, and
     * LIST_FEATURES also switches the grid to four columns.
     */
    private final static int LIST_NONE = 0, LIST_RSS = 1, LIST_LISTEN_AGAIN = 2, LIST_SCHEDULE = 3, LIST_FAVOURITES = 4, LIST_FEATURES = 5;
    /**
     * Options menu item ids, matched in onOptionsItemSelected; feature items use their own group
     * instead.
     */
    private final static int MENU_STATIONS = 1, MENU_ALARMS = 2, MENU_SMS = 3, MENU_EMAIL = 4, MENU_PHONE = 5,
            MENU_SETTINGS = 6, MENU_INFO = 7, MENU_VOUCHERS = 8;

    /**
     * Now-playing items reported for any transmitter are stored on these station objects.
     */
    private ArrayList<Station> arrStations;
    /**
     * The station the package is built for, and the fallback when no other station is found.
     */
    private Station objStationForApp;
    /**
     * The station shown and played; it is kept as the instance from arrStations, because other
     * code compares stations by identity.
     */
    private Station objCurrentStation;
    /**
     * Index into objCurrentStation.arrTransmitters, saved per station through DbAdapter.
     */
    private int intCurrentTransmitter = 0;
    /**
     * Last known location, from the splash or from a single fix during the transmitter choice; it
     * is sent to the player and added to feature URLs that ask for it.
     */
    private Location objLocation;
    private boolean blnForceStartPlaying = false;
    private String strOnDemandIdToPlayOnLoad;
    private Source objNotificationsSource;

    /**
     * Null until the service connects and again after it disconnects; sendToPlayer drops messages
     * while it is null.
     */
    private Messenger objPlayerService;
    /**
     * Set as replyTo on every outgoing message, so the player can answer this screen.
     */
    private final Messenger objIncomingMessenger = new Messenger(new IncomingHandler(this));
    private boolean blnPlayerBound = false;
    /**
     * Mirrors the state the player last reported, not the last tap; the play/stop button uses it
     * to pick its message.
     */
    private boolean blnPlaying = false;
    /**
     * Set while a listen again item plays; it keeps live track updates off the screen and lets the
     * item be resent when the player asks for the station again.
     */
    private boolean blnPlayingRssItem = false;
    private Item objPlayingRssItem;
    private NowPlayingItem objNowPlayingItem;

    private ArrayList<NowPlayingItem> arrFavourites;
    private int intListShowing = LIST_NONE;
    /**
     * The list load in progress, or null; startLoad cancels the previous load before starting a
     * new one.
     */
    private LoadListTask objLoadListTask;
    private DbAdapter objDb;
    /**
     * Kept across rotation through the saved state, so the carousel is not fetched again.
     */
    private Adverts objAdverts;
    /**
     * Grows by one on each slide; showCarousel wraps it into range.
     */
    private int intCarouselSlide = 0;
    private final Handler objCarouselHandler = new Handler();
    /**
     * Number, prefix and text of an SMS that is waiting for the send permission.
     */
    private String[] arrPendingSMS;

    private TextView lblStatus, lblNowPlayingTitle, lblNowPlayingArtist;
    private android.widget.Button cmdPlayStop;
    private SeekBar objSeekBar;
    private GridView objButtonsGrid, objList;
    private SimpleDraweeView imgCarousel;

    private final ServiceConnection objPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName objName, IBinder objBinder) {
            Log.d(TAG_NAME, "onServiceConnected()");
            // Registration has to come after this assignment, because sendToPlayer does nothing
            // while objPlayerService is null; the player's answers then arrive in IncomingHandler.
            objPlayerService = new Messenger(objBinder);
            sendToPlayer(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_REGISTER_CLIENT));
        }

        @Override
        public void onServiceDisconnected(ComponentName objName) {
            // Messages sent from now on are dropped until the service connects again.
            objPlayerService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Crash reporting is set up first, so later failures in onCreate can be reported.
        Fabric.with(this, new Crashlytics());
        Log.d(TAG_NAME, "onCreate()");
        super.onCreate(savedInstanceState);
        // Fresco is initialized once per process, and it must be ready before the layout inflates
        // the SimpleDraweeViews; downsampling lets it decode images at the size they are shown.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setDownsampleEnabled(true).build());
        }
        setContentView(R.layout.home);
        lblStatus = (TextView) findViewById(R.id.homeStatus);
        lblNowPlayingTitle = (TextView) findViewById(R.id.homeNowPlayingTitle);
        lblNowPlayingArtist = (TextView) findViewById(R.id.homeNowPlayingArtist);
        cmdPlayStop = (android.widget.Button) findViewById(R.id.homePlayStop);
        objSeekBar = (SeekBar) findViewById(R.id.homeSeekBar);
        objButtonsGrid = (GridView) findViewById(R.id.homeButtons);
        objList = (GridView) findViewById(R.id.homeList);
        imgCarousel = (SimpleDraweeView) findViewById(R.id.homeCarousel);

        // The splash hands on the stations, the station chosen and what to do; the player's, alarm's and push
        // notifications open this screen with none of them.
        Bundle objExtras = getIntent().getExtras();
        String strCurrentStationID = null;
        if (objExtras != null) {
            // The stations are app classes, so the bundle needs a class loader that knows them
            // before the parcelables are read.
            objExtras.setClassLoader(ClassLoaderHelper.objClassLoader != null ? ClassLoaderHelper.objClassLoader : getClassLoader());
            arrStations = objExtras.getParcelableArrayList("stations");
            strCurrentStationID = objExtras.getString("currentStationID");
            objLocation = objExtras.getParcelable("location");
        }
        // When no list was handed over, for example when a notification opens the screen, the
        // stations are loaded here.
        if (arrStations == null || arrStations.isEmpty()) {
            arrStations = Station.loadStations(this);
        }
        objStationForApp = Station.getStationForPackage(this, arrStations);
        // After a rotation, the station the screen showed rather than the one it was opened on.
        if (savedInstanceState != null) strCurrentStationID = savedInstanceState.getString("currentStationID");
        // The last resort is the station saved in preferences; if no lookup finds a station, the
        // app's own station is used.
        if (strCurrentStationID == null) {
            strCurrentStationID = getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).getString("com.daldedor.radioapp.current_station", "");
        }
        objCurrentStation = Station.getStationByID(arrStations, strCurrentStationID);
        if (objCurrentStation == null) objCurrentStation = objStationForApp;
        // Restored before showStation, so loadCarousel shows these adverts instead of fetching
        // them again.
        if (savedInstanceState != null) {
            objAdverts = savedInstanceState.getParcelable("adverts");
        }
        // The database has to be open before the station's saved transmitter is read, and it stays
        // open until onDestroy.
        objDb = new DbAdapter(this);
        objDb.open();
        intCurrentTransmitter = objDb.getStationTransmitter(objCurrentStation);
        arrFavourites = loadFavourites();

        setupListeners();
        showStation();
        objNotificationsSource = Source.updateAndPopulate(this);

        // A plain start keeps the player running when this screen goes; the bind lets the two talk.
        startService(new Intent(this, UKRDRadioPlayerService.class));
        // The result is kept so that onDestroy unbinds only a binding that was actually made.
        blnPlayerBound = bindService(new Intent(this, UKRDRadioPlayerService.class), objPlayerConnection, Context.BIND_AUTO_CREATE);

        askForLoginIfRequired();
        // The choice is offered only while preferences hold no saved transmitter.
        if (objCurrentStation.blnAskForTransmitterChoice && !getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).contains("com.daldedor.radioapp.current_transmitter")) {
            showTransmitterChoice();
        }
        // Runs last, once the station is known; a force-play request it records waits for the
        // player to ask for the station.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent objIntent) {
        super.onNewIntent(objIntent);
        // Keeps getIntent returning the newest intent.
        setIntent(objIntent);
        // A link opened while this screen is up selects its station, as at a start.
        Station objLinkedStation = Station.getStationByID(arrStations, objIntent.getStringExtra("currentStationID"));
        if (objLinkedStation != null && objLinkedStation != objCurrentStation) {
            // The linked station gets its saved transmitter, so it is shown and sent to the player
            // before any play request below.
            setStationAndTransmitter(objLinkedStation, objDb.getStationTransmitter(objLinkedStation));
        }
        handleIntent(objIntent);
        // When the player is already connected, play is sent at once and the flag is cleared;
        // while unbound, the flag waits for the player's request in IncomingHandler.
        if (blnForceStartPlaying && objPlayerService != null) {
            blnForceStartPlaying = false;
            sendToPlayer(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_PLAY));
        }
    }

    private void handleIntent(Intent objIntent) {
        if (objIntent == null) return;
        // Overwritten by every intent, so an intent without the extra clears an earlier request
        // that was not yet used.
        blnForceStartPlaying = objIntent.getBooleanExtra(EXTRA_FORCE_START_PLAYING, false);
        String strUrl = objIntent.getStringExtra(EXTRA_SHOW_URL_ON_LOAD);
        if (objIntent.getIntExtra(EXTRA_SHOW_VIEW_ON_LOAD, 0) == VIEW_URL && strUrl != null && !strUrl.isEmpty()) {
            openUrl(strUrl);
        }
        // An on-demand link shows listen again, which plays the item once it has loaded.
        strOnDemandIdToPlayOnLoad = objIntent.getStringExtra("onDemandItemToPlayOnLoad");
        // If the station does not use RSS listen again, no list loads now; the id stays set until
        // a listen again list that holds it loads.
        if (strOnDemandIdToPlayOnLoad != null && objCurrentStation.blnListenAgainUseRss) {
            showListenAgain();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle objState) {
        // Both values are read back in onCreate: the adverts to skip a reload, and the station id
        // to return to the station that was shown rather than the one in the intent.
        objState.putParcelable("adverts", objAdverts);
        objState.putString("currentStationID", objCurrentStation.strID);
        super.onSaveInstanceState(objState);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG_NAME, "onDestroy()");
        // Pending slides are removed first, because each one reposts itself and touches the views.
        objCarouselHandler.removeCallbacksAndMessages(null);
        // A cancelled load never reaches onPostExecute.
        if (objLoadListTask != null) objLoadListTask.cancel(true);
        // The client unregisters before the unbind, while the messenger can still reach the
        // service.
        if (objPlayerService != null) {
            sendToPlayer(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_UNREGISTER_CLIENT));
        }
        if (blnPlayerBound) {
            unbindService(objPlayerConnection);
            blnPlayerBound = false;
        }
        objDb.close();
        super.onDestroy();
    }

    // <editor-fold defaultstate="collapsed" desc="Station">
    private void setupListeners() {
        cmdPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // blnPlaying changes with the player's reports, not here, so a second tap before a
                // report sends the same message again.
                sendToPlayer(Message.obtain(null, blnPlaying ? UKRDRadioPlayerService.MESSAGE_IN_STOP : UKRDRadioPlayerService.MESSAGE_IN_PLAY));
            }
        });
        findViewById(R.id.homeAddToFavourites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNowPlayingToFavourites();
            }
        });
        findViewById(R.id.homeNowPlayingTrack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share dialog opens only for a track whose title, artist and release are
                // known.
                if (showPlayOptions(objNowPlayingItem)) {
                    ShareDialog.newInstance(objCurrentStation, objNowPlayingItem, getPackageName()).show(getFragmentManager(), "share");
                }
            }
        });
        objSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar objBar, int intProgress, boolean blnFromUser) {}
            public void onStartTrackingTouch(SeekBar objBar) {}

            // Seeks once, when the thumb is released, with the bar's progress as arg1; the bar's
            // range is the duration the player sent.
            public void onStopTrackingTouch(SeekBar objBar) {
                sendToPlayer(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_SEEK, objBar.getProgress(), 0));
            }
        });
        objButtonsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> objParent, View objView, int intPosition, long intId) {
                // The grid position is used directly as an index into the current station's
                // arrButtons.
                onStationButton(objCurrentStation.arrButtons.get(intPosition));
            }
        });
        objList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> objParent, View objView, int intPosition, long intId) {
                // Both the item and its position are passed on, because the favourites list uses
                // the position to index arrFavourites.
                onListItem(objParent.getAdapter().getItem(intPosition), intPosition);
            }
        });
        imgCarousel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bounds check covers a tap before adverts have loaded, and an empty advert
                // list, which showCarousel leaves without wrapping the index.
                if (objAdverts != null && intCarouselSlide < objAdverts.arrCarouselAdverts.size()) {
                    String strLink = objAdverts.arrCarouselAdverts.get(intCarouselSlide).strLinkURL;
                    if (strLink != null && !strLink.isEmpty()) openUrl(strLink);
                }
            }
        });
    }

    /**
     * Shows the current station: its header or logo, name, colours, action bar, buttons and carousel.
     */
    private void showStation() {
        // Passing -1 for logo and title gives no logo, the station name as a title that shows only
        // if the station asks for it, and no up button.
        setupActionBar(this, objCurrentStation, -1, -1, false);
        findViewById(R.id.homeRoot).setBackgroundColor(objCurrentStation.getColour("app_background", ContextCompat.getColor(this, R.color.background)));
        SimpleDraweeView imgHeader = (SimpleDraweeView) findViewById(R.id.homeHeader);
        SimpleDraweeView imgLogo = (SimpleDraweeView) findViewById(R.id.homeLogo);
        // A header image, when the station has one, takes the logo's place; only one of the two is
        // visible.
        boolean blnHeader = objCurrentStation.strHeaderUrl != null && !objCurrentStation.strHeaderUrl.isEmpty();
        imgHeader.setVisibility(blnHeader ? View.VISIBLE : View.GONE);
        imgLogo.setVisibility(blnHeader ? View.GONE : View.VISIBLE);
        if (blnHeader) {
            objCurrentStation.setHeaderImage(this, imgHeader);
        } else {
            objCurrentStation.setIconImage(this, imgLogo);
        }
        TextView lblName = (TextView) findViewById(R.id.homeStationName);
        lblName.setText(objCurrentStation.strName);
        lblName.setTextColor(objCurrentStation.getColour("primary", ContextCompat.getColor(this, R.color.text)));
        objButtonsGrid.setBackgroundColor(objCurrentStation.getColour("background", ContextCompat.getColor(this, R.color.background)));
        // Clears the button highlight left over from the previous station.
        for (Button objButton : objCurrentStation.arrButtons) objButton.blnSelected = false;
        objButtonsGrid.setAdapter(new ButtonsAdapter(this, objCurrentStation));
        // Clears the previous station's track and list; the player's next now-playing message
        // fills the track again.
        showNowPlaying(null);
        showList(LIST_NONE, null);
        // The menu depends on the station's alarm, contact details and features, so it is rebuilt.
        invalidateOptionsMenu();
        loadCarousel();
    }

    /**
     * Selects a station and transmitter: kept for the alarms and the next start, and sent to the player.
     */
    private void setStationAndTransmitter(Station objStation, int intTransmitter) {
        // Uses the listed instance, so that subscribeToOtherTransmitters and LoadCarouselTask,
        // which compare stations by identity, see the same object.
        Station objListed = Station.getStationByID(arrStations, objStation.strID);
        // A station missing from the list also counts as new. For example, picking another
        // transmitter of the station already shown leaves this false, so only the database and the
        // player hear of the change.
        boolean blnNewStation = objListed != objCurrentStation;
        objCurrentStation = objListed != null ? objListed : objStation;
        intCurrentTransmitter = intTransmitter;
        // Saved even when unchanged; onCreate and onNewIntent read it back per station.
        objDb.setStationTransmitter(objCurrentStation.strID, intTransmitter);
        if (blnNewStation) {
            // The old adverts are dropped before showStation, otherwise loadCarousel would show
            // them again.
            objAdverts = null;
            showStation();
        }
        // The play flag is left clear; the player is only told about the new selection.
        sendCurrentStationAndTransmitter(false);
    }

    /**
     * The station this app is built for, whichever station is selected; safe to call off the main thread.
     */
    public Station getStationForApp() {
        return objStationForApp;
    }

    /**
     * Sets up the action bar of a screen in the station's colours: its logo (or none for -1), its title (the station
     * name for -1, shown when the station asks for it) and the up button.
     */
    public static void setupActionBar(AppCompatActivity objActivity, Station objStation, int intLogoResId, int intTitleResId, boolean blnShowHomeAsUp) {
        // Returns quietly when the screen has no support action bar or no station is given.
        ActionBar objActionBar = objActivity.getSupportActionBar();
        if (objActionBar == null || objStation == null) return;
        objActionBar.setBackgroundDrawable(new ColorDrawable(objStation.getColour("primary")));
        // For example, the home screen's (-1, -1, false) gives the station name as title, shown
        // only when blnShowStationNameOnActionBar is set, with the logo, home icon and up button
        // all off.
        objActionBar.setTitle(intTitleResId == -1 ? objStation.strName : objActivity.getString(intTitleResId));
        objActionBar.setDisplayShowTitleEnabled(intTitleResId != -1 || objStation.blnShowStationNameOnActionBar);
        if (intLogoResId != -1) objActionBar.setLogo(intLogoResId);
        // The logo and the home icon are turned on together, and only when a logo resource is
        // given.
        objActionBar.setDisplayUseLogoEnabled(intLogoResId != -1);
        objActionBar.setDisplayShowHomeEnabled(intLogoResId != -1);
        objActionBar.setDisplayHomeAsUpEnabled(blnShowHomeAsUp);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Player">
    private void sendToPlayer(Message objMsg) {
        // Before the bind completes, or after the service goes away, the message is dropped
        // without an error.
        if (objPlayerService == null) return;
        try {
            // Every message carries the reply messenger, so any request can be answered.
            objMsg.replyTo = objIncomingMessenger;
            objPlayerService.send(objMsg);
        } catch (Exception e) {
            // A failed send is logged and not retried.
            Log.exception(this, TAG_NAME, e, "Exception sending message " + objMsg.what + " to the player");
        }
    }

    /**
     * Gives the player the station and transmitter, and whether to play them.
     */
    private void sendCurrentStationAndTransmitter(boolean blnPlay) {
        // arg1 holds the transmitter index, arg2 holds 1 to play or 0 not to, and obj holds the
        // location, which may be null; the station travels in the data bundle.
        Message objMsg = Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_CURRENT_STATION_AND_TRANSMITTER, intCurrentTransmitter, blnPlay ? 1 : 0, objLocation);
        objMsg.getData().putParcelable("currentStation", objCurrentStation);
        sendToPlayer(objMsg);
    }

    private void showStatus(int intText) {
        lblStatus.setText(intText);
    }

    private void showPlaying(boolean blnNowPlaying) {
        // This is the only place blnPlaying changes, so the button label and the flag stay in
        // step.
        blnPlaying = blnNowPlaying;
        cmdPlayStop.setText(blnPlaying ? R.string.stop : R.string.play);
    }

    private void showNowPlaying(NowPlayingItem objItem) {
        objNowPlayingItem = objItem;
        // Title and artist appear only when the title is non-empty; a null item blanks both.
        boolean blnKnown = objItem != null && objItem.objTrack.strTitle != null && !objItem.objTrack.strTitle.isEmpty();
        lblNowPlayingTitle.setText(blnKnown ? objItem.objTrack.strTitle : "");
        lblNowPlayingArtist.setText(blnKnown ? objItem.objTrack.objArtist.strName : "");
        // The favourites button uses the same test as addNowPlayingToFavourites, so it shows only
        // when a tap can succeed.
        findViewById(R.id.homeAddToFavourites).setVisibility(canAddToFavourites(objItem) ? View.VISIBLE : View.GONE);
    }

    /**
     * The player's errors stop it: shows it stopped, with the warning.
     */
    private void showWarning(int intMessage) {
        showPlaying(false);
        WarningDialog.newInstance(getString(R.string.home_error_title), getString(intMessage)).show(getFragmentManager(), "warning");
    }

    /**
     * Back to live after a listen again item: the player is reset, then given the station and transmitter again.
     */
    private void returnToLive() {
        blnPlayingRssItem = false;
        // Live playback hides the seek bar; a later duration message can show it again.
        objSeekBar.setVisibility(View.GONE);
        sendToPlayer(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_RESET));
        sendCurrentStationAndTransmitter(false);
    }

    private void playRssItem(Item objItem) {
        // With this preference on, the item's link goes to an outside audio app and nothing here
        // changes: nothing is sent to the player, and live track updates keep showing.
        if (getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).getBoolean("com.daldedor.radioapp.listenagain.useexternalapp", false)) {
            Intent objIntent = new Intent(Intent.ACTION_VIEW);
            // The feed's audio type is used when it is given, otherwise any audio type.
            objIntent.setDataAndType(Uri.parse(objItem.strLink), objItem.strAudioType != null ? objItem.strAudioType : "audio/*");
            startActivity(objIntent);
            return;
        }
        // The flag and the item are set before sending, so if the player is not bound yet, the
        // handler resends the item once the player asks for the station.
        blnPlayingRssItem = true;
        objPlayingRssItem = objItem;
        Message objMsg = Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_PLAY_RSS_ITEM);
        objMsg.getData().putParcelable("currentStation", objCurrentStation);
        objMsg.getData().putParcelable("rssAudioItem", objItem);
        sendToPlayer(objMsg);
    }

    /**
     * Subscribes to the other socket server feeds, so the stations list can show what their transmitters play.
     */
    private void subscribeToOtherTransmitters() {
        // Walks every transmitter of every station, sending one subscribe message per matching
        // feed.
        for (Station objStation : arrStations) {
            for (int intTransmitter = 0; intTransmitter < objStation.arrTransmitters.size(); intTransmitter++) {
                Transmitter objTransmitter = objStation.arrTransmitters.get(intTransmitter);
                // Only socket server feeds are subscribed; the selected transmitter is skipped,
                // because its track arrives through the now-playing messages.
                if (objTransmitter.objNowPlaying != null && NowPlaying.TYPE_SOCKETSERVER.equalsIgnoreCase(objTransmitter.objNowPlaying.strType)
                        && (objStation != objCurrentStation || intTransmitter != intCurrentTransmitter)) {
                    Message objMsg = Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_SOCKET_SERVER_SUBSCRIBE);
                    objMsg.getData().putString("socketServerSubscriptionCommand", objTransmitter.objNowPlaying.strSocketServerFeedName);
                    sendToPlayer(objMsg);
                }
            }
        }
    }

    private void onSubscriptionUpdate(String strJson) {
        try {
            // Each update is one JSON object, and its feed field decides which transmitters it
            // belongs to.
            JSONObject objJson = new JSONObject(strJson);
            String strFeed = objJson.optString("feed");
            for (Station objStation : arrStations) {
                for (Transmitter objTransmitter : objStation.arrTransmitters) {
                    // Feed names match without regard to case, and each transmitter sharing the
                    // feed gets its own NowPlayingItem built from the same JSON.
                    if (objTransmitter.objNowPlaying != null && strFeed.equalsIgnoreCase(objTransmitter.objNowPlaying.strSocketServerFeedName)) {
                        objTransmitter.objNowPlayingItem = new NowPlayingItem(objJson, NowPlaying.TYPE_SOCKETSERVER);
                    }
                }
            }
        } catch (Exception e) {
            // A malformed update is logged and skipped; items already set before the failure stay
            // set.
            Log.e(TAG_NAME, "Exception reading subscription update: " + e.toString());
        }
    }

    /**
     * Static, with a weak reference, so the messenger the player holds as replyTo does not keep a
     * finished screen alive; messages after destruction are dropped.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<UKRDRadioAppHome> objParent;

        IncomingHandler(UKRDRadioAppHome objHome) {
            objParent = new WeakReference<>(objHome);
        }

        @Override
        public void handleMessage(Message objMsg) {
            UKRDRadioAppHome objHome = objParent.get();
            if (objHome == null || objHome.isDestroyed()) return;
            Log.d(TAG_NAME, "Message from player: " + objMsg.what);
            switch (objMsg.what) {
                case UKRDRadioPlayerService.MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER:
                    // Plays when the app was asked to, or when the player asks again while reconnecting what was playing.
                    objHome.sendCurrentStationAndTransmitter(objHome.blnForceStartPlaying || objHome.blnPlaying);
                    // Cleared once used, so a later request from the player does not force play
                    // again.
                    objHome.blnForceStartPlaying = false;
                    // The player drops an item sent before it had its station, so the item goes again.
                    if (objHome.blnPlayingRssItem) objHome.playRssItem(objHome.objPlayingRssItem);
                    break;
                case UKRDRadioPlayerService.MESSAGE_OUT_CLIENT_REGISTERED:
                    // The player keeps the station it was last given: one on another station goes over to this one,
                    // playing on if it was playing.
                    String strPlayerStationID = objHome.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).getString("com.daldedor.radioapp.current_station", "");
                    if (!strPlayerStationID.isEmpty() && !strPlayerStationID.equalsIgnoreCase(objHome.objCurrentStation.strID)) {
                        objHome.sendCurrentStationAndTransmitter(false);
                    }
                    // Asks for the current track, so the screen can show it before the next
                    // change.
                    objHome.sendToPlayer(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_REQUEST_NOW_PLAYING));
                    break;
                case UKRDRadioPlayerService.MESSAGE_OUT_PLAYER_READY:
                    objHome.showStatus(R.string.player_service_ready);
                    break;
                case UKRDRadioPlayerService.MESSAGE_OUT_PLAYING:
                    objHome.showPlaying(true);
                    // An arg2 of 1 shows the high quality status; any other value shows low
                    // quality.
                    objHome.showStatus(objMsg.arg2 == 1 ? R.string.stream_using_high_quality : R.string.stream_using_low_quality);
                    break;
                case UKRDRadioPlayerService.MESSAGE_OUT_STOPPED:
                case UKRDRadioPlayerService.MESSAGE_OUT_WAS_TOLD_TO_STOP:
                    objHome.showPlaying(false);
                    objHome.showStatus(R.string.home_status_stopped);
                    break;
                case UKRDRadioPlayerService.MESSAGE_OUT_RECONNECTING:
                    objHome.showStatus(R.string.player_connecting);
                    break;
                case UKRDRadioPlayerService.MESSAGE_OUT_HIGH_QUALITY:
                    objHome.showStatus(R.string.stream_using_high_quality);
                    break;
                case UKRDRadioPlayerService.MESSAGE_OUT_LOW_QUALITY:
                    objHome.showStatus(R.string.stream_using_low_quality);
                    break;
                // The three errors go through showWarning, which also marks the player as stopped.
                case UKRDRadioPlayerService.MESSAGE_OUT_ERROR_NO_CONNECTION:
                    objHome.showWarning(R.string.home_error_no_connection);
                    break;
                case UKRDRadioPlayerService.MESSAGE_OUT_ERROR_UNABLE_TO_PLAY:
                    objHome.showWarning(R.string.home_error_unable_to_play);
                    break;
                case UKRDRadioPlayerService.MESSAGE_OUT_ERROR_NO_AUDIO_STREAM_URLS:
                    objHome.showWarning(R.string.home_error_no_audio_stream_urls);
                    break;
                case UKRDRadioPlayerService.MESSAGE_OUT_EXIT:
                    objHome.finish();
                    break;
                case UKRDRadioPlayerService.MESSAGE_OUT_CLOSED_LISTEN_AGAIN_PLAYER:
                case UKRDRadioPlayerService.MESSAGE_OUT_CLOSED_LISTEN_AGAIN_PLAYER_WHILST_CLIENT_UNREGISTERED:
                    // Either way the listen again state is cleared here.
                    objHome.returnToLive();
                    break;
                case UKRDRadioPlayerService.MESSAGE_OUT_MEDIA_INFO_DURATION:
                    // A duration of zero or less hides the bar, and the clamp keeps the max from
                    // going negative. For example, arg1 -1 gives max 0 and a hidden bar, while
                    // arg1 180000 gives max 180000 and shows it.
                    objHome.objSeekBar.setMax(Math.max(objMsg.arg1, 0));
                    objHome.objSeekBar.setVisibility(objMsg.arg1 > 0 ? View.VISIBLE : View.GONE);
                    break;
                case UKRDRadioPlayerService.MESSAGE_OUT_MEDIA_POSITION:
                    // Progress arrives on the same scale as the duration, and the seek listener
                    // sends that scale back.
                    objHome.objSeekBar.setProgress(objMsg.arg1);
                    break;
                case UKRDRadioNowPlayingService.MESSAGE_OUT_NOWPLAYING_CHANGED: {
                    // The bundle needs NowPlayingItem's class loader to read the parcelable.
                    objMsg.getData().setClassLoader(NowPlayingItem.class.getClassLoader());
                    NowPlayingItem objItem = objMsg.getData().getParcelable("currentNowPlayingItem");
                    // The item is stored on the current transmitter even while a listen again item
                    // plays, but it is shown only when none is playing; the index check guards
                    // against an index past the list.
                    if (objHome.intCurrentTransmitter < objHome.objCurrentStation.arrTransmitters.size()) {
                        objHome.objCurrentStation.arrTransmitters.get(objHome.intCurrentTransmitter).objNowPlayingItem = objItem;
                    }
                    if (!objHome.blnPlayingRssItem) objHome.showNowPlaying(objItem);
                    break;
                }
                case UKRDRadioNowPlayingService.MESSAGE_OUT_SOCKET_SERVER_CONNECTED:
                    // Subscriptions are sent each time the player reports the socket server as
                    // connected.
                    objHome.subscribeToOtherTransmitters();
                    break;
                case UKRDRadioNowPlayingService.MESSAGE_OUT_SUBSCRIPTION_UPDATE:
                    objHome.onSubscriptionUpdate(objMsg.getData().getString("socketServerSubscriptionUpdate"));
                    break;
            }
        }
    }

    /**
     * The play options (and the track details) can only be shown when the track's title, artist and release are known.
     */
    public static boolean showPlayOptions(NowPlayingItem objNowPlayingItem) {
        // Each link of the chain is checked for null in order; an empty title passes here, but
        // canAddToFavourites rejects it.
        return objNowPlayingItem != null && objNowPlayingItem.objTrack != null && objNowPlayingItem.objTrack.strTitle != null
                && objNowPlayingItem.objTrack.objArtist != null && objNowPlayingItem.objTrack.objArtist.strName != null
                && objNowPlayingItem.objTrack.objRelease != null && objNowPlayingItem.objTrack.objRelease.strTitle != null;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Buttons, lists and features">
    private void onStationButton(Button objButton) {
        // Exactly one button ends up selected: the one tapped.
        for (Button objOther : objCurrentStation.arrButtons) objOther.blnSelected = objOther == objButton;
        ((ButtonsAdapter) objButtonsGrid.getAdapter()).notifyDataSetChanged();
        // A button with its own RSS URL lists that feed, whatever its id.
        if (objButton.strRss != null && !objButton.strRss.isEmpty()) {
            loadRss(objButton.strRss, LIST_RSS, 0);
            return;
        }
        // A null id is read as empty and falls to the default case, which opens the button's URL;
        // openUrl ignores a missing one.
        switch (objButton.strId == null ? "" : objButton.strId) {
            case Button.LISTEN:
                showList(LIST_NONE, null);
                break;
            case Button.NEWS:
                if (objCurrentStation.blnNewsUseRss) {
                    // Example: a news URL ending in ?s=1, with articles param n, becomes
                    // ?s=1&n=20; a URL without a query gets ?n=20.
                    loadRss(objCurrentStation.strNewsRssUrl + (objCurrentStation.strNewsRssUrl.contains("?") ? "&" : "?")
                            + objCurrentStation.strNewsRssUrlArticlesParam + "=" + NEWS_ARTICLES, LIST_RSS, 0);
                } else {
                    // Here and in the cases below, the button's own URL wins over the station's
                    // default page.
                    openUrl(objButton.strUrl != null ? objButton.strUrl : objCurrentStation.strNewsUrl);
                }
                break;
            case Button.ON_DEMAND:
                if (objCurrentStation.blnListenAgainUseRss) {
                    showListenAgain();
                } else {
                    openUrl(objButton.strUrl != null ? objButton.strUrl : objCurrentStation.strListenAgainUrl);
                }
                break;
            case Button.FAVOURITES:
                showList(LIST_FAVOURITES, new NowPlayingItemAdapter(this, arrFavourites, arrStations));
                break;
            case Button.SCHEDULE:
                // The schedule is listed in the app only when an EPG feed URL is set; otherwise
                // its web page opens.
                if (objCurrentStation.strEPGURL != null && !objCurrentStation.strEPGURL.isEmpty()) {
                    showSchedule();
                } else {
                    openUrl(objButton.strUrl != null ? objButton.strUrl : objCurrentStation.strEPGWebpageURL);
                }
                break;
            case Button.STATIONS:
                showStations();
                break;
            case Button.FEATURES:
                showList(LIST_FEATURES, new FeaturesAdapter(this, objCurrentStation));
                break;
            default:
                openUrl(objButton.strUrl);
        }
    }

    private void showListenAgain() {
        // Listen again items are grouped by show as the feed is processed.
        loadRss(objCurrentStation.strListenAgainRssUrl, LIST_LISTEN_AGAIN, com.daldedor.radioapp.rss.Feed.POST_PROCESS_LISTEN_AGAIN_GROUP_SHOWS);
    }

    private void showSchedule() {
        // The schedule covers the day of the current date.
        com.daldedor.radioapp.epg.Feed objFeed = new com.daldedor.radioapp.epg.Feed(objCurrentStation.strEPGURL, new Date());
        startLoad(new LoadListTask(this, null, objFeed, LIST_SCHEDULE));
    }

    private void loadRss(String strUrl, int intList, int intPostProcess) {
        com.daldedor.radioapp.rss.Feed objFeed = new com.daldedor.radioapp.rss.Feed(strUrl);
        // Plain lists pass 0 here.
        objFeed.intPostProcessAction = intPostProcess;
        startLoad(new LoadListTask(this, objFeed, null, intList));
    }

    private void startLoad(LoadListTask objTask) {
        // Only the newest load fills the list: the previous task is cancelled, so its
        // onPostExecute does not run.
        if (objLoadListTask != null) objLoadListTask.cancel(true);
        objLoadListTask = objTask;
        // The task dismisses this dialog when it finishes or is cancelled, and cancelling the
        // dialog cancels the load.
        new UpdatingDialog().show(getFragmentManager(), "updating");
        objTask.execute();
    }

    @Override
    public void onUpdatingDialogCancelled() {
        // Clearing the field as well stops startLoad and onDestroy from cancelling the same task
        // again.
        if (objLoadListTask != null) {
            objLoadListTask.cancel(true);
            objLoadListTask = null;
        }
    }

    private void dismissDialog(String strTag) {
        Fragment objFragment = getFragmentManager().findFragmentByTag(strTag);
        // Dismissing with state loss allowed lets a task that finishes after the state was saved
        // close the dialog without an exception.
        if (objFragment instanceof DialogFragment) ((DialogFragment) objFragment).dismissAllowingStateLoss();
    }

    /**
     * Updates a feed off the main thread, falling back to what the database holds, and lists it.
     */
    private static class LoadListTask extends AsyncTask<Void, Void, Void> {
        /**
         * The screen is held weakly and the application context is used for the background work,
         * so a load does not keep a closed screen alive.
         */
        private final WeakReference<UKRDRadioAppHome> objParent;
        private final Context objContext;
        /**
         * The callers here set exactly one of the two feeds, and the RSS one is checked first
         * everywhere.
         */
        private final com.daldedor.radioapp.rss.Feed objRssFeed;
        private final com.daldedor.radioapp.epg.Feed objEPGFeed;
        private final int intList;

        LoadListTask(UKRDRadioAppHome objHome, com.daldedor.radioapp.rss.Feed objRssFeed, com.daldedor.radioapp.epg.Feed objEPGFeed, int intList) {
            objParent = new WeakReference<>(objHome);
            objContext = objHome.getApplicationContext();
            this.objRssFeed = objRssFeed;
            this.objEPGFeed = objEPGFeed;
            this.intList = intList;
        }

        @Override
        protected Void doInBackground(Void... arrParams) {
            if (objRssFeed != null) {
                objRssFeed.update(objContext);
                if (objRssFeed.arrItems.isEmpty()) objRssFeed.loadFromDatabase(objContext);
            } else {
                objEPGFeed.update();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread after a cancel, and only closes the updating dialog.
            UKRDRadioAppHome objHome = objParent.get();
            if (objHome != null) objHome.dismissDialog("updating");
        }

        @Override
        protected void onPostExecute(Void objResult) {
            UKRDRadioAppHome objHome = objParent.get();
            if (objHome == null || objHome.isDestroyed()) return;
            objHome.dismissDialog("updating");
            // A task that reaches this point is the current one, since any replaced task was
            // cancelled first.
            objHome.objLoadListTask = null;
            if (objRssFeed != null) {
                objHome.showList(intList, new com.daldedor.radioapp.rss.Adapter(objHome, objRssFeed));
                // A listen again list may hold the item that an on-demand link asked to play.
                if (intList == LIST_LISTEN_AGAIN) objHome.playOnDemandItemIfRequested(objRssFeed);
            } else {
                // The loaded day replaces the station's stored schedule, leaving a single entry.
                objHome.objCurrentStation.arrSchedulePerDay.clear();
                objHome.objCurrentStation.arrSchedulePerDay.add(objEPGFeed);
                objHome.showList(intList, new com.daldedor.radioapp.epg.Adapter(objHome, objEPGFeed, objHome.objDb));
            }
        }
    }

    private void playOnDemandItemIfRequested(com.daldedor.radioapp.rss.Feed objFeed) {
        if (strOnDemandIdToPlayOnLoad == null) return;
        for (Item objItem : objFeed.arrItems) {
            // GUIDs match without regard to case; the id is cleared before playing so a reload
            // does not play it twice, and it stays set when no item matches.
            if (strOnDemandIdToPlayOnLoad.equalsIgnoreCase(objItem.strGUID)) {
                strOnDemandIdToPlayOnLoad = null;
                playRssItem(objItem);
                return;
            }
        }
    }

    private void showList(int intList, android.widget.ListAdapter objAdapter) {
        intListShowing = intList;
        // Features show as a four-column grid and every other list as one column; a null adapter
        // hides the list.
        objList.setNumColumns(intList == LIST_FEATURES ? 4 : 1);
        objList.setAdapter(objAdapter);
        objList.setVisibility(objAdapter == null ? View.GONE : View.VISIBLE);
    }

    private void onListItem(Object objItem, int intPosition) {
        // Each case casts the item according to the list type set by showList, so intListShowing
        // must match the adapter on screen.
        switch (intListShowing) {
            case LIST_RSS:
                openUrl(((Item) objItem).strLink);
                break;
            case LIST_LISTEN_AGAIN:
                playRssItem((Item) objItem);
                break;
            case LIST_SCHEDULE:
                com.daldedor.radioapp.epg.Programme objProgramme = (com.daldedor.radioapp.epg.Programme) objItem;
                // A null item reloads the schedule; a programme with no link does nothing.
                if (objProgramme == null) {
                    showSchedule();
                } else if (objProgramme.strLink != null && !objProgramme.strLink.isEmpty()) {
                    openUrl(objProgramme.strLink);
                }
                break;
            case LIST_FAVOURITES:
                // Favourites are found by position, and the position goes to the dialog so removal
                // can find the item again.
                ShareDialog.newInstanceForFavourite(objCurrentStation, arrFavourites.get(intPosition), getPackageName(), intPosition).show(getFragmentManager(), "share");
                break;
            case LIST_FEATURES:
                openFeature((Feature) objItem);
                break;
        }
    }

    private void openFeature(Feature objFeature) {
        // Types match without regard to case; a feature of any other type opens its URL.
        if (Feature.TYPE_RSS_FEED.equalsIgnoreCase(objFeature.strType)) {
            loadRss(objFeature.strRss, LIST_RSS, 0);
        } else if (Feature.TYPE_VIDEO_URL.equalsIgnoreCase(objFeature.strType)) {
            Intent objIntent = new Intent(Intent.ACTION_VIEW);
            objIntent.setDataAndType(Uri.parse(objFeature.strUrl), "video/*");
            startActivity(objIntent);
        } else if (objFeature.blnAddLocationToUrl && objLocation != null) {
            openUrl(objFeature.strUrl + (objFeature.strUrl.contains("?") ? "&" : "?") + "lat=" + objLocation.getLatitude() + "&lng=" + objLocation.getLongitude());
        } else {
            openUrl(objFeature.strUrl);
        }
    }

    private void openUrl(String strUrl) {
        // Null and empty URLs are ignored, which callers passing optional links rely on.
        if (strUrl == null || strUrl.isEmpty()) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
        } catch (Exception e) {
            // A link that no app can open is logged instead of stopping the screen.
            Log.e(TAG_NAME, "Exception opening " + strUrl + ": " + e.toString());
        }
    }

    /**
     * Returns the listen again item id from an on-demand link, e.g. https://www.acmeradio.example/ondemand/1234,
     * or null when the link is not an on-demand one.
     */
    public static String getOnDemandIdFromUrl(String strUrl) {
        if (strUrl == null) return null;
        Matcher objMatcher = Pattern.compile("^https?://[^/]+/ondemand/([^/?#]+)", Pattern.CASE_INSENSITIVE).matcher(strUrl);
        return objMatcher.find() ? objMatcher.group(1) : null;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Carousel">
    private void loadCarousel() {
        // Stops the previous slide timer before anything else.
        objCarouselHandler.removeCallbacksAndMessages(null);
        imgCarousel.setVisibility(View.GONE);
        // Adverts already held, whether restored or for the same station, are shown without a
        // fetch.
        if (objAdverts != null) {
            showCarousel();
        } else if (!objCurrentStation.arrCarousels.isEmpty()) {
            // A station without carousels leaves the carousel hidden.
            new LoadCarouselTask(this, objCurrentStation).execute();
        }
    }

    private static class LoadCarouselTask extends AsyncTask<Void, Void, Adverts> {
        private final WeakReference<UKRDRadioAppHome> objParent;
        private final Station objStation;

        LoadCarouselTask(UKRDRadioAppHome objHome, Station objStation) {
            objParent = new WeakReference<>(objHome);
            this.objStation = objStation;
        }

        @Override
        protected Adverts doInBackground(Void... arrParams) {
            // The adverts are built off the main thread.
            return new Adverts(objStation);
        }

        @Override
        protected void onPostExecute(Adverts objResult) {
            UKRDRadioAppHome objHome = objParent.get();
            // A result for a closed screen, or for a station no longer shown, is thrown away.
            if (objHome == null || objHome.isDestroyed() || objHome.objCurrentStation != objStation) return;
            objHome.objAdverts = objResult;
            objHome.showCarousel();
        }
    }

    private void showCarousel() {
        // An empty list leaves the carousel hidden and starts no timer.
        if (objAdverts.arrCarouselAdverts.isEmpty()) return;
        // Wraps the index: with 3 adverts, a slide count of 4 shows advert 1.
        intCarouselSlide = intCarouselSlide % objAdverts.arrCarouselAdverts.size();
        imgCarousel.setVisibility(View.VISIBLE);
        imgCarousel.setImageURI(objAdverts.arrCarouselAdverts.get(intCarouselSlide).strImageURL);
        // Each slide schedules the next one after 5000 ms, forming a chain that loadCarousel and
        // onDestroy stop.
        objCarouselHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                intCarouselSlide++;
                showCarousel();
            }
        }, 5000);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Menu">
    @Override
    public boolean onCreateOptionsMenu(Menu objMenu) {
        // Built from the current station, which is why showStation invalidates the menu; the third
        // argument sets the item order.
        objMenu.add(Menu.NONE, MENU_STATIONS, 1, R.string.menu_stations);
        if (objCurrentStation.blnHasAlarm) objMenu.add(Menu.NONE, MENU_ALARMS, 2, R.string.menu_alarms);
        if (objCurrentStation.strSMS != null && !objCurrentStation.strSMS.isEmpty()) objMenu.add(Menu.NONE, MENU_SMS, 3, R.string.menu_sms);
        if (objCurrentStation.strEmail != null && !objCurrentStation.strEmail.isEmpty()) objMenu.add(Menu.NONE, MENU_EMAIL, 4, R.string.menu_email);
        if (objCurrentStation.strPhone != null && !objCurrentStation.strPhone.isEmpty()) objMenu.add(Menu.NONE, MENU_PHONE, 5, R.string.menu_phone);
        objMenu.add(Menu.NONE, MENU_SETTINGS, 6, R.string.menu_settings);
        objMenu.add(Menu.NONE, MENU_INFO, 7, R.string.menu_info);
        objMenu.add(Menu.NONE, MENU_VOUCHERS, 8, R.string.menu_vouchers);
        // Each feature adds itself, given its index in arrFeatures.
        for (int intFeature = 0; intFeature < objCurrentStation.arrFeatures.size(); intFeature++) {
            objCurrentStation.arrFeatures.get(intFeature).addToMenu(objMenu, intFeature, this);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem objItem) {
        // Feature items are told apart by their group, and their item id is used as the index into
        // arrFeatures.
        if (objItem.getGroupId() == R.id.menuFeaturesGroup) {
            openFeature(objCurrentStation.arrFeatures.get(objItem.getItemId()));
            return true;
        }
        switch (objItem.getItemId()) {
            case MENU_STATIONS:
                showStations();
                return true;
            case MENU_ALARMS:
                startChildActivity(AlarmSetup.class);
                return true;
            case MENU_SMS:
                SMSDialog.newInstance(getString(R.string.menu_sms), objCurrentStation.strSMS, objCurrentStation.strSMSPrefix).show(getFragmentManager(), "sms");
                return true;
            case MENU_EMAIL:
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + objCurrentStation.strEmail)));
                return true;
            case MENU_PHONE:
                // ACTION_DIAL only opens the dialer with the number filled in; the user places the
                // call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + objCurrentStation.strPhone)));
                return true;
            case MENU_SETTINGS:
                Intent objIntent = new Intent(this, Settings.class);
                objIntent.putExtra("currentStation", objCurrentStation);
                objIntent.putExtra("transmitter", intCurrentTransmitter);
                // The user counts as logged in when the stored user has a positive id.
                objIntent.putExtra("userLoggedIn", new UsersUser(this).intPkid > 0);
                startActivity(objIntent);
                return true;
            case MENU_INFO:
                startChildActivity(Info.class);
                return true;
            case MENU_VOUCHERS:
                startChildActivity(ClientVoucherValidator.class);
                return true;
        }
        return super.onOptionsItemSelected(objItem);
    }

    private void startChildActivity(Class<?> objClass) {
        Intent objIntent = new Intent(this, objClass);
        objIntent.putExtra("currentStation", objCurrentStation);
        startActivity(objIntent);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Station and transmitter choice">
    private void showStations() {
        StationsDialog.newInstance(arrStations, objCurrentStation, intCurrentTransmitter, getPackageName()).show(getFragmentManager(), "stations");
    }

    @Override
    public void onStationTransmitterSelected(StationAdapter objAdapter, int intSelectedIndex) {
        // The adapter item pairs a station with a transmitter index, and both go through
        // setStationAndTransmitter.
        StationAndTransmitter objChoice = objAdapter.getItem(intSelectedIndex);
        setStationAndTransmitter(objChoice.objStation, objChoice.intTransmitterIndex);
        dismissDialog("stations");
    }

    private void showTransmitterChoice() {
        // A station that does not use location gets the plain transmitter list.
        if (!objCurrentStation.blnUseLocationForTransmitterChoice) {
            TransmitterDialog.newInstance(objCurrentStation, getPackageName()).show(getFragmentManager(), "transmitter");
            return;
        }
        // The location dialog opens at once with the last known location, which may be null, and
        // is updated when a fix arrives.
        TransmitterLocationDialog.newInstance(objCurrentStation, getPackageName(), objLocation).show(getFragmentManager(), "transmitter");
        // A fix is requested only with the fine location permission granted; otherwise the
        // permission dialog is shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestLocationForTransmitterChoice();
        } else {
            new LocationPermissionDialog().show(getFragmentManager(), "locationPermission");
        }
    }

    private void requestLocationForTransmitterChoice() {
        SingleShotLocationProvider.requestSingleUpdate(this, new SingleShotLocationProvider.LocationCallback() {
            @Override
            public void onNewLocationAvailable(Location location) {
                // Kept for the player and for features, not only for the dialog.
                objLocation = location;
                Fragment objDialog = getFragmentManager().findFragmentByTag("transmitter");
                // Forwarded only while the dialog tagged transmitter is still the location kind.
                if (objDialog instanceof TransmitterLocationDialog) {
                    ((TransmitterLocationDialog) objDialog).locationUpdated(location);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int intRequestCode, @NonNull String[] arrPermissions, @NonNull int[] arrGrantResults) {
        super.onRequestPermissionsResult(intRequestCode, arrPermissions, arrGrantResults);
        // Only the first result is checked, because each request asks for a single permission.
        boolean blnGranted = arrGrantResults.length > 0 && arrGrantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (intRequestCode == REQUEST_LOCATION_PERMISSION && blnGranted) {
            requestLocationForTransmitterChoice();
        } else if (intRequestCode == REQUEST_SMS_PERMISSION && blnGranted && arrPendingSMS != null) {
            // Retries the SMS with the saved arguments; with the permission now granted, it sends
            // and clears arrPendingSMS.
            onSMSDialogSend(arrPendingSMS[0], arrPendingSMS[1], arrPendingSMS[2]);
        }
    }

    @Override
    public void onTransmitterDialogSave(Station objStation, int intTransmitterPosition) {
        setStationAndTransmitter(objStation, intTransmitterPosition);
    }

    @Override
    public void onTransmitterLocationDialogSave(Station objStation, int intTransmitterPosition) {
        // A negative position means no transmitter was picked, and the selection stays as it was.
        if (intTransmitterPosition >= 0) setStationAndTransmitter(objStation, intTransmitterPosition);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Favourites and sharing">
    @SuppressWarnings("unchecked")
    private ArrayList<NowPlayingItem> loadFavourites() {
        File objFile = new File(getFilesDir(), FAVOURITES_FILENAME);
        // A missing or unreadable file gives an empty list, and the next save overwrites the file.
        if (objFile.exists()) {
            try (ObjectInputStream objIn = new ObjectInputStream(new FileInputStream(objFile))) {
                return (ArrayList<NowPlayingItem>) objIn.readObject();
            } catch (Exception e) {
                Log.e(TAG_NAME, "Exception reading favourites: " + e.toString());
            }
        }
        return new ArrayList<>();
    }

    private void saveFavourites() {
        // The whole list is written every time, replacing the file.
        try (ObjectOutputStream objOut = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), FAVOURITES_FILENAME)))) {
            objOut.writeObject(arrFavourites);
        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception saving favourites: " + e.toString());
        }
    }

    /**
     * A listen again item is not a track, so only a live track with its details can be kept.
     */
    private static boolean canAddToFavourites(NowPlayingItem objItem) {
        // On top of showPlayOptions, the title must be non-empty and the item must hold no RSS
        // item.
        return showPlayOptions(objItem) && objItem.objRssItem == null && !objItem.objTrack.strTitle.isEmpty();
    }

    private void addNowPlayingToFavourites() {
        if (!canAddToFavourites(objNowPlayingItem)) return;
        // The current station's id is stamped on the item before it is kept.
        objNowPlayingItem.strStationID = objCurrentStation.strID;
        // addToFavourites returns the list to keep, which replaces arrFavourites.
        arrFavourites = objNowPlayingItem.addToFavourites(arrFavourites);
        saveFavourites();
        displayTopToast(getString(R.string.home_added_to_favourites));
    }

    private CharSequence getShareText(int intTemplate, Station objStation, NowPlayingItem objItem) {
        // The item's placeholders are filled first, then the station's.
        return objStation.replaceTemplatePlaceholders(objItem.replaceTemplatePlaceholders(getText(intTemplate)));
    }

    @Override
    public void onShareDialogBuy(Station objStation, NowPlayingItem objItem) {
        // Searches for the track by title and artist, using the station's affiliate id.
        openUrl(Amazon.generateMP3TrackSearchAffiliateLinkURL(objStation.strAmazonAffiliateID, objItem.objTrack.strTitle, objItem.objTrack.objArtist.strName));
        dismissDialog("share");
    }

    @Override
    public void onShareDialogShareEmail(Station objStation, NowPlayingItem objItem) {
        // A mailto with no address leaves the recipient to the user; the subject and body come
        // from templates.
        Intent objIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        objIntent.putExtra(Intent.EXTRA_SUBJECT, getShareText(R.string.share_email_subject, objStation, objItem).toString());
        objIntent.putExtra(Intent.EXTRA_TEXT, getShareText(R.string.share_text, objStation, objItem).toString());
        startActivity(objIntent);
        dismissDialog("share");
    }

    @Override
    public void onShareDialogShareTweet(Station objStation, NowPlayingItem objItem) {
        try {
            // The text is URL-encoded as UTF-8; on failure the error is logged, and the dialog
            // still closes.
            openUrl("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(getShareText(R.string.share_text, objStation, objItem).toString(), "UTF-8"));
        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception sharing to Twitter: " + e.toString());
        }
        dismissDialog("share");
    }

    @Override
    public void onShareDialogShareFacebook(Station objStation, NowPlayingItem objItem) {
        try {
            // The station's listen online page is the shared link, and the share text goes in as
            // the quote.
            openUrl("https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(objStation.strListenOnlineUrl, "UTF-8")
                    + "&quote=" + URLEncoder.encode(getShareText(R.string.share_text, objStation, objItem).toString(), "UTF-8"));
        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception sharing to Facebook: " + e.toString());
        }
        dismissDialog("share");
    }

    @Override
    public void onShareDialogRemoveFromFavourites(int intSelectedFavouriteItem) {
        // An index out of range is ignored, but the list is still redrawn and the dialog closed.
        if (intSelectedFavouriteItem >= 0 && intSelectedFavouriteItem < arrFavourites.size()) {
            arrFavourites.remove(intSelectedFavouriteItem);
            saveFavourites();
        }
        // Redraws only when favourites are on screen.
        if (intListShowing == LIST_FAVOURITES) showList(LIST_FAVOURITES, new NowPlayingItemAdapter(this, arrFavourites, arrStations));
        dismissDialog("share");
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Contact and login">
    @Override
    public void onSMSDialogSend(String strSMSNumber, String strSMSPrefix, String strSMSText) {
        // Without the permission, the arguments are kept and the permission is requested;
        // onRequestPermissionsResult calls back here once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            arrPendingSMS = new String[]{strSMSNumber, strSMSPrefix, strSMSText};
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, REQUEST_SMS_PERMISSION);
            return;
        }
        // Cleared once sending goes ahead, so a later grant does not send again.
        arrPendingSMS = null;
        // Example: prefix VOTE and text yes give the body VOTE, a newline, then yes; an empty
        // prefix leaves the text alone.
        String strBody = (strSMSPrefix != null && !strSMSPrefix.isEmpty() ? strSMSPrefix + "\n" : "") + strSMSText;
        // Sent with no sent or delivery intents, so the outcome is not reported back.
        SmsManager.getDefault().sendTextMessage(strSMSNumber, null, strBody, null, null);
        dismissDialog("sms");
    }

    private void askForLoginIfRequired() {
        SharedPreferences objPreferences = getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
        // Shown when the station wants a login and either asks every time or the question was
        // never answered.
        if (objCurrentStation.blnAskForLogin && (objCurrentStation.blnAskForLoginAnnoying || !objPreferences.getBoolean(PREFERENCE_LOGIN_ANSWERED, false))) {
            LoginDialog.newInstance(objCurrentStation, getPackageName()).show(getFragmentManager(), "login");
        }
    }

    @Override
    public void onLoginDialogSave(boolean blnLoginToService) {
        // Any answer counts as answered, so the dialog does not return unless the station asks
        // every time.
        getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).edit().putBoolean(PREFERENCE_LOGIN_ANSWERED, true).apply();
        // Only a yes opens the station's URL.
        if (blnLoginToService) openUrl(objCurrentStation.strURL);
    }

    public void subscribeToNotificationsIfReady() {
        // Subscribes only once the notification source made in onCreate reports that it is ready.
        if (objNotificationsSource != null && objNotificationsSource.blnReady) {
            Source.subscribe(this);
        }
    }
    // </editor-fold>

    public void displayTopToast(String strMessage) {
        Toast objToast = Toast.makeText(this, strMessage, Toast.LENGTH_SHORT);
        objToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        objToast.show();
    }

    public void setTrackerEvent(int intCategory, int intAction, int intLabel) {
        try {
            SharedPreferences objPreferences = getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
            String strTrackingId = objPreferences.getString("com.daldedor.radioapp.analytics", "");
            // Events are sent only when Play Services is available and a tracking id is saved in
            // preferences.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && !strTrackingId.isEmpty()) {
                GoogleAnalytics objGoogleAnalytics = GoogleAnalytics.getInstance(this);
                objGoogleAnalytics.setLocalDispatchPeriod(getResources().getInteger(R.integer.ga_dispatchPeriod));
                // A new tracker is made for each event, with the dispatch period taken from
                // resources.
                Tracker objTracker = objGoogleAnalytics.newTracker(strTrackingId);
                objTracker.send(new HitBuilders.EventBuilder().setCategory(getString(intCategory))
                        .setAction(getString(intAction)).setLabel(getString(intLabel)).build());
            }
        } catch (Exception e) {
            // Any failure is logged, and the event is lost.
            Log.e(TAG_NAME, "Exception thrown sending tracker event: " + e.toString());
        }
    }
}
