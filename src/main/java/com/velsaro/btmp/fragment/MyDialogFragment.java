/*
 * Shows a one-button alert dialog whose title and message are string resource ids passed through
 * newInstance's arguments. onCreateDialog reads the ids, resolves them through the activity's
 * resources and builds the dialog, whose yes button dismisses this fragment.
 */
package com.velsaro.btmp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velsaro.btmp.R;

public class MyDialogFragment extends DialogFragment {
	/**
	 * Static, so it holds only the most recently created instance, shared across all instances.
	 */
	private static MyDialogFragment f = null;
	private Dialog dialog;
	/**
	 * Replaced by the argument values in onCreateDialog, where the reads sit in a try that
	 * swallows any exception.
	 */
	private int title=-1,content=-1;
	
	public static MyDialogFragment newInstance(int title,int content){
		f = new MyDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("content", content);
		f.setArguments(args);
		return f;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	try{
			title= getArguments().getInt("title");
			content = getArguments().getInt("content");
		}catch(Exception e){
		}
        dialog = new AlertDialog.Builder(getActivity())
        .setTitle(getActivity().getResources().getString(title))
        .setMessage(getActivity().getResources().getString(content))
        .setPositiveButton(getActivity().getResources().getString(R.string.ans_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Dismisses the fragment rather than only the dialog, so the fragment manager
            	// removes it as well.
            	MyDialogFragment.this.dismiss();
            }
        })
        .create();
        return dialog;
    }
}
