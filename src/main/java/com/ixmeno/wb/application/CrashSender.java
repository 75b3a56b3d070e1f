/*
 * An ACRA report sender that does not transmit the report: it turns it into a JSON string and
 * stores it as the last crash through SimpleData.
 */
package com.ixmeno.wb.application;

import com.ixmeno.wb.utils.SimpleData;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONObject;

public class CrashSender implements ReportSender 
{
	private SimpleData oSimpleData;
	
	public CrashSender(SimpleData oSimpleData)
	{
		this.oSimpleData = oSimpleData;
	}
	
	@Override
	public void send(CrashReportData data) throws ReportSenderException 
	{
		// Any exception during conversion or storage is dropped, so send never throws
		// ReportSenderException.
		try
		{
			JSONObject oCrash = new JSONObject();
			// Each report field becomes a JSON key named after the enum constant, holding that
			// field's value.
			for(ReportField oIt : data.keySet())
			{
				oCrash.put(oIt.name(), data.getProperty(oIt));
			}
			oSimpleData.setLastCrash(oCrash.toString());
		}
		catch (Exception e) 
		{
		}
	}
}
