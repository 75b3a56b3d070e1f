/*
 * Shows one image full screen, taken from a local cache or requested from the background service.
 * onResume registers a broadcast receiver, parses the file packet passed in the launch intent and
 * calls requestImage. A cache hit is shown at once; a miss shows the progress bar, sets
 * bWaitingServer and sends a request through Packets. The reply arrives as a broadcast that
 * IntentsReceiver routes to receivePacketWithFileToApp, which displays it, while an error reply or
 * a lost connection during the wait closes the activity. Tapping the image opens a context menu
 * for saving or closing, and the options menu also offers saving.
 */
package com.ixmeno.wb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixmeno.wb.entity.files.File;
import com.ixmeno.wb.entity.files.Image;
import com.ixmeno.wb.entity.files.ImageCollection;
import com.ixmeno.wb.service.MainService;
import com.ixmeno.wb.utils.Imaginerium;
import com.ixmeno.wb.utils.Log;
import com.ixmeno.wb.utils.Packets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Активность показа большой картинки
 *
 */
public class BigImageActivity extends Activity
{
	private IntentsReceiver oReceiver;	// ресивер широковещательных сообщений
	/**
	 * Set either from the cache or from the received image; saveImage reads it, so saving does
	 * nothing until an image is shown.
	 */
	private Bitmap bmp;		// скачанное фото
	private ImageView oImageView; //вьюшка с фото
	private ProgressBar pbProgress;	// полоса прогресса загрузки
	/**
	 * Name handed to Imaginerium.saveImage, taken from the "sActionData2" extra.
	 */
	private String sName;
	/**
	 * True from the moment a request is sent until the image arrives; a disconnect closes the
	 * activity only during that window.
	 */
	private boolean bWaitingServer = false;	// флаг ожидания соединения при потере сервиса
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.image_show_activity);
		oImageView = (ImageView) findViewById(R.id.imgImage);
		pbProgress = (ProgressBar) findViewById(R.id.prbImage);

		oImageView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The view is registered for the context menu on each tap and the menu is opened
				// straight away, so a single tap shows the save and close items.
				registerForContextMenu(v);
				v.showContextMenu();
			}
		});			
	}
	
	@Override
	public void onBackPressed() 
	{
		finish();
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() 
	{
		//включаем ресивер широковещательных сообщений
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixmeno.wb.intents.SERVICE_STATUS");
		intentFilter.addAction("com.ixmeno.wb.intents.PACKET_TO_APP");
		intentFilter.addAction("com.ixmeno.wb.intents.PACKET_WITH_FILE_TO_APP");
		
		oReceiver = new IntentsReceiver();    
	    // Only broadcasters holding MainService.PERMISSION_INTERNAL reach this receiver; because
	    // it is removed in onPause, replies sent while the activity is paused are not delivered
	    // here.
	    registerReceiver(oReceiver, intentFilter, MainService.PERMISSION_INTERNAL, null);
		
	    //запускаем загрузку картинки
    	Intent oIntent = getIntent();
    	// The launch intent is read on every resume, so each return to the foreground repeats the
    	// cache check and, on a miss, the request.
    	if (oIntent.getStringExtra("sAction").equals("show image"))	
    	{
    		String sFile = oIntent.getStringExtra("sActionData");
    		sName		 = oIntent.getStringExtra("sActionData2");
    		
    		try {
    			// "sActionData" holds the file description as JSON; a file whose type is not
    			// FT_IMAGE is ignored and the screen stays as laid out.
    			JSONObject oFilePacket = new JSONObject(sFile);
    			File oFile = File.constructFile(oFilePacket);
    		    if (oFile.getType() == File.EFileType.FT_IMAGE)
    		    {
    		    	Image oImage = (Image)oFile;
    		    	requestImage(oImage);
    		    }
    		}
    		catch (Exception e) 
    		{
    			// A malformed packet is only logged, leaving the activity open with nothing
    			// loaded.
    			Log.e(e.getMessage());
    		}
    	}
	
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		//убираем ресивер
        if (oReceiver!=null) 
        {
        	unregisterReceiver(oReceiver);
        	oReceiver = null;
        }
		super.onPause();
	}
	
	/**
	 * Обновить статус сервиса. Зависит от статуса соединения
	 * @param oIntent интент c информацией об изменении статуса
	 */
	protected void onUpdateStatus(Intent oIntent)
	{
        // A missing "nConnected" extra defaults to not connected, so it counts as a lost
        // connection.
        boolean bConnected = oIntent.getIntExtra("nConnected", MainService.CONNECTION_NOT_CONNECTED) == MainService.CONNECTION_CONNECTED;
        // After the image has arrived bWaitingServer is false, so a later disconnect leaves the
        // picture on screen.
        if(!bConnected && bWaitingServer)
        {
        	finish();
        }
	}

	/**
	 * Обработка сообщения с файлом
	 * @param oIntent интент с файлом
	 */
	private void receivePacketWithFileToApp(Intent oIntent) 
	{
		try 
		{
			//получаем пакет с сервера
			String sPacket = oIntent.getStringExtra("sPacket");
			if (sPacket != null)
			{
				JSONObject oPacket = new JSONObject(sPacket);
				String sAction = oPacket.getString("a");
				Log.d("received file intent: " + sAction);
				//действуем в зависимости от заголовка пакета
				if (sAction.equals("file data"))
				{
					// The packet's "file" object describes the file, and the raw bytes travel
					// separately in the "vFile" extra, which setData attaches before the type
					// check.
					File oFile = File.constructFile(oPacket.getJSONObject("file"));
					byte[] vFile = oIntent.getByteArrayExtra("vFile");
					oFile.setData(vFile);
					
					if (oFile.getType() == File.EFileType.FT_IMAGE)
					{
						Log.d("received image");
					    Image oImage = (Image)oFile;
					    // Cleared before showing so that a disconnect after this point no longer
					    // closes the screen.
					    bWaitingServer = false;
					    showImage(oImage);
					}
				}
			}
		} 
		catch (JSONException e) 
	    {
			Log.e("Exception:" + e.getMessage());
		}
	}
	
	/**
	 * Обработка сообщения с сервера
	 * @param oIntent интент с сообщением
	 */
	private void receivePacketToApp(Intent oIntent) 
	{
		try 
		{
			//получаем пакет с сервера
			String sPacket = oIntent.getStringExtra("sPacket");
			if (sPacket != null)
			{
				JSONObject oPacket = new JSONObject(sPacket);
				String sAction = oPacket.getString("a");
				//действуем в зависимости от заголовка пакета
				if (sAction.equals("file data"))
				{
					// This channel carries "file data" replies without bytes; any "error" above
					// zero, for example 1, closes the activity, while 0 leaves it waiting.
					if (oPacket.getInt("error") > 0)
					{
						finish();
					}
				}				
			}
		} 
		catch (JSONException e) 
	    {
			Log.e("Exception:" + e.getMessage());
		}
	}
	
	/**
	 * Показать внутри активности
	 * @param oImage полученное изображение
	 */
	private void showImage(Image oImage)
	{
		// On a cache hit requestImage has already set this bitmap on the Image; on the received
		// path it comes from the Image built with the downloaded bytes.
		bmp = oImage.getBitmap();		
		oImageView.setImageBitmap(bmp);	
		
		oImageView.setVisibility(View.VISIBLE);
		pbProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Показать полосу прогресса (ожидание получения файла)
	 */
	private void showProgress()
	{
		oImageView.setVisibility(View.GONE);
		pbProgress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Проверить кэш на наличие картинки, если ее нет - запросить ее при помощи Packets
	 * @param oImage запрашиваемое изображение
	 */
	private void requestImage(Image oImage)
	{
		// The cache is checked first so a cached image needs no round trip; the bitmap is copied
		// onto oImage because showImage reads it from there.
		bmp = Imaginerium.getCachedImage(oImage);
		
		if(bmp != null)
		{
			oImage.setBitmap(bmp);
			showImage(oImage);
		}
		else
		{
			showProgress();
			bWaitingServer = true;
			// The request wraps the single image in an ImageCollection, and the answer comes back
			// through the PACKET_WITH_FILE_TO_APP broadcast.
			Packets.sendFileGetImages(getApplicationContext(), new ImageCollection(oImage));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
        menu.add(Menu.NONE, R.id.om_save_image, Menu.NONE, R.string.menu_save_image)
        .setIcon(android.R.drawable.ic_menu_save);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.om_save_image:
				saveImage();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Сохранить показанную картинку в галерею
	 */
	private void saveImage()
	{
		if (bmp != null)
		{
	        Imaginerium.saveImage(BigImageActivity.this, bmp, sName);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) 
	{
	    menu.add(Menu.NONE, R.id.cm_save_image, Menu.NONE, getResources().getString(R.string.menu_save_image));
	    menu.add(Menu.NONE, R.id.cm_close, Menu.NONE, getResources().getString(R.string.menu_close));
	    super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
			case R.id.cm_save_image:
				saveImage();
				break;
			default:
				// Every item other than save, including cm_close, finishes the activity.
				finish();
				break;
		}
	    return super.onContextItemSelected(item);
	}  
	
	/**
	 * Класс-ресивер широковещательных событий
	 *
	 */
	protected class IntentsReceiver extends BroadcastReceiver 
	{	
	    @Override
		public void onReceive(Context context, Intent oIntent) 
		{
	        // The three actions are checked independently, and each intent matches at most one of
	        // them.
	        if (oIntent.getAction().equals("com.ixmeno.wb.intents.SERVICE_STATUS"))
	        {
	        	onUpdateStatus(oIntent);
	        }
	        
			if (oIntent.getAction().equals("com.ixmeno.wb.intents.PACKET_TO_APP"))
			{
				receivePacketToApp(oIntent);
			}
			
			if (oIntent.getAction().equals("com.ixmeno.wb.intents.PACKET_WITH_FILE_TO_APP"))
			{
				receivePacketWithFileToApp(oIntent);
			}
	    }		
	}

}
