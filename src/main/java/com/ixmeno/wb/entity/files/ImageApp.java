/*
 * Image variant whose only change is the type string "image_app", which File.constructFile maps
 * back to ImageApp; everything else is inherited from Image.
 */
package com.ixmeno.wb.entity.files;

import android.os.Bundle;

public class ImageApp extends Image {
	public ImageApp(Bundle oItem) {
		super(oItem);
	}
	
	public ImageApp(ImageApp oImage) {
		super(oImage);
	}
	
	public ImageApp(String sKey, Image.EImageSize eSize) {
		super(sKey, eSize);
	}
	
	ImageApp(String sKey, String sSize) {
		super(sKey, sSize);
	}
	
	public String getStringType() {
		return "image_app";
	}
}
