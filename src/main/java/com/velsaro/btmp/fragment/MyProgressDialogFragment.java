/*
 * Builds a spinner-style ProgressDialog with no message; whether it can be dismissed is set on the
 * fragment.
 */
package com.velsaro.btmp.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An indeterminate progress dialog.
 */
public class MyProgressDialogFragment extends DialogFragment {

	/**
	 * Returns a new dialog fragment; this instance is left as it is.
	 */
	public MyProgressDialogFragment newInstance(boolean cancelable) {
		MyProgressDialogFragment f = new MyProgressDialogFragment();
		// DialogFragment passes this flag on to the dialog that it shows.
		f.setCancelable(cancelable);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		return dialog;
	}
}
