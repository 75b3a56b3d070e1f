/*
 * Shows a header row with a single line of text as a list item. The text is saved to and restored
 * from a Bundle under "sText", next to the state the Item base class keeps. getView inflates a
 * fresh row on every call, sets the tag and wires only the click listener.
 */
package com.ixmeno.wb.entity.items;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmeno.wb.R;

public class ItemTop extends Item {

	private String sText;
	
	public ItemTop(String sText) {
		i_eType = EItemType.IT_TOP;
		this.sText = sText;
	}
	
	public ItemTop(Bundle oItem) {
		super(oItem);
		sText = oItem.getString("sText");
	}
	
	@Override
	public Bundle getState() {
		Bundle oItem = super.getState();
		oItem.putString("sText", sText);
		return oItem;
	}
	
	public String getText() {
		return sText;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent, View.OnClickListener onClick, View.OnLongClickListener onLongClick, boolean bFirst, boolean bLast) {
		View view;
	    LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored, so a new row is inflated on every call rather than reused.
		view = inflater.inflate(R.layout.top_item_top, null);
	    TextView oText = (TextView) view.findViewById(R.id.tvText);
	    oText.setText(sText);
	    // The tag's first text is the displayed string and both longs are 0; click handlers read
	    // the item from this tag.
	    view.setTag(new ItemTag(view, null, i_eType, this, sText, null, 0, 0));
	    view.setOnClickListener(onClick);
		return view;
	}	


}
