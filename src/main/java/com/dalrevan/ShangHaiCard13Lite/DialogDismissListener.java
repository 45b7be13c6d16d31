/*
 * When a dialog button is clicked, sets the game view's play state to 2, the state in which
 * GameLoopThread runs frames.
 */
package com.dalrevan.ShangHaiCard13Lite;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
	final GameView outer;
	
	DialogDismissListener(GameView outer) {
		this.outer=outer;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		outer.setPlayState(2);
		
	}
}
