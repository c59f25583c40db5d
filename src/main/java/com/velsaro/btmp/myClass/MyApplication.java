/*
 * Keeps one static flag that is set on resume and cleared on pause; since Android pauses the old
 * screen before it resumes the next one, switching screens leaves the flag true.
 */
package com.velsaro.btmp.myClass;

import android.app.Application;

/**
 * Tracks whether one of the app's screens is in front: each activity reports its resume and pause.
 */
public class MyApplication extends Application {

	private static boolean activityVisible;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
