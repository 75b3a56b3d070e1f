/*
 * Starts MainService in response to three broadcasts: device boot, an update of this package, and
 * the app's own START_SERVICE action. Every other action is logged and ignored.
 */
package com.ixmeno.wb.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("com.ixmeno.wb receiver", "intent received: " + intent.getAction());
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
    		Log.d("com.ixmeno.wb", "intent SYSTEM START received");
			startService(context);
    	} else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) && intent.getDataString().contains("com.ixmeno.wb")) {
    		startService(context);    		
    	} else if(intent.getAction().contains("com.ixmeno.wb") && intent.getAction().contains("intents.START_SERVICE")) {
    		Log.d("com.ixmeno.wb", "intent alarm received");
			startService(context);    		
    	}		 		
	}
	
	private void startService(Context context) {
		Intent oServiceIntent = new Intent(context, MainService.class);
		context.startService(oServiceIntent);
	}

}
