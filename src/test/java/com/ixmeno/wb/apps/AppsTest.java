package com.ixmeno.wb.apps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixmeno.wb.BoardCase;
import com.ixmeno.wb.R;
import com.ixmeno.wb.entity.items.Item.EItemType;
import com.ixmeno.wb.service.MainService;

import java.util.Locale;

import org.junit.Test;

public class AppsTest extends BoardCase
{
	AppsActivity apps() throws Exception
	{
		oData.setDisclaimer(1);
		Intent oLauncher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(oHost.oApp.getPackageName());
		PackageManager oManager = oHost.oApp.getPackageManager();
		ActivityInfo oEntry = oManager.queryIntentActivities(oLauncher, 0).stream().filter(o -> o.loadLabel(oManager).toString().equals("Apps")).findFirst().get().activityInfo;
		AppsActivity oApps = oHost.launch(oLauncher.setClassName(oEntry.packageName, oEntry.name));
		assertTrue(oHost.waitFor(() -> oApps.getConnected() == MainService.CONNECTION_CONNECTED, 10000));
		return oApps;
	}

	void search(AppsActivity oApps, String sText)
	{
		((EditText)oApps.findViewById(R.id.etSearch)).setText(sText);
		oApps.findViewById(R.id.btnSearch).performClick();
	}

	long sent(String sAction)
	{
		return oServer.vReceived.stream().filter(o -> sAction.equals(o.optString("a"))).count();
	}

	void install(String sPackage)
	{
		PackageInfo oInfo = new PackageInfo();
		oInfo.packageName = sPackage;
		shadowOf(oHost.oApp.getPackageManager()).installPackage(oInfo);
	}

	@Test
	public void searchPagesAndWarns() throws Exception
	{
		apps();
		oHost.recreate();
		search(oHost.top(), "photo");
		oHost.recreate();
		AppsActivity oApps = oHost.top();
		assertTrue(oHost.waitFor(() -> last(oApps, R.id.lvList) == EItemType.IT_LOAD_MORE && list(oApps, R.id.lvList).getCount() == 11, 5000));
		int nIcon = BitmapFactory.decodeFile("stubs/icons/photo.png").getPixel(0, 0);
		assertTrue(oHost.waitFor(() -> ((BitmapDrawable)((ImageView)row(oApps, R.id.lvList, 0).findViewById(R.id.imgIcon)).getDrawable()).getBitmap().getPixel(0, 0) == nIcon, 5000));
		assertEquals("Photo editor | Photo Fix |", board.Host.rows(oApps.findViewById(R.id.lvList)).get(0).replaceAll(" \\| [^|]* ago \\|$", " |"));
		oHost.oApp.sendBroadcast(new Intent("com.ixmeno.wb.intents.PACKET_TO_APP").putExtra("sPacket",
			"{\"a\":\"extcont search result\",\"text\":\"other\",\"page\":1,\"count\":1,\"results\":[{\"id\":99,\"title\":\"stale\"}]}"));
		scrollToEnd(oApps, R.id.lvList);
		assertTrue(oHost.waitFor(() -> list(oApps, R.id.lvList).getCount() == 11 && last(oApps, R.id.lvList) == EItemType.IT_APPS, 5000));

		search(oApps, "nothing like this");
		assertTrue(oHost.waitFor(() -> last(oApps, R.id.lvList) == EItemType.IT_WARNING, 5000));
		assertEquals("Nothing found |", board.Host.rows(oApps.findViewById(R.id.lvList)).get(0));

		network(android.net.ConnectivityManager.TYPE_MOBILE, false);
		assertTrue(oHost.waitFor(() -> oApps.getConnected() == 0, 5000));
		search(oApps, "photo");
		assertEquals("No connection to the server. Check the network. |", board.Host.rows(oApps.findViewById(R.id.lvList)).get(0));

		network(android.net.ConnectivityManager.TYPE_MOBILE, true);
		assertTrue(oHost.waitFor(() -> oApps.getConnected() == MainService.CONNECTION_CONNECTED, 10000));
		search(oApps, "");
		assertEquals("Enter the name of an app to search |", board.Host.rows(oApps.findViewById(R.id.lvList)).get(0));
		Locale.setDefault(new Locale("ru"));
		try
		{
			search(oApps, "");
			assertTrue(oHost.waitFor(() -> last(oApps, R.id.lvList) == EItemType.IT_APPS && list(oApps, R.id.lvList).getCount() == 16, 5000));
			assertEquals(EItemType.IT_SIMPLE_HEADER, list(oApps, R.id.lvList).get(0).getType());
			search(oApps, "");
			search(oApps, "photo");
			assertTrue(oHost.waitFor(() -> last(oApps, R.id.lvList) == EItemType.IT_LOAD_MORE && list(oApps, R.id.lvList).getCount() == 11, 5000));
		}
		finally
		{
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void tappingAResultOpensTheAppOrItsMarketPageAndLogsIt() throws Exception
	{
		AppsActivity oApps = apps();
		search(oApps, "notes");
		assertTrue(oHost.waitFor(() -> last(oApps, R.id.lvList) == EItemType.IT_APPS, 5000));
		row(oApps, R.id.lvList, 0).performClick();
		oHost.run(200);
		assertTrue(oHost.vOutside.isEmpty());
		assertEquals(0, sent("extcont stat go"));

		install("com.android.vending");
		row(oApps, R.id.lvList, 0).performClick();
		oHost.run(200);
		assertEquals("market://details?id=org.example.notes", oHost.vOutside.get(0).getDataString());

		install("org.example.notes");
		ComponentName oMain = new ComponentName("org.example.notes", "org.example.notes.Main");
		shadowOf(oHost.oApp.getPackageManager()).addActivityIfNotPresent(oMain);
		IntentFilter oLaunch = new IntentFilter(Intent.ACTION_MAIN);
		oLaunch.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(oHost.oApp.getPackageManager()).addIntentFilterForActivity(oMain, oLaunch);
		row(oApps, R.id.lvList, 0).performClick();
		oHost.run(200);
		assertEquals(oMain, oHost.vOutside.get(1).getComponent());

		IntentFilter oFilter = new IntentFilter(Intent.ACTION_VIEW);
		oFilter.addDataScheme("http");
		shadowOf(oHost.oApp.getPackageManager()).addIntentFilterForActivity(oMain, oFilter);
		row(oApps, R.id.lvList, 0).performClick();
		oHost.run(200);
		assertEquals("http://notes.example/", oHost.vOutside.get(2).getDataString());
		assertEquals("org.example.notes", oHost.vOutside.get(2).getPackage());
		assertTrue(oHost.waitFor(() -> sent("extcont stat go") == 3, 5000));
	}
}
