/*
 * Drives the home activity and the player and now-playing services under Robolectric, checking
 * playback, track metadata, warnings, headset unplug, audio focus and wake-lock release. Each test
 * calls Host.prepare() first, then reaches the services through Host's static fields and inspects
 * them directly. Robolectric only queues the service intents the app starts, so
 * deliverStartedCommands drains that queue and hands player-service intents to onStartCommand.
 * Asynchronous results are awaited with Host.waitFor, which takes a condition to poll. The helpers
 * text and warning read from objHome, so each test must assign it before calling them.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.daldedor.start.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import com.daldedor.radioapp.station.transmitter.NowPlaying;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;
import com.daldedor.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Application whose preferences, broadcasts and started-service queue the tests read; fetched
     * again in each setUp.
     */
    private Application objApp;
    /**
     * Home activity under test; set by openHomePlaying or directly, and read by text and warning.
     */
    private UKRDRadioAppHome objHome;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        objApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Casts the view with that id to TextView, so an id that is missing or names another view type
     * fails the test with an exception.
     */
    private String text(int intId) {
        return ((TextView) objHome.findViewById(intId)).getText().toString();
    }

    /** Opens the home screen as the splash does, playing at once, and waits for the stream and its first track. */
    private void openHomePlaying(ArrayList<Station> arrStations) throws InterruptedException {
        // These two extras match what the splash sends: the station id, and the flag that makes
        // the home screen start playing without a tap.
        Intent objIntent = new Intent().putExtra("currentStationID", "piratefm").putExtra(UKRDRadioAppHome.EXTRA_FORCE_START_PLAYING, true);
        // A null list leaves the activity to load stations itself; passing a list lets a test
        // alter a station before the screen opens.
        if (arrStations != null) objIntent.putParcelableArrayListExtra("stations", arrStations);
        objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, objIntent).setup().get();
        // Starting playback only queues a service intent, so it has to be delivered before
        // anything can play.
        deliverStartedCommands();
        // The wait runs only in the unaltered case, since a test passing altered stations may
        // expect playback never to start, which this condition would then never meet.
        if (arrStations == null) waitFor(() -> Host.objPlayerService.isPlaying() && !text(R.id.homeNowPlayingTitle).isEmpty());
    }

    /** Hands the commands the app started to the player service, as the host does. */
    private void deliverStartedCommands() {
        Intent objIntent;
        // Loops until the queue is empty, so every command started so far is delivered, in the
        // order it was started.
        while ((objIntent = shadowOf(objApp).getNextStartedService()) != null) {
            // Intents for other services are removed from the queue without being run; each player
            // command is passed flags 0 and start id 1.
            if (UKRDRadioPlayerService.class.getName().equals(objIntent.getComponent().getClassName())) {
                Host.objPlayerService.onStartCommand(objIntent, 0, 1);
            }
        }
        // Runs work the commands posted to the main thread, such as view updates, before the
        // caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String warning() {
        // The warning is found by its fragment tag; a null result means no warning is showing.
        DialogFragment objWarning = (DialogFragment) objHome.getFragmentManager().findFragmentByTag("warning");
        // Returns the dialog's text, read from the platform's standard message view.
        return objWarning == null ? null : ((TextView) objWarning.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** "title|artist" of each track in the stub server's playlist for the feed. */
    private static ArrayList<String> playlist(String strFeed) throws Exception {
        ArrayList<String> arrTracks = new ArrayList<>();
        // Reads data/nowplaying/<feed>.txt under the directory named by the stubs.dir system
        // property.
        for (String strLine : Files.readAllLines(new File(System.getProperty("stubs.dir"), "data/nowplaying/" + strFeed + ".txt").toPath())) {
            // Fields are split on '|'; field 0 is dropped and fields 1 and 2 are kept, so
            // "x|Song|Band" yields "Song|Band".
            String[] arrFields = strLine.split("\\|");
            // Lines starting with # and lines with fewer than three fields are skipped.
            if (!strLine.startsWith("#") && arrFields.length > 2) arrTracks.add(arrFields[1] + "|" + arrFields[2]);
        }
        return arrTracks;
    }

    @Test
    public void playOnTheHomeScreenPlaysTheStreamAndStopStopsIt() throws Exception {
        // Opened with no extras, the home screen does not start playing, so the test begins with a
        // stopped player once the status reads ready.
        objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent()).setup().get();
        waitFor(() -> text(R.id.homeStatus).equals(objApp.getString(R.string.player_service_ready)));
        assertFalse(Host.objPlayerService.isPlaying());

        // The same button starts and stops; its label changing to stop is the signal that the
        // service has begun playing.
        objHome.findViewById(R.id.homePlayStop).performClick();
        waitFor(() -> text(R.id.homePlayStop).equals(objApp.getString(R.string.stop)));
        assertTrue(Host.objPlayerService.isPlaying());
        // Once playing, the status line must report the low-quality stream.
        assertEquals(objApp.getString(R.string.stream_using_low_quality), text(R.id.homeStatus));

        objHome.findViewById(R.id.homePlayStop).performClick();
        waitFor(() -> text(R.id.homePlayStop).equals(objApp.getString(R.string.play)));
        assertFalse(Host.objPlayerService.isPlaying());
        // After the second click the status must read stopped and the label must return to play.
        assertEquals(objApp.getString(R.string.home_status_stopped), text(R.id.homeStatus));
    }

    @Test
    public void theSocketServersTrackReachesTheHomeScreenAndTheNotification() throws Exception {
        openHomePlaying(null);
        String strTitle = text(R.id.homeNowPlayingTitle), strArtist = text(R.id.homeNowPlayingArtist);
        // The shown track is checked only for membership in the feed's playlist, so the test does
        // not depend on which entry is current.
        assertTrue(strTitle + "|" + strArtist, playlist("piratefm-cornwall").contains(strTitle + "|" + strArtist));
        // The foreground notification's title joins the same title and artist with " - ".
        Notification objNotification = shadowOf(Host.objPlayerService).getLastForegroundNotification();
        assertEquals(strTitle + " - " + strArtist, objNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aTransmitterWithoutAStreamShowsTheNoStreamWarning() throws Exception {
        // Blanks the first transmitter's stream in a freshly loaded list, which openHomePlaying
        // then passes to the activity through the stations extra.
        ArrayList<Station> arrStations = Station.loadStations(objApp);
        Station.getStationByID(arrStations, "piratefm").arrTransmitters.get(0).strStream = "";
        openHomePlaying(arrStations);
        waitFor(() -> warning() != null);
        // The warning must carry the no-stream-URL message, and nothing may be playing.
        assertEquals(objApp.getString(R.string.home_error_no_audio_stream_urls), warning());
        assertFalse(Host.objPlayerService.isPlaying());
    }

    @Test
    public void theManxAndUniqueAnswersGiveTitleAndArtist() throws Exception {
        ArrayList<Station> arrStations = Station.loadStations(objApp);
        Map<String, NowPlaying> mapSources = new HashMap<>();
        // Two sources, the station's second transmitter and another station's first, each keyed by
        // the playlist file that should contain its tracks.
        mapSources.put("piratefm-plymouth", Station.getStationByID(arrStations, "piratefm").arrTransmitters.get(1).objNowPlaying);
        mapSources.put("acmegold-north", Station.getStationByID(arrStations, "acmegold").arrTransmitters.get(0).objNowPlaying);
        // Replies are stored under the source they name, so the two answers are told apart in
        // whatever order they arrive.
        Map<NowPlaying, NowPlayingItem> mapItems = new HashMap<>();
        // Replies are handled on the main looper; only now-playing-changed messages are recorded.
        Messenger objReplyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message objMsg) {
                if (objMsg.what == UKRDRadioNowPlayingService.MESSAGE_OUT_NOWPLAYING_CHANGED) {
                    Bundle objData = objMsg.getData();
                    // The class loader must be set before reading app Parcelables from the bundle,
                    // or NowPlaying and NowPlayingItem cannot be unparcelled.
                    objData.setClassLoader(NowPlaying.class.getClassLoader());
                    // The later lookup by the original object finds this entry only if
                    // NowPlaying's equals and hashCode agree across parcelling.
                    mapItems.put(objData.getParcelable("nowPlayingItemSource"), objData.getParcelable("currentNowPlayingItem"));
                }
            }
        });
        // Binds by calling onBind on the host's service instance directly and wraps the returned
        // binder in a Messenger.
        Messenger objService = new Messenger(Host.objNowPlayingService.onBind(new Intent(objApp, UKRDRadioNowPlayingService.class)));
        for (NowPlaying objSource : mapSources.values()) {
            // Each source is sent as its own request, carrying the reply messenger so answers come
            // back to the handler above.
            Message objMsg = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_NOW_PLAYING_OBJECT);
            objMsg.getData().putParcelable("currentNowPlayingItem", objSource);
            objMsg.replyTo = objReplyTo;
            objService.send(objMsg);
        }
        // Two distinct sources give exactly two entries once both have answered.
        waitFor(() -> mapItems.size() == 2);
        // The unregister message uses the same replyTo as the requests, after both answers are in.
        Message objUnregister = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_UNREGISTER_CLIENT);
        objUnregister.replyTo = objReplyTo;
        objService.send(objUnregister);

        for (Map.Entry<String, NowPlaying> objSource : mapSources.entrySet()) {
            NowPlayingItem objItem = mapItems.get(objSource.getValue());
            String strTrack = objItem.objTrack.strTitle + "|" + objItem.objTrack.objArtist.strName;
            // The failure message names the source and the track it received.
            assertTrue(objSource.getKey() + ": " + strTrack, playlist(objSource.getKey()).contains(strTrack));
        }
    }

    @Test
    public void aHeadsetUnplugStopsPlayingOnlyWithTheSettingOn() throws Exception {
        openHomePlaying(null);
        // State 0 in a headset-plug broadcast means unplugged; the same intent is sent twice
        // below.
        Intent objUnplug = new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0);
        // With the setting off, the unplug must queue no service command and leave playback
        // running; peek inspects the queue without removing anything.
        objApp.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("com.daldedor.radioapp.stopWhenHeadphonesUnplugged", false).commit();
        objApp.sendBroadcast(objUnplug);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(objApp).peekNextStartedService());
        assertTrue(Host.objPlayerService.isPlaying());

        // With the setting on, the unplug queues a command, delivered by hand, that stops
        // playback; the button then returns to play.
        objApp.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("com.daldedor.radioapp.stopWhenHeadphonesUnplugged", true).commit();
        objApp.sendBroadcast(objUnplug);
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedCommands();
        assertFalse(Host.objPlayerService.isPlaying());
        waitFor(() -> text(R.id.homePlayStop).equals(objApp.getString(R.string.play)));
    }

    @Test
    public void shortLossesOfAudioFocusPauseWithoutAWarning() throws Exception {
        openHomePlaying(null);
        AudioManager objAudioManager = (AudioManager) objApp.getSystemService(Context.AUDIO_SERVICE);
        // The listener passed with the player's latest focus request is invoked directly to
        // simulate focus changes.
        AudioManager.OnAudioFocusChangeListener objListener = shadowOf(objAudioManager).getLastAudioFocusRequest().listener;
        // Four rounds check that pausing and resuming repeat, not just work once.
        for (int intLoss = 0; intLoss < 4; intLoss++) {
            // A transient loss must pause as soon as the main looper has run; a gain may resume
            // later, so it is awaited.
            objListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(Host.objPlayerService.isPlaying());
            objListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            waitFor(() -> Host.objPlayerService.isPlaying());
        }
        // None of those pauses may leave a warning dialog.
        assertNull(warning());

        // Stopped by the notification's toggle, which keeps the focus: a later short loss and gain leave it stopped.
        Host.objPlayerService.onStartCommand(new Intent(UKRDRadioPlayerService.ACTION_TOGGLE), 0, 1);
        assertFalse(Host.objPlayerService.isPlaying());
        objListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        objListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Both focus events are processed before the check, so a resume posted by the gain would
        // already have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Host.objPlayerService.isPlaying());
    }

    @Test
    public void destroyingThePlayerWhilePlayingReleasesItsWakeLock() throws Exception {
        openHomePlaying(null);
        // While playing, the most recent wake lock is held; calling onDestroy directly must
        // release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Host.objPlayerService.onDestroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
