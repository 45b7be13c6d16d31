/*
 * Launches the app under Robolectric on a landscape 800 by 480 dp screen. It checks that the app
 * passes state 1, settles in state 2 with the expected title and footer text, and keeps counting
 * frames through a pause and resume.
 */
package com.dalrevan.ShangHaiCard13Lite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppStartTest {
	Driver app = new Driver();

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void theActivityReachesTheTitleWithItsLoopRunning() throws Exception {
		// ConnectScreen.totalTime is set to maxTime before launch, and HostTest sets the same
		// value before each of its tests.
		ConnectScreen.totalTime = ConnectScreen.maxTime;
		app.launch();
		assertTrue(app.until(() -> GameView.state == 1, 20));
		assertTrue(app.until(() -> GameView.state == 2, 200));
		assertEquals("十三張 四人對戰", GameDataLoader.titleText);
		assertEquals("the footer has its own message", "試玩版", GameDataLoader.footerText);
		int before = GameView.frameCount;
		app.frames(3);
		assertTrue(GameView.frameCount > before);
		// A second resume goes on with the same loop instead of loading again.
		app.controller.pause().resume();
		app.frames(3);
		assertEquals(2, GameView.state);
		assertEquals(2, app.view().getPlayState());
	}
}
