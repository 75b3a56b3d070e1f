/*
 * Shows a captcha picture passed as a Base64 string in the "sPicture" extra and lets the user type
 * the answer. Pressing OK sends the typed text in the "sText" extra of a CAPT_SOLUTION broadcast
 * and closes the activity, so the answer goes back through a broadcast rather than an activity
 * result.
 */
package com.ixmeno.wb.wb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixmeno.wb.R;
import com.ixmeno.wb.utils.Base64;
import com.ixmeno.wb.utils.Log;

public class Captcha extends Activity {
	private ImageView 	imgCaptcha;
	private EditText 	etText;
	private Button 		butOk;

	private String 		sPicture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.captcha);
		
		Intent oIntent = getIntent();
		
		sPicture = oIntent.getStringExtra("sPicture");		
		
		etText = (EditText)findViewById(R.id.etText);
		
		imgCaptcha = (ImageView)findViewById(R.id.imgCaptcha);

		int dpSize = 180;

		// Converts 180 dp to pixels for this screen; at density 2.0 this gives 360 px, which
		// becomes the image's minimum width and height.
		int pxSize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, getResources().getDisplayMetrics()));
		// A failed decode is only logged. The activity still opens with an empty image, and OK
		// still works.
		try
		{
			byte[] 	vPhoto = Base64.decode(sPicture);
			imgCaptcha.setAdjustViewBounds(false);
			imgCaptcha.setImageBitmap(BitmapFactory.decodeByteArray(vPhoto, 0, vPhoto.length));
			imgCaptcha.setMinimumHeight(pxSize);
			imgCaptcha.setMinimumWidth(pxSize);
			imgCaptcha.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} catch (Exception e) {Log.e("Exception: "+e.getMessage());}
		
		
		butOk = (Button)findViewById(R.id.butOk);
		
		butOk.setOnClickListener(new View.OnClickListener()
		{	public void onClick(View v)
			{	Intent oIntent = new Intent("com.ixmeno.wb.intents.CAPT_SOLUTION");
				oIntent.putExtra("sText", etText.getText().toString());
				sendBroadcast(oIntent);
				finish();
			}}); 
	}
}
