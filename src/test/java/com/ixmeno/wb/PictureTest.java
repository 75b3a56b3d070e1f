package com.ixmeno.wb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixmeno.wb.entity.items.Item.EItemType;
import com.ixmeno.wb.wb.Captcha;
import com.ixmeno.wb.wb.ItemComment;
import com.ixmeno.wb.wb.ItemTopic;
import com.ixmeno.wb.wb.WBActivity;
import com.ixmeno.wb.wb.WBTopicActivity;
import com.ixmeno.wb.wb.WbEnterCommentActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class PictureTest extends BoardCase
{
	/** a photo file of 1600x1200 */
	File photo(String sName) throws Exception
	{
		File oFile = new File(oHost.oApp.getCacheDir(), sName);
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", oFile);
		return oFile;
	}

	long sent(String sAction)
	{
		return oServer.vReceived.stream().filter(o -> sAction.equals(o.optString("a"))).count();
	}

	/** the last intent for another app gets its answer */
	void answer(Intent oData)
	{
		Activity oTop = oHost.top();
		shadowOf(oTop).receiveResult(oHost.vOutside.get(oHost.vOutside.size() - 1), Activity.RESULT_OK, oData);
	}

	void assertThumbnail(ImageButton oButton)
	{
		BitmapDrawable oThumb = (BitmapDrawable)oButton.getDrawable();
		assertEquals(48, oThumb.getBitmap().getWidth());
		assertEquals(64, oThumb.getBitmap().getHeight());
	}

	@Test
	public void galleryPictureIsUploadedShownCachedAndSaved() throws Exception
	{
		WBActivity oBoard = board();
		header(oBoard, 1);
		oBoard.findViewById(R.id.butAddPic).performClick();
		oHost.run(50);
		assertEquals(Intent.ACTION_CHOOSER, oHost.vOutside.get(0).getAction());
		answer(new Intent().setData(oHost.addPicture(photo("beach.jpg"), 90)));
		assertThumbnail(oBoard.findViewById(R.id.butAddPic));

		((EditText)oBoard.findViewById(R.id.etTitle)).setText("At the beach");
		oBoard.findViewById(R.id.butSend).performClick();
		assertTrue(oHost.waitFor(() -> ((ProgressBar)oBoard.findViewById(R.id.pbProgress)).getProgress() == 100, 5000));
		assertTrue(oHost.waitFor(() -> last(oBoard, R.id.lvRead) == EItemType.IT_BRD_TOPIC && ((ItemTopic)list(oBoard, R.id.lvRead).get(1)).getImage() != null
			&& row(oBoard, R.id.lvRead, 1).findViewById(R.id.imgImageMed).getVisibility() == View.VISIBLE, 5000));
		String sKey = oServer.vReceived.stream().filter(o -> o.optString("a").equals("brd topic add")).findFirst().get().getJSONObject("file").getString("key");
		assertEquals(sKey, ((ItemTopic)list(oBoard, R.id.lvRead).get(1)).getImage().getKey());

		long nAsked = sent("file get images");
		row(oBoard, R.id.lvRead, 1).performClick();
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof WBTopicActivity && last(oHost.top(), R.id.lvList) == EItemType.IT_BRD_COMMENT_PLATE, 5000));
		WBTopicActivity oTopic = oHost.top();
		assertTrue(oHost.waitFor(() -> row(oTopic, R.id.lvList, 1).findViewById(R.id.imgImageMed).getVisibility() == View.VISIBLE, 5000));
		assertEquals(nAsked, sent("file get images"));

		row(oTopic, R.id.lvList, 1).findViewById(R.id.imgImageMed).performClick();
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof BigImageActivity && oHost.top().findViewById(R.id.imgImage).getVisibility() == View.VISIBLE, 5000));
		BigImageActivity oBig = oHost.top();
		assertEquals(nAsked + 1, sent("file get images"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(oBig).clickMenuItem(R.id.om_save_image);
		File oSaved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "t" + ((ItemTopic)list(oTopic, R.id.lvList).get(1)).nId + ".jpg");
		assertTrue(oSaved.length() > 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		oBig.onContextItemSelected(new RoboMenuItem(R.id.cm_save_image));
		assertEquals("The memory card is not mounted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		oBig.onContextItemSelected(new RoboMenuItem(R.id.cm_close));
		assertTrue(oHost.waitFor(() -> oHost.top() == oTopic, 5000));

		oTopic.startActivity(new Intent(oHost.oApp, BigImageActivity.class).putExtra("sAction", "show image").putExtra("sActionData", "{\"type\":\"image\",\"key\":\"missing\",\"size\":\"l\"}"));
		assertTrue(oHost.waitFor(() -> oHost.top() == oTopic && oServer.vReceived.toString().contains("\"key\":\"missing\""), 5000));

		network(ConnectivityManager.TYPE_MOBILE, false);
		oHost.launch(new Intent(oHost.oApp, BigImageActivity.class).putExtra("sAction", "show image").putExtra("sActionData", "{\"type\":\"image\",\"key\":\"unseen\",\"size\":\"l\"}"));
		assertTrue(oHost.waitFor(() -> oHost.top() == oTopic, 5000));
	}

	@Test
	public void cameraPictureOnACommentSurvivesALostConnection() throws Exception
	{
		ResolveInfo oCamera = new ResolveInfo();
		oCamera.activityInfo = new ActivityInfo();
		oCamera.activityInfo.packageName = "com.android.camera";
		oCamera.activityInfo.name = "Camera";
		shadowOf(oHost.oApp.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), oCamera);
		board();
		oHost.launch(new Intent(oHost.oApp, WbEnterCommentActivity.class).putExtra("sAction", "enter comment").putExtra("sActionData", "4"));
		WbEnterCommentActivity oWrite = oHost.top();
		oWrite.findViewById(R.id.butAddPic).performClick();
		oWrite.onContextItemSelected(new RoboMenuItem(R.id.cm_camera));
		oHost.run(50);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, oHost.vOutside.get(oHost.vOutside.size() - 1).getAction());
		File oFile = new File(oWrite.ma_sCameraPath);
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", oFile);
		ExifInterface oExif = new ExifInterface(oFile.getPath());
		oExif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		oExif.saveAttributes();
		answer(null);
		assertThumbnail(oWrite.findViewById(R.id.butAddPic2));
		oWrite.onContextItemSelected(new RoboMenuItem(R.id.cm_camera));
		oHost.run(50);
		shadowOf(oWrite).receiveResult(oHost.vOutside.get(oHost.vOutside.size() - 1), Activity.RESULT_CANCELED, null);
		assertThumbnail(oWrite.findViewById(R.id.butAddPic2));

		oWrite.findViewById(R.id.butSend).performClick();
		network(ConnectivityManager.TYPE_MOBILE, false);
		assertTrue(oHost.waitFor(() -> oWrite.findViewById(R.id.butSend).getVisibility() == View.VISIBLE && oWrite.findViewById(R.id.pbProgress2).getVisibility() == View.GONE, 5000));

		network(ConnectivityManager.TYPE_MOBILE, true);
		assertTrue(oHost.waitFor(() -> oWrite.getConnected() == 2, 10000));
		oWrite.findViewById(R.id.butSend2).performClick();
		assertTrue(oHost.waitFor(() -> oWrite.isFinishing() || oHost.top() != oWrite, 10000));
		assertTrue(oServer.vReceived.stream().anyMatch(o -> o.optString("a").equals("brd comment add") && o.has("file")));
	}

	@Test
	public void captchaHoldsTheTopicUntilSolved() throws Exception
	{
		oServer.nCaptchaInterval = 60000;
		WBActivity oBoard = board();
		for (String sTitle : new String[] {"First", "Second"})
		{
			header(oBoard, 1);
			((EditText)oBoard.findViewById(R.id.etTitle)).setText(sTitle);
			oBoard.findViewById(R.id.butSend).performClick();
			oHost.waitFor(() -> oHost.top() instanceof Captcha || list(oBoard, R.id.lvRead) != null && list(oBoard, R.id.lvRead).getCount() > 1 && ((ItemTopic)list(oBoard, R.id.lvRead).get(1)).sTitle.equals(sTitle), 5000);
		}
		assertTrue(oHost.top() instanceof Captcha);
		Captcha oCaptcha = oHost.top();
		assertNotNull(((BitmapDrawable)((ImageView)oCaptcha.findViewById(R.id.imgCaptcha)).getDrawable()).getBitmap());
		String sFirst = oServer.sLastCaptcha;
		((EditText)oCaptcha.findViewById(R.id.etText)).setText("wrong");
		oCaptcha.findViewById(R.id.butOk).performClick();
		assertTrue(oHost.waitFor(() -> oHost.top() instanceof Captcha && oHost.top() != oCaptcha, 5000));
		Captcha oAgain = oHost.top();
		((EditText)oAgain.findViewById(R.id.etText)).setText(oServer.sLastCaptcha);
		oAgain.findViewById(R.id.butOk).performClick();
		assertTrue(oHost.waitFor(() -> oHost.top() == oBoard && list(oBoard, R.id.lvRead) != null && list(oBoard, R.id.lvRead).getCount() > 1
			&& ((ItemTopic)list(oBoard, R.id.lvRead).get(1)).sTitle.equals("Second"), 5000));
		assertNotNull(sFirst);
	}
}
