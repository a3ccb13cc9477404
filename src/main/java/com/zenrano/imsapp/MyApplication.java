package com.zenrano.imsapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The application object. It keeps app-wide state in static flags: appReady (a large screen,
 * so the tablet layouts are used; read by AppHelper.isAppReady), whether a screen of the app is
 * started (foreground) or resumed (visible), whether start-up has finished, and whether message
 * popups may be shown.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

	public static boolean appReady;
	public static boolean isInitialized;
	public static boolean canShowMessagePopup = true;
	public static boolean isAppInForeground;
	public static boolean isAppVisible;

	private static Context appContext;

	private static int startedCount;
	private static int resumedCount;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		appReady = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		registerActivityLifecycleCallbacks(this);
		isInitialized = true;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static boolean isAppInForeground() {
		return isAppInForeground;
	}

	public static boolean isInForeground() {
		return isAppInForeground;
	}

	public static boolean isAppVisible() {
		return isAppVisible;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;
		isAppInForeground = true;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		resumedCount++;
		isAppVisible = true;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		resumedCount--;
		isAppVisible = resumedCount > 0;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedCount--;
		isAppInForeground = startedCount > 0;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
