package com.ixmeno.wb.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.ixmeno.wb.BoardCase;
import com.ixmeno.wb.wb.WBActivity;

import java.util.List;

import org.junit.Test;

public class ServiceTest extends BoardCase
{
	@Test
	public void connectsSaysHelloAndStoresIds() throws Exception
	{
		oServer.vModerators.add(1001L);
		WBActivity oBoard = board();
		assertEquals(1001, oData.getUid());
		assertEquals(32, oData.getHid().length());
		assertEquals("o1001", oData.getOid());
		assertTrue(WBActivity.ma_bModerator);
		assertFalse(WBActivity.ma_bAdmin);
	}

	@Test
	public void otherAppsCanNeitherPoseAsTheServiceNorSendThroughIt() throws Exception
	{
		board();
		PackageInfo oInfo = new PackageInfo();
		oInfo.packageName = "org.example.other";
		shadowOf(oHost.oApp.getPackageManager()).installPackage(oInfo);
		Context oOther = oHost.oApp.createPackageContext("org.example.other", 0);
		oOther.sendBroadcast(new Intent(MainService.INTENT_SERVICE_STATUS).putExtra("nConnected", 2).putExtra("bModerator", true).putExtra("bAdmin", true).putExtra("sConnType", "wifi"));
		oOther.sendBroadcast(new Intent(MainService.INTENT_PACKET_TO_SERVICE).putExtra("sPacket", "{\"a\":\"ping\",\"from\":\"other\"}"));
		oHost.oApp.sendBroadcast(new Intent(MainService.INTENT_PACKET_TO_SERVICE).putExtra("sPacket", "{\"a\":\"ping\",\"from\":\"app\"}"));
		assertTrue(oHost.waitFor(() -> oServer.vReceived.stream().anyMatch(o -> "app".equals(o.optString("from"))), 5000));
		assertFalse(oServer.vReceived.stream().anyMatch(o -> "other".equals(o.optString("from"))));
		assertFalse(WBActivity.ma_bModerator || WBActivity.ma_bAdmin);
	}

	@Test
	public void staysDownWhileDecisionsAreUnset() throws Exception
	{
		oHost.launch(new Intent(oHost.oApp, WBActivity.class));
		oHost.run(1500);
		assertNull(oHost.oService);
		assertEquals(0, oData.getUid());
	}

	@Test
	public void reconnectsWhenTheNetworkChanges() throws Exception
	{
		WBActivity oBoard = board();
		String sHid = oData.getHid();
		assertEquals("mobile", oHost.oService.get().sCurrentConnection);
		network(ConnectivityManager.TYPE_MOBILE, false);
		network(ConnectivityManager.TYPE_WIFI, true);
		assertTrue(oHost.waitFor(() -> oServer.vReceived.stream().filter(o -> "hello".equals(o.optString("a"))).count() == 2, 10000));
		// the board still shows the mobile connection: wait for the wifi one's hello ok and its status
		assertTrue(oHost.waitFor(() -> oHost.oService.get().nConnected.get() == MainService.CONNECTION_CONNECTED, 5000));
		oHost.run(100);
		assertEquals(1001, oData.getUid());
		assertEquals(sHid, oData.getHid());
		assertEquals(List.of("mobile", "wifi"), oServer.vReceived.stream().filter(o -> "hello".equals(o.optString("a"))).map(o -> o.optString("conn type")).toList());

		network(ConnectivityManager.TYPE_WIFI, false);
		assertTrue(oHost.waitFor(() -> oBoard.getConnected() == MainService.CONNECTION_NOT_CONNECTED, 5000));
	}

	@Test
	public void bootPackageAndAlarmStartTheService() throws Exception
	{
		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.ixmeno.wb")));
		deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.example.other")));
		assertEquals(MainService.class.getName(), shadowOf(oHost.oApp).getNextStartedService().getComponent().getClassName());
		assertEquals(MainService.class.getName(), shadowOf(oHost.oApp).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(oHost.oApp).getNextStartedService());

		board();
		AlarmManager oAlarms = (AlarmManager)oHost.oApp.getSystemService(Context.ALARM_SERVICE);
		assertEquals(10 * 60 * 1000, shadowOf(oAlarms).peekNextScheduledAlarm().interval);
		shadowOf(oAlarms).peekNextScheduledAlarm().operation.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(oHost.oApp).getNextStartedService());
	}

	/** a system broadcast, delivered to the manifest's receivers as Android resolves them */
	void deliver(Intent oIntent) throws Exception
	{
		for (ResolveInfo oInfo : oHost.oApp.getPackageManager().queryBroadcastReceivers(oIntent, 0))
			((BroadcastReceiver)Class.forName(oInfo.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(oHost.oApp, oIntent);
	}

	@Test
	public void selfStopTimerStopsTheServiceWhenTheAppIsNotOnTop() throws Exception
	{
		WBActivity oBoard = board();
		MainService oService = oHost.oService.get();
		Timers oTimers = new Timers(oService);
		oTimers.new SelfStopTimerTask(oService).run();
		assertFalse(shadowOf(oService).isStoppedBySelf());

		oBoard.finish();
		oHost.run(50);
		oTimers.new SelfStopTimerTask(oService).run();
		assertTrue(oHost.waitFor(() -> oHost.oService == null, 1000));
	}
}
