package com.ixmeno.wb.utils;

import android.content.Context;
import android.content.Intent;

import com.ixmeno.wb.entity.files.ImageCollection;
import com.ixmeno.wb.service.MainService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Packets from the screens to the server. Each one is a JSON object named by "a", broadcast to
 * MainService, which sends it on.
 */
public class Packets
{
	public enum EPacketType {PT_TEXT, PT_BINARY, PT_MERGED, PT_STOP_SENDER}

	/** ask the service for its status broadcast */
	public static void checkStatus(Context oContext)
	{
		oContext.sendBroadcast(new Intent(MainService.INTENT_CHECK_STATUS));
	}

	/** the user's access decisions, sent with hello under its "a" */
	public static JSONObject getAccessJson(Context oContext, boolean bContacts, boolean bSms)
	{
		JSONObject oRes = new JSONObject();
		try
		{
			oRes.put("a", "access");
			oRes.put("contacts", bContacts);
			oRes.put("sms", bSms);
		}
		catch (Exception e) {Log.e(e.getMessage());}
		return oRes;
	}

	public static void sendBrdGetTopics(Context oContext, long nTimeStamp, long nCount, String sTags, String sLocale)
	{
		JSONObject oPacket = create("brd get topics");
		try
		{
			oPacket.put("ts", nTimeStamp);
			oPacket.put("count", nCount);
			oPacket.put("tags", sTags);
			oPacket.put("locale", sLocale);
		}
		catch (Exception e) {Log.e(e.getMessage());}
		send(oContext, oPacket);
	}

	public static void sendBrdGetMyTopics(Context oContext, long nTimeStamp, long nCount)
	{
		JSONObject oPacket = create("brd get my topics");
		try
		{
			oPacket.put("ts", nTimeStamp);
			oPacket.put("count", nCount);
		}
		catch (Exception e) {Log.e(e.getMessage());}
		send(oContext, oPacket);
	}

	/** comments of a topic older than nTimeStamp, or newer with bForward; 0 means the newest */
	public static void sendBrdGetComments(Context oContext, long nTopicId, long nTimeStamp, long nCount, boolean bTopicInfo, boolean bForward)
	{
		JSONObject oPacket = create("brd get comments");
		try
		{
			oPacket.put("id", nTopicId);
			oPacket.put("ts", nTimeStamp);
			oPacket.put("count", nCount);
			oPacket.put("topic info", bTopicInfo ? 1 : 0);
			oPacket.put("dir", bForward ? 1 : 0);
		}
		catch (Exception e) {Log.e(e.getMessage());}
		send(oContext, oPacket);
	}

	public static void sendBrdTopicAdd(Context oContext, String sTitle, String sText, String sLocale, double x, double y)
	{
		send(oContext, createTopic(sTitle, sText, sLocale, x, y));
	}

	public static void sendBrdTopicAddWithFile(Context oContext, String sTitle, String sText, String sLocale, double x, double y, byte[] vFile, String sType, Imaginerium.geoDegree oGeo)
	{
		sendWithFile(oContext, createTopic(sTitle, sText, sLocale, x, y), vFile, sType, oGeo);
	}

	public static void sendBrdTopicDel(Context oContext, long nTopicId)
	{
		JSONObject oPacket = create("brd topic del");
		try {oPacket.put("id", nTopicId);}
		catch (Exception e) {Log.e(e.getMessage());}
		send(oContext, oPacket);
	}

	public static void sendBrdCommentAdd(Context oContext, long nTopicId, String sText)
	{
		send(oContext, createComment(nTopicId, sText));
	}

	public static void sendBrdCommentAddWithFile(Context oContext, long nTopicId, String sText, byte[] vFile, String sType, Imaginerium.geoDegree oGeo)
	{
		sendWithFile(oContext, createComment(nTopicId, sText), vFile, sType, oGeo);
	}

	public static void sendBrdCommentDel(Context oContext, long nTopicId, long nCommentId)
	{
		JSONObject oPacket = create("brd comment del");
		try
		{
			oPacket.put("id", nTopicId);
			oPacket.put("comment", nCommentId);
		}
		catch (Exception e) {Log.e(e.getMessage());}
		send(oContext, oPacket);
	}

	public static void sendBrdSubsAdd(Context oContext, long nTopicId, long nTimeStamp)
	{
		JSONObject oPacket = create("brd subs add");
		try
		{
			oPacket.put("id", nTopicId);
			oPacket.put("ts", nTimeStamp);
		}
		catch (Exception e) {Log.e(e.getMessage());}
		send(oContext, oPacket);
	}

	public static void sendBrdSubsDel(Context oContext, long nTopicId)
	{
		JSONObject oPacket = create("brd subs del");
		try {oPacket.put("id", nTopicId);}
		catch (Exception e) {Log.e(e.getMessage());}
		send(oContext, oPacket);
	}

	public static void sendBrdSubsGetFreshTopics(Context oContext)
	{
		send(oContext, create("brd subs get fresh topics"));
	}

