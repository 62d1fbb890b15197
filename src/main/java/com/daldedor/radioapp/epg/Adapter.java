package com.daldedor.radioapp.epg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldedor.lib.Log;
import com.daldedor.radioapp.Alarm;
import com.daldedor.radioapp.DbAdapter;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.UKRDRadioAppHome;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The EPG (schedule screen) list view adapter
 */
public class Adapter extends BaseAdapter {
	/**
	 * A weak reference to the controlling Activity to allow access to the layout inflater 
	 */
	private final WeakReference<UKRDRadioAppHome> objRadioAppHomeWeakReference;
	/**
	 * The object from which the adapter retrieves data
	 */
	private final Feed objEPGFeed;
	/**
	 * A reference to the database object for retrieving alarm data
	 */
	private final DbAdapter objDB;
	/**
	 * A date format for formatting programme start times
	 */
	private final SimpleDateFormat objStartTimeDateFormat;
	/**
	 * The tag name used in logging errors
	 */
	private static final String TAG_NAME = "epg.Adapter";
	
	/**
	 * Constructor sets up the references, feed and date formatter
	 * 
	 * @param objRadioAppHome A reference to the Activity
	 * @param objEPGFeed The feed data
	 * @param objDB A reference to the database for retrieving alarms
	 */
	public Adapter(UKRDRadioAppHome objRadioAppHome, Feed objEPGFeed, DbAdapter objDB) {
		objRadioAppHomeWeakReference = new WeakReference<>(objRadioAppHome);
		this.objEPGFeed = objEPGFeed;
		this.objDB = objDB;
		objStartTimeDateFormat = new SimpleDateFormat("h:mm a", Locale.UK);
	}
	
	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// With no feed or an empty programme list a single row is still reported, so getView can
		// show the "no data" placeholder row.
		return (objEPGFeed != null && objEPGFeed.arrProgrammes != null && objEPGFeed.arrProgrammes.size() > 0) ? objEPGFeed.arrProgrammes.size() : 1;
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Programme getItem(int position) {
		// Returns null for the placeholder row, so callers must null-check the result.
		return (objEPGFeed != null && objEPGFeed.arrProgrammes != null && objEPGFeed.arrProgrammes.size() > 0) ? objEPGFeed.arrProgrammes.get(position) : null;
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Not used
		return 0;
	}
	
