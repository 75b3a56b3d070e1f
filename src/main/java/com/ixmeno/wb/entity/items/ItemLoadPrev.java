/*
 * Row for loading earlier entries, mirroring ItemLoadMore. It reuses the item_load_more layout
 * with the load_prev label, keeps its waiting flag under "bWait" in the Bundle, and tags its view
 * "normal" or "waiting" for the shared click listener.
 */
package com.ixmeno.wb.entity.items;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmeno.wb.R;

public class ItemLoadPrev extends Item {
	boolean bWait = false;
	
	public ItemLoadPrev() {
		i_eType = EItemType.IT_LOAD_PREV;
	}
	
	public ItemLoadPrev(Bundle oItem) {
		super(oItem);
		bWait = oItem.getBoolean("bWait");
	}
	
	/**
	 * Unlike ItemLoadMore.setWait, this returns void, so it cannot be chained, and this class has
	 * no getter for the flag.
	 */
	public void setWait(boolean bWait) {
		this.bWait = bWait;
	}
	
	public Bundle getState() {
		Bundle oItem = super.getState();
		oItem.putBoolean("bWait", bWait);
		return oItem;
	}
	
	@Override	
	public View getView(int nPosition, View vConvertView, ViewGroup oParent, View.OnClickListener oOnClickListener, View.OnLongClickListener oOnLongClickListener, boolean bFirst, boolean bLast) {		
			
		Context oContext = oParent.getContext();
		Resources oRes = oContext.getResources();
		View view;
						
		LayoutInflater inflater = (LayoutInflater) oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Shares the item_load_more layout; while waiting it shows the same loading_more text as
		// the load-more row.
		view = inflater.inflate(R.layout.item_load_more, null);
		TextView tvText = (TextView) view.findViewById(R.id.tvText);

		ProgressBar oProgress = (ProgressBar) view.findViewById(R.id.prbLoad);
		
		// llBack is never touched here, so it keeps the visibility set in the layout in both
		// states.
		if(!bWait)
		{
			oProgress.setVisibility(View.GONE);
			tvText.setText(oRes.getString(R.string.load_prev));
			
			view.setTag(new ItemTag(view, null, i_eType, this, "normal", null, 0, 0));
			view.setOnClickListener(oOnClickListener);
		}
		else
		{
			oProgress.setVisibility(View.VISIBLE);
			tvText.setText(oRes.getString(R.string.loading_more));
			
			view.setTag(new ItemTag(view, null, i_eType, this, "waiting", null, 0, 0));
			view.setOnClickListener(oOnClickListener);
		}
		
		return view;
	}
}
