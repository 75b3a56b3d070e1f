package com.ixmeno.wb.utils;

/**
 * Base64 of the pictures the server sends in packets.
 */
public class Base64
{
	public static byte[] decode(String sText)
	{
		return android.util.Base64.decode(sText, android.util.Base64.DEFAULT);
	}
}
