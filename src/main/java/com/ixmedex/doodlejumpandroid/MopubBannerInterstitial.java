/*
 * Shows a MoPub banner as a full-screen overlay with a close button, so it behaves like an
 * interstitial. The constructor builds the view tree and makes the one ad request. The MoPub
 * callbacks then set the ready flag or report a failure to the delegate. show attaches the overlay
 * to the activity's content; remove, the close button and onBackPressed detach it, and the last
 * two also report a dismissal. destroy tears everything down and drops all references.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dormetix.doodlejump.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public final class MopubBannerInterstitial  implements MoPubView.BannerAdListener,View.OnClickListener {
	public interface MopubBannerInterstitialListener {
		public void onMopubBannerInterstitialDismissed(MopubBannerInterstitial interstitial);
		public void onMopubBannerInterstitialFailedToLoad(MopubBannerInterstitial interstitial);
	};
	
	private RelativeLayout adContainer;
	private MoPubView bannerView;
	private ImageButton exitButton;
	private MopubBannerInterstitialListener delegate;
	private Activity activity;
	/**
	 * Set only by the banner callbacks: true after a load, false after a failure. isReady reports
	 * it unchanged.
	 */
	private boolean isAdvertisementAvailable=false;
	
	MopubBannerInterstitial(String adUnitId,Activity activity,MopubBannerInterstitialListener delegate)
	{
		this.activity = activity; 
		this.delegate = delegate;
		isAdvertisementAvailable = false;
		bannerView = new MoPubView(activity);		
		bannerView.setAdUnitId(adUnitId);
		// With autorefresh off, the banner loads once here, and a new ad comes only from
		// refresh().
		bannerView.setAutorefreshEnabled(false);
	
		bannerView.setBannerAdListener(this);
		bannerView.loadAd();
		
		// The banner needs an id so that the close button's ABOVE rule below can place the button
		// relative to it.
		bannerView.setId(4501);
		adContainer = new RelativeLayout (activity);
		adContainer.setBackgroundColor(0xa8000000);
		
    	RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    	adContainer.addView(bannerView,adParams);
    	
    	exitButton = new ImageButton (activity);
    	exitButton.setImageResource(R.drawable.close);
    	exitButton.setBackgroundColor(Color.TRANSPARENT);
    	exitButton.setOnClickListener(this);
    	RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The close button sits directly above the banner, at the right edge of the container.
		buttonLayoutParams.addRule(RelativeLayout.ABOVE, bannerView.getId());
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	adContainer.addView(exitButton,buttonLayoutParams);
	}
	
	public void setKeywords(String keywords)
	{
		bannerView.setKeywords(keywords);
	}
	
	public void destroy()
	{
		// A dismissal is reported only if the overlay was actually on screen, and it is reported
		// before the overlay is removed.
		if (isPresented() && delegate!=null)
			delegate.onMopubBannerInterstitialDismissed(this);	
		
		remove();
		
		if (adContainer!=null)
			adContainer.removeAllViews();
		
		if (bannerView!=null)
		{
			bannerView.destroy();
			bannerView = null;
		}
		
		delegate = null;
		adContainer = null;
		exitButton = null;
		activity = null;
	}
	
	public void show()
	{
		// Attaching only when the container has no parent makes repeated calls harmless. The
		// container fills the whole content area.
		if (adContainer.getParent()==null)
		{
			exitButton.requestLayout();
			activity.addContentView(adContainer, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		}
	}
	
	/**
	 * Unlike destroy, this reports a dismissal even when the overlay was not showing.
	 */
	public void onBackPressed()
	{
		remove();
		
		if (delegate!=null)
			delegate.onMopubBannerInterstitialDismissed(this);
	}
	
	public void onPause() 
    {
        if (bannerView!=null)
        {
        
			
        }
    }
    
	public void onResume()     
	{
        if (bannerView!=null)
        {
        
        }
	}

	@Override
	public void onClick(View v) {
		remove();
		
		if (delegate!=null)
			delegate.onMopubBannerInterstitialDismissed(this);
	}
	
	public void refresh()
	{
		if (bannerView!=null)
			bannerView.forceRefresh();
	}
	
	public void remove()
	{
		if (adContainer.getParent()!=null)
		{	
			((ViewGroup)adContainer.getParent()).removeView(adContainer);
		}
	}
	
	/**
	 * Presence is judged only by whether the container is currently attached to a parent view.
	 */
	public boolean isPresented()
	{
		return adContainer.getParent()!=null;
	}
	
	public boolean isReady()
	{
		return isAdvertisementAvailable;
	}
	
	public void onBannerLoaded(MoPubView banner)
	{
		isAdvertisementAvailable = true;
	}
	public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode)
	{
		isAdvertisementAvailable = false;
		if (delegate!=null)
			delegate.onMopubBannerInterstitialFailedToLoad(this);
	}
	
	public void onBannerClicked(MoPubView banner)
	{
		
	}
	public void onBannerExpanded(MoPubView banner)
	{
		
	}
	public void onBannerCollapsed(MoPubView banner)
	{
		
	}
}
