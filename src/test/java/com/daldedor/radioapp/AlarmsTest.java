/*
 * Drives the app's alarms end to end under Robolectric. Each test prepares the host, sets alarms
 * through the app's screens or by saving Alarm records, and checks what the shadow alarm manager
 * holds. fire stands in for the system delivering an alarm, and the test then checks the services,
 * activities and notifications the app started. Scheduled alarms are matched by the minute, and a
 * reminder's warning is expected five minutes before its start. Recorded player commands are
 * handed to the host's bound service by hand.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.daldedor.start.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.daldedor.radioapp.epg.Adapter;
import com.daldedor.radioapp.epg.Programme;
import com.daldedor.start.Host;
import com.daldedor.stubserver.StationServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * Milliseconds in a minute; scheduledAt divides by it so that alarms compare by whole minute.
     */
    private static final int MINUTE = 60 * 1000;
    private Application objApp;
    private Station objStation;
    private ShadowAlarmManager objAlarms;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        objApp = RuntimeEnvironment.getApplication();
        objStation = Station.getStationForPackage(objApp, Station.loadStations(objApp));
        objAlarms = shadowOf((AlarmManager) objApp.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm scheduled for this minute, or null. */
    private ScheduledAlarm scheduledAt(long intTime) {
        // Returns the first alarm whose trigger time falls in the same whole minute counted from
        // the epoch, so seconds and milliseconds are ignored: 10:15:42 matches an alarm at
        // 10:15:00 but not one at 10:16:00.
        for (ScheduledAlarm objAlarm : objAlarms.getScheduledAlarms()) {
            if (objAlarm.triggerAtTime / MINUTE == intTime / MINUTE) return objAlarm;
        }
        return null;
    }

    /** The system's part: the alarm's time has come. */
    private void fire(ScheduledAlarm objAlarm) {
        objAlarms.fireAlarm(objAlarm);
        // Idling the main looper lets the receiver of the alarm's intent run before the test
        // checks what it started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the wake-up alarm or sleep timer in AlarmEdit for 90 minutes ahead and returns what it scheduled. */
    private ScheduledAlarm edit(String strType) {
        // AlarmEdit gets the station, and whether it sets the wake-up alarm or the sleep timer,
        // from these extras.
        Intent objIntent = new Intent(objApp, AlarmEdit.class).putExtra("currentStation", objStation).putExtra(AlarmEdit.ALARM_TYPE, strType);
        AlarmEdit objEdit = Robolectric.buildActivity(AlarmEdit.class, objIntent).setup().get();
        // Ninety minutes on may cross midnight: at 23:00 the picker is set to 00:30, and the alarm
        // found must be tomorrow's, since objDue carries the date.
        Calendar objDue = Calendar.getInstance();
        objDue.add(Calendar.MINUTE, 90);
        TimePicker objTime = objEdit.findViewById(R.id.alarmTime);
        objTime.setHour(objDue.get(Calendar.HOUR_OF_DAY));
        objTime.setMinute(objDue.get(Calendar.MINUTE));
        // Idling lets the picker's change reach AlarmEdit, which by then must have scheduled
        // exactly one alarm.
        shadowOf(Looper.getMainLooper()).idle();
        objDue.set(Calendar.SECOND, 0);
        assertEquals(1, objAlarms.getScheduledAlarms().size());
        ScheduledAlarm objScheduled = scheduledAt(objDue.getTimeInMillis());
        assertNotNull(objScheduled);
        return objScheduled;
    }

    /**
     * Saves an enabled one-off reminder for the given start time, named as the title with
     * reminder_ before it, so getAlarmById can find it under that name.
     */
    private Alarm reminder(String strTitle, long intStart) {
        Alarm objAlarm = new Alarm();
        objAlarm.strName = "reminder_" + strTitle;
        objAlarm.strTitle = strTitle;
        objAlarm.blnEnabled = true;
        objAlarm.dtAbsolute = new Date(intStart);
        objAlarm.save(objApp);
        return objAlarm;
    }

    /**
     * Polls for up to 20 s, through Host.waitFor, for a notification with exactly this title; if
     * several match, the last one listed is returned. The one-element array lets the lambda hand
     * back what it found.
     */
    private Notification waitForNotification(String strTitle) throws InterruptedException {
        NotificationManager objManager = (NotificationManager) objApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] arrShown = new Notification[1];
        waitFor(() -> {
            for (Notification objNotification : shadowOf(objManager).getAllNotifications()) {
                if (strTitle.equals(objNotification.extras.getString(Notification.EXTRA_TITLE))) arrShown[0] = objNotification;
            }
            return arrShown[0] != null;
        });
        return arrShown[0];
    }

    @Test
    public void theScheduleShowsTodaysProgrammesAndAReminderWarnsFiveMinutesBefore() throws Exception {
        // The default zone is put back in finally, because it is process-wide and would otherwise
        // carry over into later tests.
        TimeZone objZone = TimeZone.getDefault();
        // Today is taken in a zone ahead of the station's, so that today's guide always has a programme to come.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        try {
            UKRDRadioAppHome objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent()).setup().get();
            GridView objList = objHome.findViewById(R.id.homeList);
            // Taps every home button whose id is the schedule's, using its position in the
            // station's button list.
            for (int intButton = 0; intButton < objStation.arrButtons.size(); intButton++) {
                if (com.daldedor.radioapp.station.Button.SCHEDULE.equals(objStation.arrButtons.get(intButton).strId)) {
                    ((GridView) objHome.findViewById(R.id.homeButtons)).performItemClick(null, intButton, 0);
                }
            }
            // The guide loads in the background, so the test waits until the list's adapter has
            // become the guide's Adapter.
            waitFor(() -> objList.getAdapter() instanceof Adapter);
            Adapter objAdapter = (Adapter) objList.getAdapter();

            // The server's weekly template: each programme of today's weekday, named by its longest name.
            String strDay = LocalDate.now(ZoneId.of("Pacific/Kiritimati")).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
            // Reads the same template file the station server serves, so the expected names follow
            // its data.
            String strTemplate = new String(Files.readAllBytes(new File(StationServer.DATA, "epg/piratefm.xml").toPath()), "UTF-8");
            // Group 1 is a programme's days attribute and group 2 its body up to the closing tag;
            // DOTALL lets the lazy body span lines, so each match stops at the end of its own
            // programme.
            Matcher objProgramme = Pattern.compile("days=\"([^\"]*)\">(.*?)</programme>", Pattern.DOTALL).matcher(strTemplate);
            List<String> arrExpected = new ArrayList<>(), arrShown = new ArrayList<>();
            while (objProgramme.find()) {
                // Days are a comma-separated list of short English names; a programme is kept only
                // if today's name, for example Mon, is exactly one of them.
                if (!Arrays.asList(objProgramme.group(1).split(",")).contains(strDay)) continue;
                String strName = "";
                // Any element whose tag ends in Name counts. The longest wins, and on a tie the
                // first stays, as only a strictly longer name replaces it.
                Matcher objName = Pattern.compile("Name>([^<]*)<").matcher(objProgramme.group(2));
                while (objName.find()) if (objName.group(1).length() > strName.length()) strName = objName.group(1);
                arrExpected.add(strName);
            }
            // Both lists are sorted before they are compared, so the order the guide shows does
            // not matter, but duplicates and counts must match.
            for (int intRow = 0; intRow < objAdapter.getCount(); intRow++) arrShown.add(objAdapter.getItem(intRow).strName);
            Collections.sort(arrExpected);
            Collections.sort(arrShown);
            assertEquals(arrExpected, arrShown);

            // The last row is taken as the programme still to come.
            int intLast = objAdapter.getCount() - 1;
            Programme objLast = objAdapter.getItem(intLast);
            // Tapping the row's alarm icon sets a reminder. One alarm is expected at the
            // programme's start and another five minutes earlier, so a 20:00 start gives 19:55 for
            // the warning.
            objAdapter.getView(intLast, null, objList).findViewById(R.id.scheduleRowAlarm).performClick();
            long intStart = objLast.dtStart.getTime();
            assertNotNull(scheduledAt(intStart));
            fire(scheduledAt(intStart - 5 * MINUTE));

            Notification objWarning = waitForNotification(objLast.strName + " starts in five minutes");
            // The warning's first action must cancel the reminder: afterwards no alarm remains at
            // the start minute, and the stored alarm, looked up by the programme's unique ID, is
            // disabled.
            objWarning.actions[0].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(scheduledAt(intStart));
            assertFalse(Alarm.getAlarmById(objLast.getUniqueID(), objApp).blnEnabled);
        } finally {
            TimeZone.setDefault(objZone);
        }
    }

    @Test
    public void aWakeUpAlarmFadesInItsStationAndOpensTheAlert() throws Exception {
        // A stored transmitter choice of 1 for the station must reach the player's preferences
        // once the alarm plays.
        DbAdapter objDb = new DbAdapter(objApp).open();
        objDb.setStationTransmitter(objStation.strID, 1);
        objDb.close();
        fire(edit(Alarm.ALARM_ID));

        // The alarm only records a fade-in request; the test passes it to the host's bound player
        // service itself and waits for playback.
        Intent objFadeIn = shadowOf(objApp).getNextStartedService();
        assertEquals(UKRDRadioPlayerService.ACTION_FADEIN, objFadeIn.getAction());
        assertEquals("piratefm", ((Station) objFadeIn.getParcelableExtra(UKRDRadioPlayerService.BUNDLE_CURRENT_STATION)).strID);
        Host.objPlayerService.onStartCommand(objFadeIn, 0, 1);
        waitFor(() -> Host.objPlayerService.isPlaying());
        assertEquals(1, objApp.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).getInt("com.daldedor.radioapp.current_transmitter", -1));

        // Besides the fade-in, the alarm must open AlarmAlert, titled as the wake-up alarm.
        Intent objAlert = shadowOf(objApp).getNextStartedActivity();
        assertEquals(AlarmAlert.class.getName(), objAlert.getComponent().getClassName());
        AlarmAlert objScreen = Robolectric.buildActivity(AlarmAlert.class, objAlert).setup().get();
        assertEquals("Wake-up alarm", ((TextView) objScreen.findViewById(R.id.txtAlarmAlertTitle)).getText().toString());
    }

    @Test
    public void snoozeSchedulesTheAlarmAgainBySnoozeSetting() {
        // Snooze is set to three minutes here; commit writes it before the alarm fires.
        objApp.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).edit().putInt("com.daldedor.radioapp.snooze_duration", 3).commit();
        fire(edit(Alarm.ALARM_ID));
        // Clearing the recorded services drops the alarm's fade-in, so the next one read is the
        // snooze's stop.
        shadowOf(objApp).clearStartedServices();
        ActivityController<AlarmAlert> objController = Robolectric.buildActivity(AlarmAlert.class, shadowOf(objApp).getNextStartedActivity()).setup();
        AlarmAlert objScreen = objController.get();

        long intNow = System.currentTimeMillis();
        objScreen.findViewById(R.id.cmdAlarmSnooze).performClick();
        assertEquals(UKRDRadioPlayerService.ACTION_STOP, shadowOf(objApp).getNextStartedService().getAction());
        // Allows 5 s between reading the clock and the click: at 10:00:00 the snooze must land at
        // 10:03:00, give or take 5 s.
        assertEquals(intNow + 3 * MINUTE, objAlarms.peekNextScheduledAlarm().triggerAtTime, 5000);
        assertTrue(objScreen.isFinishing());

        // Once the screen has gone its clock stops.
        TextView objTime = objScreen.findViewById(R.id.txtAlarmAlertTime);
        // The activity goes through pause, stop and destroy, then its clock is blanked and two
        // minutes pass; the text staying empty shows that no timer writes the time back.
        objController.pause().stop().destroy();
        objTime.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("", objTime.getText().toString());

        // An alert whose reminder has since been deleted still stops the player and closes.
        AlarmAlert objGone = Robolectric.buildActivity(AlarmAlert.class, new Intent(objApp, AlarmAlert.class).putExtra("com.daldedor.radioapp.Alarm.alarm_id", "reminder_Gone")).setup().get();
        objGone.findViewById(R.id.cmdAlarmSnooze).performClick();
        assertEquals(UKRDRadioPlayerService.ACTION_STOP, shadowOf(objApp).getNextStartedService().getAction());
        assertTrue(objGone.isFinishing());
    }

    @Test
    public void aDatabaseFromAnOlderVersionGetsTheFeedTables() {
        // Builds version 9 of the app's database by hand with only the transmitter and alarm
        // tables, so the feed can only be stored if opening the database adds the tables it lacks.
        File objFile = objApp.getDatabasePath("UKRDRadioPlayerApp");
        objFile.getParentFile().mkdirs();
        SQLiteDatabase objOld = SQLiteDatabase.openOrCreateDatabase(objFile, null);
        objOld.execSQL("CREATE TABLE tbl_selected_transmitters (station_id text not null, transmitter integer not null)");
        objOld.execSQL("CREATE TABLE tbl_alarm (id integer primary key not null)");
        objOld.setVersion(9);
        objOld.close();

        // Updating one feed from the station server stores it, and a second Feed for the same URL
        // loads those items back from the database; both must hold the same number of items, and
        // at least one.
        com.daldedor.radioapp.rss.Feed objNews = new com.daldedor.radioapp.rss.Feed(objStation.strNewsRssUrl);
        objNews.update(objApp);
        com.daldedor.radioapp.rss.Feed objStored = new com.daldedor.radioapp.rss.Feed(objStation.strNewsRssUrl);
        objStored.loadFromDatabase(objApp);
        assertFalse(objStored.arrItems.isEmpty());
        assertEquals(objNews.arrItems.size(), objStored.arrItems.size());
    }

    @Test
    public void aRepeatingAlarmFiresOnlyOnItsDaysAndAOneOffIsDisabledOnceFired() {
        int intToday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        Alarm objAlarm = new Alarm();
        objAlarm.strName = Alarm.ALARM_ID;
        objAlarm.blnEnabled = true;
        objAlarm.blnRepeats = true;
        for (boolean blnToday : new boolean[] {false, true}) {
            // Every day but today, then today only.
            objAlarm.blnSunday = (intToday == Calendar.SUNDAY) == blnToday;
            // Each day is on when whether it is today equals blnToday: if today is Wednesday, the
            // first pass sets every day but Wednesday and the second sets Wednesday only.
            objAlarm.blnMonday = (intToday == Calendar.MONDAY) == blnToday;
            objAlarm.blnTuesday = (intToday == Calendar.TUESDAY) == blnToday;
            objAlarm.blnWednesday = (intToday == Calendar.WEDNESDAY) == blnToday;
            objAlarm.blnThursday = (intToday == Calendar.THURSDAY) == blnToday;
            objAlarm.blnFriday = (intToday == Calendar.FRIDAY) == blnToday;
            objAlarm.blnSaturday = (intToday == Calendar.SATURDAY) == blnToday;
            objAlarm.save(objApp);
            Alarm.updateAlarm(objAlarm, objApp);
            // Firing the one scheduled alarm, whatever its date, tests the day check: the fade-in
            // must start only when today's flag is set.
            fire(objAlarms.getScheduledAlarms().get(0));
            Intent objStarted = shadowOf(objApp).getNextStartedService();
            assertEquals(blnToday, objStarted != null && UKRDRadioPlayerService.ACTION_FADEIN.equals(objStarted.getAction()));
            // Both passes must leave one alarm scheduled, because a repeating alarm is set again
            // when it fires.
            assertEquals(1, objAlarms.getScheduledAlarms().size());
        }

        // As a one-off, the same alarm plays once, is disabled and leaves nothing scheduled.
        objAlarm.blnRepeats = false;
        objAlarm.save(objApp);
        Alarm.updateAlarm(objAlarm, objApp);
        fire(objAlarms.getScheduledAlarms().get(0));
        assertEquals(UKRDRadioPlayerService.ACTION_FADEIN, shadowOf(objApp).getNextStartedService().getAction());
        assertFalse(Alarm.getAlarmById(Alarm.ALARM_ID, objApp).blnEnabled);
        assertTrue(objAlarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void theSleepTimerFadesThePlayerOut() {
        // The sleep timer only fades the player out and opens no alert screen.
        fire(edit(Alarm.SLEEP_ID));
        assertEquals(UKRDRadioPlayerService.ACTION_FADEOUT, shadowOf(objApp).getNextStartedService().getAction());
        assertNull(shadowOf(objApp).getNextStartedActivity());
    }

    @Test
    public void pastRemindersLeaveTheListAndOneCanBeDeleted() {
        // The reminder an hour in the past must not be listed, and the first item listed is the
        // next one to come.
        long intNow = System.currentTimeMillis();
        reminder("Past", intNow - 60 * MINUTE);
        reminder("Next", intNow + 60 * MINUTE);
        Alarm objLater = reminder("Later", intNow + 120 * MINUTE);
        Intent objIntent = new Intent(objApp, ScheduleAlarmsList.class).putExtra("currentStation", objStation);
        ScheduleAlarmsList objScreen = Robolectric.buildActivity(ScheduleAlarmsList.class, objIntent).setup().get();
        ListView objList = objScreen.findViewById(R.id.scheduleAlarmsListView);
        assertEquals(2, objList.getAdapter().getCount());
        assertEquals("Next", ((Alarm) objList.getAdapter().getItem(0)).strTitle);

        // Tapping the first item asks for confirmation; the positive button deletes it, which
        // leaves the later reminder, matched by its database ID.
        objList.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, objList.getAdapter().getCount());
        assertEquals(objLater.intID, ((Alarm) objList.getAdapter().getItem(0)).intID);
    }

    @Test
    public void afterARebootTheAlarmsAreScheduledAgainAndEachWarningCancelsItsOwnReminder() throws Exception {
        long intNow = System.currentTimeMillis();
        // A non-repeating wake-up set three hours back has already passed, so after the reboot its
        // next time is a day later: at 14:30 it is 11:30 tomorrow, and at 01:00 it is 22:00 today,
        // because adding a day to the wrapped time lands there.
        Calendar objWakeUpTime = Calendar.getInstance();
        objWakeUpTime.add(Calendar.HOUR_OF_DAY, -3);
        Alarm objWakeUp = new Alarm();
        objWakeUp.strName = Alarm.ALARM_ID;
        objWakeUp.blnEnabled = true;
        objWakeUp.intHour = objWakeUpTime.get(Calendar.HOUR_OF_DAY);
        objWakeUp.intMinute = objWakeUpTime.get(Calendar.MINUTE);
        objWakeUp.save(objApp);
        Alarm objFirst = reminder("First", intNow + 60 * MINUTE);
        Alarm objSecond = reminder("Second", intNow + 120 * MINUTE);

        // The boot broadcast must reschedule everything saved: the wake-up, each reminder at its
        // start, and each reminder's warning five minutes before, which makes the five alarms
        // checked below.
        objApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        objWakeUpTime.add(Calendar.DATE, 1);
        assertNotNull(scheduledAt(objWakeUpTime.getTimeInMillis()));
        assertEquals(5, objAlarms.getScheduledAlarms().size());

        // Each warning replaces the one before; its cancel action cancels its own reminder.
        fire(scheduledAt(intNow + 55 * MINUTE));
        waitForNotification("First starts in five minutes");
        fire(scheduledAt(intNow + 115 * MINUTE));
        // The second warning's action must cancel only the second reminder; the first stays
        // enabled and scheduled.
        waitForNotification("Second starts in five minutes").actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Alarm.getAlarmById(objSecond.strName, objApp).blnEnabled);
        assertNull(scheduledAt(intNow + 120 * MINUTE));
        assertTrue(Alarm.getAlarmById(objFirst.strName, objApp).blnEnabled);
        assertNotNull(scheduledAt(intNow + 60 * MINUTE));
    }
}
