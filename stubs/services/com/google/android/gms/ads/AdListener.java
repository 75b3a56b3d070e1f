/*
 * Stand-in for AdMob's AdListener: the callbacks the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdClosed() {}
	public void onAdFailedToLoad(int nErrorCode) {}
	public void onAdLeftApplication() {}
	public void onAdLoaded() {}
	public void onAdOpened() {}
}
