/*
 * Browser screen with refresh, back and forward buttons around a MyWebView. newInstance stores the
 * URL in the arguments, onCreate reads it into path, and onActivityCreated finds the views,
 * configures the web view and loads that URL. The WebViewClient shows the progress bar while a
 * page loads. When the page finishes, it enables back and forward only where the history allows.
 */
package com.velsaro.btmp.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.R;
import com.velsaro.btmp.activity.MainActivity;
import com.velsaro.btmp.myClass.MyButton;
import com.velsaro.btmp.myClass.MyWebView;

@SuppressLint("ValidFragment")
public class WebBrowserFragment extends Fragment {
	private View v;
	private String path;
	private MyWebView myWV;
	private ProgressBar prg;
	private MyButton btnRefresh;
	private MyButton btnBack;
	private MyButton btnNext;

	/**
	 * The path travels in the arguments bundle so the fragment framework can recreate the fragment
	 * with the same URL.
	 */
	public static WebBrowserFragment newInstance(String path) {
		WebBrowserFragment f = new WebBrowserFragment();
		// Supply path input as an argument.
		Bundle args = new Bundle();
		args.putString("path", path);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps path across activity recreation; the views are still
		// rebuilt through onCreateView and onActivityCreated.
		setRetainInstance(true);
		// With no arguments, the exception is swallowed and path stays null, and that null is then
		// passed to loadUrl.
		try {
			path = getArguments().getString("path");
		} catch (Exception e) {
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.web_container_with_bar, container, false);
		return v;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MainActivity act = (MainActivity) getActivity();
		AppSetting.isBehindShowing = act.getSlidingMenu().isBehindShowing();

		myWV = (MyWebView) v.findViewById(R.id.webview);
		btnBack = (MyButton) v.findViewById(R.id.btnBack);
		btnNext = (MyButton) v.findViewById(R.id.btnNext);
		btnRefresh = (MyButton) v.findViewById(R.id.btnRefresh);
		prg = (ProgressBar) v.findViewById(R.id.loadingView);
		// Hidden until the first onPageStarted.
		prg.setVisibility(View.GONE);

		btnRefresh.setOnClickListener(myOnClickListener);
		btnBack.setOnClickListener(myOnClickListener);
		btnNext.setOnClickListener(myOnClickListener);
		myWV.getSettings().setJavaScriptEnabled(true);
		myWV.getSettings().setUserAgentString(
				"Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
		myWV.getSettings().setDomStorageEnabled(true);
		myWV.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(myWV, url, favicon);
				prg.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(myWV, url);
				prg.setVisibility(View.GONE);
				// Refreshed only after each page finishes, so the states include the page just
				// loaded.
				btnBack.setEnabled(myWV.canGoBack());
				btnNext.setEnabled(myWV.canGoForward());
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			    // Every SSL certificate error cancels the load, so such pages are not shown.
			    handler.cancel();
			}

		});
		myWV.loadUrl(path);
	}
	
	private View.OnClickListener myOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// One listener serves all three buttons and dispatches on the clicked view's id.
			switch(v.getId()){
			case R.id.btnRefresh:
				myWV.reload();
				break;
			case R.id.btnBack:
				myWV.goBack();
				break;				
			case R.id.btnNext:
				myWV.goForward();
				break;
			}			
		}		
	};
	
	protected boolean dispatchKeyEvent(KeyEvent event) {
		// A back key press returns false without reaching the activity. Every other event,
		// including the back key release, goes to the activity's dispatchKeyEvent.
		if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			return false;
		}else{
			return super.getActivity().dispatchKeyEvent(event);
		}
	}
	
	public void onDestoryView() {
		super.onDestroyView();
	}
}
