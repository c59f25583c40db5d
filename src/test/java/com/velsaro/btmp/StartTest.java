/*
 * Robolectric tests for the start of the app: the splash screen, copying images on first launch or
 * after a version change, and the first-run disclaimer that gates the main screen. The splash is
 * read through its timing, its next activity, the copied files, the image rows in the database and
 * the stored version. The disclaimer tests use screen-size qualifiers to make the text either too
 * long or short enough for its scroll view.
 */
package com.velsaro.btmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.activity.FirstDisclaimerActivity;
import com.velsaro.btmp.activity.MainActivity;
import com.velsaro.btmp.activity.SplashScreen;
import com.velsaro.btmp.database.MySQLiteOpenHelper;
import com.velsaro.btmp.myClass.ScrollViewExt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

public class StartTest extends AppTest {

	@Test
	public void firstLaunchCopiesTheImagesThenShowsTheDisclaimer() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// At 1900 ms the splash has not moved on, and 600 ms later it has, so its delay ends
		// somewhere between those two times.
		idle(1900);
		assertNull(nextStarted(splash));
		idle(600);
		assertEquals(FirstDisclaimerActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
		String[] assets = app.getAssets().list("image");
		File dir = AppSetting.getAssetDirectory(app, "image", false, false);
		String[] copied = dir.list();
		Arrays.sort(assets);
		Arrays.sort(copied);
		assertEquals(4, assets.length);
		// Every file in the image assets folder is copied by name into the app's image directory.
		assertArrayEquals(assets, copied);
		MySQLiteOpenHelper db = new MySQLiteOpenHelper(app, "velsaro.sqlite", null, 10, null, null, null);
		Cursor c = db.select("Image", new String[]{"Image_id", "Image_path"}, null, null, null, null, "Image_id");
		assertEquals(4, c.getCount());
		// Image ids run from 1 in the same order as the files, and each row holds the absolute
		// path of the copy named with that id.
		for (int i = 1; c.moveToNext(); i++) {
			assertEquals(i, c.getInt(0));
			assertEquals(new File(dir, "image_" + i + ".png").getAbsolutePath(), c.getString(1));
		}
		c.close();
		db.close();
		assertEquals("2.16_R", app.getSharedPreferences("VelsaRo", 0).getString("VelsaRo_Ver", null));
	}

	@Test
	@Config(qualifiers = "w720dp-h1280dp")
	public void laterLaunchesOpenTheMainScreenAndANewVersionCopiesAgain() {
		SharedPreferences prefs = app.getSharedPreferences("VelsaRo", 0);
		// Marking the first launch as done sends the splash to the main screen, and the older
		// stored version makes the first pass count as an upgrade.
		prefs.edit().putInt("firstlaunch", 1).putString("VelsaRo_Ver", "2.15_R").commit();
		File dir = AppSetting.getAssetDirectory(app, "image", false, false);
		File stale = new File(dir, "stale.png");
		assertTrue(dir.exists() || dir.mkdirs());
		for (int launch = 0; launch < 2; launch++) {
			// The file is recreated on every pass, so each pass shows on its own whether the
			// splash cleared the image directory.
			write(stale);
			SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
			idle(2500);
			Intent next = nextStarted(splash);
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("2.16_R", prefs.getString("VelsaRo_Ver", null));
			assertTrue(new File(dir, "image_1.png").exists());
			// a new version deletes the old files first; the same version copies nothing
			assertEquals(launch == 1, stale.exists());
		}
		// A 720-wide configuration selects the 720 flag, which gives a base title limit of 600, as
		// in the rules tests.
		assertEquals(AppSetting.RF_720, AppSetting.ResolutionFlag);
		assertEquals(600, AppSetting.BASE_TITLE_LIMIT);
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void agreeWaitsForTheEndOfTheTextAndOpensTheMainScreen() {
		FirstDisclaimerActivity d = Robolectric.buildActivity(FirstDisclaimerActivity.class).setup().get();
		idle(100);
		ScrollViewExt sv = (ScrollViewExt) d.findViewById(R.id.sv);
		Button agree = (Button) d.findViewById(R.id.btnAgree);
		View text = sv.getChildAt(0);
		// On a 240-high screen the text is taller than twice the scroll view, so one scroll by the
		// view's height cannot reach the end.
		assertTrue(text.getHeight() > 2 * sv.getHeight());
		assertFalse(agree.isEnabled());
		sv.scrollTo(0, sv.getHeight());
		idle(100);
		assertFalse(agree.isEnabled());
		// Scrolling by the whole text height reaches the bottom and enables Agree; clicking it
		// records the first launch as done and goes to the main screen.
		sv.scrollTo(0, text.getHeight());
		idle(100);
		assertTrue(agree.isEnabled());
		agree.performClick();
		assertEquals(1, app.getSharedPreferences("VelsaRo", 0).getInt("firstlaunch", 0));
		assertEquals(MainActivity.class.getName(), nextStarted(d).getComponent().getClassName());
		assertTrue(d.isFinishing());
	}

	@Test
	@Config(qualifiers = "w320dp-h2000dp")
	public void agreeIsEnabledAtOnceWhenTheTextFits() {
		FirstDisclaimerActivity d = Robolectric.buildActivity(FirstDisclaimerActivity.class).setup().get();
		idle(100);
		// On a 2000-high screen the text fits, so Agree is enabled without any scrolling.
		assertTrue(d.findViewById(R.id.btnAgree).isEnabled());
	}

	private static void write(File f) {
		try {
			// Opening the stream creates the file, or empties it if it exists, and an I/O failure
			// is turned into a test failure.
			new java.io.FileOutputStream(f).close();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
