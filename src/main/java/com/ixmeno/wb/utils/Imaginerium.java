package com.ixmeno.wb.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.ixmeno.wb.GrandActivity;
import com.ixmeno.wb.R;
import com.ixmeno.wb.application.IxmenoApplication;
import com.ixmeno.wb.entity.files.Image;
import com.ixmeno.wb.entity.files.ImageCollection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * @category хранилище функций для работы с картниками
 *
 */
public class Imaginerium 
{
	//максимальные размеры картирок для расчетов
	static final int MAX_X=800, MAX_Y=600;

	/**
	 * читает файл изображения с учетом максимального разрешения
	 * @param sPath полный путь к файлу
	 * @param nRotate на сколько повернуть
	 * @return Bitmap экземпляр класса битмап
	 */
	public static Bitmap readImageFromFile(String sPath, int nRotate) 
	{
		// Decodes only the header, so outWidth and outHeight are filled in without allocating
		// pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(sPath, options);

		int nOldX=options.outWidth, nOldY=options.outHeight;

		float fScaleX=(float)nOldX/(float)MAX_X;
		float fScaleY=(float)nOldY/(float)MAX_Y;
		
		float fScale=(fScaleX>fScaleY)?fScaleX:fScaleY;
		// The larger of the two ratios wins, so both sides end up within 800x600 after sampling.
		// For example, 3264x2448 gives 4.08 and 4.08, so the sample size is 4. Images smaller than
		// 800x600 give 0, which the decoder treats as 1.
		int nScale=(int)Math.floor(fScale);
		
		Bitmap bmp;
		//попытка считать картинку - если памяти не хватает - увеличиваем коэффициент масштаба на 1 и опять пытаемся
		for (int i=nScale; i<=16; i++)
		{
			options = new BitmapFactory.Options();
			options.inSampleSize = i;

			try 
			{
				bmp = BitmapFactory.decodeFile(sPath, options);
				// Sampling only divides by whole numbers, so this step makes the final exact fit
				// and applies the rotation.
				bmp = scaleDownImage(bmp, MAX_X, MAX_Y, nRotate);
				return bmp;
			}
			catch (OutOfMemoryError er)
			{
				Log.e(er.getMessage());
			}
		}
		return null;
	}
	
	
	

	/**
	 * пытается преобразовать картинку в массив байтов, если соответствует ограничениям
	 * @param oContext контекст
	 * @param bmp картинка
	 */
	public static byte[] getBitmapFile(Context oContext, Bitmap bmp)
	{
		byte[] vFile=null;
		try
		{
			// The buffer starts at 1 MB to avoid repeated growth. Returns null if compression
			// fails or memory runs out.
			ByteArrayOutputStream oStream=new ByteArrayOutputStream(1024*1024);
			if (bmp.compress(Bitmap.CompressFormat.JPEG, 90, oStream))
			{
				vFile=oStream.toByteArray();
			}
		}
		catch(OutOfMemoryError er)
		{
			Log.e(er.getMessage());
		}
		return vFile;
	}

	/**
	 * пытается отправить картинку на сервер
	 * @param oContext контекст
	 * @param bmp картинка
	 */
	public static boolean sendToServer(Context oContext, Bitmap bmp)
	{
		boolean bSucc=false;
		try
		{
			ByteArrayOutputStream oStream=new ByteArrayOutputStream(1024*1024);
			if (bmp.compress(Bitmap.CompressFormat.JPEG, 90, oStream))
			{
				byte[] vFile=oStream.toByteArray();
				
				Intent oIntent=new Intent("com.ixmeno.wb.intents.FILE_TO_SERVICE");
				oIntent.putExtra("sType", "image");
				oIntent.putExtra("vFile", vFile);
				// The key is the hash of exactly the bytes being sent. true means only that the
				// broadcast was sent.
				oIntent.putExtra("sKey", Crypto.getHash(vFile));
				oContext.sendBroadcast(oIntent);
				
				bSucc=true;
			}
		}
		catch(OutOfMemoryError er)
		{
			Log.e(er.getMessage());
		}
		return bSucc;
	}
	
	

