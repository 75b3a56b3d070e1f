package com.ixmeno.wb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmeno.wb.application.IxmenoApplication;
import com.ixmeno.wb.entity.items.Item;
import com.ixmeno.wb.service.MainService;
import com.ixmeno.wb.utils.SimpleData;
import com.ixmeno.wb.wb.WBActivity;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import board.BoardServer;
import board.Host;

/** the app under Robolectric against the board server's replacement with the sample data */
@RunWith(RobolectricTestRunner.class)
public abstract class BoardCase
{
	protected BoardServer oServer;
	protected Host oHost;
	protected SimpleData oData;

	@Before
	public void start() throws Exception
	{
		oServer = new BoardServer(0, Path.of("stubs/board.json"));
		oServer.nCaptchaInterval = 0;
		oHost = new Host("127.0.0.1", oServer.getPort());
		oData = ((IxmenoApplication)oHost.oApp).getSimpleData();
		network(ConnectivityManager.TYPE_MOBILE, true);
		network(ConnectivityManager.TYPE_WIFI, false);
	}

	@After
	public void stop() throws Exception
	{
		oHost.close();
		oServer.close();
	}

	/** the board after the disclaimer was accepted, connected and showing the server's topics */
	protected WBActivity board() throws Exception
	{
		oData.setDisclaimer(1);
		WBActivity oBoard = oHost.launch(new Intent(oHost.oApp, WBActivity.class));
		assertTrue(oHost.waitFor(() -> oBoard.getConnected() == MainService.CONNECTION_CONNECTED && list(oBoard, R.id.lvRead).getCount() > 1
			&& list(oBoard, R.id.lvRead).get(1).getType() == Item.EItemType.IT_BRD_TOPIC, 10000));
		return oBoard;
	}

	/** the list scrolled to its end */
	protected static void scrollToEnd(GrandActivity oActivity, int nList)
	{
		ListView oList = oActivity.findViewById(nList);
		int nCount = oList.getAdapter().getCount();
		oActivity.onListScroll.onScroll(oList, nCount - 5, 5, nCount);
	}

	/** header button nButton: 0 read, 1 write, 2 profile */
	protected static void header(GrandActivity oActivity, int nButton)
	{
		ViewGroup llButtons = oActivity.findViewById(R.id.llWbControlButtons);
		llButtons.getChildAt(nButton * 2).findViewById(R.id.butWB).performClick();
	}

	protected void network(int nType, boolean bConnected)
	{
		ConnectivityManager oManager = (ConnectivityManager)oHost.oApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State eState = bConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		shadowOf(oManager).setNetworkInfo(nType, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(eState.name()), nType, 0, true, eState));
		oHost.oApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** the new-topics badge on the profile button */
	protected static TextView badge(GrandActivity oActivity)
	{
		ViewGroup llButtons = oActivity.findViewById(R.id.llWbControlButtons);
		return llButtons.getChildAt(4).findViewById(R.id.tvWBNew);
	}

	protected static SimpleListAdapter list(GrandActivity oActivity, int nList)
	{
		ListView oList = oActivity.findViewById(nList);
		return oList == null ? null : (SimpleListAdapter)oList.getAdapter();
	}

	/** the type of the list's last row, null for none */
	protected static Item.EItemType last(GrandActivity oActivity, int nList)
	{
		SimpleListAdapter oList = list(oActivity, nList);
		return oList == null || oList.getCount() == 0 ? null : oList.get(oList.getCount() - 1).getType();
	}

	/** row nRow as the list draws it */
	protected static View row(GrandActivity oActivity, int nList, int nRow)
	{
		ListView oList = oActivity.findViewById(nList);
		return oList.getAdapter().getView(nRow, null, oList);
	}
}
