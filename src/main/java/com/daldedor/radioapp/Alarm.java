package com.daldedor.radioapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.lib.Log;
import com.daldedor.lib.StringFunctions;
import com.daldedor.radioapp.epg.Programme;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The parcel layout is id, three strings, hour, minute, a 0/1 flag with an optional absolute time,
 * then nine booleans; write and read must stay in step.
 */
public class Alarm implements Parcelable {

	private static final String TAG_NAME = "Alarm";

    public static final String INTENT_ALARM_ID = "com.daldedor.radioapp.Alarm.alarm_id";
    public static final String INTENT_ALARM_STATION = "com.daldedor.radioapp.Alarm.station";
    public static final String INTENT_ALARM_5_MINUTE_WARNING = "com.daldedor.radioapp.Alarm.5_minute_warning";
    public static final String ALARM_ID = "!alarm";
    public static final String SLEEP_ID = "!sleep"; 

    public static final int ALARM_REPEAT_TYPE_ONE_OFF = 0;
    public static final int ALARM_REPEAT_TYPE_REPEATS = 1;
	
	public long intID;
    
	public String strName;
	public String strTitle;
	public String strDescription;
	public int intHour;
	public int intMinute;
	public Date dtAbsolute;
	
	public boolean blnEnabled;
	public boolean blnRepeats;
	public boolean blnMonday;
	public boolean blnTuesday;
	public boolean blnWednesday;
	public boolean blnThursday;
	public boolean blnFriday;
	public boolean blnSaturday;
	public boolean blnSunday;
	
	static Alarm getAlarmById(String strAlarmID, Context context) {
		DbAdapter dbHelper = new DbAdapter(context);
		dbHelper.open();
		Alarm objAlarm = dbHelper.getAlarm(strAlarmID);
		dbHelper.close();
		return objAlarm;
	}
	
	public void save(Context context) {
		DbAdapter dbHelper = new DbAdapter(context);
		dbHelper.open();
		dbHelper.saveAlarm(this);
		dbHelper.close();
    }
	
	/**
	 * This gives the next time-of-day match for intHour:intMinute. For example, at 07:30 with an
	 * alarm of 07:00 it returns 07:00 tomorrow. It ignores the selected weekdays.
	 */
	private Calendar getCalendar() {
    	Calendar dtNextAlarmDue = Calendar.getInstance();
    	Calendar dtCurrentTime = Calendar.getInstance();
    	
    	dtNextAlarmDue.set(Calendar.HOUR_OF_DAY, intHour);
    	dtNextAlarmDue.set(Calendar.MINUTE, intMinute);
    	// Milliseconds are not cleared, so the result is rarely equal to the current time; the
    	// before() check does nearly all the work.
    	dtNextAlarmDue.set(Calendar.SECOND, 0);
    	
    	// Here we need to check whether the calculated alarm date is before or the same as the current date/time.
    	// If so, we'll add 1 day on so the alarm is correctly scheduled for tomorrow, rather than today!
    	if (dtNextAlarmDue.before(dtCurrentTime) || dtNextAlarmDue.equals(dtCurrentTime)) {
    		Log.d(TAG_NAME, "Adding 1 day to alarm date so it correctly fires tomorrow... (before:" + dtNextAlarmDue.before(dtCurrentTime) + ", equals: " + dtNextAlarmDue.equals(dtCurrentTime) + ")");
    		// Adding to DAY_OF_WEEK moves the date forward by one day, including across a month
    		// end.
    		dtNextAlarmDue.add(Calendar.DAY_OF_WEEK, 1);
    	}
    	
    	return dtNextAlarmDue;
    }
	
	// Static wrapper for the below method; a programme reminder keeps its own date.
    static String updateAlarm(Alarm objAlarm, Context objContext)
    {
    	return updateAlarm(objAlarm, objContext, objAlarm.dtAbsolute, false);
    }
    
    // Wrapper for below method.
    private static String updateAlarm(Alarm objAlarm, Context objContext, Date dtAlarmDue)
    {
    	return updateAlarm(objAlarm, objContext, dtAlarmDue, false);
    }
    
