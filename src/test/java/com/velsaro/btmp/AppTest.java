/*
 * Base of the Robolectric tests. Before each test, host() grants the permissions, turns Bluetooth
 * on and resets AppSetting's statics, which would otherwise outlive a test because all the tests
 * share one JVM. Subclasses then call pairHeadsets(), startMain() and the click helpers. They move
 * time only through idle() and waitFor(), which run queued main-looper tasks, while the connect
 * and read threads and the test headset run on their own threads.
 */
package com.velsaro.btmp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.activity.MainActivity;
import com.velsaro.btmp.myClass.MyApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import headset.HeadsetStandIn;

/**
 * The host's part for the tests, as in StartApp: permissions granted, Bluetooth on, the two
 * headsets paired, and the app's static state as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String FREQ9_ADDRESS = "00:11:22:33:44:09";
	protected static final String FREQM_ADDRESS = "00:11:22:33:44:0A";
	protected Context app;
	protected HeadsetStandIn headset;

	@Before
	public void host() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
				Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Each reset matches a field the app changes while it runs; without it, a test would start
		// on the page, device or menu state that the test before it left.
		AppSetting.displayed_Frag_index = 0;
		AppSetting.selectedDevice = null;
		AppSetting.selectedDeviceType = 0;
		AppSetting.selectedDevicePage = 0;
		AppSetting.whatClicked = -1;
		AppSetting.whatGroupClicked = -1;
		AppSetting.AskedForBT = false;
		AppSetting.isBehindShowing = false;
		AppSetting.ConnectedDeviceList.clear();
		AppSetting.setLocalization(app, AppSetting.enumLocale.ENG.ordinal());
		// Starts with no activity counted as in front, as in a fresh process.
		MyApplication.activityPaused();
	}

	/** Both headsets paired; the stand-in answers whichever the app connects to. */
	protected void pairHeadsets() {
		HeadsetStandIn.pair(AppSetting.DeviceName_FREQ9, FREQ9_ADDRESS);
		headset = new HeadsetStandIn(HeadsetStandIn.pair(AppSetting.DeviceName_FREQM, FREQM_ADDRESS));
	}

	/** MainActivity as after the disclaimer was agreed to, with the menu opened. */
	protected ActivityController<MainActivity> startMain() {
		// The app reads firstlaunch = 1 in the "VelsaRo" preferences as the disclaimer already
		// agreed to; setup() then takes the activity through create, start and resume.
		app.getSharedPreferences("VelsaRo", 0).edit().putInt("firstlaunch", 1).commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// 600 ms of looper time lets startup's delayed tasks run, such as opening the menu.
		idle(600);
		return main;
	}

	protected static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper in 10 ms steps, while the headset answers, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		// The loop runs at most 500 rounds, which is 5 s of looper time and about 2.5 s of real
		// time. The real sleep gives the worker threads, which idle() does not run, time to work.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle(10);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("condition not reached");
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static ExpandableListView menu(MainActivity main) {
		return (ExpandableListView) main.findViewById(android.R.id.list);
	}

	/** Taps the menu row whose text is the given one, as a user does. */
	protected static void clickGroup(MainActivity main, String text) {
		ExpandableListView lv = menu(main);
		ExpandableListAdapter adapter = lv.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// A fresh group view is built from the adapter only to read its text; the click itself
			// goes through the list.
			View row = adapter.getGroupView(g, true, null, lv);
			TextView title = (TextView) row.findViewById(R.id.btnRow);
			if (title != null && title.getText().toString().equals(text)) {
				// performItemClick needs the flat position, which also counts the rows of any
				// expanded groups above, not the group index.
				lv.performItemClick(row, lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
				idle(100);
				return;
			}
		}
		throw new AssertionError("no menu row " + text);
	}

	/** Taps the headset row of the given address. */
	protected static void clickHeadset(MainActivity main, String address) {
		ExpandableListView lv = menu(main);
		ExpandableListAdapter adapter = lv.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				// Matching with equals means the child items of the headset groups are the address
				// strings themselves.
				if (address.equals(adapter.getChild(g, c))) {
					View row = adapter.getChildView(g, c, false, null, lv);
					lv.performItemClick(row, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
					idle(100);
					return;
				}
			}
		}
		throw new AssertionError("no headset row " + address);
	}
}
