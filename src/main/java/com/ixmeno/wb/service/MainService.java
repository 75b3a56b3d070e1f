/*
 * Runs the app's long-lived background service. It watches connectivity, starts or stops the TCP
 * sender, receiver and timer threads when the network type changes, and passes work between the
 * app and those threads through broadcast intents that require an internal permission. Packets and
 * files from the app arrive as intents and go to the sender; a packet that carries a file waits in
 * oFileWaitingList until recvFileUploaded attaches the server's file id and sends it. Status,
 * search, contact and packet results go back to the app as broadcasts, while update and new-post
 * counts become notifications. sCurrentConnection and nConnected hold the shared connection state,
 * and threads must be stopped before startThreads can create fresh ones.
 */
package com.ixmeno.wb.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.ixmeno.wb.R;
import com.ixmeno.wb.application.IxmenoApplication;
import com.ixmeno.wb.utils.Crypto;
import com.ixmeno.wb.utils.Dates;
import com.ixmeno.wb.utils.Log;
import com.ixmeno.wb.utils.Packets;
import com.ixmeno.wb.utils.RES;
import com.ixmeno.wb.utils.SimpleData;
import com.ixmeno.wb.wb.WBActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainService extends Service {
	
	/**
	 * Server endpoint and timing values are held in static atomics, so they can be read from the
	 * worker threads and replaced at runtime without locking.
	 */
	static public AtomicReference<String> 	SERVER_ADDR = new AtomicReference<String>("server.example");		//server url or ip
	static public AtomicInteger				SERVER_PORT = new AtomicInteger(8888);								//server port
	/**
	 * 30000 ms is a 30-second ping period.
	 */
	static public AtomicLong				PING_INTERVAL = new AtomicLong(30000);								//ping interval (milliseconds)
	/**
	 * 1000 * 60 * 5 = 300000 ms, that is five minutes.
	 */
	static public AtomicLong				SMS_CHECK_INTERVAL = new AtomicLong(1000 * 60 * 5);					//SMS check interval (milliseconds)
	
	static public final int	SERVICE_VERSION = 1;
	static public final int	DISCLAIMER_VERSION = 1;
	static public final int	FIRST_SETTINGS_VERSION = 1;
	static public final int MAX_RECENT_CONTACT = 20;
	static public final int MAX_HIDDEN_CONTACTS = 15;
	static public final long WAIT_CONTACT_INTERVAL_NANO = 30000000;
	/**
	 * Derived as 30000000 / 1000, which gives 30000.
	 */
	static public final long WAIT_CONTACT_INTERVAL_MILLI = WAIT_CONTACT_INTERVAL_NANO / 1000;
	/**
	 * 512 * 1024 = 524288 bytes.
	 */
	static public final int CLIENT_SIDE_PACKET_LIMIT = 512 * 1024;			//packet size limit (bytes)


	/**
	 * The three CONNECTION_* values are the only values written to nConnected in this class, and
	 * broadcastStatus reports them as "nConnected".
	 */
	static public final int CONNECTION_NOT_CONNECTED = 0;
	static public final int CONNECTION_CONNECTING = 1;
	static public final int CONNECTION_CONNECTED = 2;

	public Socket 			socket;
	public SimpleData		oSimpledata;
	
	TcpReceiver				oReceiver;
	TcpSender				oSender;
	Timers					oTimers;
	
	public boolean			bNotifyNew = true;
	public int				nLastNotifiedNew = 0;
	public Uri				uRing;
	
	public AtomicBoolean	bBuildingContactList;
	public AtomicBoolean	bSendAfterBuild;
	/**
	 * Maps the hash of an uploading file's bytes to the JSON packet that must be sent once the
	 * server confirms that upload; filled by recvPacketWithFile and drained by recvFileUploaded.
	 */
	public HashMap<String, JSONObject>	oFileWaitingList = new HashMap<String, JSONObject>();

	/**
	 * Holds "none", "mobile" or "wifi"; while it is "none" the receiver drops every packet, file
	 * and captcha intent from the app.
	 */
	public String		sCurrentConnection = "none";
	public AtomicInteger	nConnected = new AtomicInteger(CONNECTION_NOT_CONNECTED);
	public AtomicBoolean	bModerator = new AtomicBoolean(false);
	public AtomicBoolean	bAdmin = new AtomicBoolean(false);
	
	public LinkedBlockingQueue<QueueItem>	oSendQueue;
	
	static public final String INTENT_CHECK_STATUS = "com.ixmeno.wb.intents.CHECK_STATUS";
	static public final String INTENT_SERVICE_STATUS = "com.ixmeno.wb.intents.SERVICE_STATUS";
	static public final String INTENT_SEND_SEARCH = "com.ixmeno.wb.intents.SEND_SEARCH";
	static public final String INTENT_SEND_GET_CONTACT = "com.ixmeno.wb.intents.SEND_GET_CONTACT";
	static public final String INTENT_GOT_SEARCH = "com.ixmeno.wb.intents.GOT_SEARCH";
	static public final String INTENT_GOT_CONTACT = "com.ixmeno.wb.intents.GOT_CONTACT";
	static public final String INTENT_PACKET_TO_SERVICE = "com.ixmeno.wb.intents.PACKET_TO_SERVICE";
	static public final String INTENT_PACKET_TO_APP = "com.ixmeno.wb.intents.PACKET_TO_APP";
	static public final String INTENT_PACKET_WITH_FILE_TO_APP = "com.ixmeno.wb.intents.PACKET_WITH_FILE_TO_APP";
	static public final String INTENT_PACKET_WITH_FILE_TO_SERVICE = "com.ixmeno.wb.intents.PACKET_WITH_FILE_TO_SERVICE";
	static public final String INTENT_FILE_TO_SERVICE = "com.ixmeno.wb.intents.FILE_TO_SERVICE";
	static public final String INTENT_UPLOADING_PROGRESS = "com.ixmeno.wb.intents.UPLOADING_PROGRESS";
	static public final String INTENT_RENEW_CONTACTS = "com.ixmeno.wb.intents.RENEW_CONTACTS";
	static public final String INTENT_CAPT_SOLUTION = "com.ixmeno.wb.intents.CAPT_SOLUTION";
	/** held only by this app (signature): the app's receivers take broadcasts only from senders that hold it */
	static public final String PERMISSION_INTERNAL = "com.ixmeno.wb.permission.INTERNAL";
	
	
	/**
	 * 	SIMPLE INTENT RECEIVER OF ALL INCOMING MESSAGES FROM RECEIVES
	 */
	private IntentsReceiver oBroadcastReceiver;
	/**
	 * Dispatches broadcast actions to the service. Connectivity changes and status queries are
	 * handled in any state, while traffic meant for the server is handled only while a network
	 * type is active.
	 */
	protected class IntentsReceiver extends BroadcastReceiver {
		private MainService oService;
			public IntentsReceiver(MainService oService)
			{
				this.oService = oService;
			}
			
			@Override
			public void onReceive(Context context, Intent oIntent) {
				
				// A receiver built with a null service ignores everything instead of throwing.
				if(oService == null)	//if null -> don't process (I'm not here)
					return;

				String sAction = oIntent.getAction();
				if( sAction.equals(ConnectivityManager.CONNECTIVITY_ACTION) )
				{
					oService.checkAndReactConnection();
				}
				else
				if( sAction.equals(INTENT_CHECK_STATUS) )
				{
					oService.broadcastStatus();
					//in this case there is no reason to work further, just notify
				}
				else
				if(!sCurrentConnection.equals("none"))
				{
					if( sAction.equals(INTENT_CAPT_SOLUTION) )
					{
						oService.recvCaptSolution(oIntent);
					}
					else
					if( sAction.equals(INTENT_PACKET_TO_SERVICE) )
					{
						oService.recvPacket(oIntent);
					}
					else
					if( sAction.equals(INTENT_PACKET_WITH_FILE_TO_SERVICE) )
					{
						oService.recvPacketWithFile(oIntent);
					}
					else
					if( sAction.equals(INTENT_FILE_TO_SERVICE) )
					{
						oService.recvFile(oIntent);
					}
					else
					if( sAction.equals(INTENT_PACKET_TO_APP) )
					{
						oService.receivePacketToApp(oIntent);
					}
				}
			}
	}
	
	/**
	 * 	WHAT I DO ON CREATE SERVICE
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// The shared SimpleData must be taken before the user-decision check below, which reads
		// from it.
		oSimpledata = ((IxmenoApplication) getApplication()).getSimpleData();
		
		// Stops only when both stored versions are below the current ones and RES.toShare is true;
		// in every other case the service initialises fully.
		if(oSimpledata.getDisclaimer() < DISCLAIMER_VERSION	
			&& oSimpledata.getFirstSettings() < FIRST_SETTINGS_VERSION
			&& RES.toShare)
		{
			Log.d("Service: USER DECISIONS NOT SET, STOPPING SELF...");
			stopSelf();
		}
		else
		{
			Log.d("Service: USER DECISIONS SET, RUNNING...");
			// Loads notification preferences first, then registers for intents before the
			// connection check so that no connectivity change is missed after the threads start.
			readPrefs();
			startBroadcastReceiver();
			// Created before checkAndReactConnection, which may start the worker threads that are
			// handed this service.
			oSendQueue = new LinkedBlockingQueue<QueueItem>();
			
			checkAndReactConnection();		//and start threads if connection present
			
			checkAndProcessInstalledApps();
			
			broadcastStatus();
			
			startAlarms();
		}
	}

	@Override
	public void onDestroy()
	{
		// Unregistering first means no connectivity broadcast can call checkAndReactConnection and
		// restart threads while they are being stopped.
		stopBroadcastReceiver();
		stopThreads(true);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returns no binder, so the service can only be started, not bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// START_STICKY asks the system to recreate the service after it is killed; the incoming
		// intent itself is not inspected.
		return START_STICKY;
	}

	@SuppressWarnings("deprecation")
	public boolean isIxmenoOnTop()
	{
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// Asks for one task, the most recent, and compares the package of its top activity with
		// this app's package name.
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
		
		return taskInfo.get(0).topActivity.getPackageName().equals("com.ixmeno.wb");		
	}
	
	/**
	 * 	START INTENT RECEIVER
	 */
	public void startBroadcastReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_PACKET_TO_SERVICE);
		intentFilter.addAction(INTENT_PACKET_WITH_FILE_TO_SERVICE);
		intentFilter.addAction(INTENT_FILE_TO_SERVICE);
		intentFilter.addAction(INTENT_CHECK_STATUS);
		intentFilter.addAction(INTENT_SEND_SEARCH);
		intentFilter.addAction(INTENT_SEND_GET_CONTACT);
		intentFilter.addAction(INTENT_RENEW_CONTACTS);
		intentFilter.addAction(INTENT_CAPT_SOLUTION);
		intentFilter.addAction(INTENT_PACKET_TO_APP);
		
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		oBroadcastReceiver = new IntentsReceiver(this);
		// Registered with PERMISSION_INTERNAL, so broadcasts are delivered only from senders
		// holding that permission; the stored reference is what stopBroadcastReceiver later
		// unregisters.
		registerReceiver(oBroadcastReceiver, intentFilter, PERMISSION_INTERNAL, null);
	}
	
	/**
	 * 	STOP INTENT BROADCAST RECEIVER
	 */
	public void stopBroadcastReceiver()
	{
		// The null check and reset make a repeated call do nothing.
		if(oBroadcastReceiver != null)
		{
			unregisterReceiver(oBroadcastReceiver);
			oBroadcastReceiver = null;
		}
	}
	

	private void startAlarms()
	{
		AlarmManager am =(AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(RES.INTENT_START_SERVICE);

		Log.d("Setting intent: " + RES.INTENT_START_SERVICE);

		// A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
		// onCreate, so setRepeating replaces the earlier alarm instead of adding another.
		PendingIntent pi = PendingIntent.getBroadcast(this, 100, i, PendingIntent.FLAG_UPDATE_CURRENT);
		// Fires once right away and then every 10 minutes of elapsed time, waking the device if it
		// is asleep.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 10 * Dates.MILLIS_IN_MINUTE, pi);
	}
	
	public void checkAndReactConnection()
	{
		ConnectivityManager oManager = (ConnectivityManager)getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] lInfos = oManager.getAllNetworkInfo();
		boolean bWifi = false;
		boolean bMobile = false;
		
		// Mobile becomes true if any of the four mobile types is connected and then stays true;
		// wifi takes the state of the last TYPE_WIFI entry in the array.
		for(int i = 0; i < lInfos.length; i++)
		{
			if(lInfos[i].getType() == ConnectivityManager.TYPE_MOBILE 
				|| lInfos[i].getType() == ConnectivityManager.TYPE_MOBILE_DUN
				|| lInfos[i].getType() == ConnectivityManager.TYPE_MOBILE_HIPRI
				|| lInfos[i].getType() == ConnectivityManager.TYPE_MOBILE_SUPL)
				if(!bMobile)
					bMobile = lInfos[i].isConnected();
			if(lInfos[i].getType() == ConnectivityManager.TYPE_WIFI)
				bWifi = lInfos[i].isConnected();
		}
		
		if(RES.toLog) Log.d("Service: Network state changed: bMobile: " + bMobile + " bWifi: " + bWifi);

		// Wifi wins over mobile: with both connected, connectWifi runs. Each connect method does
		// nothing when already on that type, so repeated connectivity broadcasts do not restart
		// the threads.
		if(bWifi)		connectWifi();
		else if(bMobile)	connectMobile();
		else				connectNone();
	}
	
	/**
	 * disconnect, if not yet disconnected
	 */
	private void connectNone()
	{
		if(!sCurrentConnection.equals("none"))
		{
			// Stops with a status broadcast, because after this no CONNECTING state will follow.
			stopThreads(true);
			nConnected.set(CONNECTION_NOT_CONNECTED);
			// Set after the threads are stopped; from here on the receiver ignores app traffic.
			sCurrentConnection = "none";
		}
	}
	
	/**
	 *	switch connection to mobile, if not yet
	 */
	private void connectMobile()
	{
		if(!sCurrentConnection.equals("mobile"))
		{
			// Old threads of another network type are torn down without a broadcast, since the
			// state is set to CONNECTING straight away and new threads are started.
			stopThreads(false);
			nConnected.set(CONNECTION_CONNECTING);
			sCurrentConnection = "mobile";
			startThreads();
		}
	}
	
	/**
	 * switch connection to wifi, if not yet
	 */
	private void connectWifi()
	{
		if(!sCurrentConnection.equals("wifi"))
		{
			stopThreads(false);
			nConnected.set(CONNECTION_CONNECTING);
			sCurrentConnection = "wifi";
			startThreads();
		}
	}
	
	
	/**
	 * start all worker threads (Receiver, sender, timer)
	 */
	public void startThreads()
	{
		// Each worker is created only when its field is null, so threads survive a repeated call;
		// stopThreads must null them first for fresh threads to be started.
		if(oSender == null)
		{
			oSender = new TcpSender(this);
			oSender.start();
		}
		if(oReceiver == null)
		{
			oReceiver = new TcpReceiver(this);
			oReceiver.start();
		}
		if(oTimers == null)
		{
			oTimers = new Timers(this);
			oTimers.start();
		}
	}
	
	/**
	 * stop all worker threads (Receiver, sender, timer)
	 */
	public void stopThreads(boolean bBroadcast)
	{
		// Each worker is stopped in its own try block, so a null field or a failing exit cannot
		// keep the others from stopping; a field is cleared only when its exit returns normally.
		try
		{
			oTimers.exit();
			oTimers = null;
		}
		catch(Exception e) { };
		try
		{
			oSender.exit();
			oSender = null;
		}
		catch(Exception e) { };
		try
		{
			oReceiver.exit();
			oReceiver = null;
		}
		catch(Exception e) { };


		// Reset here as well as in connectNone so that a direct call, such as from onDestroy, also
		// reports the disconnected state.
		nConnected.set(CONNECTION_NOT_CONNECTED);
		
		if(bBroadcast)
			broadcastStatus();
	}
	
	/*
	 *	check if the Google market app is installed and store the result
	 */
	public boolean checkAndProcessInstalledApps()
	{
		// Runs the lookup on a separate thread and returns true at once, before the result is
		// stored.
		Thread t = new Thread(new Runnable() 
		{
			public void run()
			{
				Log.d("Service: Checking installed apps");
				JSONObject oApps = new JSONObject();
				
				PackageManager packageManager = getPackageManager();
				try
				{
					// getApplicationInfo throws when the package is absent, so the key is simply
					// left out: installed gives {"google.market":true}, absent gives {}.
					packageManager.getApplicationInfo("com.android.vending", 0);
					oApps.put("google.market", true);
				}
				catch(Exception e)
				{
				}
				
				oSimpledata.setAppsInstalled(oApps.toString());
			}
		});
		
		t.start();

		return true;
	}
	
	/**
	 * Broadcast current service-status
	 */
	public synchronized void broadcastStatus()
	{
		Intent oIntent = new Intent(INTENT_SERVICE_STATUS);
		oIntent.putExtra("nConnected", nConnected.get());
		oIntent.putExtra("bModerator", bModerator.get());
		oIntent.putExtra("bAdmin", bAdmin.get());
		oIntent.putExtra("nServiceVersion", SERVICE_VERSION);
		oIntent.putExtra("sConnType", sCurrentConnection);
		sendBroadcast(oIntent);
	}
	
	/**
	 * broadcast upload progress
	 * @param nProgress	upload percent
	 * @param sKey		file key
	 * @param bEof		end of file reached
	 */
	public void broadcastUploadingProgress(int nProgress, String sKey, boolean bEof)
	{
		Intent oIntent = new Intent(INTENT_UPLOADING_PROGRESS);
		oIntent.putExtra("nProgress", nProgress);
		oIntent.putExtra("sKey", sKey);
		oIntent.putExtra("bEof", bEof);
		sendBroadcast(oIntent);
	}
	
	/**
	 * broadcast search result
	 * @param sText		search text
	 * @param nPage		page number
	 * @param nFound	total found records
	 * @param nTotal	total records count
	 * @param sRecords	records list
	 */
	public void broadcastSearchResult(String sText, long nPage, long nFound, long nTotal, String sRecords)
	{
		Intent oIntent = new Intent(INTENT_GOT_SEARCH);
		oIntent.putExtra("sText", sText);
		oIntent.putExtra("nPage", nPage);
		oIntent.putExtra("nFound", nFound);
		oIntent.putExtra("nTotal", nTotal);
		oIntent.putExtra("sRecords", sRecords);
		sendBroadcast(oIntent);
	}
	
	/**
	 * broadcast contact info
	 * @param nVcid			contact id
	 * @param sText			contact text
	 * @param nDbIndex		database index number
	 */
	public void broadcastContactReceived(long nVcid, String sText, long nDbIndex)
	{
		Intent oIntent = new Intent(INTENT_GOT_CONTACT);
		oIntent.putExtra("nVcid", nVcid);
		oIntent.putExtra("sText", sText);
		oIntent.putExtra("nDbIndex", nDbIndex);
		sendBroadcast(oIntent);
	}
	
	/**
	 * broadcast incoming packet
	 * @param sCommand		text command
	 * @param sPacket		json part
	 */
	public void broadcastPacket(String sCommand, String sPacket)
	{
		Intent oIntent = new Intent(INTENT_PACKET_TO_APP);
		oIntent.putExtra("sCommand", sCommand);
		oIntent.putExtra("sPacket", sPacket);
		sendBroadcast(oIntent);
	}
	
	/**
	 * broadcast incoming packet
	 * @param sCommand		command
	 * @param sPacket		json part
	 * @param vFile			file data
	 */
	public void broadcastPacketWithFile(String sCommand, String sPacket, byte[] vFile)
	{
		Log.d("Broadcasting file: " + sPacket);
		Intent oIntent = new Intent(INTENT_PACKET_WITH_FILE_TO_APP);
		oIntent.putExtra("sCommand", sCommand);
		oIntent.putExtra("sPacket", sPacket);
		oIntent.putExtra("vFile", vFile);
		sendBroadcast(oIntent);
	}
	
	/**
	 * store current stat value and broadcast status
	 * @param sStat		stat line
	 */
	public void processStat(String sStat)
	{
		oSimpledata.setStat( sStat );
		this.broadcastStatus();
	}
	
	/**
	 * save update info
	 * @param oPacket 
	 */
	public void processUpdate(JSONObject oPacket)
	{
		String sPacket = oPacket.toString(); 

		try
		{
			// A packet without "ver" or "type" throws here; the catch below only logs it and
			// nothing is stored or broadcast.
			long nVer = oPacket.getLong("ver");
			String sType = oPacket.getString("type");
			if(sType.equals("soft") || sType.equals("hard"))
			{									//soft/hard
				// Stores the packet only when the version changes. For example, stored 3 and
				// incoming soft version 4 stores 4 and broadcasts; a second version 4 packet
				// stores nothing but is still broadcast.
				if(oSimpledata.getUpVersion() != nVer)
				{
					oSimpledata.setUpVersion(nVer);
					oSimpledata.setUpPacket(oPacket.toString());
				}

				if(sType.equals("soft"))
				{
					broadcastPacket("update", sPacket);
				}
				else if(sType.equals("hard"))
				{
					// A hard update is not forwarded to the app; the user is told through a status
					// bar notification instead.
					doNotifyUpdate();
				}
			}
			else if(sType.equals("moders")
				&& bModerator.get())
			{				//moderators
				if(oSimpledata.getUpVersion() != nVer)
				{
					oSimpledata.setUpVersion(nVer);
					oSimpledata.setUpPacket(oPacket.toString());
				}
				
				broadcastPacket("update", sPacket);
			}
		}
		catch(Exception e)
		{
			Log.e(e.getMessage());
		}
	}
	
	/**
	 * sendCrash to the server
	 */
	public void processCrash()
	{
		String sCrash = oSimpledata.getLastCrash();
		// An empty string stands for no pending crash; clearing it after sending means each crash
		// report goes out once.
		if(!sCrash.equals(""))
		{
			Packets.sendLogCrash(getApplicationContext(), sCrash);
			oSimpledata.setLastCrash("");
		}
	}
	//================================================
	public void recvPacket(Intent oIntent)
	{
		String sPacket = oIntent.getStringExtra("sPacket");
		// nPacketId defaults to -1 when the extra is missing; the packet is dropped when there is
		// no text or no sender thread.
		short	nPacketId = oIntent.getShortExtra("nPacketId", (short)-1);
		if(sPacket != null && oSender != null)
			oSender.sendPacket(sPacket, nPacketId);
	}
	//================================================
	public void recvFile(Intent oIntent)
	{
		if(oSender != null)
		{
			byte[] vFile = oIntent.getByteArrayExtra("vFile");
			String sType = oIntent.getStringExtra("sType");
			String sKey = oIntent.getStringExtra("sKey");
			// Uploads without coordinates, passing 0 for both, and registers no waiting packet.
			oSender.sendUpload(sKey, sType, vFile, 0.0f, 0.0f);
		}
	}
	//================================================
	public void recvPacketWithFile(Intent oIntent)
	{
		String sPacket = oIntent.getStringExtra("sPacket");
		if(sPacket != null)
		{
			try
			{
				short	nPacketId = oIntent.getShortExtra("nPacketId", (short)-1);
				// File data for this action uses "vFile."-prefixed extra keys, unlike the plain
				// keys read by recvFile.
				String sType = oIntent.getStringExtra("vFile.sType");
				byte[] vFile = oIntent.getByteArrayExtra("vFile.vFile");
				float x = oIntent.getFloatExtra("vFile.x", 0.0f);
				float y = oIntent.getFloatExtra("vFile.y", 0.0f);

				JSONObject oPacket = new JSONObject(sPacket); 
				// The packet id is kept inside the JSON while waiting, because the map stores only
				// the packet.
				oPacket.put("nPacketId", nPacketId);
				// The hash of the file bytes is the key under which the packet waits; the same key
				// is passed to the upload so the server's confirmation can find it again.
				String sKey = Crypto.getHash(vFile);
				oFileWaitingList.put(sKey, oPacket);
				oSender.sendUpload(sKey, sType, vFile, x, y);
			}
			catch(Exception e)
			{
				Log.e(e.getMessage());
			}
		}
	}

	//================================================
	public void recvFileUploaded(String sKey, String sFileId, String sType, boolean bIsOk)
	{		
		try
		{
			// If no packet waits under sKey, as for uploads started by recvFile, get returns null,
			// the next call throws and the catch only logs it, so nothing is sent.
			JSONObject oPacket = oFileWaitingList.get(sKey);
			oFileWaitingList.remove(sKey);
			
			short nPacketId = (short)oPacket.getInt("nPacketId");
			// Removed so the internal id travels only as the send argument and not inside the JSON
			// sent to the server.
			oPacket.remove("nPacketId");
			
			JSONObject oFile = new JSONObject();
			oFile.put( "key", sFileId );
			oFile.put( "type", sType );
			// The packet gains a "file" object, e.g. {"key":sFileId,"type":"jpg"} when sType is
			// "jpg", before it is sent with its original id.
			oPacket.put( "file", oFile );
			
			oSender.sendPacket(oPacket.toString(), nPacketId);
		}
		catch(Exception e)
		{
			Log.e(e.getMessage());
		}
	}

	
	//================================================
	public void recvCaptSolution(Intent oIntent)
	{
		String sText = oIntent.getStringExtra("sText");
		// Reached only through the receiver while a network type is active.
		oSender.sendCaptSolution(sText);
	}

	
	public void testSend()
	{
	}


	public void doNotifyUpdate()
	{
		Intent oIntent = new Intent(RES.INTENT_START_ACTIVITY_PORTAL);
		oIntent.putExtra("sAction", "update");
		
		// Refreshes uRing so the notification uses the currently chosen ringtone.
		readPrefs();
		
		Resources oRes = getResources();
		Notification notification = new Notification(R.drawable.icon, oRes.getString(R.string.update_available), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(this, 
				oRes.getString(R.string.app_name), 
				oRes.getString(R.string.update_available), 
				PendingIntent.getActivity(this, 0, oIntent, PendingIntent.FLAG_CANCEL_CURRENT));

		notification.sound = uRing;

		NotificationManager oNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 is used only for updates, so a new update notice replaces the previous
		// one; FLAG_AUTO_CANCEL removes it when tapped.
		oNotificationManager.notify(0, notification);
	}
	
	public void doNotify(String sNotification, String sMessage, String sType)
	{
		Notification notification = new Notification(R.drawable.icon, sNotification, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(this, sNotification, sMessage,
				PendingIntent.getActivity(this, 2, new Intent(RES.INTENT_START_ACTIVITY_PORTAL), PendingIntent.FLAG_CANCEL_CURRENT));

		NotificationManager oNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses its own notification id 2 and request code 2 so it does not replace the update or
		// new-post notices; it plays no sound.
		oNotificationManager.notify(2, notification);
	}

	public void doNotifyNew(int nCount)
	{
		// Reloads the enabled flag and the last notified count from preferences before comparing.
		readPrefs();
		
		// Acts only when the count differs from the last one stored. For example, last 3 and count
		// 5 stores 5 and shows 5; count 5 again does nothing; count 0 stores 0 and removes the
		// notice.
		if(bNotifyNew
			&& nLastNotifiedNew != nCount)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// The count is saved before the notification is shown, so the same count does not
			// notify twice even across service restarts.
			prefs.edit().putInt("cnNotifyLastCount", nCount).commit();

			if(nCount == 0)
			{
				NotificationManager oNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				oNotificationManager.cancel(1);
			}
			else
			{
				Intent oIntent = new Intent(this, WBActivity.class);
				oIntent.setAction(RES.INTENT_START_ACTIVITY_PORTAL);
				oIntent.putExtra("sAction", "profile");
				
				Resources oRes = getResources();
				Notification notification = new Notification(R.drawable.icon, oRes.getString(R.string.notify_new_posts), System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.setLatestEventInfo(this, 
						oRes.getString(R.string.notify_new_posts), 
						String.format(oRes.getString(R.string.notify_new_posts_verb), nCount), 
						PendingIntent.getActivity(this, 0, oIntent, PendingIntent.FLAG_CANCEL_CURRENT));
	
				// Sound is added only when Dates.isDayTime() returns true; otherwise the notice is
				// silent.
				if(Dates.isDayTime())
					notification.sound = uRing;
	
				NotificationManager oNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				oNotificationManager.notify(1, notification);
			}
		}
	}
	
	private void readPrefs()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Preference keys with their defaults: rtRing falls back to the system default
		// notification sound, cbNotifyEnabled to true and cnNotifyLastCount to 0.
		uRing = Uri.parse(prefs.getString("rtRing", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
		bNotifyNew = prefs.getBoolean("cbNotifyEnabled", true);
		nLastNotifiedNew = prefs.getInt("cnNotifyLastCount", 0);
	}
	
	public void checkNetfilter()
	{
		// Runs only while the stored flag is false, which makes the report a once-per-install
		// action.
		if(!oSimpledata.getNFStatSent())
		{
			Thread oThread = new Thread(new Runnable()
			{
				public void run()
				{
					Log.d("Service: Statistics Started");
					
					JSONArray vRes = hasKernelFeatures("CONFIG_NETFILTER=", "CONFIG_IP_NF_IPTABLES=", "CONFIG_NETFILTER_XT_MATCH_MAC=");
					
					Log.d("KERNEL FEATURES:"+vRes.toString());
					
					Packets.sendLogNFStats(getApplicationContext(), vRes);
					
					Log.d("Service: Statistics Finished");
				}
			});
			
			oThread.start();
			// Set as soon as the thread starts, so a later call skips the check even if the send
			// has not finished.
			oSimpledata.setNFStatSent(true);
		}
	}
	
	public synchronized JSONArray hasKernelFeatures(String sFeature1, String sFeature2, String sFeature3)
	{	
		// Result layout: SDK level as a string, release, manufacturer, model, then matching config
		// lines in file order and a "lines:N" count; "no config" replaces the lines when the file
		// is missing, and "e:" plus the message is added on an IOException.
		JSONArray vRes = new JSONArray();
		try
		{
			vRes.put(""+Build.VERSION.SDK_INT);
			vRes.put(Build.VERSION.RELEASE);
			vRes.put(Build.MANUFACTURER);
			vRes.put(Build.MODEL);
			
			File cfg = new File("/proc/config.gz");
			
			if ( cfg.exists() ) 
			{
				FileInputStream fis = new FileInputStream( cfg );
				GZIPInputStream gzin = new GZIPInputStream(fis);
				BufferedReader in = new BufferedReader(new InputStreamReader(gzin));
				int nCount = 0;
				while(true) 
				{
					String line = in.readLine();
					if(line == null)
					{
						break;
					}
					nCount++;
					
					// Each prefix ends with '=', so "CONFIG_NETFILTER=y" matches the first feature
					// while "CONFIG_NETFILTER_ADVANCED=y" does not; the else-if chain adds each
					// line at most once.
					if ( line.startsWith(sFeature1) ) 
					{
						vRes.put(line);
					}
					else
					if ( line.startsWith(sFeature2) ) 
					{
						vRes.put(line);
					}
    				else
    				if ( line.startsWith(sFeature3) ) 
    				{
    					vRes.put(line);
    				}
				}	
				vRes.put("lines:"+nCount);
				// Closing the gzip stream also closes the reader's underlying file stream.
				gzin.close();
			}
			else
			{
				vRes.put("no config");
			}
		} 
		catch (IOException e) 
		{
			vRes.put("e:"+e.getMessage());
			Log.e("Unexpected error - Here is what I know: "+e.getMessage());

		}
		return vRes;
	}
	
	private void receivePacketToApp(Intent oIntent)
	{
		try
		{
			String sPacket = oIntent.getStringExtra("sPacket");
			if(sPacket != null)
			{
				JSONObject oPacket = new JSONObject(sPacket);
				String sAction = oPacket.getString("a");
				// Only the fresh-topics packet is acted on; every other action is ignored.
				if(sAction.equals("brd subs fresh topics"))
				{
					int nNewWb = 0;
					try
					{
						// A missing or non-integer count leaves 0, which clears the new-posts
						// notification when it differs from the last stored count.
						nNewWb = oPacket.getInt("count");
					}
					catch(Exception e) {}
					doNotifyNew(nNewWb);
				}
			}
		}
		catch (JSONException e)
		{
			// A packet that is not valid JSON or has no "a" field is logged and skipped.
			Log.e("Exception:"+e.getMessage());
		};
	}
	
	/**
	 * An item for oSendQueue. It is an inner class, so each item is created through a MainService
	 * instance.
	 */
	public class QueueItem
	{
		public byte[]	vPart1;
		public byte[]	vPart2;
		public Packets.EPacketType eType;
		public String	sKey;
		
		/**
		 * Text item: only the first part is set.
		 */
		QueueItem(byte[] vPart1)
		{
			this.vPart1 = vPart1;
			eType = Packets.EPacketType.PT_TEXT;
		}

		QueueItem(byte[] vPart1, byte[] vPart2, String sKey)
		{
			this.vPart1 = vPart1;
			this.vPart2 = vPart2;
			this.sKey = sKey;
			// Two-part item: a null first part marks pure binary data, otherwise the first part
			// and the binary second part form a merged packet.
			eType = (vPart1 == null ? Packets.EPacketType.PT_BINARY : Packets.EPacketType.PT_MERGED);
		}

		/**
		 * Type-only item with no payload or key.
		 */
		QueueItem(Packets.EPacketType eType)
		{
			this.eType = eType;
		}
	}	
}
