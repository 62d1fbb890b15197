package com.daldedor.radioapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.daldedor.lib.Log;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Alarm screen shown when an alarm fires. The alarm is looked up by the id in the launching
 * intent, and the station is read from the same intent.
 */
public class AlarmAlert extends AppCompatActivity {
	private static final String TAG_NAME = "AlarmAlert";

	private static final String KEY_ALARM = "com.daldedor.radioapp.AlarmAlert.Alarm";
	private static final String KEY_STATION = "com.daldedor.radioapp.AlarmAlert.Station";

	Station objCurrentStation;
	Alarm objAlarm;
	/**
	 * Runs the clock updater; its callbacks are removed in onPause and posted again by setup()
	 */
	private final Handler objHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Crash reporting is set up before anything else so that failures during creation are
		// captured.
		Fabric.with(this, new Crashlytics());

		// Fresco may already be set up by another activity in the process. It is only initialised
		// once, because the station logo view needs it.
		if(!Fresco.hasBeenInitialized()) {
			ImagePipelineConfig objPipelineConfig = ImagePipelineConfig.newBuilder(this)
				.setDownsampleEnabled(true)
				.build();

			Fresco.initialize(this, objPipelineConfig);
		}

		// This must run before super.onCreate and before any content is set, or the window feature
		// request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// If the id is unknown this may leave objAlarm null. The title code and snooze() guard
		// for that.
		objAlarm = Alarm.getAlarmById(getIntent().getStringExtra(Alarm.INTENT_ALARM_ID), this);
		objCurrentStation = getIntent().getParcelableExtra(Alarm.INTENT_ALARM_STATION);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The layout is rebuilt on every resume, so each resume also posts a fresh auto-finish
		// timer and restarts the clock updater.
		setup();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the clock updater; the next resume starts it again
		objHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle saveBundle) {
		Log.d(TAG_NAME, "onSaveInstanceState()");

		saveBundle.putParcelable(KEY_ALARM, objAlarm);
		saveBundle.putParcelable(KEY_STATION, objCurrentStation);

		super.onSaveInstanceState(saveBundle);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		Log.d(TAG_NAME, "onRestoreInstanceState()");

		super.onRestoreInstanceState(savedInstanceState);

		objAlarm = savedInstanceState.getParcelable(KEY_ALARM);
		objCurrentStation = savedInstanceState.getParcelable(KEY_STATION);
	}

	/**
	 * Create the UI
	 */
	private void setup() {
		updateLayout();

		// Finish after 10 mins
		(new Handler()).postDelayed(new Runnable() {
			public void run() {
				doFinish();
			}
		}, 10 * 60 * 1000);

		// Update the time
		// The clock only ticks once a minute, so after the first tick the shown time can lag the
		// real minute by up to 59 s.
		objHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TextView objTimer = findViewById(R.id.txtAlarmAlertTime);

				if(objTimer != null) {
					// "h" is the hour from 1 to 12, so 12:05 in the afternoon shows as "12:05 PM".
					objTimer.setText(new SimpleDateFormat("h:mm a").format(new Date()));
				}

				// The runnable reposts itself, so it keeps running until onPause removes it.
				objHandler.postDelayed(this, 1000 * 60);
			}
		}, 1000 * 60);
	}

	/**
	 * This is kept overridable so a subclass can supply a different layout.
	 */
	protected View getViewToInflate(LayoutInflater objInflater) {
		return objInflater.inflate(R.layout.alarm_alert, null);
	}

	private void updateLayout()
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);

		LayoutInflater objInflater = LayoutInflater.from(this);

		View objCurrentView = getViewToInflate(objInflater);
		setContentView(objCurrentView);

		SimpleDraweeView imgLogo = findViewById(R.id.alarmAlertStationLogo);
		if((imgLogo != null) && (objCurrentStation != null)) {
			objCurrentStation.setIconImage(this, imgLogo);
		}

		TextView objTimer = findViewById(R.id.txtAlarmAlertTime);
		objTimer.setText(new SimpleDateFormat("h:mm a").format(new Date()));

		TextView objTitle = findViewById(R.id.txtAlarmAlertTitle);
		// The wake-up alarm, named "!alarm" with any case, gets a fixed title. Other alarms use
		// their own title. A missing alarm or name gives an empty title.
		objTitle.setText( (objAlarm == null || objAlarm.strName == null) ? "" :
			(objAlarm.strName.equalsIgnoreCase(Alarm.ALARM_ID) ? getResources().getString(R.string.wakeup_alarm_title) :
																	objAlarm.strTitle));

		Button objAlarmOK = findViewById(R.id.cmdAlarmOk);
		objAlarmOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doFinish();
			}
		});

		Button objAlarmStop = findViewById(R.id.cmdAlarmStop);
		objAlarmStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop();
				doFinish();
			}
		});

		Button objAlarmSnooze = findViewById(R.id.cmdAlarmSnooze);
		SharedPreferences prefs = getSharedPreferences("UKRDRadioAppPreferences", MODE_PRIVATE);
		// The snooze length in minutes defaults to 10 when it has never been set. snooze() reads
		// the same key, so the label and the action agree.
		int intSnoozeDuration = prefs.getInt("com.daldedor.radioapp.snooze_duration", 10);
		objAlarmSnooze.setText(getResources().getString(R.string.snooze_for) + " " + intSnoozeDuration + " " +
			(intSnoozeDuration == 1 ?  getResources().getString(R.string.minute) : getResources().getString(R.string.minutes)));
		objAlarmSnooze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				snooze();
			}
		});
	}

	private void stop()
	{
		Intent objIntent = new Intent(this, UKRDRadioPlayerService.class);
		objIntent.setAction(UKRDRadioPlayerService.ACTION_STOP);

		// From Android O on, background starts of the service must use startForegroundService.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(objIntent);
		}else{
			startService(objIntent);
		}
	}

	private void snooze()
	{
		// Playback is stopped first, then the alarm, if it is still stored, is rescheduled for
		// intSnoozeDuration minutes from now.
		stop();

		SharedPreferences prefs = getSharedPreferences("UKRDRadioAppPreferences", MODE_PRIVATE);
		int intSnoozeDuration = prefs.getInt("com.daldedor.radioapp.snooze_duration", 10);

		if(objAlarm != null)
			objAlarm.snooze(intSnoozeDuration, this);

		doFinish();
	}

	/**
	 * This is the single exit point, used by the buttons and the timeout, so subclasses can change
	 * how the screen closes.
	 */
	protected void doFinish()
	{
		finish();
	}
}
