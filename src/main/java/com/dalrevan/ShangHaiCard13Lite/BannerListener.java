/*
 * Records banner load results in the controller. A failure sets bannerState to 3 and hides the
 * banner, and a success sets it to 2 without showing it.
 */
package com.dalrevan.ShangHaiCard13Lite;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;

class BannerListener extends AdListener {
	final AdController outer;
	
	BannerListener(AdController adController) {
		this.outer=adController;
	}
	    @Override
	    public void onAdFailedToLoad(int error) {
	        // Code to be executed when an ad request fails.
	    	outer.bannerState=3;
	    	AdController.bannerView.setVisibility(View.GONE);
	        Log.d("vpon","admob banner fail to load");
	    }
	    @Override
	    public void onAdLoaded() {
	    	outer.bannerState=2;
	    	Log.d("vpon","admob banner loaded");
	    } 
}
