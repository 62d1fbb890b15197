/*
 * Lists the stored schedule alarms and lets the user delete one. Each resume opens the database,
 * counts the alarms, and then either binds a new ScheduleAlarmsAdapter with a tap handler or
 * clears the list and shows the none-found text. Tapping a row opens DeleteAlarmDialog, which
 * calls back into onDeleteAlarmDialogDelete. That method deletes the alarm, refreshes the shared
 * adapter and info text, then removes the dialog by its tag. The current station and the list's
 * scroll state survive recreation through the instance state bundle.
 */
package com.daldedor.radioapp;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldedor.radioapp.dialog.DeleteAlarmDialog;
import com.daldedor.radioapp.epg.ScheduleAlarmsAdapter;

public class ScheduleAlarmsList extends AppCompatChildActivity implements DeleteAlarmDialog.DeleteAlarmDialogListener {
	private static final String FRAGMENT_DELETE_ALARM_DIALOG = "delete_alarm_dialog";
	/**
	 * Assigned only when populateView finds at least one alarm, which is also the only case in
	 * which rows can be tapped to open the delete dialog.
	 */
	private ScheduleAlarmsAdapter objScheduleAlarmsAdapter;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.schedule_alarms_list);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilding on every resume picks up alarms added or removed while the screen was in the
		// background.
		populateView();
	}
	@Override
	protected void onSaveInstanceState(Bundle theBundle) {
		theBundle.putParcelable("currentStation", objCurrentStation);
		// Saves the ListView's own state, including its scroll position, so the same rows are in
		// view after recreation.
		theBundle.putParcelable("intScrollViewPosition", ((ListView) findViewById(R.id.scheduleAlarmsListView)).onSaveInstanceState());

		super.onSaveInstanceState(theBundle);
	}
	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		objCurrentStation = savedInstanceState.getParcelable("currentStation");

		((ListView) findViewById(R.id.scheduleAlarmsListView)).onRestoreInstanceState(savedInstanceState.getParcelable("intScrollViewPosition"));
	}

	private void populateView() {
		setupActivity(R.string.alarm_schedule_alarms_title_bar);
		DbAdapter objDb = new DbAdapter(this);
		objDb.open();

		TextView objInfo = (TextView) findViewById(R.id.scheduleAlarmsInfo);
		ListView objList = (ListView) findViewById(R.id.scheduleAlarmsListView);
		objList.setBackgroundColor(objCurrentStation.getColour("app_background", ContextCompat.getColor(this, R.color.background)));

		// With no alarms, an earlier adapter is removed, so no rows are listed or tapped.
		if (objDb.countScheduleAlarms() > 0) {
			objInfo.setText(R.string.alarm_schedule_alarms_found);

			objScheduleAlarmsAdapter = new ScheduleAlarmsAdapter(this, objDb);
			objList.setAdapter(objScheduleAlarmsAdapter);
			objList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View theView, int position, long arg) {
					Alarm alarm = (Alarm) adapter.getAdapter().getItem(position);

					FragmentManager fm = getFragmentManager();
					DeleteAlarmDialog objDeleteAlarmDialog = DeleteAlarmDialog.newInstance(alarm);
					objDeleteAlarmDialog.show(fm, FRAGMENT_DELETE_ALARM_DIALOG);
				}
			});
		} else {
			objInfo.setText(R.string.alarm_schedule_alarms_none_found);
			objList.setAdapter(null);
		}
		objDb.close();
	}

	public void onDeleteAlarmDialogDelete(Alarm alarm) {
		DbAdapter objDb = new DbAdapter(this);
		objDb.open();
		objDb.deleteAlarm(alarm);
		// Counted before closing, so the info text below reflects the table after the deletion;
		// for example, deleting the only alarm gives 0 and switches to the none-found text.
		int intRemaining = objDb.countScheduleAlarms();
		objDb.close();

		// Refreshes the existing rows in place rather than building a new adapter as populateView
		// does.
		objScheduleAlarmsAdapter.update();

		TextView objInfo = (TextView) findViewById(R.id.scheduleAlarmsInfo);
		if (intRemaining > 0) {
			objInfo.setText(R.string.alarm_schedule_alarms_found);
		} else {
			objInfo.setText(R.string.alarm_schedule_alarms_none_found);
		}

		//remove delete dialog fragment
		FragmentManager fm = this.getFragmentManager();
		Fragment objDeleteAlarmDialog = fm.findFragmentByTag(FRAGMENT_DELETE_ALARM_DIALOG);
		if (objDeleteAlarmDialog != null) {
			// commitAllowingStateLoss lets the removal go through even after the activity has
			// saved its state, where a plain commit would throw.
			fm.beginTransaction().remove(objDeleteAlarmDialog).commitAllowingStateLoss();
		}
	}

}
