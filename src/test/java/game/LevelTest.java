package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The job, through the running game loop and its keys: level select, a level played to its exit, the
// results, and the next level.
public class LevelTest {

	@Test
	public void levelSelectPlaysALevelThroughItsResultsToTheNext() throws Exception {
		Play.host();
		GameCanvas.unlockedLevels = 1;
		GameCanvas.score = 0;
		Play.loop(7, 5);
		Play.key(-5);
		Play.key(-5);
		// Level 0's intro dialog, then its title dialog.
		Dialog intro = next(null);
		Play.key(-5);
		next(intro);
		Play.key(-5);
		while (GameCanvas.gameState != 2) {
			Thread.sleep(20);
		}
		// Play starts only after loading has finished, so progress equals total.
		assertEquals(GameCanvas.loadTotal, GameCanvas.loadProgress);
		// Keys -4 and -5 are held until the results menu appears, for up to 30 s.
		Play.canvas.keyPressed(-4);
		Play.canvas.keyPressed(-5);
		for (int i = 0; i < 600 && GameCanvas.menuMode != 12; i++) {
			Thread.sleep(50);
		}
		Play.canvas.keyReleased(-5);
		Play.canvas.keyReleased(-4);
		assertEquals(12, GameCanvas.menuMode);
		assertEquals(1, GameWorld.getKillCount());
		assertTrue(GameWorld.getShotCount() > 0);
		// The exit's 500 plus 100 and two 250s earned on the way makes 1100.
		assertEquals(100 + 250 + 250 + 500, GameCanvas.score);
		assertEquals(2, GameCanvas.unlockedLevels);
		Play.key(-5);
		Play.key(-5);
		next(null);
		Play.key(-5);
		while (GameCanvas.gameState != 2) {
			Thread.sleep(20);
		}
		// The results lead on to level 1.
		assertEquals(1, GameCanvas.currentLevel);
		GameCanvas.running = false;
	}

	private static Dialog next(Dialog old) throws InterruptedException {
		// Waits for a dialog other than old, so the same dialog is not taken twice.
		while (Play.canvas.dialog == null || Play.canvas.dialog == old) {
			Thread.sleep(20);
		}
		return Play.canvas.dialog;
	}
}
