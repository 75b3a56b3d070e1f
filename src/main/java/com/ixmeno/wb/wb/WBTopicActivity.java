/*
 * Shows one topic and its comments in a list that is built from server packets and then grown by
 * them. An incoming action ("view topic" or "view comment") stores nTopicId, resets the list to a
 * waiting row and sends comment requests. The first matching "brd comments" packet lays the list
 * out in this order: header, topic, an optional load-previous row, the comments, and a trailing
 * comment plate. Later packets add comments above or below the existing ones. Row clicks send
 * further requests or open other screens, and "brd result" packets update the subscription, add or
 * remove comments, or leave the screen. eState, nTopicId and oListAdapter are shared by all these
 * handlers.
 */
package com.ixmeno.wb.wb;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmeno.wb.GrandActivity5Adv;
import com.ixmeno.wb.R;
import com.ixmeno.wb.SimpleListAdapter;
import com.ixmeno.wb.entity.files.Image;
import com.ixmeno.wb.entity.files.ImageCollection;
import com.ixmeno.wb.entity.items.Item;
import com.ixmeno.wb.entity.items.ItemLoadMore;
import com.ixmeno.wb.entity.items.ItemLoadPrev;
import com.ixmeno.wb.entity.items.ItemTag;
import com.ixmeno.wb.utils.Dates;
import com.ixmeno.wb.utils.Dialogs;
import com.ixmeno.wb.utils.Imaginerium;
import com.ixmeno.wb.utils.Log;
import com.ixmeno.wb.utils.Packets;
import com.ixmeno.wb.utils.RES;
import com.ixmeno.wb.utils.States;

import org.json.JSONArray;
import org.json.JSONObject;

public class WBTopicActivity extends GrandActivity5Adv
{
	/**
	 * WAIT means the next "brd comments" packet for this topic must rebuild the list with header
	 * and topic before adding comments. READ is set once a list view is in place, and NOSTATE is
	 * used while that view is being replaced.
	 */
	public enum EMainState{READ, WAIT, NOSTATE} 
	
	/**
	 * Batch size for every comment request. "view comment" splits it into 5 - 2 = 3 comments
	 * requested from nCreated + 1 and 2 requested from nCreated.
	 */
	private static final long 		READ_POSTS_COUNT 	= 5;

	private FrameLayout		oBodyFrame;

	private RelativeLayout 	oLayoutLogo;
	private ImageButton 	butSearchSwitch;
	private RelativeLayout 	oLayoutSearch;
	/**
	 * Switches the header from the logo to the search input and focuses its edit field.
	 */
	View.OnClickListener	onSearchSwitchClick = new View.OnClickListener()
	{	@Override
		public void onClick(View v)
		{	searchEnable(true);
		}
	};
	
	private LinearLayout 	llWbControlButtons;
	private Button 			butRead;
	private Button 			butWrite;
	private Button 			butProfile;
	/**
	 * Views are compared by identity, so this only matches the Button objects currently held in
	 * butRead, butWrite and butProfile. The setXxxButton methods keep those fields pointing at the
	 * latest inflated buttons.
	 */
	private View.OnClickListener onHeaderButtonClick = new View.OnClickListener()
	{	@Override
		public void onClick(View v)
		{
			if (v == butRead) 		returnToGrandWithAction("read", null, null);
			if (v == butWrite) 		returnToGrandWithAction("write", null, null); 
			if (v == butProfile) 	returnToGrandWithAction("profile", null, null);
		}
	};
	/**
	 * Badge for the new-content count, taken from the profile button layout. It stays null until
	 * setProfileButton runs.
	 */
	private TextView 		tvNewTopics;
	
	private SimpleListAdapter 	oListAdapter;
	private ListView 			oList;

