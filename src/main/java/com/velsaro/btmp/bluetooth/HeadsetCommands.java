/*
 * Turns a hex battery reply into a percent, and the percent into a text of whole hours left.
 */
package com.velsaro.btmp.bluetooth;

import android.content.Context;

import com.velsaro.btmp.R;

/**
 * Reads the values of the headset's replies.
 */
public class HeadsetCommands {

	/**
	 * The battery reply's value is the percent left in hex: "4B" gives 75.
	 */
	public static int remainPercent(String hexValue) {
		return Integer.parseInt(hexValue, 16);
	}

	/**
	 * Whole hours left of a full charge of maxHours: 22 hours at 50 percent gives "11 hour".
	 */
	public static String remainHourString(Context context, double maxHours, int percent) {
		// The cast truncates: 22 hours at 45 percent is 9.9, which is shown as "9 hour".
		return (int) (maxHours * percent / 100) + " " + context.getResources().getString(R.string.hour);
	}
}
