package com.ixmeno.wb.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixmeno.wb.utils.Crypto;
import com.ixmeno.wb.utils.Log;
import com.ixmeno.wb.utils.Packets;
import com.ixmeno.wb.utils.Packets.EPacketType;
import com.ixmeno.wb.utils.RES;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONObject;

public class TcpSender extends Thread
{
	private MainService		oService = null;
	
	public void sendDigitalPing()
	{
		try
		{
			oService.oSendQueue.add(oService.new QueueItem(null, Message.getFullMessage("",  
						(short) 17, (short)Thread.currentThread().getId()), null));
			
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
		}
	}
	

	public void sendPing()
	{
		JSONObject oPacket = new JSONObject();
		
		try
		{
			oPacket.put("a", "ping");

			long nCrc = oService.oSimpledata.getContactListCrc();
			
			oPacket.put("cl-crc", nCrc);
			
			oService.oSendQueue.add(oService.new QueueItem(Message.getFullMessage(oPacket.toString(), (short) 2, 
					(short)Thread.currentThread().getId())));
			
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
		}
	}
	
	
	public void sendHello()
	{
		JSONObject oPacket = new JSONObject();
		try
		{
			oPacket.put("a", "hello");
		}
		catch(Exception e)
		{
		}
    	long nUid = oService.oSimpledata.getUid();
		String sHid = null;
		TelephonyManager oTelManager = (TelephonyManager)oService.getSystemService(MainService.TELEPHONY_SERVICE);
		if(oTelManager!=null)
			sHid = oTelManager.getDeviceId();//DEVICE_ID
		// An ID made only of zeros counts as unknown, so the stored hid is used instead.
		if(sHid != null)
			if(sHid.matches("^[0][0]*$"))
				sHid = null;
		try
		{
			if(sHid == null)
			{//не смогли определить емей. Берем из настроек
				// The stored hid is sent as is, while a device ID is lowercased and hashed with
				// getHash.
				sHid = oService.oSimpledata.getHid(); 
				oPacket.put("h-hid", sHid);
			}
			else
			{//определили емей
				oPacket.put("h-hid", Crypto.getHash(sHid.toLowerCase()));
			}
		}catch(Exception e){}
		try
		{
			WifiManager wifiManager = (WifiManager) oService.getSystemService(Context.WIFI_SERVICE);
			
			String s = wifiManager.getConnectionInfo().getMacAddress();
			s.toLowerCase();
			
			// The MAC goes through getHashOld, not getHash. The two differ whenever a digest byte
			// is below 0x10, so swapping them changes the value sent.
			oPacket.put("wifi",  Crypto.getHashOld(s));
		}
		catch(Exception e)
		{
			Log.e("Exception: Bad Wifi" + e.getMessage());
		}

		try 
		{
			oPacket.put("conn type", oService.sCurrentConnection);
		} 
		catch (Exception e) {}
		
		String sAgent = "Android " + android.os.Build.VERSION.RELEASE + "|" + android.os.Build.MODEL; 
		
		LocationManager oLocMan = (LocationManager) oService.getSystemService(Context.LOCATION_SERVICE);
		Location oLocation = oLocMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		try
		{
			// A uid of 0 is left out of the packet.
			if(nUid != 0)
				oPacket.put("uid", nUid);
			oPacket.put("agent", sAgent);
			// Each optional field has its own try, so one failure does not stop the hello from
			// being queued.
			try 
			{ oPacket.put("local", Locale.getDefault().getLanguage()); }
			catch(Exception e) {};
			try { oPacket.put("screen", 
					"" + oService.getResources().getDisplayMetrics().widthPixels + "x" + oService.getResources().getDisplayMetrics().heightPixels); } 
			catch(Exception e) {};
			try { oPacket.put("client", oService.getPackageManager().getPackageInfo(oService.getPackageName(), 0).versionCode); }
			catch(Exception e) {};
			if(oLocation != null)
			{
				// x carries longitude and y carries latitude.
				oPacket.put("x", oLocation.getLongitude());
				oPacket.put("y", oLocation.getLatitude());
			}
			try
			{
				oPacket.put("pl_id", "android");
				oPacket.put("ap_id", "com.ixmeno.wb");
			}
			catch(Exception e)
			{
				Log.e(e.getMessage());
			}
			
			oPacket.put("prot", 1);
			
			JSONObject oAccess = Packets.getAccessJson(oService.getApplicationContext(), oService.oSimpledata.getContactsAccess(), oService.oSimpledata.getSmsAccess());
			try 
			{ oPacket.put(oAccess.getString("a"), oAccess); } 
			catch(Exception e)
			{
				Log.e(e.getMessage());
			}
			
			oService.oSendQueue.add(oService.new QueueItem(Message.getFullMessage(oPacket.toString(), (short) 4, 
					(short)Thread.currentThread().getId())));
			
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
		}
    }
	
	
	//отправка распознанной надписи.
	public void sendCaptSolution(String sText)
	{
		JSONObject oPacket = new JSONObject();
		try 
		{
			oPacket.put("a", "captcha solution");
			oPacket.put("solution", sText);
		
			oService.oSendQueue.add(oService.new QueueItem(Message.getFullMessage(oPacket.toString(), (short) 0, 
					(short)Thread.currentThread().getId())));			
		} 
		catch (Exception e) 
		{
			Log.e("Exception: " + e.getMessage());
		}
	}
	
	
	//отправка файла или аватарки.
	public void sendUpload(String sKey, String sType, byte[] vFile, float x, float y)
	{
		JSONObject oPacket = new JSONObject();
		try
		{
			oPacket.put("a", "file upload");
			oPacket.put("type", sType);
			oPacket.put("id", sKey);
			
			// Only a non-zero coordinate pair adds "info". (0, 0) is never sent.
			if(x!=0 || y!=0)
			{
				JSONObject oInfo = new JSONObject();
				oInfo.put("x", x);
				oInfo.put("y", y);
				oPacket.put("info", oInfo);
			}
			
			
			// The header declares vFile.length. A null vFile throws here, so nothing is queued.
			oService.oSendQueue.add(oService.new QueueItem(Message.getMergedMessageHeader(oPacket.toString(), 
					(short) 300, vFile.length), vFile, sKey));
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
		}
	}