	/**
	 * Topic whose comments are shown. Packets carrying another id are ignored, and every request
	 * sent from clicks and menus uses this id.
	 */
	private long nTopicId;
	/**
	 * Read from the "cbImagesSize" preference and kept across state save and restore.
	 */
	private int nPictureSizing = 1;
	private EMainState	eState = EMainState.NOSTATE;
	
	
	/**
	 * The logo and search layouts are looked up before searchEnable(false), which needs both of
	 * them to show the logo and hide the search bar. indicateNothing then builds the three header
	 * buttons in their unselected look.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.wb_topic_activity);
		super.onCreate(savedInstanceState);
		
		llWbControlButtons	= 		(LinearLayout)findViewById(R.id.llWbControlButtons);
		butSearchSwitch		= (ImageButton)	findViewById(R.id.btnSearchSwitch);
		butSearchSwitch		.setOnClickListener(onSearchSwitchClick);
		oLayoutLogo			= 		(RelativeLayout)findViewById(R.id.layout_logo);
		oLayoutSearch		= 		(RelativeLayout)findViewById(R.id.layout_search);
		searchEnable(false);
		oBodyFrame			= 		(FrameLayout)	findViewById(R.id.flBody);
		
		indicateNothing();
	}

	/**
	 * записать текущее состояние в переданный Bundle
	 */
	@Override
	protected void onGetState(Bundle oBundle)
	{
		// The topic id, list position and adapter contents are saved together, so onSetState can
		// rebuild the same list without a server request. The adapter bundle is skipped while no
		// list exists.
		super.onGetState(oBundle);
		
		oBundle.putLong		("nTopicId", nTopicId);
		States.getListPosition(oList, oBundle);
		oBundle.putInt		("nPictureSizing", nPictureSizing);
		if (oListAdapter!=null) oBundle.putBundle("oListAdapter", oListAdapter.getState());
	}

	
	/**
	 * установить активити в состояние, содержащееся в переданном Bundle 
	 */
	@Override
	protected void onSetState(Bundle oBundle)
	{
		super.onSetState(oBundle);
		
		nTopicId			= oBundle.getLong	("nTopicId"); 
		nPictureSizing		= oBundle.getInt	("nPictureSizing");

		// Without a saved adapter the body frame stays empty until a new action arrives.
		if (oBundle.containsKey("oListAdapter"))
		{
			// Rebuilding goes through initListView, so eState ends as READ and a later "brd
			// comments" packet appends to the list instead of rebuilding it. Images for the
			// restored items are requested again and arrive through onImagesReceived.
			oListAdapter = new SimpleListAdapter(this, oBundle.getBundle("oListAdapter"));
			initListView(oListAdapter);
			Imaginerium.requestImages(this, oListAdapter.getRequestedImages());		//requests all images

			// The position is restored only after the adapter is attached to the new oList,
			// because setListPosition works on that view.
			States.setListPosition(oList, oBundle);
			oListAdapter.notifyDataSetChanged();
		}

	}

    @Override
    protected void onUpdateStatus(Intent oIntent)
    {
    	super.onUpdateStatus(oIntent);
    }
    
	
	/**
	 * вызов любого экшена активити
	 * @param sAction - название действия
	 * @param sActionData - данные к действию (если есть)
	 * @param sActionData2 - вторые данные к действию (если есть)
	 */
	@Override
	protected void onCallAction(String sAction, String sActionData, String sActionData2) 
	{
		super.onCallAction(sAction, sActionData, sActionData2);
		// Fresh view: clears the list to a single waiting row and asks for the first
		// READ_POSTS_COUNT comments starting at 0. A non-numeric id makes Long.valueOf throw, and
		// the activity closes.
		if (sAction.equals("view topic"))
		{
			try
			{
				nTopicId = Long.valueOf(sActionData);
				setWait();
				Packets.sendBrdGetComments(getApplicationContext(), nTopicId, 0, READ_POSTS_COUNT, true, false);
			}
			catch (Exception e) {  WBTopicActivity.this.finish();  }
		}
		
		if (sAction.equals("view comment"))
		{
			try
			{
				nTopicId = Long.valueOf(sActionData);
				long nCreated = Long.valueOf(sActionData2);
				setWait();
				// Two requests are sent around the comment's creation time. Only the first reply
				// finds eState WAIT and builds the header and topic rows; the second reply is
				// merged into that list.
				Packets.sendBrdGetComments(getApplicationContext(), nTopicId, nCreated + 1, READ_POSTS_COUNT - 2, true, false);
				Packets.sendBrdGetComments(getApplicationContext(), nTopicId, nCreated, 2, true, true);
			}
			catch (Exception e) {  WBTopicActivity.this.finish();  }
		}
		
		if (sAction.equals("comment add"))
		{
			try
			{
				JSONObject oObject = new JSONObject(sActionData);
				// Inserted at size() - 1, just above the comment plate that each "brd comments"
				// packet appends last. Failures such as unreadable JSON are ignored.
				oListAdapter.insertItem(oListAdapter.size() - 1, new ItemComment(oObject).setImageSize(Image.EImageSize.IS_MED));
				Imaginerium.requestImages(this, oListAdapter.getRequestedImages());		//requests images
				oListAdapter.notifyDataSetChanged();
			}	
			catch (Exception e) { }
		}
	}
	
	

