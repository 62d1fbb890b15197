/*
 * Shows the settings screen and writes each change straight to the private UKRDRadioAppPreferences
 * store. Every resume rebinds each control: switches are seeded from stored values and save on
 * toggle, the snooze spinner converts between list positions and minutes, and the logout button
 * clears the stored session. The transmitter index and logged-in flag arrive as intent extras in
 * loadFromBundle and are kept across recreation in the instance state. The index picks which
 * transmitter decides whether the notification section is shown. On Lollipop and later, the in-app
 * notification switches are replaced by a link to the system's notification settings for this app.
 */
package com.daldedor.radioapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.daldedor.lib.Log;
import com.daldedor.radioapp.notifications.Source;
import com.daldedor.radioapp.radiocms.UsersUser;
import com.daldedor.radioapp.station.transmitter.NowPlaying;

public class Settings extends AppCompatChildActivity {
	private static final String TAG_NAME = "Settings";

	/**
	 * Index into the current station's transmitter list; it is 0 when the intent carries no such
	 * extra, because Bundle.getInt defaults to 0.
	 */
	private int intTransmitterToListenTo;
	/**
	 * Decides whether logout is enabled; the logout button itself clears it.
	 */
	private boolean blnUserIsLoggedIn;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.settings);

	}

	@Override
	protected void onSaveInstanceState(Bundle theBundle) {
		theBundle.putInt("transmitter", intTransmitterToListenTo);
		theBundle.putBoolean("userLoggedIn", blnUserIsLoggedIn);

		super.onSaveInstanceState(theBundle);
	}
	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		intTransmitterToListenTo = savedInstanceState.getInt("transmitter");
		blnUserIsLoggedIn = savedInstanceState.getBoolean("userLoggedIn");
	}

	@Override
	protected void loadFromBundle() {
		super.loadFromBundle();
		Bundle theBundle = this.getIntent().getExtras();
		// Without extras, both fields keep whatever they already held.
		if (theBundle != null) {
			intTransmitterToListenTo = theBundle.getInt("transmitter");
			blnUserIsLoggedIn = theBundle.getBoolean("userLoggedIn");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setupView();
	}

	private void setupView() {
		setupActivity(R.string.settings_title_bar);
		final SharedPreferences objSharedPreferences = this.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);

		// Any exception while binding is logged and stops the binding of the remaining controls,
		// which then keep their layout defaults.
		try {
			final Switch chkAlwaysUseHighBitRate = (Switch) findViewById(R.id.chkSettingsAlwaysUseHighBitRate);
			// High-quality streams default to off. The switches below default to on, except the
			// external listen-again switch, which defaults to off.
			chkAlwaysUseHighBitRate.setChecked(objSharedPreferences.getBoolean("alwaysUseHighQualityStreams", false));
			chkAlwaysUseHighBitRate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor objEditor = objSharedPreferences.edit();
					objEditor.putBoolean("alwaysUseHighQualityStreams", isChecked);
					objEditor.apply();
				}
			});

			final Switch chkAutoPlay = (Switch) findViewById(R.id.chkSettingsAutplay);
				// This switch and the ones after it are null-checked, so a layout may leave them
				// out; the high-bit-rate switch, the spinner and the logout button are used
				// without a check.
				if (chkAutoPlay != null) {
					chkAutoPlay.setChecked(objSharedPreferences.getBoolean("com.daldedor.radioapp.autoPlay", true));
					chkAutoPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							SharedPreferences.Editor objEditor = objSharedPreferences.edit();
							objEditor.putBoolean("com.daldedor.radioapp.autoPlay", isChecked);
							objEditor.apply();
						}
					});
				}

			final Switch chkStopWhenHeadphonesUnplugged = (Switch) findViewById(R.id.chkSettingsStopWhenHeadphonesUnplugged);
			if (chkStopWhenHeadphonesUnplugged != null) {
				chkStopWhenHeadphonesUnplugged.setChecked(objSharedPreferences.getBoolean("com.daldedor.radioapp.stopWhenHeadphonesUnplugged", true));
				chkStopWhenHeadphonesUnplugged.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						SharedPreferences.Editor objEditor = objSharedPreferences.edit();
						objEditor.putBoolean("com.daldedor.radioapp.stopWhenHeadphonesUnplugged", isChecked);
						objEditor.apply();
					}
				});
			}


			final Switch chkReceiveNotifications = (Switch) findViewById(R.id.chkReceiveNotifications);
			if (chkReceiveNotifications != null) {
				// Unlike the other switches, this one reads and writes through Source rather than
				// directly through the preference store.
				chkReceiveNotifications.setChecked(Source.receiveNotifications(this));
				chkReceiveNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Source.setReceiveNotifications(Settings.this, isChecked);
					}
				});
			}
            final Switch chkPlayNotificationSounds = (Switch) findViewById(R.id.chkPlayNotificationSounds);

			if(chkPlayNotificationSounds != null) {

                chkPlayNotificationSounds.setChecked(objSharedPreferences.getBoolean("com.daldedor.radioapp.play_notification_sounds", true));

                chkPlayNotificationSounds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor objEditor = objSharedPreferences.edit();
                        objEditor.putBoolean("com.daldedor.radioapp.play_notification_sounds", isChecked);
                        objEditor.apply();
                    }
                });
            }

			//Allow choice to play listen again items in an external application
			final Switch chkPlayListenAgainExternally = (Switch) findViewById(R.id.chkSettingsPlayListenAgainItemsExternally);
			if (chkPlayListenAgainExternally != null) {
				chkPlayListenAgainExternally.setChecked(objSharedPreferences.getBoolean("com.daldedor.radioapp.listenagain.useexternalapp", false));
				chkPlayListenAgainExternally.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						SharedPreferences.Editor objEditor = objSharedPreferences.edit();
						objEditor.putBoolean("com.daldedor.radioapp.listenagain.useexternalapp", isChecked);
						objEditor.apply();
					}
				});
			}

			//Don't show notifications option for non-socketserver transmitters.
			if (!objCurrentStation.arrTransmitters.get(intTransmitterToListenTo).objNowPlaying.strType.equalsIgnoreCase(NowPlaying.TYPE_SOCKETSERVER)) {
				LinearLayout objNotifications = (LinearLayout) findViewById(R.id.settingsNotifications);
				if (objNotifications != null)
					objNotifications.setVisibility(View.GONE);
			}

			// From Lollipop on, the two notification switches are hidden and the row that opens
			// the system's per-app notification settings is shown instead; below Lollipop that row
			// keeps the visibility set in the layout.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (chkReceiveNotifications != null) {
					chkReceiveNotifications.setVisibility(View.GONE);
				}
                if (chkPlayNotificationSounds != null) {
                    chkPlayNotificationSounds.setVisibility(View.GONE);
                }
				LinearLayout objManageNotificationsInAndroidSettings = (LinearLayout) findViewById(R.id.layoutSettingsNotificationsManageInAndroidSettings);
				if (objManageNotificationsInAndroidSettings != null) {
					objManageNotificationsInAndroidSettings.setVisibility(View.VISIBLE);
				}
				View.OnClickListener objShowInAndroidNotificationSettings = new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
						// The app_package and app_uid extras and EXTRA_APP_PACKAGE all identify
						// this app, so the system screen opens on this app's own entry.
						intent.putExtra("app_package", getPackageName());
						intent.putExtra("app_uid", getApplicationInfo().uid);
						intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
						startActivity(intent);
						Settings.this.overridePendingTransition(R.anim.slide_left_in_no_fade, R.anim.slide_left_out_no_fade);


					}
				};

				// The text and the icon share one listener, so tapping either opens the same
				// screen.
				TextView manageNotiicationstxt = (TextView) findViewById(R.id.txtSettingsNotificationsManageInAndroidSettings);
				if (manageNotiicationstxt != null) {
					manageNotiicationstxt.setOnClickListener(objShowInAndroidNotificationSettings);
				}

				ImageView manageNotiicationsBtn = (ImageView) findViewById(R.id.cmdSettingsNotificationsManageInAndroidSettings);
				if (manageNotiicationsBtn != null) {
					manageNotiicationsBtn.setOnClickListener(objShowInAndroidNotificationSettings);
				}
			}

			final Spinner ddlSnoozeDuration = (Spinner) findViewById(R.id.ddlSettingsSnoozeDuration);
			ArrayAdapter<CharSequence> objAdapter = ArrayAdapter.createFromResource(this, R.array.settings_snooze_durations, android.R.layout.simple_spinner_item);
			objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ddlSnoozeDuration.setAdapter(objAdapter);

			// The stored value is in minutes, default 10. Spinner positions 0 to 14 stand for 1 to
			// 15 minutes, and each later position adds five minutes. So a stored 20 becomes 12 +
			// 20 / 5 = 16, which selects position 15.
			int snoozeDuration = objSharedPreferences.getInt("com.daldedor.radioapp.snooze_duration", 10);
			if (snoozeDuration > 15) {
				snoozeDuration = 12 + snoozeDuration / 5;
			}

			ddlSnoozeDuration.setSelection(snoozeDuration - 1); // Subtract one so 0 relates to 1 minute.

			 ddlSnoozeDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int intPosition, long arg) {
					SharedPreferences.Editor objEditor = objSharedPreferences.edit();
					// Reverses the mapping above: position 15 gives 16, which is above 15, so 5 *
					// (16 - 12) = 20 minutes are stored; position 9 gives 10 and is stored
					// unchanged.
					int intSnoozeDuration = intPosition + 1;
					if (intSnoozeDuration > 15) {
						intSnoozeDuration = 5 * (intSnoozeDuration - 12);
					}
					objEditor.putInt("com.daldedor.radioapp.snooze_duration", intSnoozeDuration);
					objEditor.apply();
				}

				public void onNothingSelected(AdapterView<?> arg0) {}
			});

			Button cmdLogout = (Button) findViewById(R.id.cmdSettingsUserLogout);
			// Enabled only when the caller reported a logged-in user.
			cmdLogout.setEnabled(blnUserIsLoggedIn);
			cmdLogout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clearing the field as well keeps the button disabled if the state is saved
					// and restored.
					blnUserIsLoggedIn = false;
					v.setEnabled(false);

					SharedPreferences.Editor objEditor = objSharedPreferences.edit();
					// Removes the stored cookies key, then has UsersUser clear its own stored user
					// data.
					objEditor.remove("com.daldedor.radioapp.user_cookies");
					objEditor.apply();
					UsersUser.clearSharedPreferences(Settings.this);
				}
			});
		} catch (Exception theException) {
			Log.e(TAG_NAME, "Exception populating view:");
			theException.printStackTrace();
		}

	}
}
