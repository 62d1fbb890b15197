/*
 * Exercises the home screen's list buttons, news RSS and listen-again, and what each does to the
 * player. setUp clears a per-process static in Network and sends a sticky connectivity broadcast
 * before Host.prepare, so each test starts with the connection type undetected. open builds the
 * activity, optionally passing stations whose first station has an overridden news URL. press
 * clicks a button, checks the updating dialog appears, and polls with the local waitFor until the
 * list adapter is set and the dialog is gone. Player state is read from the last foreground
 * notification of the shared player service.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.daldedor.lib.Network;
import com.daldedor.radioapp.rss.Item;
import com.daldedor.radioapp.station.Button;
import com.daldedor.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * News feed URL the tests set on the station; the app adds its count parameter to it.
     */
    private static final String NEWS = "https://www.acmeradio.example/rss/piratefm/news.xml";
    private Context objContext;
    private UKRDRadioAppHome objHome;
    private GridView objList;

    @Before
    public void setUp() throws Exception {
        objContext = RuntimeEnvironment.getApplication();
        // Android keeps the connectivity broadcast sticky, so the player's network listener learns the type as it
        // registers; the type it last saw is kept per process.
        Field objLastType = Network.class.getDeclaredField("intLastConnectionType");
        objLastType.setAccessible(true);
        objLastType.set(null, Network.CONNECTION_TYPE_NOT_YET_DETECTED);
        // Sticky, so a receiver registered later still gets it as it registers.
        objContext.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.prepare();
    }

    private void open(String strNewsRssUrl) {
        Intent objIntent = new Intent();
        if (strNewsRssUrl != null) {
            ArrayList<Station> arrStations = Station.loadStations(objContext);
            // The loaded list is edited in place and passed with the current station id, so the
            // activity gets this news URL.
            Station.getStationByID(arrStations, "piratefm").strNewsRssUrl = strNewsRssUrl;
            objIntent.putParcelableArrayListExtra("stations", arrStations).putExtra("currentStationID", "piratefm");
        }
        objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, objIntent).setup().get();
        objList = objHome.findViewById(R.id.homeList);
    }

    private void waitFor(BooleanSupplier objCondition) throws Exception {
        // Up to 150 rounds of 100 ms real sleep plus 100 ms of looper time, about 15 s before the
        // assertion fails; sleeping lets background loads progress and idling runs what they post
        // to the main thread.
        for (int intWait = 0; intWait < 150 && !objCondition.getAsBoolean(); intWait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(objCondition.getAsBoolean());
    }

    /** Presses the station's button and waits for the list it loads, shown while the updating dialog was up. */
    private void press(String strId) throws Exception {
        GridView objButtons = objHome.findViewById(R.id.homeButtons);
        for (int intButton = 0; intButton < objButtons.getAdapter().getCount(); intButton++) {
            if (strId.equals(((Button) objButtons.getAdapter().getItem(intButton)).strId)) {
                objButtons.performItemClick(null, intButton, 0);
            }
        }
        // Forces the updating dialog's transaction through so its presence can be checked before
        // the load ends.
        objHome.getFragmentManager().executePendingTransactions();
        assertNotNull(objHome.getFragmentManager().findFragmentByTag("updating"));
        waitFor(() -> objList.getAdapter() != null);
        assertNull(objHome.getFragmentManager().findFragmentByTag("updating"));
    }

    private List<String> titles() {
        List<String> arrTitles = new ArrayList<>();
        for (int intRow = 0; intRow < objList.getAdapter().getCount(); intRow++) {
            // Each row's item is an rss Item.
            arrTitles.add(((Item) objList.getAdapter().getItem(intRow)).strTitle);
        }
        return arrTitles;
    }

    private Notification playerNotification() {
        return shadowOf(Host.objPlayerService).getLastForegroundNotification();
    }

    private static String text(Notification objNotification, String strExtra) {
        // A missing notification or extra gives null, so waitFor can poll before the player has
        // posted anything.
        CharSequence strText = objNotification == null ? null : objNotification.extras.getCharSequence(strExtra);
        return strText == null ? null : strText.toString();
    }

    @Test
    public void theNewsButtonListsTheServersItemsAndARowOpensItsLink() throws Exception {
        open(null);
        press(Button.NEWS);
        // Eight items expected; row 1 shows a title and its category.
        assertEquals(8, objList.getAdapter().getCount());
        View objRow = objList.getAdapter().getView(1, null, objList);
        assertEquals("A30 closed overnight near Carland Cross", ((TextView) objRow.findViewById(R.id.rssRowTitle)).getText().toString());
        assertEquals("Travel News at 07:30", ((TextView) objRow.findViewById(R.id.rssRowCategory)).getText().toString());

        // Clicking a row must start ACTION_VIEW on that item's link.
        objList.performItemClick(objRow, 1, 0);
        Intent objOpened = shadowOf(objHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, objOpened.getAction());
        assertEquals("https://www.acmeradio.example/piratefm/news/a30-carland-cross-closure/", objOpened.getDataString());
    }

    @Test
    public void aListenAgainRowPlaysInThePlayerAndClosingItReturnsToLive() throws Exception {
        open(null);
        press(Button.ON_DEMAND);
        // The player's network listener reports the type a second after the broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        objList.performItemClick(null, 1, 0);
        // The notification title switches to the episode's show once the listen-again item plays.
        waitFor(() -> "Drive".equals(text(playerNotification(), Notification.EXTRA_TITLE)));
        assertTrue(Host.objPlayerService.isPlaying());
        assertEquals("Pirate FM - Listen again", text(playerNotification(), Notification.EXTRA_TEXT));

        // The notification's close action, delivered to the service as Android does.
        Intent objClose = null;
        // Finds the close action by the action of the intent its PendingIntent wraps.
        for (Notification.Action objAction : playerNotification().actions) {
            Intent objActionIntent = shadowOf(objAction.actionIntent).getSavedIntent();
            if (UKRDRadioPlayerService.ACTION_CLOSE_LISTEN_AGAIN.equals(objActionIntent.getAction())) objClose = objActionIntent;
        }
        assertNotNull(objClose);
        // Handed straight to onStartCommand with start id 1, as the system would on a tap.
        Host.objPlayerService.onStartCommand(objClose, 0, 1);
        waitFor(() -> "Pirate FM".equals(text(playerNotification(), Notification.EXTRA_TEXT)));
        // Back on live: the text reverts to the station name and only one action is left.
        assertEquals(1, playerNotification().actions.length);
    }

    @Test
    public void groupingKeepsOneRowPerShowWithItsNewestEpisode() throws Exception {
        open(null);
        press(Button.ON_DEMAND);
        // One row per show; row 0 must carry the newest breakfast episode's GUID, and row 3 its
        // own description and duration.
        assertEquals(Arrays.asList("Breakfast Show", "Drive", "Sunday Love Songs", "The Surf Hour"), titles());
        assertEquals("pf-breakfast-20261211", ((Item) objList.getAdapter().getItem(0)).strGUID);
        assertEquals("Swell, tides and tunes with Kerra", ((Item) objList.getAdapter().getItem(3)).strDescription);
        assertEquals("01:00:00", ((Item) objList.getAdapter().getItem(3)).strDuration);
    }

    @Test
    public void anAdapterSkippingTheFirstItemShowsAndGivesTheRowsItemEvenWithoutATitle() throws Exception {
        open(null);
        com.daldedor.radioapp.rss.Feed objFeed = new com.daldedor.radioapp.rss.Feed(NEWS);
        for (String strTitle : new String[]{"Lead story", null, "Last story"}) {
            Item objItem = new Item(objFeed);
            objItem.strTitle = strTitle;
            objFeed.arrItems.add(objItem);
        }
        // With the skip of 1, three items give 2 rows; row 0 shows the untitled item as empty
        // text, and getItem still returns the item itself.
        com.daldedor.radioapp.rss.Adapter objAdapter = new com.daldedor.radioapp.rss.Adapter(objHome, objFeed, 1);
        assertEquals(2, objAdapter.getCount());
        assertEquals("", ((TextView) objAdapter.getView(0, null, objList).findViewById(R.id.rssRowTitle)).getText().toString());
        assertNull(objAdapter.getItem(0).strTitle);
        assertEquals("Last story", objAdapter.getItem(2).strTitle);
    }

    @Test
    public void theNewsListAsksForTheStationsCountOfArticles() throws Exception {
        // A feed URL with a query of its own gets the count parameter added to it.
        open(NEWS + "?format=rss");
        press(Button.NEWS);
        // The URL already has a query, so count is appended with "&"; each item's feed URL shows
        // the request made.
        assertEquals(NEWS + "?format=rss&count=20", ((Item) objList.getAdapter().getItem(0)).objFeed.strURL);
        assertEquals(8, objList.getAdapter().getCount());
    }

    @Test
    public void anUnreachableFeedShowsWhatTheDatabaseHolds() throws Exception {
        String strUnreachable = "https://news.unreachable.example/rss.xml";
        DbAdapter objDb = new DbAdapter(objContext).open();
        for (String strTitle : new String[]{"Kept story one", "Kept story two"}) {
            ContentValues objValues = new ContentValues();
            // Rows are keyed by the URL the app requests, the feed URL plus "?count=20", so the
            // unreachable fetch falls back to them.
            objValues.put("fk_feed_url", strUnreachable + "?count=20");
            objValues.put("title", strTitle);
            objDb.objDb.insert("tbl_feed_item", null, objValues);
        }
        objDb.close();
        open(strUnreachable);
        press(Button.NEWS);
        assertEquals(Arrays.asList("Kept story one", "Kept story two"), titles());
    }

    @Test
    public void theExternalAppSettingSendsTheItemToAnotherApp() throws Exception {
        objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("com.daldedor.radioapp.listenagain.useexternalapp", true).commit();
        open(null);
        press(Button.ON_DEMAND);
        // With the setting on, row 3 goes to another app as audio/mpeg and the player stays on
        // live.
        objList.performItemClick(null, 3, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent objOpened = shadowOf(objHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, objOpened.getAction());
        assertEquals("https://www.acmeradio.example/ondemand/pf-surfhour-20261212.mp3", objOpened.getDataString());
        assertEquals("audio/mpeg", objOpened.getType());
        assertEquals("Pirate FM", text(playerNotification(), Notification.EXTRA_TEXT));
    }

    @Test
    public void anOnDemandLinkPlaysItsItemOnceTheListHasLoaded() throws Exception {
        // The extra names an episode GUID; with no button pressed, the home screen loads the list
        // and then plays that item.
        objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent().putExtra("onDemandItemToPlayOnLoad", "pf-drive-20261211")).setup().get();
        waitFor(() -> "Drive".equals(text(playerNotification(), Notification.EXTRA_TITLE)));
    }
}
