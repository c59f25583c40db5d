/*
 * Registers itself as a page-change listener of one ViewPager and keeps the selected page in
 * mSelectedIndex. After every change of page or pager, it works out again which arrows to show.
 * Pager events go on, unchanged and after the arrows are updated, to the single listener set
 * through setOnPageChangeListener.
 */
package com.velsaro.btmp.myClass;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Shows an arrow at the left while a page comes before the current one, and an arrow at the right
 * while a page comes after it.
 */
public class IconPageIndicator extends LinearLayout implements PageIndicator {

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mSelectedIndex;
	private ImageView mLeft;
	private ImageView mRight;

	public IconPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mLeft = new ImageView(context);
		mRight = new ImageView(context);
		addView(mLeft);
		// A zero-width spacer with weight 1 takes all free width and pushes the right arrow to the
		// far end. The children are then the left arrow at 0, the spacer at 1 and the right arrow
		// at 2.
		addView(new View(context), new LayoutParams(0, 0, 1));
		addView(mRight);
		updateArrows();
	}

	/**
	 * Sets the pictures of the left and right arrows.
	 */
	public void setArrow(int leftRes, int rightRes) {
		mLeft.setImageResource(leftRes);
		mRight.setImageResource(rightRes);
	}

	private void updateArrows() {
		// Without a pager or adapter the count is 0, so both arrows hide. With 2 pages, index 0
		// shows only the right arrow and index 1 only the left.
		int count = (mViewPager != null && mViewPager.getAdapter() != null) ? mViewPager.getAdapter().getCount() : 0;
		mLeft.setVisibility(mSelectedIndex > 0 ? VISIBLE : INVISIBLE);
		mRight.setVisibility(mSelectedIndex < count - 1 ? VISIBLE : INVISIBLE);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Returning early for the same pager keeps this view from being added twice as that
		// pager's listener.
		if (mViewPager == view)
			return;
		if (mViewPager != null)
			mViewPager.removeOnPageChangeListener(this);
		mViewPager = view;
		view.addOnPageChangeListener(this);
		mSelectedIndex = view.getCurrentItem();
		updateArrows();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// The index is set first so the arrows are right even without a pager; when the page
		// changes, the pager's own onPageSelected call sets it again.
		mSelectedIndex = item;
		if (mViewPager != null)
			mViewPager.setCurrentItem(item);
		updateArrows();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public ViewPager getViewPager() {
		return mViewPager;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		mSelectedIndex = position;
		updateArrows();
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}
}
