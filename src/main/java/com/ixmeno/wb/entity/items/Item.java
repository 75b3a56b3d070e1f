/*
 * Base for list rows: each item has an EItemType, an optional image and icon, and an expanded
 * flag, and subclasses build their row View in getView. State goes into a Bundle with the type
 * ordinal under "i_eType", and createItem(Bundle) reads that ordinal back to choose the subclass
 * constructor. For this to work, each subclass Bundle constructor must chain to Item(Bundle), and
 * each getState must start from super.getState. createItem(JSONObject) builds an item from JSON
 * keyed by "t".
 */
package com.ixmeno.wb.entity.items;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixmeno.wb.apps.ItemApps;
import com.ixmeno.wb.entity.files.Image;
import com.ixmeno.wb.utils.Log;
import com.ixmeno.wb.wb.ItemBigTopic;
import com.ixmeno.wb.wb.ItemComment;
import com.ixmeno.wb.wb.ItemCommentPlate;
import com.ixmeno.wb.wb.ItemTopic;
import com.ixmeno.wb.wb.ItemWBProfileHeader;
import com.ixmeno.wb.wb.ItemWBReadHeader;
import com.ixmeno.wb.wb.ItemWBTopicHeader;

import org.json.JSONObject;

public abstract class Item {

	public static interface OnClickListener {
		public void onClick(ItemTag oTag);
	}
	
	public static interface OnLongClickListener {
		public void onLongClick(ItemTag oTag);
	}
	
	public static enum EItemType {
		IT_UNKNOWN, IT_BLANK, IT_LOAD_MORE, IT_LOAD_PREV, IT_SIMPLE_HEADER, IT_TOP, IT_MORE, 
		IT_APPS, IT_WARNING,
		IT_BRD_TOPIC, IT_BRD_BIG_TOPIC, IT_BRD_COMMENT, IT_BRD_COMMENT_PLATE,
		IT_BRD_PROFILE_HEADER, IT_BRD_READ_HEADER, IT_BRD_TOPIC_HEADER 
	}
	
	protected boolean i_bExpanded = false;	
	protected Image i_oImage;
	protected Image i_oIcon;
	/**
	 * Stays IT_UNKNOWN unless a subclass constructor sets it or a Bundle restores it.
	 */
	protected EItemType i_eType = EItemType.IT_UNKNOWN;
	
	public EItemType getType() {
		return i_eType;
	}
	
	public boolean getExpanded() {
		return i_bExpanded;
	}
	
	public void setExpanded(boolean bExpanded) {
		i_bExpanded = bExpanded;
	}
	
	public Item() {
		
	}
	
	/**
	 * The image and icon are rebuilt through Image(Bundle), so they come back as plain Image
	 * objects even if an ImageApp was saved.
	 */
	public Item(Bundle oItem) {
		i_eType = EItemType.values()[oItem.getInt("i_eType")];
		if(oItem.containsKey("oImage"))
			i_oImage = new Image(oItem.getBundle("oImage"));
		if(oItem.containsKey("oIcon"))
			i_oIcon = new Image(oItem.getBundle("oIcon"));
	}
	
	/**
	 * The image and icon keys are left out when null, which matches the containsKey checks in the
	 * Bundle constructor.
	 */
	public Bundle getState() {
		Bundle oRes = new Bundle();
		oRes.putInt("i_eType", i_eType.ordinal());
		if(i_oImage != null)
			oRes.putBundle("oImage", i_oImage.getState());
		if(i_oIcon != null)
			oRes.putBundle("oIcon", i_oIcon.getState());
		return oRes;
	}
	
	public Image getImage() {
		return i_oImage;
	}
	
	public Image getIcon() {
		return i_oIcon;
	}
	
	public void setImage(Image oImage) {
		this.i_oImage = oImage;
	}

	public void setIcon(Image oIcon) {
		this.i_oIcon = oIcon;
	}
	
	public abstract View getView(int nPosition, View vConvertView, ViewGroup oParent, View.OnClickListener oOnClickListener, View.OnLongClickListener oOnLongClickListener, boolean bFirst, boolean bLast);
	
	/**
	 * When collapsed, the toolbar stays visible but is pulled under the next view by a negative
	 * bottom margin one pixel short of its height; for example, height 48 gives margin -47. The
	 * view must have LinearLayout params.
	 */
	public void expandToolbar(View vToolbar) {
		LinearLayout.LayoutParams oLParams = (LinearLayout.LayoutParams)vToolbar.getLayoutParams();
		
		if(i_bExpanded)
		{
			vToolbar.setVisibility(View.VISIBLE);
			oLParams.bottomMargin = 0; 
		}
		else
		{
			vToolbar.setVisibility(View.VISIBLE);
			oLParams.bottomMargin = -oLParams.height + 1; 
		}		
	}
	
	/**
	 * Does nothing when there is no image and returns this for chaining.
	 */
	public Item setImageSize(Image.EImageSize eSize) {
		if (i_oImage != null) {
			i_oImage.setSize(eSize);
		}
		return this;
	}
	
	/**
	 * IT_UNKNOWN and IT_BLANK both fall to the default case and come back as ItemBlank.
	 */
	public static Item createItem(Bundle oItem) {
		Item oRes = null;
		EItemType eType = EItemType.values()[oItem.getInt("i_eType")];
		
		switch (eType) {
		case IT_LOAD_MORE:
			oRes = new ItemLoadMore(oItem);
			break;
		case IT_LOAD_PREV:
			oRes = new ItemLoadPrev(oItem);
			break;
		case IT_SIMPLE_HEADER:
			oRes = new ItemSimpleHeader(oItem);
			break;
		case IT_TOP:
			oRes = new ItemTop(oItem);
			break;
		case IT_MORE:
			oRes = new ItemMore(oItem);
			break;
		case IT_APPS:
			oRes = new ItemApps(oItem);
			break;
		case IT_WARNING:
			oRes = new ItemWarning(oItem);
			break;
			
		case IT_BRD_TOPIC:
			oRes = new ItemTopic(oItem);
			break;
		case IT_BRD_BIG_TOPIC:
			oRes = new ItemBigTopic(oItem);
			break;
		case IT_BRD_COMMENT:
			oRes = new ItemComment(oItem);
			break;
		case IT_BRD_COMMENT_PLATE:
			oRes = new ItemCommentPlate(oItem);
			break;
						
		case IT_BRD_PROFILE_HEADER:
			oRes = new ItemWBProfileHeader(oItem);
			break;
		case IT_BRD_READ_HEADER:
			oRes = new ItemWBReadHeader(oItem);
			break;
		case IT_BRD_TOPIC_HEADER:
			oRes = new ItemWBTopicHeader(oItem);
			break;
						
		default:
			oRes = new ItemBlank(oItem);
			break;
		}
		return oRes;
	}
	
	/**
	 * Only "e" yields an ItemApps. Any other value, or a missing "t" (which leaves "none"),
	 * returns null, so callers must handle null.
	 */
	public static Item createItem(JSONObject oItem) {
		Item oRes = null;
		String sType = "none";
		try {
			sType = oItem.getString("t");
		} catch (Exception e) {
			Log.e(e.getMessage());
		}
		
		if(sType.equals("e"))
			oRes = new ItemApps(oItem);			
		
		return oRes;
	}
	
	
}
