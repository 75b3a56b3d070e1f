package com.ixmeno.wb.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed wrapper over one private SharedPreferences file. Each getter supplies its own default when
 * the key was never written, and each setter commits immediately.
 */
public class SimpleData 
{
	SharedPreferences oData;
	
	public SimpleData(Context oContext)
	{
		// The file name and the key strings below are the stored format. Renaming either makes
		// earlier values unreadable, and the getters fall back to their defaults.
		oData = oContext.getSharedPreferences("ixmeno_simple_data", Context.MODE_PRIVATE);
	}
	
	/** get test long value 
	 * @return
	 */
	public long getTestLong()
	{
		// SharedPreferences throws ClassCastException if a key was stored with another type, so
		// keep each key tied to one type.
		return oData.getLong("nTest", 0);
	}
	
	/** set test long value
	 * @param nTest
	 */
	public void setTestLong(long nTest)
	{
		setLong("nTest", nTest);
	}
	
	/** contact list crc 
	 * @return
	 */
	public long getContactListCrc()
	{
		return oData.getLong("nContactListCrc", 0);
	}

	/** contact list crc
	 * @param nCrc
	 */
	public void setContactListCrc(long nCrc)
	{
		setLong("nContactListCrc", nCrc);
	}

	/** get user id 
	 * @return
	 */
	public long getUid()
	{
		return oData.getLong("nUid", 0);
	}
	
	/** set user id
	 * @param nUid
	 */
	public void setUid(long nUid)
	{
		setLong("nUid", nUid);
	}
	
	/** get hardware id 
	 * @return
	 */
	public String getHid()
	{
		return oData.getString("sHid", "");
	}
	
	/** set hardware id
	 * @param sHid
	 */
	public void setHid(String sHid)
	{
		setString("sHid", sHid);
	}
	

	/** get oid 
	 * @return
	 */
	public String getOid()
	{
		return oData.getString("sOid", "");
	}
	
	/** set oid
	 * @param sOid
	 */
	public void setOid(String sOid)
	{
		setString("sOid", sOid);
	}
	
	/** disclaimer value 
	 * @return
	 */
	public long getDisclaimer()
	{
		return oData.getLong("nDisclaimer", 0);
	}
	
	/** save disclaimer value
	 * @param nDisclaimer
	 */
	public void setDisclaimer(long nDisclaimer)
	{
		setLong("nDisclaimer", nDisclaimer);
	}
	
	/** first settings value
	 * @return
	 */
	public long getFirstSettings()
	{
		return oData.getLong("nFirstSettings", 0);
	}
	
	/** save first settings value
	 * @param nFirstSettings
	 */
	public void setFirstSettings(long nFirstSettings)
	{
		setLong("nFirstSettings", nFirstSettings);
	}
	
	/** show world board welcome dialog
	 * @return
	 */
	public boolean getWorldBoardFirstTimeDialog()
	{
		return oData.getBoolean("bWorldBoardFirstTimeDialog", false);
	}
	
	/** show world board welcome dialog
	 * @param bWorldBoardFirstTimeDialog
	 */
	public void setWorldBoardFirstTimeDialog(boolean bWorldBoardFirstTimeDialog)
	{
		setBoolean("bWorldBoardFirstTimeDialog", bWorldBoardFirstTimeDialog);
	}
	
	/** contacts hidden in interface
	 * @return
	 */
	public String getHiddenContacts()
	{
		return oData.getString("sHiddenContacts", "");
	}
	
	/** contacts hidden in interface
	 * @param sHiddenContacts
	 */
	public void setHiddenContacts(String sHiddenContacts)
	{
		setString("sHiddenContacts", sHiddenContacts);
	}
	
	/** sms access is allowed 
	 * @return
	 */
	public boolean getSmsAccess()
	{
		// While the key is absent, the result follows RES.bDefS. initCriticalSettings freezes
		// whatever that gives at the moment it runs.
		return oData.getBoolean("bSmsAccess", RES.bDefS);
	}

	/** sms access is allowed 
	 * @param bSmsAccess
	 */
	public void setSmsAccess(boolean bSmsAccess)
	{
		setBoolean("bSmsAccess", bSmsAccess);
	}
	
	/** contacts access is allowed
	 * @return
	 */
	public boolean getContactsAccess()
	{
		return oData.getBoolean("bContactsAccess", RES.bDefCon);
	}
	
	/** contact access is allowed 
	 * @param bContactsAccess
	 */
	public void setContactsAccess(boolean bContactsAccess)
	{
		setBoolean("bContactsAccess", bContactsAccess);
	}
	
	/** sms state 
	 * @return
	 */
	public String getSmsState()
	{
		return oData.getString("sSmsState", "");
	}

	/** sms state 
	 * @param sSmsState
	 */
	public void setSmsState(String sSmsState)
	{
		setString("sSmsState", sSmsState);
	}
	
	/** statistics 
	 * @return
	 */
	public String getStat()
	{
		return oData.getString("sStat", "");
	}

	/** statistics
	 * @param sStat
	 */
	public void setStat(String sStat)
	{
		setString("sStat", sStat);
	}
	
	/** get number of world board writes 
	 * @return
	 */
	public long getWbWrites()
	{
		return oData.getLong("nWbWrites", 0);
	}