    // Schedules the alarm (at the given date, or at its next due time) or cancels it if it's disabled.
    // The alarm ID is passed in the intent so the alarm can be looked up when it fires.
    // Returns a description of the alarm that has been set.
    private static String updateAlarm(Alarm objAlarm, Context objContext, Date dtAlarmDue, boolean blnSaved)
    {
    	Log.d(TAG_NAME, "updateAlarm(" + objAlarm.strName + ", <Context>, " + (dtAlarmDue == null ? "<null>" : dtAlarmDue.toString()) + "," + (blnSaved ? "true" : "false") + ")");
    	
    	Intent intent = new Intent(objContext, AlarmHandler.class);
    	intent.putExtra( Alarm.INTENT_ALARM_ID, objAlarm.intID);
    	// The request code is the alarm ID cut to an int, so each saved alarm has its own
    	// PendingIntent and FLAG_UPDATE_CURRENT replaces only that alarm's earlier schedule.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(objContext, (int)objAlarm.intID, intent, PendingIntent.FLAG_UPDATE_CURRENT);     
    	AlarmManager alarmManager = (AlarmManager)objContext.getSystemService(Context.ALARM_SERVICE);
    	Calendar objCalendar = null;
		SimpleDateFormat sdfTime = new SimpleDateFormat("h:mma", Locale.UK);
		String strAlarmType = "";
    	String strDateDescription = "";
    	boolean blnSetAlarm = true; // set to false if the alarm repeats but has no days selected
    	
    	// If blnSaved is specified the user has requested to snooze, so we should write to the database.
    	if (blnSaved) {
    		// A snooze re-enables and saves the alarm before scheduling, so a snoozed alarm stays
    		// enabled in the database.
    		objAlarm.blnEnabled = true;
        	objAlarm.save(objContext);
    	}

    	if (objAlarm.blnEnabled) {
    		objCalendar = Calendar.getInstance();
    		
    		if (dtAlarmDue == null) {
    			objCalendar = objAlarm.getCalendar();
    			Log.d(TAG_NAME, " => No date specified, calculated next alarm due: " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.UK).format(objCalendar.getTime()));
    		} else {
        		objCalendar.setTime(dtAlarmDue);
            	// When setting an alarm at a specified time, we have to update the alarm data to not repeat. This is because the
            	// variables we use for scheduling programme-only alarms (intHour, intMinute etc) are not related to the date
            	// specified by $dtAlarmDue. This means that if the alarm is set to repeat, it'll fire again after the date specified
            	// by $dtAlarmDue and at the wrong date!
            	objAlarm.blnRepeats = false;
            	objAlarm.dtAbsolute = dtAlarmDue;
            	
            	// For show alarms we also want notification 5 minutes before the show starts so that folk can get ready.
            	// Fortunately, you can set multiple pending intents so long as the unique identifier and the request code are different. As such, pass the alarm ID to the manager but add 100,000 to the request code.
            	if (!blnSaved)
            	{
                	Intent intentFiveMinAlarm = new Intent(objContext, AlarmHandler.class);
                	intentFiveMinAlarm.putExtra( Alarm.INTENT_ALARM_ID, objAlarm.intID);
                	intentFiveMinAlarm.putExtra( Alarm.INTENT_ALARM_5_MINUTE_WARNING, true);
                	// An ID plus 100000 could match another alarm's main request code, which would
                	// make the two PendingIntents collide.
                	PendingIntent pendingIntentFiveMinAlarm = PendingIntent.getBroadcast(objContext, (int)objAlarm.intID + 100000, intentFiveMinAlarm, PendingIntent.FLAG_UPDATE_CURRENT);     
                	Calendar objCalendarFiveMin = Calendar.getInstance();
                	objCalendarFiveMin.setTime(dtAlarmDue);
                	objCalendarFiveMin.add(Calendar.MINUTE, -5);
                	
					// setExact() was only introduced in KitKat
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						alarmManager.setExact(AlarmManager.RTC_WAKEUP, objCalendarFiveMin.getTimeInMillis(), pendingIntentFiveMinAlarm);
					else
						alarmManager.set(AlarmManager.RTC_WAKEUP, objCalendarFiveMin.getTimeInMillis(), pendingIntentFiveMinAlarm);
            	}
    		}

    		// An alarm / sleep timer can be temporarily snoozed, in which case blnSaved will be specified as TRUE
    		if (objAlarm.strName.equalsIgnoreCase(ALARM_ID))
        		strAlarmType = ((blnSaved) ? "Snoozed " : "") + "Alarm";
        	else if (objAlarm.strName.equalsIgnoreCase(SLEEP_ID))
        		strAlarmType = "Sleep";
        	else
        		strAlarmType = "Schedule Alarm";
    		
    		// Describe the alarm in 12-hr time instead of 24-hr.
    		// If there are no days selected we don't set the alarm (see below) since there's no
    		// point in keeping track of an alarm that will never fire.
    		if (objAlarm.blnRepeats) {
        		// A repeating alarm with no days gets an empty description and is neither
        		// scheduled nor cancelled, so any earlier PendingIntent stays registered.
        		if (objAlarm.blnMonday || objAlarm.blnTuesday || objAlarm.blnWednesday || objAlarm.blnThursday || objAlarm.blnFriday || objAlarm.blnSaturday || objAlarm.blnSunday) {
	    			strDateDescription += "Repeating " + strAlarmType + " set for " + sdfTime.format(objCalendar.getTime()) + " on ";
	    			String strDays = "";
					
	    			if (objAlarm.blnMonday)
	    				strDays += ((strDays.isEmpty()) ? "" : "") + "Mon";
	    			
	    			if (objAlarm.blnTuesday)
	    				strDays += ((strDays.isEmpty()) ? "" : ", ") + "Tues";
	    			
	    			if (objAlarm.blnWednesday)
	    				strDays += ((strDays.isEmpty()) ? "" : ", ") + "Wed";
	    			
	    			if (objAlarm.blnThursday)
	    				strDays += ((strDays.isEmpty()) ? "" : ", ") + "Thurs";

	    			if (objAlarm.blnFriday)
	    				strDays += ((strDays.isEmpty()) ? "" : ", ") + "Fri";

	    			if (objAlarm.blnSaturday)
	    				strDays += ((strDays.isEmpty()) ? "" : ", ") + "Sat";
	    			
	    			if (objAlarm.blnSunday)
	    				strDays += ((strDays.isEmpty()) ? "" : ", ") + "Sun";
	    			
	    			// Only the last comma becomes " and". For example, "Mon, Wed, Fri" becomes
	    			// "Mon, Wed and Fri".
	    			strDateDescription += StringFunctions.replaceLast(strDays,",", " and") + ".";
        		} else
        			blnSetAlarm = false;
        	} else {
        		strDateDescription += "One-off " + strAlarmType + " set for " + sdfTime.format(objCalendar.getTime());
        	}
    		
        	if (blnSetAlarm) {
				// setExact() was only introduced in KitKat
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, objCalendar.getTimeInMillis(), pendingIntent);
				else
					alarmManager.set(AlarmManager.RTC_WAKEUP, objCalendar.getTimeInMillis(), pendingIntent);
        	}
    	} else {
    		// Cancelling matches on the same intent and request code, so only the main alarm is
    		// cancelled; the five-minute warning's PendingIntent is left in place.
    		alarmManager.cancel(pendingIntent);
    	}
    	
    	return strDateDescription;
    }
    
    public static boolean handleProgrammeAlarm(Context objContext, Programme objProgramme, DbAdapter dbHelper) {
    	Log.d(TAG_NAME, "handleProgrammeAlarm()");
    	boolean blnRemindMe = true;
    	
    	// Instead of add / remove, we'll call it Remind Me.
    	// If there's already an Alarm object defined we'll delete it, else we'll create / save one.
    	Alarm objAlarm = dbHelper.getAlarm(objProgramme.getUniqueID());
    	
    	if (objAlarm != null) {
    		// The return value is true when a reminder was created and false when one was removed.
    		blnRemindMe = false;
    		objAlarm.blnEnabled = false;
        	
        	// Cancel the pending intent via updateAlarm since the alarm is now disabled.
        	updateAlarm(objAlarm, objContext);
        	
        	// Delete the Alarm from the database so we don't leave any stray alarms in the database.
        	dbHelper.deleteAlarm(objAlarm);
        	
    	} else {
    		objAlarm = new Alarm();
    		objAlarm.strName = objProgramme.getUniqueID();
    		objAlarm.blnEnabled = true;
    		objAlarm.blnRepeats = false;
    		objAlarm.strTitle = objProgramme.strName;
    		objAlarm.strDescription = objProgramme.strDescription;
    		
    		// Save before updating the alarm, since the alarm needs to have an intID.
    		// The updateAlarm() function sets a pending intent with the intID so if we don't save first the intID is set to 0,
    		// which means that only one Alarm can be set at anytime!
    		dbHelper.saveAlarm(objAlarm);
    		
    		// Passing the start date turns off repeating, records dtAbsolute and schedules the
    		// five-minute warning. The second save below stores those changes.
    		updateAlarm(objAlarm, objContext, objProgramme.dtStart);
    		
        	// Save the Alarm to the database
    		dbHelper.saveAlarm(objAlarm);
    	}
    	
    	return blnRemindMe;
    }
    
    /**
     * Unlike updateAlarm, this reads day names from resources and uses intHour/intMinute even for
     * one-off programme alarms, whose real time is dtAbsolute.
     */
    String getTimeAsString(Context ctxContext) {
		String strAlarmType;
		
		if (strName.equalsIgnoreCase(ALARM_ID))
			strAlarmType = "Alarm";
		else if (strName.equalsIgnoreCase(SLEEP_ID))
			strAlarmType = "Sleep";
		else
			strAlarmType = "Schedule Alarm";

		if (blnEnabled) {
    		Calendar objCalendar = Calendar.getInstance();
    		objCalendar.set(Calendar.HOUR_OF_DAY, intHour);
    		objCalendar.set(Calendar.MINUTE, intMinute);
    		objCalendar.set(Calendar.SECOND, 0);
			SimpleDateFormat sdfTime = new SimpleDateFormat("h:mma", Locale.UK);
			String strDateDescription;
    		
			if (blnRepeats) {
				Resources res = ctxContext.getResources();
				if (blnMonday || blnTuesday || blnWednesday || blnThursday || blnFriday || blnSaturday || blnSunday) {
				    	
					strDateDescription = "Repeating " + strAlarmType + " set for " + sdfTime.format(objCalendar.getTime()) + " on ";
					String strDays = "";
					
					if (blnMonday)
						strDays += (strDays.isEmpty() ? "" : "") + res.getString(R.string.alarm_dialog_monday_medium);
					
					if (blnTuesday)
						strDays += (strDays.isEmpty() ? "" : ", ") + res.getString(R.string.alarm_dialog_tuesday_medium);
					
					if (blnWednesday)
						strDays += (strDays.isEmpty() ? "" : ", ") + res.getString(R.string.alarm_dialog_wednesday_medium);
					
					if (blnThursday)
						strDays += (strDays.isEmpty() ? "" : ", ") + res.getString(R.string.alarm_dialog_thursday_medium);

					if (blnFriday)
						strDays += (strDays.isEmpty() ? "" : ", ") + res.getString(R.string.alarm_dialog_friday_medium);

					if (blnSaturday)
						strDays += (strDays.isEmpty() ? "" : ", ") + res.getString(R.string.alarm_dialog_saturday_medium);
					
					if (blnSunday)
						strDays += (strDays.isEmpty() ? "" : ", ") + res.getString(R.string.alarm_dialog_sunday_medium);
					
					strDateDescription += StringFunctions.replaceLast(strDays,",", " and");
					strDateDescription += ".";
				} else
					strDateDescription = res.getString(R.string.alarm_not_set);
        	} else {
        		strDateDescription = "One-off " + strAlarmType + " set for " + sdfTime.format(objCalendar.getTime());
        	}
			return strDateDescription;
    	}
    	
    	return strAlarmType + " is turned off.";
    }
    
    public void snooze(int intMins, Context objContext) {
    	// Add the given number of minutes and save
    	Calendar objCalendar = Calendar.getInstance();
    	// A negative value gives a time in the past, which AlarmManager fires straight away.
    	objCalendar.add(Calendar.MINUTE, intMins);
    	updateAlarm(this, objContext, objCalendar.getTime(), true);
    }

    //******************************************************************************************
    // Parcelable implementation
    //******************************************************************************************
    public Alarm() {
    }
    
    public Alarm(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(intID);
        dest.writeString(strName);
        dest.writeString(strTitle);
        dest.writeString(strDescription);
        dest.writeInt(intHour);
        dest.writeInt(intMinute);
        // A flag marks whether the absolute date follows.
        if (dtAbsolute != null) {
        	dest.writeInt(1);
        	dest.writeLong(dtAbsolute.getTime());
        } else
        	dest.writeInt(0);
        dest.writeBooleanArray(new boolean[] {blnEnabled, blnRepeats, blnMonday, blnTuesday, blnWednesday, blnThursday, blnFriday, blnSaturday, blnSunday});
    }

    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
		@Override
		public Alarm createFromParcel(Parcel parcel) {
			return new Alarm(parcel);
		}

		@Override
		public Alarm[] newArray(int intSize) {
			return new Alarm[intSize];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

    private void readFromParcel(Parcel in) {
    	intID = in.readLong();
    	strName = in.readString();
    	strTitle = in.readString();
    	strDescription = in.readString();
    	intHour = in.readInt();
    	intMinute = in.readInt();
    	// A zero flag leaves dtAbsolute as it was; with the Parcel constructor that is null.
    	if (in.readInt() > 0)
    		dtAbsolute = new Date(in.readLong());
    	// The size must match the nine values written, or readBooleanArray fails.
    	boolean[] arrBools = new boolean[9];
    	in.readBooleanArray(arrBools);
    	blnEnabled = arrBools[0];
    	blnRepeats = arrBools[1];
    	blnMonday = arrBools[2];
    	blnTuesday = arrBools[3];
    	blnWednesday = arrBools[4];
    	blnThursday = arrBools[5];
    	blnFriday = arrBools[6];
    	blnSaturday = arrBools[7];
    	blnSunday = arrBools[8];
    }
}
