/*
 * Reads misc.dat through the engine, plus numbered text messages, into static tables shared across
 * the game. The file starts with 2-byte offsets that each locate one section. Fixed-size sections
 * hold their values from offset+2. Counted sections keep an unsigned count byte at offset+2 and
 * their records from offset+3. Messages 10 to 12 are split into per-entry arrays of lines.
 */
package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.GestureEngine;

public class GameDataLoader {
	
	public static String titleText;
	public static int[] stageTableA;
	public static int[] stageTableB; 
	public static int[] stageTableC;
	public static int entryCount; 
	public static int[][] rewardTable;
	public static int[][] spawnTable; 
	public static int[] lengthTable;
	public static int[] statsA = new int[14];  
	public static int[] statsB = new int[14];  
	public static int[] statsC = new int[14]; 
	public static String nameText;
	public static String hintText; 
	public static String[] labels;
	public static String footerText;
	public static byte[][] codeTableA;
	public static byte[][] codeTableB;
	public static int[] levelTable;
	public static String[][] labelTable;
	public static String[][][] textGrid;
	
	public static boolean loadedFlag=false; 
	
	public static final int[] initTable={8,1,0,2, 5,4,1,3, 4,5,3,5, 6,5,2,5, 7,5};

	CardTextRenderer textSource;
	
	void load(GestureEngine engine,CardTextRenderer textRenderer)
	{
		int addr;
		short off;
		textSource=textRenderer;
		byte[] source=engine.readAsset("/misc.dat");
		off=GestureEngine.readShort(source, 0);
    	lengthTable=new int[4]; 
    	addr=2;
		for(int j=0;j<4;j++,addr+=2)
			lengthTable[j]=GestureEngine.readShort(source, off+addr);
		entryCount=lengthTable[0];

		off=GestureEngine.readShort(source, 2);
		stageTableA=new int[12];
		addr=2;
		for(int j=0;j<12;j++,addr+=2)
			stageTableA[j]=GestureEngine.readShort(source, off+addr);
		off=GestureEngine.readShort(source, 4);
		stageTableB=new int[12];
		addr=2;
		for(int j=0;j<12;j++,addr+=2)
			stageTableB[j]=GestureEngine.readShort(source, off+addr);
		off=GestureEngine.readShort(source, 6);
		stageTableC=new int[12];
		addr=2;
		for(int j=0;j<12;j++,addr+=2)
			stageTableC[j]=GestureEngine.readShort(source, off+addr);
		
		off=GestureEngine.readShort(source, 18);
		// The row count comes from an unsigned byte, so 0 to 255 rows; if a record lacks the
		// marker, the loop stops and the rows from there on stay zero.
		rewardTable=new int[+GestureEngine.unsignedByte(source[off+2])][3];
		addr=3;
		int marker;
		for(int j=0;j<rewardTable.length;j++)
		{
			marker=GestureEngine.readShort(source, off+addr);
			addr+=2;
			
			// each reward record starts with the marker 20
			if(marker!=20)
				break;
			rewardTable[j][0]=GestureEngine.readShort(source, off+addr);
			rewardTable[j][1]=GestureEngine.readShort(source, off+addr+2);
			rewardTable[j][2]=GestureEngine.readShort(source, off+addr+4);
			// Each record is a 2-byte marker plus three shorts, 8 bytes in all, so record j starts at off+3+8j.
			addr+=6;
		}
		
		off=GestureEngine.readShort(source, 10);
		// No marker is checked here: each record skips 2 bytes and then holds 12 values, 26 bytes
		// in all, so record 1's first value is at off+3+26+2 = off+31.
		spawnTable=new int [+GestureEngine.unsignedByte(source[off+2])][12];
		addr=3;
		for(int j=0;j<spawnTable.length;j++)
		{
			addr+=2;
			for(int i=0;i<12;i++,addr+=2)
			  spawnTable[j][i]=GestureEngine.readShort(source, off+addr);
		} 
		
		off=GestureEngine.readShort(source, 12);
		// Both tables share one count. A record is marker 30 plus three byte pairs; the first byte
		// of each pair goes to codeTableA and the second to codeTableB.
		codeTableA=new byte [+GestureEngine.unsignedByte(source[off+2])][3];
		codeTableB=new byte [+GestureEngine.unsignedByte(source[off+2])][3];
		addr=3;
		for(int j=0;j<codeTableA.length;j++)
		{
			marker=GestureEngine.readShort(source, off+addr);
			addr+=2;

			if(marker!=30) 
				break;
			for(int i=0;i<3;i++)
			{
				codeTableA[j][i]=source[off+addr];
				codeTableB[j][i]=source[off+addr+1];
				addr+=2; 
			}
		}
		
		off=GestureEngine.readShort(source, 14);
		levelTable=new int[15]; 
		addr=2; 
		// Bytes are read signed, so each level value lies in -128 to 127.
		for(int j=0;j<15;j++,addr+=1)
			levelTable[j]=source[off+addr];
		
		off=GestureEngine.readShort(source, 16);
		addr=+2;  
		// The three stat rows sit 16 bytes apart: statsA starts at off+2, statsB at off+18 and
		// statsC at off+34, with 14 signed bytes each.
		for(int j=0;j<14;j++,addr+=1)
		{
			statsA[j]=source[off+addr]; 
			statsB[j]=source[off+addr+16];
			statsC[j]=source[off+addr+32];
		}
		
		nameText=textSource.loadMessage(1);
		hintText=textSource.loadMessage(2);
		titleText=textSource.loadMessage(3);
		labels=new String [2];
		labels[0]=textSource.loadMessage(5);
		labels[1]=textSource.loadMessage(6);
		footerText=textSource.loadMessage(7);
		textGrid=new String[3][15][];
		
    	int offset=0,count; 
		String message=new String(),entry=new String();
		String entryLines[] = new String[20];
		labelTable = new String[3][3];
		
		for(int i = 0;i<3;i++)
		{
			labelTable[0][i]=textSource.loadMessage(13+i);
			labelTable[1][i]=textSource.loadMessage(16+i);
			labelTable[2][i]=textSource.loadMessage(19+i);
		} 
		
		// Each of messages 10, 11 and 12 fills one textGrid row with 14 entries. Each message must
		// hold at least 14 "%Q" markers, or indexOf returns -1 and substring throws.
		for(int k=0;k<3;k++)
		{
			message=textSource.loadMessage(10+k);
			offset=0;
			
			// entries are separated by "%Q"
			for(int j=0;j<=13;j++)
			{
				count=1;
				int pos=message.indexOf("%Q",offset);
		        entry=message.substring(offset, pos);
		        
       			offset=pos+2;
				int lineOffset=0;
				int linePos=0;
				// lines within an entry are separated by "%N"
				while(true)
				{
			       	linePos=entry.indexOf("%N", lineOffset);
			        // A "%N" at index 0 of an entry ends the split just as -1 does, so it stays
			        // inside the line.
			        if(linePos<=0)
			        	break;
			        entryLines[count-1]=entry.substring(lineOffset, linePos);
			        lineOffset=linePos+2; 
			        count++;
				}
				// Text after the last "%N" becomes the final line: "AB%NCD" gives "AB" and "CD"
				// with count 2. An entry can hold at most 20 lines.
				entryLines[count-1]=entry.substring(lineOffset, entry.length());
				textGrid[k][j] = new String[count];
				for(int l=0;l<count;l++)
					textGrid[k][j][l] = entryLines[l];
			}
		}

	}
	
	
	
}
