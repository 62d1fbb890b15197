/*
 * Tests whether a location lies inside a polygon given as an ordered list of coordinates, using
 * ray casting with latitude as y and longitude as x.
 */
package com.daldedor.lib;

import android.location.Location;

import java.util.ArrayList;

public class LocationFunctions {

    /**
     * An edge from j to i that straddles the location's latitude flips blInside when it crosses at
     * or east of the location. For corners (0,0),(0,10),(10,10),(10,0) and location (5,5), only
     * edge (0,10)-(10,10) counts, at longitude 10, so the result is true. A null location or empty
     * list gives false.
     */
    public static boolean locationIsInCoordinateArray(Location objLocation, ArrayList<Coordinate> arrCoordinates) {
        int i;
        int j;
        boolean blInside = false;
        int sides = arrCoordinates.size();
        if (objLocation != null) {
            for (i = 0; i < sides; i++) {
                j = i > 0 ? i - 1 : sides - 1;

                // One strict and one non-strict comparison make the two latitudes differ, so the
                // division below never divides by zero.
                if (arrCoordinates.get(i).dblLatitude < objLocation.getLatitude() && arrCoordinates.get(j).dblLatitude >= objLocation.getLatitude() || arrCoordinates.get(j).dblLatitude < objLocation.getLatitude() && arrCoordinates.get(i).dblLatitude >= objLocation.getLatitude()) {
                    if (objLocation.getLongitude() <= ((arrCoordinates.get(j).dblLongitude - arrCoordinates.get(i).dblLongitude) * (objLocation.getLatitude() - arrCoordinates.get(i).dblLatitude)) / (arrCoordinates.get(j).dblLatitude - arrCoordinates.get(i).dblLatitude) + arrCoordinates.get(i).dblLongitude) {
                        blInside = !blInside;
                    }
                }
            }
        }

        return blInside;
    }

}
