/*
 * Shows the wake-up and sleep alarm times for the station supplied through AppCompatChildActivity,
 * plus a schedule row, and opens the matching editor when a row is tapped. The view is refilled
 * and the listeners re-attached on every onResume, so times changed in AlarmEdit appear on return.
 */
package com.daldedor.radioapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AlarmSetup extends AppCompatChildActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alarm_setup);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume rather than once in onCreate, so values saved on other screens are
        // read fresh.
        populateView();
        addListeners();
    }

    private void populateView() {
        // setupActivity reads objCurrentStation, so this relies on it being loaded from the intent
        // or restored state before onResume.
        setupActivity(R.string.alarm_title_bar);
        DbAdapter d = new DbAdapter(this);
        d.open();
        //Get Alarm
        if (objCurrentStation.blnHasAlarm) //If the station has wake up call enabled
        {
            // Looked up by the fixed name rather than a numeric id; a missing row shows the
            // not-set text.
            Alarm a = d.getAlarm(Alarm.ALARM_ID);
            TextView txtAlarmDetails = (TextView) findViewById(R.id.alarmDetails);
            if (a != null) {
                txtAlarmDetails.setText(a.getTimeAsString(this));
            } else {
                txtAlarmDetails.setText(R.string.alarm_not_set);
            }
            //Get Sleep
            a = d.getAlarm(Alarm.SLEEP_ID);
            TextView txtSleepDetails = (TextView) findViewById(R.id.sleepDetails);
            if (a != null) {
                txtSleepDetails.setText(a.getTimeAsString(this));
            } else {
                txtSleepDetails.setText(R.string.sleep_not_set);
            }
        }else {
            // Stations without alarms hide both rows; their listeners are still attached below but
            // cannot be tapped while the rows are gone.
            findViewById(R.id.alarmRow).setVisibility(View.GONE);
            findViewById(R.id.sleepRow).setVisibility(View.GONE);
        }
        if (objCurrentStation.strEPGURL == null) {
            findViewById(R.id.scheduleRow).setVisibility(View.GONE);
        }


        d.close();
    }

    private void addListeners() {
        View.OnClickListener editClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String aAlarmType;
                // Only alarmEditIcon or the alarm row maps to ALARM_ID; any other view using this
                // listener, here the sleep row, opens the sleep editor.
                if ((v.getId() == R.id.alarmEditIcon) || (v.getId() == R.id.alarmRow)) {
                    aAlarmType = Alarm.ALARM_ID;
                } else {aAlarmType = Alarm.SLEEP_ID;}

                Intent i = new Intent(AlarmSetup.this, AlarmEdit.class);
                i.putExtra("currentStation", objCurrentStation);
                i.putExtra(AlarmEdit.ALARM_TYPE, aAlarmType);
                startActivity(i);
            }
        };

        findViewById(R.id.alarmRow).setOnClickListener(editClickListener);
        findViewById(R.id.sleepRow).setOnClickListener(editClickListener);
        findViewById(R.id.scheduleRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AlarmSetup.this, ScheduleAlarmsList.class);
                i.putExtra("currentStation", objCurrentStation);
                startActivity(i);
            }
        });
    }
}
