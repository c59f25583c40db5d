/*
 * Inflates whatever layout id newInstance stored in the fragment's arguments.
 */
package com.velsaro.btmp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows one layout and nothing else, such as the home page or the disclaimer.
 */
public class DisplayOnlyFragment extends Fragment {

	public static DisplayOnlyFragment newInstance(int layout) {
		DisplayOnlyFragment f = new DisplayOnlyFragment();
		Bundle args = new Bundle();
		// The id is kept in the arguments rather than in a field, because Android restores the
		// arguments when it recreates the fragment, for example after rotation.
		args.putInt("layout", layout);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getArguments().getInt("layout"), container, false);
	}
}
