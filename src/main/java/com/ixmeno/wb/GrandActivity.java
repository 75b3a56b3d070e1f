/*
 * Base for the app's screens, tying each one to the background MainService and to the other
 * screens of the same family. In onResume it starts the service, registers a receiver for the
 * service's broadcasts and runs any pending action carried by the launch intent, and in onPause it
 * drops the receiver again. Incoming packets, file packets, status and upload progress are parsed
 * here and handed to empty hook methods that subclasses override. Screens pass connection state,
 * search text and an action string to each other through intents and results, so a child screen
 * can make its parent act on return. Moderator, admin, new-content count and image-display mode
 * are static and shared by every instance.
 */
package com.ixmeno.wb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixmeno.wb.application.IxmenoApplication;
import com.ixmeno.wb.entity.files.Image;
import com.ixmeno.wb.entity.files.ImageCollection;
import com.ixmeno.wb.entity.items.Item;
import com.ixmeno.wb.entity.items.ItemLoadMore;
import com.ixmeno.wb.entity.items.ItemTag;
import com.ixmeno.wb.service.MainService;
import com.ixmeno.wb.utils.Dialogs;
import com.ixmeno.wb.utils.Log;
import com.ixmeno.wb.utils.Packets;
import com.ixmeno.wb.utils.SimpleData;
import com.ixmeno.wb.utils.UriMaker;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GrandActivity extends Activity
{
	//своя - он модератор
	public static boolean ma_bModerator	= false; 
	//своя - она админ
	public static boolean ma_bAdmin 	= false; 
	//засвечивать ли синий кружок
	public static AtomicInteger ma_nNewWb	= new AtomicInteger(0);
	
	
	/**
	 * Non-null only between startBroadcastReceiver in onResume and stopBroadcastReceiver in
	 * onPause.
	 */
	private IntentsReceiver	oReceiver;
	protected ImageView 	ma_ivLogo;				//логотип на экране
	protected Search 		ma_oSearch;
	
	
	/**
	 * One-shot marker telling onCreateContextMenu which menu to build for the next context-menu
	 * request.
	 */
	private enum EContextMenuType
	{
	    ECM_PICTURE_GETTER,
	    ECM_NO
	};

	enum EImagesSize
	{
		EIS_AUTO, EIS_OFF, EIS_ON
	};

	/**
	 * Chosen from the "cbImagesSize" preference; static, so a preference change made through one
	 * screen holds for all of them.
	 */
	private static EImagesSize	ma_oImageSize = EImagesSize.EIS_AUTO;

	/**
	 * Result of combining ma_oImageSize with the Wi-Fi state in setImagesVisibility.
	 */
	protected static boolean 	ma_bImagesOn		= false; 

	private EContextMenuType 	eContextMenuType	= EContextMenuType.ECM_NO;	//тип контекстоного меню
	protected SimpleData		ma_oSimpledata;		//глобальная инфа
	
	protected boolean			ma_bCameraAvailable		= false;	//есть камера
	/**
	 * Last known service connection state, passed between screens in intent extras and restored
	 * from saved state.
	 */
	private int					ma_nConnected			= MainService.CONNECTION_CONNECTING;
	protected boolean 			ma_bWifi				= false;	//есть вай-фай
	/**
	 * Kept in saved state so the camera target path survives recreation of this activity while the
	 * camera app is in front.
	 */
	protected String			ma_sCameraPath;						//путь, на который сохранена фотка, сделанная камерой
	protected long				ma_nCaptureTime;					//время создания изображения
	protected boolean			ma_bRestored			= false;
		
	/**
	 * Dispatches the four broadcast actions registered in startBroadcastReceiver; each action is
	 * tested on its own, and an intent matching none is ignored.
	 */
	protected class IntentsReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.ixmeno.wb.intents.SERVICE_STATUS"))
				onUpdateStatus(intent);
			if (intent.getAction().equals("com.ixmeno.wb.intents.PACKET_TO_APP"))
				receivePacketToApp(intent);
			if (intent.getAction().equals("com.ixmeno.wb.intents.PACKET_WITH_FILE_TO_APP"))
				receivePacketWithFileToApp(intent);
			if (intent.getAction().equals("com.ixmeno.wb.intents.UPLOADING_PROGRESS"))
				receiveUploadingProgress(intent);
		}
	}
	
	
	//============================== ACTIVITY LIFECYCLE METHODS =================================//
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Search and shared data must exist before parseIntent and the state-restore path, which
		// use them.
		ma_oSearch	 = new Search(this);
		ma_oSimpledata = ((IxmenoApplication)getApplication()).getSimpleData();
		
		// The layout may lack an ivLogo view, so the click handler is attached only when the view
		// is found.
		ma_ivLogo = (ImageView)findViewById(R.id.ivLogo);
		if (ma_ivLogo != null)
			ma_ivLogo.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onLogoClick(); }});
		
		ma_bCameraAvailable = isIntentAvailable(MediaStore.ACTION_IMAGE_CAPTURE);
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The listener is a field of this activity, which keeps a strong reference to it;
        // SharedPreferences holds its listeners only weakly.
        prefs.registerOnSharedPreferenceChangeListener(onChangePrefs);
		// Applies orientation and image mode once at start, since the listener fires only on later
		// changes.
		onPreferencesChanged(PreferenceManager.getDefaultSharedPreferences(getBaseContext()));		

        // On a fresh start the launch intent is parsed and its action is still pending; after
        // recreation ma_bRestored is true, so onResume does not replay the action.
        if (savedInstanceState == null)
        {
			parseIntent(getIntent());
			ma_bRestored = false; 
        }
        else
        	ma_bRestored = true;
        
        overridePendingTransition(0, 0);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// A search string carried by the new intent replaces the current search text, but an empty
		// one leaves it as it is.
		String sSearch = intent.getStringExtra("sSearch");
		if (!TextUtils.isEmpty(sSearch))
			ma_oSearch.setText(sSearch);
		
		parseIntent(intent);
		// The new intent's action becomes pending again, and setIntent makes getIntent in onResume
		// return this intent.
		ma_bRestored = false;
		
		setIntent(intent);
		super.onNewIntent(intent);
	}
	
	/**
	 * обработка параметров intent'а и данных
	 * @param oIntent
	 */
	private void parseIntent(Intent oIntent)
	{
		String sIntentAction = oIntent.getAction();
		
		// A view intent is turned into the same "sAction" extras that other screens use: a topic
		// link gives "show wb topic" with sString1, a comment link gives "show wb comment" with
		// sString1 and sString2, and any other link adds nothing.
		if (Intent.ACTION_VIEW.equals(sIntentAction))
        {
            Uri uriData = oIntent.getData();
            List<String> lsPath = uriData.getPathSegments();
            
            UriMaker.ParsedPath oPath = UriMaker.getParsedSegments(lsPath);
            
            switch (oPath.eType)
            {
            	case PT_IXMENO:
            		switch (oPath.eContType)
            		{
            			case PT_IXMENO_WB_TOPIC:
            				oIntent.putExtra("sAction", "show wb topic");
            				oIntent.putExtra("sActionData", oPath.sString1);
            				break;
            			case PT_IXMENO_WB_COMMENT:
            				oIntent.putExtra("sAction", "show wb comment");
            				oIntent.putExtra("sActionData", oPath.sString1);
            				oIntent.putExtra("sActionData2", oPath.sString2);
            				break;
            			default:
            				break;
            		}
            	break;
            	default:
            		break;
            }
        }
		
		// A missing extra counts as still connecting.
		ma_nConnected = oIntent.getIntExtra("nConnected", MainService.CONNECTION_CONNECTING);
	}
	
	@Override 
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().setContext(getApplicationContext());
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override 
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Reads back the keys written in onSaveInstanceState, then lets the subclass restore its own
	 * fields through onSetState.
	 */
	protected void setState(Bundle oBundle)
	{
		ma_nConnected	= oBundle.getInt	("ma_nConnected");
		ma_sCameraPath 	= oBundle.getString	("ma_sCameraPath");
		ma_nCaptureTime	= oBundle.getLong	("ma_nCaptureTime");
		
		ma_oSearch.setText(oBundle.getString("sSearch"));
		
		onSetState(oBundle);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt		("ma_nConnected", 	ma_nConnected);
		outState.putString	("ma_sCameraPath", 	ma_sCameraPath);
		outState.putLong	("ma_nCaptureTime", ma_nCaptureTime);
		// The keys here must match those read in setState; the subclass adds its own through
		// onGetState before the framework saves the view state.
		outState.putString	("sSearch",			ma_oSearch.getText());
		
		onGetState(outState);

		super.onSaveInstanceState(outState);
	}

	
	protected void onSetState(Bundle oBundle) {  };
	protected void onGetState(Bundle oBundle) {  };
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Runs before super, so the fields and the search text are in place before the framework
		// restores view state.
		setState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onResume()
	{
		// Steps run in order: service, then receiver, then a status request, so the status reply
		// reaches the receiver already registered.
		startService();
		startBroadcastReceiver();
		
		Packets.checkStatus(getApplicationContext());

		// Refreshes the new-content indicator from the shared counter, which may have changed
		// while another screen was in front.
		onNewWbContent( ma_nNewWb.get() );
		
		// A pending action runs once per intent: flag false, action dispatched, flag set true, so
		// a later resume does not repeat it.
		if (!ma_bRestored) 
		{
			Intent oIntent = getIntent();
	        String sAction 	= oIntent.getStringExtra("sAction");
	        if (sAction != null)
	        	onCallAction(sAction
	        			, oIntent.getStringExtra("sActionData")
	        			, oIntent.getStringExtra("sActionData2"));
	        ma_bRestored = true;
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		// Unregistering here means broadcasts reach only the screen in the foreground.
		stopBroadcastReceiver();
		super.onPause();
	}

	@Override
	public void finish() 
	{
		// Every way of closing a screen returns a RESULT_OK result carrying the connection state
		// and the search text, even with no action.
		returnToGrandWithAction(null, null, null);
	}

	
	//============================== CONTEXT MENU =================================//
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_settings:
				showSettings();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	    // The picture menu is built only when getPictureWithSelector armed the flag; the flag is
	    // then reset, so a later long press on the same registered view shows no picture menu.
	    switch (eContextMenuType)
	    {
			case	ECM_PICTURE_GETTER:
		        menu.clear(); 
		        getMenuInflater().inflate(R.menu.context_menu_get_image, menu);
		        menu.setHeaderTitle(R.string.menu_get_image);
		        eContextMenuType = EContextMenuType.ECM_NO;
				break;
			default:
				break;
	    }
	    
	    super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.cm_memory:
				getPictureFromDevice();
				break;
			case R.id.cm_camera:
				getPictureFromCamera();
				break;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}
	
	
	//============================== ACTION CALLING =================================//
	
	/**
	 * обработка событий, присланных с интентом из другого окна
	 * @param sAction
	 * @param sActionData
	 */
	protected void onCallAction(String sAction, String sActionData, String sActionData2)
	{
		// An "update" action rebuilds the stored update packet from SimpleData; a parse failure is
		// logged and no dialog is shown.
		if (sAction.equals("update"))
			try {showUpdate(new JSONObject(ma_oSimpledata.getUpPacket()));} catch (JSONException e) {Log.e(e.getMessage());}
		if (sAction.equals("main control"))
		{ 
			if (!TextUtils.isEmpty(sActionData))
			{
			}
		}
	}
	
	/**
	 * sActivity is an intent action string, not a class. Action data goes along only when both the
	 * action and the first data string are non-empty. The result comes back under request code
	 * 1234555 in onActivityResult.
	 */
	protected void startGrandActivity(String sActivity, String sAction, String sActionData, String sActionData2)
	{
		Intent oIntent = new Intent(sActivity);
		oIntent.putExtra("nConnected", ma_nConnected);
		oIntent.putExtra("sSearch", ma_oSearch.getText());
		
		if (!TextUtils.isEmpty(sAction))
		{
			oIntent.putExtra("sAction",sAction);
			if (!TextUtils.isEmpty(sActionData))
			{
				oIntent.putExtra("sActionData", sActionData);
				oIntent.putExtra("sActionData2", sActionData2);
			}
		}
		// Launched for a result so the child's returned action, connection state and search text
		// flow back to this screen.
		startActivityForResult(oIntent, 1234555); 
	}
	
	protected void returnToGrandWithAction(String sAction, String sActionData, String sActionData2)
	{
		Intent oIntent = new Intent();
		oIntent.putExtra("sAction",sAction);
		oIntent.putExtra("sActionData", sActionData);
		oIntent.putExtra("sActionData2", sActionData2);

		oIntent.putExtra("nConnected", ma_nConnected);
		oIntent.putExtra("sSearch", ma_oSearch.getText());
		
		setResult(RESULT_OK, oIntent);
		
		// super.finish is called directly because finish is overridden to call this method and
		// would otherwise recurse.
		super.finish();
		overridePendingTransition(0, 0);
	}
	
	//============================== OTHER ACTIONS =================================//
	
	protected void getPictureWithSelector(View oView)
	{
		// Without a camera app there is nothing to pick between, so the gallery picker opens at
		// once.
		if (ma_bCameraAvailable)
		{
			registerForContextMenu(oView);
			eContextMenuType = EContextMenuType.ECM_PICTURE_GETTER;
			oView.showContextMenu();
		}
		else
			getPictureFromDevice();
	}
	
	
	protected void getPictureFromDevice()
	{
		// The gallery path stores this fixed value as the capture time, while the camera path
		// stores the current time.
		ma_nCaptureTime = 2000;
		
		Intent oIntent = new Intent(Intent.ACTION_GET_CONTENT);
		oIntent.setType("image/*");
		startActivityForResult(Intent.createChooser(oIntent, "Select Picture"), 1234556);	
	}
	
	protected void getPictureFromCamera()
	{
		ma_nCaptureTime = getCaptureTime();
		
    	// External cache is tried first and internal cache second; if neither gives a writable
    	// path, no camera intent is sent.
    	File usedCachePath = getExternalCacheDirectory();
    	
    	if (usedCachePath == null)
    		usedCachePath = getInternalCacheDirectory();
    	
    	if (usedCachePath != null)
    	{
    		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    		
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(usedCachePath));

        	// The path is kept before launch, because onActivityResult reports this path rather
        	// than data from the result intent.
        	ma_sCameraPath = usedCachePath.getPath();
        	// The helpers create the path itself as a directory; deleting that entry leaves the
        	// path free for the camera app to write its file there.
        	usedCachePath.delete();
            
            startActivityForResult(takePictureIntent, 1234557);
    	}    	
	}
	
	private long getCaptureTime()
	{
    	Date oDate = new Date();
    	return oDate.getTime();
	}
	
	/**
	 * Returns a "photo.jpg" path under the app cache, or null when it is not writable after
	 * mkdirs.
	 */
	private File getInternalCacheDirectory()
	{
		File path = new File(getCacheDir(), "photo.jpg");
		if (!path.exists()) path.mkdirs();
		if (!path.canWrite()) path = null;
		
		return path;
	}
	
	private File getExternalCacheDirectory()
	{
		File path = null;
		
		// External storage is used only when mounted; otherwise null sends the caller to the
		// internal cache.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
			path = new File( Environment.getExternalStorageDirectory(), "/Android/data/"+ getPackageName()+"/cache/photo.jpg");
			if (!path.exists()) path.mkdirs();
			if (!path.canWrite()) path = null;
		}	
		
		return path;
	}
	
	
	//============================== CALLBACK METHODS =================================//

	protected void onContentPicked(String sPath, long nCaptureTime) {};//на переопределение
	
	protected void onFileUploadProgress(String sKey, int nProgress, boolean bEof) {};//на переопределение
	
	protected void onLogoClick() {};
	
	protected void onTotalClick() //нажатие на экран вне поля для ввода
	{
		ma_oSearch.hideKeyboard();
	}
	
	protected void onSearchClick(String sText) {};//на переопределение, нажатие на кнопку Искать
	
	/**
	 * обработка результатов интентов
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// For request code 121234 with RESULT_OK, the first recognizer match becomes the search
		// text.
		if (requestCode == 121234 && resultCode == RESULT_OK)
		{
	        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			ma_oSearch.setText(matches.get(0));
		}
		
		// Result of startGrandActivity: the connection state and search text returned by the child
		// replace the current ones, and a returned action is dispatched as if this screen had
		// received it.
		if ((requestCode == 1234555) && (data != null))
		{
			ma_nConnected = data.getIntExtra("nConnected", MainService.CONNECTION_CONNECTING);
			String sSearch = data.getStringExtra("sSearch");
			ma_oSearch.setText(sSearch);
			String sAction = data.getStringExtra("sAction");
			if (sAction != null)
				onCallAction(sAction
						, data.getStringExtra("sActionData")
						, data.getStringExtra("sActionData2")
						);
		}
		else if (requestCode == 1234556 && data != null) 
        {
			String sImagePath = null;
			try
			{
				final Uri selectedImageUri = data.getData();
				sImagePath = getPath(selectedImageUri);
            } 
			catch (Exception e)
            {
				Log.e(e.getMessage()); 
			 	e.printStackTrace();
            }
			
			if(sImagePath != null)
				onContentPicked(sImagePath, ma_nCaptureTime);
        } 
		else if (requestCode == 1234557 && resultCode == RESULT_OK)
        {
			onContentPicked(ma_sCameraPath, ma_nCaptureTime);
			Log.d("CAMERA RESULT");
        } 

		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	/**
	 * получение пути к объекту
	 * @param uri
	 * @return
	 */
	private String getPath(Uri uri) 
	{
        // Resolves a content Uri to a file path by reading the MediaStore DATA column of the first
        // row.
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }	

    /**
     * запуск сервиса
     */
    private void startService()
    {
    	Context context = getApplicationContext();
		Intent i = new Intent(context, MainService.class);
		context.startService(i);
    }

    /**
     * Any preference key change re-applies every setting through onPreferencesChanged.
     */
    SharedPreferences.OnSharedPreferenceChangeListener  onChangePrefs = new SharedPreferences.OnSharedPreferenceChangeListener() 
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			onPreferencesChanged(sharedPreferences);
		}
	};

	/**
	 * переход к настройкам
	 */
	public void showSettings()
	{
		Intent	oIntent	= new Intent(getBaseContext(), PrefsActivity.class);
		startActivity(oIntent);
	}

	/**
	 * проверка наличия применения интента из Action
	 */
	public boolean isIntentAvailable(String action)
	{
		final PackageManager packageManager = getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity handles the action with the default category, for
		// example any camera app for ACTION_IMAGE_CAPTURE.
		return list.size() > 0;
	}
	
	protected void onNotConnectedEvent()
	{
		Dialogs.showLongToast(this, R.string.dialog_not_connected_verb);
	}
	
	//==============================SERVICE EVENT PROCESSING METHODS================================//
	
	/**
	 * событие обновлени статуса
	 * @param oIntent
	 */
	protected void onUpdateStatus(Intent oIntent)
	{
		Log.d("EVENT: on update status ");
		// Here a missing extra means not connected, unlike the intent paths, which default to
		// connecting.
		ma_nConnected 		= oIntent.getIntExtra("nConnected", MainService.CONNECTION_NOT_CONNECTED);
		ma_bModerator		= oIntent.getBooleanExtra("bModerator", false);
		ma_bAdmin 			= oIntent.getBooleanExtra("bAdmin", false);
		// Wi-Fi only when the connection type is exactly "wifi"; the image mode is then
		// recomputed, because the auto mode depends on it.
		ma_bWifi 	= ((oIntent.getStringExtra("sConnType")).equals("wifi"));
		if (ma_nConnected==MainService.CONNECTION_CONNECTED)	Log.d("CONNECTION_CONNECTED");
		if (ma_nConnected==MainService.CONNECTION_CONNECTING)	Log.d("CONNECTION_CONNECTING");
		if (ma_nConnected==MainService.CONNECTION_NOT_CONNECTED)	Log.d("CONNECTION_NOT_CONNECTED");
		
		setImagesVisibility();
	}
    
    private Timer oBlinkTimer;
    
	/**
	 * Starts one timer only, ticking every 500 ms after a 500 ms delay; further calls while it
	 * runs do nothing.
	 */
	private void enableBlinking()
	{
		if (oBlinkTimer == null)
		{
			oBlinkTimer = new Timer();
			oBlinkTimer.schedule(new BlinkTimerTask(), 500, 500);
		}
	}

	private void disableBlinking()
	{
        if (oBlinkTimer != null)
        {
                oBlinkTimer.cancel();
                oBlinkTimer = null;
                
                // Leaves the logo enabled, whatever phase the blinking stopped in.
                ma_ivLogo.setEnabled(true);
        }
	}
	
	class BlinkTimerTask extends TimerTask
	{
		@Override
		public void run() 
		{
			// The timer runs on its own thread, so the view change is posted to the UI thread.
			ma_ivLogo.post(setLogo);
		}
	}
	
	/**
	 * Alternates the logo between enabled and disabled on each tick; the phase lives in this
	 * single Runnable, so it carries over between timer runs.
	 */
	private Runnable setLogo = new Runnable()
	{
		private boolean bSolidLogo = true;
		
		@Override
		public void run()
		{
			if (bSolidLogo)
			{
				ma_ivLogo.setEnabled(true);
				bSolidLogo = false;
			}
			else
			{
				ma_ivLogo.setEnabled(false);
				bSolidLogo = true;
			}			
		}
	};
	
	
	protected void onPacketReceived(String sAction, JSONObject oPacket)
	{
	}
	
	/**
	 * update offer, unless its version was declined: yes opens the market page, no declines it
	 */
	private void showUpdate(JSONObject oPacket)
	{
		// A missing "ver" reads as 0. The dialog is skipped only when the version equals the one
		// declined before; "no" stores this version so the same offer is not shown again.
		final long nVer = oPacket.optLong("ver");
		if (nVer == ma_oSimpledata.getDeclinedUpVersion())
			return;
		Dialogs.showUpdateDialog(this, oPacket.optLong("mega"), oPacket.optLong("features"), oPacket.optLong("bugs"),
			new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))); }},
			new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { ma_oSimpledata.setDeclinedUpVersion(nVer); }});
	}
	
	protected void onFileReceived(String sAction, com.ixmeno.wb.entity.files.File oFile)
	{
	}
	
	
	protected void onPreferencesChanged(SharedPreferences oPrefs)
	{
		boolean bRotateEnabled = oPrefs.getBoolean("cbRotateEnabled", true);
		// Without a stored value the mode defaults to "3", always on.
		String sImagesPref = oPrefs.getString("cbImagesSize", "3");
		
		if (bRotateEnabled == true)		
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
		else 
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		
		
		// "1" is auto, "2" off, "3" on; any other string keeps the previous mode.
		if (sImagesPref.equals("1"))
			ma_oImageSize = EImagesSize.EIS_AUTO;
		if (sImagesPref.equals("2"))
			ma_oImageSize = EImagesSize.EIS_OFF;
		if (sImagesPref.equals("3"))
			ma_oImageSize = EImagesSize.EIS_ON;

		setImagesVisibility();
	}
	
	private void setImagesVisibility()
	{
		switch (ma_oImageSize)
		{
			case EIS_AUTO:
			{
				// Auto mode follows the last status broadcast; for example sConnType "wifi" turns
				// images on, anything else turns them off.
				if (ma_bWifi)//show images if connected to WiFi
					ma_bImagesOn = true;
				else
					ma_bImagesOn = false;
				break;
			}
			case EIS_ON:
			{
				ma_bImagesOn = true;
				break;
			}
			case EIS_OFF:
			{
				ma_bImagesOn = false;
				break;
			}
		}		
	}
	
	
	//============================== BROADCAST RECEIVING =================================//
	
	private void startBroadcastReceiver() 
    {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixmeno.wb.intents.SERVICE_STATUS");
		intentFilter.addAction("com.ixmeno.wb.intents.PACKET_TO_APP");
		intentFilter.addAction("com.ixmeno.wb.intents.PACKET_WITH_FILE_TO_APP");
		intentFilter.addAction("com.ixmeno.wb.intents.UPLOADING_PROGRESS");
		
		oReceiver = new IntentsReceiver();
		// Only senders holding MainService.PERMISSION_INTERNAL can deliver to this receiver.
		registerReceiver(oReceiver, intentFilter, MainService.PERMISSION_INTERNAL, null);
    }

    private void stopBroadcastReceiver() 
    {
    	if (oReceiver != null)
	    {
	    	unregisterReceiver(oReceiver);
	    	oReceiver = null;
	    }    		
    }
    
	/**
	 * событие пришедшего пакета
	 * @param oIntent
	 */
	private void receivePacketToApp(Intent oIntent)
	{
		try 
		{
			String sPacket = oIntent.getStringExtra("sPacket");
			if(sPacket != null)
			{
				JSONObject oPacket = new JSONObject(sPacket);
				// The "a" field selects the handler: fresh-topics count, update offer, or the
				// subclass hook for anything else.
				String sAction = oPacket.getString("a");
				if (sAction.equals("brd subs fresh topics")) {
					try
					{
						// A packet without a valid "count" keeps the old value, but the listeners
						// are still notified.
						ma_nNewWb.set(oPacket.getInt("count"));
					}
					catch (Exception e) {}
					onNewWbContent( ma_nNewWb.get() );
				}
				else if (sAction.equals("update"))
					showUpdate(oPacket);
				else
					onPacketReceived(sAction, oPacket);
			}
		} 
		catch (JSONException e) 
		{
			// Malformed JSON, or a missing "a", is only logged.
			Log.e("Exception:"+ e.getMessage());
		}		
	}
	
	/**
	 * событие пришедшего пакета с файлом
	 * @param oIntent
	 */
	private void receivePacketWithFileToApp(Intent oIntent)
	{
		try 
		{
			String sPacket = oIntent.getStringExtra("sPacket");
			if(sPacket != null)
			{
				JSONObject oPacket = new JSONObject(sPacket);
				String sAction = oPacket.getString("a");
				
				// Only "file data" packets are handled. The file description comes from the "file"
				// object and the raw bytes from the separate "vFile" extra.
				if (sAction.equals("file data"))
				{
					com.ixmeno.wb.entity.files.File oFile = com.ixmeno.wb.entity.files.File.constructFile(oPacket.getJSONObject("file"));
					byte[] vFile = oIntent.getByteArrayExtra("vFile");
					oFile.setData(vFile);
					if (oFile.getType() == com.ixmeno.wb.entity.files.File.EFileType.FT_IMAGE)
					{
						// An image arrives as a collection of one, so image handlers always take a
						// collection.
						Image oImage = (Image)oFile;
						ImageCollection oImages = new ImageCollection(oImage);
						onImagesReceived(oImages);
					}
					else 
						onFileReceived(sAction, oFile);
				}
			}
		} 
		catch (JSONException e) 
		{
			Log.e("Exception:"+ e.getMessage());
		}		
	}

	public void onImagesReceived(ImageCollection oImages) {};
	
	private void receiveUploadingProgress(Intent oIntent)
	{
		// A missing progress value is reported as 50.
		onFileUploadProgress(oIntent.getStringExtra("sKey"), oIntent.getIntExtra("nProgress", 50), oIntent.getBooleanExtra("bEof", false));
	}
	
	//============================== LIST PROCESSING =================================//
	
	//обработчики событий
	protected void onListItemClick(ItemTag oItemTag) {};
	protected void onListItemLongClick(ItemTag oItemTag) {};
	
	
	/**
	 * Both getters hand list items fixed listeners that forward to the overridable onListItemClick
	 * and onListItemLongClick hooks.
	 */
	public Item.OnClickListener getListViewItemClickListener()
	{
		return onListViewItemClick;
	}
	
	public Item.OnLongClickListener getListViewItemLongClickListener()
	{
		return onListViewItemLongClick;
	}
	
	//---слушатель короткого нажатия
	private Item.OnClickListener onListViewItemClick =  new Item.OnClickListener() 
	{
		@Override
		public void onClick(ItemTag oItemTag)
		{
			onListItemClick(oItemTag);
		}
	};

	//---слушатель длительного нажатия
	private Item.OnLongClickListener  onListViewItemLongClick =  new Item.OnLongClickListener() 
	{
		@Override
		public void onLongClick(ItemTag oItemTag)
		{
			 onListItemLongClick(oItemTag);
		}
	};
	

	//реализация слушателя скроллинга списка
	protected AbsListView.OnScrollListener 	onListScroll =  new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// An empty list gives no bottom item to check.
			if (totalItemCount <= 0)
				return;
			
			// The bottom is reached when first visible plus visible count equals the adapter
			// count; for example 10 + 5 = 15 with 15 items checks item 14.
			int nBottomItem = firstVisibleItem +visibleItemCount;
			try
			{
				int nPosition = view.getCount();
				if (nBottomItem == nPosition)
				{
					Item oItem = (Item)view.getItemAtPosition(view.getCount() - 1);
					if (oItem.getType() == Item.EItemType.IT_LOAD_MORE)
					{
						ItemLoadMore oMore = (ItemLoadMore)oItem;
						// A load-more row already waiting is skipped, so repeated scroll events do
						// not ask for the same page again.
						if (!oMore.isWaiting())//нажимаем, только если за ним не ждем еще элементы
							onLoadMore(oMore);
					}
				}
			}
			catch (Exception e)
			{
				// A last row that is not an Item, or any other failure, is only logged.
				Log.e(e.getMessage());
			}
		}
	};
	
	protected void onLoadMore(ItemLoadMore oItem) {};
    
    //============================== OTHER =================================//

    
	public void refreshNewContentWb()
	{
		// Runs on a new thread with the application context, so the request does not block the UI
		// thread or hold the activity.
		new Thread(new NewContentWbTask(getApplicationContext())).start();
	}

	class NewContentWbTask implements Runnable
	{
		private Context oContext;
		
		public NewContentWbTask(Context oContext)
		{
			this.oContext = oContext;
		}
		
		@Override
		public void run()
		{
			try
			{
				// Sends the fresh-topics request only when the last known state is connected;
				// otherwise it does nothing.
				if (ma_nConnected == MainService.CONNECTION_CONNECTED){
					Packets.sendBrdSubsGetFreshTopics(oContext);
				}
			}
			catch (Exception e)
			{
				Log.e(e.getMessage());
			}			
		}
		
	}

	public void decrementContentWb()
	{
		// Clamps at zero: 0 decremented gives -1, which is reset to 0.
		if (ma_nNewWb.decrementAndGet() < 0)
			ma_nNewWb.set(0);
	}
	
	protected void onNewWbContent(int nNewWb) {};
	
	
	//============================== GETTERS AND SETTERS =================================//

	public int getConnected()
	{
		// Last state from a status broadcast, intent extra or returned result, whichever came
		// last.
		return ma_nConnected;
	}
}
