/*
 * A ViewPager that stops paging while AppSetting.isBehindShowing is set, so the swipe is passed on
 * to its parent views.
 */
package com.velsaro.btmp.myClass;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velsaro.btmp.AppSetting.AppSetting;

public class MyViewPager extends ViewPager{

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While the sliding menu is showing, the pager neither takes nor handles a swipe.
		if (AppSetting.isBehindShowing){
			return false;
		}else{
			return super.onInterceptTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (AppSetting.isBehindShowing){
			// onTouchEvent has to refuse as well, because a touch that no child takes reaches the
			// pager directly, even when the pager did not intercept it.
			return false;
		}else{
			return super.onTouchEvent(ev);
		}
	}

}
