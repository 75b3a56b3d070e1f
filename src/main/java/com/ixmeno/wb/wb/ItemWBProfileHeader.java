package com.ixmeno.wb.wb;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixmeno.wb.R;
import com.ixmeno.wb.entity.items.Item;
import com.ixmeno.wb.entity.items.ItemTag;

/**
 * Header of the profile list; only the refresh image is clickable.
 */
public class ItemWBProfileHeader extends Item {

	
	/**
	 * Стандартный конструктор, который мы предоставляем для всех Item
	 */
	public ItemWBProfileHeader() {
		i_eType = EItemType.IT_BRD_PROFILE_HEADER;
	}
	
	/**
	 * Универсальный конструктор, который должен быть у всех Item
	 */
	public ItemWBProfileHeader(Bundle oItem) {
		super(oItem);
	}
	
	/**
	 * Получить внутреннее состояние
	 */
	@Override
	public Bundle getState() {
		// Nothing is added beyond the base state, so the Bundle constructor restores only what the
		// base class saved.
		return super.getState();
	}	

	/**
	 * Получить View этого Item, заинфлейтив его с layout из wb_profile_header.xml
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent, View.OnClickListener onClick,
			View.OnLongClickListener onLongClick, boolean bFirst, boolean bLast) 
	{
		Context oContext 		= parent.getContext();

		LayoutInflater oInflater = (LayoutInflater)oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view				= oInflater.inflate(R.layout.wb_profile_header, null);		
		
		ImageView	imgRefresh = (ImageView)view.findViewById(R.id.imgRefresh);
		// This tag carries no action string, only the item type.
		imgRefresh.setTag(new ItemTag(imgRefresh, null, i_eType, this, null, null, 0, 0));
		imgRefresh.setOnClickListener(onClick);		
		
		return view;
	}	
}
