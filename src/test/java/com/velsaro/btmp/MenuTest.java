/*
 * Robolectric tests for the sliding menu of the main screen, driven through the inherited start
 * and click helpers. `rows` flattens the expandable menu into the text a user reads, with group
 * titles as they are and each child indented by two spaces, so a whole menu layout can be compared
 * as one string. `shows` searches a view tree for an exact text, and `lastUrl` reads the page the
 * shadowed web view last loaded. The tests cover the menu's first state, discovery of new
 * headsets, missing or disabled Bluetooth, category rows and community rows.
 */
package com.velsaro.btmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.activity.MainActivity;
import com.velsaro.btmp.myClass.MyWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

import headset.HeadsetStandIn;

public class MenuTest extends AppTest {

	/**
	 * Each group row is a fresh view from the adapter, and the title id is chosen by probing: a
	 * row that contains `btnRow` is a clickable entry, and any other row is read through
	 * `Sep_Title` as a separator heading.
	 */
	private static List<String> rows(MainActivity main) {
		ExpandableListView lv = menu(main);
		ExpandableListAdapter adapter = lv.getExpandableListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			View row = adapter.getGroupView(g, true, null, lv);
			TextView title = (TextView) row.findViewById(row.findViewById(R.id.btnRow) != null ? R.id.btnRow : R.id.Sep_Title);
			rows.add(title.getText().toString());
			// Children are read from the adapter's data rather than from views, so they appear
			// whether or not the group is expanded; the two leading spaces keep them apart from
			// group titles in the flattened list.
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				rows.add("  " + adapter.getChild(g, c));
		}
		return rows;
	}

	/**
	 * Depth-first search that stops at the first `TextView` whose whole text matches, so a
	 * substring never counts.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return true;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (shows(((android.view.ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	private static String lastUrl(MainActivity main) {
		return shadowOf((MyWebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void theMenuOpensOnTheHomePageAndListsCategoriesHeadsetsCommunityAndSettings() {
		pairHeadsets();
		MainActivity main = startMain().get();
		// The home page is recognised by its hint text somewhere inside the content frame, and the
		// menu starts out open over it.
		assertTrue(shows(main.findViewById(R.id.content_frame), main.getString(R.string.index_hint)));
		assertTrue(main.getSlidingMenu().isBehindShowing());
		// Expected order: the Bluetooth separator, then each paired category with its paired
		// address as a child, then the community separator with its three links, then the settings
		// separator with its single entry.
		assertEquals("[BT devices, F.R.E.Q.9,   " + FREQ9_ADDRESS + ", F.R.E.Q.M,   " + FREQM_ADDRESS
				+ ", Community, Store, Twitter, Facebook, Settings, App settings]", rows(main).toString());

		// Closing the menu hides the button that reopens it, and the toolbar home item brings both
		// back, so the two controls always mirror each other.
		main.findViewById(R.id.btnShowFront).performClick();
		assertFalse(main.getSlidingMenu().isBehindShowing());
		assertEquals(View.GONE, main.findViewById(R.id.btnShowFront).getVisibility());
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(main.getSlidingMenu().isBehindShowing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnShowFront).getVisibility());
	}

	@Test
	public void discoveryRunsWhileTheMenuShowsAndAddsFoundHeadsetsOnTop() {
		pairHeadsets();
		MainActivity main = startMain().get();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Discovery starts on its own once the main screen is up with the menu showing.
		assertTrue(adapter.isDiscovering());

		BluetoothDevice found = HeadsetStandIn.pair(AppSetting.DeviceName_FREQM, "00:11:22:33:44:0B");
		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		idle(10);
		// Group 2 is the second category, after the separator and the first category; a newly
		// found headset goes in as child 0, above the address that was already paired there.
		assertEquals("00:11:22:33:44:0B", menu(main).getExpandableListAdapter().getChild(2, 0));

		// Cancelling discovery and then sending the finished broadcast shows that the app starts
		// discovery again when it ends.
		adapter.cancelDiscovery();
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle(10);
		assertTrue(adapter.isDiscovering());
	}

	@Test
	public void bluetoothOffAsksToEnableItAndNoAdapterWarns() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity main = startMain().get();
		// With the adapter off, the first thing the screen does is ask the system to enable
		// Bluetooth, as an activity started for a result.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

		// Clearing `AskedForBT` lets the second activity go through the Bluetooth check again
		// instead of skipping it because it already asked once.
		AppSetting.AskedForBT = false;
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(600);
		DialogFragment warning = (DialogFragment) other.getSupportFragmentManager().findFragmentByTag("Warning");
		// The warning dialog carries its message as a string resource id under the `content`
		// argument, and the menu still opens a category afterwards.
		assertEquals(R.string.bt4_is_not_supported, warning.getArguments().getInt("content"));
		clickGroup(other, "F.R.E.Q.M");
		assertEquals("F.R.E.Q.M", ((TextView) other.findViewById(R.id.deviceTitle)).getText().toString());
	}

	@Test
	public void aCategoryRowOpensItsTitleAndSpecPage() {
		MainActivity main = startMain().get();
		clickGroup(main, "F.R.E.Q.9");
		idle(100);
		// Choosing a row closes the menu, so the test reopens it before the next click; the
		// category page is the English asset page, with `_en` before `.html`.
		main.getSlidingMenu().toggle();
		clickGroup(main, "F.R.E.Q.M");
		idle(100);
		assertFalse(main.getSlidingMenu().isBehindShowing());
		assertEquals("F.R.E.Q.M", ((TextView) main.findViewById(R.id.deviceTitle)).getText().toString());
		assertEquals("file:///android_asset/web/freqm/index_en.html", lastUrl(main));
	}

	@Test
	public void communityRowsOpenTheirPagesInTheBrowser() {
		MainActivity main = startMain().get();
		clickGroup(main, "Store");
		idle(100);
		assertEquals("http://store.vendor.example/", lastUrl(main));
		// After the idle wait the loading overlay is hidden again, and the refresh button reloads
		// exactly once instead of loading a new URL.
		assertEquals(View.GONE, main.findViewById(R.id.loadingView).getVisibility());
		main.findViewById(R.id.btnRefresh).performClick();
		assertEquals(1, shadowOf((MyWebView) main.findViewById(R.id.webview)).getReloadInvocations());

		main.getSlidingMenu().toggle();
		clickGroup(main, "Twitter");
		idle(100);
		assertEquals("https://twitter.com/ExampleVendor/", lastUrl(main));
		main.getSlidingMenu().toggle();
		clickGroup(main, "Facebook");
		idle(100);
		assertEquals("https://www.facebook.com/ExampleVendor.Global", lastUrl(main));
	}
}
