/*
 * Runs the board screen, which has a topic feed, a topic editor, the user's own topics and a
 * search view, each built by inflating a layout into one body frame. The current mode is kept in
 * eState, and every body builder sets it to NOSTATE while it rebuilds. Each mode sends a request
 * through Packets, and the list adapter is filled when the matching packet reaches
 * onPacketReceived. Connection updates in onUpdateStatus replay a load that was put off (bLoadRead
 * and eLoad) and undo an interrupted send (bWritingServer). onGetState and onSetState save and
 * rebuild the mode, list, text and picked image through a Bundle.
 */
package com.ixmeno.wb.wb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixmeno.wb.GrandActivity5Adv;
import com.ixmeno.wb.R;
import com.ixmeno.wb.SimpleListAdapter;
import com.ixmeno.wb.entity.files.Image;
import com.ixmeno.wb.entity.files.ImageCollection;
import com.ixmeno.wb.entity.items.Item;
import com.ixmeno.wb.entity.items.ItemLoadMore;
import com.ixmeno.wb.entity.items.ItemTag;
import com.ixmeno.wb.entity.items.ItemWarning;
import com.ixmeno.wb.service.MainService;
import com.ixmeno.wb.utils.Dialogs;
import com.ixmeno.wb.utils.Imaginerium;
import com.ixmeno.wb.utils.Log;
import com.ixmeno.wb.utils.Packets;
import com.ixmeno.wb.utils.RES;
import com.ixmeno.wb.utils.States;
import com.ixmeno.wb.utils.Warnings;
import com.tapjoy.TapjoyConnect;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for reading, writing, profile and search, built on the shared base activity, which
 * supplies connection status, search control, admin flag and counters.
 */
public class WBActivity extends GrandActivity5Adv {

	/**
	 * Application id passed to TapjoyConnect.requestTapjoyConnect in onCreate.
	 */
	private static final String sAPP_ID = "YOUR_TAPJOY_APP_ID";

	/**
	 * Secret key passed with sAPP_ID to requestTapjoyConnect.
	 */
	private static final String sTAPJOY_APP_SECRET_KEY = "YOUR_TAPJOY_SECRET_KEY";
	/**
	 * READ, WRITE, PROFILE and SEARCH are the visible modes. NOSTATE marks a body that is empty or
	 * being rebuilt, and WAIT marks a list that holds only a waiting load-more row. The ordinal is
	 * what goes into the saved bundle, so reordering the constants changes which mode is restored.
	 */
	public static enum EMainState {READ, WRITE, PROFILE, SEARCH, NOSTATE, WAIT}


	/**
	 * Page size used for the first request and for each load-more in read and profile modes.
	 */
	private static final long READ_TOPICS_COUNT = 20;
	
    private FrameLayout 	oBodyFrame 			= null;
    private ListView    	oList;
	private SimpleListAdapter oListAdapter;
	private LinearLayout llWbControlButtons;
    private Button 			butRead
                    ,butWrite
                    ,butProfile;
	private ImageButton 	butSearchSwitch;
	private RelativeLayout 	oLayoutLogo
							,oLayoutSearch;
	private TextView 		tvNewTopics;

	/**
	 * Set by the init*Body methods; onPacketReceived and onLoadMore branch on it.
	 */
	private EMainState 		eState = EMainState.NOSTATE;
	/**
	 * bLoadRead marks a load put off until the connection is up. bRedraw asks onResume to redraw
	 * after a topic's unread count was cleared. bWritingServer marks a topic send that has not yet
	 * been answered.
	 */
	private boolean 		bLoadRead = false
							,bRedraw = false
							,bWritingServer = false;
	/**
	 * READ or PROFILE, written by onReadClicked and onProfileClicked.
	 */
	private EMainState		eLoad = EMainState.READ;	// the mode whose load waits for the connection
	/**
	 * sSearch is the query that incoming search results must match. sMyLocal is the language
	 * filter; "all" sends a null locale to the server.
	 */
	private String 			sSearch = ""
							,sMyLocal;
	/**
	 * The next search page expected or requested; it starts at -1 and is reset to 0 for each new
	 * query.
	 */
	private long 	nSearchPage = -1;

	private EditText etWriteTitle,etWriteText;
	private Button butWriteSendTopic;
	private ImageButton butWriteAddImage;

