package com.ixmeno.wb.utils;

import android.content.res.Resources;

import com.ixmeno.wb.R;

import java.util.Date;

//дата и время
public class Dates
{
	public static final long MILLIS_IN_SECOND	= 1000;
	public static final long MILLIS_IN_MINUTE	= MILLIS_IN_SECOND*60;
	public static final long MILLIS_IN_HOUR	= MILLIS_IN_MINUTE*60;
	public static final long MILLIS_IN_DAY		= MILLIS_IN_HOUR*24;
	public static final long MILLIS_IN_WEEK	= MILLIS_IN_DAY*7;
	public static final long MILLIS_IN_MONTH	= MILLIS_IN_DAY*30;
	public static final long MILLIS_IN_YEAR	= MILLIS_IN_DAY*365;

	//получение сегодняшней даты как long
	public static long getTimeNow()
	{
        return new Date().getTime();
	}
	
	
	//определение человеческого времени. Например, 10 минут назад, три дня назад и т.п.
	public static String getHowLong(Resources oRes, long nDateFrom, long nNow)
	{
		long nDelta = nNow - nDateFrom;
		String sRes = "";
		// Comparisons are strict, so exactly one hour gives "60 minutes". A month counts as 30
		// days and a year as 365.
		if(nDelta > MILLIS_IN_YEAR)
			sRes = String.format(oRes.getString(R.string.date_years_ago), nDelta/MILLIS_IN_YEAR);
		else if(nDelta > MILLIS_IN_MONTH)
			sRes = String.format(oRes.getString(R.string.date_month_ago), nDelta/MILLIS_IN_MONTH);
		else if(nDelta > MILLIS_IN_DAY)
			sRes = String.format(oRes.getString(R.string.date_days_ago), nDelta/MILLIS_IN_DAY);
		else if(nDelta > MILLIS_IN_HOUR)
			sRes = String.format(oRes.getString(R.string.date_hours_ago), nDelta/MILLIS_IN_HOUR);
		else if(nDelta > MILLIS_IN_MINUTE)
			sRes = String.format(oRes.getString(R.string.date_minutes_ago), nDelta/MILLIS_IN_MINUTE);
		else if(nDelta > MILLIS_IN_SECOND)
			sRes = String.format(oRes.getString(R.string.date_seconds_ago), nDelta/MILLIS_IN_SECOND);
		else
			sRes = String.format(oRes.getString(R.string.date_seconds_ago), 0);
		return sRes;
	}

	
	//определение дневного или ночного времени. Ночь от 11 вечера до 11 утра.
	public static boolean isDayTime()
	{
		int nHour = new Date().getHours();
		// True for hours 11 through 22.
		return ((nHour > 10) && (nHour < 23));
	}
	
}
