/*
 * Robolectric tests for the message panel, the image bank and a skip over a message asset. Each
 * test starts the app at the title screen through Driver, and stop() releases any hold on the game
 * loop before the activity is torn down. The help test drives the panel through the running loop
 * with keys and taps. The control-code tests first hold the loop with open(). They then step the
 * panel themselves with renderFrame() and updateState(), so nothing else moves it between
 * assertions. The panel's state is read from the HIDDEN, PAGE and DONE bits of its flags.
 */
package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.BitmapWrapper;
import com.melrovo.GestureEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MessagePanelTest {
	/**
	 * Bits of panel.flags. HIDDEN is set once the panel has closed, PAGE while a page waits for a
	 * confirm, and DONE while the end of the text waits.
	 */
	static final int HIDDEN = 0x1000000, PAGE = 0x4000000, DONE = 0x10000000;
	Driver app = new Driver();
	CardTextRenderer panel;

	@Before
	public void start() throws Exception {
		// The trial time is static, so it is refilled before every launch; without this the
		// time-out offer could take over partway through a test.
		ConnectScreen.totalTime = ConnectScreen.maxTime;
		app.title();
		panel = app.view().textRenderer;
	}

	@After
	public void stop() {
		// Play state 2 releases the hold that open() places with state 1, so the activity stops
		// with its loop running.
		app.view().setPlayState(2);
		app.stop();
	}

	@Test
	public void theHelpOpensFromTheTitleAndClosesAfterItsPages() {
		// Down moves the title cursor to the second entry, and center opens it as state 3, the
		// help.
		app.key("down");
		app.frames(4);
		app.key("center");
		assertTrue(app.until(() -> GameView.state == 3, 5));
		assertEquals(GameDataLoader.hintText, panel.text);
		int pages = 0;
		// Each pass waits up to 400 frames for a page or end wait, counts it if it is a page, then
		// taps to confirm. The cap of 200 passes bounds the loop if the help never closes.
		for (int i = 0; i < 200 && GameView.state == 3; i++) {
			app.until(() -> (panel.flags & (PAGE | DONE)) != 0, 400);
			pages += (panel.flags & PAGE) != 0 ? 1 : 0;
			app.tap(240, 160);
			app.frames(4);
		}
		assertTrue("the help has pages", pages >= 2);
		// The last confirm returns to the title (state 2) and hides the panel.
		assertEquals(2, GameView.state);
		assertTrue((panel.flags & HIDDEN) != 0);
		app.key("center");
		assertTrue(app.until(() -> GameView.state == 3, 5));
		app.frames(4);
		// Driver.key sends KEYCODE_0 + 3 for "3", which is Android key code 10.
		app.key("3");
		assertTrue("key 10 closes it at once", app.until(() -> GameView.state == 2, 5));
	}

	/** Holds the loop and opens the text on the panel, one character a frame. */
	void open(String text, int y, long maxTicks, int flags) {
		app.view().setPlayState(1);
		// One frame passes after the hold so that the loop has taken it before the panel is set up
		// by hand.
		app.frames(1);
		panel.setup(text, 0, y, 0, 0, 0, 324, 81, maxTicks, flags);
		panel.pauseTicks = 1;
	}

	/** Runs the panel frames on the held loop, with a confirm whenever a page or the end waits. */
	void type(int frames) {
		// The loop stops as soon as HIDDEN is set, so extra frames after the panel closes do
		// nothing.
		for (int i = 0; i < frames && (panel.flags & HIDDEN) == 0; i++) {
			panel.renderFrame();
		}
	}

	@Test
	public void controlCodesColourBreakAndPageTheText() throws Exception {
		// %C2 chooses fontColors[2], %T3 chooses fontColors[3] and takes "key" up to the dot as
		// the word key, %N breaks the line and %P waits for a page.
		open("%C2A%T3key.B%NC%PD", 0, 0, 2);
		type(20);
		assertEquals(CardTextRenderer.fontColors[2], panel.fontColor);
		assertEquals(CardTextRenderer.fontColors[3], panel.textColor);
		assertEquals("key", panel.wordKey);
		assertTrue("%P waits for a confirm", (panel.flags & PAGE) != 0);
		// resumeIndex lands just past "%P", at 17, the index of the 'D' on the next page.
		assertEquals(panel.resumeIndex, "%C2A%T3key.B%NC%P".length());
		// Setting bit 0x8000000 acts as the confirm: the next frames go past the waiting page to
		// the end.
		panel.flags |= 0x8000000;
		type(20);
		assertTrue((panel.flags & DONE) != 0);
		panel.flags |= 0x8000000;
		type(1);
		assertTrue("a confirm at the end closes it", (panel.flags & HIDDEN) != 0);
		assertNull(panel.text);
	}

	@Test
	public void unknownCodesAreSkippedAndEachPageWaitsItsOwnTimeout() throws Exception {
		// maxTicks 3 with flag 0x400 gives each page a timeout. endsWithin fails the test instead
		// of letting it hang if the unknown %Z keeps the panel in a loop.
		open("A%ZB%PC", 0, 3, 0x400 | 2);
		assertTrue("an unknown code does not hold the text", Driver.endsWithin(20000, () -> type(20)));
		assertTrue((panel.flags & PAGE) != 0);
		// Four updateState calls run past the three ticks, so the timeout confirms the waiting
		// page.
		for (int i = 0; i < 4; i++) {
			panel.updateState();
		}
		type(20);
		assertTrue("the timeout turned the page", (panel.flags & DONE) != 0);
		panel.updateState();
		// One updateState after the end does not confirm, because the count starts again for the
		// last page.
		assertEquals("the last page waits its own timeout", 0, panel.flags & 0x8000000);
	}

	@Test
	public void speakersSlideInAndTheirScriptsDrive() throws Exception {
		// Flag 0x4000 shows the speakers, and %L25 and %R30 set the left and right actors' values
		// to 25 and 30.
		open("%A1%G0%L25%R30Hi", 230, 0, 0x4000 | 2);
		type(30);
		assertEquals(1, panel.slotState[0]);
		assertEquals(52, panel.slotPos[0]);
		assertEquals(1, CardTextRenderer.speaker);
		assertEquals(25, panel.actors[0].value);
		assertEquals(30, panel.actors[1].value);
		// ACT.bin's op 32 gives the image drawSprite draws, op 6 its offset.
		for (int i = 0; i < 2; i++) {
			assertEquals(157, panel.actors[i].imageId);
			assertEquals(32, panel.actors[i].frameWidth);
			assertEquals(-16, panel.actors[i].shiftX);
		}
		// The script is static and shared by every test, so the real one is put back in finally
		// even if the assertion fails.
		byte[] act = ScriptPlayer.script;
		ScriptPlayer.script = new byte[] {1, 0, 0, 0, 0, 0, 127, 0};
		try {
			assertFalse("an offset of 0 is no sequence", app.view().scriptPlayer.run(new CardRecord()));
		} finally {
			ScriptPlayer.script = act;
		}
	}

	@Test
	public void imageAndSpriteCopiesAreFoundByTheirKeyOrTint() {
		ImageBank bank = app.view().imageBank;
		BitmapWrapper one = bank.loadImage(6, 0x10, 1);
		// Images are cached by their key: key 1 asked twice gives one object, and key 2 gives a
		// separate copy.
		assertNotSame("another key gives another copy", one, bank.loadImage(6, 0x10, 2));
		assertSame(one, bank.loadImage(6, 0x10, 1));
		for (int i = 0; i < 4; i++) {
			// Tints 0, 40, 80 and 120 are set in turn. The sprite always carries the latest tint,
			// while paletteCount[2] stays at 3, so the fourth tint reuses the third's place.
			bank.setTint(i * 40, 0, 0);
			assertEquals("a fourth tint takes the place of the third", i * 40, bank.getSprite(2, 1, 0).tintRed);
		}
		assertEquals(3, ImageBank.paletteCount[2]);
	}

	@Test
	public void aSkipPastTheEndOfAMessageFileEnds() throws Exception {
		InputStream in = GameView.appContext.getAssets().open("msg11.bin");
		// A skip of 100000 bytes runs past the end of msg11.bin. endsWithin checks that skipFully
		// returns within 5 seconds at the end of the stream.
		assertTrue(Driver.endsWithin(5000, () -> GestureEngine.skipFully(in, 100000)));
		in.close();
	}
}
