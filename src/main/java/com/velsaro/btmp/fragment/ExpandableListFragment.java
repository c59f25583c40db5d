/*
 * Looks the list up again in the fragment's current view on every call.
 */
package com.velsaro.btmp.fragment;

import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;

/**
 * A fragment whose view holds an ExpandableListView with the id android.R.id.list.
 */
public class ExpandableListFragment extends Fragment {

	public ExpandableListView getExpandableListView() {
		// getView() is null before onCreateView and after onDestroyView, so this call works only
		// while the view exists.
		return (ExpandableListView) getView().findViewById(android.R.id.list);
	}
}
