/*
 * Large-card form of a topic item. It builds a row from the wb_topic_big layout using fields
 * inherited from ItemTopic, and tags every toolbar button with an ItemTag holding an action
 * string, so one shared click listener receives which action was pressed. The static click helpers
 * take such a tag and act on its topic: they share it to Twitter or VKontakte through an
 * ACTION_VIEW intent and log the share, or they copy the topic text or its link to the clipboard
 * and show a toast.
 */
package com.ixmeno.wb.wb;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmeno.wb.GrandActivity;
import com.ixmeno.wb.R;
import com.ixmeno.wb.entity.items.Item;
import com.ixmeno.wb.entity.items.ItemTag;
import com.ixmeno.wb.utils.Dates;
import com.ixmeno.wb.utils.Dialogs;
import com.ixmeno.wb.utils.Imaginerium;
import com.ixmeno.wb.utils.Packets;
import com.ixmeno.wb.utils.UriMaker;

import org.json.JSONObject;

public class ItemBigTopic extends ItemTopic
{

	/**
	 * Parses the topic through ItemTopic, then sets the item type so list code treats it as the
	 * big variant.
	 */
	public ItemBigTopic(JSONObject oTopic)
	{	super(oTopic);
		i_eType = Item.EItemType.IT_BRD_BIG_TOPIC;

	}
	
	/**
	 * Restores from a saved Bundle. The type is set after super, so this instance always reports
	 * IT_BRD_BIG_TOPIC whatever the parent stored.
	 */
	public ItemBigTopic(Bundle oBundle)
	{	super(oBundle);
		i_eType = Item.EItemType.IT_BRD_BIG_TOPIC;
	}
	
	/**
	 * Inflates a new wb_topic_big view on each call and fills it from this item's fields.
	 */
	@Override
	public View getView(int position,  View convertView, ViewGroup parent, View.OnClickListener onClick, View.OnLongClickListener onLongClick, boolean bFirst, boolean bLast) 
	{	Context oContext = parent.getContext();
		Resources oRes = parent.getResources();
		
		LayoutInflater inflater=(LayoutInflater)oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view     = inflater.inflate(R.layout.wb_topic_big, null);

		final TextView	 oTitle  = (TextView)view.findViewById(R.id.tvTitle);
		final TextView	 oText  = (TextView)view.findViewById(R.id.tvText);
		final TextView	 oComments  = (TextView)view.findViewById(R.id.tvComments);
		final TextView	 oTime  = (TextView)view.findViewById(R.id.tvTime);
		

		
		// Title and text colour follow the author kind: own posts, admin posts, and all others in
		// the author colour.
		if (eType == EMainType.MY)
		{	oTitle.setTextColor(oRes.getColor(R.color.wb_text_my));
			oText.setTextColor(oRes.getColor(R.color.wb_text_my));
		}
		else if (eType == EMainType.ADMIN)
		{	oTitle.setTextColor(oRes.getColor(R.color.wb_text_developer));
			oText.setTextColor(oRes.getColor(R.color.wb_text_developer));
		}
		else
		{	oTitle.setTextColor(oRes.getColor(R.color.wb_text_author));
			oText.setTextColor(oRes.getColor(R.color.wb_text_author));
		}

		oTitle.setText(sTitle);
		oText.setText(sText);
		
		// Moderators also see the author uid after the comment count.
		if (GrandActivity.ma_bModerator)	oComments.setText(String.format(oRes.getString(R.string.mp_comments), nComments)+" id:"+sUid);
		else 								oComments.setText(String.format(oRes.getString(R.string.mp_comments), nComments));
		
		// Relative age, computed from nCreated against the current time.
		oTime.setText(Dates.getHowLong(oRes, nCreated, Dates.getTimeNow()));

		final View	 toolbar  = view.findViewById(R.id.toolbar);

		expandToolbar(toolbar);

		final ImageButton butVk 	= (ImageButton)view.findViewById(R.id.butVkontact);
		final ImageButton butTw 	= (ImageButton)view.findViewById(R.id.butTwitter);
		final ImageButton butCopy 	= (ImageButton)view.findViewById(R.id.butCopy);
		final ImageButton butCopyUrl = (ImageButton)view.findViewById(R.id.butCopyUrl);
		final ImageButton butAnswer = (ImageButton)view.findViewById(R.id.butAnswer);
		
		   
		// Only the VK button is null-checked. The other buttons must exist in the layout, or the
		// calls below throw.
		if (butVk != null)
		{	butVk.setTag(new ItemTag(butVk,  null, i_eType, this, "vk", null, 0, 0));
			butVk.setOnClickListener(onClick);
		}
		
		// The fifth ItemTag argument is the action string the shared onClick gets through the
		// button's tag.
		butTw.setTag(new ItemTag(butTw,  null, i_eType, this, "tw", null, 0, 0));
		butTw.setOnClickListener(onClick);
		
		butCopy.setTag(new ItemTag(butCopy,  null, i_eType, this, "copy", null, 0, 0));
		butCopy.setOnClickListener(onClick);
		
		butCopyUrl.setTag(new ItemTag(butCopyUrl,  null, i_eType, this, "copy url", null, 0, 0));
		butCopyUrl.setOnClickListener(onClick);
		
		butAnswer.setTag(new ItemTag(butCopyUrl,  null, i_eType, this, "comment", null, 0, 0));
		butAnswer.setOnClickListener(onClick);
		
		// If the image's bitmap is not loaded yet, a progress bar is shown in its place.
		if (i_oImage != null)
		{	Bitmap oBitmap = i_oImage.getBitmap();

			if (oBitmap != null)
			{	ImageView oImg = (ImageView)view.findViewById(R.id.imgImageMed);
				oImg.setImageBitmap(oBitmap);
				oImg.setTag(new ItemTag(oImg,  null, i_eType, this, "image", null, 0, 0));
				oImg.setOnClickListener(onClick);
				Imaginerium.adjustImageViewSizeForWb(oImg);
				oImg.setVisibility(View.VISIBLE);
			}
			else
			{	ProgressBar oPBar = (ProgressBar)view.findViewById(R.id.prbImageMed);
				oPBar.setVisibility(View.VISIBLE);
			}
		}
		// The row's own tag carries the toolbar view and the list position, so the click handler
		// can reach this row's toolbar.
		view.setTag(new ItemTag(view,  toolbar, i_eType, this, null, null, position, 0));

		view.setOnClickListener(onClick);

        
        return view;
	}
	
