package com.ixmeno.wb.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.ixmeno.wb.BoardCase;
import com.ixmeno.wb.R;
import com.ixmeno.wb.application.CrashSender;
import com.ixmeno.wb.utils.Dates;
import com.ixmeno.wb.wb.WBActivity;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BackgroundTest extends BoardCase
{
	long sent(String sAction)
	{
		return oServer.vReceived.stream().filter(o -> sAction.equals(o.optString("a"))).count();
	}

	NotificationManager notifications()
	{
		return (NotificationManager)oHost.oApp.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void newPostsSetTheBadgeAndTheNotificationThatOpensMyTopics() throws Exception
	{
		oServer.load(new JSONObject("{\"topics\":[{\"uid\":12,\"title\":\"Followed topic\",\"age\":5000,\"subs\":[1001],"
			+ "\"comments\":[{\"uid\":13,\"text\":\"one\",\"after\":10}]}]}"));
		WBActivity oBoard = board();
		assertTrue(oHost.waitFor(() -> shadowOf(notifications()).getNotification(1) != null, 5000));
		Notification oNotification = shadowOf(notifications()).getNotification(1);
		assertEquals("New comments in 1 of your topics", shadowOf(oNotification).getContentText().toString());
		assertEquals(Dates.isDayTime(), oNotification.sound != null);
		assertEquals("1", badge(oBoard).getText().toString());
		notifications().cancel(1);
		oBoard.refreshNewContentWb();
		oHost.run(300);
		assertNull(shadowOf(notifications()).getNotification(1));

		MainService oService = oHost.oService.get();
		long nAsked = sent("brd subs get fresh topics");
		Timers oTimers = new Timers(oService);
		oTimers.new AskNewTimerTask(oService).run();
		oTimers.new AskNewTimerTask(oService).run();
		assertTrue(oHost.waitFor(() -> sent("brd subs get fresh topics") == nAsked + 1, 5000));

		oHost.launch(shadowOf(oNotification.contentIntent).getSavedIntent());
		assertTrue(oHost.waitFor(() -> oHost.top() != oBoard && list(oHost.top(), R.id.lvRead) != null && list(oHost.top(), R.id.lvRead).getCount() == 2, 5000));
		row(oHost.top(), R.id.lvRead, 1).performClick();
		assertTrue(oHost.waitFor(() -> last(oHost.top(), R.id.lvList) != null, 5000));
		oBoard.refreshNewContentWb();
		assertTrue(oHost.waitFor(() -> shadowOf(notifications()).getNotification(1) == null, 5000));
	}

	@Test
	public void updatePacketsOfferTheUpdateUntilDeclined() throws Exception
	{
		WBActivity oBoard = board();
		oServer.push(new JSONObject("{\"a\":\"update\",\"ver\":2,\"type\":\"soft\",\"mega\":0,\"features\":2,\"bugs\":1}"));
		assertTrue(oHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New features: 2\nBugs fixed: 1\nUpdate now?", shadowOf(oDialog).getMessage().toString());
		oDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		oHost.run(50);
		assertEquals(2, oData.getDeclinedUpVersion());
		assertEquals(2, oData.getUpVersion());
		ShadowAlertDialog.reset();
		oServer.push(new JSONObject("{\"a\":\"update\",\"ver\":2,\"type\":\"soft\",\"features\":2}"));
		oServer.push(new JSONObject("{\"a\":\"update\",\"ver\":4,\"type\":\"moders\",\"features\":5}"));
		oHost.run(500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		oServer.push(new JSONObject("{\"a\":\"update\",\"ver\":3,\"type\":\"hard\",\"mega\":1}"));
		assertTrue(oHost.waitFor(() -> shadowOf(notifications()).getNotification(0) != null, 5000));
		oServer.push(new JSONObject("{\"a\":\"notify\",\"ver\":1,\"type\":\"info\",\"en\":{\"header\":\"Maintenance\",\"message\":\"Back at noon\"}}"));
		assertTrue(oHost.waitFor(() -> shadowOf(notifications()).getNotification(2) != null, 5000));
		shadowOf(notifications()).getNotification(0).contentIntent.send();
		assertTrue(oHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		assertEquals("Major new features: 1\nUpdate now?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		oHost.run(100);
		assertEquals("market://details?id=com.ixmeno.wb", oHost.vOutside.get(oHost.vOutside.size() - 1).getDataString());
	}

	@Test
	public void notifyConfigAndStatPackets() throws Exception
	{
		board();
		oServer.push(new JSONObject("{\"a\":\"notify\",\"ver\":1,\"type\":\"info\",\"en\":{\"header\":\"Maintenance\",\"message\":\"Back at noon\"},"
			+ "\"ru\":{\"header\":\"Работы\",\"message\":\"До полудня\"}}"));
		assertTrue(oHost.waitFor(() -> shadowOf(notifications()).getNotification(2) != null, 5000));
		assertEquals("Maintenance", shadowOf(shadowOf(notifications()).getNotification(2)).getContentTitle().toString());
		assertEquals("Back at noon", shadowOf(shadowOf(notifications()).getNotification(2)).getContentText().toString());

		oServer.push(new JSONObject("{\"a\":\"config\",\"addr\":\"127.0.0.1\",\"port\":9999}"));
		oServer.push(new JSONObject("{\"a\":\"stat\",\"users\":12}"));
		assertTrue(oHost.waitFor(() -> MainService.SERVER_PORT.get() == 9999 && oData.getStat().contains("\"users\":12"), 5000));
	}

	@Test
	public void crashIsSentOnTheNextConnectionAndStatisticsOnce() throws Exception
	{
		PackageInfo oMarket = new PackageInfo();
		oMarket.packageName = "com.android.vending";
		shadowOf(oHost.oApp.getPackageManager()).installPackage(oMarket);
		CrashReportData oReport = new CrashReportData();
		oReport.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
		new CrashSender(oData).send(oReport);

		board();
		assertTrue(oHost.waitFor(() -> sent("log crash") == 1 && sent("log nf stats") == 1, 5000));
		JSONObject oCrash = new JSONObject(oServer.vReceived.stream().filter(o -> o.optString("a").equals("log crash")).findFirst().get().getString("crash"));
		assertEquals("java.lang.IllegalStateException: boom", oCrash.getString("STACK_TRACE"));
		assertEquals("", oData.getLastCrash());
		assertEquals("{\"google.market\":true}", oData.getAppsInstalled());

		oHost.close();
		board();
		oHost.run(300);
		assertEquals(1, sent("log crash"));
		assertEquals(1, sent("log nf stats"));
	}
}
