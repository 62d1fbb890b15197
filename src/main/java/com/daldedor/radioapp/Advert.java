/*
 * Holds one advert's id, name, image URL and link URL, filled from a JSON object, from XML
 * attributes or from a Parcel. Both parsing constructors pass the image URL through
 * HttpFunctions.ensureHttps, but only the XML one reads a name. The no-argument constructor leaves
 * every field null. writeToParcel and readFromParcel must keep the same field order.
 */
package com.daldedor.radioapp;

import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.lib.HttpFunctions;
import com.daldedor.lib.Log;
import com.daldedor.lib.XMLFunctions;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;

class Advert implements Parcelable {

	public String strID;
	public String strName;
	public String strImageURL;
	public String strLinkURL;
	
	Advert ()
	{
		
	}
	
	/**
	 * Fields are assigned in order, so a missing key throws, gets logged, and leaves later fields
	 * null; e.g. a missing "linkUrl" keeps strID set but leaves link and image null.
	 */
	Advert(JSONObject json)
	{
		try {
			strID = json.getString("id");
			strLinkURL = json.getString("linkUrl");
			strImageURL = HttpFunctions.ensureHttps(json.getString("imageUrl"));
		} catch (JSONException e) {
			Log.e(TAG_NAME, "Exception parsing JSON object");
			e.printStackTrace();
		}
	}
	
	Advert(NamedNodeMap nodeMap)
	{
		strID = XMLFunctions.getNamedItemValueFromNodeMap(nodeMap, "id");
		strName = XMLFunctions.getNamedItemValueFromNodeMap(nodeMap, "advertName");
		strLinkURL = XMLFunctions.getNamedItemValueFromNodeMap(nodeMap, "linkUrl");

		strImageURL = XMLFunctions.getNamedItemValueFromNodeMap(nodeMap, "imageUrl");
		strImageURL = HttpFunctions.ensureHttps(strImageURL);
	}

	
	//******************************************************************************************
	// Parcelable implementation
	//******************************************************************************************
	private static final String TAG_NAME = "Advert";
	
	private Advert(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(strID);
        dest.writeString(strName);
        dest.writeString(strLinkURL);
        dest.writeString(strImageURL);
    }

    public static final Parcelable.Creator<Advert> CREATOR = new Parcelable.Creator<Advert>() {
		@Override
		public Advert createFromParcel(Parcel parcel) {
			return new Advert(parcel);
		}

		@Override
		public Advert[] newArray(int intSize) {
			return new Advert[intSize];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

    /**
     * Reads in the order writeToParcel writes (id, name, link, image); changing one order without
     * the other silently swaps fields.
     */
    private void readFromParcel(Parcel in) {
    	strID = in.readString();
    	strName = in.readString();
    	strLinkURL = in.readString();
    	strImageURL = in.readString();
    }

}
