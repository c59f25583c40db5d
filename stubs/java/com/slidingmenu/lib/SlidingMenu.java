/*
 * place() recomputes the content's shift on each toggle, offset change and resize: width 480,
 * offset 60 gives 420.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library, which no registry serves: a menu view behind the content
 * view. While the menu shows, the content moves right so that only the behind offset of it stays
 * visible. There are no gestures or animations: the menu shows and hides at once.
 */
public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private boolean mBehindShowing = false;
	private int mBehindOffset = 0;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mAbove.setBackgroundColor(0xffffffff);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		place();
	}

	public void setBehindContent(android.view.View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	public void setContent(android.view.View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	public boolean isBehindShowing() {
		return mBehindShowing;
	}

	public void showAbove() {
		mBehindShowing = false;
		place();
	}

	public void toggle() {
		mBehindShowing = !mBehindShowing;
		place();
	}

	/** The width of the content that stays visible while the menu shows. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		((LayoutParams) mBehind.getLayoutParams()).rightMargin = offset;
		mBehind.requestLayout();
		place();
	}

	/**
	 * Ignores its argument, unlike the library's SlidingMenu, where fade, scroll scale and touch
	 * modes take effect.
	 */
	public void setFadeDegree(float degree) {
	}

	public void setBehindScrollScale(float scale) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setTouchModeBehind(int mode) {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		place();
	}

	private void place() {
		mBehind.setVisibility(mBehindShowing ? VISIBLE : INVISIBLE);
		mAbove.setTranslationX(mBehindShowing ? Math.max(getWidth() - mBehindOffset, 0) : 0);
	}
}
