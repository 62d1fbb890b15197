/*
 * Holds one track with its artist, release, title, identifiers, start time, duration and artwork
 * URL, parsed from either a socket-server or an audio-match now-playing JSON object. The
 * constructor picks which fields to fill by feed type and hands the nested artist and release to
 * their own constructors. For audio-match tracks, it borrows the artist's artwork when the track
 * has none. Like the artist and release classes, it moves through Parcels and Java serialization
 * with nested objects written in place, so each read method must mirror its write method's order.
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

public class NowPlayingItemTrack implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<NowPlayingItemTrack> CREATOR = new Parcelable.Creator<NowPlayingItemTrack>()
    {
        @Override
        public NowPlayingItemTrack createFromParcel(Parcel source) {
            return new NowPlayingItemTrack(source);
        }
        @Override
        public NowPlayingItemTrack[] newArray(int size) {
            return new NowPlayingItemTrack[size];
        }
    };


    /**
     * The nested artist and release start as empty instances rather than null, so a track without
     * that data still exposes empty fields. dtStartTime has no default and stays null until a
     * start time parses.
     */
    public NowPlayingItemArtist  objArtist       = new NowPlayingItemArtist();
    public NowPlayingItemRelease objRelease      = new NowPlayingItemRelease();
    public String                strTitle        = "";
    public int                   intID           = 0;
    public String                strMusicBrainzID = "";
    public String                strITunesID     = "";
    public Date                  dtStartTime;
    public int                   intDuration     = 0;
    public String                strArtworkUrl   = "";

    public NowPlayingItemTrack() {
    }

    private NowPlayingItemTrack(Parcel objIn) {
        readFromParcel(objIn);
    }

    /**
     * strType must be non-null since it is compared with equals. A null JSON object or an
     * unmatched type leaves every field at its default.
     */
    public NowPlayingItemTrack(JSONObject objJSON, String strType) {

        if (objJSON == null)
            return;

        // Socket-server payloads supply release, MusicBrainz, iTunes and start-time data but no
        // duration or artwork, so intDuration stays 0 and strArtworkUrl stays "".
        if(strType.equals(NowPlaying.TYPE_SOCKETSERVER)) {
            this.objArtist = new NowPlayingItemArtist(objJSON.optJSONObject("artist"), strType);
            this.objRelease       = new NowPlayingItemRelease(objJSON.optJSONObject("release"));
            this.intID            = objJSON.optInt("id");
            this.strTitle         = objJSON.optString("title");
            this.strMusicBrainzID = objJSON.optString("musicbrainzID");
            this.strITunesID      = objJSON.optString("iTunesID");
            // A start time that fails to parse is ignored and leaves dtStartTime null rather than
            // aborting the constructor.
            try {
                this.dtStartTime      = NowPlayingItem.objDF.parse(objJSON.optString("startTime"));
            }
            catch(ParseException e) {
            }
        }
        else if(strType.equals(NowPlaying.TYPE_UCB_AUDIOMATCH)) {

            // Audio-match payloads carry no release, so objRelease keeps its empty default, and no
            // MusicBrainz or iTunes identifiers or start time are read. The artist built here
            // already picks up the artist object's own "artwork" field.
            this.objArtist  = new NowPlayingItemArtist(objJSON.optJSONObject("artist"), strType);

            this.intID          = objJSON.optInt("id");
            this.strTitle       = objJSON.optString("title");
            this.intDuration    = objJSON.optInt("duration");
            this.strArtworkUrl  = objJSON.optString("artwork");

            // Fall back to the artist's artwork when the track has none.
            if ((this.strArtworkUrl == null) || (this.strArtworkUrl.isEmpty())) {
                // For example, an absent track "artwork" gives "" from optString. With an artist
                // object {"artwork":"a.jpg"}, the track's URL becomes "a.jpg"; with no artist
                // object, it stays "".
                JSONObject objArtistJSON = objJSON.optJSONObject("artist");
                if (objArtistJSON != null) {
                    this.strArtworkUrl = objArtistJSON.optString("artwork");
                }
            }
        }

    }



    /**
     * Custom serialization writing the fields in a fixed order.
     * @param objOut output stream
     * @throws IOException if there is a write error
     */
    private void writeObject(ObjectOutputStream objOut)
            throws IOException {
        // The artist and release are written as nested objects whose own writeObject methods run
        // here. Reordering any write breaks readObject and misaligns data already stored.
        objOut.writeObject(objArtist);
        objOut.writeObject(objRelease);
        objOut.writeObject(strTitle);
        objOut.writeInt(intID);
        objOut.writeObject(strMusicBrainzID);
        objOut.writeObject(strITunesID);
        objOut.writeObject(dtStartTime);
        objOut.writeInt(intDuration);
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
        this.objArtist        = (NowPlayingItemArtist) objIn.readObject();
        this.objRelease       = (NowPlayingItemRelease) objIn.readObject();
        this.strTitle         = (String) objIn.readObject();
        this.intID            = objIn.readInt();
        this.strMusicBrainzID = (String) objIn.readObject();
        this.strITunesID      = (String) objIn.readObject();
        this.dtStartTime      = (Date) objIn.readObject();
        this.intDuration      = objIn.readInt();
        this.strArtworkUrl    = (String) objIn.readObject();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel objOut, int intFlags) {
        // This order must match readFromParcel. Both nested items go through writeParcelable and
        // are read back with their own class loaders, while the Date goes through
        // writeSerializable and may be null.
        objOut.writeParcelable(objArtist, intFlags);
        objOut.writeParcelable(objRelease, intFlags);
        objOut.writeString(strTitle);
        objOut.writeInt(intID);
        objOut.writeString(strMusicBrainzID);
        objOut.writeString(strITunesID);
        objOut.writeSerializable(dtStartTime);
        objOut.writeInt(intDuration);
        objOut.writeString(strArtworkUrl);
    }

    private void readFromParcel(Parcel objIn) {
        objArtist        = objIn.readParcelable(NowPlayingItemArtist.class.getClassLoader());
        objRelease       = objIn.readParcelable(NowPlayingItemRelease.class.getClassLoader());
        strTitle         = objIn.readString();
        intID            = objIn.readInt();
        strMusicBrainzID = objIn.readString();
        strITunesID      = objIn.readString();
        dtStartTime      = (Date) objIn.readSerializable();
        intDuration      = objIn.readInt();
        strArtworkUrl    = objIn.readString();
    }
}
