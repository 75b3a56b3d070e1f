/*
 * Menu row with a text, a drawable resource id, a key and a count of new entries. The key becomes
 * the view's ItemTag text, so one shared click listener can tell rows apart, and all four fields
 * are saved to and restored from the Bundle.
 */
package com.ixmeno.wb.entity.items;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.wb.R;

public class ItemMore extends Item {
	private String sText;
	private int nDrawable;
	private String sKey;
	/**
	 * Badge count; zero or less shows no badge.
	 */
	private int nNew = 0;

	public ItemMore(String sKey, String sText, int nDrawable) {
		i_eType = EItemType.IT_MORE;
		this.sText = sText;
		this.nDrawable = nDrawable;
		this.sKey = sKey;
	}
	
	public ItemMore(Bundle oItem) {
		super(oItem);
		sText = oItem.getString("sText");
		nDrawable = oItem.getInt("nDrawable");
		sKey = oItem.getString("sKey");
		// A bundle without "nNew" gives 0, so no badge is shown.
		nNew = oItem.getInt("nNew");
	}
	
	public Bundle getState() {
		Bundle oItem = super.getState();
		oItem.putString("sText", sText);
		oItem.putInt("nDrawable", nDrawable);
		oItem.putString("sKey", sKey);
		oItem.putInt("nNew", nNew);
		return oItem;
	}
	
	public int getNew() {
		return nNew;
	}
	
	public ItemMore setNew(int nNew) {
		this.nNew = nNew;
		return this;
	}
	
	public String getKey() {
		return sKey;
	}
	
	@Override
	public View getView(int nPosition, View vConvertView, ViewGroup oParent, View.OnClickListener oOnClickListener, View.OnLongClickListener oOnLongClickListener, boolean bFirst, boolean bLast) {
		Context oContext = oParent.getContext();
		View view;
						
		LayoutInflater inflater = (LayoutInflater) oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.more_item_more, null);
		
		TextView oText = (TextView) view.findViewById(R.id.tvText);
		ImageView oImage = (ImageView) view.findViewById(R.id.imgPic);
		oText.setText(sText);
		oImage.setImageResource(nDrawable);
		// The badge is set only for positive counts; for example, nNew = 3 shows "3". Otherwise
		// tvNew keeps the visibility from the layout.
		if (nNew > 0) {
			TextView tvNew = (TextView) view.findViewById(R.id.tvNew);
			tvNew.setText(String.valueOf(nNew));
			tvNew.setVisibility(View.VISIBLE);
		}
		// The row key goes into the tag, so the click handler knows which menu entry was picked.
		view.setTag(new ItemTag(view, null, i_eType, this, sKey, null, 0, 0));
		view.setOnClickListener(oOnClickListener);		
		return view;
	}
}
