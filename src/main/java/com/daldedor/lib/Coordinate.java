/*
 * Holds a latitude/longitude pair that can be passed between Android components as a Parcelable
 * and copied with clone. writeToParcel and readFromParcel use the same field order, latitude then
 * longitude, so the two must change together.
 */
package com.daldedor.lib;

import android.os.Parcel;
import android.os.Parcelable;

public class Coordinate implements Parcelable, Cloneable {

    public double dblLatitude;
    public double dblLongitude;

    /**
     * Both fields start as NaN, marking a coordinate with no position set.
     */
    public Coordinate() {
        this.dblLatitude = Double.NaN;
        this.dblLongitude = Double.NaN;
    }

    public Coordinate(double lat, double lon) {
        dblLatitude = lat;
        dblLongitude = lon;
    }


    public static final Parcelable.Creator<Coordinate> CREATOR = new Parcelable.Creator<Coordinate>() {
        public Coordinate createFromParcel(Parcel objParcelIn) {
            return new Coordinate(objParcelIn);
        }

        public Coordinate[] newArray(int size) {
            return new Coordinate[size];
        }
    };

    /**
     * Used by CREATOR to rebuild an instance from a parcel written by writeToParcel.
     */
    public Coordinate(Parcel objParcelIn) {
        readFromParcel(objParcelIn);
    }


    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel objParcelOut, int iFlags) {
        objParcelOut.writeDouble(this.dblLatitude);
        objParcelOut.writeDouble(this.dblLongitude);
    }

    private void readFromParcel(Parcel objParcelIn) {
        this.dblLatitude = objParcelIn.readDouble();
        this.dblLongitude = objParcelIn.readDouble();
    }

    /**
     * A shallow copy is enough because the only fields are primitive doubles.
     */
    public Coordinate clone() throws CloneNotSupportedException {
        return (Coordinate) super.clone();
    }

}
