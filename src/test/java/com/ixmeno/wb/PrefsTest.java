package com.ixmeno.wb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.ixmeno.wb.application.IxmenoApplication;
import com.ixmeno.wb.wb.WBActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PrefsTest extends BoardCase
{
	void click(PrefsActivity oPrefs, String sKey)
	{
		Preference oPref = oPrefs.findPreference(sKey);
		oPref.getOnPreferenceClickListener().onPreferenceClick(oPref);
	}

	@Test
	public void settingsChangeTheScreensAndTheService() throws Exception
	{
		oServer.load(new JSONObject("{\"topics\":[{\"uid\":12,\"title\":\"Followed topic\",\"age\":5000,\"subs\":[1001],"
			+ "\"comments\":[{\"uid\":13,\"text\":\"one\",\"after\":10}]}]}"));
		PreferenceManager.getDefaultSharedPreferences(oHost.oApp).edit().putBoolean("cbNotifyEnabled", false).commit();
		WBActivity oBoard = board();
		assertTrue(oHost.waitFor(() -> "1".equals(badge(oBoard).getText().toString()), 5000));
		oHost.run(200);
		assertNull(shadowOf((NotificationManager)oHost.oApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));

		shadowOf(oBoard).clickMenuItem(R.id.menu_settings);
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof PrefsActivity, 5000));
		PrefsActivity oPrefs = oHost.top();
		PreferenceManager.getDefaultSharedPreferences(oHost.oApp).edit().putBoolean("cbRotateEnabled", false).putString("cbImagesSize", "2").commit();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, oBoard.getRequestedOrientation());
		assertFalse(GrandActivity.ma_bImagesOn);
		PreferenceManager.getDefaultSharedPreferences(oHost.oApp).edit().putString("cbImagesSize", "3").commit();
		assertTrue(GrandActivity.ma_bImagesOn);
		PreferenceManager.getDefaultSharedPreferences(oHost.oApp).edit().putString("cbImagesSize", "1").commit();
		assertFalse(GrandActivity.ma_bImagesOn);

		IxmenoApplication.oCache.put("key-m", new byte[] {1, 2, 3}, 60);
		click(oPrefs, "butClearCache");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		oHost.run(50);
		assertNull(IxmenoApplication.oCache.get("key-m"));

		click(oPrefs, "butDisclaimer");
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof DisclaimerActivity, 5000));
		DisclaimerActivity oDisclaimer = oHost.top();
		assertTrue(((CheckBox)oDisclaimer.findViewById(R.id.cbAgree)).isChecked());
		assertFalse(oDisclaimer.findViewById(R.id.cbAgree).isEnabled());
		oDisclaimer.findViewById(R.id.btnOk).performClick();
		assertTrue(oHost.waitFor(() -> oHost.top() == oPrefs, 5000));
	}

	@Test
	public void testScreenOpensWithItsBody() throws Exception
	{
		TestActivity oTest = oHost.launch(new Intent(oHost.oApp, TestActivity.class));
		assertNotNull(oTest.findViewById(R.id.flBody));
		assertFalse(oTest.isFinishing());
	}
}
