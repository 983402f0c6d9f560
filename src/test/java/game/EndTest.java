/*
 * Drives the running game through the Play helpers, with one host started once for the class, and
 * checks the statics of GameCanvas and GameWorld plus the saved record in the alexaDA store. Each
 * test sets the lives, levels or score it relies on itself, because the tests share one game and
 * no order among them is set.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// How a level ends: the exit (results, progress saved and continued), death and game over, the pause menu.
public class EndTest {

	@BeforeClass
	public static void start() throws Exception {
		Play.host();
	}

	@Test
	public void exitSavesProgressThatTheNextLevelAndPlayContinue() throws Exception {
		// Starting from one unlocked level and no score makes the exit's effects exact: one more
		// level and 500 points.
		GameCanvas.unlockedLevels = 1;
		GameCanvas.score = 0;
		Play.level(0);
		Play.frames(40);
		// Weapon 3 with 15 charges is what the save must carry; in the record, only weapons 0 and
		// 3 read as owned.
		GameWorld.player.startPowerUp((byte) 3);
		GameWorld.player.setPowerCharge((byte) 3, 15);
		Play.place(470, 120);
		Play.frames(5);
		assertEquals(1, GameCanvas.gameState);
		assertEquals(12, GameCanvas.pendingScene);
		assertEquals(2, GameCanvas.unlockedLevels);
		assertEquals(500, GameCanvas.score);
		RecordStore store = RecordStore.openRecordStore("alexaDA", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
		store.closeRecordStore();
		// Record layout: a byte (0 here), the unlocked-level byte, the score int, then SaveData's
		// five owned and ammo pairs.
		assertEquals(0, record.readByte());
		assertEquals(2, record.readByte());
		assertEquals(500, record.readInt());
		for (int i = 0; i < 5; i++) {
			assertEquals(i == 0 || i == 3, record.readBoolean());
			assertEquals(i == 3 ? 15 : 0, record.readInt());
		}
		// The results read the counts after the level is unloaded.
		Play.call("unloadGameData");
		assertEquals(1, GameWorld.getTimeCount());
		Play.level(1);
		assertEquals(15, GameWorld.player.ammo[3]);
		GameCanvas.unlockedLevels = 1;
		GameCanvas.score = 0;
		// With the in-memory save dropped and the counters reset, only loadGame reading the store
		// can bring back 2 and 500, and level 2 then gets the 15 charges again.
		GameWorld.saveData = null;
		Play.call("loadGame");
		assertEquals(2, GameCanvas.unlockedLevels);
		assertEquals(500, GameCanvas.score);
		Play.level(2);
		assertEquals(15, GameWorld.player.ammo[3]);
	}

	@Test
	public void deathRestartsTheLevelUntilTheLastLifeEndsTheGame() throws Exception {
		GameCanvas.lives = 2;
		die();
		assertEquals(9, GameCanvas.pendingScene);
		assertEquals(1, GameCanvas.lives);
		die();
		assertEquals(10, GameCanvas.pendingScene);
		assertEquals(3, GameCanvas.lives);
	}

	// A mine (50), then soldiers' shots.
	private static void die() throws Exception {
		Play.level(1);
		Play.place(380, 200);
		Play.frames(1);
		assertEquals(50, GameWorld.player.health);
		for (int i = 0; i < 5; i++) {
			// Five shots, each given 5 frames to land, take the 50 health that is left after the
			// mine.
			GameCanvas.gameWorld.fireShot(420, 165, -12304, 0, (byte) 1);
			Play.frames(5);
		}
		// State 2 holds while the death plays out; within 60 frames the game is back in state 1
		// with its next scene pending.
		assertEquals(2, GameCanvas.gameState);
		Play.frames(60);
		assertEquals(1, GameCanvas.gameState);
	}

	@Test
	public void rightSoftKeyPausesResumesAndQuits() throws Exception {
		Play.level(0);
		// The helper thread closes the pause dialog with the same key, so play goes on in state 2;
		// the second pause is answered down, down, fire, which quits to scene 0.
		answer(-7);
		Play.canvas.keyPressed(-7);
		Play.frames(3);
		assertEquals(2, GameCanvas.gameState);
		answer(-2, -2, -5);
		Play.canvas.keyPressed(-7);
		Play.frames(3);
		assertEquals(1, GameCanvas.gameState);
		assertEquals(0, GameCanvas.pendingScene);
		assertTrue(GameCanvas.pendingSceneChange);
	}

	// Keys for the pause menu, fed once it is open.
	private static void answer(final int... keys) {
		new Thread() {
			public void run() {
				try {
					// Keys go only once the dialog exists; the sleeps around each press and
					// release give the canvas ticks time to see the key.
					while (Play.canvas.dialog == null) {
						Thread.sleep(10);
					}
					for (int i = 0; i < keys.length; i++) {
						Thread.sleep(150);
						Play.canvas.keyPressed(keys[i]);
						Thread.sleep(100);
						Play.canvas.keyReleased(keys[i]);
					}
				} catch (InterruptedException e) {
				}
			}
		}.start();
	}
}
