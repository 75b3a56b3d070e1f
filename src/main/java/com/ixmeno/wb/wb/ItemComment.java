/*
 * A comment in a topic thread. It can be built from a server JSON packet, from a saved Bundle, or
 * directly from text, time and author kind, and getState writes the same Bundle keys the Bundle
 * constructor reads back. getView renders the comment with an author label, colour, age, optional
 * image and a toolbar whose buttons carry action tags for a shared click listener; moderators also
 * get a delete button and the author uid. The static helpers take such a tag to share the comment,
 * copy its text or copy its link, and need the owning topic's title or id passed in.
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
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmeno.wb.GrandActivity;
import com.ixmeno.wb.R;
import com.ixmeno.wb.entity.files.File;
import com.ixmeno.wb.entity.files.Image;
import com.ixmeno.wb.entity.items.Item;
import com.ixmeno.wb.entity.items.ItemTag;
import com.ixmeno.wb.utils.Dates;
import com.ixmeno.wb.utils.Dialogs;
import com.ixmeno.wb.utils.Imaginerium;
import com.ixmeno.wb.utils.Log;
import com.ixmeno.wb.utils.Packets;
import com.ixmeno.wb.utils.UriMaker;

import org.json.JSONObject;

public class ItemComment extends Item
{	public enum EMainType {MY, OTHER, AUTHOR, ADMIN};

	/**
	 * Author kind. It stays OTHER unless the packet's author code or the caller sets another.
	 */
	EMainType eType = EMainType.OTHER;
	String sText;
	public long nCreated;
	long nId;
	/**
	 * Stays -1 when the packet has no topic field.
	 */
	long nTopicId = -1;
	/**
	 * When true, getView turns web URLs in the text into links; it is set through enableUrls.
	 */
	boolean bUrlEnabled = false;

	/**
	 * Read from packets only in moderator mode.
	 */
	String sUid;
	
	/**
	 * Restores from the Bundle written by getState. eType is stored as an ordinal, so reordering
	 * EMainType changes how saved bundles are read back.
	 */
	public ItemComment(Bundle oItem)
	{	super(oItem);
		sText = oItem.getString("sText");
		nCreated = oItem.getLong("nCreated");
		nId = oItem.getLong("nId");
		nTopicId = oItem.getLong("nTopicId");
		sUid = oItem.getString("sUid");
		
		eType = EMainType.values()[oItem.getInt("eType")];
		bUrlEnabled = oItem.getBoolean("bUrlEnabled");
	}
	
	/**
	 * Builds a comment locally with no id, topic or image, so nId stays 0 and nTopicId stays -1.
	 */
	public ItemComment(String sText, long nTime, EMainType eType)
	{	i_eType = Item.EItemType.IT_BRD_COMMENT;
		this.eType = eType;
		this.sText = sText;
		this.nCreated = nTime;
	}
	
	/**
	 * The single outer catch only logs. Fields read before a missing required key (id, text,
	 * created, author) are kept, and later ones keep their defaults. For example, a packet with no
	 * "author" key still gets its id, text and time, with eType left as OTHER.
	 */
	public ItemComment(JSONObject oPacket)
	{	i_eType = Item.EItemType.IT_BRD_COMMENT;
		try{
			nId = oPacket.getLong("id");
			sText = oPacket.getString("text");	
			nCreated = oPacket.getLong("created");
			
			// The topic is optional; without it the value stays -1.
			try	{nTopicId = oPacket.getLong("topic");}
			catch (Exception e) {}
			
			// A missing uid is logged but does not stop parsing.
			if (GrandActivity.ma_bModerator)
			try
			{	sUid = oPacket.getString("uid");
				
			} catch (Exception e) {Log.e(e.getMessage());}
			
			
			// An attached file becomes the item's image only if its type is FT_IMAGE; any other
			// file, or no file, is ignored.
			try
			{	File oFile = File.constructFile(oPacket.getJSONObject("file"));
				if (oFile.getType() == File.EFileType.FT_IMAGE)
					i_oImage = (Image) oFile;
			} catch (Exception e) {}
			

			// Maps the two-letter author code to EMainType; an unknown code leaves the default
			// OTHER.
			String sAuthor = oPacket.getString("author");
			if (sAuthor.equals("rd")) 
				eType = EMainType.MY;
			if (sAuthor.equals("an")) 
				eType = EMainType.OTHER;
			if (sAuthor.equals("ts")) 
				eType = EMainType.AUTHOR;
			if (sAuthor.equals("ad")) 
				eType = EMainType.ADMIN;
			
		}
		catch (Exception e) { Log.e("Exception: "+e.getMessage());}
	}
	
	/**
	 * Adds this class's fields to the parent's bundle under the keys the Bundle constructor reads.
	 */
	@Override
	public Bundle getState()
	{	Bundle oItem = super.getState();
		oItem.putString("sText", sText);
		oItem.putLong("nCreated", nCreated);
		oItem.putLong("nId", nId);
		oItem.putLong("nTopicId", nTopicId);
		oItem.putString("sUid", sUid);
		
		oItem.putInt("eType", eType.ordinal());
		oItem.putBoolean("bUrlEnabled", bUrlEnabled);
		
		return oItem;
	}
	
	/**
	 * Never returns null: a null sText gives "", so the helpers' getText().trim() calls are safe
	 * from that case.
	 */
	public String getText()
	{	String sRes = "";
		if (sText != null) sRes += sText;
		return sRes;
	}
	
	public long getId()
	{	return nId;
	}
	
	public long getTopicId()
	{	return nTopicId;
	}
	
	/**
	 * Returns this so the call can be chained right after construction.
	 */
	public ItemComment enableUrls()
	{	bUrlEnabled = true;
		return this;
	}

	@Override
	public View getView(int position,  View convertView, ViewGroup parent, View.OnClickListener onClick, View.OnLongClickListener onLongClick, boolean bFirst, boolean bLast) 
	{	Context oContext = parent.getContext();
		Resources oRes = parent.getResources();
		
		LayoutInflater inflater=(LayoutInflater)oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view     = inflater.inflate(R.layout.wb_comment, null);

		final TextView	 oText  = (TextView)view.findViewById(R.id.tvText);
		final TextView	 oAuthor  = (TextView)view.findViewById(R.id.tvAuthor);
		final TextView	 oTime  = (TextView)view.findViewById(R.id.tvTime);
		
		// Set before setText so the mask applies to this text.
		if (bUrlEnabled) oText.setAutoLinkMask(Linkify.WEB_URLS);
		
		oText.setText(sText);

		if (i_oImage != null)
		{	Bitmap oBitmap = i_oImage.getBitmap();

			if (oBitmap != null)
			{	ImageView oImg = (ImageView)view.findViewById(R.id.imgImageMed);
				oImg.setImageBitmap(oBitmap);
				oImg.setTag(new ItemTag(oImg,  null, i_eType, this, "image", null, 0, 0));
				oImg.setOnClickListener(onClick);

				oImg.setVisibility(View.VISIBLE);
				Imaginerium.adjustImageViewSizeForWb(oImg);
				
			}
			else
			{	ProgressBar oPBar = (ProgressBar)view.findViewById(R.id.prbImageMed);
				oPBar.setVisibility(View.VISIBLE);
			}
		}

		oTime.setText(Dates.getHowLong(oRes, nCreated, Dates.getTimeNow()));

		// Sets the label and colour by author kind; OTHER keeps the layout's default text colour.
		switch (eType)
		{	case MY: 	
			{	oAuthor.setText(oRes.getString(R.string.mp_me));
				oText.setTextColor(oRes.getColor(R.color.wb_text_my));
				break;
			}
			case OTHER:	
			{	oAuthor.setText(oRes.getString(R.string.mp_anonim));
				break;
			}
			case AUTHOR:
			{	oAuthor.setText(oRes.getString(R.string.mp_author));
				oText.setTextColor(oRes.getColor(R.color.wb_text_author));
				break;
			}
			case ADMIN:
			{	oAuthor.setText(oRes.getString(R.string.mp_admin));
				oText.setTextColor(oRes.getColor(R.color.wb_text_developer));
				break;
			}
			default:break;
		}
		
		// Moderators see the uid appended after the label. If none was parsed, string
		// concatenation shows "id:null".
		if (GrandActivity.ma_bModerator)
		{	String sText = oAuthor.getText().toString();
			sText += " id:"+sUid;
			oAuthor.setText(sText);
		}
		
		LinearLayout	 toolbar  = (LinearLayout)view.findViewById(R.id.toolbar);

		expandToolbar(toolbar);
		
		final ImageButton butVk 	= (ImageButton)view.findViewById(R.id.butVkontact);
		final ImageButton butTw 	= (ImageButton)view.findViewById(R.id.butTwitter);
		final ImageButton butCopy 	= (ImageButton)view.findViewById(R.id.butCopy);
		final ImageButton butCopyUrl = (ImageButton)view.findViewById(R.id.butCopyUrl);
		
		// Moderators get an extra delete button, inflated at runtime and given an equal share of
		// the toolbar width (width 0, weight 1).
		if (GrandActivity.ma_bModerator)
		{	LayoutInflater butInflater=(LayoutInflater)oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ImageButton butDelComment = (ImageButton)butInflater.inflate(R.layout.toolbar_button_delete, null);
			toolbar.addView(butDelComment, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			butDelComment.setTag(new ItemTag(butDelComment,  null, i_eType, this, "del comment", null, 0, 0));
			butDelComment.setOnClickListener(onClick);
		}

		if (butVk != null)	{	butVk.setTag(new ItemTag(butVk,  null, i_eType, this, "vk", null, 0, 0));
								butVk.setOnClickListener(onClick);
		}
		
		butTw.setTag(new ItemTag(butTw,  null, i_eType, this, "tw", null, 0, 0));
		butTw.setOnClickListener(onClick);
		
		butCopy.setTag(new ItemTag(butCopy,  null, i_eType, this, "copy", null, 0, 0));
		butCopy.setOnClickListener(onClick);


		
		butCopyUrl.setTag(new ItemTag(butCopyUrl,  null, i_eType, this, "copy url", null, 0, 0));
		butCopyUrl.setOnClickListener(onClick);
		
		
		// The row tag carries the toolbar so the click handler can reach it; the position is
		// passed as 0.
		view.setTag(new ItemTag(view,  toolbar, i_eType, this, null, null, 0, 0));

		view.setOnClickListener(onClick);

        
        return view;
	}
	
	
	/**
	 * The link is built from the given topic id and the comment's creation time, not its nId.
	 * sTopic goes raw into the tweet text, while the HTML-encoded title and description only go to
	 * the share log. Any exception is swallowed.
	 */
	public static void clickTwitter(Context oContext, ItemTag oItemTag, String sTopic, long nTopicId)
	{	ItemComment oComment = (ItemComment)oItemTag.oItem;
		String sDescr = oComment.getText().trim();
		try
		{
			String sTitle = TextUtils.htmlEncode(sTopic);
			sDescr = sDescr.trim();
			sDescr = TextUtils.htmlEncode(sDescr);
			String sUrl = UriMaker.getIxmenoWbCommentUriString(nTopicId, oComment.nCreated);
			
			Intent oIntent = new Intent(Intent.ACTION_VIEW);
			oIntent.setData( Uri.parse(
					"https://twitter.com/intent/tweet?original_referer=" + Uri.encode(sUrl) + 
					"&text=" + Uri.encode("\u043esmino app: " + sTopic + oComment.getText().trim()) + 
					"&url=" + Uri.encode(sUrl)));
			oContext.startActivity(oIntent);
			
			Packets.sendLogShare(oContext, "tw", "comment", sTitle, sDescr, sUrl);

		}
		catch (Exception e) {}
	}

	/**
	 * VKontakte version of clickTwitter: the topic title goes into title and the comment text into
	 * description.
	 */
	public static void clickVkontakte(Context oContext, ItemTag oItemTag, String sTopic, long nTopicId)
	{	ItemComment oComment = (ItemComment)oItemTag.oItem;
		String sDescr = oComment.getText().trim();
		try
		{
			String sTitle = TextUtils.htmlEncode(sTopic);
			sDescr = sDescr.trim();
			sDescr = TextUtils.htmlEncode(sDescr);
			String sUrl = UriMaker.getIxmenoWbCommentUriString(nTopicId, oComment.nCreated);
			
			Intent oIntent = new Intent(Intent.ACTION_VIEW);
			oIntent.setData( Uri.parse(
					"http://vkontakte.ru/share.php?url=" + Uri.encode(sUrl) + 
					"&title=" + Uri.encode("\u043esmino app: " + sTopic) + 
					"&description=" + Uri.encode(oComment.getText().trim()) + "&noparse=true"));
			oContext.startActivity(oIntent);
			
			Packets.sendLogShare(oContext, "vk", "comment", sTitle, sDescr, sUrl);

		}
		catch (Exception e) {}
	}	
	
	
	/**
	 * Copies the comment text and shows the comment-copy toast.
	 */
	public static void clickCopy(Context oContext, ItemTag oItemTag)
	{	ItemComment oComment = (ItemComment)oItemTag.oItem;
		String sText = oComment.getText();
		
		 ClipboardManager clipboard = (android.text.ClipboardManager) oContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(sText);
        
        Dialogs.showShortToast(oContext, R.string.toast_toolbar_wb_comment_copy);
	}
	
	/**
	 * The link uses the caller's topic id and nCreated; the comment's own nTopicId is not read
	 * here.
	 */
	public static void clickLink(Context oContext, ItemTag oItemTag, long nTopicId)
	{	ItemComment oComment = (ItemComment)oItemTag.oItem;
		String sText = UriMaker.getIxmenoWbCommentUriString(nTopicId, oComment.nCreated);
		
		 ClipboardManager clipboard = (android.text.ClipboardManager) oContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(sText);
        
        Dialogs.showShortToast(oContext, R.string.toast_toolbar_wb_comment_copy_url);
	}
	
}
