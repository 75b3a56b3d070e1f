/*
 * Image file that keeps its content as a decoded Bitmap, not raw bytes, plus a size code. The size
 * maps between the enum and the one-letter strings "s", "m" and "l" in both directions: getFullKey
 * and getJson append it, and getState stores it as an ordinal.
 */
package com.ixmeno.wb.entity.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.ixmeno.wb.utils.Log;

import org.json.JSONObject;

public class Image extends File {
	public static enum EImageSize {
		IS_BIG, IS_MED, IS_SMALL, IS_NO
	}
	
	private EImageSize eSize; ///< размер изображения
	private Bitmap oBitmap;	///< само изображение
	
	public Image(Bundle oItem) {
		super(oItem);
		// The size is read back by ordinal, so the EImageSize order must not change.
		eSize = EImageSize.values()[oItem.getInt("eSize")];
	}
	
	public Bundle getState() {
		Bundle oRes = super.getState();
		oRes.putInt("eSize", eSize.ordinal());
		return oRes;
	}
	
	/**
	 * Copies only the key and size; the bitmap is not carried over and the type is always
	 * FT_IMAGE.
	 */
	public Image(Image oImage) {
		super(oImage.getKey(), EFileType.FT_IMAGE);
		eSize = oImage.eSize;
	}
	
	public Image(String sKey, EImageSize eSize) {
		super(sKey, EFileType.FT_IMAGE);
		this.eSize = eSize;
	}
	
	Image(String sKey, String sSize) {
		super(sKey, EFileType.FT_IMAGE);
		// Any other string, including "", gives IS_NO, which getStringSize turns back into "", so
		// a JSON round trip keeps the size.
		if (sSize.equals("s"))
			eSize = EImageSize.IS_SMALL;
		else if (sSize.equals("m"))
			eSize = EImageSize.IS_MED;
		else if (sSize.equals("l"))
			eSize = EImageSize.IS_BIG;
		else eSize = EImageSize.IS_NO;
	}
	
	public Bitmap getBitmap() {
		return oBitmap;
	}
	
	public Image setBitmap(Bitmap oBitmap) {
		this.oBitmap = oBitmap;
		return this;
	}
	
	@Override
	public File setData(byte vFile[]) {
		// The bytes are decoded straight into oBitmap and the vFile field is left untouched, so
		// getData does not return these bytes; vFile must be non-null because its length is read.
		this.oBitmap = BitmapFactory.decodeByteArray(vFile, 0, vFile.length);
		return this;
	}
	
	public String getStringSize() {
		String sRes = "";
		switch (eSize) {
		case IS_BIG:
			sRes = "l"; break;
		case IS_MED:
			sRes = "m"; break;
		case IS_SMALL:
			sRes = "s"; break;
		default:
			sRes = "";
		}
		return sRes;
	}
		
	public String getFullKey() {
		// For example, key "abc" with IS_MED gives "abc-m", and with IS_NO it gives "abc-".
		return sKey + "-" + getStringSize();
	}
	
	public String getStringType() {
		return "image";
	}
	
	public EImageSize getSize() {
		return eSize;
	}
	
	public Image setSize(EImageSize eSize) {
		this.eSize = eSize;
		return this;
	}

	public JSONObject getJson() {
		JSONObject oRes = super.getJson();
		try {
			oRes.put("size", getStringSize());
		} catch (Exception e) {
			Log.e(e.getMessage());
		}
		
		return oRes;
	}


}
