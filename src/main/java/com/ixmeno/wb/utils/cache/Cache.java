package com.ixmeno.wb.utils.cache;

import android.content.Context;

import com.ixmeno.wb.utils.Crypto;
import com.ixmeno.wb.utils.Dates;
import com.ixmeno.wb.utils.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * File cache in the application's cache folder. Each entry is one file named by the hash of its
 * key, holding its expiry time (milliseconds) and then the data.
 */
public class Cache
{
	private File oDir;

	private Cache(File oDir)
	{
		this.oDir = oDir;
	}

	public static Cache createCacheFiles(Context oContext)
	{
		File oDir = new File(oContext.getCacheDir(), "files");
		oDir.mkdirs();
		return new Cache(oDir);
	}

	/** store data for nSeconds; null data is not stored */
	public synchronized void put(String sKey, byte[] vData, long nSeconds)
	{
		if (vData == null)
			return;
		try
		{
			DataOutputStream oOut = new DataOutputStream(new FileOutputStream(getFile(sKey)));
			oOut.writeLong(Dates.getTimeNow() + nSeconds * Dates.MILLIS_IN_SECOND);
			oOut.write(vData);
			oOut.close();
		}
		catch (Exception e)
		{
			Log.e(e.getMessage());
		}
	}

	/** stored data, or null when missing or expired */
	public synchronized byte[] get(String sKey)
	{
		File oFile = getFile(sKey);
		if (!oFile.exists())
			return null;
		try
		{
			DataInputStream oIn = new DataInputStream(new FileInputStream(oFile));
			long nExpires = oIn.readLong();
			byte[] vData = new byte[(int)oFile.length() - 8];
			oIn.readFully(vData);
			oIn.close();
			if (nExpires > Dates.getTimeNow())
				return vData;
			oFile.delete();
		}
		catch (Exception e)
		{
			Log.e(e.getMessage());
		}
		return null;
	}

	public synchronized void clear()
	{
		File[] vFiles = oDir.listFiles();
		if (vFiles != null)
			for (File oFile : vFiles)
				oFile.delete();
	}

	private File getFile(String sKey)
	{
		return new File(oDir, Crypto.getHash(sKey));
	}
}
