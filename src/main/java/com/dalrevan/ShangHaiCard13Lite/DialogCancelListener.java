/*
 * When a dialog is cancelled, sets the game view's play state to 2, the state in which
 * GameLoopThread runs frames.
 */
package com.dalrevan.ShangHaiCard13Lite;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
	final GameView outer;
	
	DialogCancelListener(GameView outer) {
		this.outer=outer;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		outer.setPlayState(2);
	}
}
