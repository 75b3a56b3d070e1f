/*
 * Backs a list view with an ordered list of Item objects, letting each item build its own row and
 * tracking at most one expanded item. Each item's image and icon are looked up in a key-indexed
 * bitmap cache. A miss is recorded in a request cache, which the caller reads with
 * getRequestedImages, fetches, and hands back through injectImages. The next getView call then
 * applies the cached bitmaps. State is saved as one Bundle per item under "records" and rebuilt by
 * the Bundle constructor.
 */
package com.ixmeno.wb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixmeno.wb.entity.anim.ItemAnimationExpand;
import com.ixmeno.wb.entity.files.Image;
import com.ixmeno.wb.entity.files.ImageCollection;
import com.ixmeno.wb.entity.items.Item;
import com.ixmeno.wb.entity.items.Item.EItemType;
import com.ixmeno.wb.entity.items.ItemTag;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleListAdapter extends BaseAdapter
{

	/**
	 * List order is display order, and every position argument below is an index into this list.
	 */
	private ArrayList<Item> vItems	= new ArrayList<Item>();
	private Item.OnClickListener	onItemClick;
	private Item.OnLongClickListener onItemLongClick;
	
	/**
	 * One listener is shared by all rows: it reads the ItemTag stored on the clicked view and
	 * forwards it to the activity's item listener.
	 */
	private OnClickListener onClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ItemTag oItemTag = (ItemTag)v.getTag(); 
			onItemClick.onClick(oItemTag);
		}
	};
	
	/**
	 * Returning true consumes the long press, so Android does not also deliver a normal click for
	 * it.
	 */
	private OnLongClickListener onLongClick = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			ItemTag oItemTag = (ItemTag)v.getTag(); 
			onItemLongClick.onLongClick(oItemTag);
			return true;
		}
	};
	
	/**
	 * The single expanded item, and the toolbar view currently drawn for it; the view becomes null
	 * when its row is recycled for another item.
	 */
	private Item oExpandedItem;
	private View oExpandedView;
	/**
	 * Placeholder given to main images while images are switched off.
	 */
	private Bitmap oVoidBitmap;
	
	BitmapCache	oCacheBitmap	= new BitmapCache();
	
	RequestedImagesCache oCacheRequest	= new RequestedImagesCache();
	
	/**
	 * Both constructors take the click listeners from the activity and load the placeholder
	 * bitmap, so every adapter has them before its first getView.
	 */
	public SimpleListAdapter(GrandActivity oGrand) 
	{
		onItemClick = oGrand.getListViewItemClickListener();
		onItemLongClick = oGrand.getListViewItemLongClickListener();
		oVoidBitmap = BitmapFactory.decodeResource(oGrand.getResources(), R.drawable.icon_image);
	}
	
	
	public SimpleListAdapter(GrandActivity oGrand, Bundle oBundle) 
	{
		onItemClick = oGrand.getListViewItemClickListener();
		onItemLongClick = oGrand.getListViewItemLongClickListener();
				
		// A missing "records" key gives null and leaves the list empty; each restored item has its
		// images looked up and re-requested like a newly added one.
		ArrayList<Bundle> oRecords = oBundle.getParcelableArrayList("records");
		if(oRecords != null)
		{
			for(int i=0; i<oRecords.size(); i++)
			{
				Item oItem = Item.createItem(oRecords.get(i));
				processItemForImage(oItem, true);
				vItems.add(oItem);
			}
		}
		
		oVoidBitmap = BitmapFactory.decodeResource(oGrand.getResources(), R.drawable.icon_image);
	}
	
	public int size()
	{
		return vItems.size();
	}
	
	/**
	 * Each item saves itself, so the constructor above can rebuild the list in the same order.
	 */
	public Bundle getState()
	{
		Bundle oRes = new Bundle();
		ArrayList<Bundle> oRecords = new ArrayList<Bundle>();
		for(int i=0; i<vItems.size(); i++)
			oRecords.add(vItems.get(i).getState());
		
		oRes.putParcelableArrayList("records", oRecords);
		return oRes;
	}
	
	public void addItem(Item oItem)
	{
		// Images are resolved before the item is shown, so cache misses are queued for fetching.
		processItemForImage(oItem, true);
		vItems.add(oItem);
	}
	
	public void insertItem(int nPos, Item oItem)
	{		
		processItemForImage(oItem, true);
		vItems.add(nPos, oItem);
	}
	
	public void removeItem(int nPos)
	{
		// Positions out of range are ignored rather than thrown.
		if(nPos >= 0 && nPos <= vItems.size()-1)
		{
			vItems.remove(nPos);
		}
	}
	
	public int searchForward(int nPos, EItemType eType)
	{
		// Returns the first index at or after nPos with a matching type, or -1; an nPos at or past
		// the end gives -1.
		for(int i=nPos; i<vItems.size(); i++)
		{
			if(vItems.get(i).getType() == eType)
				return i;
		}
		return -1;
	}
	
	public int searchForward(int nPos, EItemType eType, int nCount)
	{
		// Checks at most nCount entries: with nPos 3 and nCount 2, only indices 3 and 4 are
		// tested, and an nCount of 0 or less returns -1.
		for(int i=nPos; i<vItems.size() && nCount > 0; i++)
		{
			nCount--;
			if(vItems.get(i).getType() == eType)
				return i;
		}
		return -1;
	}
	
	public int searchBackward(int nPos, EItemType eType)
	{
		// -1 means "start from the last item".
		if(nPos == -1)
			nPos = vItems.size()-1;
		
		for(int i=nPos; i>=0; i--)
		{
			if(vItems.get(i).getType() == eType)
				return i;
		}
		return -1;
	}
	
	public int searchBackward(EItemType eType)
	{
		int nPos = vItems.size()-1;
		
		for(int i=nPos; i>=0; i--)
		{
			if(vItems.get(i).getType() == eType)
				return i;
		}
		return -1;
	}
	
	public int searchBackward(EItemType eType, int nCount)
	{
		// Only the last nCount items are tested: with 10 items and nCount 3, indices 9, 8 and 7
		// are checked.
		int nPos = vItems.size()-1;
		
		for(int i=nPos; i>=0 && nCount > 0; i--)
		{
			nCount--;
			if(vItems.get(i).getType() == eType)
				return i;
		}
		return -1;
	}
	
	
	public Item get(int nPos)
	{
		Item oRes = null;
		// A position at or past the end yields null instead of an exception.
		if(nPos < vItems.size())
			oRes = vItems.get(nPos);
		return oRes; 
	}
	
	
	/**
	 * Toggles the item's expanded flag and animates its view in both directions. Expanding a new
	 * item also collapses the previous one, so no more than one item is expanded at a time.
	 */
	public void expandItem(Item oItem, View oView)
	{
		ItemAnimationExpand expandAni = new ItemAnimationExpand(oView, 500);
		oView.invalidate();
		oView.startAnimation(expandAni);
		 
		boolean bExpanded = oItem.getExpanded();
		if(bExpanded)
		{
			oItem.setExpanded(false);
			oExpandedItem = null;
			oExpandedView = null;
		}
		else
		{
			oItem.setExpanded(true);
			//collapse the previously expanded item, if any
			if(oExpandedItem != null)
			{
				if(oExpandedView != null)
				{
					ItemAnimationExpand expandAni2 = new ItemAnimationExpand(oExpandedView, 500);
					oExpandedView.startAnimation(expandAni2);
				}
				
				// The old item is marked collapsed even if its view is gone, so it draws collapsed
				// when its row next appears.
				oExpandedItem.setExpanded(false);
			}
			oExpandedItem = oItem;
			oExpandedView = oView;
		}
	}

	
	@Override
	public int getCount() {
		return vItems.size();
	}


	@Override
	public Object getItem(int position) {
		return vItems.get(position);
	}


	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift when items are inserted or removed.
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{ 
		// A row is first or last in its group when it sits at a list edge or next to an IT_BLANK
		// item. With [A, BLANK, B, C], B is first and C is last. Short-circuiting keeps positions
		// 0 and size-1 from reading past the bounds.
		boolean bFirst = position == 0 || vItems.get(position-1).getType() == EItemType.IT_BLANK; 
		boolean bLast = position == vItems.size()-1 || vItems.get(position+1).getType() == EItemType.IT_BLANK;
		Item oItem = vItems.get(position);
		// Drawing only applies bitmaps that are already cached; false keeps it from queuing new
		// requests.
		processItemForImage(oItem, false);
		View oResView = oItem.getView(position, convertView, parent, onClick, onLongClick, bFirst, bLast);
		//if current view has expanded button, make it current expanded view
		if(oItem == oExpandedItem)
			oExpandedView = oResView.findViewById(R.id.toolbar);
		else
			if(oResView.findViewById(R.id.toolbar) == oExpandedView)
				oExpandedView = null;
		
		return oResView;
	}

    @Override 
    public int getItemViewType(int position) { 
    	return -1;
    }
	
	
	//******************************************************************************************************
	//*********************работа с изображениями в адаптере************************************************
	//******************************************************************************************************
	
	//**********************************
	//получаем изображение для записи
	//если его нет в кэше, ставим запрос либо как запрещенное, либо как запрос
	//**********************************
	private void processItemForImage(Item oItem, boolean bPutInRequestIfFailed)
	{
		// For each image that still lacks a bitmap, a cache hit replaces the item's Image with the
		// cached object. On a miss with images off, the main image gets the placeholder and the
		// icon is left blank. On a miss with images on, a request is queued only when
		// bPutInRequestIfFailed is set.
		Image oImage;
		Image oIcon;
		
		oImage = oItem.getImage();
		oIcon = oItem.getIcon();
		if(oImage != null && oImage.getBitmap() == null)	//если изображение уже не получено
		{
			Image oBitmapImage = oCacheBitmap.getBitmap(oImage);
			if(oBitmapImage != null)
			{
				oItem.setImage(oBitmapImage);
			}
			else
			{
				if(!GrandActivity.ma_bImagesOn)
					oImage.setBitmap(oVoidBitmap);
				else
				{
					if(bPutInRequestIfFailed)
					{
						oCacheRequest.setRequest(oImage);
					}
				}
			}
		}
		
		if(oIcon != null && oIcon.getBitmap() == null)	//если изображение уже не получено
		{
			Image oBitmapImage = oCacheBitmap.getBitmap(oIcon);
			if(oBitmapImage != null)
			{
				oItem.setIcon(oBitmapImage);
			}
			else
			{
				if(GrandActivity.ma_bImagesOn)
				{
					if(bPutInRequestIfFailed)
					{
						oCacheRequest.setRequest(oIcon);
					}
				}
			}
		}
	}
	
	//**********************************
	//кладем полученные картинки в кэш
	//**********************************
	public void injectImages(ImageCollection oImages)
	{
		// Only images that still have a pending request are cached, and a key already cached is
		// not overwritten. Items are not touched here; the next getView picks the bitmaps up.
		for(int i=0; i<oImages.size(); i++)
		{
			Image oImage = oImages.get(i);
			//если запись удалилась
			if(oCacheRequest.removeRequest(oImage.getFullKey()))
				if(oCacheBitmap.getBitmap(oImage) == null)
					oCacheBitmap.setBitmap(oImage);
		}
	}
	
	
	//**********************************
	//возвращаем запрошенные картинки в виде коллекции
	//**********************************
	public ImageCollection getRequestedImages()
	{
		// Returns a new collection of the pending requests. They stay pending until injectImages
		// removes them, so calling this twice returns the same images.
		return oCacheRequest.getRequested();
	}
	
	//************************************************************************
	//кэш уникальных изображений по ключу
	//************************************************************************
	private class BitmapCache
	{
		/**
		 * Keyed by getFullKey, so items that share a key share one cached Image.
		 */
		private HashMap<String, Image>	oCache	= new HashMap<String, Image>();
		
		public void setBitmap(Image oImage)
		{
			oCache.put(oImage.getFullKey(), oImage);
		}
		
		public Image getBitmap(Image oImage)
		{
			return oCache.get(oImage.getFullKey());
		}
	}
	
	

	//************************************************************************
	//кэш уникальных запросов изображений по ключу
	//************************************************************************
	private class RequestedImagesCache
	{
		/**
		 * Deduplicates requests by full key: a second request with the same key replaces the first
		 * entry instead of adding another.
		 */
		private HashMap<String, Image>	oCache	= new HashMap<String, Image>();
		
		public void setRequest(Image oImage)
		{
			oCache.put(oImage.getFullKey(), oImage);
		}
		
		public ImageCollection getRequested()
		{
			ImageCollection oRes = new ImageCollection();
			oRes.addAll(oCache.values());
			return oRes;
		}
		
		public boolean removeRequest(String sFullKey)
		{
			// True only when a request for the key was pending.
			return oCache.remove(sFullKey) != null;
		}
	}

	
}
