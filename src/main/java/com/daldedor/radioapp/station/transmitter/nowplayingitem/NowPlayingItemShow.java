package com.daldedor.radioapp.station.transmitter.nowplayingitem;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * Show currently on air, with a title and a numeric id only.
 */
public class NowPlayingItemShow implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<NowPlayingItemShow> CREATOR = new Parcelable.Creator<NowPlayingItemShow>()
    {
        @Override
        public NowPlayingItemShow createFromParcel(Parcel source) {
            return new NowPlayingItemShow(source);
        }
        @Override
        public NowPlayingItemShow[] newArray(int size) {
            return new NowPlayingItemShow[size];
        }
    };

    public String strTitle         = "";
    public int    intID            = 0;

    public NowPlayingItemShow() {
    }

    private NowPlayingItemShow(Parcel objIn) {
        readFromParcel(objIn);
    }

    public NowPlayingItemShow(JSONObject objJSON) {

        // A null JSON object leaves the title empty and the id at 0.
        if (objJSON == null)
            return;

        this.strTitle         = objJSON.optString("title");
        // optInt returns 0 when "id" is absent or not numeric, so 0 cannot be told apart from a
        // missing id.
        this.intID            = objJSON.optInt("id");

    }

    /**
     * Custom serialization writing the fields in a fixed order.
     * @param objOut output stream
     * @throws IOException if there is a write error
     */
    private void writeObject(ObjectOutputStream objOut)
            throws IOException {
        // Order must match readObject: title, then id.
        objOut.writeObject(strTitle);
        objOut.writeInt(intID);
    }

    /**
     * Custom deserialization reading the fields in the order written by writeObject.
     * @param objIn input stream
     * @throws IOException if there is a read error
     * @throws ClassNotFoundException if there is a read error
     */
    private void readObject(ObjectInputStream objIn)
            throws IOException, ClassNotFoundException {
        this.strTitle         = (String) objIn.readObject();
        this.intID            = objIn.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel objOut, int intFlags) {
        // Order must match readFromParcel: title, then id.
        objOut.writeString(strTitle);
        objOut.writeInt(intID);
    }

    private void readFromParcel(Parcel objIn) {
        strTitle         = objIn.readString();
        intID            = objIn.readInt();
    }
}
