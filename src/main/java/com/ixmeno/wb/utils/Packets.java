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
		return create("access", "contacts", bContacts, "sms", bSms);
	}

	public static void sendBrdGetTopics(Context oContext, long nTimeStamp, long nCount, String sTags, String sLocale)
	{
		send(oContext, create("brd get topics", "ts", nTimeStamp, "count", nCount, "tags", sTags, "locale", sLocale));
	}

	public static void sendBrdGetMyTopics(Context oContext, long nTimeStamp, long nCount)
	{
		send(oContext, create("brd get my topics", "ts", nTimeStamp, "count", nCount));
	}

	/** comments of a topic older than nTimeStamp, or newer with bForward; 0 means the newest */
	public static void sendBrdGetComments(Context oContext, long nTopicId, long nTimeStamp, long nCount, boolean bTopicInfo, boolean bForward)
	{
		send(oContext, create("brd get comments", "id", nTopicId, "ts", nTimeStamp, "count", nCount, "topic info", bTopicInfo ? 1 : 0, "dir", bForward ? 1 : 0));
	}

	public static void sendBrdTopicAdd(Context oContext, String sTitle, String sText, String sLocale, double x, double y)
	{
		send(oContext, create("brd topic add", "title", sTitle, "text", sText, "locale", sLocale, "x", x, "y", y));
	}

	public static void sendBrdTopicAddWithFile(Context oContext, String sTitle, String sText, String sLocale, double x, double y, byte[] vFile, String sType, Imaginerium.geoDegree oGeo)
	{
		sendWithFile(oContext, create("brd topic add", "title", sTitle, "text", sText, "locale", sLocale, "x", x, "y", y), vFile, sType, oGeo);
	}

	public static void sendBrdTopicDel(Context oContext, long nTopicId)
	{
		send(oContext, create("brd topic del", "id", nTopicId));
	}

	public static void sendBrdCommentAdd(Context oContext, long nTopicId, String sText)
	{
		send(oContext, create("brd comment add", "id", nTopicId, "text", sText));
	}

	public static void sendBrdCommentAddWithFile(Context oContext, long nTopicId, String sText, byte[] vFile, String sType, Imaginerium.geoDegree oGeo)
	{
		sendWithFile(oContext, create("brd comment add", "id", nTopicId, "text", sText), vFile, sType, oGeo);
	}

	public static void sendBrdCommentDel(Context oContext, long nTopicId, long nCommentId)
	{
		send(oContext, create("brd comment del", "id", nTopicId, "comment", nCommentId));
	}

	public static void sendBrdSubsAdd(Context oContext, long nTopicId, long nTimeStamp)
	{
		send(oContext, create("brd subs add", "id", nTopicId, "ts", nTimeStamp));
	}

	public static void sendBrdSubsDel(Context oContext, long nTopicId)
	{
		send(oContext, create("brd subs del", "id", nTopicId));
	}

	public static void sendBrdSubsGetFreshTopics(Context oContext)
	{
		send(oContext, create("brd subs get fresh topics"));
	}

	public static void sendBrdSearch(Context oContext, long nPage, String sText, String sLocale)
	{
		send(oContext, create("brd search", "page", nPage, "text", sText, "locale", sLocale));
	}

	/** ask the server for the images the cache lacks */
	public static void sendFileGetImages(Context oContext, ImageCollection oImages)
	{
		JSONArray vFiles = new JSONArray();
		for (int i = 0; i < oImages.size(); i++)
			vFiles.put(oImages.get(i).getJson());
		send(oContext, create("file get images", "files", vFiles));
	}

	public static void sendExtcontSearch(Context oContext, String sText, String sLocale, long nPage)
	{
		send(oContext, create("extcont search", "text", sText, "locale", sLocale, "page", nPage));
	}

	public static void sendExtcontFeedGet(Context oContext, String sLocale)
	{
		send(oContext, create("extcont feed get", "locale", sLocale));
	}

	/** a search result was opened: installed app or market page */
	public static void sendExtcontStatGo(Context oContext, String sText, String sLocale, long nId, boolean bInstalled)
	{
		send(oContext, create("extcont stat go", "text", sText, "locale", sLocale, "id", nId, "installed", bInstalled ? 1 : 0));
	}

	public static void sendLogCrash(Context oContext, String sCrash)
	{
		send(oContext, create("log crash", "crash", sCrash));
	}

	public static void sendLogNFStats(Context oContext, JSONArray vStats)
	{
		send(oContext, create("log nf stats", "stats", vStats));
	}

	public static void sendLogShare(Context oContext, String sNet, String sKind, String sTitle, String sDescr, String sUrl)
	{
		send(oContext, create("log share", "net", sNet, "kind", sKind, "title", sTitle, "descr", sDescr, "url", sUrl));
	}

	/** the packet "a" with the given names and values; a null value leaves its name out */
	private static JSONObject create(String sAction, Object... vFields)
	{
		JSONObject oPacket = new JSONObject();
		try
		{
			oPacket.put("a", sAction);
			for (int i = 0; i < vFields.length; i += 2)
				oPacket.put((String)vFields[i], vFields[i + 1]);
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
