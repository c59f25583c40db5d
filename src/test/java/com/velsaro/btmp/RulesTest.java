/*
 * JVM-level rule tests on the app's helpers that need no screen, except for one back-key case: hex
 * and byte conversion with the battery arithmetic built on it, language index to locale mapping,
 * text limits per resolution flag, the SQLite helper's seed and write semantics, and the dated log
 * writer. Several checks read or change static fields in `AppSetting`, so the tests depend on the
 * inherited setup putting those fields back into a known state.
 */
package com.velsaro.btmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.AppSetting.LogToFile;
import com.velsaro.btmp.activity.MainActivity;
import com.velsaro.btmp.bluetooth.BytesTrans;
import com.velsaro.btmp.bluetooth.HeadsetCommands;
import com.velsaro.btmp.database.MySQLiteOpenHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

public class RulesTest extends AppTest {

	@Test
	public void commandsAndRepliesConvertBetweenHexAndBytes() {
		// Hex parsing takes two characters per byte and either case, so "ff" gives -1 as a signed
		// byte; formatting always writes upper case.
		assertArrayEquals(new byte[]{0x48, 0x01}, BytesTrans.hexStringToByteArray("4801"));
		assertArrayEquals(new byte[]{(byte) 0xFF, 0x0A}, BytesTrans.hexStringToByteArray("ff0a"));
		assertEquals("4801", BytesTrans.bytesToHex(new byte[]{0x48, 0x01}));
		assertEquals("FF0A", BytesTrans.bytesToHex(new byte[]{(byte) 0xFF, 0x0A}));
		// Only the first two of the four bytes are formatted, separated by one space; characters 3
		// to 5 of "55 4B" are the second byte, and hex 4B is 75 percent.
		String reply = BytesTrans.bytes2HexString(new byte[]{0x55, 0x4B, 0x00, 0x00}, 2);
		assertEquals("55 4B", reply);
		assertEquals(75, HeadsetCommands.remainPercent(reply.substring(3, 5)));
		assertEquals(100, HeadsetCommands.remainPercent("64"));
		// Hours left scale the full runtime by the percent, so 22 hours at 50 percent gives 11, at
		// 0 gives 0 and at 100 gives 22.
		assertEquals("11 hour", HeadsetCommands.remainHourString(app, 22, 50));
		assertEquals("0 hour", HeadsetCommands.remainHourString(app, 22, 0));
		assertEquals("22 hour", HeadsetCommands.remainHourString(app, 22, 100));
	}

	@Test
	public void languagesMapToLocalesPagesAndStrings() {
		Locale before = Locale.getDefault();
		try {
			// Each case pairs a default locale with the language index expected from it; Hong Kong
			// Chinese and Dutch have no entry of their own and fall back to index 0.
			Object[][] cases = {{Locale.US, 0}, {Locale.TAIWAN, 1}, {Locale.CHINA, 2}, {new Locale("zh", "HK"), 0},
					{Locale.FRANCE, 3}, {Locale.GERMANY, 4}, {new Locale("ru", "RU"), 8}, {Locale.JAPAN, 11}, {new Locale("nl", "NL"), 0}};
			for (Object[] c : cases) {
				Locale.setDefault((Locale) c[0]);
				assertEquals(c[0].toString(), c[1], AppSetting.getDefaultLocale());
			}
			// Setting index 2 changes three things together: the page-file suffix, the JVM default
			// locale and the resource strings the app returns.
			AppSetting.setLocalization(app, 2);
			assertEquals("_schi", AppSetting.file_append);
			assertEquals(Locale.CHINA, Locale.getDefault());
			assertEquals("蓝牙设备", app.getString(R.string.bt_devices));
			AppSetting.setLocalization(app, 11);
			assertEquals("_ja", AppSetting.file_append);
			assertEquals(Locale.JAPAN, Locale.getDefault());
			// Indices outside 0 to 11 throw before anything is changed, so the suffix and locale
			// of the last valid call stay in place.
			for (int bad : new int[]{12, -1}) {
				try {
					AppSetting.setLocalization(app, bad);
					fail("index " + bad);
				} catch (ArrayIndexOutOfBoundsException expected) {
				}
				assertEquals("_ja", AppSetting.file_append);
				assertEquals(Locale.JAPAN, Locale.getDefault());
			}
		} finally {
			// The default locale is JVM-wide, and restoring it keeps later tests from running in
			// Japanese.
			Locale.setDefault(before);
		}
	}

	@Test
	public void textLimitsFollowTheResolution() {
		AppSetting.setTextViewLimit(AppSetting.RF_480);
		assertLimits(320, 280, 400, 200, 200);
		AppSetting.setTextViewLimit(AppSetting.RF_720);
		assertLimits(600, 400, 680, 360, 360);
		AppSetting.setTextViewLimit(AppSetting.RF_800);
		assertLimits(620, 420, 720, 400, 400);
		// The 540 flag is given the same limits as the 800 flag.
		AppSetting.setTextViewLimit(AppSetting.RF_540);
		assertLimits(620, 420, 720, 400, 400);
	}