	/**
	 * нажатие на системную кнопку Назад
	 */
	@Override
	public void onBackPressed()
	{
		// The activity is finished explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}
	

	/** установить кол-во новых статей на кнопке профиля в шапке
	 */
	private void setNewTopics(int nCount)
	{
		// A count of zero or less hides the badge. Before setProfileButton has run there is no
		// badge, and the call does nothing.
		if (tvNewTopics!=null)
		{
			if (nCount>0)
			{
				tvNewTopics.setText(String.valueOf(nCount));
				tvNewTopics.setVisibility(View.VISIBLE);
			}
			else
			{
				tvNewTopics.setVisibility(View.GONE);
			}
		}
	}

	
	/**
	 * включить/выключить режим поиска
	 * @param bEnable
	 */
	void searchEnable(boolean bEnable)
	{
		// Enabling search hides the logo and moves focus to the search field. Disabling does the
		// reverse without touching focus.
		if (bEnable)
		{
			oLayoutLogo		.setVisibility(View.GONE);
			oLayoutSearch	.setVisibility(View.VISIBLE);
			ma_oSearch		.setFocusOnEdit();
		}
		else
		{
			oLayoutLogo		.setVisibility(View.VISIBLE);
			oLayoutSearch	.setVisibility(View.GONE);
		}
	}

	/**
	 * обработка события появления новых статей
	 * @param nCount - кол-во новых статей
	 */
	@Override
	protected void onNewWbContent(int nCount)
	{
		setNewTopics(nCount);
	}

	/**
	 * Replaces the adapter with one holding only a waiting ItemLoadMore row. WAIT is set last
	 * because initListView leaves eState as READ, and WAIT is what makes onPacketReceived rebuild
	 * the list.
	 */
	private void setWait()
	{
		eState = EMainState.NOSTATE;
		initListView();
		oListAdapter.addItem(new ItemLoadMore().setWait(true));
		eState = EMainState.WAIT;
	}

	/**
	 * Always creates a new empty adapter, discarding the current items.
	 */
	private void initListView()
	{
		oListAdapter = new SimpleListAdapter(this);
		initListView(oListAdapter);
	}
	
	/**
	 * Инициализация ListView с ленточным контролом 
	 * @param oAdapter - адаптер, с преднастроенным содержимым
	 */
	private void initListView(SimpleListAdapter oAdapter)
	{
		// eState is NOSTATE while the body view is torn down and rebuilt, and becomes READ once
		// the new ListView shows oAdapter.
		eState = EMainState.NOSTATE;
		
		// The old list view is removed first, so only one inflated list lives in the body frame
		// and findViewById resolves lvList to the new one.
		oBodyFrame.removeAllViews();

		LayoutInflater infalInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		infalInflater.inflate(R.layout.body_list_simple, oBodyFrame, true);
		
		oList = (ListView) findViewById(R.id.lvList);

		oList.setAdapter(oAdapter);
		oList.setCacheColorHint(getResources().getColor(R.color.transparent));
		oList.setDividerHeight(0);
		// Registration is repeated on each rebuild, so the context menu follows the new ListView
		// instance.
		registerForContextMenu(oList);
		
		eState = EMainState.READ;
	}



	@Override
	protected void onPreferencesChanged(SharedPreferences oPrefs)
	{
		// The preference is stored as a string and parsed here. With no value set, the default "1"
		// gives 1.
		String sImageSize = oPrefs.getString("cbImagesSize", "1");
		int nImageSize = Integer.valueOf(sImageSize);
		nPictureSizing = nImageSize;
		
		super.onPreferencesChanged(oPrefs);
	}


	/**
	 * вызов обновления списка
	 */
	private void refresh()
	{
		// Sends the same request as "view topic", reusing the stored nTopicId. The list resets to
		// a waiting row, and the reply rebuilds the header and topic.
		setWait();
		Packets.sendBrdGetComments(getApplicationContext(), nTopicId, 0, READ_POSTS_COUNT, true, false);
	}
	
	
	/**
	 * обработчик полученных с сервера пакетов 
	 * @param sType - тип пакета
	 * @param oPacket - пакет в json
	 */
	@Override
	protected void onPacketReceived(String sType, JSONObject oPacket)
	{					
		super.onPacketReceived(sType, oPacket);
		
		if (sType.equals("brd comments"))
		{
			try
			{
				long nId = oPacket.getLong("id");
				// Replies for another topic are dropped, for example a late reply arriving after a
				// new "view topic" has changed nTopicId.
				if (nTopicId != nId) return;
				
				// Only the first reply after setWait rebuilds the list. Index 0 becomes the header
				// carrying the topic's subscription flag, and index 1 the topic itself; the click
				// and result handlers read them back at those positions.
				if (eState.equals(EMainState.WAIT))
				{
					try
					{
						ItemTopic oTopic = new ItemBigTopic(oPacket.getJSONObject("topic info"));
						initListView();
						oListAdapter.addItem(new ItemWBTopicHeader(oTopic.bSubscribed));
						oListAdapter.addItem(oTopic.setImageSize(Image.EImageSize.IS_MED));
						Imaginerium.requestImages(this, oListAdapter.getRequestedImages());		//requests all images	
					}
					catch (Exception e)
					{ 	Log.e(e.getMessage());
						e.printStackTrace();
						// If the topic info cannot be read, the list is left empty and this
						// packet's comments are not added.
						initListView();
						return; 
					}
				}
				
				// The load-previous row and the trailing comment plate are removed before merging
				// and added back afterwards, so they stay at index 2 and at the end. nLoadPrev
				// records where the load-previous row was found.
				int nLoadPrev = oListAdapter.searchForward(0, Item.EItemType.IT_LOAD_PREV, 5);
				oListAdapter.removeItem(nLoadPrev);
				oListAdapter.removeItem(oListAdapter.searchBackward(Item.EItemType.IT_BRD_COMMENT_PLATE, 4));

				// Missing "eof" or "dir" fields are logged and treated as false. Such a packet is
				// therefore merged as older comments, with a load-previous row added.
				boolean bEof = false;
				try
				{
					bEof = (oPacket.getInt("eof")>0);
				}
				catch (Exception e) { Log.e("Exception: " + e.getMessage()); }

				boolean bForward = false;
				try
				{
					bForward = (oPacket.getInt("dir")>0);
				}
				catch (Exception e) { Log.e(e.getMessage()); }
				
				// Forward replies append comments after the existing ones. The load-previous row
				// is put back at index 2 only if nLoadPrev found it at a positive index before
				// merging.
				if (bForward)
				{
					try
					{
						JSONArray oComments = oPacket.getJSONArray("comments");
						for (int i=0; i<oComments.length(); i++)
						{
							oListAdapter.addItem(new ItemComment(oComments.getJSONObject(i)).enableUrls().setImageSize(Image.EImageSize.IS_MED));
						}
						Imaginerium.requestImages(this, oListAdapter.getRequestedImages());		//requests images	
					}
					catch (Exception e) { Log.e("Exception: " + e.getMessage()); }

					if (nLoadPrev>0)							oListAdapter.insertItem(2, new ItemLoadPrev());
					oListAdapter.addItem(new ItemCommentPlate());
				}
				else
				{
					// Older comments are each inserted at index 2, right under the topic, which
					// reverses the array order. For comments [A, B, C] the list becomes header,
					// topic, C, B, A. A load-previous row then goes above them unless the packet
					// set eof.
					try
					{
						JSONArray oComments = oPacket.getJSONArray("comments");
						for (int i=0; i<oComments.length(); i++)
						{
							oListAdapter.insertItem(2, new ItemComment(oComments.getJSONObject(i)).enableUrls().setImageSize(Image.EImageSize.IS_MED));
						}
						Imaginerium.requestImages(this, oListAdapter.getRequestedImages());		//requests images	
					}
					catch (Exception e) { Log.e("Exception: " + e.getMessage()); }

					if (!bEof) 									oListAdapter.insertItem(2, new ItemLoadPrev());
					oListAdapter.addItem(new ItemCommentPlate());
				}
				// One refresh after all insertions and removals.
				oListAdapter.notifyDataSetChanged();
			}
			catch (Exception e) {  Log.e("Exception: " + e.getMessage() + "\n" + e.getStackTrace().toString() ); 
								   e.printStackTrace();
			}
		}
		
		if (sType.equals("brd result"))
		{
			// The empty default means a packet without "action" matches none of the branches
			// below.
			String sAction = "";
			try { sAction = oPacket.getString("action"); }
			catch (Exception e) {  Log.e(e.getMessage()); }
			
			try
			{
				
				// Subscription results update the header at index 0 and enable its check again,
				// after the subscribe click disabled it.
				if (sAction.equals("subs del"))
				{
					((ItemWBTopicHeader)oListAdapter.get(0)).setSubscribed(false);
					((ItemWBTopicHeader)oListAdapter.get(0)).setCheckEnabled(true);
					oListAdapter.notifyDataSetChanged();
				}
				if (sAction.equals("subs add"))
				{
					((ItemWBTopicHeader)oListAdapter.get(0)).setSubscribed(true);
					((ItemWBTopicHeader)oListAdapter.get(0)).setCheckEnabled(true);
					oListAdapter.notifyDataSetChanged();
				}
				if (sAction.equals("comment add"))
				{
					// The new comment arrives inside the packet under "comment info".
					JSONObject oComment = oPacket.getJSONObject("comment info");
					// Inserted just before the last item, as in onCallAction.
					oListAdapter.insertItem(oListAdapter.size() - 1, new ItemComment(oComment).setImageSize(Image.EImageSize.IS_MED));
					Imaginerium.requestImages(this, oListAdapter.getRequestedImages());		//requests images	
					oListAdapter.notifyDataSetChanged();
				}
				// Scans every row for a comment with the given id and removes the first match.
				// Returning at once ends the handling of this packet.
				if (sAction.equals("comment del"))
				{
					long nId = oPacket.getLong("comment");
					Log.d("removing item:"+nId);
					for (int i=0; i<oListAdapter.size(); i++)
					{
						Item oItem = oListAdapter.get(i);
						if (oItem.getType()==Item.EItemType.IT_BRD_COMMENT)
						{
							ItemComment oComment = (ItemComment) oItem;
							if (oComment.nId==nId)
							{
								Log.d("remved");
								oListAdapter.removeItem(i);
								oListAdapter.notifyDataSetChanged();
								return;
							}
						}
					}
				}
			}
			catch (Exception e) {  }
			// Checked after the try block and without using the adapter. A deleted topic sends the
			// user back through the "read" action.
			if (sAction.equals("topic del"))
			{
				returnToGrandWithAction("read", null, null);
			}
		}
		
		if (sType.equals("captcha problem"))
		{
			try
			{
				// Opens the Captcha screen with the picture string from the packet. A packet
				// without "pic" is only logged.
				String sPicture = oPacket.getString("pic");
				Intent oIntent = new Intent(this, Captcha.class);
				oIntent.putExtra("sPicture", sPicture);
				startActivity(oIntent);
			}
			catch (Exception e) { Log.e(e.getMessage()); }
		}
	}

	
	/**
	 * пришли новые подготовленные картинки,
	 * надо присобачить их к объявам
	 */
	@Override
	public void onImagesReceived(ImageCollection oImages)
	{
		try
		{
			// Images are attached only while a list exists. Any failure is logged, and the parent
			// handler still runs.
			if (oListAdapter!=null)
			{
				oListAdapter.injectImages(oImages);
				oListAdapter.notifyDataSetChanged();
			}
		}
		catch (Exception e) { Log.e(e.getMessage()); }
		
		super.onImagesReceived(oImages);
	}
	
	
	
	/**
	 * обработка клика в списке
	 * @param oItemTag - идентификатор итема, в котором был клик
	 */
	@Override
	protected void onListItemClick(ItemTag oItemTag)
	{
		super.onListItemClick(oItemTag);
		
		switch (oItemTag.eType)
		{
			//Load Previous
			case IT_LOAD_PREV:
				// The row switches to waiting. The creation time of the first comment in the list
				// is sent as the start point, with both flags false.
				if (oItemTag.sText1.equals("normal"))							//click on label
				{
					((ItemLoadPrev)oItemTag.oItem)	.setWait(true);
					oListAdapter					.notifyDataSetChanged();

					int nIndex 	= oListAdapter.searchForward(0, Item.EItemType.IT_BRD_COMMENT);
					long nTs 	= ((ItemComment)oListAdapter.getItem(nIndex)).nCreated;
					Packets.sendBrdGetComments(getApplicationContext(), nTopicId, nTs, READ_POSTS_COUNT, false, false);
				}
				break;
			
			case IT_BRD_BIG_TOPIC:
				// A null sText1 means the row itself was clicked, which toggles its toolbar. Other
				// values pick a share, copy, comment or full-size image action.
				if (oItemTag.sText1==null)										//click on label
				{
					oListAdapter.expandItem(oItemTag.oItem, oItemTag.toolbar);
				}
				else if (oItemTag.sText1.equals("vk"))							//click on vkontakte
				{
					ItemBigTopic.clickVkontakte(this, oItemTag);
				}
				else if (oItemTag.sText1.equals("tw"))							//click on twitter
				{
					ItemBigTopic.clickTwitter(this, oItemTag);
				}
				else if (oItemTag.sText1.equals("copy"))						//click on copy
				{
					ItemBigTopic.clickCopy(this, oItemTag);
				}
				else if (oItemTag.sText1.equals("copy url"))					//click on link
				{
					ItemBigTopic.clickLink(this, oItemTag);
				}
				else if (oItemTag.sText1.equals("comment"))						//click on enter comment
				{
					startGrandActivity(RES.INTENT_START_ACTIVITY_WB_ENTER_COMMENT, "enter comment", String.valueOf(nTopicId), null);
				}
				else if (oItemTag.sText1.equals("image"))						//click on topic image (big)
				{
					ItemTopic oTopic = (ItemTopic)oItemTag.oItem;
					// The image is requested at IS_BIG and named from "t" plus the topic id, so
					// topic 42 gives "t42.jpg".
					startGrandActivity(RES.INTENT_START_ACTIVITY_BIG_IMAGE, "show image",
							new Image(oTopic.getImage()).setSize(Image.EImageSize.IS_BIG).getJson().toString(), "t"+oTopic.nId+".jpg");
				}
				break;
				
			case IT_BRD_COMMENT:
				if (oItemTag.sText1==null)										//click on label
				{
					oListAdapter.expandItem(oItemTag.oItem, oItemTag.toolbar);
				}
				else if (oItemTag.sText1.equals("vk"))							//click on vkontakte
				{
					// Sharing a comment uses the topic title from index 1, where the first reply
					// placed the topic row.
					ItemComment.clickVkontakte(this, oItemTag, ((ItemTopic)oListAdapter.get(1)).sTitle, nTopicId);
				}
				else if (oItemTag.sText1.equals("tw"))							//click on twitter
				{										
					ItemComment.clickTwitter(this, oItemTag, ((ItemTopic)oListAdapter.get(1)).sTitle, nTopicId);
				}
				else if (oItemTag.sText1.equals("copy"))						//click on copy
				{
					ItemComment.clickCopy(this, oItemTag);
				}
				else if (oItemTag.sText1.equals("copy url"))					//click on link
				{
					ItemComment.clickLink(this, oItemTag, nTopicId);
				}
				else if (oItemTag.sText1.equals("del comment"))					//click on del comment
				{
					ItemComment oComment = (ItemComment)oItemTag.oItem;
					// Only the request is sent here. The row disappears when the matching "brd
					// result" with action "comment del" arrives.
					Packets.sendBrdCommentDel(getApplicationContext(), oComment.nTopicId, oComment.nId);
				}
				else if (oItemTag.sText1.equals("image"))						//click on comment image (big)
				{
					ItemComment oComment = (ItemComment)oItemTag.oItem;
					// Comment images are named from "c" plus the creation time, so nCreated 1700
					// gives "c1700.jpg".
					startGrandActivity(RES.INTENT_START_ACTIVITY_BIG_IMAGE, "show image",
							new Image(oComment.getImage()).setSize(Image.EImageSize.IS_BIG).getJson().toString(), "c"+oComment.nCreated+".jpg");
				}
				break;

			//Comment Plate
			case IT_BRD_COMMENT_PLATE:
				if (oItemTag.sText1.equals("send"))							//click on Komment
				{
					startGrandActivity(RES.INTENT_START_ACTIVITY_WB_ENTER_COMMENT, "enter comment", String.valueOf(nTopicId), null);
				}
				else if (oItemTag.sText1.equals("load more"))				//click on LoadMore
				{
					((ItemCommentPlate)oItemTag.oItem).setWait(true);
					// Finds the last comment and requests the next batch from its creation time,
					// with the last flag true. Index 0 is the header, so an index that is not
					// positive means no comment was found and 0 is sent.
					int nIndex 	= oListAdapter.searchBackward(Item.EItemType.IT_BRD_COMMENT);
					long nTs 	= (nIndex>0) ? ((ItemComment)oListAdapter.getItem(nIndex)).nCreated : 0;
					oListAdapter.notifyDataSetChanged();
					Packets.sendBrdGetComments(getApplicationContext(), nTopicId, nTs, READ_POSTS_COUNT, false, true);
				}
				break;

			//BrdTopicHeader
			case IT_BRD_TOPIC_HEADER:
				if (oItemTag.sText1.equals("refresh"))						//click on refresh
				{
					refresh();
				}
				if (oItemTag.sText1.equals("subscribe"))						//click on subscribe
				{
					// The check is disabled while the request is pending and enabled again by the
					// matching "subs add" or "subs del" result. Subscribing also sends the current
					// time.
					ItemWBTopicHeader oHeader = (ItemWBTopicHeader)oItemTag.oItem;  
					if (oHeader.getSubscribed())
					{
						oHeader.setCheckEnabled(false);
						oListAdapter.notifyDataSetChanged();
						Packets.sendBrdSubsDel(getApplicationContext(), nTopicId);
					}
					else
					{
						oHeader.setCheckEnabled(false);
						oListAdapter.notifyDataSetChanged();
						Packets.sendBrdSubsAdd(getApplicationContext(), nTopicId, Dates.getTimeNow());
					}
				}
				break;

			default:
				break;
		}
	}

	
	/**
	 * Чтение
	 */
	private void setReadButton(boolean bSelect)
	{
		if (butRead!=null)
		{
			// Removing the button's parent layout lets the selected and plain looks be swapped.
			// The new button is then added at index 0 of the container.
			llWbControlButtons.removeView((View)butRead.getParent());
		}
		
		RelativeLayout oBack = null;
		
		if (bSelect)
		{
			oBack = (RelativeLayout)getLayoutInflater().inflate(R.layout.wb_control_button_selected, null);
		}
		else
		{
			oBack = (RelativeLayout)getLayoutInflater().inflate(R.layout.wb_control_button, null);
		}
			
		Button oButton = (Button) oBack.findViewById(R.id.butWB);
		oButton.setText(getResources().getString(R.string.wb_but_read));
		// Zero width with weight 1 makes the buttons share the row's width equally.
		oBack.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		oButton.setOnClickListener(onHeaderButtonClick);
		butRead = oButton;
		
		llWbControlButtons.addView(oBack, 0);
	}
	
	/**
	 * Написать
	 */
	private void setWriteButton(boolean bSelect)
	{
		if (butWrite!=null)
		{
			llWbControlButtons.removeView((View)butWrite.getParent());
		}
		
		RelativeLayout oBack = null;
		
		if (bSelect)
		{
			oBack = (RelativeLayout)getLayoutInflater().inflate(R.layout.wb_control_button_selected, null);
		}
		else
		{
			oBack = (RelativeLayout)getLayoutInflater().inflate(R.layout.wb_control_button, null);
		}
			
		Button oButton = (Button) oBack.findViewById(R.id.butWB);
		oButton.setText(getResources().getString(R.string.wb_but_write));
		oBack.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		oButton.setOnClickListener(onHeaderButtonClick);
		butWrite = oButton;
		
		// LinearLayout.addView throws if fewer than two children are present when index 2 is used.
		llWbControlButtons.addView(oBack, 2);
	}
	
	/**
	 * Профиль
	 */
	private void setProfileButton(boolean bSelect)
	{
		if (butProfile!=null)
		{
			llWbControlButtons.removeView((View)butProfile.getParent());
		}
		
		RelativeLayout oBack = null;

		if (bSelect)
		{
			oBack = (RelativeLayout)getLayoutInflater().inflate(R.layout.wb_control_button_selected, null);
		}
		else
		{
			oBack = (RelativeLayout)getLayoutInflater().inflate(R.layout.wb_control_button, null);
		}

		Button oButton = (Button) oBack.findViewById(R.id.butWB);
		oButton.setText(getResources().getString(R.string.wb_but_profile));
		// The badge is looked up again in each new layout, and the current count from ma_nNewWb is
		// applied at once.
		tvNewTopics = (TextView)oBack.findViewById(R.id.tvWBNew);
		setNewTopics(ma_nNewWb.get());
		oBack.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		oButton.setOnClickListener(onHeaderButtonClick);
		butProfile = oButton;
		
		// Index 4 likewise needs at least four children already in the container.
		llWbControlButtons.addView(oBack, 4);
	}
	
	/**
	 * Called from onCreate. All three buttons are built unselected, in index order 0, 2 and 4.
	 */
	private void indicateNothing()
	{
		setReadButton(false);
		setWriteButton(false);
		setProfileButton(false);
	}
	
	
	@Override
	protected void onSearchClick(String sText)
	{
		// The entered text is handed back through returnToGrandWithAction before the parent
		// handler runs.
		returnToGrandWithAction("search", sText, null);
		super.onSearchClick(sText);
	}
	
    
	/**
	 * событие создания Меню Опций
	 * @param menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Topic deletion is offered only when ma_bModerator is set; refresh is always added.
		if (ma_bModerator)
		{
			menu.add(0, R.id.om_del_topic, 0, R.string.menu_del_topic)
				.setIcon(android.R.drawable.ic_delete);
		}
		menu.add(0, R.id.om_refresh, 0, R.string.menu_refresh)
		.setIcon(android.R.drawable.ic_menu_rotate);
		return super.onCreateOptionsMenu(menu);
	}
	
	/** Происходит при нажатии кнопки Опции в главном меню
	 * @param item - нажатый итем
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bHandled = true;
	
		if (item.getItemId() == R.id.om_del_topic)
		{
			// The delete request is sent only when the listener given to Dialogs.showTopicDelete
			// is called. The screen leaves when the "topic del" result arrives.
			Dialogs.showTopicDelete(this, new DialogInterface.OnClickListener()
			{	@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Packets.sendBrdTopicDel(getApplicationContext(), nTopicId);
				}
			});
		}
		else
		if (item.getItemId() == R.id.om_refresh)
		{
			refresh();
		}
		else
		bHandled = super.onOptionsItemSelected(item);
		
		return bHandled;
	}
}
