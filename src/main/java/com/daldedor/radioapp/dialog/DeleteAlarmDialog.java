package com.daldedor.radioapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.daldedor.lib.StringFunctions;
import com.daldedor.radioapp.Alarm;
import com.daldedor.radioapp.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Displays a user alert to potentially delete an alarm
 */
public class DeleteAlarmDialog extends DialogFragment {
    // key for the alarm argument passed to the dialog
    private static final String KEY_ALARM = "com.daldedor.radioapp.dialog.DeleteAlarmDialog.alarm";

    /**
     * Standard parameter free constructor.
     */
    public DeleteAlarmDialog() {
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
        // Applies the shared dialog theme before the dialog is built, so it must stay in onCreate
        // and not move to a later callback.
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DefaultDialogTheme);
    }

    /**
     * The hosting activity must implement this, because the Yes button casts getActivity() to it
     * without checking.
     */
    public interface DeleteAlarmDialogListener {
        void onDeleteAlarmDialogDelete(Alarm alarm);
    }

    /**
     * You should only call this method to create fragment instances,
     * or the onCreate method might not work properly (especially if the
     * Android OS has to recreate the object for some reason
     *
     * @param objAlarm  The alarm to display.
     * @return The dialog fragment
     */
    public static DeleteAlarmDialog newInstance(Alarm objAlarm) {
        // The alarm travels in the arguments bundle, so it survives the fragment being recreated
        // by the system; it must be Parcelable.
        Bundle args = new Bundle();
        args.putParcelable(KEY_ALARM, objAlarm);
        DeleteAlarmDialog f = new DeleteAlarmDialog();
        f.setArguments(args);
        return f;
    }

    /**
     * Creates the dialog
     * @param savedInstanceState The saved state of the class - may be null
     * @return The dialog
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment arguments.
        Bundle bndArguments = getArguments();
        try {
            final Alarm objAlarm = bndArguments.getParcelable(KEY_ALARM);
            if (objAlarm != null) {
                // The literal '#,' is quoted so the formatter passes it through, and the # is
                // later swapped for the ordinal, e.g. "Monday 1st, 7:30 AM".
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE d'#,' h:mm a", Locale.UK);
                // Replace the # with the correct ordinal suffix such as '1st', '2nd' etc.
                String strAlarmDate = dateFormat.format(objAlarm.dtAbsolute).replace("#", StringFunctions.getOrdinalForInt(objAlarm.dtAbsolute.getDate()));
                // Builds the confirmation with the formatted date and the alarm title shown under
                // the message.
                return new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_menu_help)
                        .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                // Hands the same alarm object read from the arguments back to the
                                // activity, which does the actual delete.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((DeleteAlarmDialogListener)getActivity()).onDeleteAlarmDialogDelete(objAlarm);
                                }
                            }
                        )
                        .setNegativeButton(R.string.button_no, null)
                        .setTitle(R.string.alarm_delete_dialog_title)
                        .setMessage(getResources().getString(R.string.alarm_dialog_dialog_message) + "\n\n" + strAlarmDate + ":\n\n" + objAlarm.strTitle)
                        .create();
            } else {
                // A missing alarm argument shows the not-found dialog instead of an empty
                // confirmation.
                return createAlarmNotFoundDialog();
            }
        } catch (Exception ex) {
            // Any failure reading or formatting the alarm also falls back to the not-found dialog
            // rather than crashing.
            return createAlarmNotFoundDialog();
        }
    }

    /**
     * Creates a dialog to alert the user that the alarm couldn't be found
     * @return The dialog
     */
    private Dialog createAlarmNotFoundDialog() {
        // A single OK button with no listener just closes this dialog.
        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.button_ok, null)
                .setTitle(R.string.alarm_delete_dialog_alarm_not_found_title)
                .setMessage(R.string.alarm_delete_dialog_alarm_not_found_message)
                .create();
    }
}
