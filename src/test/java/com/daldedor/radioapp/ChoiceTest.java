/*
 * Drives the home activity under Robolectric to check how a station and its transmitter get
 * chosen. The choice can come from the stations dialog, from the transmitter dialog with or
 * without a device location, or from a VIEW link routed through the splash activity. After
 * Host.prepare(), each test clicks through dialogs found by fragment tag via dialogView, and idles
 * the main looper after clicks so queued fragment transactions and posted work run before
 * asserting. Results are read back from the app's shared preferences and, through
 * storedTransmitter, from the database. The location tests call homeLocatedAt, which builds on
 * homeAskingForLocation, so the prompt is always clicked before the permission result and the
 * location arrive.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.daldedor.start.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daldedor.radioapp.dialog.LocationPermissionDialog;
import com.daldedor.radioapp.dialog.TransmitterLocationDialog;
import com.daldedor.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChoiceTest {
    /**
     * Permission array handed to onRequestPermissionsResult, matching the single permission the
     * location prompt requests.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    private Context objContext;
    private SharedPreferences objPreferences;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        objContext = RuntimeEnvironment.getApplication();
        // Same preferences file the app uses; tests seed keys here before building the activity
        // and assert on them afterwards.
        objPreferences = objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
    }

    private static UKRDRadioAppHome home() {
        // setup() runs create, start, resume and post-create, so the activity is visible and any
        // first-start dialogs have already been added.
        return Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent()).setup().get();
    }

    private static View dialogView(UKRDRadioAppHome objHome, String strTag, int intId) {
        // Expects a showing DialogFragment under this tag; if no fragment has the tag, the cast
        // yields null and the chained call throws instead of a failed assertion.
        return ((DialogFragment) objHome.getFragmentManager().findFragmentByTag(strTag)).getDialog().findViewById(intId);
    }

    private int storedTransmitter(String strStationID) {
        // Opens its own DbAdapter on freshly loaded stations and closes it afterwards, so the
        // value read is what the activity committed, independent of the preferences.
        DbAdapter objDb = new DbAdapter(objContext);
        objDb.open();
        int intTransmitter = objDb.getStationTransmitter(Station.getStationByID(Station.loadStations(objContext), strStationID));
        objDb.close();
        return intTransmitter;
    }

    @Test
    public void aRowChosenInTheStationsDialogGoesToThePlayerAndTheDatabase() throws Exception {
        // A stored transmitter means this is not a first start, so no transmitter question appears
        // and the stations button can be clicked directly.
        objPreferences.edit().putInt("com.daldedor.radioapp.current_transmitter", 0).commit();
        UKRDRadioAppHome objHome = home();
        GridView objButtons = objHome.findViewById(R.id.homeButtons);
        // The loop has no break, so every button with the "stations" id is clicked.
        for (int intButton = 0; intButton < objButtons.getCount(); intButton++) {
            if ("stations".equals(((com.daldedor.radioapp.station.Button) objButtons.getAdapter().getItem(intButton)).strId)) {
                objButtons.performItemClick(null, intButton, 0);
            }
        }
        // Idles so the transaction that shows the stations dialog commits before the dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Rows: Pirate FM's two transmitters, then Acme Gold's North, South and East.
        ListView objRows = (ListView) dialogView(objHome, "stations", R.id.stationsDialogListView);
        assertEquals(5, objRows.getCount());
        // Row 0, the first station's transmitter 0 stored above, shows its VU meter as the row
        // currently playing.
        assertEquals(View.VISIBLE, objRows.getAdapter().getView(0, null, objRows).findViewById(R.id.stationRowVuMeter).getVisibility());
        // By the row order above, rows 0 and 1 belong to the first station and rows 2 to 4 to the
        // second, so row 3 is the second station's transmitter 3 - 2 = 1, the index asserted
        // below.
        objRows.performItemClick(null, 3, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Choosing a row must dismiss the dialog, show the new station name, and persist the
        // station id and transmitter index in both preferences and database.
        assertNull(objHome.getFragmentManager().findFragmentByTag("stations"));
        assertEquals("Acme Gold", ((TextView) objHome.findViewById(R.id.homeStationName)).getText().toString());
        assertEquals("acmegold", objPreferences.getString("com.daldedor.radioapp.current_station", ""));
        assertEquals(1, objPreferences.getInt("com.daldedor.radioapp.current_transmitter", -1));
        assertEquals(1, storedTransmitter("acmegold"));
    }

    /** First start of Pirate FM: the location dialog and the permission prompt; the prompt's button asks for request 2. */
    private UKRDRadioAppHome homeAskingForLocation() {
        UKRDRadioAppHome objHome = home();
        // With no current_transmitter stored, the first start shows both the transmitter dialog
        // and the permission prompt.
        assertTrue(objHome.getFragmentManager().findFragmentByTag("transmitter") instanceof TransmitterLocationDialog);
        DialogFragment objPrompt = (DialogFragment) objHome.getFragmentManager().findFragmentByTag("locationPermission");
        assertTrue(objPrompt instanceof LocationPermissionDialog);
        ((AlertDialog) objPrompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Request code 2 is the value homeLocatedAt and the refusal test pass back to
        // onRequestPermissionsResult.
        assertEquals(2, shadowOf(objHome).getLastRequestedPermission().requestCode);
        return objHome;
    }

    /** Grants the permission as the system does, then the device reports where it is. */
    private UKRDRadioAppHome homeLocatedAt(double dblLat, double dblLong) throws Exception {
        UKRDRadioAppHome objHome = homeAskingForLocation();
        // Granted first, as the system would before delivering the result, so any permission check
        // the activity makes agrees with the result below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager objLocationManager = (LocationManager) objContext.getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix is made on the GPS provider, which is enabled here first.
        shadowOf(objLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Called directly because Robolectric does not deliver permission results by itself.
        objHome.onRequestPermissionsResult(2, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        Location objLocation = new Location(LocationManager.GPS_PROVIDER);
        objLocation.setLatitude(dblLat);
        objLocation.setLongitude(dblLong);
        // The dialog's suggestion follows this fix later, which is why callers poll with waitFor
        // instead of asserting at once.
        shadowOf(objLocationManager).simulateLocation(objLocation);
        return objHome;
    }

    @Test
    public void aLocationInsideAnAreaSuggestsItsTransmitter() throws Exception {
        // Plymouth, which the second transmitter covers.
        UKRDRadioAppHome objHome = homeLocatedAt(50.37, -4.14);
        Button cmdSuggested = (Button) dialogView(objHome, "transmitter", R.id.cmdUseTransmitterSuggestedForLocation);
        // Polls until the suggested-transmitter button is on screen.
        waitFor(() -> cmdSuggested.isShown());
        assertEquals("Listen to Pirate FM (Plymouth)", cmdSuggested.getText().toString());
        // The spinner also moves to index 1, the suggested second transmitter.
        assertEquals(1, ((Spinner) dialogView(objHome, "transmitter", R.id.transmitterDialogTransmittersList)).getSelectedItemPosition());
    }

    @Test
    public void aLocationOutsideEveryAreaSuggestsNothing() throws Exception {
        // London is in no area of the table.
        UKRDRadioAppHome objHome = homeLocatedAt(51.50, -0.12);
        TextView lblInstructions = (TextView) dialogView(objHome, "transmitter", R.id.txtTransmitterLocationSelectFromListInstructions);
        // Waits for the instructions to switch to the no-suggestion text, then expects the
        // suggestion panel gone and the spinner left at index 0.
        waitFor(() -> lblInstructions.getText().toString().equals(objContext.getString(R.string.transmitterlocation_dialog_no_suggested_location)));
        assertEquals(View.GONE, dialogView(objHome, "transmitter", R.id.transmitterLocationShowSuggested).getVisibility());
        assertEquals(0, ((Spinner) dialogView(objHome, "transmitter", R.id.transmitterDialogTransmittersList)).getSelectedItemPosition());
    }

    @Test
    public void aRefusedPermissionLeavesTheSpinnerToChooseFrom() throws Exception {
        UKRDRadioAppHome objHome = homeAskingForLocation();
        // After a denial the transmitter dialog stays open, and the choice falls to the spinner,
        // which must list the station's two transmitters.
        objHome.onRequestPermissionsResult(2, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        Spinner objSpinner = (Spinner) dialogView(objHome, "transmitter", R.id.transmitterDialogTransmittersList);
        assertEquals(2, objSpinner.getCount());
        objSpinner.setSelection(1);
        // Saving must close the dialog and persist index 1 to both preferences and the database
        // for that station.
        dialogView(objHome, "transmitter", R.id.transmitterDialogSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(objHome.getFragmentManager().findFragmentByTag("transmitter"));
        assertEquals(1, objPreferences.getInt("com.daldedor.radioapp.current_transmitter", -1));
        assertEquals(1, storedTransmitter("piratefm"));
    }

    @Test
    public void aStationNameWithAPlusIsStrippedFromItsTransmittersLabelsInBothDialogs() throws Exception {
        // Appends "+" to every occurrence of the first station's name in the bundled XML,
        // including where its transmitter labels contain the name.
        String strXml = new String(objContext.getResources().openRawResource(R.raw.stations).readAllBytes(), StandardCharsets.UTF_8).replace("Pirate FM", "Pirate FM+");
        objPreferences.edit().putInt("com.daldedor.radioapp.app_version_that_downloaded_cache_file", 416).commit();
        // First the location dialog, then the plain transmitter dialog of a station that does not use the location.
        for (String strChoice : new String[]{"<ask-for-choice use_location=\"true\"/>", "<ask-for-choice/>"}) {
            // Each pass rewrites stations.xml in the files dir with the choice element replaced;
            // this only takes effect if the raw file contains the use_location form exactly as
            // written.
            Files.write(new File(objContext.getFilesDir(), "stations.xml").toPath(),
                    strXml.replace("<ask-for-choice use_location=\"true\"/>", strChoice).getBytes(StandardCharsets.UTF_8));
            // The player saves the transmitter it plays, so each start is made a first start again.
            objPreferences.edit().remove("com.daldedor.radioapp.current_transmitter").commit();
            // A new home per pass; the spinner's second entry must be the bare area name, with
            // station name and plus stripped.
            Spinner objSpinner = (Spinner) dialogView(home(), "transmitter", R.id.transmitterDialogTransmittersList);
            assertEquals("Plymouth", objSpinner.getAdapter().getItem(1));
        }
    }

    /** The intent the splash hands the home screen for a VIEW of the link. */
    private Intent homeIntentForLink(String strUrl) {
        Intent objView = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
        // Confirms the manifest routes such a link to the splash activity before the splash is
        // driven.
        assertEquals(UKRDRadioApp.class.getName(), objContext.getPackageManager().resolveActivity(objView, 0).activityInfo.name);
        UKRDRadioApp objSplash = Robolectric.buildActivity(UKRDRadioApp.class, objView).setup().get();
        // Runs whatever the splash posts within four seconds of looper time, after which it must
        // have started the home screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent objHome = shadowOf(objSplash).getNextStartedActivity();
        assertNotNull(objHome);
        return objHome;
    }

    private boolean playerPlays(String strStationID) {
        // Both must hold: the shared player service plays and the preferences name this station as
        // current.
        return Host.objPlayerService.isPlaying() && strStationID.equals(objPreferences.getString("com.daldedor.radioapp.current_station", ""));
    }

    @Test
    public void aViewOfTheSecondStationsLinkOpensTheHomeScreenOnIt() throws Exception {
        ActivityController<UKRDRadioAppHome> objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, homeIntentForLink("https://www.acmeradio.example/listen/acmegold/")).setup();
        assertEquals("Acme Gold", ((TextView) objHome.get().findViewById(R.id.homeStationName)).getText().toString());
        waitFor(() -> playerPlays("acmegold"));

        // With the app open, the other station's link switches the screen and the player.
        objHome.newIntent(homeIntentForLink("https://www.acmeradio.example/listen/piratefm/"));
        assertEquals("Pirate FM", ((TextView) objHome.get().findViewById(R.id.homeStationName)).getText().toString());
        waitFor(() -> playerPlays("piratefm"));
        // Closed with Back while the player plays on: a new screen on the other station takes the player with it.
        objHome.pause().stop().destroy();
        Robolectric.buildActivity(UKRDRadioAppHome.class, homeIntentForLink("https://www.acmeradio.example/listen/acmegold/")).setup();
        waitFor(() -> playerPlays("acmegold"));
    }
}