	/**
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The Activity is held weakly; once it has been collected no row can be inflated and null
		// is returned.
		UKRDRadioAppHome objRadioAppHome = objRadioAppHomeWeakReference.get();
		if(objRadioAppHome == null)
			return null;
		
		LayoutInflater inflater = objRadioAppHome.getLayoutInflater();
		ViewHolder holder;
		RelativeLayout objView;
		
		// Rows are recycled, so every branch below must set every field it relies on, or a
		// recycled row keeps the previous programme's values.
		if(convertView == null) {
			objView = (RelativeLayout)inflater.inflate(R.layout.schedule_row, parent, false);
			holder = new ViewHolder();
			holder.objTime = (TextView)objView.findViewById(R.id.scheduleRowTime);
			holder.objTitle = (TextView)objView.findViewById(R.id.scheduleRowTitle);
			holder.objDescription = (TextView)objView.findViewById(R.id.scheduleRowDescription);
			holder.objArrow = (ImageView)objView.findViewById(R.id.scheduleRowArrow);
			holder.objAlarm = (ImageView)objView.findViewById(R.id.scheduleRowAlarm);
			objView.setTag(holder);
		}
		else {
			objView = (RelativeLayout)convertView;
			holder = (ViewHolder)objView.getTag();
		}

		// A non-empty list is required; an empty list falls through to the placeholder branch.
		if(objEPGFeed != null && objEPGFeed.arrProgrammes != null && objEPGFeed.arrProgrammes.size() > 0) {
			// Stays true unless every field is set, so a programme that throws part-way (for
			// example a null dtStart) is blanked rather than left half-filled from a recycled row.
			boolean blnClearRow = true;
			try {
				if(position < objEPGFeed.arrProgrammes.size()) {
					final Programme objProgramme = objEPGFeed.arrProgrammes.get(position);

					holder.objTime.setText(objStartTimeDateFormat.format(objProgramme.dtStart));
					holder.objTitle.setText(objProgramme.strName);

					// The long description wins over the short one; an empty string counts as
					// absent.
					if(objProgramme.strDescription != null && objProgramme.strDescription.length() > 0)
						holder.objDescription.setText(objProgramme.strDescription);
					else if(objProgramme.strShortDescription != null && objProgramme.strShortDescription.length() > 0)
						holder.objDescription.setText(objProgramme.strShortDescription);
					else
						holder.objDescription.setText("");

					// Looked up before the future check, so the database is queried even for past
					// programmes.
					Alarm objAlarm = objDB.getAlarm(objProgramme.getUniqueID());
					// Alarms are only offered for programmes that have not started yet; past
					// programmes hide the icon.
					if(objProgramme.dtStart.after(new Date())) {
						holder.objAlarm.setVisibility(View.VISIBLE);
						if(objAlarm != null && objAlarm.blnEnabled)
							holder.objAlarm.setImageResource(R.drawable.ic_alarm_on_24dp);
						else
							holder.objAlarm.setImageResource(R.drawable.ic_alarm_24dp);
						// A final copy so the click listener can update this row's icon.
						final ViewHolder objHolder = holder;
						// The programme is captured, not the position, so a click acts on the
						// programme the row showed when it was bound.
						holder.objAlarm.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Check the programme is still in the future
								if(objProgramme.dtStart.after(new Date())) {
									// Flip the alarm
									boolean blnAlarmEnabled = Alarm.handleProgrammeAlarm(objRadioAppHome, objProgramme, objDB);
									objRadioAppHome.displayTopToast(objRadioAppHome.getString(blnAlarmEnabled ? R.string.schedule_wakeup_set_for : R.string.schedule_wakeup_removed_for)
											+ " " + objProgramme.strName);
									// Set analytics
									objRadioAppHome.setTrackerEvent(R.string.tracker_category_ui_action,
											R.string.tracker_category_ui_action_button_press,
											blnAlarmEnabled ? R.string.tracker_category_ui_action_button_press_schedule_set_reminder
													: R.string.tracker_category_ui_action_button_press_schedule_clear_reminder);
									// Update the alarm icon
									objHolder.objAlarm.setImageResource(blnAlarmEnabled ? R.drawable.ic_alarm_on_24dp : R.drawable.ic_alarm_24dp);
								}
							}
						});
					}
					else
						holder.objAlarm.setVisibility(View.GONE);
					// The arrow appears only when the programme has a non-empty link.
					holder.objArrow.setVisibility(objProgramme.strLink != null && !objProgramme.strLink.isEmpty() ? View.VISIBLE : View.GONE);
					blnClearRow = false;
				}
			} catch (Exception e) {
				Log.e(TAG_NAME, "Exception thrown populating EPG item " + position + ": " + e.toString());
				e.printStackTrace();
			}

			// Blank the row if it couldn't be populated
			if(blnClearRow) {
				holder.objTime.setText("");
				holder.objTitle.setText("");
				holder.objDescription.setText("");
				holder.objAlarm.setVisibility(View.GONE);
				holder.objArrow.setVisibility(View.GONE);
			}
		}
		else {
			// The placeholder reuses the arrow view as a refresh icon and sets padding; a row
			// recycled from this state keeps that image and padding, since the populated branch
			// never resets them.
			holder.objTime.setText("");
			holder.objTitle.setText(R.string.schedule_no_data_title);
			holder.objTitle.setPadding(4, 4, 4, 4);
			holder.objDescription.setText(R.string.schedule_no_data_description);
			holder.objAlarm.setVisibility(View.GONE);
			holder.objArrow.setImageResource(R.drawable.ic_refresh_white_24dp);
			holder.objArrow.setPadding(4, 4, 4, 4);
		}
		
		return objView;
	}
	
	// View holder pattern implemented
	static class ViewHolder {
	    TextView objTime;
	    TextView objTitle;
	    TextView objDescription;
	    ImageView objArrow;
		public ImageView objAlarm;
	}
}
