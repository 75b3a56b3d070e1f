/*
 * Row at the end of a list, with a waiting flag. When idle it shows the load-more label; while
 * waiting it shows a progress bar and a loading label. The flag is saved under "bWait", and the
 * view's ItemTag carries "normal" or "waiting", so the shared click listener receives the state
 * that was tapped.
 */
package com.ixmeno.wb.entity.items;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmeno.wb.R;

public class ItemLoadMore extends Item {
	boolean bWait = false;
	
	public ItemLoadMore() {
		i_eType = EItemType.IT_LOAD_MORE;
	}
	
	public ItemLoadMore(Bundle oItem) {
		super(oItem);
		// A bundle without "bWait" gives false, the idle state.
		bWait = oItem.getBoolean("bWait");
	}
	
	public ItemLoadMore setWait(boolean bWait) {
		this.bWait = bWait;
		return this;
	}
	
	public boolean isWaiting() {
		return bWait;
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
		// Inflated with a null parent, so a new view is built on every call and vConvertView is
		// not reused.
		view = inflater.inflate(R.layout.item_load_more, null);
		TextView tvText = (TextView) view.findViewById(R.id.tvText);

		ProgressBar oProgress = (ProgressBar) view.findViewById(R.id.prbLoad);
		LinearLayout llBack = (LinearLayout) view.findViewById(R.id.llBack);
						
		if(!bWait)
		{
			oProgress.setVisibility(View.GONE);
			tvText.setText(oRes.getString(R.string.load_more));
			// llBack is hidden only in the idle branch; the waiting branch leaves it as the layout
			// defines it.
			llBack.setVisibility(View.GONE);
			
			view.setTag(new ItemTag(view, null, i_eType, this, "normal", null, 0, 0));
			view.setOnClickListener(oOnClickListener);
		}
		else
		{
			oProgress.setVisibility(View.VISIBLE);
			tvText.setText(oRes.getString(R.string.loading_more));
			
			view.setTag(new ItemTag(view, null, i_eType, this, "waiting", null, 0, 0));
			// The listener is attached in both states, so a tap during loading still fires, and
			// the handler must check the "waiting" tag to ignore or treat it differently.
			view.setOnClickListener(oOnClickListener);
		}
		
		return view;
	}
}
