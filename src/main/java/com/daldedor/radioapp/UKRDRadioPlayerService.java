package com.daldedor.radioapp;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.daldedor.lib.ImageFunctions;
import com.daldedor.lib.Log;
import com.daldedor.lib.Network;
import com.daldedor.radioapp.notifications.Channel;
import com.daldedor.radioapp.radiocms.UsersUser;
import com.daldedor.radioapp.rss.Item;
import com.daldedor.radioapp.station.Transmitter;
import com.daldedor.radioapp.station.transmitter.Alt;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * All playback state lives in instance fields read by intent handling, both Messenger handlers and
 * the player, focus, call and network callbacks, so changing how one flag is set affects every
 * path that reads it.
 */
public class UKRDRadioPlayerService extends Service {
	/**
	 * Intent actions handled by handleCommand. START, TOGGLE and FADEIN all start playback when
	 * nothing is playing; only TOGGLE stops a playing player, so START or FADEIN while playing
	 * does nothing.
	 */
	public final static String ACTION_START = "com.daldedor.radioapp.UKRDRadioPlayerService.Start";

	public final static String ACTION_STOP = "com.daldedor.radioapp.UKRDRadioPlayerService.Stop";
	/**
	 * Fades the volume to zero before stopping: fadeVolumeOut lowers it by 0.05 every 500 ms from
	 * 1.0, so the stop comes after about twenty steps, roughly ten seconds.
	 */
	public final static String ACTION_FADEOUT = "com.daldedor.radioapp.UKRDRadioPlayerService.FadeOut";

	/**
	 * When the intent also carries a Station under BUNDLE_CURRENT_STATION, that station is set up
	 * and played; otherwise the current or saved selection is started at volume 0 and faded in
	 * once ExoPlayer reports READY.
	 */
	public final static String ACTION_FADEIN = "com.daldedor.radioapp.UKRDRadioPlayerService.FadeIn";
	public final static String ACTION_TOGGLE = "com.daldedor.radioapp.UKRDRadioPlayerService.Toggle";

	/**
	 * Only relays MESSAGE_OUT_EXIT to the registered client; the service does not stop itself on
	 * this action.
	 */
	public final static String ACTION_EXIT = "com.daldedor.radioapp.UKRDRadioPlayerService.Exit";
	/**
	 * Sent by the notification's close button while a listen again item is loaded; a registered
	 * client handles it, otherwise the service drops the item and returns to the live transmitter
	 * itself.
	 */
	public final static String ACTION_CLOSE_LISTEN_AGAIN = "com.daldedor.radioapp.UKRDRadioPlayerService.CloseListenAgain";
	/**
	 * Makes showNotification drop non-ongoing notifications until the next ongoing one is raised,
	 * and takes the service out of the foreground.
	 */
	public final static String ACTION_NOW_PLAYING_NOTIFICATION_DISMISSED = "com.daldedor.radioapp.UKRDRadioPlayerService.NowPlayingNotificationDismissed";

	/**
	 * Extras of an ACTION_FADEIN intent: a parcelable Station and an int transmitter index, which
	 * defaults to 0 when absent.
	 */
	public final static String BUNDLE_CURRENT_STATION = "com.daldedor.radioapp.UKRDRadioPlayerService.current_station";
	public final static String BUNDLE_CURRENT_TRANSMITTER = "com.daldedor.radioapp.UKRDRadioPlayerService.current_transmitter";
	/**
	 * Int extra on MESSAGE_OUT_ERROR_NO_CONNECTION: 1 when playback is queued to start as soon as
	 * a connection returns, else 0.
	 */
	public final static String BUNDLE_NO_CONNECTION_WILL_AUTOMATICALLY_PLAY_ON_CONNECTION = "com.daldedor.radioapp.UKRDRadioPlayerService.no_connection_will_auto_restart";

	/**
	 * Int extra on MESSAGE_OUT_STOPPED: whole seconds between the last switch to PLAYING and the
	 * switch to STOPPED.
	 */
	public final static String BUNDLE_DURATION = "com.daldedor.radioapp.UKRDRadioPlayerService.duration";

	// in messages FROM the client to this service (Received in the
	// handleMessage method of this service)
	public static final int MESSAGE_IN_REGISTER_CLIENT = 1;
	public static final int MESSAGE_IN_UNREGISTER_CLIENT = 2;
	/**
	 * arg1 is the transmitter index, arg2 equal to 1 asks to play, obj is an optional Location
	 * used to choose an alt stream, and the data bundle holds the Station under "currentStation".
	 */
	public static final int MESSAGE_IN_CURRENT_STATION_AND_TRANSMITTER = 100;
	public static final int MESSAGE_IN_REQUEST_NOW_PLAYING = 101;
	public static final int MESSAGE_IN_REQUEST_PLAYING_STATUS = 102;
	public static final int MESSAGE_IN_LOGGED_IN_USER_CHANGED = 103;
	/**
	 * The data bundle holds the Station under "currentStation" and the RSS Item under
	 * "rssAudioItem"; the item plays as soon as it is set up.
	 */
	public static final int MESSAGE_IN_PLAY_RSS_ITEM = 104;

	public static final int MESSAGE_IN_PLAY = 200;
	public static final int MESSAGE_IN_STOP = 201;
	public static final int MESSAGE_IN_EXIT = 202;
	public static final int MESSAGE_IN_RESET = 203;
	/**
	 * arg1 is the target position in whole seconds; it is honoured only while an RSS item is
	 * playing.
	 */
	public static final int MESSAGE_IN_SEEK = 204;

	/**
	 * The data bundle carries "socketServerSubscriptionCommand", which is passed on to the now
	 * playing service together with the current transmitter's now playing details.
	 */
	public static final int MESSAGE_IN_SOCKET_SERVER_SUBSCRIBE = 400;

	// out messages FROM the player service to the client (Received by the
	// handleMessage method of the client)
	public static final int MESSAGE_OUT_PLAYER_READY = 1;
	/**
	 * Messages built by sendMessageToClient(int) carry the transmitter index in arg1 and 1 or 0
	 * for high quality in arg2. These numbers overlap the incoming set (the value 1 of
	 * MESSAGE_OUT_PLAYER_READY is also MESSAGE_IN_REGISTER_CLIENT), so only the direction tells
	 * them apart.
	 */
	public static final int MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER = 100;
	public static final int MESSAGE_OUT_CLIENT_REGISTERED = 101;

	public static final int MESSAGE_OUT_PLAYING = 200;
	public static final int MESSAGE_OUT_STOPPED = 201;
	public static final int MESSAGE_OUT_RECONNECTING = 202;
	/**
	 * Sent after an explicit stop from a notification action or intent, apart from the
	 * MESSAGE_OUT_STOPPED that setPlaybackState sends.
	 */
	public static final int MESSAGE_OUT_WAS_TOLD_TO_STOP = 203;
	public static final int MESSAGE_OUT_CLOSED_LISTEN_AGAIN_PLAYER = 204;
	/**
	 * Sent when a client registers, if listen again was closed from the notification while no
	 * client was registered.
	 */
	public static final int MESSAGE_OUT_CLOSED_LISTEN_AGAIN_PLAYER_WHILST_CLIENT_UNREGISTERED = 205;

	public static final int MESSAGE_OUT_EXIT = 206;

	/**
	 * Besides a real loss of connection, also sent when an RSS item ends, and when a live stream
	 * ends with three reconnect attempts already counted.
	 */
	public static final int MESSAGE_OUT_ERROR_NO_CONNECTION = 1000;
	public static final int MESSAGE_OUT_ERROR_UNABLE_TO_PLAY = 1001;
	public static final int MESSAGE_OUT_ERROR_NO_AUDIO_STREAM_URLS = 1003;

	public static final int MESSAGE_OUT_HIGH_QUALITY = 300;
	public static final int MESSAGE_OUT_LOW_QUALITY = 301;

	/**
	 * Both are sent through sendMessageToClient(int, int) with whole seconds in arg1: the RSS
	 * item's duration (-1 when unknown) and, each second while playing, the current position.
	 */
	public static final int MESSAGE_OUT_MEDIA_INFO_DURATION = 400;
	public static final int MESSAGE_OUT_MEDIA_POSITION = 401;

	private final static String TAG_NAME = "UKRDRadioPlayerService";

	/**
	 * Created lazily by getAudioFocusChangeListener; requestAudioFocus and abandonAudioFocus must
	 * receive this same instance to refer to one registration.
	 */
	private AudioManager.OnAudioFocusChangeListener objAudioFocusChangeListener;
	private AudioManager objAudioManager;
	/**
	 * The previous focus change, so a later AUDIOFOCUS_GAIN knows whether to resume after a loss
	 * or restore the volume after ducking.
	 */
	private int intLastKnownAudioFocusState = FOCUS_STATE_UNKNOWN;
	/**
	 * Set by ACTION_FADEIN; it makes the pre-play volume 0 and triggers fadeVolumeIn on the first
	 * READY while playing, which clears it.
	 */
	private boolean blnFadeInOnStart = false;
	/**
	 * Copy of the station artwork fetched in setupMediaPlayerObjectForStreamAndConnectionType,
	 * used as the notification's large icon when no other bitmap is given, and recycled in tidy.
	 */
	private Bitmap objChromecastArtworkBitmapForNotification;
	private Network objNetwork;
	/**
	 * Last state passed to setPlaybackState; null until the first call, and while null the
	 * notification offers neither play nor stop.
	 */
	private PlaybackState intCurrentPlaybackState;
	/**
	 * One of Network's CONNECTION_TYPE values; it stays NOT_YET_DETECTED until the first
	 * connection callback or the first stream setup that starts playing.
	 */
	private int intCurrentConnectionType = Network.CONNECTION_TYPE_NOT_YET_DETECTED;
	/**
	 * Reported to the client in arg2 of most outgoing messages; set from the connection type and
	 * blnAlwaysHighQuality.
	 */
	private boolean blnHighQuality = false;
	/**
	 * Recomputed on each setup that starts playing: true for any RSS item or when the
	 * "alwaysUseHighQualityStreams" preference is set.
	 */
	boolean blnAlwaysHighQuality = false;
	/**
	 * Set as soon as bindService is called, before the connection exists, and cleared on unbind or
	 * disconnection.
	 */
	private boolean blnNowPlayingServiceBound = false;
	/**
	 * Messenger of the bound now playing service; null until onServiceConnected and again after
	 * unbinding.
	 */
	private Messenger objRemoteNowPlayingMessenger = null;
	/**
	 * Receives the now playing service's replies, which is why it is set as replyTo on each
	 * message sent to that service.
	 */
	private Messenger objLocalNowPlayingMessenger = new Messenger(new IncomingNowPlayingHandler(this));
	private NotificationManagerCompat objNotificationManager; // Manages the notifications for the now playing messages
	private ServiceConnection objNowPlayingServiceConnection; // Used to receive now playing messages
	private NowPlayingItem objNowPlayingItem; // Whats playing on the current transmitter (placed into a class that can be parceled by Android when transferring between classes)
	private Item objRssItem; // Set if the user is replaying a show from listen again
	private long intRssItemLastPosition; // Last playing position when the user listen again'd an RSS item
	private Station objCurrentStation; // the currently selected station
	/**
	 * -1 means nothing has been chosen yet, which makes setupPlayerCommon ask the client for a
	 * station and transmitter.
	 */
	private int intTransmitterToListenTo = -1; // the currently selected transmitter
	/**
	 * Index into the transmitter's arrAltStreams; -1 or any out-of-range value means the
	 * transmitter's own streams are used.
	 */
	private int intTransmitterAlt = -1; // Alt of the transmitter we were playing
	private Messenger objClientMessenger; // the client that's connected to the service
	private Messenger objServiceMessenger = new Messenger(new IncomingHandler(this)); // our messenger that receives messages from the client
	private boolean blnRssItemPlayClosedWhilstClientUnregistered = false; // we set this if the user closes listen again from the notification when no client is registered (i.e. if the app is closed). If so, we inform the app when it re-registers.
	private MediaSessionCompat objMediaSession; // the current media session
	/**
	 * setupMediaPlayerObjectForStreamAndConnectionType only builds and starts a player when this
	 * is set. It is cleared once ExoPlayer reports READY with play-when-ready, just before the
	 * final startPlayer of a setup, and by stopPlayer when the network is down.
	 */
	private boolean blnStartPlayingWhenSetup = false;
	/**
	 * Remembers that focus was lost while playing so a following AUDIOFOCUS_GAIN restarts
	 * playback; ACTION_TOGGLE clears it so a user stop is not undone.
	 */
	private boolean blnPlayingWhenAudioFocusLost = false;
	private CharSequence strLastNotificationText = null; // last notification text, used when we go in and out of the foreground
	private boolean blnLastNotificationOngoing; // last notification is ongoing, used when we go in and out of the foreground
	/**
	 * Pending stopForeground(false) for a dismissible notification; it is removed before each
	 * startForeground so it cannot demote a newer notification.
	 */
	private Runnable objStopForegroundRunnable;
	private static final int FOCUS_STATE_UNKNOWN = -1;
	/**
	 * Handler for the stop-foreground delay, bound to the looper of the thread that constructs the
	 * service.
	 */
	private Handler objHandler = new Handler();
	/**
	 * Mapped by setPlaybackState onto MediaSessionCompat states: BUFFERING, PLAYING, PAUSED for
	 * STOPPED, and CONNECTING for NO_CONNECTION.
	 */
	public enum PlaybackState {
		BUFFERING, PLAYING, STOPPED, NO_CONNECTION
	}
	/**
	 * The Wi-Fi lock is created non-reference-counted, while the wake lock keeps the default
	 * counting, which is why blnLocksAcquired guards acquisition.
	 */
	private WifiManager.WifiLock objWifiLock;
	private PowerManager.WakeLock objWakeLock;
	CallListener objPhoneStateListener;
	/**
	 * Millisecond timestamps taken on PLAYING and STOPPED; their difference in seconds becomes
	 * BUNDLE_DURATION.
	 */
	private long intPlayStart, intPlayStop;
	private MusicIntentReceiver objMusicIntentReceiver;
	TelephonyManager objTelManager;
	UsersUser objUsersUser;
	/**
	 * Last now playing text shown; showNowPlayingNotification skips reposting when the new text
	 * matches it, ignoring case, and the buffering notification reuses it.
	 */
	private String strLastNowPlayingNotification = "";
	private Handler objTrackPositionHandler;
	private Runnable objTrackPositionRunnable;

	/**
	 * True once a player has been prepared; startPlayer resumes that player when set and runs a
	 * full setup from the saved preferences when not.
	 */
	private boolean blnSetup = false;
	private SimpleExoPlayer objMediaPlayer;

