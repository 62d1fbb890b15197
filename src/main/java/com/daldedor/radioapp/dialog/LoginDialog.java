package com.daldedor.radioapp.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;

import org.jetbrains.annotations.NotNull;

/**
 * Displays a user login dialog
 */
public class LoginDialog extends DialogFragment {
    // keys for the station and package name arguments passed to the
    // dialog.
    private static final String KEY_STATION = "com.daldedor.radioapp.dialog.LoginDialog.station";
    private static final String KEY_PACKAGE_NAME = "com.daldedor.radioapp.dialog.LoginDialog.package_name";

    /**
     * Standard parameter free constructor.
     */
    public LoginDialog() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Standard Android pre-screen creation method, called when the
     * screen is about to be created.  Sets the style used for the
     * dialog.
     *
     * @param objSavedInstanceState
     *              May contain the saved state of this screen
     *              (From android documentation)
     */
    @Override
    public void onCreate(Bundle objSavedInstanceState) {
        // Applies the shared dialog theme before any view is created.
        super.onCreate(objSavedInstanceState);
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.DefaultDialogTheme);
    }

    /**
     * The hosting activity must implement this, because both buttons cast getActivity() to it
     * without checking.
     */
    public interface LoginDialogListener {
        void onLoginDialogSave(boolean blnLoginToService);
    }

    /**
     * You should only call this method to create fragment instances,
     * or the onCreate method might not work properly (especially if the
     * Android OS has to recreate the object for some reason
     *
     * @param objStation    The station to display.
     * @param strPackageName    The name of the master app
     * @return The dialog fragment
     */
    public static LoginDialog newInstance(Station objStation, String strPackageName) {
        // Station and package name go into the arguments bundle so they survive recreation; the
        // package name is stored but not read here.
        Bundle args = new Bundle();
        args.putParcelable(KEY_STATION, objStation);
        args.putString(KEY_PACKAGE_NAME, strPackageName);
        LoginDialog f = new LoginDialog();
        f.setArguments(args);
        return f;
    }

    /**
     * Standard Android method to create the screen when it is visible to the user.
     *
     * @param objInflater The layout inflater
     * @param objViewParent A container view that the screen will be attached to (layout parameter)
     * @param objSavedInstanceState The instance state of the screen if it exists
     * @return The view shown to the user
     *
     * (From android documentation)
     */
    @Override
    public View onCreateView(@NotNull LayoutInflater objInflater, ViewGroup objViewParent, Bundle objSavedInstanceState) {
        // The fragment arguments.
        Bundle bndArguments = getArguments();
        // The dialog that is currently active
        Dialog objDialog = this.getDialog();
        // Temp reference to the view.
        View objView;
        // Set the screen title
        objView = objInflater.inflate(R.layout.login_dialog, objViewParent);     // Show the login dialog layout
        // Assumes the fragment is shown as a dialog; getDialog() is null when it is embedded as a
        // plain fragment.
        objDialog.setTitle(R.string.login_dialog_title);

        // The station
        Station objStation = bndArguments.getParcelable(KEY_STATION);

        // The full screen logo of the station
        SimpleDraweeView iconStationLogo = (SimpleDraweeView)objView.findViewById(R.id.loginDialogStationLogo);
        // If the image exists in non-drawable format (such as in drawable folders), do
        // this instead, where placeholder is the default image of progress
        if (iconStationLogo != null)
            objStation.setIconImage(objInflater.getContext(), iconStationLogo);

        // Show more text in top text field
        TextView lblInstructions2 = (TextView)objView.findViewById(R.id.loginDialogInstructions2);
        // Instruction text from the layout may hold template placeholders that the station fills
        // in.
        if (lblInstructions2 != null)
            lblInstructions2.setText(objStation.replaceTemplatePlaceholders(lblInstructions2.getText()));

        // Set up the yes button
        Button cmdYes = (Button)objView.findViewById(R.id.loginDialogYes);
        // Yes reports true to the activity before closing the dialog.
        cmdYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View objView) {
                ((LoginDialogListener)getActivity()).onLoginDialogSave(true);
                // Errors from dismiss are swallowed, so a dialog already gone does not crash the
                // click.
                try {
                    objDialog.dismiss();
                }
                catch (Exception ex)
                {
                }
            }
        });

        // Set up the no button
        Button cmdNo = (Button)objView.findViewById(R.id.loginDialogNo);
        // No reports false, so the activity hears of both choices, not just acceptance.
        cmdNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View objView) {
                ((LoginDialogListener)getActivity()).onLoginDialogSave(false);
                try {
                    objDialog.dismiss();
                }
                catch (Exception ex)
                {
                }
            }
        });

        // Return the view containing the login screen
        return objView;
    }
}