	/**
	 * Full-size picked picture. When it is non-null, the send goes out with a file attached. The
	 * read, profile and search builders recycle it.
	 */
	private Bitmap bmp;
    /**
     * Capture time and path of the picked picture, saved so onSetState can load the picture again.
     */
    private long nImageCaptureTime;
    private String sBitmapPath;
    private ProgressBar pbProgress;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.wb_activity);
        super.onCreate(savedInstanceState);
        llWbControlButtons  = (LinearLayout)findViewById(R.id.llWbControlButtons);
        oBodyFrame          = (FrameLayout)  findViewById(R.id.flBody);
		butSearchSwitch = (ImageButton) findViewById(R.id.btnSearchSwitch);
		butSearchSwitch.setOnClickListener(onSearchSwitchClick);
		oLayoutLogo = (RelativeLayout) findViewById(R.id.layout_logo);
		oLayoutSearch = (RelativeLayout) findViewById(R.id.layout_search);
		// The search bar starts hidden behind the logo until the search switch is tapped.
		searchEnable(false);

        // The feed filter starts as the device language, for example "en".
        sMyLocal = Locale.getDefault().getLanguage();

        
        // If the stored disclaimer version is older than MainService.DISCLAIMER_VERSION, the
        // disclaimer screen opens and this one closes. Otherwise read mode starts, Tapjoy connects
        // and the full-screen ad is turned on.
        if (ma_oSimpledata.getDisclaimer() < MainService.DISCLAIMER_VERSION)
        {
        	Intent oIntent = new Intent(RES.INTENT_START_ACTIVITY_DISCLAIMER);
        	startActivity(oIntent);
        	finish();
        }
        else
        {
        	setWBState(EMainState.READ);
        	
        	TapjoyConnect.requestTapjoyConnect(this, sAPP_ID, sTAPJOY_APP_SECRET_KEY);
        	bShowFullScreenAd = true;
        }
	}


	@Override
	protected void onDestroy() {
		// Resets the stored notification count to 0 when the screen is destroyed.
		PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putInt("cnNotifyLastCount", 0).commit();
		super.onDestroy();
	}




	
	@Override
	protected void onGetState(Bundle oBundle) {
		super.onGetState(oBundle);
		
		// Stored by ordinal and decoded at restore with EMainState.values().
		oBundle.putInt("eState", eState.ordinal());
		oBundle.putString("sSearch", sSearch);
		oBundle.putLong("nSearchPage", nSearchPage);
		oBundle.putString("sMyLocal", sMyLocal);
		oBundle.putBoolean("bWritingServer", bWritingServer);

	    // Left out when no picture was picked, so restore reads null and keeps the picture slot
	    // empty.
	    if (sBitmapPath != null) oBundle.putString("sBitmapPath", sBitmapPath);
        oBundle.putLong("nImageCaptureTime", nImageCaptureTime);
		
        // List modes save the adapter contents, and write mode saves the typed title and text.
        // WAIT and NOSTATE save only the fields above.
        switch (eState)
        {
        case READ:
        	if (oListAdapter != null) oBundle.putBundle("oListAdapter", oListAdapter.getState());
        	break;
        case WRITE:
        	oBundle.putString("etWriteTitle", etWriteTitle.getText().toString());
        	oBundle.putString("etWriteText",  etWriteText. getText().toString());
        	break;
        case PROFILE:
        	if (oListAdapter != null) oBundle.putBundle("oListAdapter", oListAdapter.getState());
        	break;
        case SEARCH:
        	if (oListAdapter != null) oBundle.putBundle("oListAdapter", oListAdapter.getState());
        	break;
        default:
        	break;
        }        

        // Records the scroll position of oList, which onSetState applies after the body is
        // rebuilt.
        States.getListPosition(oList, oBundle);
        
		
	}
	
	
	@Override
	protected void onSetState(Bundle oBundle) {
		super.onSetState(oBundle);
		
		
		nSearchPage = oBundle.getLong("nSearchPage");
		sSearch = oBundle.getString("sSearch");
		eState =  EMainState.values()[oBundle.getInt("eState")];
		sMyLocal = oBundle.getString("sMyLocal");
		bWritingServer = oBundle.getBoolean("bWritingServer");
		sBitmapPath = oBundle.getString("sBitmapPath");
        nImageCaptureTime = oBundle.getLong("nImageCaptureTime");
		// Clearing this keeps a later connect from calling setWBState and replacing the restored
		// list.
		bLoadRead = false;	// the load onCreate deferred is replaced by the restored state

		// Each mode rebuilds its body from the bundle. WAIT and NOSTATE fall to the default branch
		// and come back as an empty body with no button selected, and a list mode with no saved
		// adapter leaves the body as it is.
		switch (eState) {
		case READ: {
        		if (oBundle.containsKey("oListAdapter"))
        		{
        			indicateRead();
        			oListAdapter = new SimpleListAdapter(this, oBundle.getBundle("oListAdapter"));
        			initReadBody(oListAdapter);
        			// Asks again for the images the restored read items list as requested.
        			Imaginerium.requestImages(this, oListAdapter.getRequestedImages());
        			oListAdapter.notifyDataSetChanged();
        		}
        	}
        	break;
        case WRITE:
        	initWriteBody();
        	etWriteTitle.setText(oBundle.getString("etWriteTitle"));
        	etWriteText. setText(oBundle.getString("etWriteText"));
        	// eState is WRITE after initWriteBody, so onContentPicked reloads bmp and the
        	// thumbnail from the saved path.
        	if (sBitmapPath != null) onContentPicked(sBitmapPath, nImageCaptureTime); //здесь устанавливается и битмап;
        	break;
        case PROFILE:
        	if (oBundle.containsKey("oListAdapter"))
        	{
        		indicateProfile();
        		oListAdapter = new SimpleListAdapter(this, oBundle.getBundle("oListAdapter"));
        		initProfileBody(oListAdapter);
        		oListAdapter.notifyDataSetChanged();
        	}
            break;
        case SEARCH:
        	if (oBundle.containsKey("oListAdapter"))
        	{
        		indicateNothing();
        		// Search has no header button, so none is shown as selected.
        		oListAdapter = new SimpleListAdapter(this, oBundle.getBundle("oListAdapter"));
        		initSearchBody(oListAdapter);
        		oListAdapter.notifyDataSetChanged();
        	}
        	break;
        default:
    		initNoState();
    		indicateNothing();
        }
        
        // Has to come after the body builder, which assigns the new oList.
        States.setListPosition(oList, oBundle);
	}

	@Override
	protected void onResume() {
		// bRedraw is set by openTopic after it zeroes a topic's unread count, so the list shows
		// the change on return.
		if (bRedraw && (oListAdapter != null)) oListAdapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * создание контякстного меню
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Two filter choices: all languages, or the device language shown by its display name.
		menu.add(Menu.NONE, R.id.cm_all_lang, 0, getResources().getString(R.string.all_lang));
		menu.add(Menu.NONE, R.id.cm_my_lang,  0, Locale.getDefault().getDisplayLanguage());
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	
	/** событие выбора пункта контекстного меню */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	String sLocal;
        // Any other item id goes to the base class without touching the filter.
        if (item.getItemId() == R.id.cm_all_lang) sLocal = "all";
        else
    	if (item.getItemId() == R.id.cm_my_lang ) sLocal = Locale.getDefault().getLanguage();
        else return super.onContextItemSelected(item);
        
        // Only a real change reloads: the feed is rebuilt from its first page under the new
        // filter.
        if (!sMyLocal.equals(sLocal))
        {
	        sMyLocal = sLocal;
	        oListAdapter.notifyDataSetChanged();
	        setWBState(EMainState.READ, true);
        }
        return super.onContextItemSelected(item);
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The single refresh entry, handled in onOptionsItemSelected.
		menu.add(0, R.id.om_refresh, 0, R.string.menu_refresh).setIcon(android.R.drawable.ic_menu_rotate);
		return true;
	}
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;
    	
        switch (item.getItemId())
        {
        case R.id.om_refresh:
            refresh();
            bHandled = true;
            break;
        default:
        	bHandled = super.onOptionsItemSelected(item);        	
        	break;
        }
        return bHandled;
    }
    
    

	/**
	 * Shows the count on the profile button badge, for example "3", and hides the badge for 0 or
	 * below. tvNewTopics stays null until setProfileButton inflates it.
	 */
	private void setNewTopics(int nNewWb)
	{
		if (tvNewTopics != null)
		{
			if (nNewWb > 0)
			{
				tvNewTopics.setText(String.valueOf(nNewWb));
				tvNewTopics.setVisibility(View.VISIBLE);
			}
			else	
			{
				tvNewTopics.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onNewWbContent(int nNewWb) 
	{
		// The base class reports the count of new board content here, and the badge follows it.
		setNewTopics(nNewWb);
	}

	


	@Override
	protected void onCallAction(String sAction, String sActionData, String sActionData2)
	{
		// "search" with text hands the query to the search control, and without text it returns to
		// read mode. The topic and comment actions open the topic screen, passing the topic id
		// and, for comments, a second value. The base handler runs for every action.
		if (sAction.equals("search"))
		{
			if (sActionData != null)
			{
				ma_oSearch.search(sActionData);
			}
			else
			{
				setWBState(EMainState.READ);
			}
		}
		else
			if (sAction.equals("read"))
			{
				setWBState(EMainState.READ);
			}
			else
				if (sAction.equals("write"))
				{
					setWBState(EMainState.WRITE);
				}
				else
					if (sAction.equals("profile"))
					{
						setWBState(EMainState.PROFILE);
					}
					else
						if (sAction.equals("show wb topic"))
						{
							startGrandActivity(RES.INTENT_START_ACTIVITY_WB_TOPIC, "view topic", sActionData, null);
						}
						else
							if (sAction.equals("show wb comment"))
							{
								startGrandActivity(RES.INTENT_START_ACTIVITY_WB_TOPIC, "view comment", sActionData, sActionData2);
							}

		super.onCallAction(sAction, sActionData, sActionData2);
	}

	/**
	 * initialize no mode
	 */
	private void initNoState()
	{
		// The try block absorbs the exception thrown when bmp is already null, so this works
		// whether or not a picture was picked.
		eState = EMainState.NOSTATE;
		oBodyFrame.removeAllViews();
		try{bmp.recycle();}catch(Exception e){Log.e(e.getMessage());} bmp = null;
	}

	
	/**
	 * initialize wait status
	 */
	private void initWaitBody()
	{
		// Builds a fresh read list holding one waiting load-more row, then marks WAIT. Packet
		// handlers treat WAIT as a list to replace, not one to add to.
		eState = EMainState.NOSTATE;
		initReadBody();
		oListAdapter.addItem (new ItemLoadMore().setWait(true));
		eState = EMainState.WAIT;
	}


	/**
	 * Shows a fresh list holding only the not-connected warning, whatever mode was showing.
	 */
	private void setNotConnected()
	{
		initReadBody();
		Warnings.showNotConnected(oListAdapter, this);
		oListAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * initialize read mode
	 */
	private void initReadBody()
	{
		// Replaces the previous adapter, so earlier rows and scroll state are dropped.
		oListAdapter = new SimpleListAdapter(this);
		initReadBody(oListAdapter);

		try{bmp.recycle();}catch(Exception e){Log.e(e.getMessage());} bmp = null;
	}

	/**
	 * initialize read mode
	 */
	private void initReadBody(SimpleListAdapter oAdapter)
	{
		// Stays NOSTATE until the list is wired up, then changes to READ at the end.
		eState = EMainState.NOSTATE;
		oBodyFrame.removeAllViews();
        LayoutInflater infalInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        infalInflater.inflate(R.layout.wb_read, oBodyFrame, true);
        
        // Looked up after inflation; the same id is used by the profile layout.
        oList = (ListView)findViewById(R.id.lvRead);
        oList.setAdapter(oAdapter);
		oList.setCacheColorHint(getResources().getColor(R.color.transparent));
		oList.setDividerHeight(0);
		oList.setOnScrollListener(onListScroll);
		
		
		eState = EMainState.READ;
	}

	/**
	 * initialize write mode
	 */
	private void initWriteBody()
	{
		// The editor views are created anew each time, so typed text is lost unless onGetState
		// saved it.
		eState = EMainState.NOSTATE;
		
		oBodyFrame.removeAllViews();
        LayoutInflater infalInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        infalInflater.inflate(R.layout.wb_write, oBodyFrame, true);

        butWriteSendTopic = 	(Button)     	findViewById(R.id.butSend);
        butWriteSendTopic.setOnClickListener(onSendTopicClick);
        etWriteTitle = 	   		 (EditText)		findViewById(R.id.etTitle);
        etWriteText = 	   		 (EditText)		findViewById(R.id.etText);
        butWriteAddImage = 	 (ImageButton)  findViewById(R.id.butAddPic);
        pbProgress = 		     (ProgressBar)	findViewById(R.id.pbProgress);

        butWriteAddImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				getPictureWithSelector(v);
			}
		});

		// Admin users get a red send button.
		if (ma_bAdmin) butWriteSendTopic.setBackgroundResource(R.drawable.button_red);
		
		eState = EMainState.WRITE;
	}


	/**
	 * initialize profile mode
	 */
	private void initProfileBody()
	{
		// Same as initReadBody but with the profile layout and PROFILE mode.
		oListAdapter = new SimpleListAdapter(this);
		initProfileBody(oListAdapter);
		
		try{bmp.recycle();}catch(Exception e){Log.e(e.getMessage());} bmp = null;
	}


	/**
	 * initialize profile mode
	 */
	private void initProfileBody(SimpleListAdapter oAdapter)
	{
		eState = EMainState.NOSTATE;
		oBodyFrame.removeAllViews();
        LayoutInflater infalInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        infalInflater.inflate(R.layout.wb_profile, oBodyFrame, true);
        
        oList = (ListView)findViewById(R.id.lvRead);
        oList.setAdapter(oAdapter);
        
		oList.setCacheColorHint(getResources().getColor(R.color.transparent));
		oList.setDividerHeight(0);
		oList.setOnScrollListener(onListScroll);

		eState = EMainState.PROFILE;
	}
	
	

	/**
	 * initialize search mode
	 */
	private void initSearchBody()
	{
		oListAdapter = new SimpleListAdapter(this);
		initSearchBody(oListAdapter);

		try{bmp.recycle();}catch(Exception e){Log.e(e.getMessage());} bmp = null;
	}

	/**
	 * initialize search mode
	 */
	private void initSearchBody(SimpleListAdapter oAdapter)
	{
		// Search reuses the read layout and only marks the mode SEARCH.
		eState = EMainState.NOSTATE;
		oBodyFrame.removeAllViews();
        LayoutInflater infalInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        infalInflater.inflate(R.layout.wb_read, oBodyFrame, true);
        
        oList = (ListView)findViewById(R.id.lvRead);
        oList.setAdapter(oAdapter);
		oList.setCacheColorHint(getResources().getColor(R.color.transparent));
		oList.setDividerHeight(0);
		oList.setOnScrollListener(onListScroll);
		
		eState = EMainState.SEARCH;
	}
	
	
	/**
	 * refresh wb
	 */
	private void refresh()
	{
		// Reloads the feed from timestamp 0 under the current filter.
		setWBState(EMainState.READ, true);
	}
	
	
	/**
	 * Label for the feed header. When the filter is the device language, the display name is cut
	 * to three characters, so "English" becomes "Eng". Otherwise the "all" string is used.
	 */
	private String getLocalText()
	{
		String s;
        if (sMyLocal.equals(Locale.getDefault().getLanguage()))
		{
			s = Locale.getDefault().getDisplayLanguage();
			if (s.length() > 3) s = s.substring(0, 3);
		}
        else
        	if (sMyLocal.equals("all"))            s = getResources().getString(R.string.all);
        	else                                   s = getResources().getString(R.string.all);

        return s;
	}

	/**
	 * Swaps the logo for the search bar, and puts focus in the search edit field when showing it.
	 */
	void searchEnable(boolean bEnable)
	{
		if (bEnable)
		{
			oLayoutLogo.setVisibility(View.GONE);
			oLayoutSearch.setVisibility(View.VISIBLE);
			ma_oSearch.setFocusOnEdit();
		}
		else
		{
			oLayoutLogo.setVisibility(View.VISIBLE);
			oLayoutSearch.setVisibility(View.GONE);
		}
	}

	View.OnClickListener onSearchSwitchClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			searchEnable(true);
		}
	};


	
	/**
	 * Used only in write mode. The picture is read with its detected rotation and scaled to a
	 * 64x64 thumbnail for the add-picture button. The path and capture time are kept only when a
	 * thumbnail was made; otherwise the button shows the default icon.
	 */
	@Override
	protected void onContentPicked(String sPath, long nCaptureTime) 
	{
		Log.d("Content Picked:"+sPath);
		if (eState == EMainState.WRITE)
		{
			int rotation = Imaginerium.getImageRotation(getApplicationContext(), sPath, nCaptureTime);
			bmp = Imaginerium.readImageFromFile(sPath, rotation);
		
			Bitmap bmp2 = Imaginerium.scaleDownImage(bmp, 64, 64, 0);
			if (bmp2 != null) 
			{
				butWriteAddImage.setImageBitmap(bmp2);
				nImageCaptureTime = nCaptureTime;
				sBitmapPath = sPath;
			}
			else
			{
				butWriteAddImage.setImageResource(R.drawable.icon_addimage);
			}
		}
		
	}
	
	
	@Override
	protected void onUpdateStatus(Intent oIntent) 
	{
		super.onUpdateStatus(oIntent);
		// A topic being sent was cut off by a lost connection, so the send and picture buttons come
		// back and the progress bar is hidden.
		if (getConnected() == MainService.CONNECTION_NOT_CONNECTED && bWritingServer && eState == EMainState.WRITE)
		{
			try{
              bWritingServer = false;
			  butWriteSendTopic.setVisibility(View.VISIBLE);
			  butWriteSendTopic.setEnabled(true);
			  butWriteAddImage.setVisibility(View.VISIBLE);
			  pbProgress.setVisibility(View.GONE);
			  onNotConnectedEvent();
              }
              catch(Exception e)
              {
            	  Log.e(e.getMessage());
			  }
		}
		
		// bLoadRead marks a load that was deferred because there was no connection yet. Once
		// connected, it is replayed in the mode that deferred it (eLoad).
		if ((getConnected() == MainService.CONNECTION_CONNECTED) && bLoadRead)
		{
			bLoadRead = false;
			setWBState(eLoad);
		}
		// Each connected update also refreshes the new-content count shown on the profile badge.
		if (getConnected() == MainService.CONNECTION_CONNECTED)
		{
			refreshNewContentWb();
		}
        // A waiting list whose connection dropped becomes the not-connected warning.
        if (getConnected() == MainService.CONNECTION_NOT_CONNECTED &&
        	(eState == EMainState.WAIT))
        {
           setNotConnected();
        }
	}

	/**
	 * either clicked button "read" or switcher to the mode is "read" 
	 */
	private void onReadClicked()
	{
        // A "all" filter goes out as a null locale. With no connection, the warning shows and the
        // load is put off. While connecting, the waiting row shows and the load is put off. When
        // connected, the first 20 topics are requested from timestamp 0.
        String sLocale = null;
        if (!sMyLocal.equals("all"))sLocale = sMyLocal;
        
		Log.d("ON READ CLICKED");
		eLoad = EMainState.READ;
        if     (getConnected() == MainService.CONNECTION_NOT_CONNECTED) {setNotConnected(); bLoadRead = true;}
        else    
        if     (getConnected() == MainService.CONNECTION_CONNECTING) {initWaitBody(); bLoadRead = true;}
        else                         {initWaitBody(); Packets.sendBrdGetTopics(getApplicationContext(), 0, READ_TOPICS_COUNT, null, sLocale);}
	}
	
	
	/**
	 * either clicked button "write" or switcher to the mode is "write"
	 */
	private void onWriteClicked()
	{
        initWriteBody();
	}

	
	/**
	 * either clicked button "profile" or switcher to the mode is "profile"
	 */
	private void onProfileClicked()
	{
		// Unlike read mode, a missing connection here does not set bLoadRead, so reconnecting does
		// not reload the profile. The connecting case does put the load off.
		eLoad = EMainState.PROFILE;
        if     (getConnected() == MainService.CONNECTION_NOT_CONNECTED) {setNotConnected();}
        else
        if     (getConnected() == MainService.CONNECTION_CONNECTING) {initWaitBody(); bLoadRead = true;}
        else                         {initWaitBody(); Packets.sendBrdGetMyTopics(getApplicationContext(), 0, READ_TOPICS_COUNT);}
        
	}


	/**
	 * outside the "write" mode shows the "not connected" warning, in the "write" mode defers to the base handler
	 */
	@Override
	protected void onNotConnectedEvent()
	{
		if (eState != EMainState.WRITE) setNotConnected();
		else super.onNotConnectedEvent();
	}



	/**
	 * search listener 
	 */
	@Override
	protected void onSearchClick(String sText)
	{
		// setWBState(SEARCH) only clears the header selection. Empty text shows a warning in a
		// read list, which leaves the mode READ. Otherwise the query and page 0 are stored, then
		// the waiting list is shown and the search bar hidden before page 0 is requested in the
		// device language.
		setWBState(EMainState.SEARCH);
		if (TextUtils.isEmpty(sText))
		{
			initReadBody();
			oListAdapter.addItem(new ItemWarning(getResources().getString(R.string.warning_search_text_not_entered_wb), "search empty", R.drawable.item_icon_info));
			oListAdapter.notifyDataSetChanged();
		}
		else
		{
			initWaitBody();
			String sLocale = Locale.getDefault().getLanguage();
			sSearch = sText;
			nSearchPage = 0;
			Packets.sendBrdSearch(getApplicationContext(), 0, sText, sLocale);
			searchEnable(false);
			EasyTracker.getTracker().sendEvent("user_act", "search", getPackageName(), 0L);
			super.onSearchClick(sText);
		}
	}

	
	/**
	 * Plain mode switch, passing false as the second argument.
	 */
	private void setWBState(EMainState state)
	{
		setWBState(state, false);
	}


	private void setWBState(EMainState state, boolean bHard)
	{
        // Choosing WRITE while already writing does nothing, so the draft is not cleared. Each
        // other choice first updates the header buttons, then builds its body.
        if (!(eState == EMainState.WRITE && state == EMainState.WRITE))
        switch (state)
        {
        case READ:
        	indicateRead();
	        onReadClicked();
        	break;
        case WRITE:
        	indicateWrite();
        	onWriteClicked();
        	break;
        case PROFILE:
        	indicateProfile();
        	onProfileClicked();
        	break;
        case SEARCH:
        	indicateNothing();
        	break;
        default:
        	break;
        }
        
    }

	/**
	 * Removes the old button's wrapper, inflates either the selected or the plain variant, and
	 * inserts it at index 0. Width 0 with weight 1 gives each button an equal share of the row.
	 * The write and profile buttons use indexes 2 and 4, and indicate* adds them in read, write,
	 * profile order.
	 */
	private void setReadButton(boolean bSelected)
	{
		RelativeLayout oBack;
		Button oButton;
		
		if (butRead != null) llWbControlButtons.removeView((View)butRead.getParent());
		
        if (bSelected) oBack = (RelativeLayout)getLayoutInflater().inflate(R.layout.wb_control_button_selected, null);
        else           oBack = (RelativeLayout)getLayoutInflater().inflate(R.layout.wb_control_button, null);
		
        oButton = (Button)     oBack.findViewById(R.id.butWB);
        oButton.setText(getResources().getString(R.string.wb_but_read));
        oBack.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		oButton.setOnClickListener(onHeaderButtonClick);
        
		
		butRead = oButton;
		
		llWbControlButtons.addView(oBack, 0);
	}

	
	private void setWriteButton(boolean bSelected)
	{
		RelativeLayout oBack;
		Button oButton;
		
		if (butWrite!= null) llWbControlButtons.removeView((View)butWrite.getParent());
		
        if (bSelected) oBack = (RelativeLayout)getLayoutInflater().inflate(R.layout.wb_control_button_selected, null);
        else           oBack = (RelativeLayout)getLayoutInflater().inflate(R.layout.wb_control_button, null);
		
        oButton = (Button)     oBack.findViewById(R.id.butWB);
        oButton.setText(getResources().getString(R.string.wb_but_write));
        oBack.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		oButton.setOnClickListener(onHeaderButtonClick);
        
		
		butWrite = oButton;
		
		llWbControlButtons.addView(oBack, 2);
	}	
	
	private void setProfileButton(boolean bSelected)
	{
		RelativeLayout oBack;
		Button oButton;
		
		if (butProfile != null) llWbControlButtons.removeView((View)butProfile.getParent());
		
        if (bSelected) oBack = (RelativeLayout)getLayoutInflater().inflate(R.layout.wb_control_button_selected, null);
        else           oBack = (RelativeLayout)getLayoutInflater().inflate(R.layout.wb_control_button, null);
		
        oButton = (Button)     oBack.findViewById(R.id.butWB);
        oButton.setText(getResources().getString(R.string.wb_but_profile));
        tvNewTopics = (TextView)oBack.findViewById(R.id.tvWBNew);
        // A rebuilt profile button gets its badge back from the shared counter ma_nNewWb.
        setNewTopics(ma_nNewWb.get());
        oBack.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		oButton.setOnClickListener(onHeaderButtonClick);
        
		
		butProfile = oButton;
		llWbControlButtons.addView(oBack, 4);
	}	
	
	
	/**
	 * Each of these marks one button selected, except indicateNothing, which is used for search
	 * and marks none.
	 */
	private void indicateRead	(){setReadButton(true);setWriteButton(false);setProfileButton(false);}
	private void indicateWrite	(){setReadButton(false);setWriteButton(true);setProfileButton(false);}
	private void indicateProfile(){setReadButton(false);setWriteButton(false);setProfileButton(true);}
	private void indicateNothing(){setReadButton(false);setWriteButton(false);setProfileButton(false);}
	
	
	/**
	 * listener to button pressing in this activity 
	 */
	private View.OnClickListener onHeaderButtonClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v == butRead)
			{
				setWBState(EMainState.READ);
			}
			if (v == butWrite)
			{
				setWBState(EMainState.WRITE);
			}
			if (v == butProfile)
			{
				setWBState(EMainState.PROFILE);
			}
		}
	};


	@Override
	protected void onListItemClick(ItemTag oItemTag) 
	{
		// The nLong1 field gives the row position. The "local" header item opens the language
		// context menu by registering the tapped view.
		switch (oItemTag.eType)
		{
		case IT_BRD_TOPIC:
			openTopic((ItemTopic) oItemTag.oItem, (int) oItemTag.nLong1);
			break;
		case IT_BRD_COMMENT:
			openComment((ItemComment) oItemTag.oItem, (int) oItemTag.nLong1);
			break;
		case IT_BRD_PROFILE_HEADER:
			setWBState(EMainState.PROFILE, true);
			break;
		case IT_BRD_READ_HEADER:
			if (oItemTag.sText1.equals("refresh")) refresh();
			if (oItemTag.sText1.equals("local"))
			{
				this.registerForContextMenu(oItemTag.v);
		        oItemTag.v.showContextMenu();
			}
			break;
			default:
				break;
		}

	}

	/**
	 * In profile mode, opening a topic with unread comments lowers the shared new-content count,
	 * zeroes the topic's own count and asks for a redraw on return.
	 */
	public boolean openTopic(ItemTopic oTopic, int nPos)
	{
		if ((eState == EMainState.PROFILE) && (oTopic.nUnreadComments > 0)) 
		{
			decrementContentWb();
			oTopic.nUnreadComments = 0;
			bRedraw = true;
		}
    	startGrandActivity(RES.INTENT_START_ACTIVITY_WB_TOPIC, "view topic", String.valueOf(oTopic.nId), null);
		return false;
	}
	
	/**
	 * Opens the topic screen at one comment, passing its topic id and creation time.
	 */
	public boolean openComment(ItemComment oComment, int nPos)
	{
		startGrandActivity(RES.INTENT_START_ACTIVITY_WB_TOPIC, "view comment", String.valueOf(oComment.nTopicId), String.valueOf(oComment.nCreated));
		return false;
	}




	@Override
	public void onImagesReceived(ImageCollection oImages)
	{
		// Fills in image slots on rows that were waiting for them; a failure is logged and the
		// base class is still called.
		try
		{
			if (oListAdapter != null)
			{
				oListAdapter.injectImages(oImages);
				oListAdapter.notifyDataSetChanged();
			}
				
		}catch (Exception e){Log.e(e.getMessage());}
		super.onImagesReceived(oImages);
	}
	
	
	@Override
    protected void onFileUploadProgress(String sKey, int nProgress, boolean bEof)
	{
		// pbProgress exists only after the write body has been built.
		if (pbProgress != null) pbProgress.setProgress(nProgress);
		super.onFileUploadProgress(sKey, nProgress, bEof);
	}


	
   /**
    * When not connected, onNotConnectedEvent in write mode goes to the base handler, so the draft
    * stays. An empty title after trimming shows a toast. The location is the network provider's
    * last known fix, or 0,0 when there is none.
    */
   private View.OnClickListener onSendTopicClick = new View.OnClickListener() 
   {
		@Override
		public void onClick(View v) 
		{
			if (getConnected() != MainService.CONNECTION_CONNECTED) 
				onNotConnectedEvent();
			else
				if (!etWriteTitle.getText().equals(""))
				{
					double flongt = 0, flatt = 0;
					String sTitle, sText;
					sTitle = etWriteTitle.getText().toString().trim();
					sText = etWriteText.getText().toString().trim();
					if (sTitle.trim().equals(""))
						Dialogs.showShortToast(v.getContext(), R.string.wb_dialog_empty_question);
					else
						{
						
						String sLocale = Locale.getDefault().getLanguage();
						LocationManager oLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
						Location oLocation;
						oLocation = oLocationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
						if (oLocation != null)
						{
							flongt = oLocation.getLongitude();
							flatt = oLocation.getLatitude();
						}


						// Without an image, the progress bar is set to a fixed 50. Either way
						// bWritingServer is set, so onUpdateStatus can recover from a lost
						// connection.
						if (bmp == null)
						{
							EasyTracker.getTracker().sendEvent("user_act", "add topic", getPackageName(), 0L);
							Packets.sendBrdTopicAdd(getApplicationContext(), sTitle, sText, sLocale, flongt, flatt);
							butWriteSendTopic.setVisibility(View.GONE);
							butWriteAddImage.setVisibility(View.GONE);
			                pbProgress.setVisibility(View.VISIBLE);
							pbProgress.setProgress(50);
							bWritingServer = true;
						}
						else
						{
						  EasyTracker.getTracker().sendEvent("user_act", "add image", getPackageName(), 0L);
						  EasyTracker.getTracker().sendEvent("user_act", "add topic", getPackageName(), 0L);
						  // The picture is encoded to bytes and sent with the geotag read from its
						  // file path.
						  byte[] vFile = Imaginerium.getBitmapFile(getApplicationContext(), bmp);
						  Packets.sendBrdTopicAddWithFile(getApplicationContext(), sTitle, sText, sLocale, flongt, flatt, vFile, "image", Imaginerium.getGeoFromImage(sBitmapPath));
						  butWriteSendTopic.setVisibility(View.GONE);
						  butWriteAddImage.setVisibility(View.GONE);
		                  pbProgress.setVisibility(View.VISIBLE);
						  bWritingServer = true;
						}
						// The button stays disabled until a "topic add" result or a lost
						// connection resets the editor.
						butWriteSendTopic.setEnabled(false);
						}
				}
		}
	};

		

	
	@Override
	protected void onPacketReceived(String sAction, JSONObject oPacket) 
	{
        // If a list exists and is not waiting, the packet is a further page: the trailing
        // load-more row is dropped and topics are added. Otherwise a fresh read list with a
        // language header is built.
        if (sAction.equals("brd topics"))
        {
        	boolean bEof = false;
        	if (oListAdapter != null && eState != EMainState.WAIT)
        	{
        		oListAdapter.removeItem(oListAdapter.searchBackward(Item.EItemType.IT_LOAD_MORE));
        	}
        	else
        	{
            	initReadBody();
            	oListAdapter.addItem(new ItemWBReadHeader(getLocalText()));
        	}
	        try{
	    		JSONArray oArray = oPacket.getJSONArray("topics");
	    		for (int i = 0; i < oArray.length(); i ++)
	    		{
	    			oListAdapter.addItem(new ItemTopic(oArray.getJSONObject(i)).setImageSize(Image.EImageSize.IS_MED));
	    		}
	    		Imaginerium.requestImages(this, oListAdapter.getRequestedImages());
	        } catch (Exception e) {}
	        
        	try{
        		// An "eof" greater than 0 ends paging. A missing or zero value leaves a load-more
        		// row at the end.
        		if (oPacket.getInt("eof") > 0) bEof = true;
        		else bEof = false;
        	}catch(Exception e){}
        	
        	if (!bEof) oListAdapter.addItem(new ItemLoadMore());
	        oListAdapter.notifyDataSetChanged();
        }
		        
        if (sAction.equals("brd result"))
        {
        	try
        	{
        		String sResultAction = oPacket.getString("action");
        		// Only "topic add" is handled. It ends the pending send and reloads the feed,
        		// which shows the new topic.
        		if (sResultAction.equals("topic add"))
        		{
	        	  bWritingServer = false;
	        	  setWBState(EMainState.READ);
        		}
        	}catch(Exception e){Log.e(e.getMessage());}
        }
        
        
        if (sAction.equals("brd search results"))
        {
        	try
        	{
        		String sText;
        		long nPage = -1;
        		sText = oPacket.getString("text");
        		try
        		{
        			nPage = oPacket.getLong("page");
        		}catch(Exception e){Log.e(e.getMessage());}
        		
        		// Stale answers are dropped: the text must equal the current query and the page
        		// must equal nSearchPage.
        		if (!sSearch.equals(sText) || nSearchPage != nPage) return;

        		long nTotalCount = oPacket.getLong("total count");
        		long nCount = oPacket.getLong("count");
        		// Page 0 is taken only while the waiting list shows, and it replaces that list.
        		// Later pages drop the trailing load-more row. For example, after a new query
        		// nSearchPage is 0; page 0 raises it to 1, and the next load-more asks for page 1.
        		if (nPage == 0)
        		{
        			if (eState != EMainState.WAIT) return;
        			initSearchBody();	
        		}
        		else
        		{
        			oListAdapter.removeItem(oListAdapter.searchBackward(Item.EItemType.IT_LOAD_MORE));
        		}
        		if (eState != EMainState.SEARCH) return;
        		nSearchPage++;

        		if (nTotalCount == 0) 
        		{
        			Warnings.showNothingFound(oListAdapter, getApplicationContext());
        		}
        		try{
	        		JSONArray oArray = oPacket.getJSONArray("results");
	        		for (int i = 0; i < oArray.length(); i ++)
	        		{
	        			JSONObject oItem = oArray.getJSONObject(i);
	        			String sKind = oItem.getString("type");
	        			if (sKind.equals("t")) oListAdapter.addItem(new ItemTopic(oItem).setImageSize(Image.EImageSize.IS_MED));
	        			if (sKind.equals("c")) oListAdapter.addItem(new ItemComment(oItem).setImageSize(Image.EImageSize.IS_MED));
	        		}
	        		Imaginerium.requestImages(this, oListAdapter.getRequestedImages());
	        		
	        	} catch (Exception e) {}
        		
        		// A load-more row is added while the list holds fewer rows than "count". The row
        		// count includes warning rows.
        		if (oListAdapter.getCount() < nCount) 
        		{
        			oListAdapter.addItem(new ItemLoadMore());
        		}
        	} catch (Exception e) { Log.e("Exception: "+e.getMessage());
        							initSearchBody();	
        							Warnings.showNothingFound(oListAdapter, getApplicationContext());}
        	oListAdapter.notifyDataSetChanged();
        }
        
        
        // Same flow as "brd topics" but for the profile list. Here "eof" is read as an int, and 0
        // or missing adds a load-more row.
        if (sAction.equals("brd my topics"))
        {
        	if (oListAdapter != null && eState != EMainState.WAIT)
        	{
        		oListAdapter.removeItem(oListAdapter.searchBackward(Item.EItemType.IT_LOAD_MORE));
        	}
        	else
        	{
            	initProfileBody();
            	oListAdapter.addItem(new ItemWBProfileHeader());
        	}
        	try{
        		JSONArray oArray = oPacket.getJSONArray("topics");
        		for (int i = 0; i < oArray.length(); i ++)
        		{
        			oListAdapter.addItem(new ItemTopic(oArray.getJSONObject(i)).setImageSize(Image.EImageSize.IS_MED));
        		}
        		Imaginerium.requestImages(this, oListAdapter.getRequestedImages());
        		
        	} catch (Exception e) {}
        	
        	
        	
        	int nEof = 0;
        	try{
        		nEof = oPacket.getInt("eof");
        	}catch (Exception e) {}

        	if (nEof == 0)
            try{
        		oListAdapter.addItem(new ItemLoadMore());
			}catch (Exception e){ Log.e("Exception: "+e.getMessage());}
        	
        	oListAdapter.notifyDataSetChanged();
        }

	    
		//команда спросить код рисунка с проверкой
		if (sAction.equals("captcha problem"))
		{try
		    {
			  // The picture string from the packet is handed to the Captcha screen as "sPicture".
			  String sPic = oPacket.getString("pic");
			  Intent oIntent = new Intent(this, Captcha.class);
			  oIntent.putExtra("sPicture", sPic);
			  startActivity(oIntent);
		    }
		    catch (Exception e) {Log.e(e.getMessage());}
		}

	}

	
	@Override
	protected void onLoadMore(ItemLoadMore oItem) 
	{
		// Marks the row as waiting, then asks for the next page. Read and profile send the
		// nUpdated value of the last topic row as the cursor, or 0 if there is none. Search sends
		// nSearchPage with a null locale, and other modes ignore the request.
		switch (eState)
		{
		case READ:
			{
				String sLocale;
				oItem.setWait(true);
				oListAdapter.notifyDataSetChanged();
				long nTimeStamp = 0;
				int nLastTopicPos = oListAdapter.searchBackward(-1, Item.EItemType.IT_BRD_TOPIC);
				if (nLastTopicPos != -1) nTimeStamp = ((ItemTopic)oListAdapter.get(nLastTopicPos)).nUpdated;
				sLocale = null;
				if (!sMyLocal.equals("all")) sLocale = sMyLocal;
				Packets.sendBrdGetTopics(getApplicationContext(), nTimeStamp, READ_TOPICS_COUNT, null, sLocale);
			}
			break;
	    case PROFILE:
	    	{
	    		oItem.setWait(true);
				oListAdapter.notifyDataSetChanged();
				long nTimeStamp = 0;
				int nLastTopicPos = oListAdapter.searchBackward(-1, Item.EItemType.IT_BRD_TOPIC);
				if (nLastTopicPos != -1) nTimeStamp = ((ItemTopic)oListAdapter.get(nLastTopicPos)).nUpdated;
				Packets.sendBrdGetMyTopics(getApplicationContext(), nTimeStamp, READ_TOPICS_COUNT);
	    	}
	    	break;
		case SEARCH:
			{
				oItem.setWait(true);
				oListAdapter.notifyDataSetChanged();
				Packets.sendBrdSearch(getApplicationContext(), nSearchPage, sSearch, null);
			}
			
			break;
		default:
			break;
		}
	}
	
	
}
