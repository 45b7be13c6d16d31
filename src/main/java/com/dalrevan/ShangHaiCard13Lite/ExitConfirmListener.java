/*
 * On confirmation, stops all sound, sets play state 3 so the loop stops running frames, and
 * finishes the activity.
 */
package com.dalrevan.ShangHaiCard13Lite;

import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {
	final GameView outer;
	
	ExitConfirmListener(GameView outer) {
		this.outer=outer;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int button) {
		GameView.sound.stopAll();
		outer.setPlayState(3);
		outer.activity.finish();
	}
}
