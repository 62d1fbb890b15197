/*
 * Holds one station button's id, title, links and icon name, built either from one of the id
 * constants below (title taken from string resources) or copied from a Feature. The icon's
 * drawable id is resolved lazily by getIconResource and cached in intIconResource, and
 * getIconDrawable builds on that cache. Parcelling writes the six strings and the selected flag
 * but not the cached icon, so an unparcelled button resolves its icon again on first use.
 */
package com.daldedor.radioapp.station;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.daldedor.radioapp.R;

@SuppressWarnings("WeakerAccess")
public class Button implements Parcelable, Cloneable {
	public static final String LISTEN = "listen";
	public static final String NEWS = "news";
	public static final String WEATHER = "weather";
	public static final String ON_DEMAND = "ondemand";
	public static final String FAVOURITES = "favourites";
	public static final String SHOP = "shop";
	public static final String SCHEDULE = "schedule";
	public static final String STATIONS = "stations";
	public static final String TRAVEL = "travel";
	public static final String FEATURES = "features";


	public String strId;
	public String strTitle;
	public String strUrl;
	public String strImageUrl;
	public String strIcon;
	public String strRss;
	/**
	 * -1 means not yet resolved; any value from 0 up, including 0, is a cached result that
	 * getIconResource returns as is.
	 */
	private int intIconResource = -1;
	public boolean blnSelected = false;

	@SuppressWarnings("WeakerAccess")
    public Button(String strId, @NonNull Context objContext) {
		this.strId = strId;
		// Ids without a case here, such as FAVOURITES, FEATURES or any unknown string, leave
		// strTitle null, and a null strId makes this String switch throw NullPointerException.
		switch (strId) {
			case LISTEN:
				strTitle = objContext.getString(R.string.button_listen);
				break;
			case NEWS:
				strTitle = objContext.getString(R.string.button_news);
				break;
			case WEATHER:
				strTitle = objContext.getString(R.string.button_weather);
				break;
			case ON_DEMAND:
				strTitle = objContext.getString(R.string.button_listenagain);
				break;
			case SCHEDULE:
				strTitle = objContext.getString(R.string.button_schedule);
				break;
			case SHOP:
				strTitle = objContext.getString(R.string.button_shop);
				break;
			case STATIONS:
				strTitle = objContext.getString(R.string.button_stations);
				break;
			case TRAVEL:
				strTitle = objContext.getString(R.string.button_travel);
				break;
		}
	}

	@SuppressWarnings("WeakerAccess")
    public Button(Feature objFeature, @NonNull Context objContext) {
		this.strTitle = objFeature.strTitle;
		this.strUrl = objFeature.strUrl;
		this.strRss = objFeature.strRss;
		this.strImageUrl = objFeature.strImageUrl;
		this.strIcon = objFeature.strIcon;
		this.intIconResource = objFeature.getIconResource(objContext, true);
	}
	
	/**
	 * The icon cache is not in the parcel, so it keeps its -1 default here.
	 */
	private Button(@NonNull Parcel in) {
		readFromParcel(in);
	}        

	/**
	 * Returns the cached id when already resolved. Otherwise it looks up "button_<strIcon or
	 * strId>_30dp", so strIcon "news" gives button_news_30dp. A button with an id and no matching
	 * drawable gets the default icon; the result is 0 only when both names are null.
	 */
	public int getIconResource(@NonNull Context objContext) {
		//Cache returned response for next time in for speed
		if (intIconResource > -1) {
			return intIconResource;
		}
		// Setting 0 before the lookup means that when both names are null the cache holds 0, and
		// later calls return 0 at once instead of retrying.
		intIconResource = 0;
		if (strIcon != null || strId != null) {
			String strDrawableName = "button_" + (strIcon != null ? strIcon : strId) + "_30dp";
			intIconResource = objContext.getResources().getIdentifier(strDrawableName, "drawable", objContext.getPackageName());
		}
		if (intIconResource == 0 && strId != null) {
			intIconResource = R.drawable.button_other_30dp;
		}

		return intIconResource;
	}
	
	public Drawable getIconDrawable(@NonNull Context objContext) {
		Drawable objReturn = null;
		// A 0 id means no icon, so the method returns null rather than asking for resource 0.
		int intResourceID = getIconResource(objContext);
		if (intResourceID > 0) {
			objReturn = ContextCompat.getDrawable(objContext, intResourceID);
		}
		return objReturn;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match readFromParcel field by field, or values land in the wrong fields
	 * on the other side.
	 */
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		dest.writeString(strId);
		dest.writeString(strTitle);
		dest.writeString(strUrl);
		dest.writeString(strRss);
		dest.writeString(strImageUrl);
		dest.writeString(strIcon);
		// The boolean is stored as 1 or 0 because it is read back with readInt() == 1.
		dest.writeInt(blnSelected ? 1 : 0);
	}

	private void readFromParcel(@NonNull Parcel in) {
		strId				= in.readString();
		strTitle			= in.readString();
		strUrl				= in.readString();
		strRss				= in.readString();
		strImageUrl			= in.readString();
		strIcon			    = in.readString();
		blnSelected 		= in.readInt() == 1;
	}

	public static final Parcelable.Creator<Button> CREATOR = new Parcelable.Creator<Button>() {
		public Button createFromParcel(Parcel in) {
			return new Button(in);
		}

		public Button[] newArray(int size) {
			return new Button[size];
		}
	};

	/**
	 * A shallow copy is enough, since every field is a String or a primitive; the cached icon id
	 * is copied along.
	 */
	public Button clone() throws CloneNotSupportedException {
		return (Button)super.clone();
	}


}
