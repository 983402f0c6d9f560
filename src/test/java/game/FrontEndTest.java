/*
 * Runs the front end once, in name order from a_ to j_, each test starting on the screen the one
 * before it left: intro, sound menu, splash with cheats, main menu, sound, help, about, play with
 * a save, continue, exit. Since the game runs on its own thread, the helpers poll the canvas's
 * fields, reading its private screenPhase by reflection, with bounded sleeps. A tap waits until
 * the tick has taken it, so the next key never lands on the same tick.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.playw.alexa.GameMIDlet;

// The front-end jobs, one after another in one running MIDlet, keys fed to its canvas.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
	/**
	 * Digits are passed as their characters: '0' to '9' are 48 to 57, so '1' (49) lands in slot 49
	 * - 41 = 8.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7;
	static GameCanvas c;

	// Presses and releases a key, then lets a tick take the tap (slots: fire 5, back 6, up 0, down 1, digits 7..16).
	static void tap(int code) throws Exception {
		c.keyPressed(code);
		c.keyReleased(code);
		// Waits up to 50 × 5 ms for the slot's pending count to reach 0, then 40 ms more; a '3'
		// (51) is watched in slot 10.
		for (int i = 0; i < 50 && GameCanvas.keyTapsPending[code < 0 ? (code == FIRE ? 5 : code == BACK ? 6 : code == UP ? 0 : 1) : code - 41] > 0; i++) {
			Thread.sleep(5);
		}
		Thread.sleep(40);
	}

	static int phase() throws Exception {
		Field f = GameCanvas.class.getDeclaredField("screenPhase");
		f.setAccessible(true);
		return f.getByte(c);
	}

	// Waits for menu m with its frame open; a confirm in the first two seconds skips the animation.
	static void menu(int m, boolean skip) throws Exception {
		// Up to 400 × 20 ms, that is 8 s, for state 1, the wanted menu and no dialog on top.
		for (int i = 0; i < 400 && !(GameCanvas.gameState == 1 && GameCanvas.menuMode == m && c.dialog == null); i++) {
			Thread.sleep(20);
		}
		assertEquals(m, GameCanvas.menuMode);
		if (skip && phase() <= 1) {
			tap(FIRE);
		}
		for (int i = 0; i < 250 && phase() != 4; i++) {
			Thread.sleep(20);
		}
		assertEquals(4, phase());
	}

	static void state(int s) throws Exception {
		for (int i = 0; i < 400 && GameCanvas.gameState != s; i++) {
			Thread.sleep(20);
		}
		assertEquals(s, GameCanvas.gameState);
	}

	static Dialog dialog() throws Exception {
		for (int i = 0; i < 100 && c.dialog == null; i++) {
			Thread.sleep(20);
		}
		return c.dialog;
	}

	// Paints the canvas and reads the pixel where Dialog.drawIndicator puts the scroll arrows.
	static boolean arrows() {
		Image image = Image.createImage(240, 320);
		c.paint(image.getGraphics());
		int[] pixel = new int[1];
		// The pixel at (112, 295) of a full 240 × 320 paint; only the low 24 bits are compared, so
		// alpha does not matter.
		image.getRGB(pixel, 0, 1, 112, 295, 1, 1);
		return (pixel[0] & 0xFFFFFF) == 0xBDF747;
	}

	// Starts the MIDlet and waits through the intro, which must stay in state 0 until it ends.
	static void start() throws Exception {
		Host.start();
		// Up to 15 s; any state other than 0 before state 1 fails the test.
		for (int i = 0; i < 750 && GameCanvas.gameState != 1; i++) {
			assertTrue(GameCanvas.gameState == 0);
			Thread.sleep(20);
		}
		c = (GameCanvas) Display.getDisplay(GameMIDlet.midlet).getCurrent();
	}

	@Test
	public void a_startPlaysTheIntroAndEndsOnTheSoundMenu() throws Exception {
		start();
		assertEquals(7, GameCanvas.introStage);
		assertEquals(4, GameCanvas.menuMode);
		assertFalse(GameCanvas.loading);
		assertEquals(15, GameCanvas.netStrings.length);
	}

	@Test
	public void b_soundOffKeepsMusicOffAndShowsTheSplash() throws Exception {
		menu(4, true);
		tap(DOWN);
		tap(FIRE);
		state(3);
		assertFalse(SoundManager.getInstance().musicOn);
		assertFalse(GameMIDlet.musicEnabled);
	}

	@Test
	public void c_cheatsTypedOnTheSplashSetTheirFlagsThenConfirmLeaves() throws Exception {
		// Five codes of three taps each, typed on the splash that b_ left open.
		String keys = "111333777999000";
		for (int i = 0; i < keys.length(); i++) {
			tap(keys.charAt(i));
		}
		assertEquals(3, GameCanvas.gameState);
		for (int i = 0; i < 5; i++) {
			assertTrue("cheat " + i, GameCanvas.cheatActivated[i]);
		}
		assertEquals(8, GameCanvas.unlockedLevels);
		tap(FIRE);
		assertEquals(1, GameCanvas.gameState);
		assertEquals(0, GameCanvas.menuMode);
	}

	@Test
	public void d_mainMenuOpensItsFrameMovesConfirmsAndGoesBack() throws Exception {
		// The confirm at the end of c_ started menu 0's frame animation, which has not yet reached
		// phase 4.
		assertTrue(phase() < 4);
		menu(0, false);
		assertTrue(arrows());
		// Down, down, up from item 0 leaves item 1, the sound item that e_ confirms again.
		tap(DOWN);
		tap(DOWN);
		tap(UP);
		assertEquals(1, c.selectedIndex);
		tap(FIRE);
		menu(4, true);
		assertFalse(arrows());
		// Depth 0 inside the submenu, -1 back at the main menu.
		assertEquals(0, c.stackDepth);
		tap(BACK);
		menu(0, true);
		assertEquals(1, c.selectedIndex);
		assertEquals(-1, c.stackDepth);
	}

	@Test
	public void e_soundItemTurnsMusicOnAndReturns() throws Exception {
		tap(FIRE);
		menu(4, true);
		tap(FIRE);
		menu(0, true);
		assertTrue(SoundManager.getInstance().musicOn);
		assertTrue(GameMIDlet.musicEnabled);
		assertEquals(1, c.selectedIndex);
	}

	@Test
	public void f_helpShowsThreeTopicsWhoseTextScrolls() throws Exception {
		// Three downs from item 1 reach item 4, help, the selection that is back when f_ returns.
		tap(DOWN);
		tap(DOWN);
		tap(DOWN);
		tap(FIRE);
		menu(5, true);
		for (int topic = 0; topic < 3; topic++) {
			tap(FIRE);
			Dialog d = dialog();
			assertEquals(GameCanvas.localStrings[50 + topic], new String(d.title));
			assertTrue(d.scrolling);
			// Holding down for 300 ms must scroll the text past offset 5.
			c.keyPressed(DOWN);
			Thread.sleep(300);
			c.keyReleased(DOWN);
			assertTrue(d.scrollOffset > 5);
			tap(FIRE);
			menu(5, false);
			// Moves to the next topic before it is confirmed.
			tap(DOWN);
		}
		tap(BACK);
		menu(0, true);
		assertEquals(4, c.selectedIndex);
	}

	@Test
	public void g_aboutShowsTheVersion() throws Exception {
		// One down from help, item 4, reaches about.
		tap(DOWN);
		tap(FIRE);
		Dialog d = dialog();
		assertEquals(GameCanvas.localStrings[12], new String(d.title));
		assertTrue(new String(d.text).indexOf("V.1.0.0") > 0);
		tap(FIRE);
		menu(0, false);
	}

	@Test
	public void h_playWithASaveOffersNewGameWhichClearsAndSaves() throws Exception {
		// The level is saved as 4, then the live value is cleared, so the play menu can show 4
		// only by reading the store.
		GameCanvas.currentLevel = 4;
		GameCanvas.saveGame();
		GameCanvas.currentLevel = 0;
		for (int i = 0; i < 6; i++) {
			tap(UP);
		}
		tap(FIRE);
		menu(1, true);
		assertEquals(4, GameCanvas.currentLevel);
		tap(DOWN);
		tap(FIRE);
		Dialog d = dialog();
		assertEquals(GameCanvas.localStrings[16], new String(d.text));
		tap(FIRE);
		menu(7, true);
		RecordStore store = RecordStore.openRecordStore("alexaDA", false);
		assertEquals(1, store.getNumRecords());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
		// After New game the record holds 0, the 8 levels the cheat unlocked, and a score of 0.
		assertEquals(0, in.readByte());
		assertEquals(8, in.readByte());
		assertEquals(0, in.readInt());
		store.closeRecordStore();
		tap(BACK);
		menu(0, true);
	}

	@Test
	public void i_continueOpensLevelSelectAtTheNewestLevel() throws Exception {
		tap(UP);
		tap(FIRE);
		menu(1, true);
		tap(FIRE);
		menu(7, true);
		// With 8 levels unlocked, the list opens on the last one, index 7, scrolled so that index
		// 2 is the first visible.
		assertEquals(7, c.selectedIndex);
		assertEquals(2, c.firstVisible);
		tap(BACK);
		menu(1, true);
		tap(BACK);
		menu(0, true);
	}

	@Test
	public void j_exitEndsTheMidlet() throws Exception {
		// Six downs from item 0 land on the item whose action is 13, the one that ends the MIDlet.
		for (int i = 0; i < 6; i++) {
			tap(DOWN);
		}
		assertEquals(13, c.currentMenuItems[c.selectedIndex]);
		tap(FIRE);
		assertFalse(GameCanvas.running);
	}
}
