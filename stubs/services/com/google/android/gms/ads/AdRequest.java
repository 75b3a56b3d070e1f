/*
 * Stand-in for AdMob's AdRequest and its Builder.
 */
package com.google.android.gms.ads;

public class AdRequest
{
	/** the answer of the stand-ins: there is no ad server, so no ad */
	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder
	{
		private AdRequest oRequest = new AdRequest();

		public Builder addTestDevice(String sDevice)
		{
			return this;
		}

		public AdRequest build()
		{
			return oRequest;
		}
	}
}
