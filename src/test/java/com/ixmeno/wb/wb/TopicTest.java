package com.ixmeno.wb.wb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.ixmeno.wb.BoardCase;
import com.ixmeno.wb.R;
import com.ixmeno.wb.entity.items.Item;
import com.ixmeno.wb.entity.items.Item.EItemType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TopicTest extends BoardCase
{
	/** a topic (id 8) with eight comments (ids 9 to 16), newest of all */
	void seed() throws Exception
	{
		JSONArray vComments = new JSONArray();
		for (int i = 1; i <= 8; i++)
			vComments.put(new JSONObject().put("uid", i == 3 ? 12 : 13).put("text", "comment " + i).put("after", i * 10));
		oServer.load(new JSONObject().put("topics", new JSONArray().put(new JSONObject().put("uid", 12).put("title", "Long talk").put("text", "About things").put("comments", vComments))));
	}

	/** the topic screen opened from the board's row for the topic */
	WBTopicActivity open(long nId) throws Exception
	{
		WBActivity oBoard = board();
		for (int i = 0; i < list(oBoard, R.id.lvRead).getCount(); i++)
			if (list(oBoard, R.id.lvRead).get(i) instanceof ItemTopic && ((ItemTopic)list(oBoard, R.id.lvRead).get(i)).nId == nId)
				row(oBoard, R.id.lvRead, i).performClick();
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof WBTopicActivity && last(oHost.top(), R.id.lvList) == EItemType.IT_BRD_COMMENT_PLATE, 5000));
		return oHost.top();
	}

	/** the rows' types and the comments' texts */
	String rows(WBTopicActivity oTopic)
	{
		StringBuilder sRes = new StringBuilder();
		for (int i = 0; i < list(oTopic, R.id.lvList).getCount(); i++)
		{
			Item oItem = list(oTopic, R.id.lvList).get(i);
			sRes.append(oItem instanceof ItemComment ? ((ItemComment)oItem).getText() : oItem.getType().name()).append(",");
		}
		return sRes.toString();
	}

	@Test
	public void topicShowsItsCommentsAndLoadsEarlierAndLaterOnes() throws Exception
	{
		seed();
		WBTopicActivity oTopic = open(8);
		assertEquals("IT_BRD_TOPIC_HEADER,IT_BRD_BIG_TOPIC,IT_LOAD_PREV,comment 4,comment 5,comment 6,comment 7,comment 8,IT_BRD_COMMENT_PLATE,", rows(oTopic));

		row(oTopic, R.id.lvList, 2).performClick();
		assertTrue(oHost.waitFor(() -> list(oTopic, R.id.lvList).getCount() == 11, 5000));
		assertEquals("IT_BRD_TOPIC_HEADER,IT_BRD_BIG_TOPIC,comment 1,comment 2,comment 3,comment 4,comment 5,comment 6,comment 7,comment 8,IT_BRD_COMMENT_PLATE,", rows(oTopic));

		oServer.load(new JSONObject("{\"topics\":[{\"id\":8,\"comments\":[{\"uid\":14,\"text\":\"comment 9\"}]}]}"));
		row(oTopic, R.id.lvList, 10).findViewById(R.id.butLoadMore).performClick();
		assertTrue(oHost.waitFor(() -> list(oTopic, R.id.lvList).getCount() == 12, 5000));
		assertTrue(rows(oTopic).endsWith("comment 8,comment 9,IT_BRD_COMMENT_PLATE,"));

		row(oTopic, R.id.lvList, 0).findViewById(R.id.imgRefresh).performClick();
		assertTrue(oHost.waitFor(() -> list(oTopic, R.id.lvList).getCount() == 9, 5000));
		assertTrue(rows(oTopic).contains("IT_LOAD_PREV,comment 5,"));

		oHost.oApp.sendBroadcast(new Intent("com.ixmeno.wb.intents.PACKET_TO_APP").putExtra("sPacket",
			"{\"a\":\"brd comments\",\"id\":1,\"dir\":1,\"eof\":1,\"comments\":[{\"id\":99,\"text\":\"for another topic\",\"created\":1,\"author\":\"an\"}]}"));
		oHost.run(200);
		assertFalse(rows(oTopic).contains("for another topic"));

		header(oTopic, 1);
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof WBActivity && oHost.top().findViewById(R.id.etTitle) != null, 5000));
	}

	@Test
	public void searchOnTheTopicScreenComesBackToTheBoard() throws Exception
	{
		WBTopicActivity oTopic = open(4);
		oTopic.findViewById(R.id.btnSearchSwitch).performClick();
		((EditText)oTopic.findViewById(R.id.etSearch)).setText("ridge");
		oTopic.findViewById(R.id.btnSearch).performClick();
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof WBActivity && last(oHost.top(), R.id.lvRead) == EItemType.IT_BRD_COMMENT, 5000));
	}

	@Test
	public void commentInContextShowsTheCommentsAroundIt() throws Exception
	{
		seed();
		WBActivity oBoard = board();
		oBoard.findViewById(R.id.btnSearchSwitch).performClick();
		((EditText)oBoard.findViewById(R.id.etSearch)).setText("comment 3");
		oBoard.findViewById(R.id.btnSearch).performClick();
		assertTrue(oHost.waitFor(() -> last(oBoard, R.id.lvRead) == EItemType.IT_BRD_COMMENT, 5000));
		row(oBoard, R.id.lvRead, 0).performClick();
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof WBTopicActivity && rows(oHost.top()).endsWith("comment 5,IT_BRD_COMMENT_PLATE,"), 5000));
		assertEquals("IT_BRD_TOPIC_HEADER,IT_BRD_BIG_TOPIC,comment 1,comment 2,comment 3,comment 4,comment 5,IT_BRD_COMMENT_PLATE,", rows(oHost.top()));
	}

	@Test
	public void toolbarExpandsSharesAndCopies() throws Exception
	{
		oServer.load(new JSONObject("{\"topics\":[{\"id\":4,\"comments\":[{\"uid\":14,\"text\":\"Tea & cake\"}]}]}"));
		WBTopicActivity oTopic = open(4);
		row(oTopic, R.id.lvList, 1).performClick();
		assertTrue(list(oTopic, R.id.lvList).get(1).getExpanded());
		row(oTopic, R.id.lvList, 2).performClick();
		assertFalse(list(oTopic, R.id.lvList).get(1).getExpanded());
		assertTrue(list(oTopic, R.id.lvList).get(2).getExpanded());

		row(oTopic, R.id.lvList, 1).findViewById(R.id.butTwitter).performClick();
		row(oTopic, R.id.lvList, 3).findViewById(R.id.butVkontact).performClick();
		oHost.run(300);
		assertEquals("http://www.appsite.example/wb/topic/4", oHost.vOutside.get(0).getData().getQueryParameter("url"));
		assertTrue(oHost.vOutside.get(0).getData().getQueryParameter("text").endsWith("Best hiking trails nearby?Looking for a half-day walk: lakes & views. #hiking"));
		assertTrue(oHost.vOutside.get(1).getData().getQueryParameter("url").startsWith("http://www.appsite.example/wb/comment/4/"));
		assertEquals("Tea & cake", oHost.vOutside.get(1).getData().getQueryParameter("description"));
		assertTrue(oHost.waitFor(() -> oServer.vReceived.stream().filter(o -> o.optString("a").equals("log share")).count() == 2, 5000));

		ClipboardManager oClipboard = (ClipboardManager)oTopic.getSystemService(Context.CLIPBOARD_SERVICE);
		row(oTopic, R.id.lvList, 1).findViewById(R.id.butCopy).performClick();
		assertEquals("Best hiking trails nearby?\nLooking for a half-day walk: lakes & views. #hiking", oClipboard.getText().toString());
		assertEquals("Topic copied", ShadowToast.getTextOfLatestToast());
		row(oTopic, R.id.lvList, 2).findViewById(R.id.butCopyUrl).performClick();
		assertEquals("http://www.appsite.example/wb/comment/4/" + ((ItemComment)list(oTopic, R.id.lvList).get(2)).nCreated, oClipboard.getText().toString());
		assertEquals("Comment link copied", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void subscribeAndUnsubscribe() throws Exception
	{
		WBTopicActivity oTopic = open(4);
		row(oTopic, R.id.lvList, 0).findViewById(R.id.imgSubscribe).performClick();
		assertFalse(row(oTopic, R.id.lvList, 0).findViewById(R.id.imgSubscribe).isEnabled());
		assertTrue(oHost.waitFor(() -> ((ItemWBTopicHeader)list(oTopic, R.id.lvList).get(0)).getSubscribed(), 5000));
		assertTrue(row(oTopic, R.id.lvList, 0).findViewById(R.id.imgSubscribe).isEnabled());

		header(oTopic, 2);
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof WBActivity && last(oHost.top(), R.id.lvRead) == EItemType.IT_BRD_TOPIC, 5000));
		assertEquals(4, ((ItemTopic)list(oHost.top(), R.id.lvRead).get(1)).nId);

		row(oHost.top(), R.id.lvRead, 1).performClick();
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof WBTopicActivity && last(oHost.top(), R.id.lvList) == EItemType.IT_BRD_COMMENT_PLATE, 5000));
		WBTopicActivity oAgain = oHost.top();
		row(oAgain, R.id.lvList, 0).findViewById(R.id.imgSubscribe).performClick();
		assertTrue(oHost.waitFor(() -> !((ItemWBTopicHeader)list(oAgain, R.id.lvList).get(0)).getSubscribed(), 5000));
	}

	@Test
	public void commentIsSentTrimmedAndShownBeforeThePlate() throws Exception
	{
		WBTopicActivity oTopic = open(4);
		row(oTopic, R.id.lvList, 3).findViewById(R.id.butSend).performClick();
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof WbEnterCommentActivity, 5000));
		WbEnterCommentActivity oWrite = oHost.top();
		oWrite.findViewById(R.id.butSend).performClick();
		assertEquals("The comment is empty", ShadowToast.getTextOfLatestToast());
		((EditText)oWrite.findViewById(R.id.etText)).setText("  Try the lake loop  ");
		network(android.net.ConnectivityManager.TYPE_MOBILE, false);
		oWrite.findViewById(R.id.butSend2).performClick();
		assertTrue(oHost.waitFor(() -> oWrite.findViewById(R.id.butSend2).getVisibility() == android.view.View.VISIBLE && oWrite.findViewById(R.id.etText).isEnabled(), 5000));
		network(android.net.ConnectivityManager.TYPE_MOBILE, true);
		assertTrue(oHost.waitFor(() -> oWrite.getConnected() == 2, 10000));
		oWrite.findViewById(R.id.butSend2).performClick();
		assertTrue(oHost.waitFor(() -> oHost.top() == oTopic, 5000));
		assertEquals("IT_BRD_TOPIC_HEADER,IT_BRD_BIG_TOPIC,The ridge path north of town,Try the lake loop,IT_BRD_COMMENT_PLATE,", rows(oTopic));

		row(oTopic, R.id.lvList, 4).findViewById(R.id.butSend).performClick();
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof WbEnterCommentActivity, 5000));
		WbEnterCommentActivity oBack = oHost.top();
		((EditText)oBack.findViewById(R.id.etText)).setText("Or the ridge");
		oBack.findViewById(R.id.butSend2).performClick();
		oBack.onBackPressed();
		assertTrue(oHost.waitFor(() -> rows(oTopic).endsWith("Try the lake loop,Or the ridge,IT_BRD_COMMENT_PLATE,"), 5000));
	}

	@Test
	public void moderatorsDeleteCommentsAndTopics() throws Exception
	{
		WBTopicActivity oTopic = open(1);
		assertEquals(4, ((android.view.ViewGroup)row(oTopic, R.id.lvList, 2).findViewById(R.id.toolbar)).getChildCount());
		assertNull(shadowOf(oTopic).getOptionsMenu().findItem(R.id.om_del_topic));
		oHost.close();

		oServer.vModerators.add(1001L);
		WBTopicActivity oModerated = open(1);
		android.view.ViewGroup oToolbar = row(oModerated, R.id.lvList, 2).findViewById(R.id.toolbar);
		oToolbar.getChildAt(oToolbar.getChildCount() - 1).performClick();
		assertTrue(oHost.waitFor(() -> !rows(oModerated).contains("Hello everyone"), 5000));

		shadowOf(oModerated).clickMenuItem(R.id.om_del_topic);
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof WBActivity && last(oHost.top(), R.id.lvRead) == EItemType.IT_BRD_TOPIC, 5000));
		assertFalse(board.Host.rows(oHost.top().findViewById(R.id.lvRead)).toString().contains("Welcome to the board"));
	}
}
