package com.dalrevan.ShangHaiCard13Lite;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.melrovo.ScreenRenderer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric for the start command and the tests: launches the activity,
 * waits frames of the game loop while the main looper runs, and gives it taps and keys.
 */
class Driver {
	ActivityController<ShangHaiCard13Lite> controller;
	ShangHaiCard13Lite activity;

	Driver() {
		// The host's side: the device plays any sound file, and its music volume is up.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000000000, 0));
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
	}

	GameView view() {
		try {
			return (GameView) Start.field(activity, ShangHaiCard13Lite.class, "gameView");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	void launch() {
		controller = Robolectric.buildActivity(ShangHaiCard13Lite.class).setup();
		activity = controller.get();
		frames(2);
	}

	void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(5);
		}
	}

	void frames(int n) {
		int target = GameView.frameCount + n;
		long end = System.currentTimeMillis() + n * 200L + 2000;
		while (GameView.frameCount < target && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(int x, int y) {
		float px = x * ScreenRenderer.realWidth / 480f;
		float py = y * ScreenRenderer.realHeight / 320f;
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
	}

	void key(String name) {
		String[] names = {"up", "down", "left", "right", "center"};
		int code = -1;
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				code = KeyEvent.KEYCODE_DPAD_UP + i;
			}
		}
		if (name.equals("back")) {
			code = KeyEvent.KEYCODE_BACK;
		} else if (name.length() == 1 && Character.isDigit(name.charAt(0))) {
			code = KeyEvent.KEYCODE_0 + name.charAt(0) - '0';
		} else if (code < 0) {
			code = Integer.parseInt(name);
		}
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Waits frames until the condition holds, at most the given number. */
	boolean until(java.util.function.BooleanSupplier condition, int most) {
		for (int i = 0; i < most && !condition.getAsBoolean(); i++) {
			frames(1);
		}
		return condition.getAsBoolean();
	}

	/** Runs the work on a thread of its own and tells whether it ended within the given time. */
	static boolean endsWithin(long ms, Runnable work) throws InterruptedException {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
		thread.join(ms);
		return !thread.isAlive();
	}

	boolean transition() {
		return view().transition;
	}

	/** From a new start to the title screen. */
	void title() {
		launch();
		until(() -> GameView.state == 2 && !GameView.gameTimer.isBusy() && !transition(), 400);
		frames(2);
	}

	/** From the title, taps through the stage talk and the deal to the player's arranging. */
	void toArranging() {
		tap(240, 185);
		for (int i = 0; i < 100 && GameView.state != 5; i++) {
			frames(4);
			if (GameView.state == 12) {
				tap(240, 160);
			}
		}
	}

	/** Taps the hand's cards in order into the rows, then taps the done button. */
	void arrangeByTaps() {
		for (int i = 0; i < 13; i++) {
			tap(34 + i * 33, 280);
			frames(4);
		}
		tap(430, 208);
		frames(4);
	}

	void stop() {
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
