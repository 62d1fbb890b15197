/*
 * Holds carousel settings, namely a source XML URL, a maximum slide count (default -1) and whether
 * slides without a link URL are hidden, and carries them through a Parcel as one string and two
 * ints.
 */
package com.daldedor.radioapp.station;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class Carousel implements Parcelable, Cloneable {
	
	public String strXMLURL;
	public int intMaxSlidesToDisplay = -1;
	public boolean blnHideSlidesWithNoLinkURL = false;


	public int describeContents() {
		return 0;
	}


	/**
	 * The write order must match readFromParcel, and the boolean goes as 1 or 0.
	 */
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		dest.writeString(strXMLURL);
		dest.writeInt(intMaxSlidesToDisplay);
		dest.writeInt(blnHideSlidesWithNoLinkURL ? 1 : 0);
	}


	private void readFromParcel(@NonNull Parcel in) {
		strXMLURL = in.readString();
		intMaxSlidesToDisplay = in.readInt();
		blnHideSlidesWithNoLinkURL = in.readInt() == 1;
	}

	public Carousel() {
		//Nothing
	}

	private Carousel(@NonNull Parcel in) {
		readFromParcel(in);
	}

	
	public static final Parcelable.Creator<Carousel> CREATOR = new Parcelable.Creator<Carousel>() {
		public Carousel createFromParcel(Parcel in) {
			return new Carousel(in);
		}

		public Carousel[] newArray(int size) {
			return new Carousel[size];
		}
	};

	/**
	 * The fields are a String and primitives, so this shallow copy shares no mutable state with
	 * the source.
	 */
	public Carousel clone() throws CloneNotSupportedException {
		return (Carousel)super.clone();
	}
	
}
