package com.daldedor.radioapp.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.daldedor.lib.Log;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;
import com.daldedor.radioapp.StationAdapter;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Displays the list of stations and their transmitters so the user can pick one.
 */
public class StationsDialog extends DialogFragment {
    // Constants for debugging purposes
    private static final String TAG_NAME = "StationsDialog";

    // The number of items to jump back so the selected item isn't at the very top
    private static final int INDEX_JUMP_BACK = 1;
    // keys for the arguments passed to the stations dialog created
    private static final String KEY_STATIONS = "com.daldedor.radioapp.dialog.StationsDialog.stations";
    /**
     * The station is matched to the list by its ID, ignoring case, not by object identity.
     */
    private static final String KEY_CURRENT_STATION = "com.daldedor.radioapp.dialog.StationsDialog.current_station";
    /**
     * The transmitter is an index into that station's transmitter list.
     */
    private static final String KEY_CURRENT_TRANSMITTER = "com.daldedor.radioapp.dialog.StationsDialog.current_transmitter";
    /**
     * Used only to decide whether the initial scroll steps back by one row.
     */
    private static final String KEY_PACKAGE_NAME = "com.daldedor.radioapp.dialog.StationsDialog.package_name";
    // The parent activity that receives messages from this dialog
    private StationDialogListener objStationDialogListener;

    /**
     * Standard parameter free constructor.
     */
    public StationsDialog() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Standard Android pre-screen creation method, called when the
     * screen is about to be created.  Sets the style used for the
     * dialog.
     *
     * @param savedInstanceState
     *              May contain the saved state of this screen
     *              (From android documentation)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applies the shared dialog theme before any view is created.
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DefaultDialogTheme);
    }

    /**
     * Standard Android method called when a dialog is about to be displayed
     * @param activity  The activity about to display the dialog
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is captured when the fragment attaches, so a host without the interface
        // fails at once rather than on click.
        try {
            // Ensure parent implements the listener interface
            objStationDialogListener = (StationDialogListener) activity;
        } catch (ClassCastException e) {
            // Re-thrown with the activity name so the failure shows which host is missing the
            // interface.
            throw new ClassCastException(activity.toString()
                    + " must implement StationDialogListener");
        }
    }

    /**
     * The index is a flat row index over every transmitter of every station, in list order.
     */
    public interface StationDialogListener {
        void onStationTransmitterSelected(StationAdapter objAdapter, int intSelectedIndex);
    }

    /**
     * You should only call this method to create fragment instances,
     * or the onCreate method might not work properly (especially if the
     * Android OS has to recreate the object for some reason
     *
     * @param objStations  The stations to display.
     * @param objCurrentStation The currently selected station
     * @param intCurrentTransmitter The currently selected transmitter
     * @param strPackageName The name of the master app
     * @return The dialog fragment
     */
    public static StationsDialog newInstance(@NotNull ArrayList<Station> objStations, @NotNull Station objCurrentStation, int intCurrentTransmitter, @NotNull String strPackageName) {
        // The lists and selection go into the arguments bundle so they survive recreation.
        Bundle args = new Bundle();
        args.putParcelableArrayList(KEY_STATIONS, objStations);
        args.putParcelable(KEY_CURRENT_STATION, objCurrentStation);
        args.putInt(KEY_CURRENT_TRANSMITTER, intCurrentTransmitter);
        args.putString(KEY_PACKAGE_NAME, strPackageName);
        StationsDialog f = new StationsDialog();
        f.setArguments(args);
        return f;
    }

    /**
     * Standard Android method to creates the dialog
     *
     * (From android documentation)
     */
    @Override
    public View onCreateView(@NotNull LayoutInflater objInflater, ViewGroup objViewParent, Bundle objSavedInstanceState) {
        // Temp reference to the view.
        View objView = objInflater.inflate(R.layout.stations_dialog, objViewParent);
        // Set the screen title
        this.getDialog().setTitle(R.string.stations_dialog_title);
        // The fragment arguments.
        Bundle bndArguments = getArguments();
        // The master list of radio stations - each station may display more than one on the
        // the dialog if they have multiple transmitters
        ArrayList<Station> arrStations = bndArguments.getParcelableArrayList(KEY_STATIONS);
        // The current station
        Station objCurrentStation = bndArguments.getParcelable(KEY_CURRENT_STATION);
        // The current transmitter
        int intCurrentTransmitter = bndArguments.getInt(KEY_CURRENT_TRANSMITTER);
        // The package ID
        String strPackageName = bndArguments.getString(KEY_PACKAGE_NAME);

        // Any setup failure is logged and leaves an empty list; the close button below is still
        // wired up.
        try {
            // Stays -1 if nothing matches, which means no initial scroll.
            int intSelectedIndex = -1;
            int intIndex = 0;
            // Find an item matching the currently transmitting one and scroll to that, spread
            // off the top by 1
            for (Station objStation : arrStations)
                for (int i = 0; i < objStation.arrTransmitters.size(); i++) {
                    // Each transmitter is one row. For example, with stations of 2 and 3
                    // transmitters, the second station's transmitter 1 is row 3.
                    if ((objStation.strID.equalsIgnoreCase(objCurrentStation.strID)) && (i == intCurrentTransmitter)) {
                        intSelectedIndex = intIndex;
                        // This break leaves only the inner loop, so the outer loop carries on over
                        // the later stations and intIndex keeps counting; only the row value
                        // already stored is used.
                        break;
                    }
                    intIndex += 1;
                }
            // Scroll to 1 before the current item, but only for this package
            boolean blnZenRadio = strPackageName.equalsIgnoreCase("com.daldedor.mymusicradio");
            // Set up the list
            final ListView allStations = (ListView) objView.findViewById(R.id.stationsDialogListView);
            // Single choice mode keeps one row marked as selected.
            allStations.setItemsCanFocus(false);
            allStations.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Create a list of stations
            final StationAdapter objAdapter = new StationAdapter(objInflater, arrStations, intSelectedIndex);
            // Set up the display adapters
            allStations.setAdapter(objAdapter);
            // Scroll to topmost item
            if (intSelectedIndex >= 0)
                allStations.setSelection(intSelectedIndex - (blnZenRadio ? INDEX_JUMP_BACK : 0));
            // Wire up the event to pass the station the user clicks on to the listener
            allStations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> objParent, View objView, int intPosition, long lngID) {
                    // Passes the adapter along with the position, so the listener can map the flat
                    // row back to a station and transmitter.
                    objStationDialogListener.onStationTransmitterSelected(objAdapter, intPosition);
                }
            });
        } catch (Exception ex) {
            Log.e(TAG_NAME, "Error setting up stations");
            ex.printStackTrace();
        }

        // Wire up a close option (if it exists)
        ImageButton cmdClose = (ImageButton)objView.findViewById(R.id.cmdCloseStationsDialog);
        // The close button is optional in the layout.
        if (cmdClose != null)
            // Set up the close button
            cmdClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View objView) {
                    dismiss();
                }
            });

        // Return the view
        return objView;
    }
}
