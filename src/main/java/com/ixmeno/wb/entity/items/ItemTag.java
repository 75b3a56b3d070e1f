/*
 * Holds the view, optional toolbar, item type, source item and two string and two long values that
 * an item stores with setTag on its list row.
 */
package com.ixmeno.wb.entity.items;

import android.view.View;

public class ItemTag {

	public View v;
	public View toolbar;
	public Item.EItemType eType;
	public Item oItem;	
	public String sText1;
	public String sText2;
	public long nLong1;	
	public long nLong2;
	
	public ItemTag(View v, View toolbar, Item.EItemType eType, Item oItem, String sText1, String sText2, long nLong1, long nLong2) {
		this.v = v;
		this.toolbar = toolbar;
		this.eType = eType;
		this.oItem = oItem;		
		this.sText1 = sText1;
		this.sText2 = sText2;
		this.nLong1 = nLong1;		
		this.nLong2 = nLong2;		
	}
}
