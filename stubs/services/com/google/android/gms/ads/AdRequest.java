/*
 * Stand-in for AdMob's AdRequest and its Builder.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest
{
	/** the answer of the stand-ins: there is no ad server, so no ad */
	public static final int ERROR_CODE_NO_FILL = 3;

	List<String> vTestDevices = new ArrayList<String>();

	public static class Builder
	{
		private AdRequest oRequest = new AdRequest();

		public Builder addTestDevice(String sDevice)
		{
			oRequest.vTestDevices.add(sDevice);
			return this;
		}

		public AdRequest build()
		{
			return oRequest;
		}
	}
}