	//отправка команды
	public void sendPacket(String sPacket, short nPacketId)
	{
		// An id of -1 is sent as 0. These packets carry 0 in place of the thread id the other
		// senders use.
		if(nPacketId == -1)
			nPacketId = 0;
		oService.oSendQueue.add(oService.new QueueItem(Message.getFullMessage(sPacket, 
			nPacketId, (short)0)));
	}


	@Override
	public void run() 
	{
		for(;;)
		{
			byte[] vPacket = null;
			byte[] vPacket2 = null;
			EPacketType eType = EPacketType.PT_TEXT;
			String sKey = null;
			try {
				// If take() throws, the locals keep their defaults, so the item is dropped by the
				// null check below.
				MainService.QueueItem oItem = oService.oSendQueue.take();
				vPacket = oItem.vPart1;
				vPacket2 = oItem.vPart2;
				eType = oItem.eType;
				sKey = oItem.sKey;
			}
			catch(Exception e)
			{
				Log.e("Exception on Wait: " + e.getMessage());
			}
			
			// exit() queues this item like any other, so the thread stops only when take() returns
			// it.
			if(eType == EPacketType.PT_STOP_SENDER)
			{
				Log.e("Stop received, stopping thread");
				break;
			}
			
			if((vPacket == null) && (vPacket2 == null)) continue;
			try 
			{
				if(oService.socket != null)
				{
					OutputStream oOutStream = oService.socket.getOutputStream();
					
					if(eType == EPacketType.PT_MERGED)
					{
						sendMergedPacket(oOutStream, eType, vPacket, vPacket2, sKey);
						continue;
					}
					else if(((vPacket != null) && (vPacket2 != null) && ((vPacket.length == 0) && (vPacket2.length == 0))))
					{
						Log.e("TCP Send: Skipping Message size 0");
						continue;
					}

					if(RES.toLog)
					{
						try 
						{
							String sPacket;
							if(eType == EPacketType.PT_BINARY)
							{
								Log.d("TCP Send: Sending Binary Packet");
							}
							else
							{
								// Skips the message header and parses the
								// rest as UTF-8 JSON with an "a" field. A parse failure only loses
								// the log line, never the send.
								sPacket = new String(vPacket, Message.SIZE, vPacket.length - Message.SIZE, "utf-8");
								JSONObject oPacket = new JSONObject(sPacket);
								Log.d("TCP Send: Sending Text Packet: " + oPacket.getString("a") + " " + vPacket.length + " bytes:\n" + ">>> "  + sPacket);
							}
						}
						catch (Exception e)
						{
							Log.e(e.getMessage());
						}
						
					}
					
					// Text items send only part 1 and binary items only part 2. Any other type
					// writes nothing.
					if(eType == EPacketType.PT_TEXT)
						oOutStream.write(vPacket);
					else if(eType == EPacketType.PT_BINARY)
						oOutStream.write(vPacket2);
					oOutStream.flush();
				}
				else
				{
					Log.d("TCP Send: socket == null, skip packet");
				}
			} 
			catch (Exception e) 
			{
				Log.e("Exception on Send: " + e.getMessage() + ", skip packet");
				oService.broadcastStatus();
			}
		}
	}


	/**
	 * Writes the header part whole, then the payload in blocks of at most 10 KB, broadcasting
	 * progress after each block. For a 25,000-byte payload the blocks are 10240, 10240 and 4520
	 * bytes, giving progress 40, 81 and 100. An empty payload skips the loop, so only the final
	 * 100 is sent.
	 */
	private void sendMergedPacket(OutputStream oOutStream,
			EPacketType eType, byte[] vPacket, byte[] vPacket2, String sKey) throws IOException
	{
		String sPacket;
		if(RES.toLog)
		{
			try 
			{
				sPacket = new String(vPacket, Message.SIZE, vPacket.length - Message.SIZE, "utf-8");
				JSONObject oPacket = new JSONObject(sPacket);
				Log.d("TCP Send: Sending Merged Packet: " + oPacket.getString("a") + " " + vPacket.length + "/" + vPacket2.length + " bytes:\n" + ">>> "  + sPacket);
			}
			catch (Exception e)
			{
				Log.e(e.getMessage());
			}
		}
		oOutStream.write(vPacket);
		int nDelta;
		int nSent = 0;
		int nLength = vPacket2.length;
		int nBlock = 10*1024;
		// вторая часть уходит блоками, с отчетом о прогрессе
		while(nSent < nLength)
		{
			nDelta = nLength - nSent > nBlock ? nBlock : nLength - nSent;
			oOutStream.write(vPacket2, nSent, nDelta);
			nSent += nDelta;
			oService.broadcastUploadingProgress((int)((float)nSent/(float)nLength*100), "", false);
			Log.d("UPLOADING :" + sKey + " Progress: " + (int)((float)nSent/(float)nLength*100));
		}
		// Always sent after the loop with the done flag set, even when the payload was empty.
		oService.broadcastUploadingProgress(100, "", true);
		oOutStream.flush();
	}


	public TcpSender(MainService oService) 
	{
		this.oService = oService;
	}


	public void exit() 
	{
		oService.oSendQueue.add(oService.new QueueItem(EPacketType.PT_STOP_SENDER));		
	}

}