	/**
	 * Stream URLs of the last setup, compared case-insensitively with the next ones so that
	 * reconnecting to the same live URL gets a changing query parameter.
	 */
	private String strLastHighStreamUrl = "";
	private String strLastLowStreamUrl = "";
	/**
	 * Set when a call goes off hook while playing, so that the return to idle restarts playback.
	 */
	private boolean blnPausedForPhoneCall = false;
	/**
	 * Guards lock acquisition so each acquire is matched by at most one release, which matters for
	 * the counting wake lock.
	 */
	private boolean blnLocksAcquired = false;
	/**
	 * Counts reconnects after a live stream ends; it is reset only when that limit is used up and
	 * MESSAGE_OUT_ERROR_NO_CONNECTION is sent.
	 */
	private int intOnCompleteEvents = 0;
	/**
	 * Set when the user dismisses the notification; showNotification then drops dismissible
	 * notifications, and onUnbind or a null restart intent stops the service.
	 */
	private boolean blnHideNotificationsUntilNextOngoingNotificationRaised = false;

	/**
	 * The notification is raised or restored through startForeground before anything else.
	 * START_STICKY lets the system recreate the service after it is killed and call this again
	 * with a null intent, which handleCommand treats as a restart.
	 */
	@Override
	public int onStartCommand(Intent objIntent, int intFlags, int intStartId) {
		Log.d(TAG_NAME, "onStartCommand(" + (objIntent == null ? "null" : "<intent>") + ", " + intFlags + ", " + intStartId + ")");
		showPlayerServiceInitialisingNotification();
		super.onStartCommand(objIntent, intFlags, intStartId);
		handleCommand(objIntent);
		return START_STICKY;
	}

	/**
	 * Reports play-when-ready rather than audible output, so it is true while buffering with a
	 * start requested and false during a transient focus pause.
	 */
	public boolean isPlaying() {
		return (objMediaPlayer != null && objMediaPlayer.getPlayWhenReady());
	}

	/**
	 * Stops startTrackPositionRunnableIfRequired from posting a second copy of the position
	 * runnable; the runnable clears it when it ends.
	 */
	private boolean blnTrackPositionRunnableRunning = false;

	// used to handle when the user sends and action to the service from outside
	// of the app
	// (i.e. when removing the notification)
	private void handleCommand(Intent objIntent) {
		Log.d(TAG_NAME, "handleCommand()");
		// Intent is null when the service is restarted after a crash.
		// We then have no idea what station we were listening to, so unless
		// we're playing (and our notifications are shown) we stop the service.
		if (objIntent != null && objIntent.getAction() != null) {
			String strAction = objIntent.getAction();
			Log.d(TAG_NAME, " => Action: " + strAction);
			// Actions not listed here are ignored.
			switch (strAction) {
				case ACTION_START:
				case ACTION_TOGGLE:
				case ACTION_FADEIN: {
					// /////////////////////////////////////////////////////////////
					// START OR TOGGLE PLAYING
					// /////////////////////////////////////////////////////////////
					boolean blnStartPlayer = (!isPlaying());
					Log.d(TAG_NAME, " => blnStartPlayer: " + (blnStartPlayer ? "true" : "false"));
					if (blnStartPlayer) {
						// Start the player. We call startPlayer() rather than setupPlayer(),
						// so that an already set up player resumes where it was
						blnStartPlayingWhenSetup = true;
						// Recorded before starting, since setPrePlayVolumeForFade and the READY
						// handler read it later.
						blnFadeInOnStart = strAction.equals(ACTION_FADEIN);
						// An alarm's fade in names the station and transmitter to wake up to.
						Station objAlarmStation = objIntent.getParcelableExtra(BUNDLE_CURRENT_STATION);
						// Without a station extra a fade-in resumes whatever is set up or saved,
						// just as START does.
						if (blnFadeInOnStart && objAlarmStation != null) {
							// Plays at once with no alt stream (-1); setupPlayer also saves this
							// station and transmitter to preferences as the current selection.
							setupPlayer(objAlarmStation, objIntent.getIntExtra(BUNDLE_CURRENT_TRANSMITTER, 0), true, -1);
						} else {
							// Resumes a prepared player, seeking a listen again item to its last
							// position, or, if none is set up, builds one from the station and
							// transmitter saved in preferences.
							startPlayer();
						}
					} else {
						if (strAction.equals(ACTION_TOGGLE)) {
							Log.d(TAG_NAME, " => ACTION_TOGGLE");
							// Stop the player, keeping the audio focus; a later focus gain must not restart it
							stopPlayer(true);
							blnPlayingWhenAudioFocusLost = false;
							sendMessageToClient(MESSAGE_OUT_WAS_TOLD_TO_STOP);
						}
					}
					break;
				}
				case ACTION_STOP:
				case ACTION_FADEOUT: {
					// /////////////////////////////////////////////////////////////
					// STOP
					// /////////////////////////////////////////////////////////////
					boolean blnFadeOut = (strAction.equals(ACTION_FADEOUT));
					// With a fade-out, stopPlayer only starts fadeVolumeOut; while connected
					// nothing else changes until the plain stopPlayer() at the end of the fade
					// releases focus and locks and sets STOPPED.
					stopPlayer(false, false, blnFadeOut);
					// Sent straight away, even for a fade-out that is still running.
					sendMessageToClient(MESSAGE_OUT_WAS_TOLD_TO_STOP);
					break;
				}
				case ACTION_CLOSE_LISTEN_AGAIN: {
					// /////////////////////////////////////////////////////////////
					// CLOSE LISTEN AGAIN
					// /////////////////////////////////////////////////////////////
					boolean blnClientSuccessfullySentMessage = sendMessageToClient(MESSAGE_OUT_CLOSED_LISTEN_AGAIN_PLAYER);
					// sendMessageToClient returns false when no client is registered or the send
					// threw.
					if (!blnClientSuccessfullySentMessage) {
						// Captured before stopping, because stopPlayer changes isPlaying; the same
						// value also decides whether audio focus is kept.
						blnStartPlayingWhenSetup = isPlaying();
						// No client to handle this, so release the listen again item ourselves and go back to the live transmitter
						blnRssItemPlayClosedWhilstClientUnregistered = true;
						// When a player exists, forcing release ends the RSS item (objRssItem
						// becomes null) and clears blnSetup, so setupPlayerCommon below sets up
						// the live transmitter still held in the fields, playing it only if the
						// item was playing.
						stopPlayer(blnStartPlayingWhenSetup, true);
						setupPlayerCommon();
					}
					break;
				}
				case ACTION_EXIT: {
					// /////////////////////////////////////////////////////////////
					// EXIT
					// /////////////////////////////////////////////////////////////
					// raise an exit message to the client
					sendMessageToClient(MESSAGE_OUT_EXIT);
					break;
				}
				case ACTION_NOW_PLAYING_NOTIFICATION_DISMISSED: {
					// showNotification reads this flag to drop later dismissible notifications,
					// and onUnbind reads it to stop the service once the app unbinds.
					blnHideNotificationsUntilNextOngoingNotificationRaised = true;
					Log.d(TAG_NAME, " => stopForeground(true)");
					// true removes the notification along with foreground status.
					stopForeground(true);
					break;
				}
			}
		} else if (objIntent == null) {
			Log.d(TAG_NAME, " => Intent is null (Usually due to service being re-started due to a crash, normally the main app being forced closed whilst this service != foregrond)");
			Log.d(TAG_NAME, " => stopForeground(true)");
			stopForeground(true); // Intent is null when the service is restarted after a crash. To ensure our notification clears, we must call stopForeground(true)
			// If no player has been created since onCreate, isPlaying is false here and the
			// service stops itself.
			if (blnHideNotificationsUntilNextOngoingNotificationRaised || !isPlaying()) {
				Log.d(TAG_NAME, "Notifications hidden, or not playing, we can stop this service...");
				stopSelf();
			}
		} else {
			Log.d(TAG_NAME, " => objIntent.getAction() is null (usually we've just created this service for the first bind)");
		}
	}

	/**
	 * Builds what lives for the whole service: image pipeline, notification, locks, call listener,
	 * broadcast receiver, media session and the position runnable; tidy undoes most of it in
	 * onDestroy.
	 */
	@Override
	public void onCreate() {
		// Insert Crashlytics into the stack
		Fabric.with(this, new Crashlytics());
		Log.d(TAG_NAME, "onCreate()");
		super.onCreate();

		// Fresco must be initialised before ImageFunctions fetches any artwork; the check avoids
		// initialising it twice in the same process.
		if (!Fresco.hasBeenInitialized()) {
			Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setDownsampleEnabled(true).build());
		}

		// Raised before the slower setup below, as onStartCommand also does.
		showPlayerServiceInitialisingNotification();

		objUsersUser = new UsersUser(this);

		objNetwork = new Network(this);

		// Wifi and wake locks, held whilst playing
		WifiManager objWM = (WifiManager) getSystemService(WIFI_SERVICE);
		// Not reference-counted, so a single release frees it however many times it was acquired.
		objWifiLock = objWM.createWifiLock(WifiManager.WIFI_MODE_FULL, "lock");
		objWifiLock.setReferenceCounted(false);

		final PowerManager objPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off; it counts acquisitions by
		// default, which blnLocksAcquired accounts for.
		objWakeLock = objPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.daldedor.radioapp:powerlock");

