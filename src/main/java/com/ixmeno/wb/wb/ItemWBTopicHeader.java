/*
 * Builds the header row of a topic screen with a refresh icon and a subscribe star. Both route
 * clicks to the caller's listener through tags carrying the "refresh" and "subscribe" actions. The
 * subscription flag is saved in the state Bundle and drawn as a pressed star. The enable flag set
 * by setCheckEnabled lives only in the object, so it is true again after a restore.
 */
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

public class ItemWBTopicHeader extends Item {
	private boolean bSubscribed = false;
	/**
	 * Only getView reads this flag, so changing it takes effect when the row is rebuilt.
	 */
	private boolean bSubscribeButtonEnabled = true;
	
	/**
	 * Стандартный конструктор, который мы предоставляем для всех Item
	 */
	public ItemWBTopicHeader(boolean bSubscribed) {
		i_eType = EItemType.IT_BRD_TOPIC_HEADER;
		this.bSubscribed = bSubscribed;
	}
	
	/**
	 * Универсальный конструктор, который должен быть у всех Item
	 */
	public ItemWBTopicHeader(Bundle oItem) {
		super(oItem);
		bSubscribed = oItem.getBoolean("bSubscribed");
	}
	
	/**
	 * Получить внутреннее состояние
	 */
	@Override
	public Bundle getState() {
		Bundle oItem = super.getState();
		oItem.putBoolean("bSubscribed", bSubscribed);
		return oItem;
	}	

	public void setSubscribed(boolean bSubscribed) {
		this.bSubscribed = bSubscribed;
	}
	
	public boolean getSubscribed() {
		return bSubscribed;
	}

	public void setCheckEnabled(boolean bEnabled)
	{
		bSubscribeButtonEnabled = bEnabled;
	}

	
	/**
	 * Получить View этого Item, заинфлейтив его с layout из wb_topic_header.xml
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent, View.OnClickListener onClick,
			View.OnLongClickListener onLongClick, boolean bFirst, boolean bLast) 
	{
		Context oContext 		= parent.getContext();

		LayoutInflater oInflater = (LayoutInflater)oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view				= oInflater.inflate(R.layout.wb_topic_header, null);		
		
		ImageView	imgRefresh = (ImageView)view.findViewById(R.id.imgRefresh);
		imgRefresh.setTag(new ItemTag(imgRefresh, null, i_eType, this, "refresh", null, 0, 0));
		imgRefresh.setOnClickListener(onClick);
		
		ImageView	imgSubscribe = (ImageView)view.findViewById(R.id.imgSubscribe);
		imgSubscribe.setTag(new ItemTag(imgSubscribe, null, i_eType, this, "subscribe", null, 0, 0));
		imgSubscribe.setOnClickListener(onClick);		
		// A disabled star still carries its tag and listener, but it receives no clicks.
		if(bSubscribeButtonEnabled)
			imgSubscribe.setEnabled(true);
		else
			imgSubscribe.setEnabled(false);
			
		// Only the subscribed case swaps the icon; an unsubscribed row keeps the image from the
		// layout.
		if (bSubscribed)
		{
			imgSubscribe.setImageResource(R.drawable.icon_star_pr);
		}
		
		return view;
	}	
}