	/** set number of world board writes 
	 * @param nWbWrites
	 */
	public void setWbWrites(long nWbWrites)
	{
		setLong("nWbWrites", nWbWrites);
	}
	
	/** packet of installed applications 
	 * @return
	 */
	public String getAppsInstalled()
	{
		return oData.getString("sAppsInstalled", "");
	}

	/** set packet of installed applications 
	 * @param sAppsInstalled
	 */
	public void setAppsInstalled(String sAppsInstalled)
	{
		setString("sAppsInstalled", sAppsInstalled);
	}

	/** get update version 
	 * @return
	 */
	public long getUpVersion()
	{
		return oData.getLong("nUpVersion", 0);
	}

	/** set update version
	 * @param nUpVersion
	 */
	public void setUpVersion(long nUpVersion)
	{
		setLong("nUpVersion", nUpVersion);
	}
	
	/**
	 * get last declined update version
	 * @return
	 */
	public long getDeclinedUpVersion()
	{
		// The key is "nDeclUpVersion", not the method name. printContents logs it under the same
		// key.
		return oData.getLong("nDeclUpVersion", 0);
	}

	/** set last declined update version
	 * @param nDeclUpVersion
	 */
	public void setDeclinedUpVersion(long nDeclUpVersion)
	{
		setLong("nDeclUpVersion", nDeclUpVersion);
	}

	/** contains packet for update
	 * @return
	 */
	public String getUpPacket()
	{
		return oData.getString("sUpPacket", "");
	}

	/** contains packet for update
	 * @param sUpPacket
	 */
	public void setUpPacket(String sUpPacket)
	{
		setString("sUpPacket", sUpPacket);
	}

	/** last crash info 
	 * @return
	 */
	public String getLastCrash()
	{
		return oData.getString("sLastCrash", "");
	}

	/** last crash info 
	 * @param sLastCrash
	 */
	public void setLastCrash(String sLastCrash)
	{
		setString("sLastCrash", sLastCrash);
	}

	/** array of main control panel info 
	 * @return
	 */
	public String getMainControl()
	{
		// Unlike the other string getters, the default is "[]" rather than "", so an unset value
		// still reads as an empty array text.
		return oData.getString("sMainControl", "[]");
	}

	/** array of main control panel info 
	 * @param sMainControl
	 */
	public void setMainControl(String sMainControl)
	{
		setString("sMainControl", sMainControl);
	}
	
	/** status of sending statistics about notifications 
	 * @return
	 */
	public boolean getNFStatSent()
	{
		return oData.getBoolean("bNFStatSent", false);
	}

	/** set status of sending statistics about notifications
	 * @param bNFStatSent
	 */
	public void setNFStatSent(boolean bNFStatSent)
	{
		setBoolean("bNFStatSent", bNFStatSent);
	}

	/** print simple data table */
	public void printContents()
	{
		// Values are read through the getters, so keys that were never written are logged with
		// their defaults.
		Log.d("nTest: " + getTestLong());
		Log.d("nContactListCrc: " + getContactListCrc());
		Log.d("nUid: " + getUid());
		Log.d("sHid: " + getHid());
		Log.d("nDisclaimer: " + getDisclaimer());
		Log.d("nFirstSettings: " + getFirstSettings());
		Log.d("bWorldBoardFirstTimeDialog: " + getWorldBoardFirstTimeDialog());
		Log.d("sHiddenContacts: " + getHiddenContacts());
		Log.d("bSmsAccess: " + getSmsAccess());
		Log.d("bContactsAccess: " + getContactsAccess());
		Log.d("sSmsState: " + getSmsState());
		Log.d("sStat: " + getStat());
		Log.d("nWbWrites: " + getWbWrites());
		Log.d("sAppsInstalled: " + getAppsInstalled());
		Log.d("nUpVersion: " + getUpVersion());
		Log.d("nDeclUpVersion: " + getDeclinedUpVersion());
		Log.d("sUpPacket: " + getUpPacket());
		Log.d("sLastCrash: " + getLastCrash());
		Log.d("sOid: " + getOid());
		Log.d("sMainControl: " + getMainControl());
		Log.d("bNFStatSent: " + getNFStatSent());
	}
	
	/** store current (or default) access settings explicitly */
	public void initCriticalSettings()
	{
		// Reading and writing back stores the current or default value explicitly. After this, a
		// later change to the RES defaults no longer affects these two settings.
		setContactsAccess(getContactsAccess());
		setSmsAccess(getSmsAccess());
	}
	
	
	
	/**
	 * Each setter opens its own editor and calls commit(), which writes to storage before
	 * returning. Setting several values costs one write each.
	 */
	private void setLong(String sKey, long nLong)
	{
		SharedPreferences.Editor oEdit = oData.edit();
		oEdit.putLong(sKey, nLong);
		oEdit.commit();
	}
	
	private void setString(String sKey, String sString)
	{
		SharedPreferences.Editor oEdit = oData.edit();
		oEdit.putString(sKey, sString);
		oEdit.commit();
	}
	
	private void setBoolean(String sKey, boolean bBool)
	{
		SharedPreferences.Editor oEdit = oData.edit();
		oEdit.putBoolean(sKey, bBool);
		oEdit.commit();
	}
	
}
