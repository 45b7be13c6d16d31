/*
 * Holds scratch arrays for a game view: three 3-element arrays, a 3 by 5 grid and a 13-element
 * array, all zero-filled.
 */
package com.dalrevan.ShangHaiCard13Lite;

class TempArrays {
	final GameView outer;
	int[] slotsA;
	int[] slotsB;
	int[][] gridTable;
	int count;
	int[] slotsC;
	int[] slotsD;
	int cursor;
	
	TempArrays(GameView outer) {
		this.outer=outer;
		slotsA=new int[3];
		slotsB=new int[3];
		gridTable=new int[3][5];
		slotsC=new int[3];
		slotsD=new int[13];
	}
}
