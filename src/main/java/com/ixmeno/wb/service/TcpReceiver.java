/*
 * Runs as a background thread that keeps one TCP connection to the server open for MainService.
 * Each pass of run() closes any old socket, then connects with retries and sends a ping and a
 * hello. It then reads framed messages until an error happens. A merged frame is split into JSON
 * and file bytes. Otherwise the JSON command in field "a" is sent to a handler, and unknown
 * commands are rebroadcast by the service. The thread shares the socket field and the connection
 * and role flags with MainService. exit() stops it by clearing oRunning and closing the socket,
 * which ends a blocked read.
 */
package com.ixmeno.wb.service;

import android.content.pm.PackageInfo;

import com.ixmeno.wb.application.IxmenoApplication;
import com.ixmeno.wb.entity.files.File;
import com.ixmeno.wb.utils.Log;
import com.ixmeno.wb.utils.RES;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class TcpReceiver extends Thread{
	/**
	 * Set to false only by exit(). It is checked after connecting, during the retry waits, and
	 * after each failure.
	 */
	private AtomicBoolean oRunning = new AtomicBoolean(true);  
	private MainService oService;  
	  
	public void processPong(JSONObject oPacket) {
		Log.e("Exception: PONG RECEIVED");
	}

	public void processStat(String sPacket) {
		oService.processStat(sPacket);
	}
	
	/**
	 * A positive "moderator" or "admin" value sets the matching flag. A missing or non-numeric
	 * value leaves it false. The status broadcast happens before uid, hid and oid are stored.
	 */
	public void processHelloOk(JSONObject oPacket) {
		oService.nConnected.set(MainService.CONNECTION_CONNECTED);
		try {
			long nisModer = oPacket.getLong("moderator");
			if(nisModer > 0) {
				oService.bModerator.set(true);					
			} else {
				oService.bModerator.set(false);						
			}						
		}catch (Exception e) {
			oService.bModerator.set(false);					
		}	
		try {
			long nisAdmin = oPacket.getLong("admin");
			if(nisAdmin > 0) {
				oService.bAdmin.set(true);					
			} else {
				oService.bAdmin.set(false);						
			}						
		} catch (Exception e) {
			oService.bAdmin.set(false);						
		}
		oService.broadcastStatus();		
		try {
			long nUid = oPacket.getLong("uid");
			oService.oSimpledata.setUid(nUid);
		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
		}	
		try {
			String sHid = oPacket.getString("hid");
			oService.oSimpledata.setHid(sHid);
		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
		}		
		try {
			String sOid = oPacket.getString("oid");
			oService.oSimpledata.setOid(sOid);
		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
		}	
		try {
			// A positive "can get stat" value triggers checkNetfilter. When the key is missing,
			// the exception is swallowed without logging.
			long bIsModerator = oPacket.getLong("can get stat");
			if(bIsModerator > 0) {
				oService.checkNetfilter();			
			}
		} catch (Exception e) {
			
		}		
		
	}
	
	public void processNotify(JSONObject oPacket) {
		try {
			PackageInfo oPI = oService.getPackageManager().getPackageInfo(oService.getPackageName(), 0);
			int nVersionCode = oPI.versionCode;
			// A notice is shown only when the installed versionCode is at or below "ver". For
			// example, installed 40 with ver 42 notifies, and installed 45 does not.
			if(nVersionCode <= oPacket.getLong("ver")) {
				String sLocale = Locale.getDefault().getLanguage();
				JSONObject oMessage;
				try {
					oMessage = oPacket.getJSONObject(sLocale);
				} catch (Exception e) {
					oMessage = oPacket.getJSONObject("en");
				}
				String sType = oPacket.getString("type");
				String sHeader = oMessage.getString("header");
				String sMessage = oMessage.getString("message");  
				oService.doNotify(sHeader, sMessage, sType);
			}
		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
		}	
	}
	
	/**
	 * The new address and port are static values that connect() reads. They take effect on the
	 * next connection attempt.
	 */
	public void processConfig(JSONObject oPacket) {
		try {
			String sAddr = oPacket.getString("addr");
			MainService.SERVER_ADDR.set(sAddr);
		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
		}
		try {			
			int nPort = oPacket.getInt("port");
			MainService.SERVER_PORT.set(nPort);
		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
		}		
	}
	
	public void processUpdate(JSONObject oPacket) {
		try {
			oService.processUpdate(oPacket);
		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
		}
	}
	
	public void processPacket(String sCommand, String sPacket) {
		oService.broadcastPacket(sCommand, sPacket);		
	}
	
	public void processUploadRes(JSONObject oPacket) {		
		try {
			boolean bRes;
			String sRes = oPacket.getString("code");
			// Any code other than "ok" counts as a failed upload. The whole packet is then
			// rebroadcast under its own "a" command.
			if(sRes.equals("ok")) {
				bRes = true;
			} else {
				bRes = false;
			}	
			oService.recvFileUploaded(oPacket.getString("id"), oPacket.getString("key"), oPacket.getString("type"), bRes);
			oService.broadcastPacket(oPacket.getString("a"), oPacket.toString());																
		} catch (Exception e) {
			Log.e(e.getMessage());
		}	
	}
	 
	public TcpReceiver(MainService oMainService)
	{
		oService = oMainService;  
	}
	
	@Override  
	public void run() {
		while (oRunning.get()) {
			// Closes the socket left by the previous pass before a new one is opened.
			disconnect();
			boolean bRes = connect();
			if (bRes == false) {
				Log.e("stop received on connect(), stopping thread...");
				return;
			}

			try {
				oService.oSender.sendDigitalPing();				
				oService.oSender.sendHello();
				oService.processCrash();
			} catch (Exception e) {
				// If the handshake fails, the status falls back to connecting and the loop
				// reconnects unless a stop was requested.
				oService.nConnected.set(MainService.CONNECTION_CONNECTING);
				if(!oRunning.get()) {
					oService.nConnected.set(MainService.CONNECTION_NOT_CONNECTED);					
					Log.e("stop received, stopping thread...");
					return;
				}
				continue;
			}

			try {
				while (true) {

					Log.d("TCP Res: Waiting packet from server");
					InputStream  inStream = oService.socket.getInputStream();

					// Each packet starts by reading a 12-byte header. Closing the socket or losing
					// the connection throws here, which leads to the reconnect path.
					Message  header = new Message(inStream);

					Log.d("TCP Res: Header received, size=:'" + header.getMessageSize() + " PackID:" + header.getData1() + " data2:" + header.getData2());					

					// Merged frames are checked before the size limits because readMergedPacket
					// applies its own checks.
					if(isPackedMerged(header))
					{
						readMergedPacket(header, inStream);
						continue;
					}
					if (header.getMessageSize() > MainService.CLIENT_SIDE_PACKET_LIMIT) /* for fail safe reason... */
					{
						throw new Exception("Message received too large");
					}
					if (header.getMessageSize() < 0)
					{
						throw new Exception("Malformed message header");
					}

					byte [] buffer = new byte[header.getMessageSize()];

					int nOffset = 0;
					int n = 0;
					// If the stream ends early, this loop stops without an error and the unread
					// part of the buffer stays zero.
					while(nOffset<buffer.length && (n=inStream.read(buffer, nOffset, buffer.length-nOffset))!=-1)
					{
					    nOffset += n;
					}				

					if(buffer.length == 0)
					{
						// A zero-length payload whose first short is 18 is the server's reply to
						// the digital ping.
						if(header.getData1() == 18) {
							if(RES.toLog)  Log.d("TCP Res: D-Pong");
						} else {
							Log.d("TCP Res: Strange 0-size Packet");
						}
					} else	{
						String sPacket = new String(buffer, "utf-8");
						JSONObject oPacket = new JSONObject(sPacket);
						if(RES.toLog)  Log.d("TCP Res: Text Packet:'" + oPacket.getString("a") + "' received: " + "\n<<< " + sPacket);					

						// JSONObject.getString throws when "a" is absent, so such a packet ends
						// the connection and triggers a reconnect.
						String sCommand = oPacket.getString("a");

						if (sCommand == null) {
							Log.d("TCP Res: Strange packet received: sCommand is null");
						} else {
							if (sCommand.equals("pong")) {
								processPong(oPacket);
							} else if(sCommand.equals("stat")) {
								processStat(sPacket);
							} else if (sCommand.equals("hello ok")) {
								processHelloOk(oPacket);
							} else if (sCommand.equals("notify")) {
								processNotify(oPacket);
							} else if (sCommand.equals("config")) {
								processConfig(oPacket);
							} else if (sCommand.equals("update")) {
								processUpdate(oPacket);
							} else if (sCommand.equals("file upload res")) {
								processUploadRes(oPacket);
							} else {
								// Commands without a handler here are passed to the service to
								// broadcast unchanged.
								processPacket(sCommand, sPacket);
							}
						}
					}
				}//while connected

			} catch(Exception e)  {
				// Any read or parse error marks the connection as connecting. The outer loop then
				// reconnects, or returns if exit() was called.
				oService.nConnected.set(MainService.CONNECTION_CONNECTING);
				Log.e("Exception: " + e.getMessage() + " go to connect again");
				e.printStackTrace();
				if(oRunning.get()) {
					continue;
				} else {
					oService.nConnected.set(MainService.CONNECTION_NOT_CONNECTED);					
					Log.e("stop received, stopping thread...");
					return;
				}
			}
		}
	}
			
	/**
	 * Returns true once connected and false only when a stop is requested. The address is rebuilt
	 * from the static config on every attempt. The socket is published to the service before
	 * connect() so that exit() can close it during the 3000 ms connect timeout.
	 */
	private boolean connect() {		
		boolean connecting = true;		
		do {			
			try {
				InetSocketAddress oAddress = new InetSocketAddress(MainService.SERVER_ADDR.get(), MainService.SERVER_PORT.get());
				Socket oSocket = new Socket();
				oService.socket = oSocket;
				oSocket.connect(oAddress, 3000);
				// stopped while connecting: this socket is closed here, exit() may have missed it
				if (!oRunning.get()) {
					oSocket.close();
					return false;
				}
				connecting = false;
			} catch (IOException e) {
				// wait before the next attempt, checking for a stop request
				for ( int i = 5; i > 0 ; -- i )  {
					if(!oRunning.get()) {
						return false;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
					}
				}
			}					
		}
		while(connecting);				
		return true;
	}
	
	/**
	 * Shuts down both directions before closing. Errors are only logged, and the field is cleared
	 * in every case.
	 */
	private void disconnect()  {
		try {
			if (oService.socket != null) {
				oService.socket.shutdownInput();
				oService.socket.shutdownOutput();
				oService.socket.close();
			}
		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
		}
		oService.socket = null;
	}
	
	public void exit() {
		 // The flag is cleared before the socket is closed, so the exception this causes in run()
		 // leads to a return instead of a reconnect.
		 oRunning.set(false);
         disconnect();
	}
	
	private boolean isPackedMerged(Message oMessage)
	{
		// A first short of 303 marks a frame with JSON followed by binary file data.
		return oMessage.getData1() == 303;
	}
	
	private void readMergedPacket(Message oMessage, InputStream inStream) throws Exception
	{
		if (oMessage.getMessageSize() > MainService.CLIENT_SIDE_PACKET_LIMIT) /* for fail safe reason... */
		{
			throw new Exception("Message received too large");
		}
		byte [] buffer;
		byte [] file = null;
		
		// The second short holds the JSON length. For example, a 1000-byte payload with a 200-byte
		// header leaves 800 bytes of file data.
		int nHeaderSize = oMessage.getData2();
		if (oMessage.getMessageSize() < 0 || nHeaderSize < 0 || nHeaderSize > oMessage.getMessageSize())
		{
			throw new Exception("Malformed merged message header");
		}
		int nFileSize = oMessage.getMessageSize() - nHeaderSize;
		
		buffer = new byte[nHeaderSize];
		
		int nOffset = 0;
		int n = 0;
		while(nOffset < buffer.length && (n=inStream.read(buffer, nOffset, buffer.length-nOffset))!= -1)
		{
			nOffset += n;
		}	
		
		// With no file bytes, file stays null and is passed on as null.
		if(nFileSize > 0){
			file = new byte[nFileSize];

			nOffset = 0;
			n = 0;

			while(nOffset < file.length && (n = inStream.read(file, nOffset, file.length - nOffset)) != -1)
			{
				nOffset += n;
			}
			// A file cut short by the end of the stream is rejected, which forces a reconnect.
			if (nOffset < file.length)
			{
				throw new Exception("Stream ended in the file data");
			}
		}
		
		String sPacket = new String(buffer, "utf-8");
		JSONObject oPacket = new JSONObject(sPacket);
		if(RES.toLog)  Log.d("TCP Res: Merged Packet:'" + oPacket.getString("a") + "' received: " + "\n<<< " + sPacket);					
		
		String sCommand = oPacket.getString("a");
		if(sCommand == null)
			Log.d("TCP Res: Strange packet received: sCommand is null");
		else
		{
			// Only "file data" is handled. Merged packets with any other command are read and then
			// dropped.
			if(sCommand.equals("file data"))
				processFileData(oPacket, file);
		}
	}
	
	public void processFileData(JSONObject oPacket, byte[] file)
	{
		try {			
			JSONObject oFile = oPacket.getJSONObject("file");
			File oRecvFile = File.constructFile(oFile);
			String sKey = oRecvFile.getFullKey();
			// The file bytes are cached under the file's full key for 432000 seconds.
			IxmenoApplication.oCache.put(sKey, file, 432000); //5 days
			int nError = -1;
            try
            {
                nError = oPacket.getInt("error");
            }
            catch (Exception e) {
                Log.e(e.getMessage());  
            }
            // -1 means the packet had no "error" field. Only then are the file bytes broadcast
            // along with the packet.
            if(nError == -1) {
            	oService.broadcastPacketWithFile(oPacket.getString("a"), oPacket.toString(), file);
            } else {
            	oService.broadcastPacket(oPacket.getString("a"), oPacket.toString());
            }		
		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
		}	
	}
}
