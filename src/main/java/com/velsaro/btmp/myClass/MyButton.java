/*
 * A Button that ignores touches while AppSetting.isBehindShowing is set, so the touch goes on to
 * its parents.
 */
package com.velsaro.btmp.myClass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.velsaro.btmp.AppSetting.AppSetting;

public class MyButton extends Button{

	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While the sliding menu is showing, the touch is not consumed.
		if (AppSetting.isBehindShowing){
			// ACTION_DOWN is refused too, so no later event of that gesture reaches the button.
			return false;
		}else{
			return super.onTouchEvent(ev);
		}
	}

}
