package com.daldedor.radioapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.notifications.Source;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UKRDRadioAppHome extends AppCompatActivity {
    private final static String TAG_NAME = "UKRDRadioAppHome";
    private ArrayList<Station> arrStations;
    private Station objStationForApp;
    private Station objCurrentStation;
    private Source objNotificationsSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG_NAME, "onCreate()");
        super.onCreate(savedInstanceState);
        arrStations = Station.loadStations(this);
        objStationForApp = Station.getStationForPackage(this, arrStations);
        objCurrentStation = objStationForApp;
        objNotificationsSource = Source.updateAndPopulate(this);
    }

    /**
     * Returns the listen again item id from an on-demand link, e.g. https://www.acmeradio.example/ondemand/1234,
     * or null when the link is not an on-demand one.
     */
    public static String getOnDemandIdFromUrl(String strUrl) {
        if (strUrl == null) return null;
        Matcher objMatcher = Pattern.compile("^https?://[^/]+/ondemand/([^/?#]+)", Pattern.CASE_INSENSITIVE).matcher(strUrl);
        return objMatcher.find() ? objMatcher.group(1) : null;
    }

    /**
     * The play options (and the track details) can only be shown when the track's title, artist and release are known.
     */
    public static boolean showPlayOptions(NowPlayingItem objNowPlayingItem) {
        return objNowPlayingItem != null && objNowPlayingItem.objTrack != null && objNowPlayingItem.objTrack.strTitle != null
                && objNowPlayingItem.objTrack.objArtist != null && objNowPlayingItem.objTrack.objArtist.strName != null
                && objNowPlayingItem.objTrack.objRelease != null && objNowPlayingItem.objTrack.objRelease.strTitle != null;
    }

    /**
     * Sets up the action bar of a screen in the station's colours: its logo (or none for -1), its title (the station
     * name for -1) and the up button.
     */
    public static void setupActionBar(AppCompatActivity objActivity, Station objStation, int intLogoResId, int intTitleResId, boolean blnShowHomeAsUp) {
        ActionBar objActionBar = objActivity.getSupportActionBar();
        if (objActionBar == null || objStation == null) return;
        objActionBar.setBackgroundDrawable(new ColorDrawable(objStation.getColour("primary")));
        objActionBar.setTitle(intTitleResId == -1 ? objStation.strName : objActivity.getString(intTitleResId));
        objActionBar.setDisplayShowTitleEnabled(intTitleResId != -1 || objStation.blnShowStationNameOnActionBar);
        if (intLogoResId != -1) objActionBar.setLogo(intLogoResId);
        objActionBar.setDisplayUseLogoEnabled(intLogoResId != -1);
        objActionBar.setDisplayShowHomeEnabled(intLogoResId != -1);
        objActionBar.setDisplayHomeAsUpEnabled(blnShowHomeAsUp);
    }

    /**
     * The station this app is built for, whichever station is selected; safe to call off the main thread.
     */
    public Station getStationForApp() {
        return objStationForApp;
    }

    public void subscribeToNotificationsIfReady() {
        if (objNotificationsSource != null && objNotificationsSource.blnReady) {
            Source.subscribe(this);
        }
    }

    public void displayTopToast(String strMessage) {
        Toast objToast = Toast.makeText(this, strMessage, Toast.LENGTH_SHORT);
        objToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        objToast.show();
    }

    public void setTrackerEvent(int intCategory, int intAction, int intLabel) {
        try {
            SharedPreferences objPreferences = getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
            String strTrackingId = objPreferences.getString("com.daldedor.radioapp.analytics", "");
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && strTrackingId != null && !strTrackingId.isEmpty()) {
                GoogleAnalytics objGoogleAnalytics = GoogleAnalytics.getInstance(this);
                objGoogleAnalytics.setLocalDispatchPeriod(getResources().getInteger(R.integer.ga_dispatchPeriod));
                Tracker objTracker = objGoogleAnalytics.newTracker(strTrackingId);
                objTracker.send(new HitBuilders.EventBuilder().setCategory(getString(intCategory))
                        .setAction(getString(intAction)).setLabel(getString(intLabel)).build());
            }
        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception thrown sending tracker event: " + e.toString());
        }
    }
}