		objPhoneStateListener = new CallListener(this);
		objTelManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// CallListener holds the service weakly; tidy unregisters it with LISTEN_NONE.
		objTelManager.listen(objPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		objAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		objMusicIntentReceiver = new MusicIntentReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
		// Bluetooth and headset events go to MusicIntentReceiver; tidy unregisters this same
		// instance.
		registerReceiver(objMusicIntentReceiver, filter);

		// From here on showNotification can attach a MediaStyle bound to this session.
		setupRemoteControl();

		objTrackPositionHandler = new Handler();
		// Posted only through startTrackPositionRunnableIfRequired, which requires an RSS item.
		// While playing it reports the position once a second and re-posts itself; otherwise it
		// ends and clears blnTrackPositionRunnableRunning so it can be started again.
		objTrackPositionRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Reading the position also updates intRssItemLastPosition, which startPlayer
					// uses to resume the item.
					long position = getCurrentMediaPosition();
					if (position > -1 && isPlaying()) {
						// Send the position back to the client
						sendMessageToClient(MESSAGE_OUT_MEDIA_POSITION, (int) position);
						objTrackPositionHandler.postDelayed(objTrackPositionRunnable, 1000);
					} else {
						// The player has stopped, so abort the runnable, it will re-run when the player re-starts
						blnTrackPositionRunnableRunning = false;
					}
				} catch (Exception objException) {
					Log.e(TAG_NAME, "Exception thrown fetching track position for current stream");
					objException.printStackTrace();
					blnTrackPositionRunnableRunning = false;
				}
			}
		};
	}

	/**
	 * Returns one listener per service, built on first use, because abandonAudioFocus only
	 * releases the registration made with the same instance.
	 */
	private AudioManager.OnAudioFocusChangeListener getAudioFocusChangeListener() {
		if (objAudioFocusChangeListener == null) {
			objAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int intFocusChange) {
					Log.d(TAG_NAME, "onAudioFocusChange()");
					try {
						switch (intFocusChange) {
							case AudioManager.AUDIOFOCUS_GAIN:
								// resume playback
								Log.d(TAG_NAME, "We've just gained audio focus...");
								// What GAIN does depends on the loss before it: a full or
								// transient loss resumes playback if it was playing then, a duck
								// restores the volume, and any other previous state only ensures
								// the media session exists.
								switch (intLastKnownAudioFocusState) {
									case AudioManager.AUDIOFOCUS_LOSS:
									case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
										if (blnPlayingWhenAudioFocusLost) {
											Log.d(TAG_NAME, "Start playing...");
											blnStartPlayingWhenSetup = true;
											// After a transient loss the player still exists with
											// blnSetup true, so startPlayer just sets
											// play-when-ready; after a full loss of a live stream
											// the player was released and startPlayer runs a full
											// setup from preferences.
											startPlayer();
										}
										break;
									case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
										// Restore the volume after ducking
										if (objMediaPlayer != null) {
											setVolume(100.0f);
										}
										break;
								}
								// Creates a media session only if there is none.
								setupRemoteControl();
								break;
							case AudioManager.AUDIOFOCUS_LOSS:
								Log.d(TAG_NAME, "We've just lost audio focus...");
								if (isPlaying()) {
									Log.d(TAG_NAME, "Stop playing...");
									// A full loss stops as a user stop would: a live stream is
									// released, an RSS item paused, and focus and locks are
									// released.
									blnPlayingWhenAudioFocusLost = true;
									stopPlayer();
								}
								break;
							case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
								Log.d(TAG_NAME, "We've just lost audio focus for a short period, so pause...");
								if (isPlaying()) {
									Log.d(TAG_NAME, "Pause playing...");
									blnPlayingWhenAudioFocusLost = true;
									if (objMediaPlayer != null) {
										try {
											// Only pauses, keeping the player, its position and
											// the audio focus request so playback can resume on
											// GAIN.
											objMediaPlayer.setPlayWhenReady(false);
										} catch (Exception objException) {
											Log.exception(UKRDRadioPlayerService.this, TAG_NAME, objException, "Exception pausing media player for transient audio focus loss", false);
										}
									}
								}
								break;
							}
							case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
								Log.d(TAG_NAME, "We've just lost audio focus for a short period, but OK to duck...");
								// We must use a logarithmic scale for our volume reduction
								final int MAX_VOLUME = 100;
								final int DUCK_VOLUME = 20;
								// Worked value: ln(80)/ln(100) ≈ 4.382/4.605 ≈ 0.952, so the
								// ducked volume is about 1 − 0.952 ≈ 0.048 of full.
								float fltNewVolume = (float) (1 - (Math.log(MAX_VOLUME - DUCK_VOLUME) / Math.log(MAX_VOLUME)));
								if (objMediaPlayer != null) {
									try {
										setVolume(fltNewVolume);
									} catch (Exception objException) {
										Log.exception(UKRDRadioPlayerService.this, TAG_NAME, objException, "Exception setting media player volume whilst ducking", false);
									}
								}
								break;
							}
						}
						// Recorded after every change, GAIN included, so a GAIN only resumes or
						// unducks when the change just before it was a loss.
						intLastKnownAudioFocusState = intFocusChange;
					} catch (Exception objException) {
						Log.exception(UKRDRadioPlayerService.this, TAG_NAME, objException, "Exception while handling onAudioFocusChange");
					}
				}
			};
		}
		return objAudioFocusChangeListener;
	}

	/**
	 * Converts ExoPlayer's milliseconds to whole seconds by integer division, e.g. 83,750 ms gives
	 * 83; -1 means there is no player. While an RSS item is loaded, any position above 0 is kept
	 * in intRssItemLastPosition as the resume point, so a 0 read from a fresh player does not
	 * overwrite it.
	 */
	private long getCurrentMediaPosition() {
		long intSeconds = -1;
		if (objMediaPlayer != null) {
			intSeconds = objMediaPlayer.getCurrentPosition() / 1000;
			if (intSeconds > 0 && objRssItem != null) {
				intRssItemLastPosition = intSeconds;
			}
		}
		return intSeconds;
	}

	/**
	 * tidy runs first so the player, session, locks and listeners are released before the now
	 * playing service is unbound.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG_NAME, "onDestroy()");
		super.onDestroy();
		tidy();
		unbindNowPlayingService();
		objNotificationManager.cancelAll(); // just to be sure
	}

	/**
	 * Called when switching between live audio and listen again, when a transmitter has no stream,
	 * and on destroy: it asks the now playing service to drop this client, tells the registered
	 * client that live now playing information is cleared, and unbinds if bound.
	 */
	private void unbindNowPlayingService() {
		// Free the now playing service
		try {
			if (objRemoteNowPlayingMessenger != null) {
				Message objMsg = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_UNREGISTER_CLIENT);
				objMsg.replyTo = objLocalNowPlayingMessenger;
				objRemoteNowPlayingMessenger.send(objMsg);
			}
		} catch (Exception objException) {
			Log.exception(this, TAG_NAME, objException, "Error resetting the now playing service");
		}
		// Clients are sent an empty now playing message (MESSAGE_OUT_NOWPLAYING_CHANGED with no item) only for live audio,
		// and the cached item is reset.
		if (objRssItem == null && objClientMessenger != null) {
			// The message carries no item in its bundle, so the client is sent an empty change,
			// and the cached objNowPlayingItem is replaced by an empty one.
			Message objMsg = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_OUT_NOWPLAYING_CHANGED);
			objNowPlayingItem = new NowPlayingItem();
			try {
				objClientMessenger.send(objMsg);
			} catch (Exception objException) {
				Log.exception(this, TAG_NAME, objException, "Error: Unable to send new NowPlayingItem to client");
			}
		}

		if (blnNowPlayingServiceBound) {
			if (objRemoteNowPlayingMessenger != null) {
				try {
					Message objMsg = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_UNREGISTER_CLIENT);
					objMsg.replyTo = objLocalNowPlayingMessenger;
					objRemoteNowPlayingMessenger.send(objMsg);
				} catch (final RemoteException e) {
					// There is nothing special we need to do if the service
					// has crashed.
				}
				// Cleared so later sends skip the old service until onServiceConnected supplies a
				// new messenger.
				objRemoteNowPlayingMessenger = null;
			}

			if (objNowPlayingServiceConnection != null) {
				try {
					// unbindService throws IllegalArgumentException for a connection that is not
					// registered; that is logged and the bound flag is still cleared.
					unbindService(objNowPlayingServiceConnection);
				} catch (Exception objException) {
					Log.exception(this, TAG_NAME, objException, "Error unbinding now playing service: " + objException.toString());
				}
			}
			blnNowPlayingServiceBound = false;
		}
	}

	/**
	 * Called only from onDestroy. It releases the media session, player, focus and locks,
	 * receiver, call listener, now playing registration, notifications, network listener and
	 * artwork bitmap; session and player release are wrapped so a failure there does not skip the
	 * later steps.
	 */
	private void tidy() {
		Log.d(TAG_NAME, "tidy()");
		try {
			if (objMediaSession != null) {
				// Publishes STATE_STOPPED at position 0 before the session is released.
				objMediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f).build());
				objMediaSession.release();
			}
		} catch (Exception e) {
			Log.e(TAG_NAME, "Exception letting remote control know we're stopping");
			e.printStackTrace();
		}

		// Ensure the player is stopped and released
		try {
			if (objMediaPlayer != null) {
				stopReleaseAndResetStandardMediaPlayer();
			}
		} catch (Exception e) {
			Log.e(TAG_NAME, "Exception resetting high quality standard media player");
			e.printStackTrace();
		}

		// false: audio focus is abandoned along with the locks.
		releaseFocusAndLocksWhenStopped(false);
		unregisterReceiver(objMusicIntentReceiver);
		objTelManager.listen(objPhoneStateListener, PhoneStateListener.LISTEN_NONE);

		if (objRemoteNowPlayingMessenger != null) {
			try {
				Message objMsg = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_UNREGISTER_CLIENT);
				objMsg.replyTo = objLocalNowPlayingMessenger;
				objRemoteNowPlayingMessenger.send(objMsg);
			} catch (Exception objException) {
				Log.exception(this, TAG_NAME, objException, "Error sending exit message to the now playing service");
			}
		}

		objNotificationManager.cancelAll();
		objNetwork.unsetOnConnectionTypeChangeListener();
		if (objChromecastArtworkBitmapForNotification != null && !objChromecastArtworkBitmapForNotification.isRecycled()) {
			// This bitmap is the service's own copy, made in
			// setupMediaPlayerObjectForStreamAndConnectionType.
			objChromecastArtworkBitmapForNotification.recycle();
		}
	}

	/**
	 * Every binding client gets the same Messenger; a client becomes the target of outgoing
	 * messages only after it sends MESSAGE_IN_REGISTER_CLIENT with a replyTo.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG_NAME, "onBind()");
		return objServiceMessenger.getBinder();
	}

	/**
	 * Returning the default (false) means a later bind goes through onBind again rather than
	 * onRebind.
	 */
	@Override
	public boolean onUnbind(Intent objIntent) {
		Log.d(TAG_NAME, "onUnbind()");
		// User has killed the app, and we previously hid our notification, so
		// stop this service
		if (blnHideNotificationsUntilNextOngoingNotificationRaised) {
			Log.d(TAG_NAME, "Notifications hidden, we can stop this service...");
			stopSelf();
		}
		return super.onUnbind(objIntent);
	}

	/**
	 * Creates the media session once and leaves it active for the life of the service; media
	 * buttons reach onMediaButtonEvent below, and tidy releases the session.
	 */
	private void setupRemoteControl() {
		if (objMediaSession == null) {
			// The receiver is referenced by its fully qualified class name (see also MusicIntentReceiver class)
			ComponentName objReceiver = new ComponentName(this, MusicIntentReceiver.class.getName());
			objMediaSession = new MediaSessionCompat(this, "UKRDRadioPlayerServiceMediaSession", objReceiver, null);
			objMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
			objMediaSession.setActive(true);
			objMediaSession.setCallback(new MediaSessionCompat.Callback() {
				@Override
				public boolean onMediaButtonEvent(Intent intentAction) {
					if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction.getAction())) {
						KeyEvent event = intentAction.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
						if (event == null) {
							return super.onMediaButtonEvent(intentAction);
						}

						int action = event.getAction();
						int keyCode = event.getKeyCode();
						// Acts only on the first key-down of a press, so held keys and key-up
						// events do not toggle a second time.
						if (event.getRepeatCount() == 0 && action == KeyEvent.ACTION_DOWN) {
							switch (keyCode) {
								case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
									// Play/pause decides on isPlaying, so a buffering player with
									// a start requested counts as playing and is stopped.
									if (isPlaying()) {
										stopPlayer();
									} else {
										blnStartPlayingWhenSetup = true;
										startPlayer();
									}
									break;
								case KeyEvent.KEYCODE_MEDIA_PLAY:
									blnStartPlayingWhenSetup = true;
									startPlayer();
									break;
								case KeyEvent.KEYCODE_MEDIA_PAUSE:
									// stopPlayer pauses an RSS item but releases a live stream, so
									// a later play on a live station sets it up again from
									// preferences.
									stopPlayer();
									break;
							}
						}
					}
					return super.onMediaButtonEvent(intentAction);
				}
			});
		}
	}

	/**
	 * Text is the RSS item's title, otherwise "title - artist" when the now playing item names an
	 * artist (ID above 0 or a non-empty name), otherwise the waiting-for-next-track string. It is
	 * posted as an ongoing notification when it differs from the last one, ignoring case, or when
	 * notifications are currently hidden.
	 */
	private void showNowPlayingNotification() {
		Log.d(TAG_NAME, "showNowPlayingNotification()");
		String strNotificationText;
		if (objRssItem != null) {
			strNotificationText = objRssItem.strTitle;
		} else {
			if (objNowPlayingItem != null && (objNowPlayingItem.objTrack.objArtist.intID > 0 || !objNowPlayingItem.objTrack.objArtist.strName.isEmpty())) {
				strNotificationText = objNowPlayingItem.objTrack.strTitle + " - " + objNowPlayingItem.objTrack.objArtist.strName;
			} else {
				strNotificationText = getResources().getString(R.string.player_waiting_for_next_track);
			}
		}
		if (strNotificationText == null || !strNotificationText.equalsIgnoreCase(strLastNowPlayingNotification) || blnHideNotificationsUntilNextOngoingNotificationRaised) {
			// only change notification if the track has changed or we're not already showing a now playing notification
			strLastNowPlayingNotification = strNotificationText;
			showNotification(strNotificationText, true);
		}
	}

	/**
	 * Called from onCreate and each onStartCommand. With nothing shown yet it raises the starting
	 * text as ongoing; if the last notification was dismissible it re-raises that text through
	 * startForeground and then removes it with stopForeground(true); otherwise it restores the
	 * last ongoing text.
	 */
	private void showPlayerServiceInitialisingNotification() {
		Log.d(TAG_NAME, "showPlayerServiceInitialisingNotification()");
		// Created on first use here, since this is the first notification code to run in onCreate
		// and in onStartCommand.
		if (objNotificationManager == null) {
			objNotificationManager = NotificationManagerCompat.from(this);
		}
		String strPlayerServiceInitialisingNotificationText = getResources().getString(R.string.player_service_starting_notification);
		if (strLastNotificationText == null) {
			showNotification(strPlayerServiceInitialisingNotificationText, true);
		} else if (!blnLastNotificationOngoing) {
			showNotification(strLastNotificationText, true);
			Log.d(TAG_NAME, " => stopForeground(true)");
			stopForeground(true);
		} else {
			// Restore the last notification that turned this service into a foreground service
			if (strLastNotificationText != strPlayerServiceInitialisingNotificationText) {
				showNotification(strLastNotificationText, blnLastNotificationOngoing);
			}
		}

	}

	/**
	 * Keeps the ongoing flag of the last notification, so quality change texts shown while playing
	 * stay non-dismissible.
	 */
	private void showNotification(CharSequence strNotificationText) {
		showNotification(strNotificationText, blnLastNotificationOngoing);
	}

	/**
	 * Ongoing notifications clear the hidden flag, and dismissible ones are dropped while it is
	 * set. Each accepted notification is shown at once with a fallback icon, and for an RSS item
	 * with a thumbnail it is raised again with the thumbnail once Fresco delivers it on the UI
	 * thread.
	 */
	private void showNotification(final CharSequence strNotificationText, final boolean blnNotificationIsOngoing) {

		Log.d(TAG_NAME, "showNotification(" + strNotificationText + ", " + (blnNotificationIsOngoing ? "true" : "false") + ")");

		if (blnNotificationIsOngoing) {
			blnHideNotificationsUntilNextOngoingNotificationRaised = false;
		}
		if (blnHideNotificationsUntilNextOngoingNotificationRaised) {
			return;
		}

		// These two fields let showPlayerServiceInitialisingNotification and setPlaybackState
		// repost the latest text.
		strLastNotificationText = strNotificationText;
		blnLastNotificationOngoing = blnNotificationIsOngoing;
		showNotification(strNotificationText, blnNotificationIsOngoing, null);
		if (objRssItem != null && objRssItem.strThumbnail != null && !objRssItem.strThumbnail.isEmpty()) {

			DataSource<CloseableReference<CloseableImage>> objDataSource = ImageFunctions.getFrescoImageDataSource(
					this,
					objRssItem.strThumbnail,
					0,
					(int) getResources().getDimension(android.R.dimen.notification_large_icon_width),
					(int) getResources().getDimension(android.R.dimen.notification_large_icon_height));
			if (objDataSource != null) {
				objDataSource.subscribe(new BaseBitmapDataSubscriber() {
					@Override
					protected void onNewResultImpl(Bitmap bitmap) {
						// Runs in the UI thread, as created with UiThreadImmediateExecutorService.getInstance()
						showNotification(strNotificationText, blnNotificationIsOngoing, (bitmap.isRecycled() ? null : bitmap));
					}

					@Override
					protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
					}
				}, UiThreadImmediateExecutorService.getInstance());
			}
		}
	}

	/**
	 * Builds and posts the notification. The large icon falls back from the given bitmap to the
	 * station artwork copy to the app logo; the content text is the station name, with a listen
	 * again suffix for an RSS item; the play or stop action follows intCurrentPlaybackState.
	 */
	private void showNotification(final CharSequence strNotificationText, final boolean blnNotificationIsOngoing, Bitmap objBitmap) {
		Log.d(TAG_NAME, "showNotification(" + strNotificationText + ", " + (blnNotificationIsOngoing ? "true" : "false") + ", " + (objBitmap == null ? "null" : "<Bitmap>") + ")");
		if (objBitmap == null) {
			if (objChromecastArtworkBitmapForNotification == null) {
				objBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
			} else {
				objBitmap = objChromecastArtworkBitmapForNotification;
			}
		}
		try {
			NotificationCompat.Builder objBuilder = new NotificationCompat.Builder(this, Channel.NOW_PLAYING)
					.setSmallIcon(R.drawable.notification_icon)
					.setLargeIcon(objBitmap)
					.setContentTitle(strNotificationText)
					.setShowWhen(false); // To avoid showing the notification date, we must explicitly set showWhen to false

			if (objCurrentStation != null) {
				objBuilder.setContentText(objCurrentStation.strName + (objRssItem == null ? "" : (" - " + getResources().getString(R.string.listen_again))));
			}

			objBuilder.setOngoing(blnNotificationIsOngoing);

			// Show the notification on the lock screen
			objBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			if (objMediaSession != null) {

				ComponentName objComponentName = new ComponentName(this, UKRDRadioPlayerService.class);
				int intActions = 0;
				// Stop is offered while playing or buffering and while waiting for a connection
				// with a start queued; Play only when STOPPED. With a null state, or NO_CONNECTION
				// without a queued start, neither is added.
				if (intCurrentPlaybackState == PlaybackState.PLAYING || intCurrentPlaybackState == PlaybackState.BUFFERING || (intCurrentPlaybackState == PlaybackState.NO_CONNECTION && blnStartPlayingWhenSetup)) {
					// If we're playing or buffering give the option to stop only. Note, if we are connecting and the user wants to stop it, we should give them the option.
					Intent objActionStopIntent = new Intent(ACTION_STOP);
					objActionStopIntent.setComponent(objComponentName);
					// All three service PendingIntents share request code 1 and flags 0; they stay
					// distinct because their actions differ, and actions are part of PendingIntent
					// matching.
					PendingIntent objActionStop = PendingIntent.getService(this, 1, objActionStopIntent, 0);
					objBuilder.addAction(objRssItem == null ? R.drawable.ubc_button_stop_32dp : R.drawable.ubc_button_stop_listen_again_32dp, getResources().getString(R.string.stop), objActionStop);
					intActions++;
				} else if (intCurrentPlaybackState == PlaybackState.STOPPED) {
					// If we're not playing, give the option to start playing
					Intent objActionPlayIntent = new Intent(ACTION_START);
					objActionPlayIntent.setComponent(objComponentName);

					PendingIntent objActionPlay = PendingIntent.getService(this, 1, objActionPlayIntent, 0);
					objBuilder.addAction(
							objRssItem == null ? R.drawable.ubc_button_play_32dp : R.drawable.ubc_button_play_listen_again_32dp
							, getResources().getString(R.string.play)
							, objActionPlay);
					intActions++;
				}

				android.support.v4.media.app.NotificationCompat.MediaStyle objMediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle();
				objMediaStyle.setMediaSession(objMediaSession.getSessionToken());

				// Is set when playing a listen again item: give the option to close listen again
				if (objRssItem != null) {
					Intent objActionListenAgainDismissIntent = new Intent(ACTION_CLOSE_LISTEN_AGAIN);
					objActionListenAgainDismissIntent.setComponent(objComponentName);
					PendingIntent objActionListenAgainDismiss = PendingIntent.getService(this, 1, objActionListenAgainDismissIntent, 0);
					objBuilder.addAction(R.drawable.ubc_button_close_listen_again_32dp, getResources().getString(R.string.listen_again_close), objActionListenAgainDismiss);

					if (intActions != 0) {
						// Compact view indexes follow the order of addAction: with a play or stop
						// action it is index 0 and close is 1, otherwise close is index 0.
						objMediaStyle.setShowActionsInCompactView(0, 1);
					} else {
						objMediaStyle.setShowActionsInCompactView(0);
					}
				} else {
					if (intActions != 0) {
						// Live audio shows its single action in compact view; with no action, no
						// compact actions are set.
						objMediaStyle.setShowActionsInCompactView(0);
					}
				}

				objBuilder.setStyle(objMediaStyle);
			}

			// add the options to launch back into the app when clicked
			Intent intentOpen = new Intent(this, UKRDRadioAppHome.class);
			PendingIntent objContentIntentOpen = PendingIntent.getActivity(this, 0, intentOpen, PendingIntent.FLAG_UPDATE_CURRENT);
			objBuilder.setContentIntent(objContentIntentOpen);

			// Let us know if the notification is dismissed by the user (i.e. swiped out of the notification centre)
			if (!blnNotificationIsOngoing) {
				// Only dismissible notifications get a delete intent, since ongoing ones cannot be
				// swiped away.
				Intent objNowPlayingNotificationDeletedReceiverIntent = new Intent(this, NowPlayingNotificationDeletedReceiver.class);
				PendingIntent objNowPlayingNotificationDeletedReceiver = PendingIntent.getBroadcast(this, 0, objNowPlayingNotificationDeletedReceiverIntent, 0);
				objBuilder.setDeleteIntent(objNowPlayingNotificationDeletedReceiver);
			}

			// Otherwise a stop scheduled by an earlier dismissible notification would take this
			// newer one out of the foreground.
			if (objStopForegroundRunnable != null) {
				try {
					objHandler.removeCallbacks(objStopForegroundRunnable);
				} catch (Exception objException) {
					Log.e(TAG_NAME, "Exception thrown removing callbacks for the stop foreground runnable: " + objException.toString());
					objException.printStackTrace();
				}
			}
			Log.d(TAG_NAME, " => startForeground()");
			// Each notification is posted through startForeground with the same id, so it replaces
			// the previous one and puts the service in the foreground.
			startForeground(R.id.notification, objBuilder.build());
			if (!blnNotificationIsOngoing) {
				// If this is not an ongoing notification (i.e. user not listening), then call stopForeground(false) after a few seconds, so that the notification stays where it is.
				try {
					objStopForegroundRunnable = new Runnable() {
						@Override
						public void run() {
							try {
								Log.d(TAG_NAME, "Stop foreground runnable: stopForeground(false)");
								stopForeground(false);
							} catch (Exception objException) {
								// Do nothing
							}
						}
					};
					// After 6000 ms the service leaves the foreground but keeps the notification
					// (false), which can then be swiped away.
					objHandler.postDelayed(objStopForegroundRunnable, 6000);
				} catch (Exception objException) {
					Log.e(TAG_NAME, "Exception thrown creating new stop foreground runnable: " + objException.toString());
					objException.printStackTrace();
					// We must ensure our notification can be cleared
					Log.d(TAG_NAME, "Calling stopForeground(true) immediately instead...");
					// Fallback when the delayed stop could not be scheduled: leave the foreground
					// at once and repost the same notification as an ordinary one.
					stopForeground(true);
					objNotificationManager.notify(R.id.notification, objBuilder.build());
				}
			}
		} catch (Exception objException) {
			Log.exception(getApplicationContext(), TAG_NAME, objException, "Exception thrown raising notification");
		}
	}

	/**
	 * Binds UKRDRadioNowPlayingService for the current transmitter when it has now playing
	 * details, returning early when the index is out of range or objNowPlaying is null. If already
	 * bound it unbinds and calls itself once more; the cleared bound flag sends that second call
	 * into the binding branch. objCurrentStation must be set.
	 */
	private void setupNowPlayingService() {
		Log.d(TAG_NAME, "setupNowPlayingService()");
		if (intTransmitterToListenTo >= objCurrentStation.arrTransmitters.size()) {
			// Listening to a transmitter that doesn't exist
			return;
		}
		if (objCurrentStation.arrTransmitters.get(intTransmitterToListenTo).objNowPlaying == null) {
			// The transmitter doesn't have a now playing setup
			return;
		}
		if (!blnNowPlayingServiceBound) {
			// The previous transmitter's item is dropped so nothing stale is cached before the
			// service reports.
			objNowPlayingItem = null;
			objNowPlayingServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(final ComponentName className, final IBinder service) {
					// Registration carries replyTo; the service's MESSAGE_OUT_CLIENT_REGISTERED
					// reply makes IncomingNowPlayingHandler send the transmitter details.
					objRemoteNowPlayingMessenger = new Messenger(service);
					try {
						final Message objMessage = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_REGISTER_CLIENT);
						objMessage.replyTo = objLocalNowPlayingMessenger;
						objRemoteNowPlayingMessenger.send(objMessage);
					} catch (final RemoteException exception) {
						Log.exception(UKRDRadioPlayerService.this, TAG_NAME, exception, "Error registering the client the now playing service");
					} catch (final Exception exception) {
						Log.exception(UKRDRadioPlayerService.this, TAG_NAME, exception, "Exception thrown registering now playing service client");
					}
				}

				@Override
				public void onServiceDisconnected(final ComponentName className) {
					// This is called when the connection with the service has been
					// unexpectedly disconnected -- that is, its process crashed.
					objRemoteNowPlayingMessenger = null;
					blnNowPlayingServiceBound = false;
					Log.w(TAG_NAME, "Warning: Connection to now playing service lost!");
					// Rebinds straight away after the connection to the now playing service is
					// lost.
					setupNowPlayingService();
				}
			};
			bindService(new Intent(this, UKRDRadioNowPlayingService.class), objNowPlayingServiceConnection, Context.BIND_AUTO_CREATE);
			// Set before the connection exists, so unbindNowPlayingService treats a pending bind
			// as bound.
			blnNowPlayingServiceBound = true;
		} else {
			unbindNowPlayingService();
			setupNowPlayingService();
		}
	}

	private void unregisterFromNowPlayingService() {
		if (objRemoteNowPlayingMessenger != null) {
			Message objMsg = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_UNREGISTER_CLIENT);
			objMsg.replyTo = objLocalNowPlayingMessenger;
			try {
				objRemoteNowPlayingMessenger.send(objMsg);
			} catch (Exception objException) {
				Log.e(TAG_NAME, "Exception unregistering from now playing service");
				objException.printStackTrace();
			}
		}
	}

	/**
	 * Resumes a listen again item at intRssItemLastPosition; live audio passes -1, which
	 * startPlayer(long) treats as no seek.
	 */
	private void startPlayer() {
		if (objRssItem != null) {
			// Resume from where we left off
			startPlayer(intRssItemLastPosition);
		} else {
			startPlayer(-1);
		}
	}

	/**
	 * With a prepared player that is not playing it acquires locks and focus, sets the pre-fade
	 * volume, seeks when the position is above 0 (83 s becomes 83,000 ms) and sets
	 * play-when-ready. Without a prepared player it runs setupPlayer(), which reads the saved
	 * station and transmitter from preferences rather than the fields in memory.
	 */
	private void startPlayer(long intSeconds) {
		Log.d(TAG_NAME, "startPlayer(" + intSeconds + ")");
		Log.d(TAG_NAME, " => Setup? " + (blnSetup ? "Yes" : "No"));
		if (blnSetup) {
			// we've already setup the player, so just start playing (seeking first if requested)
			try {
				if (objMediaPlayer != null && !isPlaying()) {
					aquireFocusAndLocksForPlaback();
					setPrePlayVolumeForFade();
					if (intSeconds > 0) {
						objMediaPlayer.seekTo(intSeconds * 1000);
					}
					objMediaPlayer.setPlayWhenReady(true);
				}
			} catch (Exception objException) {
				Log.exception(this, TAG_NAME, objException, "Exception thrown attempting to start playing", false);
			}
		}
		if (!blnSetup) {
			// we haven't already setup the player, so set it up now
			setupPlayer();
		}
	}

	/**
	 * Seeks only while an RSS item is playing; live streams and a paused item ignore the request.
	 * Seconds are converted to milliseconds for ExoPlayer.
	 */
	private void seekPlayer(long intSeconds) {
		Log.d(TAG_NAME, "seekPlayer()");
		Log.d(TAG_NAME, " => Setup? " + (blnSetup ? "Yes" : "No"));
		if (!isPlaying() || objRssItem == null || objMediaPlayer == null) {
			return;
		}
		try {
			objMediaPlayer.seekTo(intSeconds * 1000);
		} catch (Exception objException) {
			Log.e(TAG_NAME, "Exception setting seekTo position");
			objException.printStackTrace();
		}
	}

	/**
	 * A fade-in starts from silence; every other start resets the volume to full, undoing any
	 * earlier duck or fade.
	 */
	private void setPrePlayVolumeForFade() {
		// Set the volume, ready for a fade in once playing
		if (blnFadeInOnStart) {
			setVolume(0.0f);
		} else {
			setVolume(1.0f);
		}
	}

	private boolean blnAbortFade;

	/**
	 * Raises the volume from 0 by 0.05 every 500 ms on a handler of the calling thread, about
	 * twenty steps or ten seconds to full volume; a non-fading stopPlayer sets blnAbortFade and
	 * ends the ramp.
	 */
	private void fadeVolumeIn() {
		blnAbortFade = false;
		final Handler objHandler = new Handler();
		objHandler.post(new Runnable() {
			private float dblVolume = 0.0f;
			public void run() {
				if (!blnAbortFade) {
					setVolume(dblVolume);
					if (dblVolume < 1) {
						dblVolume += 0.05f;    //Increase by 5%
						objHandler.postDelayed(this, 500);
					}
				}
			}
		});
	}

	/**
	 * Lowers the volume from 1.0 by 0.05 every 500 ms and calls stopPlayer() once it reaches zero
	 * or below; this ramp does not read blnAbortFade.
	 */
	private void fadeVolumeOut() {
		final Handler objHandler = new Handler();
		objHandler.post(new Runnable() {
			private float dblVolume = 1.0f;
			public void run() {
				setVolume(dblVolume);
				if (dblVolume > 0) {
					dblVolume -= 0.05f;    //reduce by 5%
					objHandler.postDelayed(this, 500);
				} else {
					stopPlayer();
				}
			}
		});
	}

	/**
	 * The locks are taken once until released, while audio focus is requested on every call.
	 */
	private void aquireFocusAndLocksForPlaback() {
		if (!blnLocksAcquired) {
			objWakeLock.acquire();
			objWifiLock.acquire();
			blnLocksAcquired = true;
		}
		acquireAudioFocus();
	}

	/**
	 * Passing true keeps audio focus for a stop followed directly by a restart, as for a station
	 * or connection change. The flag is cleared even if a release threw, so the next acquire takes
	 * the locks again.
	 */
	private void releaseFocusAndLocksWhenStopped(boolean blnKeepAudioFocus) {
		if (!blnKeepAudioFocus) {
			releaseAudioFocus();
		}
		try {
			// Only locks taken by aquireFocusAndLocksForPlaback are released, as the wake lock
			// counts its acquires.
			if (blnLocksAcquired) {
				releaseWakeLock();
				releaseWifiLock();
			}
		} catch (final Exception objException) {
			Log.e(TAG_NAME, "Exception clearing wake or wifi locks");
			objException.printStackTrace();
		}
		blnLocksAcquired = false;
	}

	/**
	 * Requests lasting focus for the music stream; the result is only logged, so playback goes
	 * ahead even if focus is refused.
	 */
	private void acquireAudioFocus() {
		if (objAudioManager != null) {
			int intSuccess = objAudioManager.requestAudioFocus(getAudioFocusChangeListener(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			Log.d(TAG_NAME, "acquireAudioFocus result: " + intSuccess);
		}
	}

	private void releaseAudioFocus() {
		if (objAudioManager != null) {
			int intSuccess = objAudioManager.abandonAudioFocus(getAudioFocusChangeListener());
			Log.d(TAG_NAME, "releaseAudioFocus result: " + intSuccess);
		}
	}

	private void releaseWifiLock() {
		if (objWifiLock != null) {
			objWifiLock.release();
		}
	}

	private void releaseWakeLock() {
		if (objWakeLock != null) {
			objWakeLock.release();
		}
	}

	/**
	 * Default stop: give up focus, release a live player but pause an RSS item, no fade, and set
	 * STOPPED.
	 */
	private void stopPlayer() {
		Log.d(TAG_NAME, "stopPlayer()");
		stopPlayer(false, false, false, true);
	}

	private void stopPlayer(boolean blnKeepAudioFocus) {
		stopPlayer(blnKeepAudioFocus, false, false, true);
	}

	private void stopPlayer(boolean blnKeepAudioFocus, boolean blnReleaseMediaPlayer) {
		stopPlayer(blnKeepAudioFocus, blnReleaseMediaPlayer, false, true);
	}

	private void stopPlayer(boolean blnKeepAudioFocus, boolean blnReleaseMediaPlayer, boolean blnFadeOut) {
		stopPlayer(blnKeepAudioFocus, blnReleaseMediaPlayer, blnFadeOut, true);
	}

	/**
	 * Stops at once unless fading. A live stream, or any player when blnReleaseMediaPlayer is set,
	 * is stopped and released, with blnSetup false and the RSS item dropped; an RSS item is
	 * otherwise only paused, keeping its player and position. Focus, locks and state change only
	 * when something actually stopped or the network is down, so stopping an idle player while
	 * connected leaves the state as it was.
	 */
	private void stopPlayer(boolean blnKeepAudioFocus, boolean blnReleaseMediaPlayer, boolean blnFadeOut, boolean blnSetStoppedState) {
		Log.d(TAG_NAME, "stopPlayer(" + (blnKeepAudioFocus ? "true" : "false") + ", " + (blnReleaseMediaPlayer ? "true" : "false") + ", " + (blnFadeOut ? "true" : "false") + ")");
		boolean blnStopped = false;
		if (blnFadeOut) {
			fadeVolumeOut();
		} else {
			// Ends a fade-in that is still in progress.
			blnAbortFade = true;
			if (objMediaPlayer != null) {
				if (objRssItem == null || blnReleaseMediaPlayer) {
					// Content is live stream
					blnStopped = stopReleaseAndResetStandardMediaPlayer();
					blnSetup = false;
					objRssItem = null;
				} else {
					// Content is an RSS feed item, so pause it
					try {
						if (isPlaying()) {
							objMediaPlayer.setPlayWhenReady(false);
							blnStopped = true;
						}
					} catch (Exception e) {
						Log.e(TAG_NAME, "Exception thrown pausing RSS item playing");
						e.printStackTrace();
					}
				}
			}
		}
		// Checked after the stop, so with no network the state becomes NO_CONNECTION and the
		// queued start is cleared even when nothing was playing.
		boolean blnConnectionIsAvailable = Network.isConnected(this);

		if (blnStopped || !blnConnectionIsAvailable) {
			releaseFocusAndLocksWhenStopped(blnKeepAudioFocus);
			if (!blnConnectionIsAvailable) {
				blnStartPlayingWhenSetup = false;
				setPlaybackState(PlaybackState.NO_CONNECTION);
			} else if (blnSetStoppedState) {
				// Callers that restart straight away pass false for blnSetStoppedState, so the
				// client and notification are not told STOPPED between two streams.
				setPlaybackState(PlaybackState.STOPPED);
			}
		}
	}

	/**
	 * Does nothing when no player exists, so fade and duck steps taken before setup are lost.
	 */
	public void setVolume(float dblVolume) {
		if (objMediaPlayer != null) {
			objMediaPlayer.setVolume(dblVolume);
		}
	}


	// called to instruct the service to set up a station and transmitter, optionally playing straight away
	public void setupPlayer(final Station objStationSelected, int intTransmitterSelected, boolean blnPlayNow, int intAlt) {
		// The station must not be null. Any RSS item is dropped, so a live transmitter is set up,
		// playing at once only when blnPlayNow is true.
		Log.d(TAG_NAME, "setupPlayer(<Station>, <int>, <boolean>)");
		Log.d(TAG_NAME, " => Station: " + objStationSelected.strName);
		Log.d(TAG_NAME, " => Transmitter: " + intTransmitterSelected);
		Log.d(TAG_NAME, " => Start playing when ready? " + (blnPlayNow ? "Yes" : "No"));
		Log.d(TAG_NAME, " => Alt: " + intAlt);
		objCurrentStation = objStationSelected;
		intTransmitterToListenTo = intTransmitterSelected;
		blnStartPlayingWhenSetup = blnPlayNow;
		intTransmitterAlt = intAlt;
		// Saved before setup so that a later setup from preferences, such as startPlayer with no
		// prepared player, loads this selection.
		saveCurrentStationAndTransmitterToSharedPreferences();
		objRssItem = null;
		setupPlayerCommon();
	}

	/**
	 * Sets up a listen again item that plays once ready; unlike the live variant it leaves the
	 * saved preferences and transmitter fields untouched. The stopPlayer call runs while the
	 * previous objRssItem is still set; IncomingHandler clears that field before calling, which
	 * makes this stop release the player.
	 */
	public void setupPlayer(final Station objStationSelected, final Item objRssItem) {
		stopPlayer(); // ensure the stream (if its live) is stopped so that it can be released
		objCurrentStation = objStationSelected;
		this.objRssItem = objRssItem;
		blnStartPlayingWhenSetup = true;
		setupPlayerCommon();
	}

	// set up the player from the station and transmitter saved in the shared preferences
	public void setupPlayer() {
		// The fields in memory are replaced by the saved selection before setup.
		Log.d(TAG_NAME, "setupPlayer()");
		setStationAndTransmitterFromSharedPreferences();
		setupPlayerCommon();
	}

	/**
	 * Shared tail of the setupPlayer variants. With no transmitter chosen (-1) it asks the client
	 * and returns, even for an RSS item. It continues only when the station has transmitters or an
	 * RSS item is set; for live audio an out-of-range index falls back to 0 (index 3 on a
	 * two-transmitter station becomes 0), and a transmitter without a main stream unbinds now
	 * playing and reports MESSAGE_OUT_ERROR_NO_AUDIO_STREAM_URLS.
	 */
	private void setupPlayerCommon() {
		if (intTransmitterToListenTo == -1) {
			// No transmitter has been selected, so ask the client for station and transmitter details
			sendMessageToClient(MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER);
			return;
		}
		if ((objCurrentStation != null && objCurrentStation.arrTransmitters != null && objCurrentStation.arrTransmitters.size() > 0) || objRssItem != null) {
			// If we're playing a transmitter (i.e. objRssItem is null), check we've a valid transmitter selected
			if (objRssItem == null) {
				if (intTransmitterToListenTo >= objCurrentStation.arrTransmitters.size()) {
					// The station doesn't have the transmitter to listen to
					intTransmitterToListenTo = 0;
				}
				Transmitter objTransmitterObject = objCurrentStation.arrTransmitters.get(intTransmitterToListenTo);
				// Only the main stream decides this; alt streams and the low quality URL are not
				// consulted here.
				if (objTransmitterObject.strStream == null || objTransmitterObject.strStream.isEmpty()) {
					// There are no streams to use!
					unbindNowPlayingService();
					sendMessageToClient(MESSAGE_OUT_ERROR_NO_AUDIO_STREAM_URLS);
					return;
				}
			}
			setupConnectionTypeChangeListener();
			setupMediaPlayerObjectForStreamAndConnectionType();
		}
	}

	/**
	 * Installs the handler for connection type changes. The first report only records the type,
	 * and a report equal to the current type is ignored. Live audio that is playing is stopped
	 * with focus kept, a restart is queued and the state set to BUFFERING or NO_CONNECTION; then a
	 * change to a connected type rebuilds the player at the new quality if a start is queued, or
	 * else reports ready and STOPPED. A playing RSS item is not interrupted.
	 */
	private void setupConnectionTypeChangeListener() {
		objNetwork.setOnConnectionTypeChangeListener(new Network.OnConnectionTypeChangeListener() {
			@Override
			public void onConnectionTypeChange(int intConnectionType) {
				Log.d(TAG_NAME, "onConnectionTypeChange(" + intConnectionType + ")");
				Log.d(TAG_NAME, " => Existing connection type: " + intCurrentConnectionType);
				if (intCurrentConnectionType == Network.CONNECTION_TYPE_NOT_YET_DETECTED || intConnectionType == intCurrentConnectionType) {
					if (intCurrentConnectionType == Network.CONNECTION_TYPE_NOT_YET_DETECTED) {
						intCurrentConnectionType = intConnectionType;
					}
					return;
				}
				Log.d(TAG_NAME, " => Connection type changed...");
				// Types other than mobile, Wi-Fi and none leave this as BUFFERING and the quality
				// unchanged.
				PlaybackState intNetworkPlaybackState = PlaybackState.BUFFERING;
				switch (intConnectionType) {

					// Worked case: playing on Wi-Fi without the always-high preference, a move to
					// mobile sets low quality, tells the client and shows the low quality text,
					// then the live branch below stops the player and rebuilds it on the low
					// stream.
					case Network.CONNECTION_TYPE_MOBILE: {
						Log.d(TAG_NAME, "Change to connection type. Now Mobile");
						if (blnAlwaysHighQuality) {
							blnHighQuality = true;
							sendMessageToClient(MESSAGE_OUT_HIGH_QUALITY);
							if (isPlaying()) {
								showNotification(getText(R.string.stream_always_high_quality));
							}
						} else {
							blnHighQuality = false;
							sendMessageToClient(MESSAGE_OUT_LOW_QUALITY);
							if (isPlaying()) {
								showNotification(getText(R.string.stream_change_to_low_quality));
							}
						}
						break;
					}
					case Network.CONNECTION_TYPE_WIFI:
						Log.d(TAG_NAME, "Change to connection type. Now WiFi");
						blnHighQuality = true;
						sendMessageToClient(MESSAGE_OUT_HIGH_QUALITY);
						if (isPlaying()) {
							if (blnAlwaysHighQuality) {
								showNotification(getText(R.string.stream_always_high_quality));
							} else {
								showNotification(getText(R.string.stream_change_to_high_quality));
							}
						}
						break;

					case Network.CONNECTION_TYPE_NO_CONNECTION:
						Log.d(TAG_NAME, "Change to connection type. Now No Connection");
						intNetworkPlaybackState = PlaybackState.NO_CONNECTION;
						break;
				}
				boolean blnPlaying = isPlaying();
				if (objRssItem != null) {
					// we're playing a podcast, so we don't restart the stream whilst it's playing
					intCurrentConnectionType = intConnectionType;
					// Losing the connection during an RSS item only records the type here.
					if (intCurrentConnectionType != Network.CONNECTION_TYPE_NO_CONNECTION) {
						// the user still has a connection
						if (!blnPlaying) {
							if (blnStartPlayingWhenSetup) {
								setupMediaPlayerObjectForStreamAndConnectionType();
							} else {
								sendMessageToClient(MESSAGE_OUT_PLAYER_READY);
								setPlaybackState(PlaybackState.STOPPED);
							}
						} else {
							sendPlayingMessageToClient(); // update the player UI
						}
					}
				} else {
					// we're playing live audio, we'll stop the stream and re-load the stream in the appropriate quality
					if (blnPlaying) {
						stopPlayer(true, false, false, false); // will set blnSetup to false.
						// Set after stopPlayer, which clears it when the network check fails, so
						// the stream restarts once a connection returns.
						blnStartPlayingWhenSetup = true;
						setPlaybackState(intNetworkPlaybackState);
					}
					intCurrentConnectionType = intConnectionType;
					if (intCurrentConnectionType != Network.CONNECTION_TYPE_NO_CONNECTION) {
						// Forces the next start to build a fresh player even if stopPlayer
						// released nothing.
						blnSetup = false;
						if (blnStartPlayingWhenSetup) {
							setupMediaPlayerObjectForStreamAndConnectionType();
						} else {
							sendMessageToClient(MESSAGE_OUT_PLAYER_READY);
							setPlaybackState(PlaybackState.STOPPED);
						}
					}
				}
			}
		});
	}

	// Returns true if the player was playing when it was stopped and released
	private boolean stopReleaseAndResetStandardMediaPlayer() {
		// blnSetup is cleared even when there was no player; the result is true only when
		// play-when-ready was set, so callers use it to tell a reconnect from a first start.
		boolean blnStopped = false;
		try {
			if (objMediaPlayer != null) {
				try {
					if (isPlaying()) {
						blnStopped = true;
						objMediaPlayer.stop();
					}
				} catch (Exception objException) {
					Log.exception(this, TAG_NAME, objException, "Exception getting playing status in stopReleaseAndResetStandardMediaPlayer()", false);
				}
				try {
					objMediaPlayer.release(); // call release() to release resources used by the MediaPlayer
				} catch (Exception objException) {
					Log.exception(this, TAG_NAME, objException, "Exception releasing media player in stopReleaseAndResetStandardMediaPlayer()", false);
				}
				objMediaPlayer = null;
			}
			blnSetup = false;
		} catch (Exception objException) {
			Log.exception(this, TAG_NAME, objException, "Exception in stopReleaseAndResetStandardMediaPlayer()");
		}
		return blnStopped;
	}

	/**
	 * Starts the once-a-second position reports for RSS items only, and only when no copy is
	 * already queued.
	 */
	private void startTrackPositionRunnableIfRequired() {
		if (!blnTrackPositionRunnableRunning && objRssItem != null) {
			blnTrackPositionRunnableRunning = true;
			objTrackPositionHandler.post(objTrackPositionRunnable);
		}
	}

	/**
	 * Builds a new ExoPlayer for the current selection. It fetches station artwork in the
	 * background, binds now playing for live audio or announces the RSS item, and stops with a
	 * ready notification if no start is queued. Otherwise it chooses the stream for the connection
	 * type, releases any old player, creates and prepares a new one with locks and focus held,
	 * sets BUFFERING and blnSetup, and calls startPlayer; the listener then drives PLAYING,
	 * reconnects and errors.
	 */
	private void setupMediaPlayerObjectForStreamAndConnectionType() {
		Log.d(TAG_NAME, "setupMediaPlayerObjectForStreamAndConnectionType()");
		boolean blnNewStream;

		// Fetch chromecast image, at same time
		DataSource<CloseableReference<CloseableImage>> objDataSource = ImageFunctions.getFrescoImageDataSource(
				this,
				objCurrentStation.strChromecastArtworkUrl,
				(int) getResources().getDimension(android.R.dimen.notification_large_icon_width),
				(int) getResources().getDimension(android.R.dimen.notification_large_icon_height));
		if (objDataSource != null) {
			objDataSource.subscribe(new BaseBitmapDataSubscriber() {
				@Override
				protected void onNewResultImpl(Bitmap bitmap) {
					if (!bitmap.isRecycled()) {
						// A copy is stored because the delivered bitmap belongs to the image
						// pipeline; tidy recycles this copy.
						objChromecastArtworkBitmapForNotification = bitmap.copy(bitmap.getConfig(), true);
					}
				}

				@Override
				protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
				}
			}, UiThreadImmediateExecutorService.getInstance());
		}

		if (objRssItem == null) {
			setupNowPlayingService();
		} else {
			// we're playing a podcast, use the RSSItem passed to us by the main activity
			unbindNowPlayingService();
			// Wraps the RSS item in a NowPlayingItem so the client receives the same message type
			// as for live track changes.
			objNowPlayingItem = new NowPlayingItem();
			objNowPlayingItem.objRssItem = objRssItem;
			if (objClientMessenger != null) {
				// Let the client know what's playing
				Message objMsg = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_OUT_NOWPLAYING_CHANGED);
				objMsg.getData().putParcelable("currentNowPlayingItem", objNowPlayingItem);
				try {
					objClientMessenger.send(objMsg);
				} catch (Exception objException) {
					Log.exception(this, TAG_NAME, objException, "Error: Unable to send new NowPlayingItem to client");
				}
			}
			updateNowPlayingNotificationAndRemote();
		}

		// When no start is queued the method returns before any player is created or released, and
		// blnSetup keeps its previous value.
		if (!blnStartPlayingWhenSetup) {
			// Don't start playing straight away, just get the service ready
			showNotification(getResources().getString(R.string.player_service_ready), true);
			sendTransmitterDetailsToNowPlayingService();
			setPlaybackState(PlaybackState.STOPPED);
			sendMessageToClient(MESSAGE_OUT_PLAYER_READY);
			Log.d(TAG_NAME, " => Will now wait for client to start the player as required.");
			return;
		}

		SharedPreferences objSharedPreferences = getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);

		// listening to an RSS item always uses the higher quality stream
		blnAlwaysHighQuality = objRssItem != null || objSharedPreferences.getBoolean("alwaysUseHighQualityStreams", false);

		String strNewStream;
		String strNewStreamLow;
		// An unknown or disconnected type is read again from Network here, so a stale
		// no-connection value does not block a setup once the network is back.
		if (intCurrentConnectionType == Network.CONNECTION_TYPE_NOT_YET_DETECTED || intCurrentConnectionType == Network.CONNECTION_TYPE_NO_CONNECTION) {
			intCurrentConnectionType = objNetwork.getConnectionType();
		}
		if (objRssItem == null) {
			if (intTransmitterToListenTo >= objCurrentStation.arrTransmitters.size()) {
				// This transmitter does not exist in the station selected
				intTransmitterToListenTo = 0;
			}

			Transmitter objTransmitterObject = objCurrentStation.arrTransmitters.get(intTransmitterToListenTo);

			Log.d(TAG_NAME, " -> Connection: " + intCurrentConnectionType);

			// An alt index outside arrAltStreams, including -1, falls back to the transmitter's
			// own streams; with two alts, index 1 is used but index 2 is not.
			if (intTransmitterAlt >= 0 && intTransmitterAlt < objTransmitterObject.arrAltStreams.size()) {
				Alt objAlt = objTransmitterObject.arrAltStreams.get(intTransmitterAlt);
				strNewStream = objAlt.strStream;
				strNewStreamLow = objAlt.strStreamLow;
			} else {
				strNewStream = objTransmitterObject.strStream;
				strNewStreamLow = objTransmitterObject.strStreamLow;
			}
		} else {
			// An RSS item has a single link, used for both qualities.
			strNewStream = objRssItem.strLink;
			strNewStreamLow = objRssItem.strLink;
		}

		String strPlayStream;
		// Any connection type but mobile and WiFi means no connection. Mobile uses the low
		// stream unless high quality is forced, and WiFi always uses the high stream.
		switch (intCurrentConnectionType) {
			case Network.CONNECTION_TYPE_MOBILE:
				// Worked case: on mobile with always-high set, a setup whose high URL equals the
				// last one gives blnNewStream false, which for live audio later adds the reconnect
				// parameter.
				if (blnAlwaysHighQuality) {
					// we're allowed to use the high quality stream
					blnNewStream = !strNewStream.equalsIgnoreCase(strLastHighStreamUrl);
					blnHighQuality = true;
					sendMessageToClient(MESSAGE_OUT_HIGH_QUALITY);
					showNotification(getText(R.string.stream_always_high_quality));
					strPlayStream = strNewStream;
				} else {
					// mobile data and we need to use the low quality stream
					blnNewStream = !strNewStreamLow.equalsIgnoreCase(strLastLowStreamUrl);
					blnHighQuality = false;
					sendMessageToClient(MESSAGE_OUT_LOW_QUALITY);
					showNotification(getText(R.string.stream_using_low_quality));
					strPlayStream = strNewStreamLow;
				}
				break;
			case Network.CONNECTION_TYPE_WIFI: {
				blnNewStream = !strNewStream.equalsIgnoreCase(strLastHighStreamUrl);
				blnHighQuality = true;
				sendMessageToClient(MESSAGE_OUT_HIGH_QUALITY);
				if (blnAlwaysHighQuality) {
					showNotification(getText(R.string.stream_always_high_quality));
				} else {
					showNotification(getText(R.string.stream_using_high_quality));
				}
				strPlayStream = strNewStream;
				break;
			}
			default:
				// user doesn't have a connection
				setPlaybackState(PlaybackState.NO_CONNECTION);
				// inform the user as to why the stream isn't picking up, and inform them if playing will re-start when a connection is restored
				showNotification(getText(blnStartPlayingWhenSetup ? R.string.stream_err_no_connection_short_will_auto_start_on_connect : R.string.stream_err_no_connection_short), false);
				// Returns before any player exists with the start still queued, so the connection
				// change handler sets up once a network type is reported.
				return;
		}
		// Saved before the parameters below are appended, so the next comparison uses the plain
		// URLs.
		strLastHighStreamUrl = strNewStream;
		strLastLowStreamUrl = strNewStreamLow;

		// Only URLs containing this marker text after their first character get the app version
		// name and app name appended as URL-encoded query parameters.
		if (strPlayStream.indexOf("streams.example") > 0) {
			try {
				strPlayStream += "?aa=" + URLEncoder.encode(getPackageManager().getPackageInfo(getPackageName(), 0).versionName, "UTF-8") + "&an=" + URLEncoder.encode(getString(R.string.app_name), "UTF-8");
				// The "rc" value is the current time in whole seconds with each digit replaced
				// through StringUtils.replaceChars.
				if (objRssItem == null && !blnNewStream) {
					// we're reconnecting to the same live stream, so add a changing parameter to force a fresh connection
					strPlayStream += "&rc=" + StringUtils.replaceChars("" + (System.currentTimeMillis() / 1000), "0123456789", "5034216798");
				}
			} catch (Exception objException) {
				// A failure while building the parameters is only logged, and the stream is still
				// played.
				Log.e(TAG_NAME, "Error: " + objException.toString());
			}
		}

		Log.d(TAG_NAME, " => Stream: " + strPlayStream);

		try {
			// release the existing player object ready for re-use
			if (stopReleaseAndResetStandardMediaPlayer()) {
				// let the client know the stream is being re-connected
				sendMessageToClient(MESSAGE_OUT_RECONNECTING);
				sendTransmitterDetailsToNowPlayingService();
			}

			Log.d(TAG_NAME, " => Setting up new ExoPlayer object...");

			final Context objContext = getApplicationContext();
			// A new player is built for every setup that reaches here; DefaultTrackSelector
			// chooses the audio track.
			objMediaPlayer = ExoPlayerFactory.newSimpleInstance(objContext, new DefaultTrackSelector());

			// Always ensure we acquire audio focus and the required wifi and wake locks
			Log.d(TAG_NAME, " => Acquire audio focus and wifi locks...");
			// Locks and focus are taken before buffering and held until a later stop releases
			// them.
			aquireFocusAndLocksForPlaback();

			DefaultDataSourceFactory objDataSourceFactory = new DefaultDataSourceFactory(objContext, Util.getUserAgent(objContext, "com.daldedor.radioapp"));

			Uri objNewStreamUri = Uri.parse(strPlayStream);
			// ExtractorMediaSource plays a single progressive stream from the URI.
			ExtractorMediaSource objMediaSource = new ExtractorMediaSource.Factory(objDataSourceFactory).createMediaSource(objNewStreamUri);

			objMediaPlayer.addListener(new Player.EventListener() {
				@Override
				public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
					Log.d(TAG_NAME, "ExoPlayer.onTimelineChanged()");
				}

				@Override
				public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
					Log.d(TAG_NAME, "ExoPlayer.onTracksChanged()");
				}

				@Override
				public void onLoadingChanged(boolean isLoading) {
					Log.d(TAG_NAME, "ExoPlayer.onLoadingChanged(" + (isLoading ? "true" : "false") + ")");
				}

				@Override
				public void onPlayerStateChanged(boolean playWhenReady, int intState) {
					Log.d(TAG_NAME, "ExoPlayer.onPlayerStateChanged(" + (playWhenReady ? "true" : "false") + ", " + intState + ")");
					switch (intState) {
						case Player.STATE_IDLE: {
							break;
						}
						case Player.STATE_BUFFERING: {
							// Reposts the last now playing text as ongoing; before any track text
							// exists this is an empty title.
							showNotification(strLastNowPlayingNotification, true);
							sendMessageToClient(MESSAGE_OUT_RECONNECTING);
							break;
						}
						case Player.STATE_ENDED:
						case Player.STATE_READY: {
							// Buffering finished... READY without play-when-ready is a pause, not the end.
							if (intState == Player.STATE_READY && objMediaPlayer.getPlayWhenReady()) {
								// The queued start is satisfied, so it is cleared here.
								blnStartPlayingWhenSetup = false;

								setPlaybackState(PlaybackState.PLAYING);

								if (blnFadeInOnStart) {
									blnFadeInOnStart = false;
									fadeVolumeIn();
								}

								startTrackPositionRunnableIfRequired();

								if (objRssItem != null) {
									// inform the client of the duration
									long intDuration = objMediaPlayer.getDuration() / 1000;
									// Milliseconds to seconds, e.g. 3,600,000 ms gives 3600;
									// ExoPlayer reports an unknown duration as a negative value,
									// which is sent as -1.
									if (intDuration < 0) {
										intDuration = -1;
									}
									Log.d(TAG_NAME, " => Duration: " + intDuration);
									sendMessageToClient(MESSAGE_OUT_MEDIA_INFO_DURATION, (int) intDuration);
								}
							} else if (intState == Player.STATE_ENDED) {
								// We're done

								if (objRssItem == null) {
									// live stream: release the player, so that we can reconnect
									try {
										// Released directly rather than through stopPlayer, so no
										// STOPPED state or focus release happens here.
										objMediaPlayer.release();
									} catch (Exception objException) {
										Log.exception(UKRDRadioPlayerService.this, TAG_NAME, objException, "Exception thrown releasing media player on completion", false);
									}
									objMediaPlayer = null;
									blnSetup = false;
								}

								// A station reply from the client goes through setupPlayer, which
								// replaces this flag with the reply's own play request.
								blnStartPlayingWhenSetup = true;

								// Ends seen with the counter at 0, 1 and 2 each ask the client for
								// the station again; the next end sends the no-connection error
								// and resets the counter. An RSS item's end goes straight to the
								// error branch and keeps its player.
								if ((intOnCompleteEvents < 3) && objRssItem == null) {
									Log.d(TAG_NAME, " => Reconnecting...");
									intOnCompleteEvents++;
									sendMessageToClient(MESSAGE_OUT_RECONNECTING); // get the app to wait and re-try (and let the ui know)
									sendMessageToClient(MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER); // ask the client for the current station and transmitter
								} else {
									Log.d(TAG_NAME, " => MediaPlayer.onCompletion event fired > 3 times (or RSS item ended), sending MESSAGE_OUT_STOPPED...");
									intOnCompleteEvents = 0;
									sendMessageToClient(MESSAGE_OUT_ERROR_NO_CONNECTION); // if we exceed 3 attempts then its game over...
								}
							}
							break;
						}
					}
				}

				@Override
				public void onPlayerError(ExoPlaybackException error) {
					Log.d(TAG_NAME, "ExoPlayer.onPlayerError()");
				}

				@Override
				public void onPositionDiscontinuity(int reason) {
					Log.d(TAG_NAME, "ExoPlayer.onPositionDiscontinuity(" + reason + ")");
					// Only internal discontinuities rebuild the player; other reasons are only
					// logged.
					if (reason == Player.DISCONTINUITY_REASON_INTERNAL) {
						// Re-load the media player so that we continue playing the stream
						stopPlayer(true, false, false, false); // will set blnSetup to false.
						blnStartPlayingWhenSetup = true;
						setupMediaPlayerObjectForStreamAndConnectionType();
					}
				}

				@Override
				public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
					Log.d(TAG_NAME, "ExoPlayer.onPlaybackParametersChanged()");
				}

				@Override
				public void onSeekProcessed() {
					Log.d(TAG_NAME, "ExoPlayer.onSeekProcessed()");
				}

				@Override
				public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
					Log.d(TAG_NAME, "ExoPlayer.onShuffleModeEnabledChanged(" + shuffleModeEnabled + ")");
				}

				@Override
				public void onRepeatModeChanged(int repeatMode) {
					Log.d(TAG_NAME, "ExoPlayer.onRepeatModeChanged(" + repeatMode + ")");
				}

			});

			// Prepare the player without playing; playing is started below if required
			Log.d(TAG_NAME, " => objMediaPlayer.prepare(<Uri [" + strPlayStream + "]>)");

			// Play-when-ready starts false so startPlayer, which only acts on a player that is not
			// playing, can set the volume and seek before starting it.
			objMediaPlayer.setPlayWhenReady(false);
			objMediaPlayer.prepare(objMediaSource);

			setPlaybackState(PlaybackState.BUFFERING);
			// From here startPlayer treats this player as prepared.
			blnSetup = true;

			if (!blnStartPlayingWhenSetup) {
				Log.d(TAG_NAME, " => Inform client player ready...");
				sendMessageToClient(MESSAGE_OUT_PLAYER_READY);
				if (objMediaSession != null) {
					// A player prepared but waiting to be started is shown as paused at its
					// current position.
					objMediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, getCurrentMediaPosition(), 1.0f).build());
				}
				return;
			}
		} catch (Exception objException) {
			Log.exception(this, TAG_NAME, objException, "Error: Unable to start player: " + objException.toString());
			sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_PLAY);
			return;
		}
		// Cleared before startPlayer; with blnSetup now true it takes the resume branch, seeking
		// an RSS item to intRssItemLastPosition when that is above 0.
		blnStartPlayingWhenSetup = false;
		startPlayer();
		startTrackPositionRunnableIfRequired();
	}

	// Returns the alt stream of the given transmitter to use for the given location, or -1 if none
	private static int getAltForLocation(Station objStation, int intTransmitterID, Location objLocation) {
		// Picks the first alt, in list order, whose useForLocation accepts the location; with alts
		// [A, B] where only B accepts it, the result is 1. An out-of-range transmitter or a null
		// location gives -1.
		int intAlt = -1;
		if (intTransmitterID >= 0 && intTransmitterID < objStation.arrTransmitters.size() && objLocation != null) {
			Transmitter objTransmitter = objStation.arrTransmitters.get(intTransmitterID);
			for (int intAltLoop = 0; intAltLoop < objTransmitter.arrAltStreams.size(); intAltLoop++) {
				if (objTransmitter.arrAltStreams.get(intAltLoop).useForLocation(objLocation)) {
					intAlt = intAltLoop;
					break;
				}
			}
		}
		return intAlt;
	}

	/**
	 * Pauses playback for phone calls. The service is held through a WeakReference so the
	 * telephony registration does not keep it reachable; callbacks after it is collected return at
	 * once.
	 */
	private static class CallListener extends PhoneStateListener {
		private final WeakReference<UKRDRadioPlayerService> objParent;

		private CallListener(UKRDRadioPlayerService objService) {
			objParent = new WeakReference<>(objService);
		}

		@Override
		public void onCallStateChanged(int intState, String strIncomingNumber) {
			UKRDRadioPlayerService objService = objParent.get();
			if (objService == null) {
				return;
			}
			switch (intState) {
				// Going off hook while playing publishes a paused session state, stops the player
				// (releasing a live stream, pausing an RSS item) and remembers the pause; ringing
				// is not handled, so playback continues until the call is answered.
				case TelephonyManager.CALL_STATE_OFFHOOK:
					try {
						if (objService.isPlaying()) {
							objService.objMediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, objService.getCurrentMediaPosition(), 1.0f).build());
							objService.stopPlayer();
							objService.blnPausedForPhoneCall = true;
						} else {
							objService.blnPausedForPhoneCall = false;
						}
					} catch (Exception objException) {
						Log.exception(objService, TAG_NAME, objException, "Error getting media player status, or stopping media player");
						objService.blnPausedForPhoneCall = false;
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					// Back to idle after such a pause rebuilds the player with a start queued
					// rather than calling startPlayer, so a released live stream reconnects and an
					// RSS item resumes at its saved position.
					if (objService.blnPausedForPhoneCall) {
						objService.blnPausedForPhoneCall = false;
						objService.blnStartPlayingWhenSetup = true;
						objService.setupMediaPlayerObjectForStreamAndConnectionType();
					}
					break;
			}
		}
	}

	/**
	 * The notification is reposted only while playing, but session metadata is updated in each
	 * case: the listen again title for an RSS item, track title, artist and release title when
	 * UKRDRadioAppHome.showPlayOptions accepts the now playing item, and the waiting text
	 * otherwise.
	 */
	private void updateNowPlayingNotificationAndRemote() {
		try {
			if (isPlaying()) {
				showNowPlayingNotification();
			}
			if (objRssItem != null) {
				updateRemoteMessage(getResources().getString(R.string.listen_again), "", objRssItem.strTitle);
			} else {
				if (UKRDRadioAppHome.showPlayOptions(objNowPlayingItem)) {
					updateRemoteMessage(objNowPlayingItem.objTrack.strTitle, objNowPlayingItem.objTrack.objArtist.strName, objNowPlayingItem.objTrack.objRelease.strTitle);
				} else {
					updateRemoteMessage(getResources().getString(R.string.player_waiting_for_next_track));
				}
			}
		} catch (Exception objException) {
			Log.e(TAG_NAME, "Exception thrown updating now playing notification and remote");
			objException.printStackTrace();
		}
	}

	/**
	 * Handles replies from the now playing service. A registration reply is answered with the
	 * transmitter details and goes no further; other messages are forwarded to a registered client
	 * as a copy, and a new now playing item is first cached and shown in the notification and
	 * session.
	 */
	private static class IncomingNowPlayingHandler extends Handler {
		private final WeakReference<UKRDRadioPlayerService> objParent;

		IncomingNowPlayingHandler(UKRDRadioPlayerService objService) {
			objParent = new WeakReference<>(objService);
		}

		@Override
		public void handleMessage(Message objMsg) {
			Log.d(TAG_NAME, "Message from now playing: " + objMsg.what);
			UKRDRadioPlayerService objService = objParent.get();
			if (objService == null) {
				return;
			}
			switch (objMsg.what) {
				case UKRDRadioNowPlayingService.MESSAGE_OUT_CLIENT_REGISTERED:
					// The now playing service requests the transmitter details
					objService.sendTransmitterDetailsToNowPlayingService();
					// Returning here means this reply is not forwarded to the client.
					return;
				case UKRDRadioNowPlayingService.MESSAGE_OUT_NOWPLAYING_CHANGED: {
					// New now playing item
					objMsg.getData().setClassLoader(NowPlayingItem.class.getClassLoader());
					// The class loader is set before getParcelable so the bundle can rebuild the
					// app's NowPlayingItem class.
					objService.objNowPlayingItem = objMsg.getData().getParcelable("currentNowPlayingItem");
					objService.updateNowPlayingNotificationAndRemote();
					break;
				}
			}
			// Every now playing message, including MESSAGE_OUT_CLIENT_REGISTERED, is also forwarded to the client as a
			// copy, since the incoming message is recycled after handling.
			if (objService.objClientMessenger != null) {
				try {
					Message objCopy = new Message();
					objCopy.copyFrom(objMsg);
					objService.objClientMessenger.send(objCopy);
				} catch (RemoteException objException) {
					Log.exception(objService, TAG_NAME, objException, "Error: Unable to raise NowPlaying message to client");
					// do nothing...
				}
			}
		}
	}

	/**
	 * Sends the current transmitter's now playing details to the now playing service, falling back
	 * to transmitter 0 when the index is out of range; nothing is sent before the service is
	 * connected. objCurrentStation must be set.
	 */
	private void sendTransmitterDetailsToNowPlayingService() {
		Message objMsg = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_NOW_PLAYING_OBJECT);
		if (intTransmitterToListenTo >= objCurrentStation.arrTransmitters.size()) {
			// We're listening to a transmitter ID that doesn't exist in the current station
			intTransmitterToListenTo = 0;
		}
		objMsg.getData().putParcelable("currentNowPlayingItem", objCurrentStation.arrTransmitters.get(intTransmitterToListenTo).objNowPlaying);
		try {
			if (objRemoteNowPlayingMessenger != null) {
				objMsg.replyTo = objLocalNowPlayingMessenger;
				objRemoteNowPlayingMessenger.send(objMsg);
			}
		} catch (Exception objException) {
			Log.exception(this, TAG_NAME, objException, "Error: Unable to send NowPlaying item to the NowPlaying service");
		}
	}

	/**
	 * Receives client messages. The first switch only logs, before the service reference is
	 * checked; the second acts, and returns early once the service has been collected. One client
	 * is tracked at a time: a register replaces the previous replyTo and an unregister clears it.
	 */
	private static class IncomingHandler extends Handler {
		private final WeakReference<UKRDRadioPlayerService> objParent;

		IncomingHandler(UKRDRadioPlayerService objService) {
			objParent = new WeakReference<>(objService);
		}

		@Override
		public void handleMessage(Message objMsg) {
			Log.d(TAG_NAME, "handleMessage(" + objMsg.what + ")");

			switch (objMsg.what) {
				case UKRDRadioPlayerService.MESSAGE_IN_REGISTER_CLIENT: {
					Log.d(TAG_NAME, " => MESSAGE_IN_REGISTER_CLIENT");
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_UNREGISTER_CLIENT: {
					Log.d(TAG_NAME, " => MESSAGE_IN_UNREGISTER_CLIENT");
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_SOCKET_SERVER_SUBSCRIBE: {
					Log.d(TAG_NAME, " => MESSAGE_IN_SOCKET_SERVER_SUBSCRIBE");
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_CURRENT_STATION_AND_TRANSMITTER: {
					Log.d(TAG_NAME, " => MESSAGE_IN_CURRENT_STATION_AND_TRANSMITTER");
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_REQUEST_NOW_PLAYING: {
					Log.d(TAG_NAME, " => MESSAGE_IN_REQUEST_NOW_PLAYING");
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_REQUEST_PLAYING_STATUS: {
					Log.d(TAG_NAME, " => MESSAGE_IN_REQUEST_PLAYING_STATUS");
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_LOGGED_IN_USER_CHANGED: {
					Log.d(TAG_NAME, " => MESSAGE_IN_LOGGED_IN_USER_CHANGED");
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_PLAY: {
					Log.d(TAG_NAME, " => MESSAGE_IN_PLAY");
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_STOP: {
					Log.d(TAG_NAME, " => MESSAGE_IN_STOP");
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_EXIT: {
					Log.d(TAG_NAME, " => MESSAGE_IN_EXIT");
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_RESET: {
					Log.d(TAG_NAME, " => MESSAGE_IN_RESET");
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_SEEK: {
					Log.d(TAG_NAME, " => MESSAGE_IN_SEEK");
					break;
				}
			}
			UKRDRadioPlayerService objService = objParent.get();
			if (objService == null) {
				return;
			}
			switch (objMsg.what) {
				case UKRDRadioPlayerService.MESSAGE_IN_REGISTER_CLIENT:
					// The latest registering client replaces any earlier one.
					objService.objClientMessenger = objMsg.replyTo;

					objService.sendMessageToClient(MESSAGE_OUT_CLIENT_REGISTERED); // let the client know we're ready...
					if (objService.blnRssItemPlayClosedWhilstClientUnregistered) {
						// Listen again was closed (from the notification) whilst no client was registered, so let the client know
						objService.sendMessageToClient(MESSAGE_OUT_CLOSED_LISTEN_AGAIN_PLAYER_WHILST_CLIENT_UNREGISTERED);
						objService.blnRssItemPlayClosedWhilstClientUnregistered = false;
					}
					// A client that registers before setup is asked for a station. Otherwise it
					// gets the current status, except with no connection, where nothing
					// is sent.
					if (!objService.blnSetup) {
						objService.sendMessageToClient(MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER);
					} else {
						// Let the newly registered client know our playing status
						if (objService.intCurrentConnectionType != Network.CONNECTION_TYPE_NO_CONNECTION) {
							if (objService.isPlaying()) {
								objService.sendPlayingMessageToClient();
							} else {
								objService.sendMessageToClient(MESSAGE_OUT_STOPPED);
							}
						}
					}
					break;
				case UKRDRadioPlayerService.MESSAGE_IN_REQUEST_NOW_PLAYING: {
					// Nothing is sent until a now playing item has been cached.
					if (objService.objClientMessenger != null && objService.objNowPlayingItem != null) {
						// Send the currently saved nowPlayingItem back to the client
						Message objMsgOut = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_OUT_NOWPLAYING_CHANGED);
						objMsgOut.getData().putParcelable("currentNowPlayingItem", objService.objNowPlayingItem);
						try {
							objService.objClientMessenger.send(objMsgOut);
						} catch (RemoteException objException) {
							Log.exception(objService, TAG_NAME, objException, "Error: Unable to send NowPlayingItem to client");
						}
					}
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_REQUEST_PLAYING_STATUS: {
					if (objService.isPlaying()) {
						// The player is playing, let the user know what is playing
						objService.sendPlayingMessageToClient();
					} else {
						// The player is not playing, tell the user this
						objService.sendMessageToClient(MESSAGE_OUT_STOPPED);
					}
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_UNREGISTER_CLIENT:
					objService.objClientMessenger = null;
					break;
				case UKRDRadioPlayerService.MESSAGE_IN_PLAY_RSS_ITEM: {
					objMsg.getData().setClassLoader(Station.class.getClassLoader());
					// Clearing the item first makes setupPlayer's stopPlayer release the current
					// player rather than pause a previous listen again item, and -1 means
					// startPlayer does not seek the new item.
					objService.objRssItem = null;
					objService.intRssItemLastPosition = -1;
					objService.setupPlayer(objMsg.getData().getParcelable("currentStation"), objMsg.getData().getParcelable("rssAudioItem"));
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_SOCKET_SERVER_SUBSCRIBE: {
					// Pass the socket server subscription on to the now playing service, which handles the registration
					if (objService.objRemoteNowPlayingMessenger != null) {
						Message objMsgToNowPlaying = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_SUBSCRIBE);
						objMsgToNowPlaying.replyTo = objService.objLocalNowPlayingMessenger; // the messenger we want calls back to eventually
						objMsgToNowPlaying.getData().putString("socketServerSubscriptionCommand", objMsg.getData().getString("socketServerSubscriptionCommand"));
						if (objService.intTransmitterToListenTo >= objService.objCurrentStation.arrTransmitters.size()) {
							// The transmitter ID doesn't exist in the current station, so use the first transmitter
							objService.intTransmitterToListenTo = 0;
						}
						objMsgToNowPlaying.getData().putParcelable("currentNowPlayingItem", objService.objCurrentStation.arrTransmitters.get(objService.intTransmitterToListenTo).objNowPlaying);
						try {
							objService.objRemoteNowPlayingMessenger.send(objMsgToNowPlaying);
						} catch (Exception objException) {
							Log.exception(objService, TAG_NAME, objException, "Error: Unable to send socket server subscribe command to the NowPlaying service");
						}
					}
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_PLAY: {
					objService.blnStartPlayingWhenSetup = true;
					objService.startPlayer();
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_STOP: {
					// Clearing the last URLs makes the next setup treat any stream as new, so no
					// reconnect parameter is added.
					objService.stopPlayer();
					objService.strLastHighStreamUrl = "";
					objService.strLastLowStreamUrl = "";
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_SEEK: {
					objService.seekPlayer(objMsg.arg1);
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_EXIT: {
					// stopSelf ends the service only once bound clients have also unbound;
					// onDestroy then runs tidy.
					objService.stopPlayer();
					objService.stopSelf();
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_RESET: {
					// Releasing the player also ends any listen again item and clears blnSetup, so
					// the next start runs a full setup from preferences.
					objService.stopPlayer(false, true); // stop and reset the stream
					break;
				}
				case UKRDRadioPlayerService.MESSAGE_IN_CURRENT_STATION_AND_TRANSMITTER: {
					Station objStationSelected = objMsg.getData().getParcelable("currentStation");
					int intTransmitterSelected = objMsg.arg1;
					boolean blnPlay = objMsg.arg2 == 1;
					Location objLocation = (Location) objMsg.obj;
					// A station change while playing keeps playing whatever arg2 says; the old
					// player is stopped with focus kept, and the state goes straight to BUFFERING
					// instead of STOPPED.
					if (objService.isPlaying()) {
						// We're playing something, so keep playing once the new station is set up
						blnPlay = true;
						// Stop the player, keeping the audio focus, without setting the stopped state
						objService.stopPlayer(true, false, false, false);
						objService.setPlaybackState(PlaybackState.BUFFERING);
					}
					objMsg.getData().setClassLoader(Station.class.getClassLoader());
					// The alt stream is chosen from the Location in obj; with no location the
					// transmitter's own streams are used.
					objService.setupPlayer(objStationSelected, intTransmitterSelected, blnPlay, getAltForLocation(objStationSelected, intTransmitterSelected, objLocation));
					break;
				}
				default:
					// Unknown codes go to Handler's default handling.
					super.handleMessage(objMsg);
			}
		}
	}

	/**
	 * Title-only form used for status texts such as connecting; artist and album are left out.
	 */
	private void updateRemoteMessage(String strTitle) {
		updateRemoteMessage(strTitle, null, null);
	}

	/**
	 * Publishes session metadata: the title is "station - title" or just the station name, plus
	 * artist and album when given. Artwork is looked for in order: the RSS thumbnail, the now
	 * playing cover art when the station shows cover art, the station's artwork URL, then its icon
	 * URL, requested at 512 by 512. The metadata is set when the image arrives or fails, or at
	 * once if no data source comes back; nothing happens without a station.
	 */
	private void updateRemoteMessage(String strTitle, String strArtist, String strAlbum) {
		if (objCurrentStation == null) {
			return;
		}

		final MediaMetadataCompat.Builder objMetadataBuilder = new MediaMetadataCompat.Builder();

		String strStationName = objCurrentStation.strName;
		objMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, (strTitle != null ? (strStationName + " - " + strTitle) : strStationName));
		if (strArtist != null) {
			objMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, strArtist);
		}
		if (strArtist != null) {
			objMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, strAlbum);
		}

		String strChromecastArtworkUrl = null;

		if (objRssItem != null) {
			strChromecastArtworkUrl = objRssItem.strThumbnail;
		} else if (objCurrentStation.blnShowCoverArt && objNowPlayingItem != null) {
			strChromecastArtworkUrl = objNowPlayingItem.getCoverArtURL();
		}

		// If we haven't got artwork for the current track or there is none, fall back to the station branding
		if (strChromecastArtworkUrl == null || strChromecastArtworkUrl.isEmpty()) {
			strChromecastArtworkUrl = objCurrentStation.strChromecastArtworkUrl;
		}

		// If we don't have anything, then fall back on the station logo
		if (strChromecastArtworkUrl == null || strChromecastArtworkUrl.isEmpty()) {
			strChromecastArtworkUrl = objCurrentStation.strIconUrl;
		}

		// Fetch or retrieve the artwork image
		DataSource<CloseableReference<CloseableImage>> objDataSource = ImageFunctions.getFrescoImageDataSource(
				this, strChromecastArtworkUrl, objCurrentStation.getDefaultLogoResource(this),
				512,
				512);

		// set the media metadata, with the image once it's loaded, or without it if it can't be loaded
		if (objDataSource != null) {
			objDataSource.subscribe(new BaseBitmapDataSubscriber() {
				@Override
				protected void onNewResultImpl(Bitmap objBitmap) {
					if (!objBitmap.isRecycled()) {
						objMetadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, objBitmap);
					}
					objMediaSession.setMetadata(objMetadataBuilder.build()); // update once the bitmap has been loaded
				}

				@Override
				protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
					objMediaSession.setMetadata(objMetadataBuilder.build()); // update irrespective of bitmap load
				}
			}, UiThreadImmediateExecutorService.getInstance());
		} else {
			objMediaSession.setMetadata(objMetadataBuilder.build());
		}
	}

	/**
	 * Uses MESSAGE_OUT_STOPPED as the message sent on entering STOPPED.
	 */
	private void setPlaybackState(PlaybackState intPlaybackState) {
		setPlaybackState(intPlaybackState, MESSAGE_OUT_STOPPED);
	}

	/**
	 * The one place where a state change reaches the media session, client and notification; the
	 * state is stored first because showNotification reads it to choose play or stop.
	 */
	private void setPlaybackState(PlaybackState intPlaybackState, int intMessageType) {
		intCurrentPlaybackState = intPlaybackState;
		PlaybackStateCompat.Builder objStateBuilder = new PlaybackStateCompat.Builder();
		switch (intCurrentPlaybackState) {
			case BUFFERING:
				Log.d(TAG_NAME, "BUFFERING");
				objStateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING, getCurrentMediaPosition(), 1.0f);

				objStateBuilder.setActions(PlaybackStateCompat.ACTION_PAUSE);
				updateRemoteMessage(getResources().getString(R.string.player_connecting));
				// While connecting the notification is ongoing with the connecting text.
				showNotification(getText(R.string.player_service_connecting) + "", true);
				break;
			case PLAYING:
				Log.d(TAG_NAME, "PLAYING");
				// Start of the listening period reported in BUNDLE_DURATION.
				intPlayStart = System.currentTimeMillis();
				startTrackPositionRunnableIfRequired();
				sendPlayingMessageToClient();
				updateNowPlayingNotificationAndRemote();
				objStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, getCurrentMediaPosition(), 1.0f);
				objStateBuilder.setActions(PlaybackStateCompat.ACTION_PAUSE);
				// Reposts the latest text, which updateNowPlayingNotificationAndRemote may have
				// just changed, so the stop action matches PLAYING.
				showNotification(strLastNotificationText, true); // leave as an ongoing notification
				break;
			case STOPPED:
				Log.d(TAG_NAME, "STOPPED");
				// Worked example: PLAYING at time t and STOPPED at t + 95,400 ms give a duration
				// of 95 seconds.
				intPlayStop = System.currentTimeMillis();
				// STOPPED sends intMessageType; by default it is MESSAGE_OUT_STOPPED, which reports
				// the listening duration in seconds from the last PLAYING to now.
				sendMessageToClient(intMessageType);
				objStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, getCurrentMediaPosition(), 1.0f);
				objStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY);
				// A stopped live stream gets a dismissible notification, which showNotification
				// takes out of the foreground after six seconds.
				showNotification(strLastNotificationText, objRssItem != null); // only ongoing when playing an RSS feed item
				break;
			case NO_CONNECTION:
				Log.d(TAG_NAME, "NO_CONNECTION");
				sendMessageToClient(MESSAGE_OUT_ERROR_NO_CONNECTION);
				objStateBuilder.setState(PlaybackStateCompat.STATE_CONNECTING, getCurrentMediaPosition(), 1.0f);
				// The session offers stop only when a start is waiting for the connection.
				if (blnStartPlayingWhenSetup) {
					objStateBuilder.setActions(PlaybackStateCompat.ACTION_STOP);
				}

				String strNoConnectionMessage = getText(blnStartPlayingWhenSetup ? R.string.stream_err_no_connection_short_will_auto_start_on_connect : R.string.stream_err_no_connection_short) + "";
				updateRemoteMessage(strNoConnectionMessage);
				// Dismissible, so it leaves the foreground after the delay in showNotification.
				showNotification(strNoConnectionMessage, false);
				break;
			default:
				Log.d(TAG_NAME, "*** UNKNOWN: " + intCurrentPlaybackState + " *** ");
				break;
		}
		if (objMediaSession != null) {
			objMediaSession.setPlaybackState(objStateBuilder.build());
		}
	}

	/**
	 * Sends a status code to the registered client with the transmitter index in arg1 and 1 or 0
	 * for high quality in arg2; STOPPED adds the duration and NO_CONNECTION the auto-start flag to
	 * the bundle. Returns true only when a client exists and the send did not throw, which
	 * handleCommand uses to detect that no app is attached.
	 */
	private boolean sendMessageToClient(int intMessageType) {
		Log.d(TAG_NAME, "sendMessageToClient(" + intMessageType + ")");
		boolean blnSent = false;

		Bundle objBundle = new Bundle();

		switch (intMessageType) {
			case MESSAGE_OUT_PLAYER_READY:
				Log.d(TAG_NAME, " => MESSAGE_OUT_PLAYER_READY");
				break;
			case MESSAGE_OUT_HIGH_QUALITY:
				Log.d(TAG_NAME, " => MESSAGE_OUT_HIGH_QUALITY");
				break;
			case MESSAGE_OUT_LOW_QUALITY:
				Log.d(TAG_NAME, " => MESSAGE_OUT_LOW_QUALITY");
				break;
			case MESSAGE_OUT_PLAYING:
				Log.d(TAG_NAME, " => MESSAGE_OUT_PLAYING");
				break;
			case MESSAGE_OUT_STOPPED:
				Log.d(TAG_NAME, " => MESSAGE_OUT_STOPPED");
				objBundle.putInt(BUNDLE_DURATION, (int) ((intPlayStop - intPlayStart) / 1000)); // Return in seconds
				break;
			case MESSAGE_OUT_RECONNECTING:
				Log.d(TAG_NAME, " => MESSAGE_OUT_RECONNECTING");
				break;
			case MESSAGE_OUT_WAS_TOLD_TO_STOP:
				Log.d(TAG_NAME, " => MESSAGE_OUT_WAS_TOLD_TO_STOP");
				break;
			case MESSAGE_OUT_ERROR_NO_CONNECTION:
				Log.d(TAG_NAME, " => MESSAGE_OUT_ERROR_NO_CONNECTION");
				objBundle.putInt(BUNDLE_NO_CONNECTION_WILL_AUTOMATICALLY_PLAY_ON_CONNECTION, blnStartPlayingWhenSetup ? 1 : 0);
				break;
			case MESSAGE_OUT_ERROR_UNABLE_TO_PLAY:
				Log.d(TAG_NAME, " => MESSAGE_OUT_ERROR_UNABLE_TO_PLAY");
				break;
			case MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER:
				Log.d(TAG_NAME, " => MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER");
				break;
			case MESSAGE_OUT_CLIENT_REGISTERED:
				Log.d(TAG_NAME, " => MESSAGE_OUT_CLIENT_REGISTERED");
				break;
		}
		try {
			if (objClientMessenger != null) {
				// Send alternative quality
				Message objMsg = Message.obtain(null, intMessageType, intTransmitterToListenTo, (blnHighQuality ? 1 : 0));
				objMsg.setData(objBundle);
				objClientMessenger.send(objMsg);
				blnSent = true;
			}
		} catch (Exception objException) {
			Log.exception(this, TAG_NAME, objException, "Error: Unable to send message to client");
			// do nothing...
		}
		return blnSent;
	}

	/**
	 * Value form used for position and duration: the value goes in arg1, arg2 is 0, and there is
	 * no bundle or transmitter index.
	 */
	private boolean sendMessageToClient(int intMessageType, int intValue) {
		Log.d(TAG_NAME, "sendMessageToClient(" + intMessageType + ", " + intValue + ")");
		boolean blnSent = false;
		try {
			if (objClientMessenger != null) {
				objClientMessenger.send(Message.obtain(null, intMessageType, intValue, 0));
				blnSent = true;
			} else {
				Log.d(TAG_NAME, " => No client messenger to send message to, skipping...");
			}
		} catch (Exception objException) {
			Log.exception(this, TAG_NAME, objException, "Error: Unable to send message to client");
			// do nothing...
		}
		return blnSent;
	}

	/**
	 * Same arguments as sendMessageToClient(MESSAGE_OUT_PLAYING) but without a bundle; the alt
	 * index is only logged.
	 */
	private void sendPlayingMessageToClient() {
		Log.d(TAG_NAME, "sendPlayingMessageToClient()");
		Log.d(TAG_NAME, " => MESSAGE_OUT_PLAYING, " + intTransmitterToListenTo + " (alt:" + intTransmitterAlt + "), " + (blnHighQuality ? 1 : 0));
		try {
			if (objClientMessenger != null) {
				// Send alternative quality
				objClientMessenger.send(Message.obtain(null, MESSAGE_OUT_PLAYING, intTransmitterToListenTo, (blnHighQuality ? 1 : 0)));
			} else {
				Log.d(TAG_NAME, " => No client messenger to send message to, skipping...");
			}
		} catch (Exception objException) {
			Log.exception(this, TAG_NAME, objException, "Error: Unable to send message to client");
			// do nothing... no messenger or a remote exception
		}
	}

	/**
	 * Loads the saved selection: an empty saved station ID picks the station for this app's
	 * package, the transmitter defaults to 0 and the alt to -1.
	 */
	private void setStationAndTransmitterFromSharedPreferences() {
		SharedPreferences objSharedPreferences = getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
		ArrayList<Station> arrStations = Station.loadStations(this);
		String strStationID = objSharedPreferences.getString("com.daldedor.radioapp.current_station", "");
		if (strStationID.isEmpty()) {
			objCurrentStation = Station.getStationForPackage(this, arrStations);
		} else {
			objCurrentStation = Station.getStationByID(arrStations, strStationID);
		}
		intTransmitterToListenTo = objSharedPreferences.getInt("com.daldedor.radioapp.current_transmitter", 0);
		intTransmitterAlt = objSharedPreferences.getInt("com.daldedor.radioapp.current_transmitter_alt", -1);
	}

	/**
	 * Saved with apply, which updates the in-memory preferences at once and writes to disk in the
	 * background; the keys match those read by setStationAndTransmitterFromSharedPreferences.
	 */
	private void saveCurrentStationAndTransmitterToSharedPreferences() {
		SharedPreferences.Editor objEditor = getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).edit();
		objEditor.putString("com.daldedor.radioapp.current_station", objCurrentStation.strID);
		objEditor.putInt("com.daldedor.radioapp.current_transmitter", intTransmitterToListenTo);
		objEditor.putInt("com.daldedor.radioapp.current_transmitter_alt", intTransmitterAlt);
		objEditor.apply();
	}
}
