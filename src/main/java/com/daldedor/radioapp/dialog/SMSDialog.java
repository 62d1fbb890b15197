package com.daldedor.radioapp.dialog;

import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daldedor.radioapp.R;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Allows a user an SMS option
 */
public class SMSDialog extends DialogFragment {
    // keys for the arguments we are sending to the dialog
    private static final String KEY_TITLE = "com.daldedor.radioapp.dialog.SMSDialog.title";
    private static final String KEY_SMS = "com.daldedor.radioapp.dialog.SMSDialog.smsnumber";
    private static final String KEY_SMS_PREFIX = "com.daldedor.radioapp.dialog.SMSDialog.smsprefix";

    /**
     * Standard parameter free constructor.
     */
    public SMSDialog() {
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
     * The hosting activity must implement this; the send button casts getActivity() to it without
     * checking.
     */
    public interface SMSDialogListener {
        void onSMSDialogSend(String strSMSNumber, String strSMSPrefix, String strSMSText);
    }

    /**
     * You should only call this method to create fragment instances,
     * or the onCreate method might not work properly (especially if the
     * Android OS has to recreate the object for some reason
     *
     * @param strTitle  The dialog title
     * @param strSMSNumber  The number to send the SMS to
     * @param strSMSPrefix  The prefix to send before the user's SMS
     * @return The dialog fragment
     */
    public static SMSDialog newInstance(String strTitle, String strSMSNumber, String strSMSPrefix) {
        // Title, number and prefix go into the arguments bundle so they survive recreation.
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, strTitle);
        args.putString(KEY_SMS, strSMSNumber);
        args.putString(KEY_SMS_PREFIX, strSMSPrefix);
        SMSDialog f = new SMSDialog();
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
        // Temp reference to the view.
        View objView = objInflater.inflate(R.layout.sms_dialog, objViewParent);
        // Get the fragments arguments
        Bundle bndArguments = this.getArguments();
        // Set the dialog title
        this.getDialog().setTitle(bndArguments.getString(KEY_TITLE));
        // The SMS number
        final String strSMSNumber = bndArguments.getString(KEY_SMS);
        // The SMS prefix
        final String strSMSPrefix = bndArguments.getString(KEY_SMS_PREFIX);
        // The prefix and one separator share the 160-character SMS limit with the user's text.
        int intDecrease = 0;
        if (strSMSPrefix != null)
            intDecrease = strSMSPrefix.length() + 1;    // Add 1 for the separator between prefix and text
        // For example a 5-character prefix leaves 160 - 6 = 154 characters for the user; with no
        // prefix all 160 are available.
        final int intMaxChars = 160 - intDecrease;

        // Count TextView - shows number of characters out of the max allowed
        final TextView objCount = (TextView) objView.findViewById(R.id.SMSCharCount);
        // The counter starts at zero to match the empty text box.
        objCount.setText(String.format(Locale.UK, "(0/%d)", intMaxChars));

        // This is the SMS button that the user clicks to send the SMS
        final Button cmdSend = (Button) objView.findViewById(R.id.SMSSend);
        // Send starts disabled because empty text is not allowed.
        cmdSend.setEnabled(false);

        // The place where we enter our SMS.
        final EditText objSMSText = (EditText) objView.findViewById(R.id.SMSText);
        // Only afterTextChanged does work; it recounts the whole text on every edit.
        objSMSText.addTextChangedListener(new TextWatcher() {
            /**
             * Empty method for standard implementation of addTextChangedListener
             * @param s Unused
             * @param start Unused
             * @param count Unused
             * @param after Unused
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Ignore.
            }

            /**
             * Empty method for standard implementation of addTextChangedListener
             * @param s Unused
             * @param start Unused
             * @param before Unused
             * @param count Unused
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            /***
             * Triggered after the text has changed.
             * @param s The text changed
             */
            @Override
            public void afterTextChanged(Editable s) {
                // Current length of text.
                int intLength = objSMSText.getText().toString().length();
                // Set up the disabled colour for the SMS button (if required)
                int intColour = Color.WHITE;
                // Set the counter text
                objCount.setText(String.format(Locale.UK, "(%d/%d)", intLength, intMaxChars));
                // Empty text or text over the limit disables Send; only over-length text turns the
                // counter red, empty stays white.
                if ((intLength == 0) || (intLength > intMaxChars)) {
                    // Text too long - colour this red
                    if (intLength > intMaxChars)
                        intColour = Color.RED;
                    objCount.setTextColor(intColour);
                    cmdSend.setEnabled(false);
                }
                else {
                    // All is good - set text white
                    objCount.setTextColor(intColour);
                    // Send is enabled only for 1 to intMaxChars characters.
                    cmdSend.setEnabled(true);
                }
            }
        });

        // Wire up a cancel option (if it exists)
        Button cmdCancel = (Button)objView.findViewById(R.id.SMSCancel);
        // The cancel button is optional in the layout, so it is wired up only if present.
        if (cmdCancel != null)
            // Set up the cancel button
            cmdCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View objView) {
                    dismiss();
                }
            });
        // Send does not dismiss the dialog; closing it is left to the activity.
        cmdSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View objView) {
                // An SMS has been sent, so call the activity to perform this processing.
                ((SMSDialogListener)getActivity()).onSMSDialogSend(strSMSNumber, strSMSPrefix, objSMSText.getText().toString());
            }
        });

        // Provide the view for the user
        return objView;
    }
}
