/*
 * Holds the values of one RSS item or Atom entry. Feed fills the public fields while parsing or
 * when reloading cached rows, and the Parcelable methods copy them across components.
 * writeToParcel and readFromParcel must keep the same field order. objFeed and
 * blnGroupedListenAgainRssFeed are not parcelled, so an unparcelled item has a null feed and a
 * false flag.
 */
package com.daldedor.radioapp.rss;

import android.os.Parcel;
import android.os.Parcelable;

public class Item implements Parcelable
{
	// Properties:
	public String strTitle;
	public String strAuthor;
	public String strLink;
	public String strGUID;
	public String strPubDate;
	public String strCategory;
	public String strDescription;
	/**
	 * Raw duration text, kept apart from intDuration, which is whole seconds from a media content
	 * attribute.
	 */
	public String strDuration;
	public int intSize;
	public String strThumbnail;
    public String strSourceUrl;
    public String strSourceName;
    public String strAudioType;

    public Feed objFeed;
	/**
	 * -1 means no known duration; grouping listen-again shows also resets it and intSize to -1.
	 */
	public long intDuration = -1;
    public boolean blnGroupedListenAgainRssFeed = false;

	/**
	 * Used when rebuilding items from database rows, so objFeed stays null.
	 */
	public Item() { }
	public Item(Feed objFeed) {
		// Store reference to parent feed:
		this.objFeed = objFeed;
	}

	public Item(Parcel in)
	{
		readFromParcel(in);
	}

	// region /// REQUIRED FUNCTIONS FOR ALL PARCELABLES:
	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(strTitle);
		dest.writeString(strAuthor);
		dest.writeString(strLink);
		dest.writeString(strGUID);
		dest.writeString(strPubDate);
		dest.writeString(strCategory);
		dest.writeString(strDescription);
		dest.writeString(strDuration);
		dest.writeInt(intSize);
		dest.writeString(strThumbnail);
		dest.writeString(strSourceUrl);
		dest.writeString(strSourceName);
		dest.writeString(strAudioType);
		dest.writeLong(intDuration);
	}
	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>()
	{
		public Item createFromParcel(Parcel in)
		{
			return new Item(in);
		}

		public Item[] newArray(int size)
		{
			return new Item[size];
		}
	};
	public void readFromParcel(Parcel in)
	{
		strTitle = in.readString();
		strAuthor = in.readString();
		strLink = in.readString();
		strGUID = in.readString();
		strPubDate = in.readString();
		strCategory = in.readString();
		strDescription = in.readString();
		strDuration = in.readString();
		intSize = in.readInt();
		strThumbnail = in.readString();
		strSourceUrl = in.readString();
		strSourceName = in.readString();
		strAudioType = in.readString();
		intDuration = in.readLong();
	}
	// endregion

}
