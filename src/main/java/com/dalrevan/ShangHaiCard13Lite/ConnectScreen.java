/*
 * Shows a countdown screen that, once its timer runs out, offers a two-item menu and can open a
 * web page through an Android view intent. update is meant to be called each frame. While
 * connectPhase is 10 or more it only runs drawConnecting. Otherwise, when running is set, it works
 * through step 0 (timer and warning banner), 1 (menu), 2 (start the wait) and 80 (connecting).
 * beginWait arms a hold on the FrameTimer and sets connectPhase to 10. drawConnecting draws a
 * waiting panel, moves to phase 100 and, once connection.updateHold() returns false, opens the
 * game or main page and clears busy. The URLs and result fields are static, so every instance
 * shares them.
 */
package com.dalrevan.ShangHaiCard13Lite;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import com.melrovo.FrameTimer;
import com.melrovo.GestureEngine;
import com.melrovo.ScreenRenderer;

public class ConnectScreen {
	GestureEngine keyState;
	ScreenRenderer canvas;
	FrameTimer connection;

	final String serverBaseUrl = 
			"http://203.0.113.36:8080/";

	/* 遊戲網址 */
	static String wapHomeUrl        = "http://portal.example";
	static String mainPageUrl       = "http://mobile-portal.example/a_main.jsp";
	static String gameUrlPrefix     = "http://mobile-portal.example/a_game_00.jsp?javagame_content_id=";
	static String queryUsageUrl     = "http://usage-service.example/WTXM/CP_API/query_useage_for_ap";
	static String uidUrl            = "http://portal-alt.example/api_getuid.jsp";

	final String hostName       = "mobile-portal.example";
	final String authPath       = "api/auth/api_auth_android_carrier.jsp?javagame_content_id=";
	final String simParam       = "&sim=";
	final String imeiParam      = "&imei=";
	final String imsiParam      = "&imsi=";
	final String authCodeParam  = "&authcode=";

	/**
	 * 1500 - 150 is 1350 ticks; step 0 reads ticks at 15 per second and 900 per minute, so this
	 * value shows as 1:30.
	 */
	static int maxTime = 1500 - 150;
	public static int totalTime = 1500 - 150;
	public static int resultCode = 0;

	/**
	 * Set when the timer expires or a wait begins, and cleared by drawConnecting when the wait
	 * ends; isBusy exposes it.
	 */
	boolean busy = false;

	/* common */
	public static boolean running = false;
	public static String userId = "";
	public static String tokenValue = "";
	public static String authCode = "";
	public static String serverResponse = "";
	public static String lastError = "";
	public static String pageTitle = "";
	public static String nextUrl = "";
	public static String redirectUrl = "";
	public static String sessionKey = "";
	public static String extraInfo = "";
	public static String lastUrl = "";

	boolean selected = false;
	int remainingTime = 0;
	int step = 0;
	int cursor = 0;
	int cursorMax = 0;

	/**
	 * 0 is idle, 10 means a wait was just armed, and 100 means the panel has been drawn and the
	 * hold is being polled; any value of 10 or more makes update skip the step machine.
	 */
	int connectPhase = 0;

	/**
	 * 1 makes drawConnecting open the game page; any other value opens mainPageUrl. It is reset to
	 * 0 after a page opens.
	 */
	byte urlMode = 0;