	/**
	 * The tweet text uses the raw trimmed title and description. The HTML-encoded copies only go
	 * to Packets.sendLogShare. Any exception, such as having no activity to handle the intent, is
	 * swallowed. Because the log call comes after startActivity, it is then skipped.
	 */
	public static void clickTwitter(Context oContext, ItemTag oItemTag)
	{	ItemTopic oTopic = (ItemTopic)oItemTag.oItem;
		String sDescr = oTopic.getDescr().trim();
		String sUrl = UriMaker.getIxmenoWbTopicUriString(oTopic.nId);
		String sTitle = TextUtils.htmlEncode(oTopic.getTitle().trim());
		sDescr = TextUtils.htmlEncode(sDescr);
		try
		{
			Intent oIntent = new Intent(Intent.ACTION_VIEW);
			oIntent.setData( Uri.parse(
					"https://twitter.com/intent/tweet?original_referer=" + Uri.encode(sUrl) + 
					"&text=" + Uri.encode("\u043esmino app: " + oTopic.getTitle().trim() + oTopic.getDescr().trim()) +
					"&url=" + Uri.encode(sUrl)));
			oContext.startActivity(oIntent);
			Packets.sendLogShare(oContext, "tw", "topic", sTitle, sDescr, sUrl);

		} catch (Exception e) {}
	}

	/**
	 * Same flow as clickTwitter for VKontakte. Title and description are separate query
	 * parameters, and noparse=true is added.
	 */
	public static void clickVkontakte(Context oContext, ItemTag oItemTag)
	{	ItemTopic oTopic = (ItemTopic)oItemTag.oItem;
		String sDescr = oTopic.getDescr().trim();
		String sUrl = UriMaker.getIxmenoWbTopicUriString(oTopic.nId);
		String sTitle = TextUtils.htmlEncode(oTopic.getTitle().trim());
		sDescr = TextUtils.htmlEncode(sDescr);
		try
		{
			Intent oIntent = new Intent(Intent.ACTION_VIEW);
			oIntent.setData( Uri.parse(
					"http://vkontakte.ru/share.php?url=" + Uri.encode(sUrl) + "&title=" + Uri.encode("\u043esmino app: " + oTopic.getTitle().trim()) + 
					"&description=" + Uri.encode(oTopic.getDescr().trim()) + "&noparse=true"));
			oContext.startActivity(oIntent);
			Packets.sendLogShare(oContext, "vk", "topic", sTitle, sDescr, sUrl);


		} catch (Exception e) {}
	}
	

	/**
	 * Copies the topic text through the android.text ClipboardManager, then confirms with a short
	 * toast.
	 */
	public static void clickCopy(Context oContext, ItemTag oItemTag)
	{	ItemTopic oTopic = (ItemTopic)oItemTag.oItem;
		String sText = oTopic.getText();
		
		 ClipboardManager clipboard = (android.text.ClipboardManager) oContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(sText);
        
        Dialogs.showShortToast(oContext, R.string.toast_toolbar_wb_topic_copy);
	}

	/**
	 * Copies the topic's web link, built from nId, instead of its text.
	 */
	public static void clickLink(Context oContext, ItemTag oItemTag)
	{	ItemTopic oTopic = (ItemTopic)oItemTag.oItem;
		String sText = UriMaker.getIxmenoWbTopicUriString(oTopic.nId);
		
		 ClipboardManager clipboard = (android.text.ClipboardManager) oContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(sText);
        
        Dialogs.showShortToast(oContext, R.string.toast_toolbar_wb_topic_copy_url);
	}
}
