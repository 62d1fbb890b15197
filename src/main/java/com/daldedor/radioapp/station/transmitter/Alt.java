/*
 * Holds a pair of stream strings, a type string and a list of coordinates that outline an area,
 * and decides from a device location whether this entry applies. The coordinate list is filled by
 * handleGeo from the lat/long children of an XML node, in document order. useForLocation hands
 * that list to LocationFunctions and keeps the result for "geoIn" or inverts it for "geoOut".
 * Instances are sent through Parcels and copied by clone, which duplicates the coordinates.
 */
package com.daldedor.radioapp.station.transmitter;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.lib.Coordinate;
import com.daldedor.lib.LocationFunctions;
import com.daldedor.lib.Log;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Alt implements Parcelable, Cloneable {
    public final static String TYPE_GEO_IN = "geoIn";
    public final static String TYPE_GEO_OUT = "geoOut";

    public final static Parcelable.Creator<Alt> CREATOR = new Creator<Alt>() {
        public Alt createFromParcel(Parcel source) {
            return new Alt(source);
        }

        public Alt[] newArray(int size) {
            return new Alt[size];
        }
    };

    public String strStream;
    public String strStreamLow;
    public String strType;
    /**
     * Filled only by handleGeo; its order is the order the points are given to the area test.
     */
    public ArrayList<Coordinate> arrCoordinates = new ArrayList<Coordinate>();

    public Alt() {

    }
    private Alt(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel exactly: type, coordinate count, each
        // coordinate, then both streams.
        dest.writeString(strType);

        dest.writeInt(arrCoordinates.size());
        for (Coordinate objCoordinate : arrCoordinates) {
            dest.writeParcelable(objCoordinate, flags);
        }

        dest.writeString(strStream);
        dest.writeString(strStreamLow);
    }

    private void readFromParcel(Parcel src) {
        strType = src.readString();

        // The count written before the coordinates tells how many parcelables follow.
        int intCount = src.readInt();
        for (int i = 0; i < intCount; i++) {
            arrCoordinates.add(src.readParcelable(Coordinate.class.getClassLoader()));
        }

        strStream = src.readString();
        strStreamLow = src.readString();
    }

    /**
     * A lat child starts a new coordinate and the next long child completes it; the pair is added
     * only if neither value is NaN. For example, lat 51.5 then long -0.1 adds one point. Children
     * with other names, including text nodes, are skipped. An empty lat or long becomes "", which
     * Double.parseDouble rejects with a NumberFormatException that reaches the caller.
     */
    public void handleGeo(Node objNode) {
        NodeList objChildren = objNode.getChildNodes();
        String strValue;
        Coordinate objCoordinate = new Coordinate();
        Node objChildNode;
        Node objTextNode;
        String strNodeName;

        for (int i = 0; i < objChildren.getLength(); i++) {
            objChildNode = objChildren.item(i);
            strValue = null;
            strNodeName = objChildNode.getNodeName();

            if (strNodeName != null) {
                objTextNode = objChildNode.getFirstChild();
                if (objTextNode != null) {
                    strValue = objTextNode.getNodeValue();
                }

                if (strValue == null) {
                    strValue = "";
                } else {
                    strValue = strValue.trim();
                }

                if (strNodeName.equalsIgnoreCase("lat")) {
                    objCoordinate = new Coordinate();
                    objCoordinate.dblLatitude = Double.parseDouble(strValue);

                } else if (strNodeName.equalsIgnoreCase("long")) {
                    objCoordinate.dblLongitude = Double.parseDouble(strValue);
                    if (!Double.isNaN(objCoordinate.dblLatitude) && !Double.isNaN(objCoordinate.dblLongitude)) {
                        arrCoordinates.add(objCoordinate);
                    }

                    // Starting a fresh coordinate means a later long with no lat before it cannot
                    // change the point just added.
                    objCoordinate = new Coordinate();
                }

            }
        }
    }

    /**
     * A null strType throws here. Any type other than geoIn or geoOut, compared ignoring case,
     * makes the entry unusable everywhere. Each log line shows the value being returned.
     */
    public boolean useForLocation(Location objLocation) {
        boolean blnWithinGeo;

        blnWithinGeo = LocationFunctions.locationIsInCoordinateArray(objLocation, arrCoordinates);

        if (strType.equalsIgnoreCase(TYPE_GEO_IN)) {
            Log.d("ALT 1", (!blnWithinGeo ? "FALSE" : "TRUE"));
            return blnWithinGeo;
        } else if (strType.equalsIgnoreCase(TYPE_GEO_OUT)) {
            Log.d("ALT 2", (blnWithinGeo ? "FALSE" : "TRUE"));
            return !blnWithinGeo;
        } else {
            Log.d("ALT 3", "FALSE");
            return false;
        }
    }

    /**
     * super.clone copies the fields shallowly; the strings are immutable, but the list is rebuilt
     * from cloned coordinates, so changing a point on the copy leaves the original unchanged.
     */
    public Alt clone() throws CloneNotSupportedException {
        Alt objClone;

        objClone = (Alt)super.clone();

        objClone.arrCoordinates = new ArrayList<Coordinate>();
        for (Coordinate objCoordinate : arrCoordinates) {
            objClone.arrCoordinates.add(objCoordinate.clone());
        }

        return objClone;
    }
}
