/*
 * Stand-in for the Tapjoy SDK's connect call: the offer service is not rebuilt here.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect
{
	public static void requestTapjoyConnect(Context oContext, String sAppId, String sSecretKey)
	{
		Log.d("tapjoy", "connect " + sAppId);
	}
}
