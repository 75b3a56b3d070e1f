/*
 * Section header row showing a text, built from a gray or a normal layout depending on bGray. The
 * text view and the whole row each get their own ItemTag and the same click listener, so the
 * handler can tell a tap on the text from a tap on the row.
 */
package com.ixmeno.wb.entity.items;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmeno.wb.R;

public class ItemSimpleHeader extends Item {
	private String sText;
	private boolean bGray;
	
	/**
	 * bGray starts false, so the normal layout is used unless setGray is called.
	 */
	public ItemSimpleHeader(String sText) {
		i_eType = EItemType.IT_SIMPLE_HEADER;
		this.sText = sText;
	}
	
	public ItemSimpleHeader(Bundle oItem) {
		super(oItem);
		sText = oItem.getString("sText");
		bGray = oItem.getBoolean("bGray");
	}
	
	public Bundle getState() {
		Bundle oItem = super.getState();
		oItem.putString("sText", sText);
		oItem.putBoolean("bGray", bGray);
		return oItem;
	}
	
	public ItemSimpleHeader setGray(boolean bGray) {
		this.bGray = bGray;
		return this;
	}
	
	@Override
	public View getView(int nPosition, View vConvertView, ViewGroup oParent, View.OnClickListener oOnClickListener, View.OnLongClickListener oOnLongClickListener, boolean bFirst, boolean bLast) {
		
		LayoutInflater inflater = (LayoutInflater) oParent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		// The layout is chosen each time the view is built, so a setGray call takes effect on the
		// next getView.
		if (bGray) 
			view = inflater.inflate(R.layout.item_simple_header_gray, null);
		else view = inflater.inflate(R.layout.item_simple_header, null);
		TextView oText = (TextView) view.findViewById(R.id.tvText);		
		oText.setText(sText);
		// A tap on the text reaches the listener with key "text clicked"; a tap elsewhere on the
		// row reaches it with the row tag, whose key is null.
		oText.setTag(new ItemTag(view, null, i_eType, this, "text clicked", null, 0, 0));
		oText.setOnClickListener(oOnClickListener);
		
		view.setTag(new ItemTag(view, null, i_eType, this, null, null, 0, 0));
		view.setOnClickListener(oOnClickListener);		
		return view;
	}
}
