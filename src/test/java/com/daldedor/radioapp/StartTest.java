/*
 * Checks the splash activity's hand-off to the home screen: the extras it puts on the intent it
 * starts, that leaving the splash before its delay opens nothing, and that neither an on-demand
 * link nor a station with autoplay off forces live playback. It also checks that the home screen
 * builds correctly from the splash's intent or from an empty one. The splash runs under
 * Robolectric, and the main looper is advanced four seconds so its delayed start fires;
 * homeIntentFor wraps that sequence and returns whatever the splash started.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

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
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @Test
    public void theSplashOpensTheHomeScreenWithItsExtras() {
        // Launched as from the launcher, with the main action and launcher category.
        Intent objLauncher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        UKRDRadioApp objSplash = Robolectric.buildActivity(UKRDRadioApp.class, objLauncher).setup().get();
        // Advances the main looper's clock four seconds so the splash's delayed hand-off runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent objHome = shadowOf(objSplash).getNextStartedActivity();
        assertNotNull(objHome);
        assertEquals(UKRDRadioAppHome.class.getName(), objHome.getComponent().getClassName());
        // The intent must name the package's default station and set the force-start flag; the
        // splash then finishes.
        assertEquals("piratefm", objHome.getStringExtra("currentStationID"));
        assertTrue(objHome.getBooleanExtra("com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing", false));
        assertTrue(objSplash.isFinishing());
        // Left with Back before the delay is up, a splash opens nothing.
        ActivityController<UKRDRadioApp> objLeft = Robolectric.buildActivity(UKRDRadioApp.class, objLauncher).setup();
        // Destroyed before the looper is advanced, so the pending hand-off must start nothing.
        objLeft.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(objLeft.get()).getNextStartedActivity());

        // Building the home screen from the splash's intent must show the station name and fill
        // the grid with ten buttons.
        UKRDRadioAppHome objHomeScreen = Robolectric.buildActivity(UKRDRadioAppHome.class, objHome).setup().get();
        assertEquals("Pirate FM", ((TextView) objHomeScreen.findViewById(R.id.homeStationName)).getText().toString());
        assertEquals(10, ((GridView) objHomeScreen.findViewById(R.id.homeButtons)).getAdapter().getCount());
    }

    private Intent homeIntentFor(Intent objIntent) {
        // Runs the splash with the given intent and returns the activity it started after four
        // seconds, or null if it started none.
        UKRDRadioApp objSplash = Robolectric.buildActivity(UKRDRadioApp.class, objIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return shadowOf(objSplash).getNextStartedActivity();
    }

    @Test
    public void neitherAnOnDemandLinkNorAStationWithoutAutoplayForcesLivePlayback() throws Exception {
        // For an on-demand link, the last path segment becomes onDemandItemToPlayOnLoad; with
        // default true, a false result means the force flag is present and false.
        Intent objHome = homeIntentFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.acmeradio.example/ondemand/pf-drive-20261211")));
        assertEquals("pf-drive-20261211", objHome.getStringExtra("onDemandItemToPlayOnLoad"));
        assertFalse(objHome.getBooleanExtra("com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing", true));

        // The station's list, as the server sends it, turns autoplay off for Pirate FM.
        String strXml = new String(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.stations).readAllBytes(), StandardCharsets.UTF_8);
        // Marks the station with no_auto_play right after its id and writes the result where the
        // app keeps its cached stations file.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "stations.xml").toPath(),
                strXml.replace("<id>piratefm</id>", "<id>piratefm</id><no_auto_play/>").getBytes(StandardCharsets.UTF_8));
        // The build number stored with the cache must match or the copy is dropped, as
        // aCopyCachedByAnotherBuildIsDropped shows with 415.
        RuntimeEnvironment.getApplication().getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).edit()
                .putInt("com.daldedor.radioapp.app_version_that_downloaded_cache_file", 416).commit();
        objHome = homeIntentFor(new Intent(Intent.ACTION_MAIN));
        // The station still opens, but with the force-start flag present and false.
        assertEquals("piratefm", objHome.getStringExtra("currentStationID"));
        assertFalse(objHome.getBooleanExtra("com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing", true));
    }

    @Test
    public void theHomeScreenOpensWithNoExtras() {
        // With no extras, the home screen still falls back to the package's station and shows its
        // name.
        UKRDRadioAppHome objHomeScreen = Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent()).setup().get();
        assertEquals("Pirate FM", ((TextView) objHomeScreen.findViewById(R.id.homeStationName)).getText().toString());
    }
}
