package com.daldedor.radioapp;

import android.os.Bundle;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * Full-screen variant of the alarm alert. It is shown over the lock
 * screen, turns the screen on and cannot be dismissed with the back
 * button.
 */
public class AlarmAlertFullScreen extends AlarmAlert {
	/**
	 * Crashlytics is set up again here, and the superclass also calls Fabric.with.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Fabric.with(this, new Crashlytics());

		super.onCreate(savedInstanceState);

		// These flags are added after creation, which lets the alarm appear over the lock screen
		// and wake the display.
		getWindow().addFlags(
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	@Override
	public void onBackPressed() {
		// Block the back button
	}
}
