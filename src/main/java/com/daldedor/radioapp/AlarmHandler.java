/*
 * Receives every broadcast aimed at this receiver and routes it by action. Boot or package
 * replacement re-registers the enabled alarms stored in DbAdapter, the cancel action disables one
 * alarm by id, and any other action is treated as an alarm firing. A firing alarm is loaded by its
 * id extra. It then either raises a five-minute warning notification whose cancel button loops
 * back into this receiver, or, on a matching weekday, sends FadeIn or FadeOut to
 * UKRDRadioPlayerService and, for any alarm other than the sleep one, opens an alert activity.
 * Each path opens its own DbAdapter and closes it at the end, and whenever an alarm is disabled
 * Alarm.updateAlarm is called before saveAlarm.
 */
package com.daldedor.radioapp;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.daldedor.lib.ImageFunctions;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.notifications.Channel;

import java.util.Calendar;

/**
 * Holds no instance state, so each onReceive call works only from the Context and Intent it is
 * given.
 */
public class AlarmHandler extends BroadcastReceiver {

    private static final String TAG_NAME = "AlarmHandler";
    /**
     * Action for the warning notification's cancel button; the broadcast built in handleAlarm
     * names this class explicitly, so onReceive gets it back and routes it to cancelUpcomingAlarm.
     */
    private static final String ACTION_CANCEL_ALARM = "CancelAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        String aMyAction = intent.getAction ();
        // A null action becomes empty so the comparisons below cannot throw, and such an intent
        // falls through to handleAlarm; any action other than boot, package replacement or cancel
        // is handled as an alarm.
        if (aMyAction == null) {aMyAction = "";}
        // Boot is matched ignoring case and package replacement exactly; both only re-register
        // alarms and never start playback.
        if (aMyAction.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) || aMyAction.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            handleReboot(context);
        } else if (aMyAction.equals(ACTION_CANCEL_ALARM)) {
            Bundle extras = intent.getExtras();
            // getLong yields 0 when the id extra is absent, and that 0 is then looked up as an
            // alarm id.
            long aAlarmId = extras.getLong(Alarm.INTENT_ALARM_ID);
            cancelUpcomingAlarm(context, aAlarmId);
        }else {
            handleAlarm(context, intent);
        }
    }

    /**
     * Disables the alarm with the given id, keeping its registration and its stored row in step;
     * an id with no row is ignored.
     */
    private void cancelUpcomingAlarm(Context context, long aAlarmId) {
        DbAdapter objDbAdapter = new DbAdapter(context);
        objDbAdapter.open();
        Alarm objAlarm = objDbAdapter.getAlarm(aAlarmId);
        if (objAlarm!=null) {
            objAlarm.blnEnabled = false;
            // updateAlarm runs after blnEnabled is cleared, so it sees the disabled state before
            // the row is saved.
            Alarm.updateAlarm(objAlarm, context);
            objDbAdapter.saveAlarm(objAlarm);
        }
        objDbAdapter.close();
    }

    private void handleReboot(Context context) {
        //On Boot or app replacement, re-register all active alarms
        Log.d(TAG_NAME, "Re-registering alarms after reboot...");
        DbAdapter d = new DbAdapter(context);
        d.open();
        //Only get alarms that are enabled
        for (Alarm a : d.getAlarms(true)) {
            Alarm.updateAlarm(a, context);
        }
        d.close();
    }

    /**
     * Any exception, such as a missing alarm row or missing extras, is caught and logged, so a bad
     * broadcast never crashes the receiver; the database is then closed in the catch.
     */
    private void handleAlarm(Context context, Intent intent) {
        Log.d(TAG_NAME, "handleAlarm()");
        DbAdapter d = null;
        try {

            d = new DbAdapter(context);
            d.open();

            Bundle extras = intent.getExtras();
            long aAlarmId = extras.getLong(Alarm.INTENT_ALARM_ID);
            Alarm a = d.getAlarm(aAlarmId);

            // The same alarm id arrives either as the five-minute warning (this extra true) or as
            // the actual firing (extra absent or false), and both are handled in this method.
            boolean blnFiveMinuteReminder =  extras.getBoolean(Alarm.INTENT_ALARM_5_MINUTE_WARNING, false);

            //A non-repeating alarm is disabled once it has fired
            boolean blnDisableAfter = !a.blnRepeats;

            if (blnFiveMinuteReminder) {
                Log.d(TAG_NAME, "Five minute warning for alarm received");
            }else {
                // strName separates the two fixed alarms from schedule alarms: SLEEP_ID stops the
                // player, while ALARM_ID and any other name start it.
                if (a.strName.equalsIgnoreCase(Alarm.ALARM_ID)) {
                    Log.d(TAG_NAME, "Alarm Received");
                } else if (a.strName.equalsIgnoreCase(Alarm.SLEEP_ID)) {
                    Log.d(TAG_NAME, "Sleep Received");
                } else {
                    Log.d(TAG_NAME, "Schedule Alarm Received [" + a.strName + "]");
                }
            }

            // A disabled alarm does nothing and takes the else branch, which sets blnDisableAfter
            // so it is saved as disabled again even if it repeats.
            if (a.blnEnabled) {
                // Stays true for non-repeating alarms; for repeating ones it becomes the flag for
                // today's weekday.
                boolean blnCheckAlarm = true;

                if (blnFiveMinuteReminder) {
                    //Build and display a 5 minute warning notification ONLY - do not start the player
                    Station objStation = Station.getStationForPackage ( context, Station.loadStations( context) );

                    //Build a click intent back to RadioApp
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            context, 0, new Intent(context, UKRDRadioAppHome.class), PendingIntent.FLAG_UPDATE_CURRENT);

                    //Provide the "cancel" button
                    Intent objCancelIntent = new Intent(context, AlarmHandler.class);
                    objCancelIntent.setAction(ACTION_CANCEL_ALARM);
                    objCancelIntent.putExtra(Alarm.INTENT_ALARM_ID, aAlarmId);
                    // Every warning shares one cancel PendingIntent, updated to this alarm's id.
                    PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(
                            context, 0, objCancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // The title is the alarm's title followed by a localised suffix; the text line
                    // below is the station's name.
                    String aAlarmTitle = a.strTitle + " " + context.getResources().getString(R.string.alarm_will_be_starting_in_five_minutes);

                    final String CHANNEL_ID = Channel.ALARM_5_MINUTE_WARNING;
                    String aText = objStation.strName;
                    final NotificationCompat.Builder objNotificationBuilder =
                            new NotificationCompat.Builder(context, CHANNEL_ID)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setContentTitle(aAlarmTitle)
                                    .setContentText(aText)
                                    .setContentIntent(pendingIntent)
                                    .addAction(R.drawable.notification_icon, context.getString(R.string.upcoming_alarm_notification_cancel_alarm), cancelPendingIntent)
                            ;
                    final NotificationManagerCompat objNotificationManager = NotificationManagerCompat.from(context);

                    // A receiver can run in a process where no activity has set up Fresco, so it
                    // is initialised here with the same downsampling setting
                    // AppCompatChildActivity uses before the logo is requested.
                    if (!Fresco.hasBeenInitialized()) {
                        Fresco.initialize(context,
                                ImagePipelineConfig.newBuilder(context)
                                        .setDownsampleEnabled(true)
                                        .build());
                    }

                    // Requests the station logo at the platform's large notification icon size,
                    // passing the station's default logo resource as well.
                    DataSource<CloseableReference<CloseableImage>> objImageDataSource =
                            ImageFunctions.getFrescoImageDataSource ( context, objStation.strIconUrl, objStation.getDefaultLogoResource(context),
                            (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width),
                            (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_height) );

                    // Every branch posts under the fixed id R.id.notification, so a newer warning
                    // replaces the one already shown; only the success callback adds a large icon.
                    if (objImageDataSource != null) {
                        // The callbacks run through the UI thread executor, possibly after
                        // onReceive has returned, and use only the final builder and manager
                        // captured above.
                        objImageDataSource.subscribe(new BaseBitmapDataSubscriber() {
                            @Override
                            protected void onNewResultImpl(Bitmap bitmap) {
                                // A null or recycled bitmap is skipped so the notification still
                                // posts, just without a large icon.
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    objNotificationBuilder.setLargeIcon(bitmap);
                                }
                                objNotificationManager.notify(R.id.notification, objNotificationBuilder.build());
                            }

                            @Override
                            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                                //Just show a notification with no icon
                                objNotificationManager.notify(R.id.notification, objNotificationBuilder.build());
                            }
                        }, UiThreadImmediateExecutorService.getInstance());
                    }else {
                        objNotificationManager.notify(R.id.notification, objNotificationBuilder.build());
                    }

                    //The warning itself never disables the alarm
                    blnDisableAfter = false;
                } else {
                    //Determine if the repeating alarm needs to fire
                    if (a.blnRepeats) {
                        // The weekday comes from the time the broadcast arrives; for example, a
                        // repeating alarm with only blnMonday set acts when it fires on a Monday
                        // and is skipped on a Tuesday.
                        Calendar objCalendar = Calendar.getInstance();
                        int intDayOfWeek = objCalendar.get(Calendar.DAY_OF_WEEK);
                        switch (intDayOfWeek) {
                            case Calendar.SUNDAY:
                                blnCheckAlarm = a.blnSunday;
                                break;
                            case Calendar.MONDAY:
                                blnCheckAlarm = a.blnMonday;
                                break;
                            case Calendar.TUESDAY:
                                blnCheckAlarm = a.blnTuesday;
                                break;
                            case Calendar.WEDNESDAY:
                                blnCheckAlarm = a.blnWednesday;
                                break;
                            case Calendar.THURSDAY:
                                blnCheckAlarm = a.blnThursday;
                                break;
                            case Calendar.FRIDAY:
                                blnCheckAlarm = a.blnFriday;
                                break;
                            case Calendar.SATURDAY:
                                blnCheckAlarm = a.blnSaturday;
                                break;
                            // Calendar yields only the seven constants above; this branch just
                            // keeps the switch total.
                            default:
                                blnCheckAlarm = false;
                                break;
                        }
                        //Regardless, the following day may need an alarm set - move the alarm forward
                        Log.d(TAG_NAME, "Re-setting alarm for tomorrow...");
                        Alarm.updateAlarm(a, context);
                        blnDisableAfter = false;
                    }
                    // For non-repeating alarms blnCheckAlarm is still true, so they act once and
                    // are then disabled below.
                    if (blnCheckAlarm) {
                        Log.d(TAG_NAME, "Actioning alarm...");

                        if (a.strName.equalsIgnoreCase(Alarm.SLEEP_ID)) {
                            Log.d(TAG_NAME, "...stop...");

                            // FadeOut is sent with no extras; the service receives only the
                            // action.
                            Intent objIntent = new Intent(context, UKRDRadioPlayerService.class)
                                    .setAction("com.daldedor.radioapp.UKRDRadioPlayerService.FadeOut");

                            // From Android O a background service start must use
                            // startForegroundService, which obliges the service to call
                            // startForeground soon after; older releases use plain startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(objIntent);
                            } else {
                                //Before Android O
                                context.startService(objIntent);
                            }
                        } else {
                            Log.d(TAG_NAME, "...start...");
                            Station s = Station.getStationForPackage(context, Station.loadStations(context));
                            // The transmitter stored for this station in the database goes to the
                            // service along with the station itself.
                            int aTransmitter = d.getStationTransmitter(s);

                            Intent objIntent = new Intent(context, UKRDRadioPlayerService.class)
                                    .setAction("com.daldedor.radioapp.UKRDRadioPlayerService.FadeIn");
                            // Both branches add the same two extras and differ only in how the
                            // service is started.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                //Need to hand over the station object
                                objIntent.putExtra("com.daldedor.radioapp.UKRDRadioPlayerService.current_station", s);
                                objIntent.putExtra("com.daldedor.radioapp.UKRDRadioPlayerService.current_transmitter", aTransmitter);

                                context.startForegroundService(objIntent);
                            } else {
                                objIntent.putExtra("com.daldedor.radioapp.UKRDRadioPlayerService.current_station", s);
                                objIntent.putExtra("com.daldedor.radioapp.UKRDRadioPlayerService.current_transmitter", aTransmitter);
                                context.startService(objIntent);
                            }

                            //Show the Alarm popup
                            showSnooze(a.strName, context, s);
                        }
                    }
                }
            }else {blnDisableAfter = true;}

            // Reached for a fired non-repeating alarm and for any alarm found disabled; the
            // warning and repeating paths clear this flag first.
            if (blnDisableAfter) {
                //If a non-repetitive alarm has completed, just disable it accordingly
                a.blnEnabled = false;
                Alarm.updateAlarm(a, context);
                d.saveAlarm(a);
            }
            // On success the adapter closes here; the catch closes it when an exception cuts this
            // path short.
            d.close();
        } catch (Exception e) {
            Log.e(TAG_NAME, e.toString());
            e.printStackTrace();
            if (d != null) d.close();
        }
        Log.d(TAG_NAME, "END handleAlarm()");
    }
    /**
     * The alarm's name goes under the id's extra key, which AlarmAlert looks it up by.
     */
    private void showSnooze(String strAlarmName, Context context, Station aStation) {
        //Launch the full screen alert when the device is locked, the normal alert otherwise
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        Class objActivityClass;
        if( myKM.inKeyguardRestrictedInputMode() ) {
            //it is locked
            objActivityClass = AlarmAlertFullScreen.class;
        } else {
            //it is not locked
            objActivityClass = AlarmAlert.class;
        }

        Intent intent = new Intent(context, objActivityClass);

        intent.putExtra(Alarm.INTENT_ALARM_ID, strAlarmName);
        // Station goes in as a Parcelable, the same way AppCompatChildActivity stores it in saved
        // state.
        intent.putExtra(Alarm.INTENT_ALARM_STATION, aStation);
        // NEW_TASK is required to start an activity from a receiver's non-activity context;
        // SINGLE_TOP lets an alert already on top receive the intent instead of stacking a second
        // one; NO_USER_ACTION keeps the current activity from getting onUserLeaveHint.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
