package com.ixmeno.wb;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.widget.ListView;

import com.ixmeno.wb.application.IxmenoApplication;
import com.ixmeno.wb.entity.files.Image;
import com.ixmeno.wb.entity.files.ImageCollection;
import com.ixmeno.wb.utils.Imaginerium;
import com.ixmeno.wb.wb.ItemTopic;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureRulesTest
{
	@Test
	public void cacheKeepsEachSizeUntilItExpires()
	{
		Robolectric.buildActivity(TestActivity.class).setup();
		IxmenoApplication.oCache.put(new Image("abc", Image.EImageSize.IS_MED).getFullKey(), new byte[] {1}, 60);
		IxmenoApplication.oCache.put(new Image("abc", Image.EImageSize.IS_BIG).getFullKey(), new byte[] {2, 2}, 60);
		IxmenoApplication.oCache.put("gone", new byte[] {3}, 0);
		IxmenoApplication.oCache.put("none", null, 60);
		assertArrayEquals(new byte[] {1}, IxmenoApplication.oCache.get("abc-m"));
		assertArrayEquals(new byte[] {2, 2}, IxmenoApplication.oCache.get("abc-l"));
		assertNull(IxmenoApplication.oCache.get("abc-s"));
		assertNull(IxmenoApplication.oCache.get("gone"));
		assertNull(IxmenoApplication.oCache.get("none"));
	}

	@Test
	public void picturesAreOnlyShrunkAndTurnedAfterScaling()
	{
		Bitmap oLandscape = Imaginerium.scaleDownImage(Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888), 800, 600, 90);
		assertEquals(600, oLandscape.getWidth());
		assertEquals(800, oLandscape.getHeight());
		Bitmap oPortrait = Imaginerium.scaleDownImage(Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888), 64, 64, 0);
		assertEquals(48, oPortrait.getWidth());
		assertEquals(64, oPortrait.getHeight());
		Bitmap oSmall = Imaginerium.scaleDownImage(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 800, 600, 0);
		assertEquals(400, oSmall.getWidth());
		assertNull(Imaginerium.scaleDownImage(null, 800, 600, 0));
	}

	@Test
	public void adapterAsksOnceForAnImageAndGivesItToEveryRow() throws Exception
	{
		TestActivity oActivity = Robolectric.buildActivity(TestActivity.class).setup().get();
		GrandActivity.ma_bImagesOn = true;
		SimpleListAdapter oAdapter = new SimpleListAdapter(oActivity);
		String sTopic = "{\"id\":%d,\"author\":\"an\",\"title\":\"t\",\"updated\":1,\"comments\":0,\"locale\":\"en\",\"file\":{\"type\":\"image\",\"key\":\"same\"}}";
		oAdapter.addItem(new ItemTopic(new JSONObject(String.format(sTopic, 1))).setImageSize(Image.EImageSize.IS_MED));
		oAdapter.addItem(new ItemTopic(new JSONObject(String.format(sTopic, 2))).setImageSize(Image.EImageSize.IS_MED));
		ImageCollection oAsked = oAdapter.getRequestedImages();
		assertEquals(1, oAsked.size());
		assertEquals("same-m", oAsked.get(0).getFullKey());

		Bitmap oBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		oAdapter.injectImages(new ImageCollection(new Image("same", Image.EImageSize.IS_MED).setBitmap(oBitmap)));
		oAdapter.injectImages(new ImageCollection(new Image("other", Image.EImageSize.IS_MED).setBitmap(oBitmap)));
		assertEquals(0, oAdapter.getRequestedImages().size());
		ListView oList = new ListView(oActivity);
		for (int i = 0; i < 2; i++)
		{
			oAdapter.getView(i, null, oList);
			assertSame(oBitmap, oAdapter.get(i).getImage().getBitmap());
		}

		GrandActivity.ma_bImagesOn = false;
		SimpleListAdapter oOff = new SimpleListAdapter(oActivity);
		oOff.addItem(new ItemTopic(new JSONObject(String.format(sTopic, 3))).setImageSize(Image.EImageSize.IS_MED));
		assertEquals(0, oOff.getRequestedImages().size());
		assertNotNull(oOff.get(0).getImage().getBitmap());
		GrandActivity.ma_bImagesOn = true;
	}
}
