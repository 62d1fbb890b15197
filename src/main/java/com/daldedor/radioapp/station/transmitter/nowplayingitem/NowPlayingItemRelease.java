/*
 * Holds one release (title, identifiers, release date and ASIN) together with its artist, parsed
 * from a socket-server now-playing JSON object. The nested NowPlayingItemArtist is written and
 * read as a nested Parcelable or serialized object in the same position as the other fields. Both
 * the Parcel path and the Java-serialization path therefore depend on matching write and read
 * order.
 */
package com.daldedor.radioapp.station.transmitter.nowplayingitem;

import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.radioapp.station.transmitter.NowPlaying;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class NowPlayingItemRelease implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<NowPlayingItemRelease> CREATOR = new Parcelable.Creator<NowPlayingItemRelease>()
    {
        @Override
        public NowPlayingItemRelease createFromParcel(Parcel source) {
            return new NowPlayingItemRelease(source);
        }
        @Override
        public NowPlayingItemRelease[] newArray(int size) {
            return new NowPlayingItemRelease[size];
        }
    };

    /**
     * Unlike the other fields, dtDate has no default, so it is null until a date parses.
     */
    public NowPlayingItemArtist objArtist      = new NowPlayingItemArtist();
    public String                        strTitle       = "";
    public int                           intID          = 0;
    public String                        strMusicBrainzID = "";
    public String                        strITunesID    = "";
    public Date                          dtDate;
    public String                        strASIN        = "";

    NowPlayingItemRelease() {
    }

    private NowPlayingItemRelease(Parcel objIn) {
        readFromParcel(objIn);
    }

    /**
     * The nested artist is always parsed as a socket-server artist, so its artwork URL stays ""
     * for releases. A missing "artist" object gives an artist with default values, not null.
     */
    NowPlayingItemRelease(JSONObject objJSON) {

        if (objJSON == null)
            return;

        this.objArtist      = new NowPlayingItemArtist(objJSON.optJSONObject("artist"), NowPlaying.TYPE_SOCKETSERVER);
        this.strTitle       = objJSON.optString("title");
        this.intID          = objJSON.optInt("id");
        this.strMusicBrainzID = objJSON.optString("musicbrainzID");
        this.strITunesID    = objJSON.optString("iTunesID");
        // objDF comes from NowPlayingItem. When the "date" string fails to parse, the exception is
        // swallowed and dtDate stays null. The ASIN after it is still read.
        try {
            this.dtDate         = NowPlayingItem.objDF.parse(objJSON.optString("date"));
        }
        catch(ParseException e) {
        }
        this.strASIN        = objJSON.optString("asin");

    }

    /**
     * Custom serialization writing the fields in a fixed order.
     * @param objOut output stream
     * @throws IOException if there is a write error
     */
    private void writeObject(ObjectOutputStream objOut)
            throws IOException {
        // objArtist is written as a nested object, so NowPlayingItemArtist's own writeObject runs
        // inside this stream. A null dtDate is written as null and read back as null.
        objOut.writeObject(objArtist);
        objOut.writeObject(strTitle);
        objOut.writeInt(intID);
        objOut.writeObject(strMusicBrainzID);
        objOut.writeObject(strITunesID);
        objOut.writeObject(dtDate);
        objOut.writeObject(strASIN);
    }

    /**
     * Custom deserialization reading the fields in the order written by writeObject.
     * @param objIn input stream
     * @throws IOException if there is a read error
     * @throws ClassNotFoundException if there is a read error
     */
    private void readObject(ObjectInputStream objIn)
            throws IOException, ClassNotFoundException {
        this.objArtist        = (NowPlayingItemArtist) objIn.readObject();
        this.strTitle         = (String) objIn.readObject();
        this.intID            = objIn.readInt();
        this.strMusicBrainzID = (String) objIn.readObject();
        this.strITunesID      = (String) objIn.readObject();
        this.dtDate           = (Date) objIn.readObject();
        this.strASIN          = (String) objIn.readObject();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel objOut, int intFlags) {
        // writeParcelable records the artist's class so readFromParcel can locate its CREATOR
        // through the artist class loader. The Date is not Parcelable and goes through
        // writeSerializable.
        objOut.writeParcelable(objArtist, intFlags);
        objOut.writeString(strTitle);
        objOut.writeInt(intID);
        objOut.writeString(strMusicBrainzID);
        objOut.writeString(strITunesID);
        objOut.writeSerializable(dtDate);
        objOut.writeString(strASIN);
    }

    private void readFromParcel(Parcel objIn) {
        // Reads must follow the writeToParcel order exactly, or every later field is taken from
        // the wrong position.
        objArtist        = objIn.readParcelable(NowPlayingItemArtist.class.getClassLoader());
        strTitle         = objIn.readString();
        intID            = objIn.readInt();
        strMusicBrainzID = objIn.readString();
        strITunesID      = objIn.readString();
        dtDate           = (Date) objIn.readSerializable();
        strASIN          = objIn.readString();
    }

}
