/*
 * Holds one user's profile and moves it between a JSON object, the app's shared preferences and a
 * Parcel. Building from JSON copies each field and then saves them all under prefixed keys with a
 * logged-in flag set to true. Building from a Context reads those keys back only when the flag is
 * set. clearSharedPreferences removes every key, flag included, so later Context-built objects
 * stay empty.
 */
package com.daldedor.radioapp.radiocms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.lib.Log;

import org.json.JSONObject;

/***
 * Class:	UsersUser
 */

public class UsersUser implements Parcelable {
	/*
	 * Constants
	 */

	private static final String TAG_NAME = "UsersUser";

	// Stored in shared preferences
	private static final String PREFERENCES_PREFIX = "com.daldedor.radioapp.usersuser.";
	/**
	 * Preference key suffix for the flag: set true on save, checked before loading, removed on
	 * clear.
	 */
	private static final String PREFERENCE_USER_LOGGED_IN = "logged_in";

	// JSON Object fields
	private static final String JSON_PKID = "pk_id";
	/**
	 * Each name is both a JSON key and a preference key suffix, so renaming one orphans values
	 * stored under the old preference key.
	 */
	private static final String JSON_NAME = "name";
	private static final String JSON_FIRST_NAME = "first_name";
	private static final String JSON_LAST_NAME = "last_name";
	private static final String JSON_EMAIL = "email";
	private static final String JSON_GENDER = "gender";
	private static final String JSON_LATITUDE = "latitude";
	private static final String JSON_LONGITUDE = "longitude";
	private static final String JSON_DATE_OF_BIRTH = "dob";


	/*
	 * Variables
	 */

	public int intPkid;
	public String strName;
	public String strFirstName;
	public String strLastName;
	public String strEmail;
	public String strGender;
	public double dblLatitude;
	public double dblLongitude;
	public int intDateOfBirth;


	/*
	 * Main functions
	 */

	// Default constructor
	public UsersUser() {

	}

	// Populates from shared preferences, if available
	public UsersUser(Context objContext) {
		// With no logged-in flag stored, every field keeps its Java default (0, 0.0 or null), not
		// the -1 defaults used when loading.
		loadFromSharedPreferences(objContext);
	}

	// Populates from JSON object
	public UsersUser(Context objContext, JSONObject objJson) {
		try {
			// Any missing or wrongly typed key throws here, so fields read before it keep their
			// values and later ones stay at their defaults.
			intPkid = objJson.getInt(JSON_PKID);
			strName = objJson.getString(JSON_NAME);
			strFirstName = objJson.getString(JSON_FIRST_NAME);
			strLastName = objJson.getString(JSON_LAST_NAME);
			strEmail = objJson.getString(JSON_EMAIL);
			strGender = objJson.getString(JSON_GENDER);
			dblLatitude = objJson.getDouble(JSON_LATITUDE);
			dblLongitude = objJson.getDouble(JSON_LONGITUDE);
			intDateOfBirth = objJson.getInt(JSON_DATE_OF_BIRTH);

			// Store in shared preferences
			saveToSharedPreferences(objContext);

		} catch (Exception e) {
			// Preferences are left unchanged on failure because the save call comes after the last
			// field is read.
			Log.e(TAG_NAME, "Exception thrown while populating UsersUser object from JSON object");
			e.printStackTrace();
		}

	}

