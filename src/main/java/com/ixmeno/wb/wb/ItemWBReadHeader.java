/*
 * Builds the header row of a topic reading screen, with a refresh icon and a text label showing
 * the sLocal string. Both widgets share the caller's click listener and are told apart by the
 * "refresh" and "local" actions in their tags. sLocal is kept across the state Bundle round trip.
 */
package com.ixmeno.wb.wb;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.wb.R;
import com.ixmeno.wb.entity.items.Item;
import com.ixmeno.wb.entity.items.ItemTag;

public class ItemWBReadHeader extends Item {

	private String sLocal;
	
	/**
	 * Стандартный конструктор, который мы предоставляем для всех Item
	 */
	public ItemWBReadHeader(String sLocal) {
		i_eType = EItemType.IT_BRD_READ_HEADER;
		this.sLocal = sLocal;
	}
	
	/**
	 * Универсальный конструктор, который должен быть у всех Item
	 */
	public ItemWBReadHeader(Bundle oItem) {
		super(oItem);
		sLocal = oItem.getString("sLocal");
	}
	
	/**
	 * Получить внутреннее состояние
	 */
	@Override
	public Bundle getState() {
		Bundle oItem = super.getState();
		oItem.putString("sLocal", sLocal);
		return oItem;
	}	

	/**
	 * Changes only the stored string; the label shows the new value once getView builds the row
	 * again.
	 */
	public void setLocal(String sLocal) {
		this.sLocal = sLocal;
	}

	/**
	 * Получить View этого Item, заинфлейтив его с layout из wb_read_topic_header.xml
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent, View.OnClickListener onClick,
			View.OnLongClickListener onLongClick, boolean bFirst, boolean bLast) 
	{
		Context oContext 		= parent.getContext();

		LayoutInflater oInflater = (LayoutInflater)oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view				= oInflater.inflate(R.layout.wb_read_topic_header, null);		
		
		ImageView	imgRefresh = (ImageView)view.findViewById(R.id.imgRefresh);
		imgRefresh.setTag(new ItemTag(imgRefresh, null, i_eType, this, "refresh", null, 0, 0));
		imgRefresh.setOnClickListener(onClick);
		
		TextView tvLocal = (TextView) view.findViewById(R.id.tvLang);
		// A null sLocal, as after restoring a Bundle that lacks the key, leaves the label empty.
		tvLocal.setText(sLocal);
		tvLocal.setTag(new ItemTag(tvLocal, null, i_eType, this, "local", null, 0, 0));
		tvLocal.setOnClickListener(onClick);		

		return view;
	}	
}
