package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.daldedor.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @Test
    public void theSplashOpensTheHomeScreenWithItsExtras() {
        Intent objLauncher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        UKRDRadioApp objSplash = Robolectric.buildActivity(UKRDRadioApp.class, objLauncher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent objHome = shadowOf(objSplash).getNextStartedActivity();
        assertNotNull(objHome);
        assertEquals(UKRDRadioAppHome.class.getName(), objHome.getComponent().getClassName());
        assertEquals("piratefm", objHome.getStringExtra("currentStationID"));
        assertTrue(objHome.getBooleanExtra("com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing", false));
        assertTrue(objSplash.isFinishing());

        UKRDRadioAppHome objHomeScreen = Robolectric.buildActivity(UKRDRadioAppHome.class, objHome).setup().get();
        assertEquals("Pirate FM", ((TextView) objHomeScreen.findViewById(R.id.homeStationName)).getText().toString());
        assertEquals(10, ((GridView) objHomeScreen.findViewById(R.id.homeButtons)).getAdapter().getCount());
    }

    @Test
    public void theHomeScreenOpensWithNoExtras() {
        UKRDRadioAppHome objHomeScreen = Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent()).setup().get();
        assertEquals("Pirate FM", ((TextView) objHomeScreen.findViewById(R.id.homeStationName)).getText().toString());
    }
}
