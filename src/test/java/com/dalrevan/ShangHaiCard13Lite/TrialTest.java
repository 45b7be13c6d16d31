/*
 * Tests the trial's time limit through Driver. runOut() plays to the arranging, checks that the
 * static ConnectScreen.totalTime counts down each frame, then cuts it to 15 so that it runs out
 * and the offer is shown (gameTimer.step 1). The tests check that play stays stopped, that
 * confirming opens an ACTION_VIEW page after a wait, and that cancel opens nothing.
 */
package com.dalrevan.ShangHaiCard13Lite;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TrialTest {
	Driver app = new Driver();

	@Before
	public void start() {
		ConnectScreen.totalTime = ConnectScreen.maxTime;
		app.title();
	}

	@After
	public void stop() {
		app.stop();
	}

	/** Plays into the arranging, then lets the trial's time (shortened, not skipped) run out. */
	void runOut() {
		app.toArranging();
		int before = ConnectScreen.totalTime;
		app.frames(10);
		// Ten frames must take off at least 10, one per frame.
		assertTrue("the time runs down while the game is played", ConnectScreen.totalTime <= before - 10);
		// Describe shows 15 ticks as one second, so the time runs out a second later.
		ConnectScreen.totalTime = 15;
		assertTrue(app.until(() -> GameView.gameTimer.step == 1, 40));
	}

	@Test
	public void playStopsAtZeroWithTheOfferShown() {
		runOut();
		assertEquals(0, ConnectScreen.totalTime);
		int frame = GameView.frameCount;
		// A tap on the first hand card and a center are both ignored: frames still advance, but no
		// card reaches a row.
		app.tap(34, 280);
		app.key("center");
		app.frames(6);
		assertTrue(GameView.frameCount > frame);
		assertEquals("play stays stopped", 5, GameView.state);
		assertEquals(0, CardSlots.countCards(0) + CardSlots.countCards(1) + CardSlots.countCards(2));
	}

	@Test
	public void confirmingOpensTheGamePageAfterTheWait() throws Exception {
		runOut();
		app.key("center");
		// The first 30 frames pass with no activity started. The page opens within the next 90.
		app.frames(30);
		assertNull("nothing opens during the wait", shadowOf(app.activity).peekNextStartedActivity());
		assertTrue(app.until(() -> shadowOf(app.activity).peekNextStartedActivity() != null, 90));
		Intent page = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().startsWith(ConnectScreen.gameUrlPrefix));
	}

	@Test
	public void cancelOpensNothing() {
		runOut();
		// Down moves the offer's cursor to cancel, and confirming it sets gameTimer.step to 100.
		app.key("down");
		app.frames(4);
		app.key("center");
		app.frames(100);
		assertEquals(100, GameView.gameTimer.step);
		assertNull(shadowOf(app.activity).peekNextStartedActivity());
		assertEquals(5, GameView.state);
	}
}
