package com.velsaro.btmp.myClass;

import android.support.v4.view.ViewPager;

/**
 * A PageIndicator is responsible to show an visual indicator on the total views
 * number and the current visible view.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
	/**
	 * <p>
	 * Bind the indicator to a ViewPager.
	 * </p>
	 * 
	 * @param view
	 */
	public void setViewPager(ViewPager view);

	/**
	 * <p>
	 * Bind the indicator to a ViewPager.
	 * </p>
	 * 
	 * @param view
	 * @param initialPosition
	 */
	public void setViewPager(ViewPager view, int initialPosition);

	/**
	 * <p>
	 * Set the current page.
	 * </p>
	 * 
	 * @param item
	 */
	public void setCurrentItem(int item);

	/**
	 * <p>
	 * Set a page change listener which will receive forwarded events.
	 * </p>
	 * 
	 * @param listener
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * Returns the ViewPager bound through setViewPager.
	 */
	public ViewPager getViewPager();
}
