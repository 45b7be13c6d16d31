/*
 * A thread tied to a game view whose run method is empty, so once started it ends at once.
 */
package com.dalrevan.ShangHaiCard13Lite;

class IdleThread extends Thread {
	final GameView outer;
	IdleThread(GameView outer) {
		this.outer=outer;
	}
    @Override
    public void run() {

    }
}
