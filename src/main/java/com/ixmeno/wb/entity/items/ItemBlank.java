/*
 * Spacer row: its view is a new transparent View at least 10 dp tall, with no tag and no
 * listeners, so tapping it does nothing.
 */
package com.ixmeno.wb.entity.items;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.ixmeno.wb.R;

public class ItemBlank extends Item {
	/**
	 * Only this constructor sets IT_BLANK; the Bundle constructor takes whatever type ordinal was
	 * saved.
	 */
	public ItemBlank() {
		i_eType = EItemType.IT_BLANK;
	}
	
	public ItemBlank(Bundle oItem) {
		super(oItem);
	}
	
	public View getView(int nPosition, View vConvertView, ViewGroup oParent, View.OnClickListener oOnClickListener, View.OnLongClickListener oOnLongClickListener, boolean bFirst, boolean bLast) {

		Context oContext = oParent.getContext();
		Resources oRes = oContext.getResources();
		
		View oView = new View(oContext);		
		// Converts 10 dp to pixels using the display density; at density 2.0 this gives 20 px.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, oRes.getDisplayMetrics());		
		oView.setMinimumHeight(px);
		oView.setBackgroundColor(oRes.getColor(R.color.transparent));
		return oView; 
	}
}
