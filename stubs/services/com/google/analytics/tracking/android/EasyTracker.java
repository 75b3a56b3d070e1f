/*
 * Stand-in for Google Analytics' EasyTracker: the analytics service is not rebuilt here.
 * It keeps the activity hooks the app calls and hands out one Tracker.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker
{
	private static final EasyTracker oInstance = new EasyTracker();
	private static final Tracker oTracker = new Tracker();

	public static EasyTracker getInstance()
	{
		return oInstance;
	}

	public static Tracker getTracker()
	{
		return oTracker;
	}

	public void setContext(Context oContext)
	{
	}

	public void activityStart(Activity oActivity)
	{
		oTracker.sendEvent("activity", "start", oActivity.getClass().getSimpleName(), 0L);
	}

	public void activityStop(Activity oActivity)
	{
		oTracker.sendEvent("activity", "stop", oActivity.getClass().getSimpleName(), 0L);
	}
}
