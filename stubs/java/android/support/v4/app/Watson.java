/*
 * Only options-panel calls are handled; they go first to the activity's abstract methods, then to
 * menu fragments from the support manager's added list, which must be a FragmentManagerImpl. Any
 * listening fragment makes the menu show; a selection stops at the first handler returning true.
 */
package android.support.v4.app;

import android.view.Window;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Stand-in for ActionBarSherlock's Watson, the base of SherlockFragmentActivity. ABS 4.4.0's own
 * class reads FragmentActivity.mFragments as a FragmentManagerImpl, which support 25 no longer
 * has, so the build leaves it out and this one hands the options menu calls to the activity and
 * to its added fragments that show a menu.
 */
public abstract class Watson extends FragmentActivity implements ActionBarSherlock.OnCreatePanelMenuListener, ActionBarSherlock.OnPreparePanelListener, ActionBarSherlock.OnMenuItemSelectedListener {

	public interface OnCreateOptionsMenuListener {
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater);
	}

	public interface OnPrepareOptionsMenuListener {
		public void onPrepareOptionsMenu(Menu menu);
	}

	public interface OnOptionsItemSelectedListener {
		public boolean onOptionsItemSelected(MenuItem item);
	}

	public abstract boolean onCreateOptionsMenu(Menu menu);

	public abstract boolean onPrepareOptionsMenu(Menu menu);

	public abstract boolean onOptionsItemSelected(MenuItem item);

	public abstract MenuInflater getSupportMenuInflater();

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		if (featureId != Window.FEATURE_OPTIONS_PANEL)
			return false;
		boolean show = onCreateOptionsMenu(menu);
		for (Fragment f : menuFragments()) {
			if (f instanceof OnCreateOptionsMenuListener) {
				((OnCreateOptionsMenuListener) f).onCreateOptionsMenu(menu, getSupportMenuInflater());
				show = true;
			}
		}
		return show;
	}

	@Override
	public boolean onPreparePanel(int featureId, android.view.View view, Menu menu) {
		if (featureId != Window.FEATURE_OPTIONS_PANEL)
			return false;
		boolean show = onPrepareOptionsMenu(menu);
		for (Fragment f : menuFragments()) {
			if (f instanceof OnPrepareOptionsMenuListener) {
				((OnPrepareOptionsMenuListener) f).onPrepareOptionsMenu(menu);
				show = true;
			}
		}
		return show && menu.hasVisibleItems();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (featureId != Window.FEATURE_OPTIONS_PANEL)
			return false;
		if (onOptionsItemSelected(item))
			return true;
		for (Fragment f : menuFragments()) {
			if (f instanceof OnOptionsItemSelectedListener && ((OnOptionsItemSelectedListener) f).onOptionsItemSelected(item))
				return true;
		}
		return false;
	}

	/** The added fragments that are shown and have a visible menu. */
	private java.util.List<Fragment> menuFragments() {
		java.util.List<Fragment> list = new java.util.ArrayList<Fragment>();
		java.util.List<Fragment> added = ((FragmentManagerImpl) getSupportFragmentManager()).mAdded;
		if (added != null) {
			for (Fragment f : added) {
				if (f != null && !f.mHidden && f.mHasMenu && f.mMenuVisible)
					list.add(f);
			}
		}
		return list;
	}
}
