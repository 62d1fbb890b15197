/*
 * Tests Station's loading of the bundled and cached station lists, template replacement, and
 * refreshing the cached stations.xml from StationServer, which setUp starts. Station keeps a
 * static time of its last update check to limit how often it asks the server, and setUp resets
 * that field to 0 by reflection so any call, including a repeat after calling setUp again, may ask
 * again. cache writes both the file and the preference holding the build number the cached copy is
 * checked against.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.daldedor.stubserver.StationServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StationTest {
    private Context objContext;
    private File objCache;

    @Before
    public void setUp() throws Exception {
        StationServer.start();
        objContext = RuntimeEnvironment.getApplication();
        objCache = new File(objContext.getFilesDir(), "stations.xml");
        // Each check may ask the server again: the once-a-minute throttle is per process.
        Field objLastCheck = Station.class.getDeclaredField("intLastUpdateCheck");
        objLastCheck.setAccessible(true);
        objLastCheck.set(null, 0L);
    }

    private void cache(String strXml, int intBuild) throws Exception {
        // Writes the given XML as the cached copy and records which build downloaded it.
        Files.write(objCache.toPath(), strXml.getBytes(StandardCharsets.UTF_8));
        objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).edit()
                .putInt("com.daldedor.radioapp.app_version_that_downloaded_cache_file", intBuild).commit();
    }

    @Test
    public void loadsTheBundledStationsAndThePackagesStation() {
        // The bundled list must yield the package's station with its two transmitters.
        ArrayList<Station> arrStations = Station.loadStations(objContext);
        Station objStation = Station.getStationForPackage(objContext, arrStations);
        assertNotNull(objStation);
        assertEquals("piratefm", objStation.strID);
        assertEquals(2, objStation.arrTransmitters.size());
    }

    @Test
    public void aTemplateNamingAnEmailTheStationLacksLeavesItOut() {
        // Acme Gold has no mailto feature, so no email address.
        Station objStation = Station.getStationByID(Station.loadStations(objContext), "acmegold");
        // #station_name# is filled in, while #station_email# becomes empty for a station with no
        // email, leaving " at ." in the result.
        assertEquals("Write to Acme Gold at .", objStation.replaceTemplatePlaceholders("Write to #station_name# at #station_email#.").toString());
    }

    @Test
    public void aNotModifiedAnswerKeepsTheCachedCopy() throws Exception {
        // The first update downloads the list and caches it, returning true.
        assertTrue(Station.updateStationXMLCacheFile(objContext, false));
        long intCached = objCache.lastModified();
        String strCached = Files.readString(objCache.toPath());
        // Calling setUp again resets the throttle so the second update reaches the server; its
        // not-modified answer must leave the file's timestamp and content unchanged while still
        // returning true.
        setUp();
        assertTrue(Station.updateStationXMLCacheFile(objContext, false));
        assertEquals(intCached, objCache.lastModified());
        assertEquals(strCached, Files.readString(objCache.toPath()));
    }

    @Test
    public void aCopyCachedByAnotherBuildIsDropped() throws Exception {
        // A copy recorded as downloaded by build 415 is discarded by the update, so the reloaded
        // list no longer shows the old name.
        cache("<stations><station><id>piratefm</id><name>Old Pirate</name></station></stations>", 415);
        assertTrue(Station.updateStationXMLCacheFile(objContext, false));
        assertEquals("Pirate FM", Station.getStationForPackage(objContext, Station.loadStations(objContext)).strName);
    }

    @Test
    public void aCachedListWithoutThePackagesStationIsRefused() throws Exception {
        // The cached list lacks the package's station, so loading deletes the cache and falls back
        // to the bundled list.
        cache("<stations><station><id>default</id></station><station><id>other</id><name>Other</name></station></stations>", 416);
        ArrayList<Station> arrStations = Station.loadStations(objContext);
        assertFalse(objCache.exists());
        assertEquals("Pirate FM", Station.getStationForPackage(objContext, arrStations).strName);
    }
}
