/*
 * Shows a dialog that lets the user pick one of a station's transmitters from a spinner and
 * reports the choice to the hosting activity. newInstance packs the station and a package name
 * into the fragment arguments. onCreateView reads the station back, fills in the logo and spinner,
 * and wires the save button. That button passes the station and the selected spinner position to
 * the activity's TransmitterDialogListener, then closes the dialog. If the arguments hold no
 * station, only the bare layout is returned.
 */
package com.daldedor.radioapp.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.facebook.drawee.view.SimpleDraweeView;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;

import java.util.regex.Pattern;

public class TransmitterDialog extends DialogFragment
{
	private static final String KEY_STATION = "com.daldedor.radioapp.dialog.TransmitterDialog.station";
	private static final String KEY_PACKAGE_NAME = "com.daldedor.radioapp.dialog.TransmitterDialog.package_name";

	/**
	 * The hosting activity must implement this, because the save handler casts getActivity() to
	 * it; any other host fails with a ClassCastException on save.
	 */
	public interface TransmitterDialogListener
	{
		void onTransmitterDialogSave(Station objStation, int intTransmitterPosition);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.DefaultDialogTheme);
	}

	/**
	 * Arguments go into a Bundle rather than fields, so the framework restores them when it
	 * recreates the fragment.
	 */
	public static TransmitterDialog newInstance(final Station objStation, final String strPackageName)
	{
		final Bundle objArguments = new Bundle();
		objArguments.putParcelable(KEY_STATION, objStation);
		objArguments.putString(KEY_PACKAGE_NAME, strPackageName);
		final TransmitterDialog objDialog = new TransmitterDialog();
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
		final View objView = objInflater.inflate(R.layout.transmitter_dialog, objParent);

		objDialog.setTitle(R.string.transmitter_dialog_title);

		final Station objStation =
			objExtra.getParcelable(KEY_STATION);

		if (objStation != null)
		{
			final SimpleDraweeView objLogoImageView =
				(SimpleDraweeView)objView.findViewById(R.id.transmitterDialogStationLogo);

			objStation.setIconImage(objInflater.getContext(), objLogoImageView);

			final Spinner objTransmittersList =
				(Spinner)objView.findViewById(R.id.transmitterDialogTransmittersList);

			// There is one entry per transmitter, in list order, so spinner position N maps
			// directly to arrTransmitters index N, which is the value the save handler reports.
			final String arrOptions[] = new String[objStation.arrTransmitters.size()];

			for (int intX = 0; intX < objStation.arrTransmitters.size(); intX++)
			{
				// Strips a "StationName (Label)" wrapper down to "Label", e.g. "Hits (North)"
				// becomes "North"; names not in that form are kept whole. The station name is matched
				// literally.
				arrOptions[intX] = objStation.arrTransmitters.get(intX).strName.replaceAll(
					"(?m)^" + Pattern.quote(objStation.strName) + " \\((.*?)\\)$", "$1"
				);
			}

			final ArrayAdapter<String> objAdapter = new ArrayAdapter<>(
				objView.getContext(), android.R.layout.simple_spinner_item, arrOptions
			);

			objAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item
			);
			objTransmittersList.setAdapter(objAdapter);

			objAdapter.notifyDataSetChanged();

			final Button objSaveButton =
				(Button)objView.findViewById(R.id.transmitterDialogSave);

			objSaveButton.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View objView)
				{
					((TransmitterDialogListener)getActivity()).onTransmitterDialogSave(
						objStation, objTransmittersList.getSelectedItemPosition()
					);

					// Any exception from dismiss is swallowed, and by then the listener call above
					// has already taken effect.
					try
					{
						objDialog.dismiss();
					}
					catch (final Exception objDismissError) { }
				}
			});
		}

		return objView;
	}
}
