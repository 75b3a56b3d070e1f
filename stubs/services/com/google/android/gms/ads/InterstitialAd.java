/*
 * Stand-in for AdMob's full-screen ad: it answers every request with "no fill", so it never shows.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	private AdListener oListener;

	public InterstitialAd(Context oContext)
	{
	}

	public void setAdUnitId(String sId)
	{
	}

	public void setAdListener(AdListener oListener)
	{
		this.oListener = oListener;
	}

	public void loadAd(AdRequest oRequest)
	{
		if (oListener != null)
			oListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
	}

	/** never reached: no ad ever loads */
	public void show()
	{
	}
}
