/*
 * Shows an indeterminate, cancelable progress dialog while an update runs and tells the hosting
 * activity when the user cancels it.
 */
package com.daldedor.radioapp.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.daldedor.radioapp.R;

public class UpdatingDialog extends DialogFragment
{
	public interface UpdatingDialogListener
	{
		void onUpdatingDialogCancelled();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.DefaultDialogTheme);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final ProgressDialog objDialog = new ProgressDialog(getActivity());

		// Because the dialog is cancelable, the back key cancels it, and that reaches onCancel
		// below.
		objDialog.setCancelable(true);
		objDialog.setIndeterminate(true);
		objDialog.setTitle(R.string.dialog_updating_please_wait_title);
		objDialog.setMessage(getString(R.string.dialog_updating_please_wait_message));

		return objDialog;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// The host must implement UpdatingDialogListener or this cast throws; a null activity
		// after detaching skips the callback.
		UpdatingDialogListener objHost = (UpdatingDialogListener)getActivity();

		if (objHost != null)
		{
			objHost.onUpdatingDialogCancelled();
		}
	}
}
