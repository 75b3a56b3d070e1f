package com.ixmeno.wb.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.widget.Toast;

import com.ixmeno.wb.R;

public class Dialogs 
{
	/**
	 * oContext must be able to host a window, usually an Activity.
	 */
	public static void showDialog(Context oContext, String sHeader, String sText)
	{
        AlertDialog oDialog = new AlertDialog.Builder(oContext).create();
        oDialog.setTitle(sHeader);
        oDialog.setMessage(sText);
        // The button label is fixed rather than read from resources. The listener does nothing
        // because the dialog closes itself on any button click.
        oDialog.setButton("Ok", new OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                return;
            }
        });
        oDialog.show();
	}
	
	
	public static void showDialogWbLegend(Context oContext)
	{
		Resources oRes = oContext.getResources();
		showDialog(oContext, oRes.getString(R.string.wb_dialog_header), oRes.getString(R.string.wb_dialog));
	}
	
	
	public static void showDialogDeleteRecent(Context oContext, OnClickListener oListenerYes)
	{
		Resources oRes = oContext.getResources();
        AlertDialog oDialog = new AlertDialog.Builder(oContext).create();
        oDialog.setTitle(oRes.getString(R.string.menu_del_recbef));
        oDialog.setMessage(oRes.getString(R.string.dialog_au_sure));
        oDialog.setButton(oRes.getString(android.R.string.yes), oListenerYes);
        // "No" only closes the dialog. Only oListenerYes performs the delete.
        oDialog.setButton2(oRes.getString(android.R.string.no), new OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                return;
            }
        });
        oDialog.show();
	}


	public static void showDialogDeleteCache(Context oContext, OnClickListener oListenerYes)
	{
		Resources oRes = oContext.getResources();
        AlertDialog oDialog = new AlertDialog.Builder(oContext).create();
        oDialog.setTitle(oRes.getString(R.string.prefs_clear_cache));
        oDialog.setMessage(oRes.getString(R.string.dialog_au_sure));
        oDialog.setButton(oRes.getString(android.R.string.yes), oListenerYes);
        oDialog.setButton2(oRes.getString(android.R.string.no), new OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                return;
            }
        });
        oDialog.show();
	}
	
	
	public static void showTopicDelete(Context oContext, OnClickListener oListenerYes)
	{
		Resources oRes = oContext.getResources();
        AlertDialog oDialog = new AlertDialog.Builder(oContext).create();
        oDialog.setTitle(oRes.getString(R.string.menu_del_topic));
        oDialog.setMessage(oRes.getString(R.string.dialog_au_sure));
        oDialog.setButton(oRes.getString(android.R.string.yes), oListenerYes);
        oDialog.setButton2(oContext.getResources().getString(android.R.string.no), new OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                return;
            }
        });
        oDialog.show();
	}

	
	public static void showUpdateDialog(Context oContext, long nMega, long nFeatures, long nBugs, OnClickListener oListenerYes, OnClickListener oListenerNo)
	{
		Resources oRes = oContext.getResources();
        AlertDialog oDialog = new AlertDialog.Builder(oContext).create();
        oDialog.setTitle(oRes.getString(R.string.update_available));
        String sMessage = "";
        // Adds one line per nonzero count, and the question always comes last. With nMega=0,
        // nFeatures=2 and nBugs=1, the message is the features line, the bugs line, then the
        // question.
        if(nMega > 0)
        	sMessage = sMessage + StringUtils.Form1D(oContext, R.string.update_new_mega_features, nMega) + "\n";
        if(nFeatures > 0)
        	sMessage = sMessage + StringUtils.Form1D(oContext, R.string.update_new_features, nFeatures) + "\n";
        if(nBugs > 0)
        	sMessage = sMessage + StringUtils.Form1D(oContext, R.string.update_bugs_fixed, nBugs) + "\n";
        sMessage = sMessage + oContext.getResources().getString(R.string.update_want_update_now);
        
        oDialog.setMessage(sMessage);
        oDialog.setButton(oRes.getString(android.R.string.yes), oListenerYes);
        // Unlike the delete dialogs, here the caller handles the "No" answer.
        oDialog.setButton2(oContext.getResources().getString(android.R.string.no), oListenerNo);
        oDialog.show();
	}
	
	
	public static void showShortToast(Context oContext, int nId)
	{
		Toast.makeText(oContext, oContext.getResources().getString(nId), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Unlike the other toast helpers, this one does not call show(), so the caller must show the
	 * returned Toast.
	 */
	public static Toast showShortToastEx(Context oContext, String sText)
	{
		return Toast.makeText(oContext, sText, Toast.LENGTH_SHORT);
	}
	
	public static void showLongToast(Context oContext, int nId)
	{
		Toast.makeText(oContext, oContext.getResources().getString(nId), Toast.LENGTH_LONG).show();
	}
	
}
