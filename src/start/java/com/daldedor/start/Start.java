package com.daldedor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldedor.radioapp.UKRDRadioApp;
import com.daldedor.radioapp.UKRDRadioAppHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as a user starts it: the launcher's intent (or, with -Dstart.url, a VIEW
 * of that link) opens the splash, and after its 4 s the home screen it starts. Each screen is saved as a PNG under
 * target/ and what it shows is written to target/start.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Collects every reported line of the run and is written to target/start.txt at the end.
     */
    private static final StringBuilder objReport = new StringBuilder();

    private static void report(String strLine) {
        System.out.println(strLine);
        objReport.append(strLine).append('\n');
    }

    @Test
    public void start() throws Exception {
        Host.prepare();
        String strUrl = System.getProperty("start.url", "");
        // An unset or empty start.url gives the launcher's intent.
        Intent objIntent = strUrl.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
        Activity objSplash = Robolectric.buildActivity(UKRDRadioApp.class, objIntent).setup().get();
        // Two seconds let the splash load before its first picture is taken.
        pass(2);
        show(objSplash, "splash");
        pass(2);
        // By now 5 s have passed (2, then 1 inside show, then 2), past the splash's 4 s, so the
        // home intent should have been started.
        Intent objHomeIntent = shadowOf(objSplash).getNextStartedActivity();
        report("The splash started " + objHomeIntent + " with " + objHomeIntent.getExtras());
        Activity objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, objHomeIntent).setup().get();
        pass(6);
        show(objHome, "home");
        // A dialog has its own window, outside the activity's decor view, so its texts are
        // reported separately.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            report("Dialog: " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder()));
        }
        Files.writeString(Paths.get("target/start.txt"), objReport);
    }

    /** Lets the given seconds pass on the main thread, with time for the background work. */
    private static void pass(int intSeconds) throws InterruptedException {
        // Each quarter second both sleeps in real time, so background threads progress, and
        // advances the paused main looper by the same amount, so delayed posts fire in step; 2
        // seconds are 8 steps.
        for (int intStep = 0; intStep < intSeconds * 4; intStep++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    private static void show(Activity objActivity, String strName) throws Exception {
        View objRoot = objActivity.getWindow().getDecorView();
        // At least 1 by 1 because createBitmap rejects a zero size, which a view that was never
        // laid out would give.
        Bitmap objBitmap = Bitmap.createBitmap(Math.max(objRoot.getWidth(), 1), Math.max(objRoot.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Images fade in from their first drawing, so the screen is drawn again once the fade is over.
        objRoot.draw(new Canvas(objBitmap));
        pass(1);
        objRoot.draw(new Canvas(objBitmap));
        try (FileOutputStream objOut = new FileOutputStream("target/" + strName + ".png")) {
            objBitmap.compress(Bitmap.CompressFormat.PNG, 100, objOut);
        }
        report("Screen " + strName + " (target/" + strName + ".png): " + texts(objRoot, new StringBuilder()));
    }

    private static StringBuilder texts(View objView, StringBuilder objText) {
        // A hidden view is skipped with all its children, so only visible text is reported.
        if (objView.getVisibility() != View.VISIBLE) return objText;
        if (objView instanceof TextView && ((TextView) objView).getText().length() > 0) {
            objText.append('[').append(((TextView) objView).getText()).append("] ");
        }
        if (objView instanceof ViewGroup) {
            for (int intChild = 0; intChild < ((ViewGroup) objView).getChildCount(); intChild++) {
                texts(((ViewGroup) objView).getChildAt(intChild), objText);
            }
        }
        return objText;
    }
}