	/**
	 * Argument order is base title, device title, connect toggle, device setting item and setting
	 * item.
	 */
	private static void assertLimits(int... l) {
		assertArrayEquals(l, new int[]{AppSetting.BASE_TITLE_LIMIT, AppSetting.DEVICE_TITLE_LIMIT,
				AppSetting.DEVICE_CONNECT_TOGGLEBUTTON_LIMIT, AppSetting.DEVICE_SETTING_ITEM_LIMIT, AppSetting.SETTING_ITEM_LIMIT});
	}

	@Test
	public void theDatabaseSeedsJoinsReplacesAndUpdates() throws Exception {
		// The constructor arguments match those used by the other tests, so all of them open the
		// same database file.
		MySQLiteOpenHelper db = new MySQLiteOpenHelper(app, "velsaro.sqlite", null, 10, null, null, null);
		Cursor c = db.select("DeviceCat", new String[]{"DeviceCat_id", "DeviceCat_name", "DeviceCat_Web", "DeviceCat_state"},
				null, null, null, null, "DeviceCat_id");
		// The seeded database holds two categories with ids 0 and 1, both in state 1.
		assertEquals(2, c.getCount());
		String[] names = {AppSetting.DeviceName_FREQ9, AppSetting.DeviceName_FREQM};
		for (int i = 0; c.moveToNext(); i++) {
			assertEquals(i, c.getInt(0));
			assertEquals(names[i], c.getString(1));
			// Opening the English index page of each category's web folder fails the test if that
			// asset is missing.
			app.getAssets().open("web/" + c.getString(2) + "/index_en.html").close();
			assertEquals(1, c.getInt(3));
		}
		c.close();
		String[] fields = {"Image_id", "Image_path"};
		db.insert("Image", fields, new String[]{"1", "/old/image_1.png", null, null});
		// Inserting the same `Image_id` a second time replaces the first row instead of failing or
		// adding a duplicate.
		db.insert("Image", fields, new String[]{"1", "/new/image_1.png", null, null});
		String join = "DeviceCat a Left Join Image b on a.DeviceCat_image = b.Image_id";
		// The left join keeps both categories; only the one with id 0 points at image 1, so the
		// other row has a null path.
		c = db.select(join, new String[]{"a.DeviceCat_id as _id", "b.Image_path"}, null, null, null, null, "_id");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("/new/image_1.png", c.getString(1));
		c.moveToNext();
		assertNull(c.getString(1));
		c.close();
		String[] state = {"DeviceCat_state"};
		// The state condition makes the update run once: the first call moves category 1 to 0 and
		// counts one row, and the second finds no row with state above 0.
		assertEquals(1, db.update("DeviceCat", state, new String[]{"0"}, "DeviceCat_id = 1 AND DeviceCat_state > 0", null));
		assertEquals(0, db.update("DeviceCat", state, new String[]{"2"}, "DeviceCat_id = 1 AND DeviceCat_state > 0", null));
		c = db.select("DeviceCat", state, null, null, null, null, "DeviceCat_id");
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.moveToNext();
		assertEquals(0, c.getInt(0));
		c.close();
		db.close();
	}

	@Test
	public void backWithTheMenuOpenClosesItWithoutAskingToExit() {
		MainActivity main = startMain().get();
		assertTrue(main.getSlidingMenu().isBehindShowing());
		// With the menu open, a back key press is handled by closing the menu, so no exit dialog
		// appears and the activity keeps running.
		assertTrue(main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		idle(100);
		assertFalse(main.getSlidingMenu().isBehindShowing());
		assertFalse(AppSetting.isBehindShowing);
		assertEquals(View.GONE, main.findViewById(R.id.btnShowFront).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(main.isFinishing());
	}

	@Test
	public void logLinesAreAppendedWithTheirDate() throws Exception {
		File log = new File(AppSetting.getAssetDirectory(app, "log", true, false), "Test.file");
		LogToFile.appendLog(app, "Test.file", "TAG", "one");
		LogToFile.appendLog(app, "Test.file", "TAG", "two");
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(2, lines.size());
		// Each line is a date and time in seconds, the tag, a colon and the message, and a second
		// call appends after the first line.
		assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d TAG: one"));
		assertTrue(lines.get(1), lines.get(1).endsWith(" TAG: two"));
		// Changing the language also writes a `USER_LOCALE` line to the app log in the same
		// folder, naming the new locale and country.
		AppSetting.setLocalization(app, 3);
		File appLog = new File(log.getParentFile(), AppSetting.LOG_FILE_NAME);
		lines = Files.readAllLines(appLog.toPath());
		assertTrue(lines.get(lines.size() - 1).endsWith(" USER_LOCALE: Language: fr_FR, Country: FR"));
	}
}
