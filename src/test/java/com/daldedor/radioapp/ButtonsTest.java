/*
 * Checks the home screen's buttons, carousel, menu and settings under Robolectric against the
 * station server's data. Each test builds UKRDRadioAppHome, either from a plain intent or from a
 * parcelled list of stations it has changed, then taps views or calls the menu callbacks directly.
 * Pages the app opens are read back with nextUrl, which is called once before each tap to drop
 * activities already started. Screens opened from the menu are built from the intent the home
 * screen started, and background work is awaited with Host.waitFor.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.daldedor.start.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import com.daldedor.radioapp.station.Button;
import com.daldedor.radioapp.station.Carousel;
import com.daldedor.radioapp.station.FeaturesAdapter;
import com.daldedor.start.Host;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ButtonsTest {
    /**
     * Prefix of every page and image URL the tests expect the app to open or load.
     */
    private static final String SITE = "https://www.acmeradio.example/";
    private Application objApp;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        objApp = RuntimeEnvironment.getApplication();
    }

    private static UKRDRadioAppHome home(Intent objIntent) {
        return Robolectric.buildActivity(UKRDRadioAppHome.class, objIntent).setup().get();
    }

    /** The home screen given the stations as the splash hands them on, through a parcel as between activities. */
    private static UKRDRadioAppHome home(ArrayList<Station> arrStations) {
        Parcel objParcel = Parcel.obtain();
        new Intent().putParcelableArrayListExtra("stations", arrStations).putExtra("currentStationID", "piratefm").writeToParcel(objParcel, 0);
        objParcel.setDataPosition(0);
        Intent objIntent = Intent.CREATOR.createFromParcel(objParcel);
        objParcel.recycle();
        return home(objIntent);
    }

    /** The next page the app opened, skipping the other activities it started. */
    private static String nextUrl(Activity objActivity) {
        Intent objIntent;
        while ((objIntent = shadowOf(objActivity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(objIntent.getAction())) return objIntent.getDataString();
        }
        return null;
    }

    /**
     * A fresh MenuBuilder filled by the screen's own onCreateOptionsMenu, as the toolbar would
     * show it.
     */
    private static MenuBuilder menu(UKRDRadioAppHome objHome) {
        MenuBuilder objMenu = new MenuBuilder(objHome);
        objHome.onCreateOptionsMenu(objMenu);
        return objMenu;
    }

    /**
     * Titles are CharSequences, so they are compared by content; the first match wins, and a
     * missing title fails the test.
     */
    private static MenuItem menuItem(MenuBuilder objMenu, CharSequence strTitle) {
        for (int intItem = 0; intItem < objMenu.size(); intItem++) {
            if (strTitle.toString().contentEquals(objMenu.getItem(intItem).getTitle())) return objMenu.getItem(intItem);
        }
        throw new AssertionError("No menu item " + strTitle);
    }

    /** Opens a screen from the home screen's menu, as the menu's tap does. */
    private <T extends Activity> T openFromMenu(UKRDRadioAppHome objHome, int intTitle, Class<T> objClass) {
        while (shadowOf(objHome).getNextStartedActivity() != null);
        // The empty loop above drains the activities started earlier, so the one read after the
        // selection is the screen the menu opened, and its class is checked before it is built.
        objHome.onOptionsItemSelected(menuItem(menu(objHome), objHome.getString(intTitle)));
        Intent objIntent = shadowOf(objHome).getNextStartedActivity();
        assertEquals(objClass.getName(), objIntent.getComponent().getClassName());
        return Robolectric.buildActivity(objClass, objIntent).setup().get();
    }

    private static int buttonPosition(GridView objButtons, String strId) {
        for (int intButton = 0; intButton < objButtons.getAdapter().getCount(); intButton++) {
            if (strId.equals(((Button) objButtons.getAdapter().getItem(intButton)).strId)) return intButton;
        }
        throw new AssertionError("No button " + strId);
    }

    @Test
    public void aWeatherButtonOpensItsUrlAndIsSelected() {
        UKRDRadioAppHome objHome = home(new Intent());
        GridView objButtons = objHome.findViewById(R.id.homeButtons);
        // Buttons are found by id, so the test does not depend on their order.
        int intWeather = buttonPosition(objButtons, Button.WEATHER);
        nextUrl(objHome);
        objButtons.performItemClick(null, intWeather, 0);
        // The weather page sits under the station's path, and selecting weather must clear the
        // first button's selection.
        assertEquals(SITE + "piratefm/weather/", nextUrl(objHome));
        assertTrue(((Button) objButtons.getAdapter().getItem(intWeather)).blnSelected);
        assertFalse(((Button) objButtons.getAdapter().getItem(0)).blnSelected);
    }

    @Test
    public void aFeatureOpensItsUrlAndAnRssFeatureListsItsFeed() throws Exception {
        UKRDRadioAppHome objHome = home(new Intent());
        GridView objButtons = objHome.findViewById(R.id.homeButtons);
        // Features replaces the list's adapter. Position 0 is expected to open the site's root,
        // and position 2 to be an RSS feature whose feed replaces the list once it has loaded.
        objButtons.performItemClick(null, buttonPosition(objButtons, Button.FEATURES), 0);
        GridView objList = objHome.findViewById(R.id.homeList);
        assertTrue(objList.getAdapter() instanceof FeaturesAdapter);
        nextUrl(objHome);
        objList.performItemClick(null, 0, 0);
        assertEquals(SITE + "piratefm/", nextUrl(objHome));

        objList.performItemClick(null, 2, 0);
        waitFor(() -> objList.getAdapter() instanceof com.daldedor.radioapp.rss.Adapter);
        assertEquals("Fistral: 4-5ft, light offshore", ((com.daldedor.radioapp.rss.Adapter) objList.getAdapter()).getItem(0).strTitle);
    }

    @Test
    public void theCarouselShowsTheServersSlidesAndASlideOpensItsLink() throws Exception {
        UKRDRadioAppHome objHome = home(new Intent());
        SimpleDraweeView imgCarousel = objHome.findViewById(R.id.homeCarousel);
        waitFor(() -> imgCarousel.getVisibility() == View.VISIBLE);
        // A controller built for the first slide's URL is compared with the carousel's own, so the
        // check is on the image request, not on drawn pixels.
        DraweeController objFirstSlide = Fresco.newDraweeControllerBuilder().setUri(SITE + "images/piratefm/carousel/breakfast.png").build();
        assertTrue(((PipelineDraweeController) imgCarousel.getController()).isSameImageRequest(objFirstSlide));
        nextUrl(objHome);
        imgCarousel.performClick();
        assertEquals(SITE + "piratefm/shows/breakfast/", nextUrl(objHome));
    }

    @Test
    public void turningOffTheHeadphoneSettingKeepsPlayingWhenUnplugged() throws Exception {
        // The extra starts playback with the home screen; the test waits until the host's player
        // service is playing.
        UKRDRadioAppHome objHome = home(new Intent().putExtra(UKRDRadioAppHome.EXTRA_FORCE_START_PLAYING, true));
        waitFor(() -> Host.objPlayerService.isPlaying());

        Settings objSettings = openFromMenu(objHome, R.string.menu_settings, Settings.class);
        Switch chkUnplugged = objSettings.findViewById(R.id.chkSettingsStopWhenHeadphonesUnplugged);
        // The setting starts on, and the click turns it off.
        assertTrue(chkUnplugged.isChecked());
        chkUnplugged.performClick();

        // A headset-plug broadcast with state 0 means unplugged. Any service commands it produced
        // are handed to the player service by hand, and the player must still be playing after
        // them.
        objApp.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent objCommand;
        while ((objCommand = shadowOf(objApp).getNextStartedService()) != null) {
            Host.objPlayerService.onStartCommand(objCommand, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.objPlayerService.isPlaying());
    }

    @Test
    public void logoutForgetsTheUserAndTheirCookies() {
        SharedPreferences objPreferences = objApp.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
        // Fills the preferences as for a logged-in user with a stored cookie, so Settings enables
        // logout.
        objPreferences.edit().putBoolean("com.daldedor.radioapp.usersuser.logged_in", true).putInt("com.daldedor.radioapp.usersuser.pk_id", 7)
                .putString("com.daldedor.radioapp.user_cookies", "session=7").commit();
        UKRDRadioAppHome objHome = home(new Intent());
        android.widget.Button cmdLogout = openFromMenu(objHome, R.string.menu_settings, Settings.class).findViewById(R.id.cmdSettingsUserLogout);
        assertTrue(cmdLogout.isEnabled());
        cmdLogout.performClick();
        assertFalse(objPreferences.contains("com.daldedor.radioapp.user_cookies"));
        // A newly opened Settings must show logout disabled once the user is forgotten.
        assertFalse(openFromMenu(objHome, R.string.menu_settings, Settings.class).findViewById(R.id.cmdSettingsUserLogout).isEnabled());
    }

    @Test
    public void infoShowsTheVersion() {
        Info objInfo = openFromMenu(home(new Intent()), R.string.menu_info, Info.class);
        String strText = ((TextView) objInfo.findViewById(R.id.txtInfoCopyright)).getText().toString();
        assertTrue(strText, strText.endsWith("Version: " + com.daldedor.ukrdradioapp.BuildConfig.VERSION_NAME));
    }

    @Test
    public void aMenuFeatureOpensItsUrlAndItsIconFallsBackWhenItsImageFails() throws Exception {
        ArrayList<Station> arrStations = Station.loadStations(objApp);
        // The first feature's image is pointed at a path the station server lacks, so its menu
        // icon must fall back to the blank drawable; the wait covers the failed load.
        Station.getStationByID(arrStations, "piratefm").arrFeatures.get(0).strImageUrl = SITE + "images/piratefm/missing.png";
        UKRDRadioAppHome objHome = home(arrStations);
        MenuItem objWebsite = menuItem(menu(objHome), "Website");
        // Features are added to the menu in their own group.
        assertEquals(R.id.menuFeaturesGroup, objWebsite.getGroupId());
        waitFor(() -> objWebsite.getIcon() != null);
        assertEquals(R.drawable.menu_blank_blue_30dp, shadowOf(objWebsite.getIcon()).getCreatedFromResId());

        nextUrl(objHome);
        objHome.onOptionsItemSelected(objWebsite);
        assertEquals(SITE + "piratefm/", nextUrl(objHome));
    }

    @Test
    public void theCarouselKeepsItsMaximumAndHidesSlidesWithNoLink() throws Exception {
        ArrayList<Station> arrStations = Station.loadStations(objApp);
        Carousel objCarousel = Station.getStationByID(arrStations, "piratefm").arrCarousels.get(0);
        // At most three slides, and none without a link: clicking the shown slide and then letting
        // 5 s pass, so the carousel moves on, four times in a row must wrap back to the first
        // slide.
        objCarousel.intMaxSlidesToDisplay = 3;
        objCarousel.blnHideSlidesWithNoLinkURL = true;
        UKRDRadioAppHome objHome = home(arrStations);
        View imgCarousel = objHome.findViewById(R.id.homeCarousel);
        waitFor(() -> imgCarousel.getVisibility() == View.VISIBLE);
        nextUrl(objHome);
        String[] arrLinks = new String[4];
        for (int intSlide = 0; intSlide < arrLinks.length; intSlide++) {
            imgCarousel.performClick();
            arrLinks[intSlide] = nextUrl(objHome);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        // Slide 3 has no link and slide 5 is past the maximum of three.
        assertEquals(SITE + "piratefm/shows/breakfast/", arrLinks[0]);
        assertEquals(SITE + "piratefm/competitions/pirate-pound/", arrLinks[1]);
        assertEquals(SITE + "piratefm/surf/", arrLinks[2]);
        assertEquals(SITE + "piratefm/shows/breakfast/", arrLinks[3]);
    }
}
