/*
 * Checks favourites, sharing and SMS from the home screen, and the matching rules of
 * NowPlayingItem.addToFavourites. setUp stores a transmitter so no transmitter question covers the
 * screen. The favourites and share tests then wait, through playingHome, for a now-playing title
 * before clicking, and dialogs are looked up by tag after idling the main looper. The last two
 * tests build items directly from JSON or XML shaped as each now-playing source reads a track,
 * feeding each returned list into the next addToFavourites call.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.daldedor.start.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.daldedor.radioapp.station.Button;
import com.daldedor.radioapp.station.ButtonsAdapter;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;
import com.daldedor.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    @Before
    public void setUp() throws Exception {
        Host.prepare();
        // The Cornwall transmitter, whose now playing comes from the socket server; no transmitter question.
        RuntimeEnvironment.getApplication().getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).edit()
                .putString("com.daldedor.radioapp.current_transmitter", "0").commit();
    }

    /** A home screen showing the track the socket server plays. */
    private static UKRDRadioAppHome playingHome() throws Exception {
        // Built with setup(), so the screen is resumed and its now-playing display is running.
        UKRDRadioAppHome objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent()).setup().get();
        TextView lblTitle = objHome.findViewById(R.id.homeNowPlayingTitle);
        // Polls until the title view gets text, meaning the first track has arrived.
        waitFor(() -> lblTitle.getText().length() > 0);
        return objHome;
    }

    private static String text(UKRDRadioAppHome objHome, int intId) {
        return ((TextView) objHome.findViewById(intId)).getText().toString();
    }

    private static GridView showFavourites(UKRDRadioAppHome objHome) {
        GridView objButtons = objHome.findViewById(R.id.homeButtons);
        ButtonsAdapter objAdapter = (ButtonsAdapter) objButtons.getAdapter();
        for (int intButton = 0; intButton < objAdapter.getCount(); intButton++) {
            // No break: every button with the favourites id is clicked, and the returned homeList
            // grid is the one those clicks fill.
            if (Button.FAVOURITES.equals(objAdapter.getItem(intButton).strId)) objButtons.performItemClick(null, intButton, 0);
        }
        return objHome.findViewById(R.id.homeList);
    }

    private static DialogFragment dialog(UKRDRadioAppHome objHome, String strTag) {
        // Idles first so a dialog shown or dismissed by the last click is committed, which lets
        // callers check for absence as well as presence.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) objHome.getFragmentManager().findFragmentByTag(strTag);
    }

    @Test
    public void aFavouriteLastsIntoANewHomeScreenUntilItsDialogRemovesIt() throws Exception {
        UKRDRadioAppHome objHome = playingHome();
        String strTitle = text(objHome, R.id.homeNowPlayingTitle);
        // finish() and a fresh activity force the favourite to be read back from storage rather
        // than from the old screen.
        objHome.findViewById(R.id.homeAddToFavourites).performClick();
        objHome.finish();

        objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent()).setup().get();
        GridView objList = showFavourites(objHome);
        assertEquals(1, objList.getAdapter().getCount());
        TextView lblRowTitle = objList.getAdapter().getView(0, null, objList).findViewById(R.id.favouriteRowTrackTitle);
        assertEquals(strTitle, lblRowTitle.getText().toString());

        // Clicking a favourite row opens the share dialog, which carries the remove button.
        objList.performItemClick(null, 0, 0);
        dialog(objHome, "share").getDialog().findViewById(R.id.cmdFavouriteRemove).performClick();
        assertNull(dialog(objHome, "share"));
        // Removal empties the shown list at once, and the next fresh home screen shows none
        // either, so storage was updated too.
        assertEquals(0, objList.getAdapter().getCount());
        objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent()).setup().get();
        assertEquals(0, showFavourites(objHome).getAdapter().getCount());
    }

    @Test
    public void theShareDialogsEmailCarriesTheTrack() throws Exception {
        UKRDRadioAppHome objHome = playingHome();
        // Expected subject: the on-screen title and artist joined with " by ", then " on " and the
        // station name.
        String strSubject = text(objHome, R.id.homeNowPlayingTitle) + " by " + text(objHome, R.id.homeNowPlayingArtist) + " on Pirate FM";
        // Tapping the now-playing track opens the same share dialog used for favourites.
        objHome.findViewById(R.id.homeNowPlayingTrack).performClick();
        dialog(objHome, "share").getDialog().findViewById(R.id.cmdShareDialogEmail).performClick();

        Intent objEmail = shadowOf(objHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, objEmail.getAction());
        assertEquals("mailto", objEmail.getData().getScheme());
        assertEquals(strSubject, objEmail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The email body must carry the station's hashtag, and sending must close the dialog.
        assertTrue(objEmail.getStringExtra(Intent.EXTRA_TEXT).contains("#PirateFM"));
        assertNull(dialog(objHome, "share"));
    }

    @Test
    public void aTextFromTheSMSDialogReachesTheStationWithItsPrefix() throws Exception {
        UKRDRadioAppHome objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent()).setup().get();
        RoboMenu objMenu = new RoboMenu(objHome);
        // RoboMenu lets the options menu be built and searched without a real action bar; the SMS
        // item is matched by its title string.
        objHome.onCreateOptionsMenu(objMenu);
        MenuItem objSMS = null;
        for (int intItem = 0; intItem < objMenu.size(); intItem++) {
            if (objHome.getString(R.string.menu_sms).equals(String.valueOf(objMenu.getItem(intItem).getTitle()))) objSMS = objMenu.getItem(intItem);
        }
        // If no title matched, objSMS is still null when passed here.
        objHome.onOptionsItemSelected(objSMS);
        DialogFragment objDialog = dialog(objHome, "sms");
        ((EditText) objDialog.getDialog().findViewById(R.id.SMSText)).setText("Play Harbour Lights");
        objDialog.getDialog().findViewById(R.id.SMSSend).performClick();

        // The first text asks for the permission, and goes once it is granted.
        ShadowActivity.PermissionsRequest objRequest = shadowOf(objHome).getLastRequestedPermission();
        assertEquals(Manifest.permission.SEND_SMS, objRequest.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // Replayed with the same request code and permissions that were asked for, after granting
        // so the activity's own check agrees.
        objHome.onRequestPermissionsResult(objRequest.requestCode, objRequest.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // The shadow of the default SmsManager records the parameters of the last text sent.
        ShadowSmsManager.TextSmsParams objSent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+447700900123", objSent.getDestinationAddress());
        // Expected message: the station prefix on its own line, a newline, then the typed text.
        assertEquals("PIRATE\nPlay Harbour Lights", objSent.getText());
        assertNull(dialog(objHome, "sms"));
    }

    private static NowPlayingItem socketItem(int intId, String strTitle, String strArtist) throws Exception {
        // Shaped like a socket-server message: a track with id, title and a nested artist name,
        // tagged with the source name.
        return new NowPlayingItem(new JSONObject().put("type", "nowplaying").put("track",
                new JSONObject().put("id", intId).put("title", strTitle).put("artist", new JSONObject().put("name", strArtist))), "socketserver");
    }

    @Test
    public void aTrackAlreadyThereIsStampedAgainNotAddedTwice() throws Exception {
        // Given null, addToFavourites starts a new list holding just this item.
        ArrayList<NowPlayingItem> arrFavourites = socketItem(41, "Harbour Lights", "The Tamar Lanes").addToFavourites(null);
        NowPlayingItem objFirst = arrFavourites.get(0);
        // Backdating the stamp to the epoch lets the last assertion prove it was refreshed.
        objFirst.dtFavourited = new Date(0);
        arrFavourites = socketItem(41, "Harbour Lights", "The Tamar Lanes").addToFavourites(arrFavourites);
        assertEquals(1, arrFavourites.size());
        // Same id: the list stays at one entry and keeps the original object, restamped.
        assertSame(objFirst, arrFavourites.get(0));
        assertTrue(objFirst.dtFavourited.getTime() > 0);
    }

    private static org.w3c.dom.Document xml(String strXml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(strXml.getBytes(StandardCharsets.UTF_8)));
    }

    /** As the Manx XML source reads a track: no id. */
    private static NowPlayingItem manxItem(String strTitle, String strArtist) throws Exception {
        // Title and artist go into the XML unescaped, so they must not contain markup characters.
        return new NowPlayingItem(xml("<nowplaying><nowsong>" + strTitle + "</nowsong><nowartist>" + strArtist + "</nowartist></nowplaying>")
                .getElementsByTagName("nowplaying"));
    }

    /** As the Unique XML source reads a track: no id either. */
    private static NowPlayingItem uniqueItem(String strTitle, String strArtist) throws Exception {
        // Passes the attribute map of the first playoutItem element, which holds title, artist and
        // duration.
        return new NowPlayingItem(xml("<playoutItem title=\"" + strTitle + "\" artist=\"" + strArtist + "\" duration=\"0:03:25\"/>")
                .getElementsByTagName("playoutItem").item(0).getAttributes());
    }

    @Test
    public void aTrackWithoutAnIdIsMatchedByTitleAndArtist() throws Exception {
        ArrayList<NowPlayingItem> arrFavourites = manxItem("Harbour Lights", "The Tamar Lanes").addToFavourites(null);
        // Without ids, title and artist that differ only in case count as the same track, so the
        // size stays 1.
        arrFavourites = manxItem("HARBOUR LIGHTS", "the tamar lanes").addToFavourites(arrFavourites);
        assertEquals(1, arrFavourites.size());
        // Same title with a different artist is a new track: 2.
        arrFavourites = manxItem("Harbour Lights", "Mira Penhale").addToFavourites(arrFavourites);
        assertEquals(2, arrFavourites.size());
        arrFavourites = uniqueItem("Granite Coast", "Kernow Static").addToFavourites(arrFavourites);
        arrFavourites = uniqueItem("Night Ferry", "Lowen Bay").addToFavourites(arrFavourites);
        arrFavourites = uniqueItem("Night Ferry", "Lowen Bay").addToFavourites(arrFavourites);
        // Worked count: 2 from the first source, plus two distinct tracks from the second, with
        // the repeat ignored, gives 4.
        assertEquals(4, arrFavourites.size());
    }
}
