package com.ixmeno.wb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmeno.wb.entity.items.Item.EItemType;
import com.ixmeno.wb.wb.ItemTopic;
import com.ixmeno.wb.wb.WBActivity;
import com.ixmeno.wb.wb.WBTopicActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class BoardTest extends BoardCase
{
	/** 25 English topics, older than the sample ones */
	void seed() throws Exception
	{
		JSONArray vTopics = new JSONArray();
		for (int i = 0; i < 25; i++)
			vTopics.put(new JSONObject().put("title", "Seeded topic " + i).put("locale", "en").put("age", 100000 + i));
		oServer.load(new JSONObject().put("topics", vTopics));
	}

	long sent(String sAction)
	{
		return oServer.vReceived.stream().filter(o -> sAction.equals(o.optString("a"))).count();
	}

	@Test
	public void readPagesRefreshesAndFiltersByLanguage() throws Exception
	{
		seed();
		WBActivity oBoard = board();
		SimpleListAdapter oList = list(oBoard, R.id.lvRead);
		assertEquals(EItemType.IT_BRD_READ_HEADER, oList.get(0).getType());
		assertEquals(22, oList.getCount());
		assertEquals(EItemType.IT_LOAD_MORE, last(oBoard, R.id.lvRead));
		assertEquals("Which phone camera app do you use? | Comments: 0 | 30 minutes ago |", board.Host.rows(oBoard.findViewById(R.id.lvRead)).get(1));

		scrollToEnd(oBoard, R.id.lvRead);
		assertTrue(oHost.waitFor(() -> list(oBoard, R.id.lvRead).getCount() == 29 && last(oBoard, R.id.lvRead) == EItemType.IT_BRD_TOPIC, 5000));
		assertEquals("Seeded topic 24", ((ItemTopic)list(oBoard, R.id.lvRead).get(28)).sTitle);

		row(oBoard, R.id.lvRead, 0).findViewById(R.id.imgRefresh).performClick();
		assertTrue(oHost.waitFor(() -> list(oBoard, R.id.lvRead).getCount() == 22, 5000));
		shadowOf(oBoard).clickMenuItem(R.id.om_refresh);
		assertTrue(oHost.waitFor(() -> sent("brd get topics") == 4 && list(oBoard, R.id.lvRead).getCount() == 22, 5000));

		oBoard.onContextItemSelected(new RoboMenuItem(R.id.cm_all_lang));
		assertTrue(oHost.waitFor(() -> list(oBoard, R.id.lvRead).getCount() == 22
			&& ((ItemTopic)list(oBoard, R.id.lvRead).get(2)).sTitle.equals("Ищу попутчиков в Казань"), 5000));
		assertEquals("All |", board.Host.rows(oBoard.findViewById(R.id.lvRead)).get(0));
	}

	@Test
	public void offlineShowsTheWarningAndLoadsOnceConnected() throws Exception
	{
		network(ConnectivityManager.TYPE_MOBILE, false);
		oData.setDisclaimer(1);
		WBActivity oBoard = oHost.launch(new Intent(oHost.oApp, WBActivity.class));
		assertTrue(oHost.waitFor(() -> last(oBoard, R.id.lvRead) == EItemType.IT_WARNING, 5000));
		network(ConnectivityManager.TYPE_MOBILE, true);
		assertTrue(oHost.waitFor(() -> last(oBoard, R.id.lvRead) == EItemType.IT_BRD_TOPIC, 10000));
	}

	@Test
	public void writeSendsTheTopicWithTheLocationAndReturnsToTheList() throws Exception
	{
		WBActivity oBoard = board();
		Location oLocation = new Location(LocationManager.NETWORK_PROVIDER);
		oLocation.setLongitude(37.5);
		oLocation.setLatitude(55.75);
		shadowOf((LocationManager)oHost.oApp.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, oLocation);
		header(oBoard, 1);
		((EditText)oBoard.findViewById(R.id.etTitle)).setText("   ");
		oBoard.findViewById(R.id.butSend).performClick();
		assertEquals("Enter a title", ShadowToast.getTextOfLatestToast());

		((EditText)oBoard.findViewById(R.id.etTitle)).setText(" Lost keys ");
		((EditText)oBoard.findViewById(R.id.etText)).setText("Near the station");
		network(ConnectivityManager.TYPE_MOBILE, false);
		oBoard.findViewById(R.id.butSend).performClick();
		assertTrue(oHost.waitFor(() -> oBoard.findViewById(R.id.butSend).getVisibility() == View.VISIBLE && oBoard.findViewById(R.id.butSend).isEnabled()
			&& oBoard.findViewById(R.id.butAddPic).getVisibility() == View.VISIBLE, 5000));
		network(ConnectivityManager.TYPE_MOBILE, true);
		assertTrue(oHost.waitFor(() -> oBoard.getConnected() == 2, 10000));
		oBoard.findViewById(R.id.butSend).performClick();
		assertFalse(oBoard.findViewById(R.id.butSend).isEnabled());
		assertTrue(oHost.waitFor(() -> list(oBoard, R.id.lvRead) != null && list(oBoard, R.id.lvRead).getCount() > 1
			&& ((ItemTopic)list(oBoard, R.id.lvRead).get(1)).sTitle.equals("Lost keys"), 5000));
		JSONObject oSent = oServer.vReceived.stream().filter(o -> o.optString("a").equals("brd topic add")).findFirst().get();
		assertEquals(1, sent("brd topic add"));
		assertEquals(37.5, oSent.getDouble("x"), 0.001);
		assertEquals(55.75, oSent.getDouble("y"), 0.001);
		assertEquals("Near the station", oSent.getString("text"));
	}

	@Test
	public void profileShowsMyTopicsAndOpeningOneLowersTheBadge() throws Exception
	{
		oServer.load(new JSONObject("{\"topics\":[{\"uid\":12,\"title\":\"Followed topic\",\"age\":5000,\"subs\":[1001],"
			+ "\"comments\":[{\"uid\":13,\"text\":\"one\",\"after\":10},{\"uid\":14,\"text\":\"two\",\"after\":20}]}]}"));
		WBActivity oBoard = board();
		assertTrue(oHost.waitFor(() -> badge(oBoard).getVisibility() == View.VISIBLE, 5000));
		assertEquals("1", badge(oBoard).getText().toString());

		header(oBoard, 2);
		assertTrue(oHost.waitFor(() -> list(oBoard, R.id.lvRead).getCount() == 2 && last(oBoard, R.id.lvRead) == EItemType.IT_BRD_TOPIC, 5000));
		assertEquals(EItemType.IT_BRD_PROFILE_HEADER, list(oBoard, R.id.lvRead).get(0).getType());
		assertEquals("2", ((TextView)row(oBoard, R.id.lvRead, 1).findViewById(R.id.tvNewComments)).getText().toString());

		row(oBoard, R.id.lvRead, 1).performClick();
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof WBTopicActivity, 5000));
		assertEquals(0, ((ItemTopic)list(oBoard, R.id.lvRead).get(1)).nUnreadComments);
		assertEquals(0, GrandActivity.ma_nNewWb.get());
		oHost.top().finish();
		assertTrue(oHost.waitFor(() -> oHost.top() == oBoard, 5000));
		assertEquals(View.GONE, badge(oBoard).getVisibility());
	}

	@Test
	public void searchFindsTopicsAndCommentsPagesAndWarns() throws Exception
	{
		seed();
		android.content.pm.ResolveInfo oRecognizer = new android.content.pm.ResolveInfo();
		oRecognizer.activityInfo = new android.content.pm.ActivityInfo();
		oRecognizer.activityInfo.packageName = "com.google.android.voicesearch";
		oRecognizer.activityInfo.name = "Recognizer";
		shadowOf(oHost.oApp.getPackageManager()).addResolveInfoForIntent(new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH), oRecognizer);
		WBActivity oBoard = board();
		oBoard.findViewById(R.id.btnVoice).performClick();
		oHost.run(50);
		shadowOf(oBoard).receiveResult(oHost.vOutside.get(0), android.app.Activity.RESULT_OK,
			new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, new java.util.ArrayList<String>(java.util.List.of("hiking"))));
		assertEquals("hiking", ((EditText)oBoard.findViewById(R.id.etSearch)).getText().toString());
		oBoard.findViewById(R.id.etSearch).dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		oBoard.findViewById(R.id.etSearch).dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
		assertTrue(oHost.waitFor(() -> list(oBoard, R.id.lvRead).getCount() == 1 && last(oBoard, R.id.lvRead) == EItemType.IT_BRD_TOPIC, 5000));

		oBoard.findViewById(R.id.btnSearchSwitch).performClick();
		((EditText)oBoard.findViewById(R.id.etSearch)).setText(" ");
		oBoard.findViewById(R.id.btnSearch).performClick();
		assertEquals("Enter text to search the board |", board.Host.rows(oBoard.findViewById(R.id.lvRead)).get(0));

		((EditText)oBoard.findViewById(R.id.etSearch)).setText("seeded");
		oBoard.findViewById(R.id.btnSearch).performClick();
		assertTrue(oHost.waitFor(() -> list(oBoard, R.id.lvRead).getCount() == 21 && last(oBoard, R.id.lvRead) == EItemType.IT_LOAD_MORE, 5000));
		Intent oStale = new Intent("com.ixmeno.wb.intents.PACKET_TO_APP").putExtra("sPacket",
			"{\"a\":\"brd search results\",\"text\":\"other\",\"page\":1,\"total count\":1,\"count\":1,\"results\":[]}");
		oHost.oApp.sendBroadcast(oStale);
		scrollToEnd(oBoard, R.id.lvRead);
		assertTrue(oHost.waitFor(() -> list(oBoard, R.id.lvRead).getCount() == 25 && last(oBoard, R.id.lvRead) == EItemType.IT_BRD_TOPIC, 5000));

		((EditText)oBoard.findViewById(R.id.etSearch)).setText("hello");
		oBoard.findViewById(R.id.btnSearch).performClick();
		assertTrue(oHost.waitFor(() -> last(oBoard, R.id.lvRead) == EItemType.IT_BRD_COMMENT && list(oBoard, R.id.lvRead).getCount() == 1, 5000));

		((EditText)oBoard.findViewById(R.id.etSearch)).setText("nothing like this");
		oBoard.findViewById(R.id.btnSearch).performClick();
		assertTrue(oHost.waitFor(() -> last(oBoard, R.id.lvRead) == EItemType.IT_WARNING, 5000));
		assertEquals("Nothing found |", board.Host.rows(oBoard.findViewById(R.id.lvRead)).get(0));
	}

	@Test
	public void linksOpenTheTopicOrTheComment() throws Exception
	{
		board();
		oHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appsite.example/wb/topic/4")));
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof WBTopicActivity && last(oHost.top(), R.id.lvList) == EItemType.IT_BRD_COMMENT_PLATE, 5000));
		assertEquals("Best hiking trails nearby?", ((ItemTopic)list(oHost.top(), R.id.lvList).get(1)).sTitle);
		oHost.top().finish();
		long nCreated = ((ItemTopic)list(oHost.top(), R.id.lvList).get(1)).nCreated + 300 * 1000;
		oHost.run(100);
		oHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appsite.example/wb/comment/4/" + nCreated)));
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof WBTopicActivity && last(oHost.top(), R.id.lvList) == EItemType.IT_BRD_COMMENT_PLATE, 5000));
		assertEquals("The ridge path north of town", ((com.ixmeno.wb.wb.ItemComment)list(oHost.top(), R.id.lvList).get(2)).getText());
	}

	@Test
	public void rotationKeepsTheListAndTheTypedTopic() throws Exception
	{
		board();
		oHost.oApp.sendBroadcast(new Intent("com.ixmeno.wb.intents.PACKET_TO_APP").putExtra("sPacket", "{\"a\":\"brd topics\",\"eof\":1,\"topics\":[{\"id\":50,\"title\":\"No author\"}]}"));
		assertTrue(oHost.waitFor(() -> list(oHost.top(), R.id.lvRead).getCount() == 5, 5000));
		oHost.recreate();
		WBActivity oBoard = oHost.top();
		assertEquals(5, list(oBoard, R.id.lvRead).getCount());
		header(oBoard, 1);
		((EditText)oBoard.findViewById(R.id.etTitle)).setText("Half written");
		oHost.recreate();
		assertEquals("Half written", ((EditText)oHost.top().findViewById(R.id.etTitle)).getText().toString());
	}
}