	/**
	 * Wraps the string in an ACTION_VIEW intent and hands it to the app instance's launchIntent.
	 */
	public void openUrl(String url) {
		Uri uri = Uri.parse(url);  
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);  		
		ShangHaiCard13Lite.instance.launchIntent(intent);
	}

	/**
	 * Checks if the ConnectScreen form is currently busy processing an operation.
	 *
	 * @return true if the form is busy, false otherwise
	 */
	public boolean isBusy() {
		return busy;
	}

	/**
	 * Moves cursor on repeating direction keys and returns true if any of them fired. param 0
	 * clamps the cursor to 0..cursorMax-1; any other value wraps it. For example, with cursorMax 2
	 * and cursor 1, down gives 2, which wraps to 0. Up/left and down/right are checked separately,
	 * so holding one of each applies both moves. It always clears selected.
	 */
	boolean moveCursor(int param) {
		int iCur = 0;
		selected = false;

		int drawTop = (ScreenRenderer.canvasHeight >> 1);

		if (param == 0) {
			/* 向左 */
			if ( keyState.isRepeating(KeyEvent.KEYCODE_DPAD_UP, 3) || keyState.isRepeating(KeyEvent.KEYCODE_DPAD_LEFT, 3)) {
				--cursor;
				if (cursor <= 0) { /* 最小值 */
					cursor = 0;
				}                
				iCur = 1;
			}
			/* 向右 */
			if ( keyState.isRepeating(KeyEvent.KEYCODE_DPAD_DOWN, 3) || keyState.isRepeating(KeyEvent.KEYCODE_DPAD_RIGHT, 3)) {
				++cursor;
				if (cursor >= cursorMax) { /* 最大值 */
					cursor = cursorMax - 1;
				}
				iCur = 1;
			}
		} else {
			if ( keyState.isRepeating(KeyEvent.KEYCODE_DPAD_UP, 3) || keyState.isRepeating(KeyEvent.KEYCODE_DPAD_LEFT, 3)) {
				--cursor;
				if (cursor < 0) { /* 最小值 */
					cursor = cursorMax - 1;
				}                
				iCur = 1;
			}
			/* 向右 */
			if ( keyState.isRepeating(KeyEvent.KEYCODE_DPAD_DOWN, 3) || keyState.isRepeating(KeyEvent.KEYCODE_DPAD_RIGHT, 3)) {
				++cursor;
				if (cursor == cursorMax) { /* 最大值 */
					cursor = 0;
				}
				iCur = 1;
			}           

		}

		return iCur != 0;
	}

	/**
	 * Updates the state of the ConnectScreen form.
	 */
	public void update() {
		// This runs ahead of the running check, so a started wait keeps animating and can finish
		// even after running is cleared.
		if(connectPhase >= 10) {
			drawConnecting();
			return;
		}
		if( !running ) return;

		switch( step ) {
		case 0: { //step 0.
			/* 設定計時器 */
			remainingTime = totalTime;

			/* 繪製角落圖示 */
			canvas.fillRoundRectClipped( 0, 2, 32, 16, 12, 12, 0 );
			// For 1350 ticks, min is 1350/900 = 1 and sec is (1350/15)%60 = 30, giving "1:30".
			// Seconds are not zero-padded, so 975 ticks shows as "1:5".
			int sec = (remainingTime / 15) % 60;
			int min = remainingTime / 900;
			String szTemp = min + ":" + sec;

			final int timerCornerX = 100;

			// One-digit seconds are drawn 4 px further right than two-digit ones.
			int timerPadding = (sec >= 10) ? 2 : 6;

			canvas.drawStringShadow( szTemp, timerPadding, 1, 0xFFFFFF, canvas.argbColor( 200, 0, 0 ) );
			// The banner shows when the last digit of remainingTime is 0 to 4; for example, 1350
			// shows it and 1346 hides it.
			if( remainingTime % 10 <= 4 ) {
				canvas.drawStringShadow( "-- 無法取得正確連線 --",
						timerCornerX, 1, 0xFFFFFF, canvas.argbColor( 200, 0, 0 ) );
			}

			// Only a totalTime of zero or less takes this branch, because remainingTime is
			// reloaded from totalTime at the top of every call.
			if( remainingTime <= 0 ) {
				remainingTime = 0;
				step = 1;
				busy = true;

				resultCode = 1;

				/* 產生Menu選項 */
				cursor = 0;
				// There are two menu entries: cursor 0 leads to step 2, and any other value leads
				// to step 3.
				cursorMax = 2;              
			}
		} break;

		case 1: { //step 1.
			moveCursor( 0 );

			/* display trial download notice. */
			final int outerWidth  = 144;
			final int outerHeight = 96;

			// The panel is 12 by 8 tiles; at 12 px per tile that is the 144 by 96 used to centre
			// it.
			CardTextRenderer.drawPanel((ScreenRenderer.logicalWidth - outerWidth) / 2, //x
					(ScreenRenderer.logicalHeight - outerHeight) / 2, //y
					12/*widthInTiles*/, 8/*heightInTiles*/, //width, height
					0);       

			int drawTop = ScreenRenderer.logicalHeight >> 1;

			String msg = "下載完整版";

			int msgLeft = (ScreenRenderer.logicalWidth - canvas.measureText( msg )) / 2;

			final int colorWhite = 0xFFFFFF;
			final int colorBgBlue = canvas.argbColor( 200, 0, 0 );

			/* 繪製提示訊息 */
			canvas.drawStringShadow( msg, msgLeft, drawTop - ScreenRenderer.lineHeight,
					colorWhite, colorBgBlue );

			// The step stays here, redrawing each frame, until the confirm key is pressed.
			if( !isAuthDone() && !selected ) return;
			selected = false;
			if( cursor == 0 ) step = 2; //下載完整版.
				else step = 3; // 取消.
		} break;

		case 2: { // purch.
			urlMode = 1;
			// After beginWait sets connectPhase to 10, update goes straight to drawConnecting.
			// Once the page opens, phase is 0, so step 80's call then draws nothing.
			beginWait();
			step = 80;
		} break;

		case 3: { // cancel.
			// 100 has no case, so update does nothing further while step stays 100.
			step = 100;
		} break;

		case 80: {
			drawConnecting();
		} break;

		default: break;
		}
	}

	/**
	 * Checks whether the confirm key was pressed.
	 *
	 * @return true if the confirm key was pressed, false otherwise
	 */
	boolean isAuthDone() {
		if( keyState.isSinglePressed( KeyEvent.KEYCODE_DPAD_CENTER ) ) return true;
		return false;
	}

	/**
	 * The 5000 hold lets the waiting panel stay up; setting connectPhase to 10 takes over update
	 * on its next call.
	 */
	void beginWait() {
		busy = true;

		/* 停留五秒, 等待使用者看到畫面 */
		connection.setHold( 5000 );

		connectPhase = 10;
	}

	void drawConnecting() {
		if( connectPhase > 0 ) {
			String[] dots = { ".", "..", "...", "..." };

			// The first call after beginWait (phase 10) only draws the panel and moves to 100.
			// After that, each call polls updateHold; once it returns false, the method opens a
			// page and returns to phase 0 without drawing.
			if( connectPhase == 100 && connection.updateHold() == false ) {
				// A page opens if mainPageUrl is not the literal "none" or running is set;
				// otherwise the wait just ends.
				if (mainPageUrl.equals("none") != true || running == true) { /* 有資訊 */
					if( urlMode == 1 ) { /* 開啟遊戲頁. */
						openUrl(gameUrlPrefix + "86030");
					} else { /* 開啟公司網頁. */
						openUrl(mainPageUrl);
					}
					urlMode = 0;
					busy = false;
					connectPhase = 0;
				} else { /* 無資料. */
					busy = false;
					connectPhase = 0;
				}
			} else { /* 其他 */
				// boxWidth is in 12 px tiles and always spans past the screen width. For
				// logicalWidth 240 it is 21 tiles (252 px), so boxLeft is (240-252)>>1 = -6.
				int boxWidth = (ScreenRenderer.logicalWidth / 12) + 1;
				int outerWidth = boxWidth * 12;
				int boxLeft = (ScreenRenderer.logicalWidth - outerWidth) >> 1;
				// 72 is the panel's 6-tile height, so this centres it vertically.
				int boxTop = (ScreenRenderer.logicalHeight - 72) >> 1;

				/* 繪製等待遮罩 */
				CardTextRenderer.drawPanel(boxLeft, boxTop,
						boxWidth/*width*/, 6/*height*/, 0); 

				final int colorWhite = 0xFFFFFFFF;
				final int colorBgBlue = canvas.argbColor( 20, 0, 200 );

				int drawTop = boxTop + 16;

				String msg = "遊樂園 連線中";

				// The dot suffix comes from (tickCount & 7) >> 1, which cycles 0..3 every eight
				// ticks. For example, tickCount 13 gives 5 >> 1 = 2, which is "...".
				int msgLeft = (ScreenRenderer.logicalWidth - (canvas.measureText( msg ) - 6)) / 2;
				/* 繪製等待訊息 */
				canvas.drawStringShadow( msg + dots[(FrameTimer.tickCount & 0x7) >> 1], msgLeft, drawTop,
						colorWhite, colorBgBlue );

				drawTop = drawTop + ScreenRenderer.lineHeight + 2;
				int leftMark = ScreenRenderer.logicalWidth >> 1;
				canvas.drawStringShadow( "http://portal-alt.example", leftMark - 70, drawTop,
						0xFFFFFFFF, canvas.argbColor( 255, 0, 0 ) );
				// Phase 100 makes later calls poll the hold instead of only drawing.
				connectPhase = 100;
			}
		}
	}
}
