/*
 * List row for one app search result, built from a server JSON object or from a saved Bundle,
 * written back by getState, and drawn by getView as a view tagged "app" that passes clicks to the
 * activity. reactApp decides what a click does. When the package in sAppId is installed, it opens
 * the link inside that package if some activity there handles it, and otherwise launches the
 * package. When the package is missing but the Play Store is installed, it opens the store page.
 * Each path that starts an activity first sends a statistics packet with the search text,
 * language, record id and installed flag.
 */
package com.ixmeno.wb.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmeno.wb.R;
import com.ixmeno.wb.entity.files.File;
import com.ixmeno.wb.entity.files.Image;
import com.ixmeno.wb.entity.files.ImageApp;
import com.ixmeno.wb.entity.items.Item;
import com.ixmeno.wb.entity.items.ItemTag;
import com.ixmeno.wb.utils.Dates;
import com.ixmeno.wb.utils.Log;
import com.ixmeno.wb.utils.Packets;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ItemApps extends Item {
	/** id записи в базе индексации	*/
	public long nId;
	/** заголовок приложения	*/
	public String sTitle;
	/** время сохранения записи	*/
	public long nCreated;
	/** ссылка на приложение	*/
	public String sLink;
	/** application identifier	*/
	public String sAppId;
	/** название приложения	*/
	public String sAppName;
	
	/** получить состояние класса	*/
	@Override
	public Bundle getState()
	{
		// The base bundle gets this class's fields, under the same keys that the Bundle
		// constructor reads.
		Bundle oBundle = super.getState();
		
		oBundle.putString("sTitle", sTitle);
		oBundle.putString("sLink", sLink);
		oBundle.putString("sAppId", sAppId);
		oBundle.putString("sAppName", sAppName);
		oBundle.putLong("nCreated", nCreated);
		oBundle.putLong("nId", nId);
		
		return oBundle;
	}	
	
	public ItemApps(Bundle oBundle)	
	{
		super(oBundle);
		// The type is set so that restored rows keep IT_APPS, which onListItemClick switches on.
		i_eType			= EItemType.IT_APPS;
		
		nId			= oBundle.getLong("nId");
		sTitle			= oBundle.getString("sTitle");
		nCreated		= oBundle.getLong("nCreated");
		sLink			= oBundle.getString("sLink");
		sAppId			= oBundle.getString("sAppId");
		sAppName		= oBundle.getString("sAppName");
	}	
	
	/** конструктор из JSON-пакета	*/
	public ItemApps(JSONObject oJTopic)
	{
		i_eType			= EItemType.IT_APPS;
		
    	try
    	{
			// All six fields are required: the first one missing aborts the rest, leaves later
			// fields at their defaults and sets no icon, and the exception is only logged.
			nId			= oJTopic.getLong("id");
			sTitle		= oJTopic.getString("title");
			sLink		= oJTopic.getString("link");
			sAppId		= oJTopic.getString("appid");
			sAppName	= oJTopic.getString("appname");
			nCreated	= oJTopic.getLong("saved");
			
			try			// рисунок может и отсутствовать
			{		
				File oFile = File.constructFile(oJTopic.getJSONObject("file"));
				// A file that is present but not an image is ignored.
				if (oFile.getType() == File.EFileType.FT_IMAGE) i_oImage = (Image)oFile;
			} catch (Exception e){}

			// The icon is derived from the app id alone, at small size.
			i_oIcon = new ImageApp(sAppId, Image.EImageSize.IS_SMALL);
    	} catch(Exception e){Log.e("Exception: " + e.getMessage());}
    	
    }

    /**
     * получить view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent, View.OnClickListener onClick, View.OnLongClickListener onLongClick, boolean bFirst, boolean bLast) 
    {
		Context oContext 	= parent.getContext();
		Resources oRes		= parent.getResources();
		
		
		// получить лейаут
		LayoutInflater inflater = (LayoutInflater)oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view 				= inflater.inflate(R.layout.apps_item_apps, null);
        TextView oTitle 		= (TextView)view.findViewById(R.id.tvTitle); 
        TextView oAppName 		= (TextView)view.findViewById(R.id.tvAppName); 
        TextView oTime 			= (TextView)view.findViewById(R.id.tvTime); 
        
        oTitle.setText(sTitle);
        oAppName.setText(sAppName);
        // Shows the age of nCreated relative to the current time.
        oTime.setText(Dates.getHowLong(oRes, nCreated, Dates.getTimeNow()));
        
        if (i_oImage != null)
        {
        	Bitmap oBitmap = i_oImage.getBitmap();
        	if (oBitmap != null)
        	{
                ImageView oImg = (ImageView)view.findViewById(R.id.imgImageMed);
                oImg.setImageBitmap(oBitmap); 
                oImg.setVisibility(View.VISIBLE);        		
        	}
        	else
        	{
                ProgressBar oPBar = (ProgressBar)view.findViewById(R.id.prbImageMed);
                oPBar.setVisibility(View.VISIBLE);        		        		
        	}
        }
        
        
        if (i_oIcon != null)
        {
        	// The icon is set only once its bitmap is loaded; until then the layout's default
        	// stays.
        	Bitmap oBitmap = i_oIcon.getBitmap();
        	if (oBitmap != null)
        	{
                ImageView oImg = (ImageView)view.findViewById(R.id.imgIcon);
                oImg.setImageBitmap(oBitmap);
        	}
        }

        // The "app" text is what AppsActivity.onListItemClick checks before it calls reactApp.
        ItemTag oTag = new ItemTag(view, null, i_eType, this, "app", null, position, 0);
        view.setTag(oTag);

        view.setOnClickListener(onClick);
        
        return view;
    }    
    
    /** отреагировать на тык
     * @param oContext - вызывающий контекст
     * @param sText - текст поиска, на результате которого произошёл тык
     * **/
    public static void reactApp(Context oContext, String sAppId, String sLink, int nId, String sText)
    {
		// Nothing happens without a link and a non-empty app id.
		if (sLink != null && !TextUtils.isEmpty(sAppId))
		{
			// The "com.google.play" id is mapped to the Play Store package name, so the install
			// check and the intent name a real package.
			if (sAppId.equals("com.google.play")) sAppId = "com.android.vending";
			
			if (isAppInstalled(oContext, sAppId))
			{
		        // попробуем найти приложение для открывания ссылки
		        try
		        {
		        	Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(sLink));
		        	// The view intent is pinned to that package so that only it can handle the
		        	// link.
		        	intent.setPackage(sAppId);
		        	        	
	                boolean isIntentSafe = false;
	        	    PackageManager packageManager = oContext.getPackageManager();
	        	    // If the package has no activity for this link, or anything throws, the app is
	        	    // opened through its launcher intent instead.
	        	    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
	        	    if (activities.size() > 0) {
	        	        isIntentSafe = true;
	        	    }
	        	    if (isIntentSafe)
	        	    {
	        	    	Packets.sendExtcontStatGo(oContext, sText, Locale.getDefault().getLanguage(), nId, true);
	        	    	oContext.startActivity(intent);
	        	    }
	        	    else	
	        	    {
	        	    	launchApp(oContext, sAppId, nId, true, sText);
	        	    }
		        } catch (Exception e)
		        {
		        	launchApp(oContext, sAppId, nId, true, sText);
		        }
			}
			else if (isAppInstalled(oContext, "com.android.vending"))	// есть google play 
			{
				Packets.sendExtcontStatGo(oContext, sText, Locale.getDefault().getLanguage(), nId, false);

				String sUrl = "market://details?id=" + sAppId;
        		Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(sUrl));
				oContext.startActivity(intent);
			}
		}
    }
    
    /**	запустить установленное приложение по имени	**/
    private static void launchApp(Context oContext, String sPackageName, int nId, boolean bInstalled, String sText) 
    {
		// The statistics packet is sent even when the package has no launchable activity.
		Packets.sendExtcontStatGo(oContext, sText, Locale.getDefault().getLanguage(), nId, bInstalled);
    	Intent oIntentStart = oContext.getPackageManager().getLaunchIntentForPackage(sPackageName);
    	// у пакета может не быть запускаемой активности
    	if (oIntentStart != null) oContext.startActivity(oIntentStart);
    }
    
    /**	проверить наличие приложения по имени 	**/
    private static boolean isAppInstalled(Context oContext, String sAppId)
    {
    	boolean bRes = false;
    	try
    	{
        	// getApplicationInfo throws for an unknown package, which leaves bRes false; any other
        	// exception is treated the same way.
        	oContext.getPackageManager().getApplicationInfo(sAppId, 0);
        	bRes = true;
        }
        catch (Exception e){};
        
        return bRes;
                
    }
}
