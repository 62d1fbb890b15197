/*
 * Base activity for the app's child screens: it sets up crash reporting and Fresco, plays slide
 * transitions on enter and exit, and keeps objCurrentStation, the Station the screen works on. The
 * station comes from the intent's currentStation extra on a fresh start and from the saved Bundle
 * after recreation. Subclasses then call setupActivity to style the action bar and background from
 * it.
 */
package com.daldedor.radioapp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import io.fabric.sdk.android.Fabric;

public class AppCompatChildActivity extends AppCompatActivity {

    /**
     * Null until onCreate or onRestoreInstanceState fills it; setupActivity reads it, so it must
     * be set first.
     */
    protected Station objCurrentStation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fabric and Fresco are set up before super.onCreate, so layouts that subclasses inflate
        // afterwards can use Fresco views.
        Fabric.with(this, new Crashlytics());
        //Initialise Fresco
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(this,
                    ImagePipelineConfig.newBuilder(this)
                            .setDownsampleEnabled(true) //Helps with high res images
                            .build());
        }

        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_left_in_no_fade, R.anim.slide_left_out_no_fade);

        //On a fresh start load the station from the intent; restored state is handled in onRestoreInstanceState
        if (savedInstanceState == null) {
            loadFromBundle();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit transition is set after super.finish so it replaces the default close
        // animation.
        overridePendingTransition(R.anim.slide_right_in_no_fade, R.anim.slide_right_out_no_fade);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putParcelable("currentStation", objCurrentStation);
        super.onSaveInstanceState(state);
    }

    @Override protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate and before onResume, so the station is back
        // in place before a subclass's onResume reads it.
        objCurrentStation = savedInstanceState.getParcelable("currentStation");
    }

    //Load the current station from the intent extras
    protected void loadFromBundle()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            objCurrentStation = (Station) bundle.get("currentStation");
        }
    }

    protected void setupActivity(int intTitleResId) {
        UKRDRadioAppHome.setupActionBar(this, objCurrentStation, -1, intTitleResId,true);

        ViewGroup objContentView = (ViewGroup) findViewById(android.R.id.content);
        // The first child of android.R.id.content is the layout given to setContentView, so
        // setupActivity must run after that call.
        ViewGroup objRootView = (ViewGroup) objContentView.getChildAt(0);
        // Reads the station's app_background colour, passing the resolved R.color.background as
        // the fallback argument.
        objRootView.setBackgroundColor(objCurrentStation.getColour ("app_background", ContextCompat.getColor(this, R.color.background)));
    }
}
