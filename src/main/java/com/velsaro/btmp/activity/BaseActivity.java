/*
 * Builds a sliding side menu: onCreate puts menu_frame behind the content and fills it with a
 * SampleListFragment_4 kept in mFrag. It then sizes the menu offset from the screen width and
 * orientation, and turns off swipe gestures so only code opens or closes the menu. getListFragment
 * hands back mFrag when it is that exact fragment class.
 */
package com.velsaro.btmp.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;

import com.actionbarsherlock.app.ActionBar;
import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.R;
import com.velsaro.btmp.fragment.SampleListFragment_4;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

public class BaseActivity extends SlidingFragmentActivity {
	
	private int mTitleRes;
	protected Fragment mFrag;
	private SlidingMenu sm;
	private ActionBar ab;
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBehindContentView(R.layout.menu_frame);
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		// Applies AppSetting.Current_LANGUAGE to this activity before the menu fragment is
		// committed.
		AppSetting.setLocalization(this, AppSetting.Current_LANGUAGE);
		mFrag = new SampleListFragment_4();
		t.replace(R.id.menu_frame, mFrag);
		t.commit();
		
		
		SlidingMenu sm =  getSlidingMenu();
		
		Display display = getWindowManager().getDefaultDisplay();
		int width;
		
        // Display.getSize exists from API 13, one level above HONEYCOMB_MR1, so older devices fall
        // back to getWidth.
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR1){
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
        	
        	width = display.getWidth();  // deprecated
        	
        }
        
        // The offset is a share of the width: a 1280-pixel landscape screen gives
        // (int)(1280*0.75f) = 960, and a 720-pixel portrait screen gives (int)(720*0.15f) = 108.
        if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			
			 getSlidingMenu().setBehindOffset((int)(width*0.75f));
			
		} else {
						
			 getSlidingMenu().setBehindOffset((int)(width*0.15f));
			 
		}
		
		sm.setFadeDegree(0.0f);
		
	    sm.setBehindScrollScale(0.0f);
		
	    // With both touch modes set to NONE, swipes on neither the content nor the menu move the
	    // menu.
	    sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	    
		sm.setTouchModeBehind(SlidingMenu.TOUCHMODE_NONE);
	    
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	}
	
	public Fragment getListFragment(){
    	// Class equality is exact, so a subclass of SampleListFragment_4 held in mFrag yields
    	// null.
    	return (mFrag.getClass().equals(SampleListFragment_4.class))?mFrag:null;
    	}

	}
