package com.ixmeno.wb.utils;

import android.content.Context;

import com.ixmeno.wb.R;
import com.ixmeno.wb.SimpleListAdapter;
import com.ixmeno.wb.entity.items.ItemWarning;

/** class to add warning items to lists
 *
 */
public class Warnings 
{
	/** add warning item showing 'not connected' message
	 * @param oAdapter
	 * @param oContext
	 */
	public static void showNotConnected(SimpleListAdapter oAdapter, Context oContext)
	{
		// The third argument is the item's key. It is fixed English text, separate from the
		// localized message shown to the user.
		showWarning(oAdapter, 
					oContext.getResources().getString(R.string.dialog_not_connected_verb),
					"not connected",
					R.drawable.item_icon_info);
	}
	
	/** add warning item showing 'nothing found' message
	 * @param oAdapter
	 * @param oContext
	 */
	public static void showNothingFound(SimpleListAdapter oAdapter, Context oContext)
	{
		showWarning(oAdapter,
						oContext.getResources().getString(R.string.share_dialog_nothing_found),
						"nothing found",
						R.drawable.item_icon_info);
	}
	

	/** create simple warning (info) item
	 * @param oAdapter
	 * @param sMessage
	 * @param sKey
	 * @param nDrawable
	 */
	private static void showWarning(SimpleListAdapter oAdapter, String sMessage, String sKey, int nDrawable)
	{
		// The item is appended to the adapter and the list is refreshed. Calling this twice adds
		// two warning items.
		oAdapter.addItem(new ItemWarning(sMessage, sKey, nDrawable));
		oAdapter.notifyDataSetChanged();
	}
}