	/**
	 * Fits the long side into nNewX and the short side into nNewY, whatever the orientation.
	 * Images are only ever shrunk, never enlarged. For example, 1600x1200 into 800x600 gives a
	 * scale of 0.5. Returns null for a null source or on any exception.
	 */
	public static Bitmap scaleDownImage(Bitmap bmpSource, int nNewX, int nNewY, int nRotation)
	{
		Bitmap oResizedBitmap=null;
		
		if (null!=bmpSource)
			try
			{
				Matrix m=new Matrix();
				
				int nOldX=bmpSource.getWidth(), nOldY=bmpSource.getHeight();
				
				int nY=nOldY, nX=nOldX;
				if (nOldY>nOldX)
				{
					nX=nOldY;
					nY=nOldX;
				}
	    
				float fScaleX=(float)nX/(float)nNewX;
				float fScaleY=(float)nY/(float)nNewY;
				
				// Picks the smaller of the two factors so that both sides fit.
				float scale=(fScaleX>fScaleY)?(float)nNewX/(float)nX:(float)nNewY/(float)nY;
	    
				if (scale<1.0f) m.setScale(scale, scale);

				// The rotation is applied after the scale, so the new size refers to the unrotated
				// image.
				if (nRotation!=0) m.postRotate(nRotation);

				oResizedBitmap=Bitmap.createBitmap(bmpSource, 0, 0, nOldX, nOldY, m, true);
	    
				Log.d("resize: newX: "+oResizedBitmap.getWidth()+" newY: "+oResizedBitmap.getHeight());
			}
			catch(Exception er)
			{
				Log.e(er.getMessage());
			}

	   
	    return oResizedBitmap;
	}
	
