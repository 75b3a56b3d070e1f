/*
 * Sets up the process at start-up. It creates the shared SimpleData, starts ACRA and routes its
 * reports to CrashSender. It also fills the static cache, font and small-screen flag that the rest
 * of the app reads.
 */
package com.ixmeno.wb.application;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Typeface;

import com.ixmeno.wb.utils.RES;
import com.ixmeno.wb.utils.SimpleData;
import com.ixmeno.wb.utils.cache.Cache;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "")
public class IxmenoApplication extends Application
{
	private SimpleData	oSimpledata;

	/**
	 * These statics are set only in onCreate and stay null until it runs.
	 */
	public static Cache	oCache;
	public static Typeface oFont;
	
	public static boolean bSmallScreen = false;

	public SimpleData getSimpleData() 
	{
		return oSimpledata;
	}

	@Override
	public void onCreate() {
		
		oSimpledata = new SimpleData(getApplicationContext());
		
		if (RES.toLog)
			oSimpledata.printContents();

		// ACRA must be initialised before its error reporter can take the custom sender.
		ACRA.init(this);

		CrashSender oSender = new CrashSender(oSimpledata);		
		ACRA.getErrorReporter().setReportSender(oSender);

		oCache = Cache.createCacheFiles(getApplicationContext());
		oFont = Typeface.createFromAsset(getAssets(), "fonts/robotoregular.ttf");
        // Masking screenLayout isolates the size class, so only devices classed exactly as small
        // set the flag.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
        	bSmallScreen = true;
		super.onCreate();
	}

	
}
