/*
 * Holds one transmitter's stream URLs, location names, alternate streams and now-playing data, and
 * passes them between components as a Parcelable. writeToParcel and readFromParcel must handle
 * fields in the same order, since a Parcel carries no field names. clone gives the copy its own
 * location and alternate-stream lists. handleAlt builds one Alt from an XML element and appends
 * it.
 */
package com.daldedor.radioapp.station;

import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.lib.XMLFunctions;
import com.daldedor.radioapp.station.transmitter.Alt;
import com.daldedor.radioapp.station.transmitter.NowPlaying;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Transmitter implements Parcelable, Cloneable{
	public String strName;
	public String strStream;
	public String strStreamLow;
	/**
	 * Initialised here so both lists already exist when the Parcel constructor's readFromParcel
	 * appends to them.
	 */
	public ArrayList<String> arrLocations = new ArrayList<>();
	public ArrayList<Alt> arrAltStreams = new ArrayList<>();
	public String strStreamType;
	public String strStreamTypeLow;
	public NowPlaying objNowPlaying;
	public NowPlayingItem objNowPlayingItem;
	public String strStreamHls;
	public String strStreamRtmp;
	public String strStreamRtsp;
	
	/**
	 * Object.clone copies fields, so strings and both now-playing objects stay shared. Only the
	 * two lists are rebuilt, with each Alt cloned and the location strings added by reference.
	 */
	public Transmitter clone() throws CloneNotSupportedException {
		Transmitter transmitter = (Transmitter) super.clone();
		// Explicitly clone those that need it.
		transmitter.arrAltStreams = new ArrayList<>();
		for(Alt alt : this.arrAltStreams) {
			transmitter.arrAltStreams.add(alt.clone());
		}
		transmitter.arrLocations = new ArrayList<>();
		transmitter.arrLocations.addAll(this.arrLocations);
		return transmitter;
	}
	
	public static final Parcelable.Creator<Transmitter> CREATOR = new Parcelable.Creator<Transmitter>() {
		@Override
		public Transmitter createFromParcel(Parcel parcel) {
			return new Transmitter(parcel);
		}
		
		@Override
		public Transmitter[] newArray(int size) {
			return new Transmitter[size];
		}
	};
	
	public Transmitter() {
		
	}
	
	public Transmitter(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(this.strName);
		parcel.writeString(this.strStream);
		parcel.writeString(this.strStreamLow);
		// Each write here must match readFromParcel step for step; adding a field to only one side
		// shifts every later read.
		parcel.writeParcelable(this.objNowPlaying, flags);
		parcel.writeString(this.strStreamHls);
		parcel.writeString(this.strStreamRtmp);
		parcel.writeString(this.strStreamRtsp);
		parcel.writeString(this.strStreamType);
		parcel.writeString(this.strStreamTypeLow);
		
		// A list goes out as a count followed by that many entries, both taken from one snapshot
		// so they agree.
		ArrayList<String> copy = new ArrayList<>(this.arrLocations);
		parcel.writeInt(copy.size());
		for(String location : copy) {
			parcel.writeString(location);
		}
		
		parcel.writeInt(this.arrAltStreams.size());
		for(Alt alt : this.arrAltStreams) {
			parcel.writeParcelable(alt, flags);
		}
		
		parcel.writeParcelable(this.objNowPlayingItem, flags);
	}
	
	private void readFromParcel(Parcel in) {
		this.strName = in.readString();
		this.strStream = in.readString();
		this.strStreamLow = in.readString();
		this.objNowPlaying = in.readParcelable(NowPlaying.class.getClassLoader());
		this.strStreamHls = in.readString();
		this.strStreamRtmp = in.readString();
		this.strStreamRtsp = in.readString();
		this.strStreamType = in.readString();
		this.strStreamTypeLow = in.readString();
		// Each count bounds its loop, and entries are appended, so the lists hold exactly the
		// parceled items only because they start empty.
		int size = in.readInt();
		for(int i = 0; i < size; i++) {
			this.arrLocations.add(in.readString());
		}
		size = in.readInt();
		for(int i = 0; i < size; i++) {
			this.arrAltStreams.add(in.readParcelable(Alt.class.getClassLoader()));
		}
		this.objNowPlayingItem = in.readParcelable(NowPlayingItem.class.getClassLoader());
	}
	
	/**
	 * RTSP wins over HLS, which wins over RTMP. Only null falls through, so an empty string is
	 * returned as is, and all three null gives null. For example, RTSP null with HLS set returns
	 * the HLS URL.
	 */
	public String getVideoStream() {
		String strVideoStream = this.strStreamRtsp;
		if(strVideoStream == null) {
			strVideoStream = this.strStreamHls;
			if(strVideoStream == null) {
				strVideoStream = this.strStreamRtmp;
			}
		}
		return strVideoStream;
	}
	
	public void handleAlt(Node objNodeAlt)
	{
		Node objNodeInfo;
		String strKey;
		String strValue;
		NodeList arrInfoNodes = objNodeAlt.getChildNodes();
		Alt objAlt = new Alt();
		// A missing type attribute leaves the type Alt starts with.
		String strType = XMLFunctions.getAttributeValue(objNodeAlt, "type");
		if(strType != null) {
			objAlt.strType = strType;
		}
		
		for(int i = 0; i < arrInfoNodes.getLength(); i++)
		{
			objNodeInfo = arrInfoNodes.item(i);
			
			if(objNodeInfo.getNodeName() == null)
				continue;
			
			strKey = objNodeInfo.getNodeName();
			
			// Only the first child's value is used; an element child has a null value under DOM
			// rules.
			Node objChild = objNodeInfo.getFirstChild();
			strValue = objChild != null ? objChild.getNodeValue() : null;
			
			// no text content gives a null value
			if(strValue == null)
				strValue = "";
			
			strValue = strValue.trim();
			
			// Names are compared ignoring case. geo hands the whole element to Alt, and stream and
			// streamLow take the trimmed text. Any other name, such as a whitespace text node, is
			// skipped, and a repeated tag overwrites the earlier value.
			if(strKey.equalsIgnoreCase("geo"))
				objAlt.handleGeo(objNodeInfo);
			else if(strKey.equalsIgnoreCase("stream"))
				objAlt.strStream = strValue;
			else if(strKey.equalsIgnoreCase("streamLow"))
				objAlt.strStreamLow = strValue;
		}
		// The Alt is appended even when no stream child was found.
		this.arrAltStreams.add(objAlt);
	}
}
