/*
 * Holds a keyed file reference with a type and an optional data buffer, and converts it to and
 * from a Bundle for saved state and a JSONObject. constructFile reads the JSON "type" field to
 * pick File, Image or ImageApp, and the subclasses extend getState, getJson and getFullKey with
 * their own size field.
 */
package com.ixmeno.wb.entity.files;

import android.os.Bundle;

import com.ixmeno.wb.utils.Log;

import org.json.JSONObject;

public class File {
	public static enum EFileType {
		FT_FILE, FT_IMAGE	
	}
	
	protected byte vFile[];	///< Собственно данные файла
	protected EFileType eType;	///< тип файла
	protected String sKey;	///< ключ файла
	
	public File(Bundle oItem) {
		// The type is restored by its ordinal, so reordering EFileType changes what saved bundles
		// mean, and an out-of-range value throws; the data buffer is not restored.
		eType = EFileType.values()[oItem.getInt("eType")];
		sKey = oItem.getString("sKey");
	}
	
	public Bundle getState() {
		Bundle oRes = new Bundle();
		oRes.putInt("eType", eType.ordinal());
		oRes.putString("sKey", sKey);
		return oRes;
	}
	
	File(String sKey, EFileType eType) {
		this.sKey = sKey;
		this.eType = eType;
	}
	
	public EFileType getType() {		
		return eType;
	}
	
	public String getKey() {
		return sKey;
	}
	
	public String getFullKey() {
		return sKey;
	}
	
	public byte[] getData() {
		return vFile;
	}
	
	public File setData(byte vFile[]) {
		this.vFile = vFile;
		return this;
	}
		
	public String getStringType() {
		return "file";
	}

	public JSONObject getJson() {
		JSONObject oRes = new JSONObject();
		
		try {
			oRes.put("type", getStringType());
			oRes.put("key", sKey);			
		} catch (Exception e) {
			Log.e(e.getMessage());
		}
		
		return oRes;
	}
	
	/**
	 * Returns null when "type" or "key" is missing, because the exception is only logged and oRes
	 * stays null; a missing "size" passes "" and yields IS_NO.
	 */
	public static File constructFile(JSONObject oFile) {
		File oRes = null;
		try {
			String sType = oFile.getString("type");
			String sKey = oFile.getString("key");
			
			if (sType.equals("image")) {
				if(oFile.has("size"))
					oRes = new Image(sKey, oFile.getString("size"));
				else oRes = new Image(sKey, "");
			} else if (sType.equals("image_app")) {
				if(oFile.has("size"))
					oRes = new ImageApp(sKey, oFile.getString("size"));
				else oRes = new ImageApp(sKey, "");
			} else {
				oRes = new File(sKey, EFileType.FT_FILE);
			}
		} catch (Exception e) {
			Log.e(e.getMessage());
		}
		
		return oRes;
	}
}