	/**
	 * возвращает угол поворота фотки в альбоме по размеру или имени файла
	 * @param oContext контекст
	 * @param sPath путь к файлу
	 * @param captureTime время съемки
	 * @return
	 */
	public static int getImageRotation(Context oContext, String sPath, long captureTime) 
	{
		// -1 means not found yet. It is also returned if neither MediaStore nor EXIF yields an
		// angle.
		int rotation = -1;
		
		File oFile=new File(sPath);
		long nFileSize=oFile.length();
		String sFileName=sPath.substring(sPath.lastIndexOf("/")+1);
		
		Log.d("sFileName:"+sFileName);

		ContentResolver content = oContext.getContentResolver();

		Cursor mediaCursor;
		// A value above 2000 is treated as a time in milliseconds. date_added is in seconds, so
		// the value is divided by 1000, and subtracting 1 allows one second of slack.
		if (captureTime > 2000) {
			mediaCursor = content.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new String[] { "orientation", "_size", "_display_name" },
				    "date_added>=?", new String[]{String.valueOf(captureTime/1000-1)}, "date_added desc");
		} else {
			mediaCursor = content.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new String[] { "orientation", "_size", "_display_name" },
				    "_display_name=?", new String[]{sFileName}, "date_added desc");
		}

		// When captureTime is 0, the query result is ignored and only EXIF is used.
		if (mediaCursor != null && captureTime!=0 && mediaCursor.getCount() != 0) 
		{
			while(mediaCursor.moveToNext()){
				if (captureTime > 2000) {
					//По размеру файла
					long size = mediaCursor.getLong(1);
					
					Log.d("Media found by size:"+mediaCursor.getString(2));
					
					if(size == nFileSize){
						rotation = mediaCursor.getInt(0);
						break;
					}
				} else {
					//По имени файла
					String sName = mediaCursor.getString(2);
					
					Log.d("Media found by name:"+mediaCursor.getString(2));
					
					if(sFileName.equals(sName)){
						rotation = mediaCursor.getInt(0);
						break;
					}
				}
			}
		}
		if (mediaCursor != null) mediaCursor.close();
		
		//Если в MediaStore не удалось получить повороты - читаем их из EXIF
		if(rotation == -1){
			try{
				ExifInterface oExif = new ExifInterface(sPath);
				String sOrientation = oExif.getAttribute("Orientation");
				// A missing Orientation tag makes this throw. The exception is caught and rotation
				// stays -1.
				int nOrient = Integer.valueOf(sOrientation);
				switch(nOrient){
					case ExifInterface.ORIENTATION_ROTATE_90:		rotation=90;	break;
					case ExifInterface.ORIENTATION_ROTATE_180:		rotation=180;	break;
					case ExifInterface.ORIENTATION_ROTATE_270:		rotation=270;	break;
					default:										rotation=0;		break;
				}
				
				Log.d("EXIF: " + rotation);
			}
			catch(Exception er){
				Log.e(er.getMessage());
			}
		}
		
		Log.d("rotation:" + rotation);
		
		return rotation;
	}
	
	/**
	 * Holds GPS coordinates in signed decimal degrees, taken from EXIF.
	 */
	public static class geoDegree 
	{
		Float Latitude, Longitude;
		private boolean valid = false;
		
		geoDegree (ExifInterface exif){

			String attrLATITUDE=exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			String attrLATITUDE_REF=exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			String attrLONGITUDE=exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			String attrLONGITUDE_REF=exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			
			if((attrLATITUDE !=null) 
				&& (attrLATITUDE_REF !=null)
				&& (attrLONGITUDE !=null)
				&& (attrLONGITUDE_REF !=null))
			{	
				// Valid only when all four GPS tags are present. Any reference other than N or E
				// gives a negative value.
				valid = true;

				if(attrLATITUDE_REF.equals("N")){
					Latitude = convertToDegree(attrLATITUDE);
				}
				else{
					Latitude = 0 - convertToDegree(attrLATITUDE);
				}

				if(attrLONGITUDE_REF.equals("E")){
					Longitude = convertToDegree(attrLONGITUDE);
				}
				else{
					Longitude = 0 - convertToDegree(attrLONGITUDE);}

			}
		}

		public boolean isValid() 
		{
			return valid;
		}
		
		public String toString()
		{
			return Latitude+", "+Longitude;
		}

		/**
		 * Expects three rationals, "d/n,m/n,s/n". For example, "55/1,45/1,3000/100" gives 55 +
		 * 45/60 + 30/3600 = 55.7583.
		 */
		private Float convertToDegree(String stringDMS){

			Float result = null;
			String[] DMS = stringDMS.split(",", 3);
			String[] stringD = DMS[0].split("/", 2); 
			Double D0 = new Double(stringD[0]);
			Double D1 = new Double(stringD[1]);
			Double FloatD = D0/D1;

			String[] stringM = DMS[1].split("/", 2);
			Double M0 = new Double(stringM[0]);
			Double M1 = new Double(stringM[1]);
			Double FloatM = M0/M1;

			String[] stringS = DMS[2].split("/", 2);
			Double S0 = new Double(stringS[0]);
			Double S1 = new Double(stringS[1]);
			Double FloatS = S0/S1;

			result = new Float(FloatD + (FloatM/60) + (FloatS/3600));

			return result;

		};
		
		/**
		 * Call only when isValid() is true. Otherwise the null Float fails to unbox.
		 */
		public float getLatitude()
		{
			return Latitude;
		}
		
		public float getLongitude()
		{
			return Longitude; 
		}
	}

	
	/**
	 * возвращает значения координат
	 * @param sPath путь к файлу
	 * @return
	 */
	public static geoDegree getGeoFromImage(String sPath)
	{
		// Stays null if the file's EXIF cannot be read.
		geoDegree oDeg=null;
		try 
		{
			ExifInterface oExif=new ExifInterface(sPath);
			oDeg=new geoDegree(oExif);
		}
		catch(Exception er)
		{
			Log.e(er.getMessage());
			er.printStackTrace();
		}
		return oDeg;
	}
	
	/**
	 * пытается получить картинку из Кэша
	 * @param oImage картинка, включающая ключ 
	 */
	public static Bitmap getCachedImage(Image oImage)
	{
		Bitmap bmp=null;
		byte[] oData=IxmenoApplication.oCache.get(oImage.getFullKey());
		if (null!=oData)
		{
			try
			{
				BitmapFactory.Options oOpts=new BitmapFactory.Options();
				oOpts.inPurgeable=true;
				oOpts.inInputShareable=true;
				bmp=BitmapFactory.decodeByteArray(oData, 0, oData.length, oOpts);
			}
			catch(Exception er)
			{
				Log.d(er.getMessage());
			}
			
		}
		return bmp;
	}
	
	/**
	 * пытается добыть картинки, получая из кэша
	 * @param oMainActivity класс активити
	 * @param oRequest список нужных картинок
	 */
	public static void requestImages(GrandActivity oMainActivity, ImageCollection oRequest)
	{
		// ReturnFilesTask is a non-static inner class, so it needs an enclosing instance.
		Imaginerium oInstance=new Imaginerium();
		oInstance.new ReturnFilesTask(oMainActivity).execute(oRequest);
	}
	
	/**
	 * класс для получения кэшированных картинок и последующего получения отсутствующих из сети
	 *	onPostExecute вызов oMainActivity.onImagesReceived(oImages); 
	 *
	 */
    private class ReturnFilesTask extends AsyncTask<ImageCollection,Integer,ImageCollection> 
    {
    	GrandActivity oMainActivity;
    	
        public ReturnFilesTask(GrandActivity oMainActivity) 
        {
        	super();
        	this.oMainActivity=oMainActivity;
		}

		@Override
		protected ImageCollection doInBackground(ImageCollection... aoLists) 
        {
        	// Only images found in the cache are returned. Misses are passed to
        	// Packets.sendFileGetImages.
        	ImageCollection oRequest=aoLists[0], oRes = new ImageCollection(),
        			oRequestToServer=new ImageCollection();

			//Просматриваем запрос на картинки. Если картинка есть в кэше - оставляем в результате
			//если нет - отправляем запрос в сеть
			for (int i=0; i<oRequest.size(); i++)
			{
        		Image oReqImage=oRequest.get(i);
        		Bitmap bmp=getCachedImage(oReqImage);
        		
        		//если картинка есть в кэше - добавляем в результат, если нет - в запрос для сервера
        		if (null!=bmp)
        			oRes.add(oReqImage.setBitmap(bmp));
        		else
        			oRequestToServer.add(oReqImage);
			}

			//если не ко всем картинкам добыли, запрашиваем отсутствующие
			if (oRequestToServer.size()>0)
				Packets.sendFileGetImages(oMainActivity, oRequestToServer);

    		return oRes;
       }
    	
        /**
         * Runs on the UI thread, so the activity callback can touch views.
         */
        @Override
        protected void onPostExecute(ImageCollection oRes) 
        {
        	try
        	{
        		//отдаем главной активити добытое
        		oMainActivity.onImagesReceived(oRes);
        	}
        	catch(Exception er)
        	{
        		Log.e(er.getMessage());
        	}
        }
    }
    
    
    
    
    /**
	 * сохраняет изображение в папку загрузок
	 * @param oContext контекст
	 * @param oBmp - битмап картинки
	 * @param sFileName - имя файла для сохранения
	 */
	public static void saveImage(Context oContext, Bitmap oBmp, String sFileName)
	{
		 String sDirPath="";
		 
		// Outside the mounted state, only a dialog is shown and nothing is written.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) //Карта SD доступна
		{
			//получаем путь к стандартной папке Download
			try
			{
				sDirPath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			}
			catch(Exception | Error er)
			{
				//Если для получения пути произошла ошибка вставляем стандартный вариант
				sDirPath=Environment.getExternalStorageDirectory()+"/download/";
			}
			
			//нормализуем путь
			if (sDirPath.endsWith("/")==false) sDirPath=sDirPath+"/";
			
			try
			{
				//создаем папку, если ее нет.
				File oDirectory=new File(sDirPath);
				oDirectory.mkdirs();
				
				// An existing file with the same name is overwritten.
				FileOutputStream oFile=new FileOutputStream(sDirPath+sFileName);
				//Показываем уведомление, если картинка записана
				if (oBmp.compress(Bitmap.CompressFormat.JPEG, 97, oFile))
					Dialogs.showDialog(oContext,
							oContext.getResources().getString(android.R.string.dialog_alert_title),
							String.format(oContext.getResources().getString(R.string.warning_file_saved), sFileName, sDirPath));
				
				oFile.close();
			}
			catch (Exception er) 
			{
				er.printStackTrace();
			}
		}
		else //Карта SD не доступна
		{
			Dialogs.showDialog(oContext,
					oContext.getResources().getString(android.R.string.dialog_alert_title),
					oContext.getResources().getString(R.string.warning_sd_not_mounted));
		}
	}
	
	public static void adjustImageViewSizeForWb(ImageView oImg)
	{
		if (IxmenoApplication.bSmallScreen) 
		{
			// The value is in pixels. The max height takes effect only together with
			// adjustViewBounds.
			oImg.setMaxHeight(150);
			oImg.setAdjustViewBounds(true);
		}
 	}
	
	
}//class Imaginerium
