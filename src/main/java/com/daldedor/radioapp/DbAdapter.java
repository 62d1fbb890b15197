package com.daldedor.radioapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daldedor.lib.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the app's SQLite database. Call open() before any other method, because objDb stays null
 * until then. Alarms read by name are cached per instance in arrAlarmCache.
 */
public class DbAdapter {

	private static final String TAG_NAME = "DbAdapter";

	private static final String DATABASE_NAME = "UKRDRadioPlayerApp";
	private static final int DATABASE_VERSION = 11;
	public SQLiteDatabase objDb;
	private Context objContext;
	private DatabaseHelper objDbHelper;

	/**
	 * Keyed by alarm name. A lookup that finds no row stores null, so that miss is returned until
	 * saveAlarm or deleteAlarm removes the name.
	 */
	private Map<String, Alarm> arrAlarmCache = new HashMap<String, Alarm>();

	public DbAdapter(Context context) {
		this.objContext = context;
	}

	/**
	 * Each call builds a new helper and connection. Write-ahead logging lets readers run while a
	 * write is in progress. Throws SQLException if the file cannot be opened.
	 */
	public DbAdapter open() throws SQLException {
		objDbHelper = new DatabaseHelper(this.objContext);
		objDb = objDbHelper.getWritableDatabase();
		objDb.enableWriteAheadLogging();
		return this;
	}

	public void close() {
		objDbHelper.close();
	}

