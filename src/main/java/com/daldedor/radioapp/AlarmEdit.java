/*
 * Edits one stored alarm or sleep timer, picked by strType, and writes each change back as soon as
 * it is made. onResume fills the form from the database row for strType via populateView, then
 * addListeners attaches handlers so that every switch, time, spinner or day-toggle change calls
 * save(). save() reads the whole form back, stores it through DbAdapter and passes the result to
 * Alarm.updateAlarm. The day toggles and strType are kept across recreation in the instance-state
 * bundle. strType must be non-null by the time onResume runs.
 */
package com.daldedor.radioapp;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

public class AlarmEdit extends AppCompatChildActivity {
	/**
	 * We use alarm_type to store a string that says whether the
	 * alarm is the wake up alarm, or a sleep alarm
	 */
	public static final String ALARM_TYPE = "alarm_type";

	/**
	 * Name of the alarm row being edited. It is the database key in both populateView and save.
	 * Comparing it with Alarm.ALARM_ID picks alarm or sleep wording.
	 */
	public String strType;

	// This is also used for sleep timers

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_edit);
	}

	@Override
	protected void onSaveInstanceState(Bundle bndl) {
		LinearLayout objAlarmDayLayout = findViewById(R.id.alarmDayButtonLayout);

		// One boolean per child of the day layout, keyed by position as "day_0", "day_1" and so
		// on. Every child is cast to ToggleButton, so the layout must hold only those.
		for(int i = 0; i < objAlarmDayLayout.getChildCount(); i++){
			bndl.putBoolean("day_" + i, ((ToggleButton)objAlarmDayLayout.getChildAt(i)).isChecked());
		}

		bndl.putString(ALARM_TYPE, strType);

		super.onSaveInstanceState(bndl);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		LinearLayout objAlarmDayLayout = findViewById(R.id.alarmDayButtonLayout);

		// Reads back the same position keys. A key missing from the bundle reads as false.
		for(int i = 0; i < objAlarmDayLayout.getChildCount(); i++){
			((ToggleButton)objAlarmDayLayout.getChildAt(i)).setChecked(savedInstanceState.getBoolean("day_" + i));
		}

		strType = savedInstanceState.getString(ALARM_TYPE);
	}

	@Override
	protected void loadFromBundle() {
		super.loadFromBundle();

		Bundle objBundle = getIntent().getExtras();

		if(objBundle != null) {
			// Without extras, strType keeps whatever value it already had.
			strType = objBundle.getString(ALARM_TYPE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// populateView comes first because the handlers call save(), which reads the whole form
		// back, so the form must hold the stored values before any handler can fire.
		populateView();
		addListeners();
	}

	private void populateView() {
		// Any name other than Alarm.ALARM_ID, compared ignoring case, gets the sleep-timer titles
		// and texts.
		boolean blnIsAlarm = strType.equalsIgnoreCase(Alarm.ALARM_ID);
		setupActivity(blnIsAlarm ? R.string.alarm_edit_title : R.string.sleep_edit_title);

		TextView objDescription = findViewById(R.id.alarmDescription);
		if(objDescription != null) {
			// Placeholders in the description string are filled in by the current station.
			objDescription.setText(objCurrentStation.replaceTemplatePlaceholders(getResources().
				getString(blnIsAlarm ? R.string.alarm_dialog_description : R.string.sleep_dialog_description)));
		}

		Switch objAlarmEnabled = findViewById(R.id.alarmEnabled);
		if(objAlarmEnabled != null) {
			objAlarmEnabled.setText(blnIsAlarm ? R.string.alarm_dialog_alarm_enabled :
												   R.string.sleep_dialog_enabled);
		}

		TextView objAlarmTimeDescription = findViewById(R.id.alarmTimeDescription);
		if(objAlarmTimeDescription != null) {
			objAlarmTimeDescription.setText(blnIsAlarm ?  R.string.alarm_start_playing_at :
														  R.string.sleep_stop_playing_at);
		}

		Spinner objAlarmRepeats = findViewById(R.id.alarmRepeats);

		ArrayAdapter<CharSequence> objAlarmRepeatsAdapter = ArrayAdapter.createFromResource(this,
			R.array.alarm_repeat_types, android.R.layout.simple_spinner_item);
		objAlarmRepeatsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		objAlarmRepeats.setAdapter(objAlarmRepeatsAdapter);

		DbAdapter objDb  = new DbAdapter(this);
		objDb.open();

		// When no row exists for strType, the widgets keep their layout defaults, and the first
		// save() creates the row.
		Alarm objAlarm = objDb.getAlarm(strType);

		if(objAlarm != null) {
			TimePicker objAlarmTime = findViewById(R.id.alarmTime);
			LinearLayout objAlarmDayLayout = findViewById(R.id.alarmDayButtonLayout);
			ToggleButton objAlarmMonday = findViewById(R.id.alarmMonday);
			ToggleButton objAlarmTuesday = findViewById(R.id.alarmTuesday);
			ToggleButton objAlarmWednesday = findViewById(R.id.alarmWednesday);
			ToggleButton objAlarmThursday = findViewById(R.id.alarmThursday);
			ToggleButton objAlarmFriday = findViewById(R.id.alarmFriday);
			ToggleButton objAlarmSaturday = findViewById(R.id.alarmSaturday);
			ToggleButton objAlarmSunday = findViewById(R.id.alarmSunday);

			// setHour and setMinute exist only from API 23, so older devices use the deprecated
			// setCurrentHour and setCurrentMinute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				objAlarmTime.setHour(objAlarm.intHour);
				objAlarmTime.setMinute(objAlarm.intMinute);
			} else {
				objAlarmTime.setCurrentHour(objAlarm.intHour);
				objAlarmTime.setCurrentMinute(objAlarm.intMinute);
			}

			objAlarmEnabled.setChecked(objAlarm.blnEnabled);

			if(objAlarm.blnRepeats) {
				// save() maps the spinner's positions back the same way.
				objAlarmRepeats.setSelection(Alarm.ALARM_REPEAT_TYPE_REPEATS);
				objAlarmDayLayout.setVisibility(View.VISIBLE);
			} else {
				objAlarmRepeats.setSelection(Alarm.ALARM_REPEAT_TYPE_ONE_OFF);
				objAlarmDayLayout.setVisibility(View.GONE);
			}

			// Day flags are loaded even for one-off alarms, so they are still set if the user
			// switches to repeating.
			objAlarmMonday.setChecked(objAlarm.blnMonday);
			objAlarmTuesday.setChecked(objAlarm.blnTuesday);
			objAlarmWednesday.setChecked(objAlarm.blnWednesday);
			objAlarmThursday.setChecked(objAlarm.blnThursday);
			objAlarmFriday.setChecked(objAlarm.blnFriday);
			objAlarmSaturday.setChecked(objAlarm.blnSaturday);
			objAlarmSunday.setChecked(objAlarm.blnSunday);
		}

		objDb.close();
	}

	/**
	 * Reads every widget, not just the one that changed, so each call stores a complete alarm. For
	 * example, ticking Friday also writes the time, the enabled flag, the repeat mode and the
	 * other six days.
	 */
	private void save() {
		DbAdapter objDb = new DbAdapter(this);
		objDb.open();

		Alarm objAlarm = objDb.getAlarm(strType);

		// On the first save for a new strType, a fresh Alarm named after it is created.
		if(objAlarm == null) {
			objAlarm = new Alarm();
			objAlarm.strName = strType;
		}

		Switch objAlarmEnabled = findViewById(R.id.alarmEnabled);
		TimePicker objAlarmTime = findViewById(R.id.alarmTime);
		ToggleButton objAlarmMonday = findViewById(R.id.alarmMonday);
		ToggleButton objAlarmTuesday = findViewById(R.id.alarmTuesday);
		ToggleButton objAlarmWednesday = findViewById(R.id.alarmWednesday);
		ToggleButton objAlarmThursday = findViewById(R.id.alarmThursday);
		ToggleButton objAlarmFriday = findViewById(R.id.alarmFriday);
		ToggleButton objAlarmSaturday = findViewById(R.id.alarmSaturday);
		ToggleButton objAlarmSunday = findViewById(R.id.alarmSunday);
		Spinner objAlarmRepeats = findViewById(R.id.alarmRepeats);

		objAlarm.blnEnabled = objAlarmEnabled.isChecked();

		// Clearing focus makes the picker commit a value still being typed, so the reads below see
		// it.
		objAlarmTime.clearFocus();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			objAlarm.intHour = objAlarmTime.getHour();
			objAlarm.intMinute = objAlarmTime.getMinute();
		} else {
			objAlarm.intHour = objAlarmTime.getCurrentHour();
			objAlarm.intMinute = objAlarmTime.getCurrentMinute();
		}

		// Only the repeat position stores true; every other spinner position stores false.
		objAlarm.blnRepeats = objAlarmRepeats.getSelectedItemPosition() == Alarm.ALARM_REPEAT_TYPE_REPEATS;

		objAlarm.blnMonday = objAlarmMonday.isChecked();
		objAlarm.blnTuesday = objAlarmTuesday.isChecked();
		objAlarm.blnWednesday = objAlarmWednesday.isChecked();
		objAlarm.blnThursday = objAlarmThursday.isChecked();
		objAlarm.blnFriday = objAlarmFriday.isChecked();
		objAlarm.blnSaturday = objAlarmSaturday.isChecked();
		objAlarm.blnSunday = objAlarmSunday.isChecked();

		// The row is written and the database closed before Alarm.updateAlarm gets the same
		// object.
		objDb.saveAlarm(objAlarm);

		objDb.close();

		Alarm.updateAlarm(objAlarm, this);
	}

	private void addListeners() {
		final Switch objAlarmEnabled = findViewById(R.id.alarmEnabled);
		TimePicker objAlarmTime = findViewById(R.id.alarmTime);
		Spinner objAlarmRepeats = findViewById(R.id.alarmRepeats);
		final LinearLayout objAlarmDayLayout = findViewById(R.id.alarmDayButtonLayout);

		objAlarmEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				save();
			}
		});

		objAlarmTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Changing the time switches the alarm on. If it was off, setChecked fires the
				// switch's listener, so one time change runs save() twice.
				objAlarmEnabled.setChecked(true);
				save();
			}
		});

		objAlarmRepeats.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Only the one-off position hides the day row; every other position shows it.
				objAlarmDayLayout.setVisibility(position == Alarm.ALARM_REPEAT_TYPE_ONE_OFF ?
					View.GONE : View.VISIBLE);
				save();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Hides the days without saving.
				objAlarmDayLayout.setVisibility(View.GONE);
			}

		});

		// Each day toggle saves on every change, using the same child-position order as the state
		// bundle.
		for(int i = 0; i < objAlarmDayLayout.getChildCount(); i++){
			((ToggleButton)objAlarmDayLayout.getChildAt(i)).setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						save();
					}
				});
		}
	}
}
