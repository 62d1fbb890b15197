package com.daldedor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;
import com.daldedor.radioapp.UKRDRadioNowPlayingService;
import com.daldedor.radioapp.UKRDRadioPlayerService;
import com.daldedor.stubserver.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The host's part, which Android plays on a device: the station's server on this machine, Fresco without its native
 * libraries (Robolectric has none, so the image pipeline starts with the app's settings and native code off), and
 * creating the app's services when the app binds them.
 */
public class Host {
    /**
     * Replaced on every prepare, so these always refer to the services of the current run.
     */
    public static UKRDRadioPlayerService objPlayerService;
    public static UKRDRadioNowPlayingService objNowPlayingService;

    public static void prepare() throws Exception {
        StationServer.start();
        // Test mode keeps Fresco's initialization from loading native libraries, which Robolectric
        // lacks.
        SoLoader.setInTestMode();
        Application objApplication = RuntimeEnvironment.getApplication();
        // A fresh pipeline for each app run, so no request of an earlier run is left waiting in it.
        if (Fresco.hasBeenInitialized()) Fresco.shutDown();
        Fresco.initialize(objApplication, ImagePipelineConfig.newBuilder(objApplication).setDownsampleEnabled(true)
                .experiment().setNativeCodeDisabled(true).build());
        objNowPlayingService = bindable(UKRDRadioNowPlayingService.class);
        objPlayerService = bindable(UKRDRadioPlayerService.class);
    }

    /** Lets the app's background work and main thread run until the condition holds, for up to 20 s. */
    public static void waitFor(BooleanSupplier objCondition) throws InterruptedException {
        // Polls every 100 ms and runs the main looper each round so callbacks posted by background
        // work are delivered; a condition never met fails with an AssertionError after about 20 s.
        for (long intEnd = System.currentTimeMillis() + 20000; !objCondition.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > intEnd) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static <T extends Service> T bindable(Class<T> objClass) {
        Application objApplication = RuntimeEnvironment.getApplication();
        // The created instance is the one kept in the static fields, so tests act on the very
        // service the app is bound to.
        T objService = Robolectric.setupService(objClass);
        Intent objIntent = new Intent(objApplication, objClass);
        // Registers this service's binder for its intent, so the app's bindService gets this
        // instance.
        shadowOf(objApplication).setComponentNameAndServiceForBindServiceForIntent(objIntent, new ComponentName(objApplication, objClass), objService.onBind(objIntent));
        return objService;
    }
}
