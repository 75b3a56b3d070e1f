/*
 * Plain list of Image objects; the one-argument constructor starts it with a single image.
 */
package com.ixmeno.wb.entity.files;

import java.util.ArrayList;

public class ImageCollection extends ArrayList<Image> {
	private static final long serialVersionUID = -8624836654220263872L;

	public ImageCollection() {
		
	}
	
	public ImageCollection(Image oImage) {
		add(oImage);
	}

}
