package com.daldedor.radioapp.epg;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the data about a programme from the feed
 *
 */
public class Programme implements Parcelable, Cloneable {
	/**
	 * The Schedule ID
	 */
	public String strID;
	public String strName;
	String strLongName;
	String strShortID;

	public String strEmailAddress;
	public String strSMS;
	public String strSMSPrefix;

	public String strDescription;
	public String strShortDescription;
	
	public Date dtStart;
	Date dtEnd;
	
	public String strPhone;
	
	public String strLink;
	
	/**
	 * Creator used by the Parcelable interface
	 */
	public static final Parcelable.Creator<Programme> CREATOR =
            new Parcelable.Creator<Programme>() {
        public Programme createFromParcel(Parcel in) {
            return new Programme(in);
        }

        public Programme[] newArray(int size) {
            return new Programme[size];
        }
    };
	
	Programme() {
	}
	
	private Programme(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * @see Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// Unused
		return 0;
	}

	/**
	 * @see Parcelable#writeToParcel(Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(strID);
		out.writeString(strShortID);
		out.writeString(strName);
		out.writeString(strLongName);
		out.writeString(strEmailAddress);
		out.writeString(strSMS);
		out.writeString(strSMSPrefix);
		out.writeString(strDescription);
		out.writeString(strShortDescription);
		// Both dates are required; a programme without a start or an end cannot be parcelled.
		out.writeLong(dtStart.getTime());
		out.writeLong(dtEnd.getTime());
		out.writeString(strPhone);
		out.writeString(strLink);
	}

	/**
	 * The order must match writeToParcel field for field.
	 */
	private void readFromParcel(Parcel in) {
		strID = in.readString();
		strShortID = in.readString();
		strName = in.readString();
		strLongName = in.readString();
		strEmailAddress = in.readString();
		strSMS = in.readString();
		strSMSPrefix = in.readString();
		strDescription = in.readString();
		strShortDescription = in.readString();
		dtStart = new Date(in.readLong());
		dtEnd = new Date(in.readLong());
		strPhone = in.readString();
		strLink = in.readString();
	}
	
	/**
	 * Get the unique ID for the programme from its start time and either the short ID (if set) or longer one.
	 *  
	 * @return The unique ID
	 */
	public String getUniqueID() {
		SimpleDateFormat objStartTimeDateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.UK);
		// strShortID must be non-null; an empty short ID falls back to strID. For example, a start
		// of 7 June 2024 at 18:30 with short ID "abc" gives "202406071830_abc". The time is
		// formatted in the device's default zone, so the same programme gives a different ID in
		// another zone.
		return objStartTimeDateFormat.format(dtStart) + "_" + (!strShortID.isEmpty() ? strShortID : strID);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Programme clone() throws CloneNotSupportedException {
		// The copy is shallow, but every field is a String or a Date; the copy shares the Date
		// objects, so mutating dtStart in one changes the other.
		return (Programme)super.clone();
	}

}
