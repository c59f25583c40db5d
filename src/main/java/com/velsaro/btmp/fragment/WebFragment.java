/*
 * Shows a local HTML page from the app's assets in a MyWebView. newInstance passes a path relative
 * to the assets' web folder, and onCreate reads it. onActivityCreated loads the page only after
 * confirming the asset exists.
 */
package com.velsaro.btmp.fragment;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsaro.btmp.R;
import com.velsaro.btmp.myClass.MyWebView;

import java.io.IOException;

@SuppressLint("ValidFragment")
public class WebFragment extends Fragment{
	private View v;
	private String path;
	
	
	public static WebFragment newInstance(String path) {
		WebFragment f = new WebFragment();
		// Supply path input as an argument.
		Bundle args = new Bundle();
		args.putString("path", path);
		f.setArguments(args);
		return f;
	}

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		try {
			path = getArguments().getString("path");
		} catch (Exception e) {
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.web_container, container, false);
		return v;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MyWebView myWV = (MyWebView) v.findViewById(R.id.webview);
		myWV.getSettings().setJavaScriptEnabled(true);
		StringBuffer url = new StringBuffer();
		url.append("file:///android_asset/web/");
		url.append(path);
		
		AssetManager mg = getResources().getAssets();
		try {
			// Only load the page if the asset exists
			mg.open("web/"+path).close();
			myWV.loadUrl(url.toString());
		} catch (IOException ex) {
			// A missing asset is only logged, and the web view is left blank.
			ex.printStackTrace();
		}
	}
	
	public void onDestoryView() {
		super.onDestroyView();
	}
}
