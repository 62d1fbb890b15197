package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StationTest {
    @Test
    public void loadsTheBundledStationsAndThePackagesStation() {
        Context objContext = RuntimeEnvironment.getApplication();
        ArrayList<Station> arrStations = Station.loadStations(objContext);
        Station objStation = Station.getStationForPackage(objContext, arrStations);
        assertNotNull(objStation);
        assertEquals("piratefm", objStation.strID);
        assertEquals(2, objStation.arrTransmitters.size());
    }
}
