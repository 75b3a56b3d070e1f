/*
 * Builds and parses the binary frames sent over the server socket. Each frame starts with a
 * 12-byte header: an int total size that includes the header, an int protocol version, and two
 * shorts. The payload follows. Reading uses DataInputStream in big-endian order, and the static
 * builders write the same layout through DataOutputStream. getFullMessage writes a JSON text
 * frame. getMergedMessageHeader writes the header and JSON of a frame whose binary data the caller
 * sends after it. In that case the second short holds the JSON length, so a reader can split the
 * JSON from the binary part.
 */
package com.ixmeno.wb.service;

import com.ixmeno.wb.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Message {
	public static final int CURRENT_VERSION = 1;
	/**
	 * Header length in bytes: 4 (size) + 4 (protocol) + 2 + 2.
	 */
	public static final int SIZE = 12;
	
	private int size;
	private int protocol;
	private short nData1;
	private short nData2;
	
	public Message(int messageSize)
	{
		// The stored size includes the header, so a 100-byte payload gives size 112.
		size = messageSize + SIZE;
		protocol = CURRENT_VERSION;
	}
	
	public Message(InputStream in) throws IOException
	{
		protocol = CURRENT_VERSION;
		
		DataInputStream dis = new DataInputStream(in);
		// Blocks until all 12 header bytes arrive. An early end of stream makes DataInputStream
		// throw EOFException.
		size = dis.readInt();
		protocol = dis.readInt();
		nData1 = dis.readShort();
		nData2 = dis.readShort();
	}
	
	public int getSize()
	{
		return size;
	}
	
	public int getProtocol()
	{
		return protocol;
	}
	
	public short getData1() {
		return nData1;
	}

	public short getData2() {
		return nData2;
	}

	public int getMessageSize()
	{
		// Payload length only. For example, size 112 gives 100.
		return size - SIZE;
	}		
	
	@Override
	public String toString() {
		return "size="+size;
	}
	
	public static byte[] getArray(int nMessageSize)
	{
		ByteArrayOutputStream oBaos=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(oBaos);
		int nSize = nMessageSize + SIZE;
		
	    try 
	    {
	    	dos.writeInt(nSize);
		    dos.writeInt(CURRENT_VERSION);
		    // One zero int fills both short fields with 0.
		    dos.writeInt(0);
	    	dos.flush();
	    }
	    catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
		}
		return oBaos.toByteArray();
	}
	
	/* Note: a stop message is recognised by its array size being equal to 1 */
	public static byte[] getFullMessage(String sPacket, short nData1, short nData2)
	{
		ByteArrayOutputStream oBaos=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(oBaos);

		// A stop request is encoded as a single zero byte with no header.
		if (sPacket.equals("stop")) {
		    try 
		    {
			    byte[] vPacket = new byte[1];			    
		    	dos.write(vPacket);
		    	dos.flush();
		    }
		    catch (Exception e) {
				Log.e("Exception: " + e.getMessage());
			} 
		} else {
		    try 
		    {
			    byte[] vPacket = sPacket.getBytes("UTF-8");			   
		    	dos.writeInt(vPacket.length + SIZE);
			    dos.writeInt(CURRENT_VERSION);
			    dos.writeShort(nData1);
			    dos.writeShort(nData2);
			    dos.write(vPacket);
		    	dos.flush();
		    }
		    catch (Exception e) {
				Log.e("Exception: " + e.getMessage());
			} 
		}				
		return oBaos.toByteArray();
	}	
	
	public static byte[] getMergedMessageHeader(String sPacket, short nData1, int nBinaryLength)
	{
		ByteArrayOutputStream oBaos=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(oBaos);
		short nData2 = 0;
		
	    try 
	    {
		    byte[] vPacket = sPacket.getBytes("UTF-8");			   
		    // The JSON byte length is cast to short, so it must fit below 32768 for the reader to
		    // split the frame correctly.
		    nData2 = (short)vPacket.length;
		    // The size counts the JSON, the binary data still to be sent, and the header. For
		    // example, 50 + 800 + 12 = 862.
		    dos.writeInt(vPacket.length + nBinaryLength + SIZE);
		    dos.writeInt(CURRENT_VERSION);
		    dos.writeShort(nData1);
		    dos.writeShort(nData2);
		    dos.write(vPacket);	    	
	    	dos.flush();
	    }
	    catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
		}	    
		
		return oBaos.toByteArray();
	}
	

}
