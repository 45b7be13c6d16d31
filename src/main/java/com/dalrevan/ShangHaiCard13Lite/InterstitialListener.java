/*
 * Records interstitial load results in the controller: 3 on failure and 2 on success.
 * prepareInterstitial attaches it before each reload.
 */
package com.dalrevan.ShangHaiCard13Lite;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

class InterstitialListener extends AdListener {
	final AdController outer;
	InterstitialListener(AdController outer) {
		this.outer = outer;
	}

	@Override
	public void onAdFailedToLoad(int error) {
		// Code to be executed when an ad request fails.
		outer.interstitialState = 3;
		Log.d("vpon", "admob page fail to load");
	}

	@Override
	public void onAdLoaded() {
		outer.interstitialState = 2;
		Log.d("vpon", "admob page loaded");
	}
}
