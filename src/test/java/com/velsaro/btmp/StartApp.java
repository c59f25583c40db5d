/*
 * Walks the app from its launcher activity through every screen that follows, printing each one's
 * visible text. The host side is set up first: permissions granted, Bluetooth on, two headsets
 * paired, one of them passed to `HeadsetStandIn`. After that the loop shows a screen, waits for it
 * to start another activity, and builds that one from the captured intent, until no new screen
 * comes or ten screens have been shown.
 */
package com.velsaro.btmp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.activity.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import headset.HeadsetStandIn;

/**
 * Starts the app the way its users do, in Robolectric: the host grants the permissions, turns
 * Bluetooth on and pairs the headset stand-ins, then the launcher activity runs and each screen
 * that comes up is printed with its visible texts. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		// Granting these up front keeps the permission checks from ending or pausing the flow
		// before the first screen is built.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		HeadsetStandIn.pair(AppSetting.DeviceName_FREQ9, "00:11:22:33:44:09");
		new HeadsetStandIn(HeadsetStandIn.pair(AppSetting.DeviceName_FREQM, "00:11:22:33:44:0A"));

		Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Ten is a cap on the number of screens, so a pair of screens that keep starting each
		// other still ends the run.
		for (int i = 0; i < 10 && screen != null; i++) {
			show(screen);
			Intent next = null;
			// The main looper advances one simulated second at a time for at most ten seconds,
			// stopping as soon as the screen has started another activity, so timed steps such as
			// a splash delay run out.
			for (int s = 0; s < 10 && next == null; s++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				next = shadowOf(screen).getNextStartedActivity();
			}
			// Robolectric only records a started activity, so the next screen is built here from
			// the intent's class name and the intent itself; null ends the loop.
			screen = next == null ? null : (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// The class comes from the intent's component name, so an intent with no component
			// fails here.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void show(Activity screen) {
		System.out.println("== Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View v) {
		// A hidden view is skipped together with everything under it, so only what a user could
		// see is printed.
		if (!v.isShown())
			return;
		// Buttons are `TextView`s too, so their labels are printed as well; empty texts are left
		// out.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("   " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
