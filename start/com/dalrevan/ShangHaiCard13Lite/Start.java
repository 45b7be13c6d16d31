package com.dalrevan.ShangHaiCard13Lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;
import com.melrovo.ScreenRenderer;
import com.melrovo.SoundManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches ShangHaiCard13Lite under Robolectric, its Android host here, with the real
 * activity, GameView and game loop thread. Steps come as one argument or a file, separated by ';'
 * or new lines: "tap X Y" (logical 480x320 coordinates), "key NAME" (up down left right center
 * back 0-9 or a key code), "wait N" (frames), "pause", "resume", "dialog ok|cancel|back",
 * "restart". After each step it prints what the screen shows and writes out/step-NN.png.
 */
public class Start {
	static java.io.PrintStream out;

	public static void main(String[] args) throws Exception {
		String steps = args.length > 0 ? args[0].trim() : "";
		if (!steps.isEmpty() && new File(steps).isFile()) {
			steps = new String(Files.readAllBytes(new File(steps).toPath()), "UTF-8");
		}
		System.setProperty("start.steps", steps.isEmpty() ? "wait 15; wait 40; wait 100" : steps);

		Result result = JUnitCore.runClasses(Run.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public static class Run {
		Driver app = new Driver();
		int shot;

		@Test
		public void run() throws Exception {
			// The game's own debug prints (a line per card drawn) would bury the report; they are dropped.
			out = new java.io.PrintStream(new FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
			System.setOut(new java.io.PrintStream(java.io.OutputStream.nullOutputStream()));
			new File("out").mkdirs();
			app.launch();
			for (String step : System.getProperty("start.steps").split("[;\n]")) {
				step = step.trim();
				if (step.isEmpty()) {
					continue;
				}
				String[] w = step.split("\\s+");
				switch (w[0]) {
					case "tap":
						app.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
						app.frames(4);
						break;
					case "key":
						app.key(w[1]);
						app.frames(4);
						break;
					case "wait":
						app.frames(Integer.parseInt(w[1]));
						break;
					case "pause":
						app.controller.pause();
						app.idle(300);
						break;
					case "resume":
						app.controller.resume();
						app.frames(4);
						break;
					case "dialog":
						AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
						if (d != null && d.isShowing()) {
							if (w[1].equals("back")) {
								d.cancel();
							} else {
								d.getButton(w[1].equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
							}
						}
						app.frames(4);
						break;
					case "restart":
						app.controller.pause().stop().destroy();
						GameView.bids = new int[4];
						GameView.bonusFlagA = GameView.bonusFlagB = GameView.deckCount = 0;
						app.launch();
						break;
					default:
						out.println("unknown step: " + step);
						continue;
				}
				report(step);
			}
			app.controller.pause().stop().destroy();
		}

		void report(String step) throws Exception {
			// The loop holds while the screen is read, so the picture and the words match.
			GameView v = (GameView) field(app.activity, ShangHaiCard13Lite.class, "gameView");
			int play = v.getPlayState();
			Describe.playState = play;
			if (play == 2) {
				v.setPlayState(1);
				SystemClock.sleep(80);
			}
			String file = String.format("out/step-%02d.png", ++shot);
			try (FileOutputStream out = new FileOutputStream(file)) {
				ScreenRenderer.screenBuffer.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			out.println("== " + step + " -> " + file);
			out.println(Describe.screen(app.activity));
			Intent started = shadowOf(app.activity).getNextStartedActivity();
			if (started != null) {
				out.println("  activity started: " + started.getAction() + " " + started.getData());
			}
			out.println("  finishing: " + app.activity.isFinishing());
			if (play == 2 && v.getPlayState() == 1) {
				v.setPlayState(2);
			}
		}
	}

	/** Reads a private field of the given object or class. */
	static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static boolean musicPlaying() throws Exception {
		MediaPlayer[] players = (MediaPlayer[]) field(GameView.sound, SoundManager.class, "players");
		return players[0] != null && players[0].isPlaying();
	}

	static String bannerState() {
		View banner = AdController.bannerView;
		return banner == null ? "none" : banner.getVisibility() == View.VISIBLE ? "visible" : "hidden";
	}

	static int interstitials() {
		return InterstitialAd.shownCount;
	}
}
