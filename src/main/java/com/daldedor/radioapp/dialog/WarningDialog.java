/*
 * Shows a simple alert with a warning icon, a title, a message and an OK button, with both texts
 * supplied through newInstance.
 */
package com.daldedor.radioapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.daldedor.radioapp.R;

public class WarningDialog extends DialogFragment
{
	private static final String KEY_TITLE = "com.daldedor.radioapp.dialog.WarningDialog.title";
	private static final String KEY_MESSAGE = "com.daldedor.radioapp.dialog.WarningDialog.message";

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL,R.style.DefaultDialogTheme);
	}

	/**
	 * The title and message go into the fragment arguments, so the same texts reappear when the
	 * framework recreates the dialog, for example after rotation.
	 */
	public static WarningDialog newInstance(final String strTitle, final String strMessage)
	{
		final WarningDialog objDialog = new WarningDialog();

		Bundle objExtras = new Bundle();
		objExtras.putString(
			KEY_TITLE, strTitle
		);
		objExtras.putString(
			KEY_MESSAGE, strMessage
		);

		objDialog.setArguments(objExtras);

		return objDialog;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Bundle objExtras = this.getArguments();

		return new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(objExtras.getString(KEY_TITLE))
			.setMessage(objExtras.getString(KEY_MESSAGE))
			.setPositiveButton(R.string.button_ok, null)
			.create();
	}
}
