/*
 * Pairs a name with a colour int parsed once from a hex string, so callers get a ready int without
 * parsing again. Only the name and the parsed int travel through a Parcel.
 */
package com.daldedor.radioapp.station;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class Colour implements Parcelable, Cloneable {

	public String strName;
	public int intColour;

	@SuppressWarnings("WeakerAccess")
	public Colour(String strNewName, String strNewColour) {
		//Handle no # at start
		if (!strNewColour.startsWith("#")) {
			strNewColour = "#" + strNewColour;
		}
		//Save
		this.strName = strNewName;
		this.intColour = Color.parseColor(strNewColour);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Written in the same order readFromParcel reads, name first, then the int.
	 */
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		dest.writeString(strName);
		dest.writeInt(intColour);
	}


	private void readFromParcel(@NonNull Parcel in) {
		strName = in.readString();
		intColour = in.readInt();
	}


	private Colour(@NonNull Parcel in) {
		readFromParcel(in);
	}


	public static final Parcelable.Creator<Colour> CREATOR = new Parcelable.Creator<Colour>() {
		public Colour createFromParcel(Parcel in) {
			return new Colour(in);
		}

		public Colour[] newArray(int size) {
			return new Colour[size];
		}
	};

	public Colour clone() throws CloneNotSupportedException {
		return (Colour)super.clone();
	}
	
}
