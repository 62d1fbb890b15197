/*
 * Requests one location fix and passes it to a caller-supplied callback. The network provider with
 * coarse-location permission is tried first, and otherwise the GPS provider with fine-location
 * permission. If neither pair holds, no request is made and the callback is never invoked. Each
 * branch registers an anonymous listener that forwards only the first location it receives. Any
 * exception during setup is logged and swallowed, so callers get no signal of failure.
 */
package com.daldedor.lib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class SingleShotLocationProvider {

    // public interface
    public interface LocationCallback {
        void onNewLocationAvailable(Location location);
    }

    // calls back to calling thread, note this is for low grain: if you want higher precision, swap the
    // contents of the else and if. Also be sure to check gps permission/settings are allowed.
    @SuppressLint("MissingPermission")
    public static void requestSingleUpdate(final Context context, final LocationCallback callback) {

        try {

            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Both permissions are checked for this app's own package through the package manager
            // before a provider is chosen.
            boolean isCoarseLocationRequestGranted = PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName());
            boolean isFineLocationRequestGranted = PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName());

            // check if the network provider is enabled
            if (isNetworkEnabled && isCoarseLocationRequestGranted) {

                //network provider is enabled
                Criteria criteria = new Criteria();
                // With Criteria the location manager picks the provider that matches the accuracy;
                // the request is not pinned to the network provider tested above.
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);

                locationManager.requestSingleUpdate(criteria, new LocationListener() {

                    // flag set to true when location is sent
                    boolean blnHandled = false;

                    @Override
                    public void onLocationChanged(Location location) {

                        // The flag limits the callback to a single call even if the listener
                        // receives more than one location.
                        if (!blnHandled) {
                            blnHandled = true;
                            callback.onNewLocationAvailable(location);
                        }

                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                }, null);

            } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && isFineLocationRequestGranted) {

                //GPS provider is enabled
                Criteria criteria = new Criteria();
                // Fine accuracy matches the GPS and fine-permission test in this branch; the
                // manager still chooses the provider from these criteria.
                criteria.setAccuracy(Criteria.ACCURACY_FINE);

                locationManager.requestSingleUpdate(criteria, new LocationListener() {

                    // flag set to true when location is sent
                    boolean blnHandled = false;

                    @Override
                    public void onLocationChanged(Location location) {

                        // Same one-shot guard as the network branch: only the first delivered
                        // location reaches the callback.
                        if (!blnHandled) {
                            blnHandled = true;
                            callback.onNewLocationAvailable(location);
                        }

                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }


                }, null);
            }
        } //try
        catch (Exception e)
        {
            // Any exception thrown while checking providers, permissions or making the request
            // ends here, and nothing is passed to the callback.
            Log.e("SingleShotLocationProvider", "Exception thrown in requestSingleUpdate");
            e.printStackTrace();
        }
    }
}
