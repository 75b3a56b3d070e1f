/*
 * Activity that searches for apps through server packets and shows the results in a list rebuilt
 * inside a body frame. A search click records the awaited text and page, shows a wait row and
 * sends a request. onPacketReceived accepts only the reply matching that text and page, fills the
 * adapter with ItemApps rows, adds a load-more row unless the server marks the end, and asks for
 * images, which later arrive through onImagesReceived. An empty search asks for a feed when the
 * default language is "ru". The state enum, awaited page and text, and the adapter contents are
 * saved and restored through onGetState and onSetState.
 */
package com.ixmeno.wb.apps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixmeno.wb.GrandActivity;
import com.ixmeno.wb.R;
import com.ixmeno.wb.SimpleListAdapter;
import com.ixmeno.wb.entity.files.Image;
import com.ixmeno.wb.entity.files.ImageCollection;
import com.ixmeno.wb.entity.items.Item;
import com.ixmeno.wb.entity.items.ItemLoadMore;
import com.ixmeno.wb.entity.items.ItemSimpleHeader;
import com.ixmeno.wb.entity.items.ItemTag;
import com.ixmeno.wb.entity.items.ItemWarning;
import com.ixmeno.wb.utils.Imaginerium;
import com.ixmeno.wb.utils.Log;
import com.ixmeno.wb.utils.Packets;
import com.ixmeno.wb.utils.States;
import com.ixmeno.wb.utils.Warnings;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsActivity extends GrandActivity {
	/**	состояние окна	*/
	public static enum EMainState { READ, WAIT, NOSTATE }
	private EMainState eState	= EMainState.NOSTATE;
	
	private ListView oList;
	private SimpleListAdapter oListAdapter;
	
	private FrameLayout oBodyFrame;
	
	/** страница, ожидаемая от сервера	*/
	private int nSearchPage	= -1;
	/** строка поиска, ожидаемая от сервера */
	private String sSearch	= "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.apps_activity);
		super.onCreate(savedInstanceState);

		// oBodyFrame is the container that every initListView call empties and refills.
		oBodyFrame = (FrameLayout)findViewById(R.id.flBody);
	}
		
	@Override
	protected void onGetState(Bundle oBundle) {
		// The enum is stored by its ordinal and read back through values(), so reordering
		// EMainState changes how saved bundles are restored.
		oBundle.putInt("eState", eState.ordinal());
		oBundle.putInt("nPageWait", nSearchPage);
		oBundle.putString("sTextWait", sSearch);
		
		// Adapter contents are saved only in READ, so a wait screen is not stored.
		if (eState == EMainState.READ)
		{
			oBundle.putBundle("adapter", oListAdapter.getState());
		}
		States.getListPosition(oList, oBundle);
		
    	super.onGetState(oBundle);
	}

	@Override
	protected void onSetState(Bundle oBundle) {
		nSearchPage	= oBundle.getInt("nPageWait");
		sSearch =  oBundle.getString("sTextWait");
		
		eState	= EMainState.values()[oBundle.getInt("eState")];
		
		if (eState == EMainState.READ)
		{
			oListAdapter = new SimpleListAdapter(this, oBundle.getBundle("adapter"));
			initListView(oListAdapter);
			// After the adapter is rebuilt from the bundle, Imaginerium is asked again for the
			// images its restored items report as requested.
			Imaginerium.requestImages(this, oListAdapter.getRequestedImages());
		}
		States.setListPosition(oList, oBundle);
        
        super.onSetState(oBundle);
	}
	
	@Override
	protected void onUpdateStatus(Intent oIntent) {
    	super.onUpdateStatus(oIntent);
	}	
	
	
	/** показать экран ожидания	*/
	private void setWait()
	{
		eState = EMainState.NOSTATE;
		initListView();
		// initListView ends in READ, so WAIT is set only after the wait row is added;
		// onPacketReceived checks for WAIT before it accepts a page-0 search reply or a feed.
		oListAdapter.addItem(new ItemLoadMore().setWait(true));
		eState = EMainState.WAIT;
	}
	
	/** показать экран нет соединения	*/
	private void setNotConnected()
	{
		initListView();
		// The not-connected screen leaves the state at READ, so a later page-0 reply is dropped
		// until a new search calls setWait.
		Warnings.showNotConnected(oListAdapter, this);
		oListAdapter.notifyDataSetChanged();
	}
	
	/** инициализация листвью	*/
	private void initListView()
	{
		oListAdapter = new SimpleListAdapter(this);
		initListView(oListAdapter);
	}

	/** инициализация листвью	*/
	private void initListView(SimpleListAdapter oAdapter)
	{
		// While the list is rebuilt the state is NOSTATE, and it ends as READ; callers that need
		// WAIT set it afterwards.
		eState = EMainState.NOSTATE;
		// Old views are removed first so that only one inflated list is in the frame and the
		// lookup below finds the new ListView.
		oBodyFrame.removeAllViews();
		// создадим лейаут
		LayoutInflater inflater	= (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.body_list_simple, oBodyFrame, true);
		
		oList = (ListView)findViewById(R.id.lvList);
		oList.setAdapter(oAdapter);
		oList.setCacheColorHint(getResources().getColor(R.color.color_hint));
		oList.setDividerHeight(0);	
        oList.setOnScrollListener(onListScroll);	
        
		eState = EMainState.READ;		
	}	
	
	/** добавить в список пачку приложений	**/
    private void addAppsItems(JSONArray oArray)
    {
		try {
	        // Each JSON object becomes an ItemApps with the medium image size; an exception stops
	        // the loop and keeps the items added so far.
	        for (int i=0; i<oArray.length(); i++) 
	        {
	        	ItemApps oItem = new ItemApps(oArray.getJSONObject(i));
	        	oItem.setImageSize(Image.EImageSize.IS_MED);
	        	oListAdapter.addItem(oItem);
	        }
		}
		catch(Exception e){Log.e(e.getMessage());}    	
    }
	
	/** обработка тыка	*/
	@Override
	protected void onListItemClick(ItemTag oItemTag) {
		switch (oItemTag.eType) 
		{
		case IT_APPS:	// запускаем либо сам апп, либо магазин с соответствующей страничкой 
			// Only rows whose tag text is "app", set in ItemApps.getView, react; the current
			// search text goes along for the statistics packet.
			if (oItemTag.sText1.equals("app"))
			{
				ItemApps oItem = (ItemApps)oItemTag.oItem;
				ItemApps.reactApp(this, oItem.sAppId, oItem.sLink, (int)oItem.nId, sSearch);
			}
			break;

		default:
			break;
		}
	}	
	
    /** обработчик поиска	*/
	@Override
	protected void onSearchClick(String sText) 
	{
		// Every search restarts at page 0 and records its text, so replies to older searches or
		// pages are dropped in onPacketReceived.
		nSearchPage = 0;
		sSearch = sText;
		if (TextUtils.isEmpty(sText))
		{
			// With no text, a "ru" language loads a feed; any other language gets a warning row
			// and sends no request.
			if (Locale.getDefault().getLanguage().equals("ru"))
			{
				setWait();
				Packets.sendExtcontFeedGet(getApplicationContext(), Locale.getDefault().getLanguage());
			}
			else
			{
				initListView();
				oListAdapter.addItem(new ItemWarning(getResources().getString(R.string.warning_search_text_not_entered_apps), "search empty", R.drawable.item_icon_info));
				oListAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			setWait();
			Packets.sendExtcontSearch(getApplicationContext(), sText, Locale.getDefault().getLanguage(), 0);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}	
	
	/**	обработчик запроса на вызов действия	**/
    @Override
    protected void onCallAction(String sAction, String sActionData, String sActionData2)
    {
    	// A "search" action runs a search with sActionData, and the base class still handles the
    	// action afterwards.
    	if (!TextUtils.isEmpty(sAction) && sAction.equals("search"))
    	{
    		ma_oSearch.search(sActionData);
        }
    	super.onCallAction(sAction, sActionData, sActionData2);
    }	
    
	@Override
	protected void onLoadMore(ItemLoadMore oItem) 
	{
		// The load-more row switches to its waiting look, and the next page is requested with the
		// stored text and with nSearchPage, which was advanced after the last accepted page; the
		// language is passed as null here.
		oItem.setWait(true);  
		oListAdapter.notifyDataSetChanged();
		Packets.sendExtcontSearch(getApplicationContext(), sSearch, null, nSearchPage);
	}
	
    /**	обработчик события загрузки изображений **/
    @Override
    public void onImagesReceived(ImageCollection oImages) 
    {
    	try
    	{
	        // Images can arrive before any list exists, so the adapter is checked first.
	        if (oListAdapter != null)
	        {
	        	oListAdapter.injectImages(oImages);
		        oListAdapter.notifyDataSetChanged();
	        }
    	}
    	catch(Exception e){Log.e(e.getMessage());} 
    	super.onImagesReceived(oImages);
    }    
	
    /** обработка принятого с сервера пакета	**/
	@Override
	protected void onPacketReceived(String sAction, JSONObject oPacket) 
	{
		if (sAction.equals("extcont search result"))
		{   	
			try 
	        { 
	            long nCount			= oPacket.getLong("count");
	            long nPage			= oPacket.getLong("page");
	            // eof is optional; a missing or non-numeric value leaves bEOF false, so a
	            // load-more row is still offered.
	            boolean bEOF		= false; try {bEOF = oPacket.getInt("eof") > 0;} catch (Exception e){}
	            String sText		= oPacket.getString("text");
	
	            JSONArray oArray	= new JSONArray();
	            
	            if (!sSearch.equals(sText)	// результаты поиска расходятся
	            	|| nSearchPage != nPage) // результаты загрузки числа расходятся
	        	{
	            	return;
	        	}
	                        
	            // A search for "x" sets page 0; a reply with text "x" and page 0 replaces the wait
	            // screen and makes nSearchPage 1, so load-more asks for page 1 and a repeated
	            // page-0 reply is ignored. Later pages instead drop the trailing load-more row and
	            // append.
	            if (nPage == 0) 
	            {
	            	if (eState != EMainState.WAIT) return;
	    			initListView();
	            } 
	            else 
	            {
	    			oListAdapter.removeItem(oListAdapter.searchBackward(Item.EItemType.IT_LOAD_MORE));
	            }
	            nSearchPage++;
	            // count chooses between results and the nothing-found warning; if count is above
	            // zero but there is no results array, only the load-more row is added.
	            if (nCount > 0)
	            {
		            try
		            {
		            	oArray		= oPacket.getJSONArray("results");
		            	addAppsItems(oArray);
		            }
		            catch(Exception e){}
		            
		            if (!bEOF) oListAdapter.addItem(new ItemLoadMore()); 
	            }
	            else
	            {
	            	Warnings.showNothingFound(oListAdapter, getApplicationContext());
	            }	            
	        }
	        catch(Exception e)
	        {
	        	Log.e(e.getMessage());
	        	e.printStackTrace();
	        	// A missing required field replaces the whole list with the nothing-found warning.
	        	initListView();
	        	Warnings.showNothingFound(oListAdapter, getApplicationContext());
	        }
        	
	        // Image requests and the refresh run after both the success and the error path, but
	        // not after the early returns.
	        Imaginerium.requestImages(this, oListAdapter.getRequestedImages());

	        oListAdapter.notifyDataSetChanged();
		}
		else if (sAction.equals("extcont feed"))
		{
            try 
            {	            
	            JSONArray oArray	= new JSONArray();
	            
    			// A feed reply is taken only while waiting on an empty search; a later text search
    			// drops it, so that search's page 0 is still awaited.
    			if (eState != EMainState.WAIT || !TextUtils.isEmpty(sSearch)) return;
    			initListView();
	    		// The feed gets a gray header and no load-more row.
	    		oListAdapter.addItem(new ItemSimpleHeader(getResources().getString(R.string.apps_header_last_indexed)).setGray(true));

	            try
	            {
	            	oArray		= oPacket.getJSONArray("results");
	            	addAppsItems(oArray);
	            }
	            catch(Exception e){}
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        	initListView();
	        	Warnings.showNothingFound(oListAdapter, getApplicationContext());
	        }

	        Imaginerium.requestImages(this, oListAdapter.getRequestedImages());
	        
	        oListAdapter.notifyDataSetChanged();
		}
	}
    @Override
    protected void onNotConnectedEvent()
    {
        // Any connection loss replaces the current list with the not-connected screen.
        setNotConnected();
    }

}
