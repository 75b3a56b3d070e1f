package com.ixmeno.wb.utils;

/**
 * Build switches and the implicit intent actions of the application.
 */
public class RES
{
	public static final boolean toLog = false;		//detailed packet log
	public static final boolean toShare = true;		//the service waits for the user's decisions
	public static final boolean bDefS = false;		//default sms access
	public static final boolean bDefCon = false;	//default contacts access

	public static final String INTENT_START_SERVICE = "com.ixmeno.wb.intents.START_SERVICE";
	public static final String INTENT_START_ACTIVITY_PORTAL = "com.ixmeno.wb.intents.START_ACTIVITY_PORTAL";
	public static final String INTENT_START_ACTIVITY_DISCLAIMER = "com.ixmeno.wb.intents.START_ACTIVITY_DISCLAIMER";
	public static final String INTENT_START_ACTIVITY_WB_TOPIC = "com.ixmeno.wb.intents.START_ACTIVITY_WB_TOPIC";
	public static final String INTENT_START_ACTIVITY_WB_ENTER_COMMENT = "com.ixmeno.wb.intents.START_ACTIVITY_WB_ENTER_COMMENT";
	public static final String INTENT_START_ACTIVITY_BIG_IMAGE = "com.ixmeno.wb.intents.START_ACTIVITY_BIG_IMAGE";
}