	/*
	 * Parcelable
	 */

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// Field order must match readFromParcel exactly, because a Parcel is read back by position
		// and not by name.
		out.writeInt(intPkid);
		out.writeString(strName);
		out.writeString(strFirstName);
		out.writeString(strLastName);
		out.writeString(strEmail);
		out.writeString(strGender);
		out.writeDouble(dblLatitude);
		out.writeDouble(dblLongitude);
		out.writeInt(intDateOfBirth);
	}

	public UsersUser(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator<UsersUser> CREATOR = new Parcelable.Creator<UsersUser>() {
		public UsersUser createFromParcel(Parcel in) {
			return new UsersUser(in);
		}

		public UsersUser[] newArray(int size) {
			return new UsersUser[size];
		}
	};

	private void readFromParcel(Parcel in) {
		// Reads in the same order writeToParcel wrote; a mismatch would shift values into the
		// wrong fields.
		intPkid= in.readInt();
		strName= in.readString();
		strFirstName = in.readString();
		strLastName = in.readString();
		strEmail = in.readString();
		strGender = in.readString();
		dblLatitude = in.readDouble();
		dblLongitude = in.readDouble();
		intDateOfBirth = in.readInt();
	}


	/*
	 * Saving and loading from shared preferences
	 */

	// Saves the current UsersUser object to shared preferences
	private void saveToSharedPreferences(Context objContext) {
		// Save, load and clear all open this same preferences file by name, so changing it in one
		// place breaks the others.
		SharedPreferences objPreferences = objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor objEditor = objPreferences.edit();

		objEditor.putInt(PREFERENCES_PREFIX + JSON_PKID, intPkid);
		objEditor.putString(PREFERENCES_PREFIX + JSON_NAME, strName);
		objEditor.putString(PREFERENCES_PREFIX + JSON_FIRST_NAME, strFirstName);
		objEditor.putString(PREFERENCES_PREFIX + JSON_LAST_NAME, strLastName);
		objEditor.putString(PREFERENCES_PREFIX + JSON_EMAIL, strEmail);
		objEditor.putString(PREFERENCES_PREFIX + JSON_GENDER, strGender);
		// SharedPreferences has no double type, so the raw IEEE bits are stored as a long, e.g.
		// 1.0 is stored as 0x3FF0000000000000, and longBitsToDouble restores it exactly.
		objEditor.putLong(PREFERENCES_PREFIX + JSON_LATITUDE, Double.doubleToLongBits(dblLatitude));
		objEditor.putLong(PREFERENCES_PREFIX + JSON_LONGITUDE, Double.doubleToLongBits(dblLongitude));
		objEditor.putInt(PREFERENCES_PREFIX + JSON_DATE_OF_BIRTH, intDateOfBirth);
		objEditor.putBoolean(PREFERENCES_PREFIX + PREFERENCE_USER_LOGGED_IN, true);


		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a load right after this sees the new values.
		objEditor.apply();
	}

	// Loads the UsersUser object from shared preferences
	private void loadFromSharedPreferences(Context objContext) {
		SharedPreferences objPreferences = objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
		boolean blnLoggedIn;

		// Check that user is logged in
		blnLoggedIn = objPreferences.getBoolean(PREFERENCES_PREFIX + PREFERENCE_USER_LOGGED_IN, false);

		// A missing flag reads as false, so a fresh install or a cleared session skips loading
		// entirely.
		if (blnLoggedIn) {
			// The flag is only set together with every field, so the -1 and null defaults here
			// apply only if keys were removed separately.
			intPkid = objPreferences.getInt(PREFERENCES_PREFIX + JSON_PKID, -1);
			strName = objPreferences.getString(PREFERENCES_PREFIX + JSON_NAME, null);
			strFirstName = objPreferences.getString(PREFERENCES_PREFIX + JSON_FIRST_NAME, null);
			strLastName = objPreferences.getString(PREFERENCES_PREFIX + JSON_LAST_NAME, null);
			strEmail = objPreferences.getString(PREFERENCES_PREFIX + JSON_EMAIL, null);
			strGender = objPreferences.getString(PREFERENCES_PREFIX + JSON_GENDER, null);
			// Default bits of 0 decode to 0.0, so a missing coordinate loads as zero.
			dblLatitude = Double.longBitsToDouble(objPreferences.getLong(PREFERENCES_PREFIX + JSON_LATITUDE, 0));
			dblLongitude = Double.longBitsToDouble(objPreferences.getLong(PREFERENCES_PREFIX + JSON_LONGITUDE, 0));
			intDateOfBirth = objPreferences.getInt(PREFERENCES_PREFIX + JSON_DATE_OF_BIRTH, -1);
		}
	}

	// Clears all UsersUser values from sharedpreferences
	public static void clearSharedPreferences(Context objContext) {
		SharedPreferences objPreferences = objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor objEditor = objPreferences.edit();

		objEditor.remove(PREFERENCES_PREFIX + JSON_PKID);
		objEditor.remove(PREFERENCES_PREFIX + JSON_NAME);
		objEditor.remove(PREFERENCES_PREFIX + JSON_FIRST_NAME);
		objEditor.remove(PREFERENCES_PREFIX + JSON_LAST_NAME);
		objEditor.remove(PREFERENCES_PREFIX + JSON_EMAIL);
		objEditor.remove(PREFERENCES_PREFIX + JSON_GENDER);
		objEditor.remove(PREFERENCES_PREFIX + JSON_LATITUDE);
		objEditor.remove(PREFERENCES_PREFIX + JSON_LONGITUDE);
		objEditor.remove(PREFERENCES_PREFIX + JSON_DATE_OF_BIRTH);
		// Removing the flag is what makes later loads from preferences leave the fields unset.
		objEditor.remove(PREFERENCES_PREFIX + PREFERENCE_USER_LOGGED_IN);

		objEditor.apply();
	}
}
