/*
 * Holds one artist's name and identifiers from a now-playing JSON object, filling different fields
 * depending on which feed type produced it. An instance can be built empty, from JSON or from a
 * Parcel. It travels either through Android Parcels or through Java serialization, and both paths
 * write and read the same five fields in one fixed order, so each read method must stay in step
 * with its write method.
 */
package com.daldedor.radioapp.station.transmitter.nowplayingitem;

import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.radioapp.station.transmitter.NowPlaying;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public class NowPlayingItemArtist implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<NowPlayingItemArtist> CREATOR = new Parcelable.Creator<NowPlayingItemArtist>()
    {
        @Override
        public NowPlayingItemArtist createFromParcel(Parcel source) {
            return new NowPlayingItemArtist(source);
        }
        @Override
        public NowPlayingItemArtist[] newArray(int size) {
            return new NowPlayingItemArtist[size];
        }
    };

    /**
     * Every field starts at "" or 0, so a null JSON object or an unmatched feed type leaves an
     * artist with empty values rather than nulls.
     */
    public String strName         = "";
    public int    intID           = 0;
    public String strMusicBrainzID = "";
    public String strITunesID     = "";
    public String strArtworkUrl   = "";

    NowPlayingItemArtist() {
    }

    private NowPlayingItemArtist(Parcel objIn) {
        readFromParcel(objIn);
    }


    /**
     * strType is compared with equals, so it must be non-null. A socket-server payload fills the
     * id, MusicBrainz and iTunes identifiers; an audio-match payload fills only the artwork; any
     * other type sets just the name. optString and optInt give "" and 0 for absent keys, so
     * {"name":"X"} with the socket-server type yields id 0.
     */
    NowPlayingItemArtist(JSONObject objJSON, String strType) {

        if (objJSON == null)
            return;

        this.strName          = objJSON.optString("name");

        if(strType.equals(NowPlaying.TYPE_SOCKETSERVER)) {
            this.intID              = objJSON.optInt("id");
            this.strMusicBrainzID   = objJSON.optString("musicbrainzID");
            this.strITunesID        = objJSON.optString("iTunesID");
        }
        else if(strType.equals(NowPlaying.TYPE_UCB_AUDIOMATCH)) {
            this.strArtworkUrl      = objJSON.optString("artwork");
        }

    }

    /**
     * Custom serialization writing the fields in a fixed order.
     * @param objOut output stream
     * @throws IOException if there is a write error
     */
    private void writeObject(ObjectOutputStream objOut)
            throws IOException {
        // The fields are written in the order readObject reads them. Adding, removing or
        // reordering one makes streams already written no longer line up, while serialVersionUID
        // stays 1L.
        objOut.writeObject(strName);
        objOut.writeInt(intID);
        objOut.writeObject(strMusicBrainzID);
        objOut.writeObject(strITunesID);
        objOut.writeObject(strArtworkUrl);
    }

    /**
     * Custom deserialization reading the fields in the order written by writeObject.
     * @param objIn input stream
     * @throws IOException if there is a read error
     * @throws ClassNotFoundException if there is a read error
     */
    private void readObject(ObjectInputStream objIn)
            throws IOException, ClassNotFoundException {
        this.strName            = (String) objIn.readObject();
        this.intID              = objIn.readInt();
        this.strMusicBrainzID   = (String) objIn.readObject();
        this.strITunesID        = (String) objIn.readObject();
        this.strArtworkUrl      = (String) objIn.readObject();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel objOut, int intFlags) {
        // This order must match readFromParcel exactly, since a Parcel carries no field names.
        objOut.writeString(strName);
        objOut.writeInt(intID);
        objOut.writeString(strMusicBrainzID);
        objOut.writeString(strITunesID);
        objOut.writeString(strArtworkUrl);
    }

    private void readFromParcel(Parcel objIn) {
        strName            = objIn.readString();
        intID              = objIn.readInt();
        strMusicBrainzID   = objIn.readString();
        strITunesID        = objIn.readString();
        strArtworkUrl      = objIn.readString();
    }

}
