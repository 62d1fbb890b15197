/*
 * Holds the settings for one now-playing feed. strType selects the source type from the constants,
 * and the other fields hold a host, port, socket feed name, URL, update value and suffix. The
 * settings are moved between components as a Parcel, and two settings objects are compared by
 * value with equals and hashCode.
 */
package com.daldedor.radioapp.station.transmitter;

import android.os.Parcel;
import android.os.Parcelable;

public class NowPlaying implements Parcelable {
    public static final String TYPE_MANX_XML = "manx_xml";
    public static final String TYPE_RHEMA_XML = "rhema_xml";
    public static final String TYPE_SOCKETSERVER = "socketserver";
    public static final String TYPE_UCB_AUDIOMATCH = "ubc_audiomatch";
    public static final String TYPE_UNIQUE = "unique";

    public static final Parcelable.Creator<NowPlaying> CREATOR = new Parcelable.Creator<NowPlaying>() {
        public NowPlaying createFromParcel(Parcel source) {
            return new NowPlaying(source);
        }

        public NowPlaying[] newArray(int size) {
            return new NowPlaying[size];
        }
    };

    public String strType;
    public String strHost;
    public int intPort;
    public String strSocketServerFeedName;
    public String strURL;
    /**
     * Defaults to 30 when nothing sets it; the value travels through the Parcel but is not part of
     * equals or hashCode.
     */
    public int intUpdate = 30;
    public String strSuffix;


    public NowPlaying() {

    }

    private NowPlaying(Parcel in) {
        readFromParcel(in);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match readFromParcel one for one, or the values land in the
        // wrong fields.
        dest.writeString(strType);
        dest.writeString(strHost);
        dest.writeInt(intPort);
        dest.writeString(strSocketServerFeedName);
        dest.writeString(strURL);
        dest.writeInt(intUpdate);
        dest.writeString(strSuffix);
    }

    private void readFromParcel(Parcel in) {
        strType = in.readString();
        strHost = in.readString();
        intPort = in.readInt();
        strSocketServerFeedName = in.readString();
        strURL = in.readString();
        intUpdate = in.readInt();
        strSuffix = in.readString();
    }

    /**
     * Compares the type, host, port, feed name, URL and suffix, treating two nulls as equal.
     * intUpdate is not compared, so two feeds that differ only in their update value are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NowPlaying that = (NowPlaying) o;

        if (intPort != that.intPort) return false;
        if (strType != null ? !strType.equals(that.strType) : that.strType != null) return false;
        if (strHost != null ? !strHost.equals(that.strHost) : that.strHost != null) return false;
        if (strSocketServerFeedName != null ? !strSocketServerFeedName.equals(that.strSocketServerFeedName) : that.strSocketServerFeedName != null)
            return false;
        if (strURL != null ? !strURL.equals(that.strURL) : that.strURL != null) return false;
        return strSuffix != null ? strSuffix.equals(that.strSuffix) : that.strSuffix == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal objects always get equal hashes.
        int result = strType != null ? strType.hashCode() : 0;
        result = 31 * result + (strHost != null ? strHost.hashCode() : 0);
        result = 31 * result + (intPort ^ (intPort >>> 32));
        result = 31 * result + (strSocketServerFeedName != null ? strSocketServerFeedName.hashCode() : 0);
        result = 31 * result + (strURL != null ? strURL.hashCode() : 0);
        result = 31 * result + (strSuffix != null ? strSuffix.hashCode() : 0);
        return result;
    }
}
