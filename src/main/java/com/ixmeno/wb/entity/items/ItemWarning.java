/*
 * Shows a warning row with an icon and a text as a list item. It keeps a separate key that
 * identifies the warning. The text, key and drawable resource id go into the base Item Bundle and
 * are read back in the Bundle constructor. getView inflates a new row each time, sets a tag that
 * carries the key, and attaches only the click listener.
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

public class ItemWarning extends Item {

	private String sText;
	private int nDrawable;
	private String sKey;
	
	public ItemWarning(String sText, String sKey, int nDrawable) {
		i_eType = EItemType.IT_WARNING;
		this.sText = sText;
		this.sKey = sKey;
		this.nDrawable = nDrawable;
	}
	
	public ItemWarning(Bundle oItem) {
		super(oItem);
		sText = oItem.getString("sText");
		sKey = oItem.getString("sKey");
		// Bundle.getInt returns 0 when "nDrawable" is absent, which leaves the icon without a
		// valid resource.
		nDrawable = oItem.getInt("nDrawable");		
	}	
	
	@Override
	public Bundle getState() {
		Bundle oItem = super.getState();
		oItem.putString("sText", sText);
		oItem.putString("sKey", sKey);
		oItem.putInt("nDrawable", nDrawable);				
		return oItem;
	}
	
	public String getText() {
		return sText;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent, View.OnClickListener onClick, View.OnLongClickListener onLongClick, boolean bFirst, boolean bLast) {
		View view;
	    LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.item_warning, null);
	    ImageView oIcon = (ImageView) view.findViewById(R.id.imgIcon);
	    oIcon.setImageResource(nDrawable);
	    TextView oText = (TextView) view.findViewById(R.id.tvText);
	    oText.setText(sText);
	    // The tag carries sKey, not the visible text, so a click handler can tell which warning
	    // was tapped.
	    view.setTag(new ItemTag(view, null, i_eType, this, sKey, null, 0, 0));
	    view.setOnClickListener(onClick);
		return view;
	}	


}
