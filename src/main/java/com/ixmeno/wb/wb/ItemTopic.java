/*
 * Holds one board topic and renders it as a list row. A topic is built from a server JSON object,
 * from a title/count/time triple, or from a Bundle written by getState, whose keys the Bundle
 * constructor reads back one for one. getView turns the fields into a title, a comment count, a
 * relative update time, an unread badge, an author-dependent title colour and an optional image.
 * It tags the whole row with its list position for the shared click listener.
 */
package com.ixmeno.wb.wb;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmeno.wb.GrandActivity;
import com.ixmeno.wb.R;
import com.ixmeno.wb.entity.files.File;
import com.ixmeno.wb.entity.files.Image;
import com.ixmeno.wb.entity.items.Item;
import com.ixmeno.wb.entity.items.ItemTag;
import com.ixmeno.wb.utils.Dates;
import com.ixmeno.wb.utils.Imaginerium;
import com.ixmeno.wb.utils.Log;

import org.json.JSONObject;

public class ItemTopic extends Item {

	public String 	sTitle;
	public String 	sText;
	public String 	sLocale;
	public long 	nComments;
	public long 	nCreated;
	public long 	nUpdated;
	public long 	nUnreadComments;
	public long 	nId;
	public String 	sUid;
	public boolean	bSubscribed;
	/**
	 * Defaults to OTHER. The JSON constructor sets it from the author field, and getView uses it
	 * to pick the title colour.
	 */
	public EMainType eType = EMainType.OTHER;
		
	public enum EMainType {
		MY,
		OTHER,
		ADMIN
	}
	
	
	@Override
	public Bundle getState() {
		Bundle oBundle = super.getState();
		oBundle.putString("sTitle", sTitle);
		oBundle.putString("sText", sText);
		oBundle.putString("sLocale", sLocale);
		oBundle.putLong("nComments", nComments);
		oBundle.putLong("nCreated", nCreated);
		oBundle.putLong("nUpdated", nUpdated);
		oBundle.putLong("nId", nId);
		oBundle.putString("sUid", sUid);
		oBundle.putLong("nUnreadComments", nUnreadComments);
		oBundle.putBoolean("bSubscribed", bSubscribed);
		// The enum is stored by its ordinal, so reordering or inserting EMainType constants
		// changes what already-saved Bundles restore to.
		oBundle.putInt("eType", eType.ordinal());
		return oBundle;
	}
	
	/**
	 * Универсальный конструктор, который должен быть у всех Item
	 */
	public ItemTopic(Bundle oBundle)
	{
		super(oBundle);
		i_eType = EItemType.IT_BRD_TOPIC;
		sTitle = oBundle.getString("sTitle");
		sText = oBundle.getString("sText");
		sLocale = oBundle.getString("sLocale");
		nComments = oBundle.getLong("nComments");
		nCreated = oBundle.getLong("nCreated");
		nUpdated = oBundle.getLong("nUpdated");
		nId = oBundle.getLong("nId");
		sUid = oBundle.getString("sUid");
		nUnreadComments = oBundle.getLong("nUnreadComments");
		bSubscribed = oBundle.getBoolean("bSubscribed");
		// A missing eType key reads as 0, which restores MY.
		eType = EMainType.values()[oBundle.getInt("eType")];
	}
	
	public ItemTopic(String sHeader, long nComments, long nUtcTime) {
		i_eType = EItemType.IT_BRD_TOPIC;
		sTitle = sHeader;
		this.nComments = nComments;
		nUpdated = nUtcTime;
		// Creation and update time are both set to the given time, so a new topic shows its
		// creation as its last update.
		nCreated = nUtcTime;
	}

