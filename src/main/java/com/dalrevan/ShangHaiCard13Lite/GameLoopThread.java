/*
 * Loops until the static gameOver flag is set and polls input on every tick. Only when the canvas
 * is unlocked and play state is 2 does it clear flags, handle input, update the game and draw, in
 * that order.
 */
package com.dalrevan.ShangHaiCard13Lite;

class GameLoopThread extends Thread {
	final GameView outer;
	GameLoopThread(GameView outer) {
		this.outer=outer;
	}

        @Override
        public void run() {
        	
        	System.out.println("thread run:"+GameView.gameOver);
        	long frameStart;
            while(!GameView.gameOver) {
            	frameStart = System.currentTimeMillis();
            	
            	
            	  GameView.input.update(frameStart);
            	  if (!GameView.canvas.isCanvasLocked()) {
               		  if(outer.getPlayState() == 2) 
               		  {
               			  	  GameView.input.clearFlags();
                              outer.handleInput();
                              outer.updateGame();           
                              outer.drawFrame();
                              
                              // Keys are marked after each frame and cleared after the next poll, so one press acts on
                              // one frame.
                              GameView.input.clearKeys(0, 0);
  	               }
            	  }
            
        	// A 20 ms frame sleeps 46 ms; a frame of 66 ms or more goes straight on, and the lost
        	// time is never made up.
        	long elapsed = System.currentTimeMillis() - frameStart;
            	// keep roughly 66 ms per frame
            	if (elapsed < 66) {
            		try {
						Thread.sleep(66 - elapsed);
					}catch (Exception e) {
					}
            	}
            }
      }
	
}
