package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// After the last level's results, confirm shows the win screen instead of another level.
public class WinTest {

	@Test
	public void confirmingTheLastResultsShowsTheWin() throws Exception {
		Play.host();
		GameCanvas.currentLevel = 7;
		// As after level select, whose items the results screen leaves in place.
		Play.canvas.currentMenuItems = GameCanvas.menuItemTable[7];
		Play.loop(12, 1);
		Play.key(-5);
		Play.key(-5);
		// Waits at most two seconds, 100 × 20 ms, for the dialog.
		for (int i = 0; i < 100 && Play.canvas.dialog == null; i++) {
			Thread.sleep(20);
		}
		assertEquals(4, Play.canvas.dialog.type);
		assertEquals(GameCanvas.winImage, Play.canvas.dialog.image);
		// Its short text lies above a full page: painting it must not fail.
		Play.canvas.dialog.paint(Play.screen.getGraphics());
		// Ends the loop thread started by Play.loop.
		GameCanvas.running = false;
	}
}
