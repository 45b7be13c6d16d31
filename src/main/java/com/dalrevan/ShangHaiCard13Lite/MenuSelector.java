/*
 * trySelect stores i as activeIndex and scans four choices, keyed by boardRow entries 2, 5, 6 and
 * 7. It takes the first choice with a positive hand count and a matching slot. A match sets phase
 * 0, state 11, activeA 1, activeB 3, 4, 2 or 7 and card index 15, then returns 1; otherwise it
 * returns 0.
 */
package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.ScreenRenderer;

class MenuSelector {
	final GameView outer;
	final int keyA[]={47,19,49,54};	

	final int keyB[]={47,62,47,46};
	final int keyC[]={26,26,25,25};	

	final int keyD[]={60,0,60,122};
	int keyE[]={ScreenRenderer.logicalHeight-63,93,84,93};
	MenuSelector(GameView outer) {
		this.outer=outer;
	}
	int trySelect(int i) {
		final int[] index={2,5,6,7};
		outer.activeIndex=i;
		for(int j=0;j<4;j++){  
			int c=j;
			// Choices 2 and 3 compare selectedSlot with itself, so only their hand count matters;
			// with selectedSlot 1 and choice 1's count at 0, choice 2 wins if its count is
			// positive.
			if(j>=2) 
				c=CardSlots.selectedSlot;
			if(outer.handCounts[GameView.boardRow[index[j]]]>0){ 
				if(CardSlots.selectedSlot!=c) 
					continue;
			}
			else 
				continue;
			GameView.phase=0;
			GameView.state=11;
			CardSprite.selected=j;
			if(j==0)
				outer.activeB=3; 
			else if(j==1) 
				outer.activeB=4;
			else if(j==2) 
				outer.activeB=2; 
			else 
				outer.activeB=7; 
			outer.activeA=1;
			outer.setCardIndex(15); 
			return 1;
		} 
		return 0;
	} 			
	}