	/**
	 * Raising DATABASE_VERSION makes the next open run onUpgrade with the version stored on the
	 * device.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Fresh installs get the version 11 schema here, so any table change must also be made
			// in onUpgrade.
			db.execSQL("CREATE TABLE tbl_selected_transmitters (" +
					"station_id text not null, " +
					"transmitter integer not null" +
					");");

			db.execSQL("CREATE TABLE tbl_alarm (" +
					"id integer primary key not null, " +
					"enabled boolean not null, " +
					"hour integer not null, " +
					"minute integer not null, " +
					"monday boolean not null, " +
					"tuesday boolean not null, " +
					"wednesday boolean not null, " +
					"thursday boolean not null, " +
					"friday boolean not null, " +
					"saturday boolean not null, " +
					"sunday boolean not null, " +
					"name text not null, " +
					"repeats boolean not null, " +
					"absolute timestamp, " +
					"title text, " +
					"description text" +
					");");

			createFeedAndFeedItemTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Add the feed tables if needed, then drop and recreate the alarm table
			switch (oldVersion) {
				// The cases have no break, so each one also runs every case below it. From 10:
				// feed tables are added, then the alarm table is dropped and recreated. From 2 to
				// 9: drop and recreate. From 1: create only. Below 10 the feed tables are added
				// after the switch. Existing alarm rows are discarded on every upgrade.
				case 10:
					createFeedAndFeedItemTables(db);
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					db.execSQL("DROP TABLE tbl_alarm;");
				case 1:
					db.execSQL("CREATE TABLE tbl_alarm (" +
							"id integer primary key not null, " +
							"enabled boolean not null, " +
							"hour integer not null, " +
							"minute integer not null, " +
							"monday boolean not null, " +
							"tuesday boolean not null, " +
							"wednesday boolean not null, " +
							"thursday boolean not null, " +
							"friday boolean not null, " +
							"saturday boolean not null, " +
							"sunday boolean not null, " +
							"name text not null, " +
							"repeats boolean not null, " +
							"absolute timestamp, " +
							"title text, " +
							"description text" +
							");");
			}
			if (oldVersion < 10)
				createFeedAndFeedItemTables(db);
		}

		/**
		 * Create the tables to hold RSS feeds and feed items
		 */
		private void createFeedAndFeedItemTables(SQLiteDatabase db) {
			// url is the primary key, so a second insert with the same url fails on the
			// constraint.
			db.execSQL("CREATE TABLE tbl_feed (" +
					"url text primary key not null," +
					"title text not null," +
					"description text," +
					"link text," +
					"language text," +
					"pub_date text," +
					"copyright text," +
					"generator text," +
					"image text," +
					"ttl int," +
					"last_updated long" +
					");");
			// Items link to their feed by url rather than by a numeric id.
			db.execSQL("CREATE TABLE tbl_feed_item (" +
					"pk_id integer primary key not null," +
					"fk_feed_url text not null," +
					"title text not null," +
					"author text," +
					"link text," +
					"guid text," +
					"pub_date text," +
					"category text," +
					"description text," +
					"duration text," +
					"size integer," +
					"thumbnail text," +
					"source_url text," +
					"source_name text," +
					"audio_type text," +
					"duration_seconds long," +
					"FOREIGN KEY (fk_feed_url) REFERENCES tbl_feed(url)" +
					");");
		}
	}

	// Feed table definitions
	public static final String TABLE_FEED = "tbl_feed";
	/**
	 * These names must match the columns in createFeedAndFeedItemTables.
	 */
	public static final String TABLE_FEED_COLUMN_URL = "url";
	public static final String TABLE_FEED_COLUMN_TITLE = "title";
	public static final String TABLE_FEED_COLUMN_DESCRIPTION = "description";
	public static final String TABLE_FEED_COLUMN_LINK = "link";
	public static final String TABLE_FEED_COLUMN_LANGUAGE = "language";
	public static final String TABLE_FEED_COLUMN_PUB_DATE = "pub_date";
	public static final String TABLE_FEED_COLUMN_COPYRIGHT = "copyright";
	public static final String TABLE_FEED_COLUMN_GENERATOR = "generator";
	public static final String TABLE_FEED_COLUMN_IMAGE = "image";
	public static final String TABLE_FEED_COLUMN_TTL = "ttl";
	public static final String TABLE_FEED_COLUMN_LAST_UPDATED = "last_updated";

	// Feed item table definitions
	public static final String TABLE_FEED_ITEM = "tbl_feed_item";
	public static final String TABLE_FEED_ITEM_COLUMN_PKID = "pk_id";
	public static final String TABLE_FEED_ITEM_COLUMN_FK_FEED_URL = "fk_feed_url";
	public static final String TABLE_FEED_ITEM_COLUMN_TITLE = "title";
	public static final String TABLE_FEED_ITEM_COLUMN_AUTHOR = "author";
	public static final String TABLE_FEED_ITEM_COLUMN_LINK = "link";
	public static final String TABLE_FEED_ITEM_COLUMN_GUID = "guid";
	public static final String TABLE_FEED_ITEM_COLUMN_PUB_DATE = "pub_date";
	public static final String TABLE_FEED_ITEM_COLUMN_CATEGORY = "category";
	public static final String TABLE_FEED_ITEM_COLUMN_DESCRIPTION = "description";
	public static final String TABLE_FEED_ITEM_COLUMN_DURATION = "duration";
	public static final String TABLE_FEED_ITEM_COLUMN_SIZE = "size";
	public static final String TABLE_FEED_ITEM_COLUMN_THUMBNAIL = "thumbnail";
	public static final String TABLE_FEED_ITEM_COLUMN_SOURCE_URL = "source_url";
	public static final String TABLE_FEED_ITEM_COLUMN_SOURCE_NAME = "source_name";
	public static final String TABLE_FEED_ITEM_COLUMN_AUDIO_TYPE = "audio_type";
	public static final String TABLE_FEED_ITEM_COLUMN_DURATION_SECONDS = "duration_seconds";

	/**
	 * The table has no unique key, so the delete before the insert keeps at most one row per
	 * station. The two steps are not wrapped in a transaction.
	 */
	void setStationTransmitter(String stationID, int nTransmitterNum) {
		ContentValues args = new ContentValues();
		args.put("station_id", stationID);
		args.put("transmitter", nTransmitterNum);

		objDb.delete("tbl_selected_transmitters", "station_id = ?", new String[]{String.valueOf(stationID)});
		objDb.insert("tbl_selected_transmitters", null, args);
	}

	/**
	 * Returns the stored transmitter index, or 0 if none is stored or it is out of range; 0 is
	 * then saved. Example: three transmitters and a stored 5 gives 0. Any exception also returns
	 * 0, but without saving it.
	 */
	int getStationTransmitter(Station objStation) {
		int nTransmitterNumber = -1;
		int nTransmittersAvailable = 0;

		try {
			// Create the cursor
			Cursor objResults = objDb.query("tbl_selected_transmitters", new String[]{"transmitter"}, "station_id = ?", new String[]{String.valueOf(objStation.strID)}, null, null, null);
			// Check whether we found anything
			if (objResults != null) {
				// Check we have records
				if (objResults.getCount() > 0) {
					// Extract the record
					objResults.moveToFirst();
					// We've found something, so extract the value
					nTransmitterNumber = objResults.getInt(0);
				}
				// Close off the cursor
				objResults.close();
			}

			// Check how many transmitters the station has
			nTransmittersAvailable = objStation.arrTransmitters.size();

			// Check the transmitter number and the number of transmitters that the station has
			if (nTransmitterNumber > -1 && nTransmitterNumber > (nTransmittersAvailable - 1))
				nTransmitterNumber = -1;

			// Check whether we need to initialise the transmitter value
			if (nTransmitterNumber == -1) {
				// Save the default so later calls find a stored value.
				setStationTransmitter(objStation.strID, 0);
				nTransmitterNumber = 0;
			}
		} catch (Exception e) {
			nTransmitterNumber = 0;

			Log.exception(objContext, TAG_NAME, e, "Exception thrown fetching station transmitter from database");
		}

		return nTransmitterNumber;
	}

	/**
	 * intID > 0 means an existing row to update. Otherwise the row is inserted and intID takes the
	 * new row id.
	 */
	void saveAlarm(Alarm objAlarm) {
		Log.d(TAG_NAME, "saveAlarm()");

		// Set up the field values to write
		ContentValues args = new ContentValues();
		args.put("enabled", objAlarm.blnEnabled);
		args.put("hour", objAlarm.intHour);
		args.put("minute", objAlarm.intMinute);
		args.put("monday", objAlarm.blnMonday);
		args.put("tuesday", objAlarm.blnTuesday);
		args.put("wednesday", objAlarm.blnWednesday);
		args.put("thursday", objAlarm.blnThursday);
		args.put("friday", objAlarm.blnFriday);
		args.put("saturday", objAlarm.blnSaturday);
		args.put("sunday", objAlarm.blnSunday);
		args.put("name", objAlarm.strName);
		args.put("repeats", objAlarm.blnRepeats);
		// A missing date is stored as 0, not NULL. createAlarmFromCursor turns 0 back into null,
		// but the expired-alarm delete treats 0 as past. Only rows named '!alarm' or '!sleep'
		// survive that delete without a date.
		if (objAlarm.dtAbsolute != null)
			args.put("absolute", objAlarm.dtAbsolute.getTime());
		else
			args.put("absolute", 0);
		args.put("title", objAlarm.strTitle);
		args.put("description", objAlarm.strDescription);

		// Check whether it is an existing alarm or a new one
		if (objAlarm.intID > 0)
			objDb.update("tbl_alarm", args, "id = " + objAlarm.intID, null);
		else
			objAlarm.intID = objDb.insert("tbl_alarm", null, args);

		// Remove the alarm from the cache as we have changed the data and so need to pick up latest from the database
		arrAlarmCache.remove(objAlarm.strName);
	}

	/**
	 * Reads straight from the database, bypassing the name cache. Returns null when no row has
	 * this id.
	 */
	Alarm getAlarm(long lngID) {
		// Prepare variables needed for the database query
		Cursor objResults = null;
		Alarm objAlarm = null;

		// Fetch a list of the alarms
		objResults = objDb.query("tbl_alarm", new String[]{"id", "enabled", "hour", "minute", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "name", "repeats", "absolute", "title", "description"}, "id = " + lngID, null, null, null, null);
		// Check there were results
		if (objResults != null) {
			// Check there are records
			if (objResults.getCount() > 0) {
				// Fetch the first record
				objResults.moveToFirst();
				objAlarm = createAlarmFromCursor(objResults);
			}
			// Close the cursor
			objResults.close();
		}

		return objAlarm;
	}

	/**
	 * Callers share the same cached Alarm object, so changes made to it are seen by other callers
	 * before it is saved. A name with no row returns null.
	 */
	public Alarm getAlarm(String strName) {
		// Prepare variables needed for the database query
		Cursor objResults = null;
		Alarm objAlarm = null;

		// Check whether the alarm is in the cache
		if (!arrAlarmCache.containsKey(strName)) {
			// Fetch a list of the alarms
			objResults = objDb.query("tbl_alarm", new String[]{"id", "enabled", "hour", "minute", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "name", "repeats", "absolute", "title", "description"}, "name = ?", new String[]{String.valueOf(strName)}, null, null, null);
			// Check there were results
			if (objResults != null) {
				// Check there are records
				if (objResults.getCount() > 0) {
					// Fetch the first record
					objResults.moveToFirst();
					objAlarm = createAlarmFromCursor(objResults);
				}
				// Close the cursor
				objResults.close();
			}

			// Add the alarm to the cache
			arrAlarmCache.put(strName, objAlarm);
		} else {
			// We have found a cached version of the alarm, so return that object instead
			objAlarm = arrAlarmCache.get(strName);
		}

		return objAlarm;
	}

	ArrayList<Alarm> getAlarms(boolean blnEnabledOnly) {
		Log.d(TAG_NAME, "getAlarms()");

		// Prepare variables needed for the database query
		Cursor objResults = null;
		// Empty, never null, when no rows match.
		ArrayList<Alarm> arrAlarms = new ArrayList<>();
		Alarm objAlarm = null;

		// Fetch a list of the alarms
		objResults = objDb.query("tbl_alarm", new String[]{"id", "enabled", "hour", "minute", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "name", "repeats", "absolute", "title", "description"}, blnEnabledOnly ? "enabled" : null, null, null, null, null);
		// Check there were results
		if (objResults != null) {
			// Iterate through the records
			for (int i = 0; i < objResults.getCount(); i++) {
				// Positions run 0 to getCount()-1, so every row is visited once.
				objResults.moveToPosition(i);
				objAlarm = createAlarmFromCursor(objResults);

				// Add the alarm to the array
				arrAlarms.add(objAlarm);
			}
			objResults.close();
		}

		return arrAlarms;
	}

	/**
	 * Get schedule based alarms
	 *
	 * @return list of alarms
	 */
	public ArrayList<Alarm> getScheduleAlarms() {
		// Expired rows are purged first, so the list holds only future schedule alarms, soonest
		// first. Rows named '!alarm' and '!sleep' are never included.
		Log.d(TAG_NAME, "getScheduleAlarms()");

		// Delete any expired schedule alarms
		deleteExpiredScheduleAlarms();

		// Prepare variables needed for the database query
		Cursor objResults;
		Alarm objAlarm;

		// Fetch a list of the alarms
		objResults = objDb.query("tbl_alarm", new String[]{"id", "enabled", "hour", "minute", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "name", "repeats", "absolute", "title", "description"}, "NOT absolute IS NULL AND NOT name = '!alarm' AND NOT name = '!sleep' ", null, null, null, "absolute");

		ArrayList<Alarm> arrAlarms = new ArrayList<>();
		// Check there were results
		if (objResults != null) {
			// Iterate through the records
			for (int i = 0; i < objResults.getCount(); i++) {
				objResults.moveToPosition(i);
				objAlarm = createAlarmFromCursor(objResults);

				// Add the alarm to the array
				arrAlarms.add(objAlarm);
			}
			objResults.close();
		}
		return arrAlarms;
	}

	void deleteAlarm(Alarm objAlarm) {
		// Deletes by id but clears the cache by name, so the name must match the one cached.
		Log.d(TAG_NAME, "deleteAlarm(objAlarm)");

		// Execute the query
		objDb.execSQL("DELETE FROM tbl_alarm WHERE id = " + objAlarm.intID);

		// Remove the alarm from the alarm cache
		arrAlarmCache.remove(objAlarm.strName);
	}

	/**
	 * Indexes 0 to 15 follow the column order of the projections in the query methods; both must
	 * change together. Booleans are stored as integers and read back as > 0.
	 */
	private Alarm createAlarmFromCursor(Cursor objCursor) {
		// Create an alarm object to hold the alarm details
		Alarm objAlarm = new Alarm();

		// Fetch the details from the cursor
		objAlarm.intID = objCursor.getInt(0);
		objAlarm.blnEnabled = objCursor.getInt(1) > 0;
		objAlarm.intHour = objCursor.getInt(2);
		objAlarm.intMinute = objCursor.getInt(3);
		objAlarm.blnMonday = objCursor.getInt(4) > 0;
		objAlarm.blnTuesday = objCursor.getInt(5) > 0;
		objAlarm.blnWednesday = objCursor.getInt(6) > 0;
		objAlarm.blnThursday = objCursor.getInt(7) > 0;
		objAlarm.blnFriday = objCursor.getInt(8) > 0;
		objAlarm.blnSaturday = objCursor.getInt(9) > 0;
		objAlarm.blnSunday = objCursor.getInt(10) > 0;
		objAlarm.strName = objCursor.getString(11);
		objAlarm.blnRepeats = objCursor.getInt(12) > 0;
		// getLong gives 0 for NULL, so NULL and 0 both leave dtAbsolute null.
		long lngTimestamp = objCursor.getLong(13);
		if (lngTimestamp > 0)
			objAlarm.dtAbsolute = new Date(lngTimestamp);
		objAlarm.strTitle = objCursor.getString(14);
		objAlarm.strDescription = objCursor.getString(15);

		return objAlarm;
	}

	/**
	 * Count the schedule alarms
	 *
	 * @return number of schedule alarms
	 */
	int countScheduleAlarms() {
		// Returns -1 only if no cursor comes back. Expired rows are purged first so this agrees
		// with getScheduleAlarms.
		Log.d(TAG_NAME, "countScheduleAlarms()");
		int intCount = -1;
		Cursor objResults;

		// Delete any expired schedule alarms
		deleteExpiredScheduleAlarms();

		objResults = objDb.rawQuery("SELECT COUNT(*) FROM tbl_alarm WHERE NOT absolute IS NULL AND NOT name = '!alarm' AND NOT name = '!sleep' ", null);
		if (objResults != null) {
			// Move to the first record
			objResults.moveToFirst();
			// Fetch the count
			intCount = objResults.getInt(0);
			// Close the results
			objResults.close();
		}

		// Finished
		return intCount;
	}

	/**
	 * Delete any expired schedule alarms
	 */
	private void deleteExpiredScheduleAlarms() {
		// absolute holds milliseconds since the epoch, the same unit as Date.getTime(). Any row
		// earlier than now is removed unless it is named '!alarm' or '!sleep'.
		Log.d(TAG_NAME, "deleteExpiredScheduleAlarms()");

		// Find expired alarms
		Date objCurrentDate = new Date();

		// Execute the query
		objDb.execSQL("DELETE FROM tbl_alarm WHERE NOT absolute IS NULL AND absolute < " + objCurrentDate.getTime() + " AND NOT name = '!alarm' AND NOT name = '!sleep' ");
	}
}
