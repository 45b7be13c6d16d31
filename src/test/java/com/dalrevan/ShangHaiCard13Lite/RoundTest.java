/*
 * Tests that play whole rounds through Driver's taps and keys from the title screen. They follow
 * the state numbers 5 (arranging), 9 (round result) and 4 (dealing). They check that every seat's
 * rows end full, that the round's points sum to zero, and that the done button is refused while a
 * row is short.
 */
package com.dalrevan.ShangHaiCard13Lite;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RoundTest {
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

	@Test
	public void aWholeRoundIsPlayedWithTapsAndTheNextOneFollows() throws Exception {
		GameView v = app.view();
		app.toArranging();
		assertEquals(5, GameView.state);
		app.arrangeByTaps();
		// Tapping the 13 cards and the done button should reach the round result within 300
		// frames.
		assertTrue(app.until(() -> GameView.state == 9, 300));
		int sum = 0;
		for (int s = 0; s < 4; s++) {
			sum += GameView.bids[s];
			for (int r = 0; r < 3; r++) {
				// countCards must match ROW_SIZE for each of the three rows of all four seats.
				assertEquals(GameView.ROW_SIZE[r], countCards(s, r));
			}
		}
		assertEquals("points move from seat to seat", 0, sum);
		// bonusFlagA counts the rounds played, so it is 1 after the first round.
		assertEquals(1, GameView.bonusFlagA);
		assertTrue(app.until(() -> !v.transition, 40));
		app.tap(240, 160);
		// Once the transition has ended, a tap starts the next deal (4), which then leads back to
		// arranging (5).
		assertTrue(app.until(() -> GameView.state == 4, 60));
		assertTrue(app.until(() -> GameView.state == 5, 100));
	}

	@Test
	public void finishingIsRefusedWhileARowIsNotFullAndKeysArrangeTheRows() throws Exception {
		GameView v = app.view();
		app.toArranging();
		// Twelve confirms place twelve of the 13 cards, which leaves the bottom row one card
		// short.
		for (int i = 0; i < 12; i++) {
			app.key("center");
			app.frames(4);
		}
		app.key("up");
		app.frames(4);
		app.key("up");
		app.frames(4);
		app.key("center");
		app.frames(4);
		assertEquals(5, GameView.state);
		// The notice says the bottom row is not full, and the state stays at arranging.
		assertEquals("尾墩未滿", v.textBox.text.toString());
		// Back in the rows, a placed card is taken back and the last two are placed from the hand.
		app.key("down");
		app.frames(4);
		app.key("center");
		app.frames(4);
		assertEquals(3, CardSlots.countCards(2));
		app.key("down");
		app.frames(4);
		app.key("center");
		app.frames(4);
		app.key("center");
		app.frames(4);
		assertEquals(5, CardSlots.countCards(2));
		app.key("up");
		app.frames(4);
		app.key("up");
		app.frames(4);
		app.key("center");
		// Once all rows are full, done is accepted and play moves on to state 6 or later.
		assertTrue(app.until(() -> GameView.state >= 6, 10));
		assertNotEquals(5, GameView.state);
	}

	/**
	 * Counts the filled places of one row, where 99 marks an empty place. All five places are
	 * read, so the top row's count equals its size only while places 3 and 4 hold 99.
	 */
	static int countCards(int seat, int r) {
		int n = 0;
		for (int p = 0; p < 5; p++) {
			n += CardSprite.seatRows[seat][r][p] != 99 ? 1 : 0;
		}
		return n;
	}
}
