package com.daldedor.radioapp;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import java.util.Calendar;

public class Info extends AppCompatChildActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
    }

    /**
     * Refresh the view when the activity resumes
     */
    @Override
    protected void onResume() {
        // Allow the base class to do its processing
        super.onResume();

        // Update the on screen elements
        populateView();
    }

    private void populateView() {
        // Set the title
        setupActivity(R.string.info_title_bar);

        // Create the copyright string
        Calendar cal = Calendar.getInstance();
        // The range ends at the device calendar's current year, so it updates without any code
        // change.
        SpannableStringBuilder strCopyright = new SpannableStringBuilder(getText(R.string.info_supplier)).append(" 2011 - ").append(Integer.toString(cal.get(Calendar.YEAR)));

        // Get the version name and add it to the string
        String strVersionName = "";
        try {
            strVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            strCopyright.append("\n\nVersion: ").append(strVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }

        // Update the on screen string
        ((TextView) findViewById(R.id.txtInfoCopyright)).setText(strCopyright);
    }
}
