/*
 * Dispatches game view message codes. Code 1 opens the exit dialog, 6 and 7 forward banner show
 * and hide, 8 opens and 11 dismisses the loading dialog, and 99 works the interstitial.
 */
package com.dalrevan.ShangHaiCard13Lite;

import android.os.Handler;
import android.os.Message;

class MainHandler extends Handler {
  final GameView outer;

  MainHandler(GameView outer) {
    this.outer=outer;
  }

  @Override
  public void handleMessage(Message m) {
      switch(m.what) {
          case 1:
        	  outer.showExitDialog();
        	  m.what=10;
              break;
          case 6:
          	outer.ads.requestShowBanner();
          	break;
          case 7:
        	outer.ads.requestHideBanner();
        	break;
          case 11:
        	  outer.progressDialog.dismiss();
       	   break;
          case 8:
        	  outer.showLoadingDialog();
        	  break;
          case 99:
        	  outer.ads.requestShowInterstitial();	  
        	  // Both requests are posted to AdHandler in order, so the show (if an ad is loaded)
        	  // runs before the reload.
        	  outer.ads.requestLoadInterstitial();
        	  break;
      }

      super.handleMessage(m);
  }
}
