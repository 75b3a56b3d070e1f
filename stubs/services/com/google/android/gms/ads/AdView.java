/*
 * Stand-in for AdMob's banner view: inflatable from a layout, it shows no ad and answers
 * every request with "no fill".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	private AdListener oListener;

	public AdView(Context oContext, AttributeSet oAttrs)
	{
		super(oContext, oAttrs);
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

	public void resume() {}
	public void pause() {}
	public void destroy() {}
}
