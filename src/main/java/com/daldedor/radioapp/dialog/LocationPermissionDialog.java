/*
 * Explains why location is wanted in a one-button dialog, and pressing that button asks the system
 * for fine location permission through the hosting activity.
 */
package com.daldedor.radioapp.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * A simple dialog that explains why the app requires access to the phone's location
  */

public class LocationPermissionDialog extends DialogFragment {


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // With no negative button, the request happens only on "Got it"; cancelling the dialog by
        // back press or an outside touch skips it.
        builder.setMessage("We would like to use your location to ensure you're listening to the most relevant audio stream for this station")
            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String[] requests = new String[]{
                         Manifest.permission.ACCESS_FINE_LOCATION
                    };
                    // The hosting activity's permission result callback receives request code 2,
                    // which it can use to recognise this request.
                    ActivityCompat.requestPermissions(getActivity(),requests,2);
                }
            })
        ;

        return builder.create();


    }
}
