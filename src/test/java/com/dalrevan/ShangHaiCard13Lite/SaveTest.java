/*
 * Tests the save file "shc13save" across launches through Driver. A round's end is saved, and
 * after the statics are cleared a new launch restores the scores, deck, round count and stake and
 * skips the stage talk. A fresh install starts a new game with zeroed scores and goes to the stage
 * talk (12). openFile reports whether the file existed before.
 */
package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.GestureEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SaveTest {
	Driver app = new Driver();

	@Before
	public void start() {
		// Each test calls title() itself, because the fresh-install test must set the statics
		// before launch.
		ConnectScreen.totalTime = ConnectScreen.maxTime;
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void aRoundsEndIsSavedAndTheNextStartContinuesIt() throws Exception {
		app.title();
		app.toArranging();
		app.arrangeByTaps();
		assertTrue(app.until(() -> GameView.state == 9, 300));
		int[] bids = GameView.bids.clone();
		int[] deck = GameView.deck.clone();
		int stake = app.view().pair.first;
		app.stop();
		// A new process starts with nothing in memory.
		GameView.bids = new int[4];
		GameView.deck = new int[14];
		GameView.bonusFlagA = 0;
		app.title();
		assertArrayEquals(bids, GameView.bids);
		assertArrayEquals(deck, GameView.deck);
		assertEquals(1, GameView.bonusFlagA);
		assertEquals(stake, app.view().pair.first);
		// The stage goes on: no stage talk, straight to the deal, with the saved scores on the seats.
		app.tap(240, 185);
		// A continued stage goes straight to the deal (4) without the stage talk (12).
		assertTrue(app.until(() -> GameView.state == 4 && !app.transition(), 60));
		app.frames(2);
		assertEquals(bids[1], app.view().slots[0].value);
	}

	@Test
	public void aFreshInstallStartsANewGame() throws Exception {
		// Non-zero values are set before launch, so the checks below show that a new game resets
		// them.
		GameView.bids = new int[] {9, 9, 9, 9};
		GameView.bonusFlagA = 3;
		GameView.dealing = false;
		app.title();
		File save = new File(app.activity.getFilesDir(), "shc13save");
		assertEquals("openFile leaves 1024 zero bytes", 1024, save.length());
		assertArrayEquals(new int[4], GameView.bids);
		assertEquals(0, GameView.bonusFlagA);
		assertTrue(GameView.dealing);
		app.tap(240, 185);
		// A new game opens with the stage talk, state 12.
		assertTrue(app.until(() -> GameView.state == 12, 40));
	}

	@Test
	public void openFileTellsANewFileFromAnOldOne() throws Exception {
		app.title();
		// openFile returns true for the file the launch already wrote and false for a name that
		// does not exist yet.
		assertTrue(GestureEngine.openFile("shc13save", GameView.saveBytes, 271));
		assertFalse(GestureEngine.openFile("shc13new", GameView.saveBytes, 271));
	}
}