	public static void sendBrdSearch(Context oContext, long nPage, String sText, String sLocale)
	{
		JSONObject oPacket = create("brd search");
		try
		{
			oPacket.put("page", nPage);
			oPacket.put("text", sText);
			oPacket.put("locale", sLocale);
		}
		catch (Exception e) {Log.e(e.getMessage());}
		send(oContext, oPacket);
	}

	/** ask the server for the images the cache lacks */
	public static void sendFileGetImages(Context oContext, ImageCollection oImages)
	{
		JSONObject oPacket = create("file get images");
		try
		{
			JSONArray vFiles = new JSONArray();
			for (int i = 0; i < oImages.size(); i++)
				vFiles.put(oImages.get(i).getJson());
			oPacket.put("files", vFiles);
		}
		catch (Exception e) {Log.e(e.getMessage());}
		send(oContext, oPacket);
	}

	public static void sendExtcontSearch(Context oContext, String sText, String sLocale, long nPage)
	{
		JSONObject oPacket = create("extcont search");
		try
		{
			oPacket.put("text", sText);
			oPacket.put("locale", sLocale);
			oPacket.put("page", nPage);
		}
		catch (Exception e) {Log.e(e.getMessage());}
		send(oContext, oPacket);
	}

	public static void sendExtcontFeedGet(Context oContext, String sLocale)
	{
		JSONObject oPacket = create("extcont feed get");
		try {oPacket.put("locale", sLocale);}
		catch (Exception e) {Log.e(e.getMessage());}
		send(oContext, oPacket);
	}

	/** a search result was opened: installed app or market page */
	public static void sendExtcontStatGo(Context oContext, String sText, String sLocale, long nId, boolean bInstalled)
	{
		JSONObject oPacket = create("extcont stat go");
		try
		{
			oPacket.put("text", sText);
			oPacket.put("locale", sLocale);
			oPacket.put("id", nId);
			oPacket.put("installed", bInstalled ? 1 : 0);
		}
		catch (Exception e) {Log.e(e.getMessage());}
		send(oContext, oPacket);
	}

	public static void sendLogCrash(Context oContext, String sCrash)
	{
		JSONObject oPacket = create("log crash");
		try {oPacket.put("crash", sCrash);}
		catch (Exception e) {Log.e(e.getMessage());}
		send(oContext, oPacket);
	}

	public static void sendLogNFStats(Context oContext, JSONArray vStats)
	{
		JSONObject oPacket = create("log nf stats");
		try {oPacket.put("stats", vStats);}
		catch (Exception e) {Log.e(e.getMessage());}
		send(oContext, oPacket);
	}

	public static void sendLogShare(Context oContext, String sNet, String sKind, String sTitle, String sDescr, String sUrl)
	{
		JSONObject oPacket = create("log share");
		try
		{
			oPacket.put("net", sNet);
			oPacket.put("kind", sKind);
			oPacket.put("title", sTitle);
			oPacket.put("descr", sDescr);
			oPacket.put("url", sUrl);
		}
		catch (Exception e) {Log.e(e.getMessage());}
		send(oContext, oPacket);
	}

	private static JSONObject create(String sAction)
	{
		JSONObject oPacket = new JSONObject();
		try {oPacket.put("a", sAction);}
		catch (Exception e) {Log.e(e.getMessage());}
		return oPacket;
	}

	private static JSONObject createTopic(String sTitle, String sText, String sLocale, double x, double y)
	{
		JSONObject oPacket = create("brd topic add");
		try
		{
			oPacket.put("title", sTitle);
			oPacket.put("text", sText);
			oPacket.put("locale", sLocale);
			oPacket.put("x", x);
			oPacket.put("y", y);
		}
		catch (Exception e) {Log.e(e.getMessage());}
		return oPacket;
	}

	private static JSONObject createComment(long nTopicId, String sText)
	{
		JSONObject oPacket = create("brd comment add");
		try
		{
			oPacket.put("id", nTopicId);
			oPacket.put("text", sText);
		}
		catch (Exception e) {Log.e(e.getMessage());}
		return oPacket;
	}

	private static void send(Context oContext, JSONObject oPacket)
	{
		Intent oIntent = new Intent(MainService.INTENT_PACKET_TO_SERVICE);
		oIntent.putExtra("sPacket", oPacket.toString());
		oContext.sendBroadcast(oIntent);
	}

	/** the service uploads the file first and sends the packet with it once stored */
	private static void sendWithFile(Context oContext, JSONObject oPacket, byte[] vFile, String sType, Imaginerium.geoDegree oGeo)
	{
		Intent oIntent = new Intent(MainService.INTENT_PACKET_WITH_FILE_TO_SERVICE);
		oIntent.putExtra("sPacket", oPacket.toString());
		oIntent.putExtra("vFile.sType", sType);
		oIntent.putExtra("vFile.vFile", vFile);
		if (oGeo != null && oGeo.isValid())
		{
			oIntent.putExtra("vFile.x", oGeo.getLongitude());
			oIntent.putExtra("vFile.y", oGeo.getLatitude());
		}
		oContext.sendBroadcast(oIntent);
	}
}
