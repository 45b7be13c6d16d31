/*
 * Routes message codes to the AdController on this handler's thread. Code 4 loads the
 * interstitial, 5 shows it, 6 shows the banner and 7 hides it; any other code is ignored.
 */
package com.dalrevan.ShangHaiCard13Lite;

import android.os.Handler;
import android.os.Message;

class AdHandler extends Handler {
  final AdController outer;

  AdHandler(AdController outer) {
    this.outer=outer;
  }

  @Override
  public void handleMessage(Message m) 
  {
      switch(m.what)
      {
          case 4:
          	outer.loadInterstitial();
              break;
          case 5:
        	  outer.showInterstitial();
        	  break;

          case 6:
          	outer.showBanner();
          	break;
          case 7:
        	outer.hideBanner();
        	break;
      }

      super.handleMessage(m);
  }
}
