/*
 * Wraps a Google Mobile Ads banner and interstitial for an activity. init stores the activity and
 * container, builds one shared request, adds a hidden banner in a top-centred layer and starts
 * both loads. Other code posts show, hide and load requests as message codes to an AdHandler, so
 * the view changes run on that handler's thread. The listeners record load results in bannerState
 * and interstitialState as 1 requested, 2 loaded and 3 failed.
 */
package com.dalrevan.ShangHaiCard13Lite;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdController {
    /**
     * Static, so BannerListener reaches it as AdController.bannerView.
     */
    public static AdView bannerView;
    private InterstitialAd interstitial;
    public int bannerState=0;
    public int interstitialState=0;
    /**
     * A Handler built this way attaches to the looper of the thread that constructs the
     * controller, and that thread must have one.
     */
    public Handler handler=new AdHandler(this);
    public static AdRequest adRequest;
    String adTag="GameAds";
    private int retryCount=0;
    Activity activity;
    private RelativeLayout adContainer=null;
    

    void init(Activity context,RelativeLayout container)
    {
    	this.activity=context;
    	this.adContainer=container;
    	initAds();
    }
    private void initAds()
    {
    	    adRequest = new AdRequest.Builder().build();

    	    // Add the AdView to the view hierarchy.

    	    RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	    params.addRule(RelativeLayout.CENTER_HORIZONTAL);

    	    RelativeLayout layout=new RelativeLayout(activity);
    	    layout.setLayoutParams(params);

    	    bannerView=new AdView(activity);
    	    bannerView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    	    bannerView.setAdSize(AdSize.BANNER);

    	    layout.addView(bannerView);
    	    loadBanner();
    	    // The banner stays GONE after a successful load until a show request arrives.
    	    bannerView.setVisibility(View.GONE);    	    

    	    interstitial = new InterstitialAd(activity);
    	    interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    	    // This first interstitial load has no listener attached yet, so interstitialState
    	    // stays 0 until prepareInterstitial runs.
    	    interstitial.loadAd(adRequest);

			adContainer.addView(layout);
			// Brought to the front so the banner layer draws above the container's other children.
			adContainer.bringChildToFront(layout);
    }
    private void prepareInterstitial()
    {
    	  Log.d("vpon", "admob req:");
    	  interstitialState=1;
    	  interstitial.setAdListener(new InterstitialListener(this));
    	  
    	  interstitial.loadAd(adRequest);
    }
    private void loadBanner()
    {
    	bannerState=1;
    	bannerView.setAdListener(new BannerListener(this));
    	bannerView.loadAd(adRequest);
        bannerView.setVisibility(View.GONE);
        bannerView.setEnabled(false);
    }
    
    public void showInterstitial()
    {
    	 
    	// Does nothing when no ad has loaded, and starts no load of its own.
    	if (interstitial.isLoaded()) 
 	        interstitial.show();
    }
    
    final void showBanner() 
    {
    	bannerView.setVisibility(View.VISIBLE);
    	bannerView.setEnabled(true);
    }
    final void hideBanner()
    {
    	bannerView.setVisibility(View.GONE);
    	bannerView.setEnabled(false);
    }
    public void requestShowBanner()
    {
    	handler.sendEmptyMessage(6);
    }
    public void requestHideBanner()
    {
    	handler.sendEmptyMessage(7);
    }
    public boolean isBannerAvailable()
    {
    	// True only when the last banner load has not failed and the banner has been shown; a
    	// banner that is shown but still loading counts as available.
    	return ((bannerState!=3) && (bannerView.getVisibility() != View.GONE));
    }
    public void requestLoadInterstitial()
    {
    	handler.sendEmptyMessage(4);
    	interstitialState=1;
    }
    public void requestShowInterstitial()
    {
    	handler.sendEmptyMessage(5);
    }
    public void loadInterstitial()
    {
    	prepareInterstitial();
    	interstitialState=1;
    }
    
    public void release()
    {
    	bannerView.destroy();
    }
}