	public ItemTopic(JSONObject oJTopic) {
		i_eType = EItemType.IT_BRD_TOPIC;
		try {
			// The keys id, author, title, updated, comments and locale are required. If any is
			// missing, the outer catch logs it and the constructor returns early, leaving later
			// fields at their defaults and skipping the image lookup. The other keys are read in
			// their own try blocks and may be absent.
			nId = oJTopic.getLong("id");
			String sAuthor = oJTopic.getString("author");
			// Author "rd" maps to MY, "ad" maps to ADMIN, and any other value maps to OTHER.
			if (sAuthor.equals("rd"))
			{
				eType = EMainType.MY;
			}
			else if (sAuthor.equals("ad"))
			{
				eType = EMainType.ADMIN;
			}
			else
			{
				eType = EMainType.OTHER;
			}
			// The uid is read only for moderators, which matches getView showing it only to them.
			if (GrandActivity.ma_bModerator)
			{
				try{
					sUid = oJTopic.getString("uid");
				}catch (Exception e) {Log.e(e.getMessage());}
			}
			sTitle = oJTopic.getString("title");
			try{
				sText = oJTopic.getString("text");
			} catch (Exception e) {}
			try{
				nCreated = oJTopic.getLong("created");
			} catch (Exception e) {}
			try{
				// Any positive subs value counts as subscribed; 0 or a negative value does not.
				bSubscribed = oJTopic.getLong("subs") > 0 ? true:false;
			} catch (Exception e) {}
			try{
				nUnreadComments = oJTopic.getLong("new comments");
			} catch (Exception e) {}
			nUpdated = oJTopic.getLong("updated");
			nComments = oJTopic.getLong("comments");
			sLocale = oJTopic.getString("locale");
			
		} catch (Exception e) {Log.e("Exception: "+e.getMessage()); return;}
		
		try{
			// Only an attached file of image type becomes the topic image. A missing or unparsable
			// file, or a file of another type, leaves i_oImage unchanged.
			File oFile = File.constructFile(oJTopic.getJSONObject("file"));
			if (oFile.getType() == File.EFileType.FT_IMAGE)
			{
				i_oImage = (Image)oFile;
			}
		}
		catch(Exception e){}
		
	}

	public String getText() {
		String sRes = "";
		if (sTitle != null)	sRes += sTitle;
		// Joins title and text with a newline. Title "A" and text "B" give "A\nB", text alone
		// gives "\nB", and both null give an empty string.
		if (sText != null)	sRes += "\n"+sText;
		return sRes;
	}

	public String getTitle() {
		String sRes = "";
		if (sTitle != null)	sRes += sTitle;
		return sRes;
	}

	public String getDescr() {
		String sRes = "";
		if (sText != null)	sRes += "\n"+sText;
		return sRes;
	}
	
	/**
	 * Получить View этого Item, заинфлейтив его с layout из wb_topic.xml
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent, View.OnClickListener onClick,
			View.OnLongClickListener onLongClick, boolean bFirst, boolean bLast) 
	{
		Context 	oContext 	= parent.getContext();
		Resources 	oRes		= parent.getResources();
		
		LayoutInflater oInflater = (LayoutInflater)oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view				= oInflater.inflate(R.layout.wb_topic, null);

		TextView	oTitle		= (TextView)view.findViewById(R.id.tvTitle);
		TextView	oComments	= (TextView)view.findViewById(R.id.tvComments);
		TextView	oTime		= (TextView)view.findViewById(R.id.tvTime);
		
		oTitle.setText(sTitle);
		if (GrandActivity.ma_bModerator)
		{
			oComments.setText(String.format(oRes.getString(R.string.mp_comments), nComments)+" id:"+sUid);
		}
		else
		{
			oComments.setText(String.format(oRes.getString(R.string.mp_comments), nComments));
		}
		oTime.setText(Dates.getHowLong(oRes, nUpdated, Dates.getTimeNow()));
		
		// The badge is shown only for a positive count; otherwise it keeps the visibility set in
		// the layout.
		if (nUnreadComments > 0)
		{
			TextView	tvNewComments = (TextView)view.findViewById(R.id.tvNewComments);
			tvNewComments.setText(String.valueOf(nUnreadComments));
			tvNewComments.setVisibility(View.VISIBLE);
		}
		
		if (eType == EMainType.MY)
		{
			oTitle.setTextColor(oRes.getColor(R.color.wb_text_my));
		}
		else if (eType == EMainType.ADMIN)
		{
			oTitle.setTextColor(oRes.getColor(R.color.wb_text_developer));
		}
		
		// If the bitmap is already available it is shown and resized. Otherwise a spinner takes
		// its place until the row is built again.
		if (i_oImage != null)
		{
			Bitmap oBitmap = i_oImage.getBitmap();
			if (oBitmap != null)
			{
				ImageView oImg = (ImageView) view.findViewById(R.id.imgImageMed);
				oImg.setImageBitmap(oBitmap);
				
				Imaginerium.adjustImageViewSizeForWb(oImg);
				
				oImg.setVisibility(View.VISIBLE);
			}
			else
			{
				ProgressBar oPBar = (ProgressBar)view.findViewById(R.id.prbImageMed);
				oPBar.setVisibility(View.VISIBLE);
			}
		}

		// Only the whole row is clickable, and its tag carries the list position so the listener
		// can find this topic.
		view.setTag(new ItemTag(view, null, i_eType, this, null, null, position, 0));
		view.setOnClickListener(onClick);
		return view;
	}
}
