package com.ixmeno.wb.utils;

/**
 * Application log. Messages are often exception texts, which may be null.
 */
public class Log
{
	private static final String TAG = "com.ixmeno.wb";

	public static void d(String sMessage)
	{
		android.util.Log.d(TAG, String.valueOf(sMessage));
	}

	public static void e(String sMessage)
	{
		android.util.Log.e(TAG, String.valueOf(sMessage));
	}
}
