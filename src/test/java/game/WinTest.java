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
		GameCanvas.gameState = 1;
		GameCanvas.pendingScene = 12;
		GameCanvas.pendingSceneArg = 1;
		GameCanvas.pendingSceneChange = true;
		new Thread(Play.canvas).start();
		while (GameCanvas.menuMode != 12 || GameCanvas.pendingSceneChange) {
			Thread.sleep(20);
		}
		for (int i = 0; i < 2; i++) {
			Thread.sleep(150);
			Play.canvas.keyPressed(-5);
			Thread.sleep(100);
			Play.canvas.keyReleased(-5);
		}
		for (int i = 0; i < 100 && Play.canvas.dialog == null; i++) {
			Thread.sleep(20);
		}
		assertEquals(4, Play.canvas.dialog.type);
		assertEquals(GameCanvas.winImage, Play.canvas.dialog.image);
		// Its short text lies above a full page: painting it must not fail.
		Play.canvas.dialog.paint(Play.screen.getGraphics());
		GameCanvas.running = false;
	}
}
