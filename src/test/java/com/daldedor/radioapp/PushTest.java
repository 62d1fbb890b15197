/*
 * Tests push-notification handling: topic subscription when the home screen starts, how
 * MessagingService turns messages into notifications according to per-category preferences, the
 * tap path from notification to home screen to opened link, and the login prompt. Messages are
 * delivered by calling onMessageReceived on a service built by Robolectric, and the result is read
 * back as the notification posted with id 0. Topic subscriptions in FirebaseMessaging are cleared
 * in setUp. tearDown waits for the AsyncTask pool to drain, so downloads started by one test's
 * home screen finish before the next test starts.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.daldedor.start.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.daldedor.radioapp.firebase.MessagingService;
import com.daldedor.start.Host;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
    /**
     * Sender path of the station's all-news topic; the subscribed topic name is the same without
     * the /topics/ prefix.
     */
    private static final String NEWS = "/topics/piratefm.radio-cms.news.all";
    /**
     * Link the tapped news notification is expected to open.
     */
    private static final String STORY = "https://www.acmeradio.example/piratefm/news/harbour/";

    private Context objApp;
    private SharedPreferences objPrefs;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        objApp = RuntimeEnvironment.getApplication();
        // The app's preference file; keys written here decide which topics and categories are
        // active.
        objPrefs = objApp.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
        // The stand-in's topics live as long as the JVM.
        for (String strTopic : FirebaseMessaging.getInstance().getTopics()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(strTopic);
        }
    }

    @After
    public void tearDown() throws InterruptedException {
        // The home screens' downloads end here rather than subscribing in the next test.
        ThreadPoolExecutor objPool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until no task is running or queued, then idles the main looper so their completion
        // steps posted there also run.
        waitFor(() -> objPool.getActiveCount() == 0 && objPool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static UKRDRadioAppHome startHome(Intent objIntent) {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(UKRDRadioAppHome.class, objIntent).setup().get();
    }

    /** Caches the bundled stations list with this change, as if downloaded. */
    private void withStationsChanged(String strFrom, String strTo) throws Exception {
        // Reads the bundled stations file by a path relative to the working directory.
        String strXml = new String(Files.readAllBytes(new File("src/main/res/raw/stations.xml").toPath()), StandardCharsets.UTF_8);
        // Fails at once if the text to replace is absent, so a changed bundle cannot make the edit
        // silently do nothing.
        assertTrue(strXml.contains(strFrom));
        // Writes the edited copy to stations.xml in the app's files directory.
        Files.write(new File(objApp.getFilesDir(), "stations.xml").toPath(), strXml.replace(strFrom, strTo).getBytes(StandardCharsets.UTF_8));
    }

    /** Delivers a message as the push service does; the notification it posts, if any. */
    private Notification deliver(String strFrom, String... arrData) {
        // Arguments alternate key and value; an odd count throws on the last key, which has no
        // value.
        Map<String, String> arrMap = new HashMap<>();
        for (int i = 0; i < arrData.length; i += 2) arrMap.put(arrData[i], arrData[i + 1]);
        // A new service instance is built for each message.
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(strFrom, arrMap));
        // Returns the notification posted with id 0, or null if none was.
        return posted();
    }

    private Notification posted() {
        return shadowOf((NotificationManager) objApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void theStationsTopicsAreSubscribedButNotOneTurnedOff() throws Exception {
        // Subscribed on an earlier start, then turned off.
        FirebaseMessaging.getInstance().subscribeToTopic("piratefm.radio-cms.news.breaking");
        // Breaking news is switched off in preferences after being subscribed, before the home
        // screen starts.
        objPrefs.edit().putBoolean("com.daldedor.radioapp.notifications.news.breaking", false).commit();
        startHome(new Intent());
        // The all-news topic appearing marks the subscription step as having run.
        waitFor(() -> FirebaseMessaging.getInstance().getTopics().contains("piratefm.radio-cms.news.all"));
        // The exact set shows the turned-off topic was unsubscribed while the station's other two
        // were subscribed.
        assertEquals(Set.of("piratefm.radio-cms.news.surf", "piratefm.radio-cms.news.all"), FirebaseMessaging.getInstance().getTopics());
    }

    @Test
    public void aNewsMessageIsShownAndItsTapOpensTheHomeScreenOnItsUrl() throws Exception {
        // The message names category 1 and is not breaking, with an image URL for the large icon.
        deliver(NEWS, "title", "Harbour reopens", "description", "Boats are back in Newlyn", "url", STORY,
                "imageUrl", "https://www.acmeradio.example/images/piratefm/news/harbour.png",
                "breaking", "false", "commonCategoryNamePkids", "[1]");
        // Posting may complete after onMessageReceived returns, so the notification is awaited.
        waitFor(() -> posted() != null);
        Notification objNotification = posted();
        // The notification must use the news channel, take its title and text from the message
        // fields and carry a large icon.
        assertEquals("news", objNotification.getChannelId());
        assertEquals("Harbour reopens", objNotification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Boats are back in Newlyn", objNotification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(objNotification.getLargeIcon());

        // Firing the content intent starts the home activity; building that activity from the same
        // intent must in turn start a VIEW of the story link.
        objNotification.contentIntent.send();
        Intent objTap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UKRDRadioAppHome.class.getName(), objTap.getComponent().getClassName());
        Intent objOpened = shadowOf(startHome(objTap)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, objOpened.getAction());
        assertEquals(STORY, objOpened.getDataString());
    }

    @Test
    public void aStationAsksForLoginOnceAndAnAnnoyingOneAtEveryStart() throws Exception {
        // First start: the prompt shows and is answered Yes; second start: it does not show again.
        // With annoying="yes" it shows on each start even after No.
        assertTrue(loginAskedAndAnswered(true));
        assertFalse(loginAskedAndAnswered(false));
        withStationsChanged("<ask-for-login/>", "<ask-for-login annoying=\"yes\"/>");
        assertTrue(loginAskedAndAnswered(false));
        assertTrue(loginAskedAndAnswered(false));
    }

    /**
     * Returns whether the login dialog showed; if it did, presses Yes or No, and Yes must open the
     * station's page.
     */
    private boolean loginAskedAndAnswered(boolean blnYes) {
        UKRDRadioAppHome objHome = startHome(new Intent());
        // Idling lets the dialog be added before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment objDialog = objHome.getFragmentManager().findFragmentByTag("login");
        if (objDialog == null) return false;
        objDialog.getView().findViewById(blnYes ? R.id.loginDialogYes : R.id.loginDialogNo).performClick();
        if (blnYes) assertEquals("https://www.acmeradio.example/piratefm/", shadowOf(objHome).getNextStartedActivity().getDataString());
        return true;
    }

    @Test
    public void aNewsCategoryTurnedOffIsNotShownUnlessBreakingAndBreakingNewsIsOn() {
        // With category 1 off, a non-breaking story is hidden, and so is a breaking one while the
        // breaking preference is unset.
        objPrefs.edit().putBoolean("com.daldedor.radioapp.notifications.news.1", false).commit();
        assertNull(deliver(NEWS, "title", "Harbour reopens", "description", "", "url", "", "breaking", "false", "commonCategoryNamePkids", "[1]"));
        assertNull(deliver(NEWS, "title", "Harbour closed", "description", "", "url", "", "breaking", "true", "commonCategoryNamePkids", "[1]"));
        // Turning breaking news on lets the breaking story through despite its category being off.
        objPrefs.edit().putBoolean("com.daldedor.radioapp.notifications.news.breaking", true).commit();
        assertNotNull(deliver(NEWS, "title", "Harbour closed", "description", "", "url", "", "breaking", "true", "commonCategoryNamePkids", "[1]"));
    }

    @Test
    public void aMessageWithoutTheOptionalUrlOrBreakingFieldIsShown() {
        // A plain station topic carrying only a title and description, and a news message without
        // a breaking field, must both still post notifications.
        assertEquals("Gig tonight", deliver("/topics/piratefm", "title", "Gig tonight", "description", "").extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Harbour reopens", deliver(NEWS, "title", "Harbour reopens", "description", "", "url", "", "commonCategoryNamePkids", "[1]")
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aStationWithoutItsOwnListGetsTheGeneralOne() throws Exception {
        // The station names a list the server does not have.
        withStationsChanged("notifications.id.piratefm.xml", "notifications.id.acmegold.xml");
        // With no station-specific list on the server, the general list is used: all-news is
        // subscribed, the station's own surf topic is not, and the cached notifications.xml holds
        // the general list's Travel entry.
        startHome(new Intent());
        waitFor(() -> FirebaseMessaging.getInstance().getTopics().contains("piratefm.radio-cms.news.all"));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("piratefm.radio-cms.news.surf"));
        assertTrue(new String(Files.readAllBytes(new File(objApp.getFilesDir(), "notifications.xml").toPath()), StandardCharsets.UTF_8).contains("Travel"));
    }
}
