/*
 * Shows the disclaimer inside a ScrollViewExt and keeps the Agree button disabled until the text
 * has been scrolled to its end, or enables it at once if the text fits. A global-layout listener
 * measures the content after layout. When the content is taller than the view, it installs a
 * scroll listener that enables the button at the bottom. Agree stores the first-launch flag and
 * opens MainActivity.
 */
package com.velsaro.btmp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.velsaro.btmp.R;
import com.velsaro.btmp.myClass.MyApplication;
import com.velsaro.btmp.myClass.ScrollViewExt;
import com.velsaro.btmp.myClass.ScrollViewListener;

public class FirstDisclaimerActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.first_disclaimer);
		
		final Button btnAgree = (Button)findViewById(R.id.btnAgree);
		final ScrollViewExt sv = (ScrollViewExt) findViewById(R.id.sv);
		
		btnAgree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sets "firstlaunch" to 1 in the "VelsaRo" preferences. commit writes
				// synchronously, so the flag is stored before MainActivity starts.
				SharedPreferences settings = getSharedPreferences("VelsaRo", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("firstlaunch", 1);
				editor.commit();
				
				
				Intent intent = new Intent(FirstDisclaimerActivity.this.getApplicationContext(), MainActivity.class);
				startActivity(intent);
				finish();
				
				
			}
		});
		
		// Heights are only known after layout, so the check waits for a layout pass; the listener
		// stays registered and reruns on every later pass.
		ViewTreeObserver vto  = sv.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
             @Override
             public void onGlobalLayout() {

                     View view = sv.getChildAt(0);
                     Log.d("SV", "view.getHeight(): " + view.getHeight());
                     Log.d("SV","sv.getHeight(): " + sv.getHeight());
                     // Content taller than the view gives a positive diff: 1800 against 1200
                     // leaves 600, so the button starts disabled.
                     int diff = (view.getHeight() - sv.getHeight());
                     
                     // Enable the button right away if the text fits, otherwise once scrolled to the end
                     if (diff<=0)
                     	setBtnStatus(btnAgree, true);
                     else{
                     
                     	setBtnStatus(btnAgree, false);
                     	sv.setScrollViewListener(new ScrollViewListener() {

     						@Override
     						public void onScrollChanged(ScrollViewExt scrollView,
     								int x, int y, int oldx, int oldy) {
     							
     							View view =  scrollView.getChildAt(scrollView.getChildCount() - 1);
     							// Distance from the visible bottom to the content's bottom: a
     							// bottom of 1800, a height of 1200 and a scrollY of 600 give 0,
     							// which enables the button; nothing in this listener disables it
     							// again.
     							int diff = view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY());
     							if (diff<=0) {
     								
     								setBtnStatus(btnAgree, true);
     							}
     							
     						}

     		        		});
                     }
             }
	});
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// Paired with MyApplication.activityPaused in onPause.
		MyApplication.activityResumed();
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		MyApplication.activityPaused();
	}
	
	/**
	 * Enabled means background alpha 100 of 255 with white text, and disabled means alpha 40 with
	 * gray text; enabled and clickable are set together so the look matches the state.
	 */
	private void setBtnStatus (Button btn, boolean isEnabled) {
		if (isEnabled) {
			btn.getBackground().setAlpha(100);
			btn.setTextColor(Color.WHITE);
			btn.setEnabled(true);
			btn.setClickable(true);
		} else {
			btn.getBackground().setAlpha(40);
			btn.setTextColor(Color.GRAY);
			btn.setEnabled(false);
			btn.setClickable(false);
		}

	}
}
