/*
 * Replacement of the board server, which can't be had here. It speaks the app's TCP framing
 * (service/Message: int size with the 12-byte header, int version, short data1, short data2, then
 * the body), keeps users, topics, comments, subscriptions and files in memory, and computes each
 * answer from what the app sent. Pushes (update, notify, config, stat) go out only through push(),
 * as the operator would send them.
 */
package board;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoardServer
{
	static final int PAGE_SEARCH = 20, PAGE_APPS = 10;

	public final Set<Long> vModerators = new HashSet<Long>(), vAdmins = new HashSet<Long>();
	/** every text packet the app sent, newest last */
	public final List<JSONObject> vReceived = new CopyOnWriteArrayList<JSONObject>();
	/** a second topic from one user within this time asks for a captcha */
	public long nCaptchaInterval = 30000;
	/** the answer of the captcha sent last */
	public volatile String sLastCaptcha;

	private final ServerSocket oSocket;
	private final List<Client> vClients = new CopyOnWriteArrayList<Client>();
	private final Map<String, Long> mHids = new HashMap<String, Long>();
	private final Set<Long> vUids = new HashSet<Long>();
	private final List<Topic> vTopics = new ArrayList<Topic>();
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	/** the apps' icons by app id, the data file's "icon" pictures */
	private final Map<String, byte[]> mIcons = new HashMap<String, byte[]>();
	private final List<JSONObject> vApps = new ArrayList<JSONObject>();
	private final Random oRandom = new Random();
	private long nNextId = 1;

	class Topic
	{
		long nId, nUid, nCreated, nUpdated;
		String sTitle, sText, sLocale, sFile;
		List<Comment> vComments = new ArrayList<Comment>();
		/** subscriber uid -> time of the newest comment the subscriber has read */
		Map<Long, Long> mSubs = new HashMap<Long, Long>();
	}

	class Comment
	{
		long nId, nUid, nCreated;
		String sText, sFile;
	}

	/** serves on 127.0.0.1:nPort (0 for any free port), with the data file's topics and apps */
	public BoardServer(int nPort, Path oData) throws Exception
	{
		if (oData != null)
		{
			load(new JSONObject(new String(Files.readAllBytes(oData), StandardCharsets.UTF_8)));
			for (JSONObject oApp : vApps)
				if (oApp.has("icon"))
					mIcons.put(oApp.getString("appid"), Files.readAllBytes(oData.resolveSibling(oApp.getString("icon"))));
		}
		oSocket = new ServerSocket(nPort, 50, InetAddress.getByName("127.0.0.1"));
		Thread oAccept = new Thread(this::accept, "board-accept");
		oAccept.setDaemon(true);
		oAccept.start();
	}

	public int getPort()
	{
		return oSocket.getLocalPort();
	}

	public void close() throws IOException
	{
		oSocket.close();
		for (Client oClient : vClients)
			oClient.close();
	}

	/** the operator's push of an update, notify, config or stat packet to every connected app */
	public void push(JSONObject oPacket)
	{
		for (Client oClient : vClients)
			oClient.send(oPacket);
	}

	/** add the topics (with comments and subscriber uids) and apps of a data file's form; a topic
	 * given by "id" gets its comments added, now when they have no "after" */
	public synchronized void load(JSONObject oData) throws Exception
	{
		long nNow = System.currentTimeMillis();
		JSONArray vData = oData.optJSONArray("topics");
		for (int i = 0; vData != null && i < vData.length(); i++)
		{
			JSONObject oJ = vData.getJSONObject(i);
			Topic oTopic = oJ.has("id") ? findTopic(oJ.getLong("id")) : addTopic(oJ.optLong("uid", 0), oJ.getString("title"), oJ.optString("text"), oJ.optString("locale", "en"), null, nNow - oJ.optLong("age") * 1000);
			JSONArray vComments = oJ.optJSONArray("comments");
			for (int j = 0; vComments != null && j < vComments.length(); j++)
			{
				JSONObject oC = vComments.getJSONObject(j);
				addComment(oTopic, oC.optLong("uid", 0), oC.getString("text"), null, oC.has("after") ? oTopic.nCreated + oC.getLong("after") * 1000 : nNow);
			}
			JSONArray vSubs = oJ.optJSONArray("subs");
			for (int j = 0; vSubs != null && j < vSubs.length(); j++)
				oTopic.mSubs.put(vSubs.getLong(j), oTopic.nCreated);
		}
		vData = oData.optJSONArray("apps");
		for (int i = 0; vData != null && i < vData.length(); i++)
			vApps.add(vData.getJSONObject(i).put("saved", nNow - vData.getJSONObject(i).optLong("age") * 1000));
	}

	private void accept()
	{
		try
		{
			while (true)
			{
				Client oClient = new Client(oSocket.accept());
				vClients.add(oClient);
				Thread oThread = new Thread(oClient, "board-client");
				oThread.setDaemon(true);
				oThread.start();
			}
		}
		catch (IOException e)
		{
			// closed
		}
	}

	//================================ one connection =================================//

	class Client implements Runnable
	{
		final Socket oSock;
		long nUid;
		long nLastTopic;
		JSONObject oHeldTopic;
		String sCaptcha;

		Client(Socket oSock)
		{
			this.oSock = oSock;
		}

		public void run()
		{
			try
			{
				DataInputStream oIn = new DataInputStream(oSock.getInputStream());
				while (true)
				{
					int nSize = oIn.readInt();
					oIn.readInt();
					short nData1 = oIn.readShort();
					short nData2 = oIn.readShort();
					byte[] vBody = new byte[nSize - 12];
					oIn.readFully(vBody);
					if (vBody.length == 0 && nData1 == 17)
						sendRaw(new byte[0], (short)18, (short)0);
					else if (nData1 == 300)
						upload(new JSONObject(new String(vBody, 0, nData2, StandardCharsets.UTF_8)),
							java.util.Arrays.copyOfRange(vBody, nData2, vBody.length));
					else if (vBody.length > 0)
						handle(new JSONObject(new String(vBody, StandardCharsets.UTF_8)));
				}
			}
			catch (Exception e)
			{
				close();
			}
		}

		void close()
		{
			vClients.remove(this);
			try {oSock.close();} catch (IOException e) {}
		}

		synchronized void sendRaw(byte[] vBody, short nData1, short nData2)
		{
			try
			{
				DataOutputStream oOut = new DataOutputStream(oSock.getOutputStream());
				oOut.writeInt(vBody.length + 12);
				oOut.writeInt(1);
				oOut.writeShort(nData1);
				oOut.writeShort(nData2);
				oOut.write(vBody);
				oOut.flush();
			}
			catch (IOException e)
			{
				close();
			}
		}

		void send(JSONObject oPacket)
		{
			sendRaw(oPacket.toString().getBytes(StandardCharsets.UTF_8), (short)0, (short)0);
		}

		void sendFile(JSONObject oPacket, byte[] vFile)
		{
			byte[] vHeader = oPacket.toString().getBytes(StandardCharsets.UTF_8);
			byte[] vBody = new byte[vHeader.length + vFile.length];
			System.arraycopy(vHeader, 0, vBody, 0, vHeader.length);
			System.arraycopy(vFile, 0, vBody, vHeader.length, vFile.length);
			sendRaw(vBody, (short)303, (short)vHeader.length);
		}

		void upload(JSONObject oPacket, byte[] vFile) throws Exception
		{
			String sKey = hash(vFile);
			synchronized (BoardServer.this)
			{
				mFiles.put(sKey, vFile);
			}
			send(new JSONObject().put("a", "file upload res").put("code", "ok").put("id", oPacket.getString("id"))
				.put("key", sKey).put("type", oPacket.getString("type")));
		}

		void handle(JSONObject oP) throws Exception
		{
			String sA = oP.getString("a");
			vReceived.add(oP);
			synchronized (BoardServer.this)
			{
				if (sA.equals("hello"))
					send(hello(oP));
				else if (sA.equals("ping"))
					send(new JSONObject().put("a", "pong"));
				else if (sA.equals("brd get topics"))
					send(topics(oP, false));
				else if (sA.equals("brd get my topics"))
					send(topics(oP, true));
				else if (sA.equals("brd get comments"))
					send(comments(oP));
				else if (sA.equals("brd topic add"))
					topicAdd(oP);
				else if (sA.equals("captcha solution"))
					captchaSolution(oP.getString("solution"));
				else if (sA.equals("brd comment add"))
					commentAdd(oP);
				else if (sA.equals("brd comment del"))
					commentDel(oP);
				else if (sA.equals("brd topic del"))
					topicDel(oP);
				else if (sA.equals("brd subs add") || sA.equals("brd subs del"))
					subscribe(oP, sA.equals("brd subs add"));
				else if (sA.equals("brd subs get fresh topics"))
					send(new JSONObject().put("a", "brd subs fresh topics").put("count", freshTopics()));
				else if (sA.equals("brd search"))
					send(search(oP));
				else if (sA.equals("file get images"))
					images(oP.getJSONArray("files"));
				else if (sA.equals("extcont search"))
					send(apps(oP));
				else if (sA.equals("extcont feed get"))
					send(new JSONObject().put("a", "extcont feed").put("results", new JSONArray(sortedApps(null))));
			}
		}

		//================================ answers =================================//

		JSONObject hello(JSONObject oP) throws Exception
		{
			String sHid = oP.optString("h-hid", "");
			if (sHid.isEmpty())
				sHid = UUID.randomUUID().toString().replace("-", "");
			long nAsked = oP.optLong("uid", 0);
			if (vUids.contains(nAsked))
				nUid = nAsked;
			else if (mHids.containsKey(sHid))
				nUid = mHids.get(sHid);
			else
			{
				nUid = 1000 + vUids.size() + 1;
				vUids.add(nUid);
			}
			mHids.put(sHid, nUid);
			return new JSONObject().put("a", "hello ok").put("uid", nUid).put("hid", sHid).put("oid", "o" + nUid)
				.put("moderator", vModerators.contains(nUid) ? 1 : 0).put("admin", vAdmins.contains(nUid) ? 1 : 0)
				.put("can get stat", 1);
		}

		JSONObject topics(JSONObject oP, boolean bMine) throws Exception
		{
			long nTs = oP.optLong("ts", 0);
			String sLocale = oP.optString("locale", "");
			List<Topic> vFound = new ArrayList<Topic>();
			for (Topic oTopic : vTopics)
				if ((nTs == 0 || oTopic.nUpdated < nTs)
					&& (bMine ? (oTopic.nUid == nUid || oTopic.mSubs.containsKey(nUid)) : (sLocale.isEmpty() || sLocale.equals(oTopic.sLocale))))
					vFound.add(oTopic);
			vFound.sort(Comparator.comparingLong((Topic o) -> o.nUpdated).reversed());
			int nCount = (int)oP.optLong("count", 20);
			JSONArray vRes = new JSONArray();
			for (int i = 0; i < vFound.size() && i < nCount; i++)
				vRes.put(topicJson(vFound.get(i)));
			return new JSONObject().put("a", bMine ? "brd my topics" : "brd topics").put("topics", vRes)
				.put("eof", vFound.size() <= nCount ? 1 : 0);
		}

		JSONObject comments(JSONObject oP) throws Exception
		{
			long nId = oP.getLong("id");
			JSONObject oRes = new JSONObject().put("a", "brd comments").put("id", nId).put("dir", oP.optInt("dir"));
			Topic oTopic = findTopic(nId);
			if (oTopic == null)
				return oRes.put("eof", 1);
			if (oP.optInt("topic info") > 0)
				oRes.put("topic info", topicJson(oTopic));
			long nTs = oP.optLong("ts", 0);
			boolean bForward = oP.optInt("dir") > 0;
			List<Comment> vFound = new ArrayList<Comment>();
			for (Comment oC : oTopic.vComments)
				if (bForward ? oC.nCreated > nTs : (nTs == 0 || oC.nCreated < nTs))
					vFound.add(oC);
			if (!bForward)
				java.util.Collections.reverse(vFound);
			int nCount = (int)oP.optLong("count", 5);
			JSONArray vRes = new JSONArray();
			for (int i = 0; i < vFound.size() && i < nCount; i++)
				vRes.put(commentJson(oTopic, vFound.get(i)));
			if (oTopic.mSubs.containsKey(nUid) && !oTopic.vComments.isEmpty())
				oTopic.mSubs.put(nUid, Math.max(oTopic.mSubs.get(nUid), oTopic.vComments.get(oTopic.vComments.size() - 1).nCreated));
			return oRes.put("comments", vRes).put("eof", vFound.size() <= nCount ? 1 : 0);
		}

		void topicAdd(JSONObject oP) throws Exception
		{
			long nNow = System.currentTimeMillis();
			if (nNow - nLastTopic < nCaptchaInterval)
			{
				oHeldTopic = oP;
				sendCaptcha();
				return;
			}
			nLastTopic = nNow;
			Topic oTopic = addTopic(nUid, oP.getString("title"), oP.optString("text"), oP.optString("locale", "en"), fileKey(oP), nNow);
			oTopic.mSubs.put(nUid, nNow);
			send(new JSONObject().put("a", "brd result").put("action", "topic add").put("id", oTopic.nId));
		}

		void sendCaptcha() throws Exception
		{
			sCaptcha = sLastCaptcha = String.format("%04d", oRandom.nextInt(10000));
			send(new JSONObject().put("a", "captcha problem").put("pic", Base64.getEncoder().encodeToString(picture(sCaptcha))));
		}

		void captchaSolution(String sSolution) throws Exception
		{
			if (oHeldTopic == null)
				return;
			if (sSolution.trim().equals(sCaptcha))
			{
				JSONObject oTopic = oHeldTopic;
				oHeldTopic = null;
				nLastTopic = 0;
				topicAdd(oTopic);
			}
			else
				sendCaptcha();
		}

		void commentAdd(JSONObject oP) throws Exception
		{
			Topic oTopic = findTopic(oP.getLong("id"));
			JSONObject oRes = new JSONObject().put("a", "brd result").put("action", "comment add");
			if (oTopic == null)
			{
				send(oRes.put("code", "no topic"));
				return;
			}
			Comment oC = addComment(oTopic, nUid, oP.getString("text"), fileKey(oP), System.currentTimeMillis());
			if (oTopic.mSubs.containsKey(nUid))
				oTopic.mSubs.put(nUid, oC.nCreated);
			send(oRes.put("comment info", commentJson(oTopic, oC)));
		}

		void commentDel(JSONObject oP) throws Exception
		{
			Topic oTopic = findTopic(oP.getLong("id"));
			long nComment = oP.getLong("comment");
			if (oTopic != null && vModerators.contains(nUid) && oTopic.vComments.removeIf(o -> o.nId == nComment))
				send(new JSONObject().put("a", "brd result").put("action", "comment del").put("comment", nComment));
		}

		void topicDel(JSONObject oP) throws Exception
		{
			Topic oTopic = findTopic(oP.getLong("id"));
			if (oTopic != null && vModerators.contains(nUid) && vTopics.remove(oTopic))
				send(new JSONObject().put("a", "brd result").put("action", "topic del").put("id", oTopic.nId));
		}

		void subscribe(JSONObject oP, boolean bAdd) throws Exception
		{
			Topic oTopic = findTopic(oP.getLong("id"));
			if (oTopic == null)
				return;
			if (bAdd)
				oTopic.mSubs.put(nUid, oP.optLong("ts", System.currentTimeMillis()));
			else
				oTopic.mSubs.remove(nUid);
			send(new JSONObject().put("a", "brd result").put("action", bAdd ? "subs add" : "subs del").put("id", oTopic.nId));
		}

		int freshTopics()
		{
			int nCount = 0;
			for (Topic oTopic : vTopics)
				if (oTopic.mSubs.containsKey(nUid) && unread(oTopic) > 0)
					nCount++;
			return nCount;
		}

		/** comments of others that the subscriber has not read */
		int unread(Topic oTopic)
		{
			Long nRead = oTopic.mSubs.get(nUid);
			int nCount = 0;
			for (Comment oC : oTopic.vComments)
				if (nRead != null && oC.nCreated > nRead && oC.nUid != nUid)
					nCount++;
			return nCount;
		}

		JSONObject search(JSONObject oP) throws Exception
		{
			String sText = oP.getString("text");
			String sLow = sText.toLowerCase(Locale.ROOT);
			long nPage = oP.optLong("page", 0);
			List<JSONObject> vFound = new ArrayList<JSONObject>();
			List<Topic> vSorted = new ArrayList<Topic>(vTopics);
			vSorted.sort(Comparator.comparingLong((Topic o) -> o.nUpdated).reversed());
			for (Topic oTopic : vSorted)
			{
				if ((oTopic.sTitle + "\n" + oTopic.sText).toLowerCase(Locale.ROOT).contains(sLow))
					vFound.add(topicJson(oTopic).put("type", "t"));
				for (Comment oC : oTopic.vComments)
					if (oC.sText.toLowerCase(Locale.ROOT).contains(sLow))
						vFound.add(commentJson(oTopic, oC).put("type", "c"));
			}
			JSONArray vRes = new JSONArray();
			for (int i = (int)nPage * PAGE_SEARCH; i < vFound.size() && i < (nPage + 1) * PAGE_SEARCH; i++)
				vRes.put(vFound.get(i));
			return new JSONObject().put("a", "brd search results").put("text", sText).put("page", nPage)
				.put("total count", vFound.size()).put("count", vFound.size()).put("results", vRes);
		}

		void images(JSONArray vFiles) throws Exception
		{
			for (int i = 0; i < vFiles.length(); i++)
			{
				JSONObject oFile = vFiles.getJSONObject(i);
				byte[] vData = (oFile.getString("type").equals("image_app") ? mIcons : mFiles).get(oFile.getString("key"));
				JSONObject oRes = new JSONObject().put("a", "file data").put("file", oFile);
				if (vData != null)
					sendFile(oRes, vData);
				else
					send(oRes.put("error", 1));
			}
		}

		JSONObject apps(JSONObject oP) throws Exception
		{
			String sText = oP.getString("text");
			long nPage = oP.optLong("page", 0);
			List<JSONObject> vFound = sortedApps(sText.toLowerCase(Locale.ROOT));
			JSONArray vRes = new JSONArray();
			for (int i = (int)nPage * PAGE_APPS; i < vFound.size() && i < (nPage + 1) * PAGE_APPS; i++)
				vRes.put(vFound.get(i));
			return new JSONObject().put("a", "extcont search result").put("text", sText).put("page", nPage)
				.put("count", vRes.length()).put("eof", vFound.size() <= (nPage + 1) * PAGE_APPS ? 1 : 0).put("results", vRes);
		}

		JSONObject topicJson(Topic oTopic) throws Exception
		{
			JSONObject oRes = new JSONObject().put("id", oTopic.nId).put("author", author(oTopic.nUid, -1)).put("uid", oTopic.nUid)
				.put("title", oTopic.sTitle).put("text", oTopic.sText).put("created", oTopic.nCreated)
				.put("updated", oTopic.nUpdated).put("comments", oTopic.vComments.size()).put("locale", oTopic.sLocale)
				.put("subs", oTopic.mSubs.containsKey(nUid) ? 1 : 0).put("new comments", unread(oTopic));
			return putFile(oRes, oTopic.sFile);
		}

		JSONObject commentJson(Topic oTopic, Comment oC) throws Exception
		{
			JSONObject oRes = new JSONObject().put("id", oC.nId).put("text", oC.sText).put("created", oC.nCreated)
				.put("topic", oTopic.nId).put("uid", oC.nUid).put("author", author(oC.nUid, oTopic.nUid));
			return putFile(oRes, oC.sFile);
		}

		/** rd: mine, ad: an admin's, ts: the topic's author, an: anyone else */
		String author(long nAuthor, long nTopicAuthor)
		{
			if (nAuthor == nUid)
				return "rd";
			if (vAdmins.contains(nAuthor))
				return "ad";
			return nAuthor == nTopicAuthor ? "ts" : "an";
		}
	}

	//================================ state =================================//

	private Topic addTopic(long nUid, String sTitle, String sText, String sLocale, String sFile, long nTime)
	{
		Topic oTopic = new Topic();
		oTopic.nId = nNextId++;
		oTopic.nUid = nUid;
		oTopic.sTitle = sTitle;
		oTopic.sText = sText;
		oTopic.sLocale = sLocale;
		oTopic.sFile = sFile;
		oTopic.nCreated = oTopic.nUpdated = nTime;
		vTopics.add(oTopic);
		return oTopic;
	}

	private Comment addComment(Topic oTopic, long nUid, String sText, String sFile, long nTime)
	{
		Comment oC = new Comment();
		oC.nId = nNextId++;
		oC.nUid = nUid;
		oC.sText = sText;
		oC.sFile = sFile;
		oC.nCreated = Math.max(nTime, oTopic.vComments.isEmpty() ? 0 : oTopic.vComments.get(oTopic.vComments.size() - 1).nCreated + 1);
		oTopic.vComments.add(oC);
		oTopic.nUpdated = Math.max(oTopic.nUpdated, oC.nCreated);
		return oC;
	}

	private Topic findTopic(long nId)
	{
		for (Topic oTopic : vTopics)
			if (oTopic.nId == nId)
				return oTopic;
		return null;
	}

	private List<JSONObject> sortedApps(String sText) throws Exception
	{
		List<JSONObject> vRes = new ArrayList<JSONObject>();
		for (JSONObject oApp : vApps)
			if (sText == null || (oApp.optString("title") + "\n" + oApp.optString("appname")).toLowerCase(Locale.ROOT).contains(sText))
				vRes.add(oApp);
		vRes.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("saved")).reversed());
		return vRes;
	}

	private static String fileKey(JSONObject oP)
	{
		JSONObject oFile = oP.optJSONObject("file");
		return oFile == null ? null : oFile.optString("key", null);
	}

	private static JSONObject putFile(JSONObject oRes, String sFile) throws Exception
	{
		return sFile == null ? oRes : oRes.put("file", new JSONObject().put("type", "image").put("key", sFile));
	}

	static String hash(byte[] vData) throws Exception
	{
		StringBuilder sRes = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(vData))
			sRes.append(String.format("%02x", b));
		return sRes.toString();
	}

	/** the captcha's digits as seven-segment figures in a PNG */
	static byte[] picture(String sDigits) throws IOException
	{
		int[] vSegments = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
		int[][] vRects = {{2, 0, 12, 2}, {12, 2, 2, 12}, {12, 16, 2, 12}, {2, 28, 12, 2}, {0, 16, 2, 12}, {0, 2, 2, 12}, {2, 14, 12, 2}};
		BufferedImage oImage = new BufferedImage(24 * sDigits.length() + 8, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D oG = oImage.createGraphics();
		oG.setColor(Color.WHITE);
		oG.fillRect(0, 0, oImage.getWidth(), oImage.getHeight());
		oG.setColor(Color.BLACK);
		for (int i = 0; i < sDigits.length(); i++)
			for (int s = 0; s < 7; s++)
				if ((vSegments[sDigits.charAt(i) - '0'] & (1 << s)) != 0)
					oG.fillRect(6 + 24 * i + vRects[s][0], 5 + vRects[s][1], vRects[s][2], vRects[s][3]);
		ByteArrayOutputStream oOut = new ByteArrayOutputStream();
		ImageIO.write(oImage, "png", oOut);
		return oOut.toByteArray();
	}

	/** runs the replacement alone: java board.BoardServer [port [data file [mod:uid | admin:uid ...]]] */
	public static void main(String[] vArgs) throws Exception
	{
		BoardServer oServer = new BoardServer(vArgs.length > 0 ? Integer.parseInt(vArgs[0]) : 8888,
			Path.of(vArgs.length > 1 ? vArgs[1] : "stubs/board.json"));
		for (int i = 2; i < vArgs.length; i++)
			(vArgs[i].startsWith("admin:") ? oServer.vAdmins : oServer.vModerators).add(Long.parseLong(vArgs[i].substring(vArgs[i].indexOf(':') + 1)));
		System.out.println("board server on 127.0.0.1:" + oServer.getPort());
		Thread.currentThread().join();
	}
}
