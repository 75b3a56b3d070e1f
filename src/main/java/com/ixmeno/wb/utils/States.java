package com.ixmeno.wb.utils;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.json.JSONObject;

public class States 
{
	/** save list current visible position to bundle
	 * @param oList
	 * @param oState
	 */
	public static void getListPosition(ListView oList, Bundle oState)
	{
		Bundle oPos = new Bundle();
		try
		{
			oPos.putInt("savedPosition", oList.getFirstVisiblePosition());
			View oView = oList.getChildAt(0);
			// This is the pixel offset of the first visible child, negative when it is partly
			// scrolled off. It is 0 when the list has no children.
			oPos.putInt("savedListTop", (oView == null) ? 0 : oView.getTop());
			oState.putBundle("oListViewPos", oPos);
		}
		catch (Exception e) 
		{
			Log.e(e.getMessage());
		}
	}
	
	/** set list current visible position from bundle
	 * @param oList
	 * @param oState
	 */
	public static void setListPosition(ListView oList, Bundle oState)
	{
		try
		{
			// If the bundle holds no "oListViewPos", oPos is null. The exception is caught and
			// logged, and the list keeps its position.
			Bundle oPos = oState.getBundle("oListViewPos");
			oList.setSelectionFromTop(oPos.getInt("savedPosition"), oPos.getInt("savedListTop"));
		}
		catch (Exception e) 
		{
			Log.e(e.getMessage());
		}
	}
	
	/** get expandable list top position as JSONObject to restore it later
	 * @param oList
	 * @return
	 */
	public static JSONObject getListPosition(ExpandableListView oList)
	{
		// If a put fails, a partial object is returned. The matching setListPosition then logs the
		// missing key and changes nothing.
		JSONObject oPos = new JSONObject();
		try
		{
			oPos.put("savedPosition", oList.getFirstVisiblePosition());
			View oView = oList.getChildAt(0);
			oPos.put("savedListTop", (oView == null) ? 0 : oView.getTop());
		}
		catch (Exception e) 
		{
			Log.e(e.getMessage());
		}
		return oPos;
	}
	
	/** restore expandable list top position from JSONObject
	 * @param oList
	 * @param oPos
	 */
	public static void setListPosition(ExpandableListView oList, JSONObject oPos)
	{
		try
		{
			oList.setSelectionFromTop(oPos.getInt("savedPosition"), oPos.getInt("savedListTop"));
		}
		catch (Exception e)
		{
			Log.e(e.getMessage());
		}
	}
}
