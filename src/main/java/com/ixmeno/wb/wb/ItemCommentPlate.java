/*
 * Builds the comment-plate list row, which has a send button and a load-more button. Both buttons
 * route clicks to the caller's listener, and the listener tells them apart by the "send" and "load
 * more" action strings in their ItemTag. The bWait flag is set through setWait and saved in and
 * restored from the state Bundle. When the row is next built, a true bWait swaps the load-more
 * icon for a progress spinner.
 */
package com.ixmeno.wb.wb;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.ixmeno.wb.R;
import com.ixmeno.wb.entity.items.Item;
import com.ixmeno.wb.entity.items.ItemTag;

public class ItemCommentPlate extends Item {

	/**
	 * Only getView reads this flag. Calling setWait therefore changes nothing on screen until the
	 * row is built again.
	 */
	private boolean bWait = false;
	
	/**
	 * Стандартный конструктор, который мы предоставляем для всех Item
	 */
	public ItemCommentPlate() {
		i_eType = EItemType.IT_BRD_COMMENT_PLATE;
	}
	
	/**
	 * Универсальный конструктор, который должен быть у всех Item
	 */
	public ItemCommentPlate(Bundle oItem) {
		super(oItem);
		bWait = oItem.getBoolean("bWait");
	}
	
	/**
	 * Получить внутреннее состояние
	 */
	@Override
	public Bundle getState() {
		Bundle oItem = super.getState();
		oItem.putBoolean("bWait", bWait);
		return oItem;
	}	
	
	public void setWait(boolean bWait) {
		this.bWait = bWait;
	}

	/**
	 * Получить View этого Item, заинфлейтив его с layout из wb_comment_plate.xml
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent, View.OnClickListener onClick,
			View.OnLongClickListener onLongClick, boolean bFirst, boolean bLast) 
	{
		Context oContext 		= parent.getContext();

		LayoutInflater oInflater = (LayoutInflater)oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh view is inflated on every call and convertView is never reused, so the tags and
		// listeners below are always set on new widgets.
		View view				= oInflater.inflate(R.layout.wb_comment_plate, null);
		
		Button			butSend		= (Button)view.findViewById(R.id.butSend);
		ImageButton		butLoadMore	= (ImageButton)view.findViewById(R.id.butLoadMore);
		ProgressBar 	prProgress	= (ProgressBar)view.findViewById(R.id.prProgress);
		
		butSend.setTag(new ItemTag(butSend, null, i_eType, this, "send", null, 0, 0));
		butSend.setOnClickListener(onClick);

		butLoadMore.setTag(new ItemTag(butLoadMore, null, i_eType, this, "load more", null, 0, 0));
		butLoadMore.setOnClickListener(onClick);						
		
		if (bWait)
		{
			butLoadMore.setImageDrawable(null);
			prProgress.setVisibility(View.VISIBLE);
		}
		
		return view;
	}	
}
