/*
 * Stand-in for Google Analytics' Tracker: events are written to the log instead of being sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker
{
	public void sendEvent(String sCategory, String sAction, String sLabel, Long nValue)
	{
		Log.d("analytics", sCategory + "/" + sAction + "/" + sLabel + "/" + nValue);
	}
}
