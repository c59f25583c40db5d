/*
 * Toggle button that ignores touches while AppSetting.isBehindShowing is true and lets listeners
 * tell code-driven changes from user taps through isNotSetByUser.
 */
package com.velsaro.btmp.myClass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ToggleButton;

import com.velsaro.btmp.AppSetting.AppSetting;

public class MyToggleButton extends ToggleButton{
	
	/**
	 * Set only while setChecked(Boolean) runs the listener.
	 */
	private Boolean isCheckedProgramatically = false; //if changed programmatically, using this flag on listener event
	
	public MyToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Overloads setChecked(boolean) rather than overriding it, so only calls passing a Boolean
	 * raise the flag, and only while the listener runs.
	 */
	public void setChecked(Boolean value) {
		isCheckedProgramatically = true;
		super.setChecked(value);
		isCheckedProgramatically = false;
	}
   
	public Boolean isNotSetByUser()
	{
		return isCheckedProgramatically;
	} 
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (AppSetting.isBehindShowing){
			return false;
		}else{
			return super.onTouchEvent(ev);
		}
	}
}
