/*
 * Shows a transmitter picker that also asks a remote postcode service which area the device's
 * location is in and suggests the transmitter that covers it. onCreateView stores the station and
 * last location in fields, starts a FetchTransmitterLocation task, then builds the spinner and two
 * buttons; locationUpdated reruns the task for a newer fix. The task matches the returned area
 * keys, then the county, against each transmitter's location names and records the index found.
 * Its onPostExecute swaps the waiting panel for the suggestion and preselects it unless the user
 * has already touched the spinner.
 */
package com.daldedor.radioapp.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.daldedor.lib.Log;
import com.daldedor.lib.StringFunctions;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;
import com.daldedor.radioapp.station.Transmitter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TransmitterLocationDialog extends DialogFragment
{
	private static final String TAG_NAME = "TransmitterLocationDialog";

	private static final String KEY_STATION = "com.daldedor.radioapp.dialog.TransmitterLocationDialog.station";
	private static final String KEY_PACKAGE_NAME = "com.daldedor.radioapp.dialog.TransmitterLocationDialog.package_name";
	private static final String KEY_LAST_LOCATION = "com.daldedor.radioapp.dialog.TransmitterLocationDialog.last_location";

	/**
	 * These fields are shared between the UI thread and the background task, which reads
	 * objLocation and objStation and writes intSuggestedTransmitterPosition.
	 */
	private View objView;
	private Station objStation;
	private Location objLocation;

	/**
	 * This is an index into objStation.arrTransmitters, not into the spinner, and it stays -1
	 * until a lookup finds a matching transmitter.
	 */
	private int intSuggestedTransmitterPosition = -1;
	/**
	 * Set on the first touch of the spinner, so a late lookup result does not override a choice
	 * the user has started making.
	 */
	private boolean blnTransmitterSpinnerTouched = false;
	/**
	 * True when the station's first transmitter is left out of the spinner; spinner positions are
	 * then one less than transmitter indices.
	 */
	private boolean blnSkipFirst;

	public interface TransmitterLocationDialogListener
	{
		void onTransmitterLocationDialogSave(Station objStation, int intTransmitterPosition);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.DefaultDialogTheme);
	}

	/**
	 * The location may be null. The lookup then returns at once, and onPostExecute leaves the
	 * waiting panel unchanged.
	 */
	public static TransmitterLocationDialog newInstance(
		final Station objStation, final String strPackageName, final Location objLocation
	)
	{
		final Bundle objArguments = new Bundle();
		objArguments.putParcelable(KEY_STATION, objStation);
		objArguments.putString(KEY_PACKAGE_NAME, strPackageName);
		objArguments.putParcelable(KEY_LAST_LOCATION, objLocation);

		final TransmitterLocationDialog objDialog = new TransmitterLocationDialog();
		objDialog.setArguments(objArguments);

		return objDialog;
	}

	@Override
	public View onCreateView(
		final LayoutInflater objInflater,
		final ViewGroup objParent,
		final Bundle savedInstanceState
	)
	{
		final Bundle objExtra = this.getArguments();
		final Dialog objDialog = this.getDialog();

		objView = objInflater.inflate(R.layout.transmitterlocation_dialog, objParent);

		objDialog.setTitle(R.string.transmitter_dialog_title);

		objStation = objExtra.getParcelable(KEY_STATION);

		// Without a station there is nothing to list or look up, so the layout is returned with no
		// spinner content, button handlers or lookup.
		if (objStation == null)
		{
			return objView;
		}

		objLocation = objExtra.getParcelable(KEY_LAST_LOCATION);

		// The lookup starts before the spinner exists. This works because onPostExecute is posted
		// to the UI thread and cannot run until this method has returned and the views are in
		// place.
		getTransmitterLocationForLocation();

		final SimpleDraweeView objLogoImageView =
			(SimpleDraweeView)objView.findViewById(R.id.transmitterDialogStationLogo);

		objStation.setIconImage(objInflater.getContext(), objLogoImageView);

		// For one station, matched by name without regard to case, the first transmitter entry is
		// hidden from the list.
		this.blnSkipFirst = objStation.strName.equalsIgnoreCase("My Music Radio");

		// Example: with four transmitters and blnSkipFirst set, the array holds three entries, and
		// transmitters 1 to 3 land in slots 0 to 2. Each name gets the same "Station (Label)" to
		// "Label" stripping as in the plain transmitter dialog.
		final String arrOptions[] = new String[
			objStation.arrTransmitters.size() - (this.blnSkipFirst ? 1 : 0)
		];

		for (int intX = (this.blnSkipFirst ? 1 : 0); intX < objStation.arrTransmitters.size(); intX++)
		{
			arrOptions[intX - (this.blnSkipFirst ? 1 : 0)] =
				objStation.arrTransmitters.get(intX).strName.replaceAll(
					"(?m)^" + Pattern.quote(objStation.strName) + " \\((.*?)\\)$", "$1"
				);
		}

		final Spinner objTransmittersList =
			(Spinner)objView.findViewById(R.id.transmitterDialogTransmittersList);

		final ArrayAdapter<String> objAdapter = new ArrayAdapter<>(
			objView.getContext(), android.R.layout.simple_spinner_item, arrOptions
		);

		objAdapter.setDropDownViewResource(
			android.R.layout.simple_spinner_dropdown_item
		);
		objTransmittersList.setAdapter(objAdapter);

		objAdapter.notifyDataSetChanged();

		// Returning false leaves the event to the spinner so it still opens normally; the listener
		// only records that the user interacted with it.
		objTransmittersList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				blnTransmitterSpinnerTouched = true;
				return false;
			}
		});

		final Button objUseTransmitterSuggestedButton =
			(Button)this.objView.findViewById(R.id.cmdUseTransmitterSuggestedForLocation);

		// Sends the stored suggestion index, which is already a transmitter index, so no skip
		// offset is added here.
		objUseTransmitterSuggestedButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View objView)
			{
				((TransmitterLocationDialogListener)getActivity())
					.onTransmitterLocationDialogSave(
						objStation, intSuggestedTransmitterPosition
					);

				try
				{
					objDialog.dismiss();
				}
				catch (final Exception objDismissError) { }
			}
		});

		final Button objSaveButton =
			(Button)objView.findViewById(R.id.transmitterDialogSave);

		// Adds the skip offset back so the listener always receives an index into arrTransmitters.
		// For example, spinner position 0 becomes transmitter 1 when the first entry is hidden.
		objSaveButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View objView)
			{
				((TransmitterLocationDialogListener)getActivity())
					.onTransmitterLocationDialogSave(
						objStation,
						objTransmittersList.getSelectedItemPosition() + (blnSkipFirst ? 1 : 0)
					);

				try
				{
					objDialog.dismiss();
				}
				catch (final Exception objDismissError) { }
			}
		});

		return objView;
	}

	/**
	 * Each call starts another independent lookup, and whichever lookup finishes last decides the
	 * suggestion shown.
	 */
	public void locationUpdated(Location objLocation)
	{
		this.objLocation = objLocation;

		getTransmitterLocationForLocation();
	}

	private void getTransmitterLocationForLocation()
	{
		new FetchTransmitterLocation(this).execute();
	}

	/**
	 * This static nested class holds only a weak reference to the dialog, so a pending network
	 * call does not keep a closed dialog alive; each step rechecks that the dialog still exists.
	 */
	private static class FetchTransmitterLocation extends
		AsyncTask<Void, Void, Void> {
		private final WeakReference<TransmitterLocationDialog> objParent;
		/**
		 * Set in the background and read in onPostExecute; null means that no area or county
		 * matched.
		 */
		private Transmitter objTransmitterForLocation;

		FetchTransmitterLocation(final TransmitterLocationDialog objParent)
		{
			this.objParent = new WeakReference<TransmitterLocationDialog>(objParent);
		}

		@Override
		protected Void doInBackground(final Void... arrUnused)
		{
			final TransmitterLocationDialog objParent = this.objParent.get();

			if (objParent == null || objParent.objLocation == null)
			{
				return null;
			}

			try
			{
				final URL objAPIURL;

				// Signed request: MD5 of the salted coordinates is appended to the URL
				final String strInput = "<SALT_PREFIX>" + objParent.objLocation.getLatitude() +
					objParent.objLocation.getLongitude() + "<SALT_SUFFIX>";

				final String md5 = StringFunctions.digest(strInput, "MD5");

				Log.d(TAG_NAME, "TransmitterLocationDialog -> FetchTransmitterLocation -> doInBackground()");

				final HttpURLConnection objAPIConnection;

				// The request path is the base URL from resources followed by the latitude, the
				// longitude and the digest, each ending in a slash.
				objAPIURL = new URL(
					objParent.getResources().getString(R.string.postcode_api)
					+ String.valueOf(objParent.objLocation.getLatitude()) + "/"
					+ String.valueOf(objParent.objLocation.getLongitude()) + "/"
					+ md5 + "/"
				);

				objAPIConnection = (HttpURLConnection)objAPIURL.openConnection();

				// Allows five seconds to connect and ten to read. A timeout throws, lands in the
				// catch below and leaves no suggestion.
				objAPIConnection.setConnectTimeout(5000);
				objAPIConnection.setReadTimeout(10000);
				objAPIConnection.connect();

				final InputStream objAPIStream = objAPIConnection.getInputStream();
				final BufferedReader objAPIReader =
					new BufferedReader(new InputStreamReader(objAPIStream));

				final StringBuilder objAPIResponse = new StringBuilder();

				String strLine;

				while ((strLine = objAPIReader.readLine()) != null)
				{
					objAPIResponse.append(strLine);
				}

				final String strResponse = objAPIResponse.toString();

				objAPIStream.close();

				objAPIConnection.disconnect();

				final JSONObject objJSON = new JSONObject(strResponse);

				// Area names are the keys of an "area" object and are tried first, in the
				// iterator's order.
				final JSONObject objAreas = objJSON.optJSONObject("area");
				boolean blnFoundArea = false;

				if (objAreas != null)
				{
					Iterator<String> keys = objAreas.keys();

					// For each key, transmitters are scanned in list order, and the first one that
					// lists that area (ignoring case) wins; the count before the break gives its
					// index. Example: a match in the third transmitter stores 2.
					while (keys.hasNext() && !blnFoundArea)
					{
						final String strKey = keys.next();

						int intTransmitterPosition = 0;

						for (final Transmitter objTransmitter : objParent.objStation.arrTransmitters)
						{
							for (final String strTransmitterArea : objTransmitter.arrLocations)
							{
								if (strTransmitterArea.equalsIgnoreCase(strKey))
								{
									this.objTransmitterForLocation = objTransmitter;

									objParent.intSuggestedTransmitterPosition = intTransmitterPosition;

									blnFoundArea = true;
									break;
								}
							}

							if (blnFoundArea)
							{
								break;
							}

							intTransmitterPosition++;
						}
					}
				}

				// Falls back to the "county" string when no area key matched, including when
				// "area" is missing; an absent or empty county leaves no suggestion.
				if (!blnFoundArea)
				{
					final String strCounty = objJSON.optString("county", "");

					if (!strCounty.isEmpty())
					{
						int intTransmitterPosition = 0;

						for (final Transmitter objTransmitter : objParent.objStation.arrTransmitters)
						{
							// Here the break leaves only the inner loop, so scanning continues and
							// a later transmitter that also lists the county replaces the earlier
							// match.
							for (final String strTransmitterArea : objTransmitter.arrLocations)
							{
								if (strTransmitterArea.equalsIgnoreCase(strCounty))
								{
									this.objTransmitterForLocation = objTransmitter;

									objParent.intSuggestedTransmitterPosition = intTransmitterPosition;

									break;
								}
							}

							intTransmitterPosition++;
						}
					}
				}
			}
			catch (Exception objGatherError)
			{
				// Network, HTTP and JSON parse failures end here with objTransmitterForLocation
				// still null, so onPostExecute shows the no-suggestion text.
				Log.e(
					TAG_NAME,
					"Exception thrown fetching transmitter location for geographic location"
				);
				objGatherError.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void objUnused)
		{
			super.onPostExecute(objUnused);

			try
			{
				final TransmitterLocationDialog objParent = this.objParent.get();

				// isAdded covers a dialog that was dismissed or detached while the request ran;
				// getResources and the views need an attached fragment.
				if (objParent == null || objParent.objLocation == null || !objParent.isAdded())
				{
					return;
				}

				final Button objTransmitterSuggestedButton =
					(Button)objParent.objView.findViewById(R.id.cmdUseTransmitterSuggestedForLocation);

				final LinearLayout objPleaseWait =
					(LinearLayout)objParent.objView.findViewById(R.id.transmitterLocationPleaseWait);

				final LinearLayout objTransmitterSuggested =
					(LinearLayout)objParent.objView.findViewById(R.id.transmitterLocationShowSuggested);

				final TextView objInstructionsLabel =
					(TextView)objParent.objView.findViewById(R.id.txtTransmitterLocationSelectFromListInstructions);

				final Spinner objTransmittersList =
					(Spinner)objParent.objView.findViewById(R.id.transmitterDialogTransmittersList);

				if (this.objTransmitterForLocation != null)
				{
					if (objTransmitterSuggestedButton != null)
					{
						// The button text is the resource prefix plus the full transmitter name,
						// not the stripped label shown in the spinner.
						objTransmitterSuggestedButton.setText(
							objParent.getResources().getText(
								R.string.transmitterlocation_dialog_choosesuggestedprefix
							) + " " + this.objTransmitterForLocation.strName
						);
					}

					if (objPleaseWait != null)
					{
						objPleaseWait.setVisibility(LinearLayout.GONE);
					}

					if (objTransmitterSuggested != null)
					{
						objTransmitterSuggested.setVisibility(LinearLayout.VISIBLE);
					}

					if (objInstructionsLabel != null)
					{
						objInstructionsLabel.setText(
							R.string.transmitterlocation_dialog_instructions2
						);
					}

					// Converts the transmitter index back to a spinner position; for example,
					// index 3 with the first entry hidden selects position 2.
					if (objTransmittersList != null && !objParent.blnTransmitterSpinnerTouched)
					{
						objTransmittersList.setSelection(
							objParent.intSuggestedTransmitterPosition - (objParent.blnSkipFirst ? 1 : 0),
							true
						);
					}
				}
				else
				{
					// With no match, the waiting and suggestion panels are both hidden and the
					// instructions switch to the no-suggestion text, leaving only a manual choice.
					if (objPleaseWait != null)
					{
						objPleaseWait.setVisibility(LinearLayout.GONE);
					}

					if (objTransmitterSuggested != null)
					{
						objTransmitterSuggested.setVisibility(LinearLayout.GONE);
					}

					if (objInstructionsLabel != null)
					{
						objInstructionsLabel.setText(
							R.string.transmitterlocation_dialog_no_suggested_location
						);
					}
				}
			}
			catch (Exception objGatherError)
			{
				Log.e(
					TAG_NAME,
					"Exception thrown updating transmitter location dialog with suggested location information"
				);
				objGatherError.printStackTrace();
			}
		}
	}
}
