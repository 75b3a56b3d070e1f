package com.ixmeno.wb.utils;

import java.security.MessageDigest;

//методы для хеширования
public class Crypto 
{

    //md5 hash
	public static String getHashOld(String sText) 
	{
		// Returns null if encoding or hashing fails.
		String sRes = null;
		try 
		{
			sRes = getHashOld(sText.getBytes("UTF-8"));	
		} 
		catch (Exception e) 
		{
			Log.e(e.getMessage());			
		}
		
		return sRes;
	}

	/**
	 * Bytes are not zero-padded here. For example, 0x0A becomes "a", not "0a", so the result can
	 * be shorter than 32 characters.
	 */
	public static String getHashOld(byte[] vBytes) 
	{
		String sRes = null;
		try 
		{
			MessageDigest oMd5 = MessageDigest.getInstance("MD5");
			oMd5.reset();
			oMd5.update(vBytes);
			byte[] vDigest = oMd5.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i=0;i<vDigest.length;i++) 
				hexString.append(Integer.toHexString(0xFF & vDigest[i]));
			sRes = hexString.toString();
			
		} catch (Exception e) 
		{
			Log.e("Exception: " + e.getMessage());			
		}
		
		return sRes;
	}

    //md5 hash
	public static String getHash(String sText) 
	{
		String sRes = null;
		try 
		{
			sRes = getHash(sText.getBytes("UTF-8"));	
		} 
		catch (Exception e) 
		{
			Log.e(e.getMessage());			
		}
		
		return sRes;
	}

	public static String getHash(byte[] vBytes) 
	{
		String sRes = null;
		try 
		{
			MessageDigest oMd5 = MessageDigest.getInstance("MD5");
			oMd5.reset();
			oMd5.update(vBytes);
			byte[] vDigest = oMd5.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i=0;i<vDigest.length;i++) 
			{
				String sh = Integer.toHexString(0xFF & vDigest[i]);
				// Pads each byte to two digits, so the result is always 32 hex characters.
				if(sh.length() == 1) hexString.append('0');
				hexString.append(sh);
			}
			sRes = hexString.toString();
			
		} catch (Exception e) 
		{
			Log.e("Exception: " + e.getMessage());			
		}
		
		return sRes;
	}
}
