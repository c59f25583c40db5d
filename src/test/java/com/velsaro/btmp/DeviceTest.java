/*
 * Drives MainActivity's headset page end to end against the test headset. Each test connects by
 * tapping a headset row, then works the page's switches, pager, connect toggle, menu, back key or
 * rotation. The commands the headset got are read from headset.received as hex strings in arrival
 * order. The page's state is read from visibility, checked states and the Warning dialog's
 * arguments. Delays such as the read timeout are looper time moved by idle() and waitFor(), not
 * real time.
 */
package com.velsaro.btmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velsaro.btmp.AppSetting.AppSetting;
import com.velsaro.btmp.activity.MainActivity;
import com.velsaro.btmp.fragment.DeviceControlFragment;
import com.velsaro.btmp.fragment.WebFragment;
import com.velsaro.btmp.myClass.IconPageIndicator;
import com.velsaro.btmp.myClass.MyToggleButton;
import com.velsaro.btmp.myClass.MyViewPager;
import com.velsaro.btmp.myClass.MyWebView;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeviceTest extends AppTest {

	/** Starts the app and taps the headset row, until the page shows "connected". */
	private MainActivity connect(String address) {
		pairHeadsets();
		MainActivity main = startMain().get();
		clickHeadset(main, address);
		waitFor(() -> connected(main));
		return main;
	}

	private static boolean connected(MainActivity main) {
		ToggleButton display = (ToggleButton) main.findViewById(R.id.btnConnectDisplay);
		// Connected means both that the display toggle is checked and that the cover over the
		// controls is gone; either one alone does not count.
		return display != null && display.isChecked() && main.findViewById(R.id.disconnectCover).getVisibility() == View.GONE;
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The on/off switches of the control page, in page order. */
	private static List<MyToggleButton> switches(View v) {
		List<MyToggleButton> list = new ArrayList<MyToggleButton>();
		// The search is depth-first in child order, so index 0 is the first switch in the layout.
		if (v.getId() == R.id.OnOffSwitch)
			list.add((MyToggleButton) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				list.addAll(switches(((ViewGroup) v).getChildAt(i)));
		return list;
	}

	/** Whether a switch shows "on", which only a reply of the headset sets. */
	private static boolean isOn(MyToggleButton sw) {
		View on = ((View) sw.getParent()).findViewById(R.id.txtOn);
		// Compares the background colour of the txtOn label with velsaro_red; the cast needs that
		// background to be a plain ColorDrawable.
		return ((android.graphics.drawable.ColorDrawable) on.getBackground()).getColor() == on.getResources().getColor(R.color.velsaro_red);
	}

	private static int warning(MainActivity main) {
		Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("Warning");
		// 0 stands for no Warning dialog; otherwise the result is the string id the dialog shows.
		return dialog == null ? 0 : dialog.getArguments().getInt("content");
	}

	@Test
	public void theDevicePageShowsTheControlAndSpecPages() {
		MainActivity main = connect(FREQ9_ADDRESS);
		MyViewPager vp = (MyViewPager) main.findViewById(R.id.vp);
		assertEquals(2, vp.getAdapter().getCount());
		assertTrue(((android.support.v4.app.FragmentPagerAdapter) vp.getAdapter()).getItem(0) instanceof DeviceControlFragment);
		assertTrue(((android.support.v4.app.FragmentPagerAdapter) vp.getAdapter()).getItem(1) instanceof WebFragment);
		assertEquals(main.getString(R.string.settings), text(main, R.id.tvTitle));
		IconPageIndicator indicator = (IconPageIndicator) main.findViewById(R.id.indicator);
		ImageView left = (ImageView) indicator.getChildAt(0), right = (ImageView) indicator.getChildAt(2);
		// On page 0 of 2 only the right arrow shows, as IconPageIndicator.updateArrows works it
		// out.
		assertEquals(View.INVISIBLE, left.getVisibility());
		assertEquals(R.drawable.pager_arrow_right_on, shadowOf(right.getDrawable()).getCreatedFromResId());

		// false skips the animation, so one short idle settles the page change.
		vp.setCurrentItem(1, false);
		idle(100);
		assertEquals(main.getString(R.string.title_tech_spec), text(main, R.id.tvTitle));
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.INVISIBLE, right.getVisibility());
		MyWebView web = (MyWebView) vp.getChildAt(1).findViewById(R.id.webview);
		assertEquals("file:///android_asset/web/freq9/index_en.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aResumedDevicePageLightsItsIndicatorWhenConnected() {
		pairHeadsets();
		org.robolectric.android.controller.ActivityController<MainActivity> controller = startMain();
		MainActivity main = controller.get();
		clickHeadset(main, FREQM_ADDRESS);
		waitFor(() -> connected(main));
		main.findViewById(R.id.btnConnect).performClick();
		waitFor(() -> !AppSetting.ConnectedDeviceList.containsKey(FREQM_ADDRESS));
		// No tap comes between this resume and the next wait, so the reconnect has to come from
		// resuming the page.
		controller.pause().resume();
		waitFor(() -> connected(main));
		main.findViewById(R.id.btnConnect).performClick();
		waitFor(() -> !AppSetting.ConnectedDeviceList.containsKey(FREQM_ADDRESS));
		assertEquals(R.drawable.pager_arrow_right_off, rightArrow(main));
		// 2.1 s of looper time pass before the next tap on connect, as in the other tests that
		// reconnect.
		idle(2100);
		main.findViewById(R.id.btnConnect).performClick();
		waitFor(() -> connected(main));
		assertEquals(R.drawable.pager_arrow_right_on, rightArrow(main));
	}

	private static int rightArrow(MainActivity main) {
		IconPageIndicator indicator = (IconPageIndicator) main.findViewById(R.id.indicator);
		return shadowOf(((ImageView) indicator.getChildAt(2)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aHeadsetRowConnectsAndReadsTheHeadset() {
		pairHeadsets();
		// A battery of 50 gives "50%" and "10 hour" below; the hour text comes from
		// remainHourString, in whole hours only.
		headset.battery = 50;
		headset.microphone = 0x01;
		headset.eq = 0x02;
		MainActivity main = startMain().get();
		clickHeadset(main, FREQM_ADDRESS);
		waitFor(() -> connected(main));
		// These are the three commands the app sends when it connects to this headset, in order;
		// FREQ9 gets a longer list in a test below.
		assertEquals("[8005, 8001, 8002]", headset.received.toString());
		assertEquals("50%", text(main, R.id.tvRemain));
		assertEquals("10 hour", text(main, R.id.tvRemainTime));
		assertFalse(switches(main.findViewById(R.id.attrContainer)).get(0).isChecked());
		assertEquals(R.id.eq_music, ((RadioGroup) main.findViewById(R.id.eqGroup)).getCheckedRadioButtonId());
		assertTrue(AppSetting.ConnectedDeviceList.containsKey(FREQM_ADDRESS));
		IconPageIndicator indicator = (IconPageIndicator) main.findViewById(R.id.indicator);
		assertEquals(R.drawable.pager_arrow_right_on, shadowOf(((ImageView) indicator.getChildAt(2)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theSwitchesSetTheHeadsetAndFollowItsReply() {
		MainActivity main = connect(FREQM_ADDRESS);
		MyToggleButton mic = switches(main.findViewById(R.id.attrContainer)).get(0);
		mic.performClick();
		// Waits for an 8001 that comes after the 4100, so the set command reached the headset and
		// was read back.
		waitFor(() -> headset.received.lastIndexOf("8001") > headset.received.indexOf("4100") && isOn(mic));
		assertEquals(0x00, headset.microphone);

		main.findViewById(R.id.eq_game).performClick();
		// indexOf("4201") > 0 also rules out -1, the value when 4201 was never sent; position 0
		// always holds the first connect command, 8005.
		waitFor(() -> headset.received.lastIndexOf("8002") > headset.received.indexOf("4201") && headset.received.indexOf("4201") > 0);
		idle(100);
		assertEquals(R.id.eq_game, ((RadioGroup) main.findViewById(R.id.eqGroup)).getCheckedRadioButtonId());
		assertEquals(0x01, headset.eq);
	}

	@Test
	public void binauralAndSoundSpaceFollowTheHeadsetAndARefusalWarns() {
		MainActivity main = connect(FREQ9_ADDRESS);
		// FREQ9's connect list replaces 8002 with 8003 and 8004.
		assertEquals("[8005, 8001, 8003, 8004]", headset.received.toString());
		List<MyToggleButton> rows = switches(main.findViewById(R.id.attrContainer));
		rows.get(2).performClick();
		waitFor(() -> isOn(rows.get(2)));
		assertEquals(0x01, headset.soundSpace);

		// With refusal on, 4301 is still sent, but the reply makes the page show
		// binaural_not_allow_modify and leaves the switch off.
		headset.refuseBinaural = true;
		rows.get(1).performClick();
		waitFor(() -> warning(main) == R.string.binaural_not_allow_modify);
		assertTrue(headset.received.contains("4301"));
		assertFalse(rows.get(1).isChecked());
	}

	@Test
	public void theConnectToggleDisconnects() {
		MainActivity main = connect(FREQM_ADDRESS);
		main.findViewById(R.id.btnConnect).performClick();
		waitFor(() -> !AppSetting.ConnectedDeviceList.containsKey(FREQM_ADDRESS));
		assertTrue(headset.received.contains("4801"));
		assertFalse(((ToggleButton) main.findViewById(R.id.btnConnectDisplay)).isChecked());
		assertEquals(View.VISIBLE, main.findViewById(R.id.disconnectCover).getVisibility());

		idle(2100);
		// A tap while the adapter is off must not stop the next tap, made with it on, from
		// reconnecting.
		shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		main.findViewById(R.id.btnConnect).performClick();
		shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		main.findViewById(R.id.btnConnect).performClick();
		waitFor(() -> connected(main));
	}

	@Test
	public void leavingTheDevicePageDisconnects() {
		MainActivity main = connect(FREQM_ADDRESS);
		// The menu is opened as a user would; choosing another page drops the link and sends 4801.
		main.getSlidingMenu().toggle();
		clickGroup(main, main.getString(R.string.list_settings));
		waitFor(() -> !AppSetting.ConnectedDeviceList.containsKey(FREQM_ADDRESS));
		assertTrue(headset.received.contains("4801"));
	}

	@Test
	public void aSilentHeadsetIsDisconnectedAfterTenSecondsWithAWarning() {
		MainActivity main = connect(FREQM_ADDRESS);
		headset.silent = true;
		switches(main.findViewById(R.id.attrContainer)).get(0).performClick();
		// 9 s after a command with no reply the link is still up, and by 11 s it is gone, so the
		// read timeout falls between the two.
		idle(9000);
		assertTrue(AppSetting.ConnectedDeviceList.containsKey(FREQM_ADDRESS));
		idle(2000);
		waitFor(() -> !AppSetting.ConnectedDeviceList.containsKey(FREQM_ADDRESS));
		assertEquals(R.string.read_timeout, warning(main));
		assertTrue(headset.received.contains("4801"));
	}

	@Test
	public void aBrokenLinkResetsThePageAndAFailedConnectWarns() throws Exception {
		MainActivity main = connect(FREQM_ADDRESS);
		// Closing the feeder ends the stream the read thread takes bytes from; read() returns -1,
		// which BluetoothChatService turns into a lost link.
		shadowOf(headset.socket()).getInputStreamFeeder().close();
		waitFor(() -> !connected(main) && !AppSetting.ConnectedDeviceList.containsKey(FREQM_ADDRESS));
		assertEquals(View.VISIBLE, main.findViewById(R.id.disconnectCover).getVisibility());
		// A lost link sends connection_break_unexpectedly as MESSAGE_TOAST, and that is expected
		// not to open the Warning dialog.
		assertEquals(0, warning(main));

		headset.socket().close();
		idle(2100);
		main.findViewById(R.id.btnConnect).performClick();
		// With the socket closed, connect() throws in ConnectThread, and connectionFailed sends
		// try_conn_timeout, which here is expected in the Warning dialog.
		waitFor(() -> warning(main) == R.string.try_conn_timeout);
		assertFalse(connected(main));
	}

	@Test
	public void exitDisconnectsEveryHeadsetAndClosesTheApp() {
		MainActivity main = connect(FREQM_ADDRESS);
		assertFalse(main.getSlidingMenu().isBehindShowing());
		main.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.confirm_exit), shadowOf(dialog).getMessage().toString());
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		SecurityManager before = System.getSecurityManager();
		// Turns System.exit into a SecurityException that carries the status, so the JVM running
		// the tests survives. Every other permission check passes, which lets the finally block
		// put the old manager back.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			idle(1000);
			// 1 s after the confirm the progress dialog is up; by 1.6 s the app must have called
			// System.exit(0), or fail() runs.
			assertTrue(main.getSupportFragmentManager().findFragmentByTag("progress") != null);
			idle(600);
			fail("the app did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(main.isFinishing());
		waitFor(() -> headset.received.contains("4801"));
		assertTrue(AppSetting.ConnectedDeviceList.isEmpty());
	}

	@Test
	public void rotationRebuildsTheDevicePageInTwoColumns() throws Exception {
		pairHeadsets();
		org.robolectric.android.controller.ActivityController<MainActivity> controller = startMain();
		MainActivity main = controller.get();
		clickHeadset(main, FREQ9_ADDRESS);
		waitFor(() -> connected(main));
		// In portrait the switches sit in attrContainer, and the two-column containers stay empty.
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.attrContainer_Left)).getChildCount());

		// "+land" adds the landscape qualifier to the current ones before the change is applied.
		org.robolectric.RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		idle(1);
		// The real sleep gives the worker threads time to run before waitFor starts.
		Thread.sleep(100);
		waitFor(() -> connected(main) && ((ViewGroup) main.findViewById(R.id.attrContainer_Left)).getChildCount() > 0);
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.attrContainer)).getChildCount());
		// In landscape the switches move into the two columns, with two of them in the right one.
		assertEquals(2, switches(main.findViewById(R.id.attrContainer_Right)).size());
		assertEquals("22 hour", text(main, R.id.tvRemainTime));
		assertEquals(java.util.Locale.US, java.util.Locale.getDefault());
	}
}
