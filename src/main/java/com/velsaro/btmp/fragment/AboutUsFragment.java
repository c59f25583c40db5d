/*
 * Inflates the about page and fills its two text views from the app_name string and
 * AppSetting.APP_VERSION.
 */
package com.velsaro.btmp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.R;

/**
 * Shows the app name and its version.
 */
public class AboutUsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.about_us, container, false);
		((TextView) v.findViewById(R.id.tvAppName)).setText(R.string.app_name);
		((TextView) v.findViewById(R.id.tvVersion)).setText(AppSetting.APP_VERSION);
		return v;
	}
}
