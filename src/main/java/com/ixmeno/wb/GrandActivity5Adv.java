/*
 * Base activity that adds AdMob advertising to GrandActivity screens. onStart finds the banner
 * view R.id.adView, if the layout has one, and loads a banner into it with a shared listener that
 * reports load, failure and click events to EasyTracker; pause, resume and destroy are forwarded
 * to the banner. When a subclass sets bShowFullScreenAd, a fresh creation with a network
 * connection also loads an interstitial. The interstitial is shown at once if the activity is in
 * front, or kept in oLoadedAd until the next onResume.
 */
package com.ixmeno.wb;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Базовый класс активности с рекламой AdMob.
 *
 */
public class GrandActivity5Adv extends GrandActivity
{
	/**
	 * Read in onPostCreate, so a subclass has to set it before then, for example in onCreate.
	 */
	protected boolean bShowFullScreenAd = false;
	private AdView oAd = null; //реклама

	private IxmenoAdMobListener oIxmenoAdMobListener = null;

	/**
	 * True between onResume and onPause; decides whether a loaded interstitial can be shown
	 * immediately.
	 */
	private boolean bResumed = false;
	private InterstitialAd oLoadedAd = null;	//полноэкранная реклама, загруженная, пока окно не на экране

	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
		// A null bundle means a fresh start, so recreation after a configuration change does not
		// request another interstitial.
		if(savedInstanceState == null)
		{
			if(bShowFullScreenAd) //если нужно показать полноэкранную рекламу 
			{
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// Without an active, connected network no interstitial is requested at all.
				if ((cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo().isConnected()))
				{ //если есть интернет
					final InterstitialAd oFullAd = new InterstitialAd(this);
					oFullAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
					oFullAd.loadAd(getAdMobRequest());
					oFullAd.setAdListener(new AdListener() 
					{
						@Override
						public void onAdLoaded() {
							// Shown at once while the activity is in front; otherwise kept for
							// onResume, and dropped with the activity if it never comes back.
							if (bResumed) oFullAd.show();
							else oLoadedAd = oFullAd;
						}
						@Override
						public void onAdClosed() {
						}
					});
				}
			}
		}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// The view is looked up once and reused; layouts without R.id.adView skip the banner
		// entirely.
		if(oAd == null)
		{
			oAd = (AdView) findViewById(R.id.adView);
		}
		if (oAd != null)
		{
			oAd.setAdListener(getAdMobListener());
			// A new banner request is made on every onStart.
			oAd.loadAd(getAdMobRequest());
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		bResumed = true;
		if(oLoadedAd != null)
		{
			oLoadedAd.show();
			// Cleared after showing so the same interstitial is shown only once.
			oLoadedAd = null;
		}
		if(oAd != null)
		{
			oAd.resume();
		}
	}
	
	@Override
	protected void onPause() 
	{
		if(oAd != null)
		{
			oAd.pause();
		}
		bResumed = false;
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		if(oAd != null)
		{
			oAd.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Вернуть листенер событий AdMob для данной активности (создается при первом обращении)
	 */
	protected IxmenoAdMobListener getAdMobListener()
	{
		if(oIxmenoAdMobListener == null)
		{
			oIxmenoAdMobListener = new IxmenoAdMobListener(getApplicationContext());
		}
		return oIxmenoAdMobListener;
	}

	/** 
	 * Получить запрос для AdMob
	 */
	public AdRequest getAdMobRequest()
	{
		// The listed test devices receive AdMob test ads instead of live ones.
		return new AdRequest.Builder()
			.addTestDevice("45402DDDDE583B5D626FF28BFF2C4AF3")
			.addTestDevice("C8DE3A67D08326DE727B1770F76C0AC2")
			.addTestDevice("8C2A32B93858B1B4F5CD990A46E76DDB")
			.build();
	}
	
	protected class IxmenoAdMobListener extends AdListener
	{
		public IxmenoAdMobListener(Context oContext)
		{
			// Hands the context to EasyTracker so the tracker calls in the callbacks below have
			// one.
			EasyTracker.getInstance().setContext(oContext);
		}
		
		public boolean bShown = false;
		/**
		 * The runtime class name of the concrete activity, so events are labelled with the
		 * subclass rather than this base class.
		 */
		final String	sClassName = GrandActivity5Adv.this.getClass().getName(),
				sShortClassName = GrandActivity5Adv.this.getClass().getSimpleName();

		@Override
		public void onAdClosed()
		{
			super.onAdClosed();
		}

		@Override
		public void onAdFailedToLoad(int errorCode)
		{
			EasyTracker.getTracker().sendEvent("ad", "ad failed load", sClassName, 0L);
			super.onAdFailedToLoad(errorCode);
		}

		@Override
		public void onAdLeftApplication()
		{
			EasyTracker.getTracker().sendEvent("ad", "ad click", sClassName, 0L);
			super.onAdLeftApplication();
		}

		@Override
		public void onAdLoaded()
		{
			// Set on the first successful banner load and never reset by this class.
			this.bShown = true;
			EasyTracker.getTracker().sendEvent("ad", "ad received", sClassName, 0L);
			super.onAdLoaded();
		}

		@Override
		public void onAdOpened()
		{
			super.onAdOpened();
		}
	}
}
