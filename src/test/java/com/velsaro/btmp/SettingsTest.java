/*
 * Robolectric tests for the settings screen and the two activities it opens, one managing the
 * product list and one choosing the language. `settings` opens the settings entry from the menu
 * and returns the list shown in the content frame, and `open` follows a row tap to the activity it
 * starts, building that activity by hand from the captured intent. `state` reads a category's
 * state straight from the database, so the tests can check what Save, Cancel and Back leave
 * behind.
 */
package com.velsaro.btmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.activity.DeviceSetActivity;
import com.velsaro.btmp.activity.LanguageSetActivity;
import com.velsaro.btmp.activity.MainActivity;
import com.velsaro.btmp.database.MySQLiteOpenHelper;
import com.velsaro.btmp.fragment.AboutUsFragment;
import com.velsaro.btmp.fragment.SettingFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class SettingsTest extends AppTest {

	@Test
	public void settingsListsItsFourRowsWithTheLanguage() {
		ListView lv = settings(startMain().get());
		assertEquals(4, lv.getAdapter().getCount());
		String[] items = app.getResources().getStringArray(R.array.SettingItem);
		for (int i = 0; i < 4; i++)
			assertEquals(items[i], text(row(lv, i), R.id.row_title));
		// Only the language row fills `langStatus`, with the current language's name; the other
		// rows leave it empty.
		assertEquals("English", text(row(lv, 1), R.id.langStatus));
		assertEquals("", text(row(lv, 0), R.id.langStatus));

		MainActivity main = startMain().get();
		// Opening settings and then moving to the store page still ends with the loading overlay
		// hidden.
		clickGroup(main, app.getString(R.string.list_settings));
		main.getSlidingMenu().toggle();
		clickGroup(main, "Store");
		idle(600);
		assertEquals(View.GONE, main.findViewById(R.id.loadingView).getVisibility());
	}

	@Test
	public void manageProductListSavesTheCheckedCategories() {
		MainActivity main = startMain().get();
		Activity set = open(main, 0, DeviceSetActivity.class);
		ListView lv = ((DeviceSetActivity) set).getListView();
		assertEquals(2, lv.getAdapter().getCount());
		// Tapping the first category unchecks it; Save stores state 2 for it, leaves the other at
		// 1 and goes back to the main screen.
		tap(lv, 0);
		set.findViewById(R.id.btnSave).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(set).getComponent().getClassName());
		assertEquals(2, state(0));
		assertEquals(1, state(1));
		// A fresh main screen reads the saved states, and a category in state 2 is left out of the
		// menu.
		MainActivity main2 = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(600);
		List<String> rows = menuRows(main2);
		assertFalse(rows.contains("F.R.E.Q.9"));
		assertTrue(rows.contains("F.R.E.Q.M"));
	}

	@Test
	public void manageProductListCancelAndBackKeepTheList() {
		// The first pass leaves through Cancel and the second through the back key; both go back
		// to the main screen without writing, so every state is still 1.
		for (int way = 0; way < 2; way++) {
			DeviceSetActivity set = Robolectric.buildActivity(DeviceSetActivity.class).setup().get();
			idle(100);
			tap(set.getListView(), 1);
			if (way == 0)
				set.findViewById(R.id.btnCancel).performClick();
			else
				assertTrue(set.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
			assertEquals(MainActivity.class.getName(), nextStarted(set).getComponent().getClassName());
			assertTrue(set.isFinishing());
			assertEquals(1, state(0));
			assertEquals(1, state(1));
		}
	}

	@Test
	public void languageSavesAndTheAppSpeaksIt() {
		MainActivity main = startMain().get();
		LanguageSetActivity lang = (LanguageSetActivity) open(main, 1, LanguageSetActivity.class);
		ListView lv = lang.getListView();
		// English, index 0, starts out checked; row 3 is French, matching index 3 in the locale
		// table of the rules tests.
		assertTrue(lv.isItemChecked(0));
		tap(lv, 3);
		lang.findViewById(R.id.btnSave).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(lang).getComponent().getClassName());
		// Save stores the index both in shared preferences and in `Current_LANGUAGE`, so later
		// launches and the running process agree.
		assertEquals(3, app.getSharedPreferences("VelsaRo", 0).getInt("VelsaRo_Lang", -1));
		assertEquals(3, AppSetting.Current_LANGUAGE);
		MainActivity main2 = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(600);
		// The new main screen shows French menu titles, and category pages load the `_fr` version
		// of their asset file.
		assertTrue(menuRows(main2).contains("Appareils BT"));
		assertEquals("_fr", AppSetting.file_append);
		clickGroup(main2, "F.R.E.Q.M");
		idle(200);
		WebView wv = (WebView) main2.findViewById(R.id.webview);
		assertEquals("file:///android_asset/web/freqm/index_fr.html", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void languageCancelAndBackKeepTheLanguage() {
		for (int way = 0; way < 2; way++) {
			LanguageSetActivity lang = Robolectric.buildActivity(LanguageSetActivity.class).setup().get();
			idle(100);
			tap(lang.getListView(), 3);
			if (way == 0)
				lang.findViewById(R.id.btnCancel).performClick();
			else
				assertTrue(lang.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
			assertEquals(MainActivity.class.getName(), nextStarted(lang).getComponent().getClassName());
			// Cancel and Back keep index 0 and never write the preference, so reading it falls
			// back to -1.
			assertEquals(0, AppSetting.Current_LANGUAGE);
			assertEquals(-1, app.getSharedPreferences("VelsaRo", 0).getInt("VelsaRo_Lang", -1));
		}
	}

	@Test
	public void aboutUsAndDisclaimerShowInTheContent() {
		MainActivity main = startMain().get();
		tap(settings(main), 2);
		idle(500);
		// Rows 2 and 3 replace the content frame with a fragment instead of starting an activity.
		assertTrue(content(main) instanceof AboutUsFragment);
		View about = main.findViewById(R.id.content_frame);
		assertEquals("VelsaRo", text(about, R.id.tvAppName));
		assertEquals(AppSetting.APP_VERSION, text(about, R.id.tvVersion));
		tap(settings(main), 3);
		idle(500);
		// The disclaimer text is the first child of the fragment's root view.
		TextView disclaimer = (TextView) ((android.view.ViewGroup) content(main).getView()).getChildAt(0);
		assertEquals(app.getString(R.string.disclaimer_text), disclaimer.getText().toString());
	}

	private ListView settings(MainActivity main) {
		clickGroup(main, app.getString(R.string.list_settings));
		idle(600);
		// The list belongs to the fragment now in the content frame, so the cast fails if the
		// settings entry showed anything else.
		return ((SettingFragment) content(main)).getListView();
	}

	private static android.support.v4.app.Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Tapping the row must start `cls` and finish the main screen; the started activity is then
	 * built here with that same intent so it gets the extras it was sent.
	 */
	private Activity open(MainActivity main, int row, Class<? extends Activity> cls) {
		tap(settings(main), row);
		Intent intent = nextStarted(main);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		assertTrue(main.isFinishing());
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		idle(100);
		return a;
	}

	private static View row(ListView lv, int pos) {
		// Each call makes a new, unattached row view, so checks read what the adapter produces and
		// not what the list has drawn.
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static void tap(ListView lv, int pos) {
		// The click goes through the list's item-click path with the adapter's own id, then the
		// looper is idled so the result takes effect.
		lv.performItemClick(row(lv, pos), pos, lv.getAdapter().getItemId(pos));
		idle(100);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private int state(int id) {
		MySQLiteOpenHelper db = new MySQLiteOpenHelper(app, "velsaro.sqlite", null, 10, null, null, null);
		// The id is placed directly into the where clause; `moveToFirst` returns false when no row
		// matches, and `getInt` then throws.
		Cursor c = db.select("DeviceCat", new String[]{"DeviceCat_state"}, "DeviceCat_id = " + id, null, null, null, null);
		c.moveToFirst();
		int s = c.getInt(0);
		c.close();
		db.close();
		return s;
	}

	private static List<String> menuRows(MainActivity main) {
		List<String> rows = new ArrayList<>();
		ExpandableListAdapter a = menu(main).getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			View row = a.getGroupView(g, true, null, menu(main));
			// Separators are told apart by group id -1 here; every other group is read through
			// `btnRow`.
			TextView t = (TextView) row.findViewById(a.getGroupId(g) == -1 ? R.id.Sep_Title : R.id.btnRow);
			rows.add(t.getText().toString());
		}
		return rows;
	}
}
