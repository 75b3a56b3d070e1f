/*
 * Lets the user write a comment for one board topic, optionally with a picture, and send it to the
 * server. The topic id arrives through onCallAction, and a picked picture is decoded in
 * onContentPicked. onSendClick sends either a text-only packet or a file packet, hides both button
 * sets behind progress bars, and sets bWritingServer. The flow ends when a "comment add" result
 * returns the comment to the calling screen, or when a lost connection restores the controls.
 * Text, picture path, topic and the writing flag are carried across state saves.
 */
package com.ixmeno.wb.wb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixmeno.wb.GrandActivity5Adv;
import com.ixmeno.wb.R;
import com.ixmeno.wb.service.MainService;
import com.ixmeno.wb.utils.Dialogs;
import com.ixmeno.wb.utils.Imaginerium;
import com.ixmeno.wb.utils.Log;
import com.ixmeno.wb.utils.Packets;

import org.json.JSONObject;

public class WbEnterCommentActivity extends GrandActivity5Adv {

	/**
	 * The layout has two copies of the send button, picture button and progress bar, and every
	 * change below is applied to both copies.
	 */
	private Button		butSend;
	private ImageButton	butAddPic;
	private Button		butSend2;
	private ImageButton	butAddPic2;
	private Bitmap		bmp;
	private String		sBitmapPath;
	private long 		nImageCaptureTime;
	private ProgressBar	pbProgress;
	private ProgressBar	pbProgress2;
	private EditText	etText;
	
	/**
	 * Stays -1 until onCallAction receives an "enter comment" action.
	 */
	private long 		nTopic		= -1;
	/**
	 * True from a send until the result arrives or the connection drops. It decides whether a
	 * disconnect must restore the controls.
	 */
	private boolean		bWritingServer	= false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The layout is set before super.onCreate, so anything the superclass does during creation
		// already finds these views.
		setContentView(R.layout.wb_enter_comment_activity);
		
		super.onCreate(savedInstanceState);
		
		etText			= (EditText)	findViewById(R.id.etText);
		butSend			= (Button)		findViewById(R.id.butSend);
		butAddPic		= (ImageButton)	findViewById(R.id.butAddPic);
		pbProgress		= (ProgressBar)	findViewById(R.id.pbProgress);
		butSend2		= (Button)		findViewById(R.id.butSend2);
		butAddPic2		= (ImageButton)	findViewById(R.id.butAddPic2);
		pbProgress2		= (ProgressBar)	findViewById(R.id.pbProgress2);
		
		butSend.setOnClickListener(		onSendClick);
		butSend2.setOnClickListener(	onSendClick);
		butAddPic.setOnClickListener(	onAddImageClick);
		butAddPic2.setOnClickListener(	onAddImageClick);
		
		etText.requestFocus();
		
		if (ma_bAdmin)
		{
			butSend.setBackgroundResource(R.drawable.button_red);
			butSend2.setBackgroundResource(R.drawable.button_red);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		if (bmp != null)
		{
			try{bmp.recycle();}catch(Exception e){Log.e(e.getMessage());};
		}
		super.onDestroy();
	}


	@Override
	protected void onCallAction(String sAction, String sActionData,
			String sActionData2) {
		super.onCallAction(sAction, sActionData, sActionData2);

		if (sAction.equals("enter comment"))
		{
			// The action data must be a decimal topic id; any other value makes Long.valueOf throw
			// NumberFormatException.
			nTopic = Long.valueOf(sActionData);
		}
		
	}


	@Override
	protected void onGetState(Bundle oBundle) {
		super.onGetState(oBundle);
		
		oBundle.putString("sText", etText.getText().toString());
		// Only the path is saved, not the bitmap, so onSetState decodes the picture again from the
		// file.
		if (sBitmapPath != null)
		{
			oBundle.putString("sBitmapPath", sBitmapPath);
		}
		oBundle.putLong("nImageCaptureTime", nImageCaptureTime);
		oBundle.putLong("nTopic", nTopic);
		oBundle.putBoolean("bWritingServer", bWritingServer);
	}


	@Override
	protected void onSetState(Bundle oBundle) {
		super.onSetState(oBundle);
		
		etText.setText(oBundle.getString("sText"));
		sBitmapPath			= oBundle.getString("sBitmapPath");
		nImageCaptureTime	= oBundle.getLong("nImageCaptureTime");
		nTopic				= oBundle.getLong("nTopic");
		bWritingServer		= oBundle.getBoolean("bWritingServer");

		if (sBitmapPath != null)
		{
			onContentPicked(sBitmapPath, nImageCaptureTime);
		}
	}


