package com.ixmeno.wb.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmeno.wb.R;
import com.ixmeno.wb.application.IxmenoApplication;

public class StringUtils 
{
	/** indent num with spaces
	 * @param nNumber
	 * @return
	 */
	public static String spaceIndent(long nNumber)
	{
		// For 1234567 this returns "1 234 567 ", with a trailing space. Inner groups are zero
		// padded, so 1005 gives "1 005 ". 0 gives an empty string.
		String sRes = "";
		long nInt = nNumber;
		
		while(nInt != 0)
		{
			long nLast = nInt % 1000;
			nInt=nInt/1000;
			if (nInt!=0)
				sRes = String.format("%03d", nLast)+" "+sRes;
			else
				sRes = String.format("%d", nLast)+" "+sRes;
		}
		return sRes;
	}

	/** format string from resources, with pattern 1d
	 * @param oContext
	 * @param nString
	 * @param nDecimal
	 * @return
	 */
	public static String Form1D(Context oContext, int nString, long nDecimal)
	{
		// The resource string must hold exactly one specifier that accepts a long, such as %d.
		return String.format(oContext.getResources().getString(nString), nDecimal);
	}
	
	/** recursively set custom application font in ViewGroup
	 * @param oViewGroup
	 */
	public static final void setAppFont(ViewGroup oViewGroup) 
	{
		if (oViewGroup != null) 
		{
			Typeface oFont = IxmenoApplication.oFont;
			int nCount = oViewGroup.getChildCount();
			for (int i = 0; i < nCount; i++) 
			{
				View oView = oViewGroup.getChildAt(i);
				// Buttons and EditTexts are TextViews, so they get the font here and are not
				// descended into.
				if (oView instanceof TextView) 
				{
					((TextView) oView).setTypeface(oFont);
				} 
				else if (oView instanceof ViewGroup) 
				{
					setAppFont((ViewGroup) oView);
				}
			}
		}
	}
	
	/** recursively set custom application font in activity root view
	 * @param oActivity
	 */
	public static final void setAppFont(Activity oActivity) 
	{
		// The activity's layout must contain a view with id btnOk. Otherwise findViewById returns
		// null and this throws.
		setAppFont((ViewGroup)oActivity.findViewById(R.id.btnOk).getRootView());
	}

}
