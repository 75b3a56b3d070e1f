/*
 * Settings screen built from R.xml.prefs. It wires two buttons: one reopens the disclaimer in its
 * already-accepted, read-only mode, and the other asks for confirmation through Dialogs before
 * emptying the application-wide cache. It also notes whether it was opened with the "first
 * settings" action.
 */
package com.ixmeno.wb;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.ixmeno.wb.application.IxmenoApplication;
import com.ixmeno.wb.utils.Dialogs;
import com.ixmeno.wb.utils.RES;
import com.ixmeno.wb.utils.SimpleData;

/**
 * Активити настройки 
 *
 */
public class PrefsActivity extends PreferenceActivity
{	
	
	CheckBoxPreference oAccessContacts;				// настройка "Разрешить доступ к контактам"
	CheckBoxPreference oAccessSms;					// настройка "Разрешить доступ к SMS-сообщениям"
	boolean bContactsInitial;						// статус this.oAccessContacts при инициализации
	boolean bSmsInitial;							// статус this.oAccessSms при инициализации
	
    private Preference oClearCache;
    private Preference oDisclaimer;
    private Preference oDelRecBef;
    private SimpleData oSimpledata;
	/**
	 * Set when the launch intent's "sAction" is "first settings"; stays false when the extra is
	 * missing or holds another value.
	 */
	boolean bFirstSettings = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		
		oSimpledata = ((IxmenoApplication)getApplication()).getSimpleData();
		
        //кнопка показа декларации
        oDisclaimer = findPreference("butDisclaimer");
		oDisclaimer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{	
				Intent oIntent = new Intent(RES.INTENT_START_ACTIVITY_DISCLAIMER);
				// With "bActivated" true, DisclaimerActivity shows the checkbox locked and OK only
				// closes it, so acceptance is not recorded again.
				oIntent.putExtra("bActivated", true);					
				startActivity(oIntent);
				
				// Returning true marks the click as handled.
				return true;
			}
		});	
		
		//если активити запущена первый раз после первого запуска приложения
		String sAction = getIntent().getStringExtra("sAction");
		// The null check avoids a NullPointerException when no "sAction" extra was supplied.
		if (sAction != null)
		{
			if (sAction.equals("first settings"))
			{
				bFirstSettings = true;
			}
		}
		
		oClearCache = findPreference("butClearCache");
		oClearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				Dialogs.showDialogDeleteCache(oClearCache.getContext(), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Runs when Dialogs invokes this listener, and clears the cache held
						// statically on IxmenoApplication.
						IxmenoApplication.oCache.clear();				
					}							
				});
				return true;
			}
		});		
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
}