	@Override
	public void onUpdateStatus(Intent oIntent) {
		super.onUpdateStatus(oIntent);
		
		// Recovers the controls of a comment being sent, with or without a picture.
		if ((getConnected() != MainService.CONNECTION_CONNECTED) && bWritingServer)
		{
			etText.setEnabled(true);
			butAddPic.setVisibility(View.VISIBLE);
			butAddPic2.setVisibility(View.VISIBLE);
			butSend.setVisibility(View.VISIBLE);
			butSend2.setVisibility(View.VISIBLE);
			pbProgress.setVisibility(View.GONE);
			pbProgress2.setVisibility(View.GONE);
			bWritingServer = false;
			onNotConnectedEvent();
		}
		
	}


	@Override
	protected void onPacketReceived(String sAction, JSONObject oPacket) {
		if (sAction.equals("brd result"))
		{
			try
			{
				// Results for other actions are ignored, and a packet with no action field is
				// logged and dropped.
				if (!oPacket.getString("action").equals("comment add")) return;
			} 
			catch (Exception e) {Log.e(e.getMessage()); return;}
			
			try 
			{
				//комментарий добавлен, возвращаемся с его данными
				returnToGrandWithAction("comment add", oPacket.getJSONObject("comment info").toString(), null);
			} catch (Exception e) {}
		}

	}
	

	View.OnClickListener onSendClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (getConnected() != MainService.CONNECTION_CONNECTED)
			{
				onNotConnectedEvent();
			}
			else if (etText.getText().toString().trim().equals("") && (bmp == null))
			{
				Dialogs.showLongToast(v.getContext(), R.string.wb_dialog_empty_comment);
			}
			else
			if (bmp == null)
			{
				EasyTracker.getTracker().sendEvent("user_act", "add comment", getPackageName(), 0L);
				// Here the text is sent trimmed. The file path below sends the text as typed and
				// leaves the text field enabled.
				Packets.sendBrdCommentAdd(
					getApplicationContext(), 
					nTopic, 
					etText.getText().toString().trim()
				);
				
				etText.setEnabled(false);
				
				butAddPic.setVisibility(View.GONE);
				butAddPic2.setVisibility(View.GONE);
				butSend.setVisibility(View.GONE);
				butSend2.setVisibility(View.GONE);
				
				pbProgress.setVisibility(View.VISIBLE);
				pbProgress2.setVisibility(View.VISIBLE);
				pbProgress.setProgress(50);
				pbProgress2.setProgress(50);
				
				bWritingServer = true;
			}
			else
			{
				//выгрузка с файлом
				byte[] vFile = Imaginerium.getBitmapFile(getApplicationContext(), bmp);
				
				EasyTracker.getTracker().sendEvent("user_act", "add image", getPackageName(), 0L);
				EasyTracker.getTracker().sendEvent("user_act", "add comment", getPackageName(), 0L);
				
				// The location read from the picture file at sBitmapPath is sent with the upload.
				// On this path only onFileUploadProgress moves the progress bars.
				Packets.sendBrdCommentAddWithFile(
					getApplicationContext(), 
					nTopic, 
					etText.getText().toString(),
					vFile,
					"image",
			    	Imaginerium.getGeoFromImage(sBitmapPath)
				);
				
				butAddPic.setVisibility(View.GONE);
				butAddPic2.setVisibility(View.GONE);
				butSend.setVisibility(View.GONE);
				butSend2.setVisibility(View.GONE);
				
				pbProgress.setVisibility(View.VISIBLE);
				pbProgress2.setVisibility(View.VISIBLE);
				
				bWritingServer = true;
			}
		}
	};
	
	View.OnClickListener onAddImageClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			getPictureWithSelector(v);
		}
	};
	
	@Override
	protected void onContentPicked(String sPath, long nCaptureTime) {
		Log.d("Content Picked:"+sPath);
		
		// The rotation is worked out from the file and its capture time, and the decoded bitmap is
		// rotated by it.
		int nRot = Imaginerium.getImageRotation(getApplicationContext(), sPath, nCaptureTime);
		
		bmp = Imaginerium.readImageFromFile(sPath, nRot);
		Bitmap bmp2 = Imaginerium.scaleDownImage(bmp, 64, 64, 0); // во избежание OutOfMemory
		// If no thumbnail can be made, the buttons revert to the add-image icon and the path and
		// time are not recorded, so a state save will not reload this picture. bmp still keeps
		// whatever readImageFromFile returned.
		if (bmp2 != null)
		{
			butAddPic.setImageBitmap(bmp2);
			butAddPic2.setImageBitmap(bmp2);

			this.nImageCaptureTime	= nCaptureTime;
			sBitmapPath				= sPath;
		}
		else
		{
			butAddPic.setImageResource(R.drawable.icon_addimage);
			butAddPic2.setImageResource(R.drawable.icon_addimage);
		}
	}


	@Override
	protected void onFileUploadProgress(String sKey, int nProgress,boolean bEof) {
		// Guards against a callback arriving before onCreate has bound the bars. sKey and bEof are
		// not used, so any upload moves both bars.
		if (pbProgress != null)
		{
			pbProgress.setProgress(nProgress);
			pbProgress2.setProgress(nProgress);
		}
	}
}
