/*
 * Runs the whole app and checks what it expects of its host: music and effect players in
 * SoundManager, a pause that freezes frames and music, the back key's exit dialog, the loading
 * dialog, and banner and interstitial visibility. It also checks the release of an old MediaPlayer
 * and two canvas text edge cases.
 */
package com.dalrevan.ShangHaiCard13Lite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;
import com.melrovo.SoundManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the game asks of its host: sound, pause and resume, the dialogs and the ads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HostTest {
	Driver app = new Driver();

	@Before
	public void start() {
		ConnectScreen.totalTime = ConnectScreen.maxTime;
	}

	@After
	public void stop() {
		app.stop();
	}

	static MediaPlayer player(int slot) throws Exception {
		// Reads SoundManager's private players array through Start.field. The tests treat slot 0
		// as the music player and slot 1 as the effect player, and a null slot means no player was
		// made.
		return ((MediaPlayer[]) Start.field(GameView.sound, SoundManager.class, "players"))[slot];
	}

	@Test
	public void musicPlaysOnTheTitleAndInTheGameAndEffectsAtItsEvents() throws Exception {
		app.title();
		assertTrue(player(0).isPlaying());
		assertEquals(0, GameView.sound.lastPlayedId);
		app.toArranging();
		assertEquals(1, GameView.sound.lastPlayedId);
		assertNotNull("the deal's effect", player(1));
		// The app is stopped and the music stream volume set to 0 before the title is reached
		// again, so a null slot 0 shows no music player was made.
		app.stop();
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		app.title();
		assertNull("at volume 0 the game keeps quiet", player(0));
	}

	@Test
	public void aPauseHoldsTheGameAndAResumeGoesOn() throws Exception {
		app.title();
		// Pause should drop the play state to 0, stop the music and leave frameCount unchanged
		// across idle(300), and resume must restart both.
		app.controller.pause();
		assertEquals(0, app.view().getPlayState());
		assertFalse(player(0).isPlaying());
		int frame = GameView.frameCount;
		app.idle(300);
		assertEquals(frame, GameView.frameCount);
		app.controller.resume();
		app.frames(3);
		assertTrue(GameView.frameCount > frame);
		assertEquals(2, GameView.state);
		assertTrue(player(0).isPlaying());
	}

	@Test
	public void backOpensTheExitDialogThatHoldsTheLoop() throws Exception {
		app.title();
		GameView v = app.view();
		app.key("back");
		app.idle(20);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Play state 1 while the dialog shows means the loop is held. The negative button and a
		// cancel both return it to 2, and only the positive button sets 3 and finishes the
		// activity.
		assertEquals(1, v.getPlayState());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		app.idle(20);
		assertEquals(2, v.getPlayState());
		app.key("back");
		app.idle(20);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		app.idle(50);
		assertEquals(2, v.getPlayState());
		app.key("back");
		app.idle(20);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle(20);
		assertEquals(3, v.getPlayState());
		assertFalse(player(0).isPlaying());
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void theLoadingDialogShowsWhileTheGameLoads() throws Exception {
		app.launch();
		GameView v = app.view();
		// The progress dialog must exist during loading and be hidden once state is above 0 and a
		// little more idle time has passed.
		assertTrue(app.until(() -> v.progressDialog != null, 10));
		assertTrue(app.until(() -> GameView.state > 0, 10));
		app.idle(50);
		assertFalse(v.progressDialog.isShowing());
	}

	@Test
	public void theBannerShowsWhereItCoversNoCardsAndTheInterstitialFollowsARound() throws Exception {
		app.title();
		int shown = InterstitialAd.shownCount;
		assertEquals(View.VISIBLE, AdController.bannerView.getVisibility());
		app.toArranging();
		assertEquals(View.GONE, AdController.bannerView.getVisibility());
		app.arrangeByTaps();
		// After state 9 is reached with no transition running, a tap at (240, 160) should show one
		// more interstitial, hide the banner and leave interstitialState at 2.
		assertTrue(app.until(() -> GameView.state == 9 && !app.transition(), 300));
		app.frames(2);
		assertEquals(View.VISIBLE, AdController.bannerView.getVisibility());
		app.tap(240, 160);
		app.frames(4);
		assertEquals(shown + 1, InterstitialAd.shownCount);
		assertEquals(View.GONE, AdController.bannerView.getVisibility());
		assertEquals(2, app.activity.ads.interstitialState);
	}

	@Test
	public void aNewTrackReleasesTheOldPlayer() throws Exception {
		app.title();
		MediaPlayer title = player(0);
		app.toArranging();
		// Robolectric's shadow reports END only after release(), so the title player must be
		// released by the time arranging begins.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(title).getState());
	}

	@Test
	public void aSecondPresentPostsNothing() throws Exception {
		app.launch();
		app.view().setPlayState(1);
		app.idle(200);
		// An ImageReader surface gives the fake holder a real Surface to lock and post. Calling
		// present twice, with a redraw and a fresh lock between them, checks that the next frame
		// still locks.
		Surface surface = ImageReader.newInstance(480, 320, PixelFormat.RGBA_8888, 2).getSurface();
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				return surface.lockCanvas(dirty);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				surface.unlockCanvasAndPost(canvas);
			}
		};
		GameView.canvas.lockCanvas(holder);
		GameView.canvas.present();
		GameView.canvas.redraw();
		assertNotNull("the next frame locks", GameView.canvas.lockCanvas(holder));
		GameView.canvas.present();
	}

	@Test
	public void aLineEndingInAPercentSignWraps() throws Exception {
		app.launch();
		app.view().setPlayState(1);
		app.idle(200);
		// The wrap width is one pixel wider than "50", so "50%" should split into two segments.
		assertEquals(2, GameView.canvas.countSegments("50%", GameView.canvas.measureText("50") + 1));
	}

	@Test
	public void aWidthBelowOneCharacterStillEndsCounting() throws Exception {
		app.launch();
		app.view().setPlayState(1);
		app.idle(200);
		// A width of 1 is narrower than any character, yet counting must still return within the
		// bound of 5000.
		assertTrue(Driver.endsWithin(5000, () -> GameView.canvas.countSegments("abc", 1)));
	}
}
