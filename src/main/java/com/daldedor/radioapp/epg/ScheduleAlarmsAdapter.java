package com.daldedor.radioapp.epg;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldedor.lib.StringFunctions;
import com.daldedor.radioapp.Alarm;
import com.daldedor.radioapp.DbAdapter;
import com.daldedor.radioapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for the "reminders" screen to convert ArrayList of {@code Alarm} into views
 */
public class ScheduleAlarmsAdapter extends BaseAdapter {
	/**
	 * A date format for displaying the start date of a {@code Programme}
	 */
	private final SimpleDateFormat objStartTimeDateFormat;
	/**
	 * A date format for displaying the start time of a {@code Programme}
	 */
	private final SimpleDateFormat objStartTimeTimeFormat;
	/**
	 * The inflater for getting views from the list layout
	 */
	private final LayoutInflater objInflater;
	/**
	 * A reference to the database adapter for retrieving and saving Alarms
	 */
	private final DbAdapter objDB;
	/**
	 * An array of the alarm info
	 */
	private ArrayList<Alarm> arrAlarms;
	
	/**
	 * Given the activity, creates some properties for convenience
	 * 
	 * @param objActivity The controlling Activity (used to get the layout inflater)
	 */
	public ScheduleAlarmsAdapter(AppCompatActivity objActivity, DbAdapter objDB) {
		// Alarms are read straight away, without the open/close that update() uses, so the caller
		// must pass a database that is already open.
		objInflater = objActivity.getLayoutInflater();
		this.objDB = objDB;
		fetchAlarmsFromDatabase();
		// "#" is a placeholder, later replaced by the day's ordinal suffix. For example, the 3rd
		// gives "Tuesday 3rd,", since the quoted '#,' comes out literally after the day number.
		objStartTimeDateFormat = new SimpleDateFormat("EEEE d'#,'", Locale.UK);
		objStartTimeTimeFormat = new SimpleDateFormat("h:mm a", Locale.UK);
	}
	
	/**
	 * Refresh {@link #arrAlarms} from the database
	 */
	private void fetchAlarmsFromDatabase() {
		arrAlarms = objDB.getScheduleAlarms();
	}
	
	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return arrAlarms.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return arrAlarms.get(position);
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Update the object from the {@code Alarm}s in the database
	 */
	public void update() {
		// The database is opened only for the read and closed again before the list is told to
		// redraw.
		objDB.open();
		fetchAlarmsFromDatabase();
		objDB.close();
		notifyDataSetChanged();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		RelativeLayout objView;
		
		if(convertView == null) {
			objView = (RelativeLayout)objInflater.inflate(R.layout.schedule_alarm_row, parent, false);
			holder = new ViewHolder();
			holder.objDate = (TextView)objView.findViewById(R.id.scheduleAlarmRowDate);
			holder.objTime = (TextView)objView.findViewById(R.id.scheduleAlarmRowTime);
			holder.objTitle = (TextView)objView.findViewById(R.id.scheduleAlarmRowTitle);
			holder.objArrowIcon = (ImageView)objView.findViewById(R.id.scheduleAlarmRowArrow);
			objView.setTag(holder);
		}
		else {
			objView = (RelativeLayout)convertView;
			holder = (ViewHolder)objView.getTag();
		}
		
		// Get the alarm for this row
		Alarm objAlarm = arrAlarms.get(position);
		// Set its content
		String strStartDate = objStartTimeDateFormat.format(objAlarm.dtAbsolute).replace("#", StringFunctions.getOrdinalForInt(objAlarm.dtAbsolute.getDate()));
		holder.objDate.setText(strStartDate);
		holder.objTime.setText(objStartTimeTimeFormat.format(objAlarm.dtAbsolute));
		holder.objTitle.setText(objAlarm.strTitle);
		// Set its ID to its database record ID for later reference
		objView.setId((int)objAlarm.intID);
		holder.objArrowIcon.setImageResource(R.drawable.ic_alarm_off_24dp);

		return objView;
	}
	
	/**
	 * View holder pattern implemented
	 *
	 */
	private static class ViewHolder {
	    TextView objDate;
	    TextView objTime;
	    TextView objTitle;
	    ImageView objArrowIcon;
	}

	
}
