/*
 * Runs in name order against one MIDlet that the first test starts, so each test begins where the
 * one before left it. The cheat test leaves menu 0 open, the save test clears the store, and level
 * select moves from the row the menu test left selected. FrontEndTest supplies the key taps and
 * the waits for states, menus and dialogs.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.playw.alexa.GameMIDlet;

// The rules the front-end jobs rest on, and the level-select job, in a fresh MIDlet (no cheats, no save).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

	static void tap(int code) throws Exception {
		FrontEndTest.tap(code);
	}

	@Test
	public void a_soundOnStartsMusicAndTheSplashLeavesAfterFiveSeconds() throws Exception {
		FrontEndTest.start();
		FrontEndTest.menu(4, true);
		// Fire on menu 4 picks sound on, after which the game must reach state 3 with music
		// playing.
		tap(FrontEndTest.FIRE);
		FrontEndTest.state(3);
		assertTrue(SoundManager.getInstance().musicOn);
	}

	@Test
	public void b_aMismatchedCheatKeyStartsTheSequenceOfThatKey() throws Exception {
		// Game time before the cheat keys, to show that over four seconds pass before state 1.
		long start = GameCanvas.gameTime;
		// In these eight keys, a key that breaks a sequence starts matching again from itself
		// instead of being dropped, and only the second cheat ends up on.
		String keys = "13337799";
		for (int i = 0; i < keys.length(); i++) {
			tap(keys.charAt(i));
		}
		assertArrayEquals(new boolean[] { false, true, false, false, false }, GameCanvas.cheatActivated);
		// The ninth key completes the fourth cheat, while unlocked levels stay at 1.
		tap('9');
		assertTrue(GameCanvas.cheatActivated[3]);
		assertEquals(1, GameCanvas.unlockedLevels);
		FrontEndTest.state(1);
		assertEquals(0, GameCanvas.menuMode);
		assertTrue(GameCanvas.gameTime - start > 4000);
	}

	@Test
	public void c_eachTapCountsOnceAndTheMenuStackKeepsTheScrolledView() throws Exception {
		GameCanvas c = FrontEndTest.c;
		FrontEndTest.menu(0, true);
		// Three presses and one release: each press counts once, so the selection ends on row 3.
		c.keyPressed(-2);
		c.keyPressed(-2);
		c.keyPressed(-2);
		c.keyReleased(-2);
		Thread.sleep(100);
		assertEquals(3, c.selectedIndex);
		// Down, down, up moves from 3 to 4, with the list scrolled by one so row 1 is first.
		tap(-2);
		tap(-2);
		tap(-1);
		assertEquals(4, c.selectedIndex);
		assertEquals(1, c.firstVisible);
		// Entering menu 5 pushes menu 0's view as 0x14, which back must bring back.
		tap(-5);
		FrontEndTest.menu(5, true);
		assertEquals(0x14, c.stackSelection[0]);
		// Back pops the stack: selection 4 and visible rows 1 to 6 return.
		tap(-7);
		FrontEndTest.menu(0, true);
		assertEquals(4, c.selectedIndex);
		assertEquals(1, c.firstVisible);
		assertEquals(6, c.lastVisible);
		assertFalse(FrontEndTest.arrows());
	}

	@Test
	public void d_multiTapCyclesLettersAndATapPastTheLimitIsForgotten() throws Exception {
		GameCanvas c = FrontEndTest.c;
		GameCanvas.textEntryMode = true;
		GameCanvas.maxTextLength = 3;
		GameCanvas.typedText.setLength(0);
		String keys = "2223466";
		// Key 2 three times cycles to C, 3 gives D and 4 gives G, which fills the three letters,
		// so both 6 presses are forgotten.
		for (int i = 0; i < keys.length(); i++) {
			c.keyPressed(keys.charAt(i));
		}
		assertEquals("CDG", GameCanvas.typedText.toString());
		// Turns entry off and lifts the limit so that later keys are not typed into text.
		GameCanvas.textEntryMode = false;
		GameCanvas.maxTextLength = 8;
	}

	@Test
	public void e_saveAndLoadRoundTripInOneRecord() throws Exception {
		GameCanvas.currentLevel = 5;
		GameCanvas.unlockedLevels = 6;
		GameCanvas.score = 4321;
		// Saving twice must still leave one record in the store.
		GameCanvas.saveGame();
		GameCanvas.saveGame();
		GameCanvas.currentLevel = 0;
		GameCanvas.unlockedLevels = 1;
		GameCanvas.score = 0;
		// loadGame is private, so it is called by reflection; it returns true once a save was
		// read.
		Method load = GameCanvas.class.getDeclaredMethod("loadGame");
		load.setAccessible(true);
		assertEquals(Boolean.TRUE, load.invoke(null));
		assertEquals(5, GameCanvas.currentLevel);
		assertEquals(6, GameCanvas.unlockedLevels);
		assertEquals(4321, GameCanvas.score);
		RecordStore store = RecordStore.openRecordStore("alexaDA", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		// With the store cleared, the same call finds nothing and returns false.
		GameMIDlet.clearStore("alexaDA");
		GameCanvas.unlockedLevels = 1;
		assertEquals(Boolean.FALSE, load.invoke(null));
	}

	@Test
	public void f_langDatKeepsItsLastLineWithoutNewline() {
		byte[] file = ResourceLoader.getInstance().loadBytes("lang.dat");
		// The file's last line has no newline and must still be read: SCORE at index 74, 75
		// strings in all.
		assertTrue(file[file.length - 1] != '\n');
		assertEquals(75, GameCanvas.localStrings.length);
		assertEquals("SCORE", GameCanvas.localStrings[74]);
	}

	@Test
	public void g_animationReadsTheAejFormatMirrorsAndTimesFrames() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(2);
		out.writeInt(0xFF0000);
		out.writeInt(0x00FF00);
		out.writeShort(2);
		int[][] parts = { { 0, 2, -4, 3, 4 }, { 1, 0, -2, 1, 2 } };
		for (int i = 0; i < 2; i++) {
			out.writeByte(1);
			out.writeByte(parts[i][0]);
			for (int j = 1; j < 5; j++) {
				out.writeShort(parts[i][j]);
			}
		}
		// One sequence of two frames, each an index and a duration: frame 0 for 100 ms, frame 1
		// for 50 ms.
		out.writeShort(1);
		out.writeByte(2);
		out.writeShort(0);
		out.writeShort(100);
		out.writeShort(1);
		out.writeShort(50);
		Animation a = new Animation(bytes.toByteArray(), -1);
		Image image = Image.createImage(20, 20);
		// At 120 ms the second frame shows; at 150 the sequence is over (-1); looping, 160 wraps
		// to 10 and gives frame 0.
		assertEquals(1, a.drawEffect(image.getGraphics(), 0, 120, 10, 10, (byte) 0, false));
		assertEquals(-1, a.drawEffect(image.getGraphics(), 0, 150, 10, 10, (byte) 0, false));
		assertEquals(0, a.drawEffect(image.getGraphics(), 0, 160, 10, 10, (byte) 0, true));
		assertEquals(1, a.animFor(1, 0));
		a.drawSprite(image.getGraphics(), 0, 10, 10, (byte) 1);
		int[] row = new int[20];
		image.getRGB(row, 0, 20, 0, 8, 20, 1);
		assertEquals(0xFF0000, row[5] & 0xFFFFFF);
		assertEquals(0xFF0000, row[7] & 0xFFFFFF);
		assertEquals(0xFFFFFF, row[8] & 0xFFFFFF);
		assertEquals(0xFF0000, row[12] & 0xFFFFFF);
		assertEquals(0x00FF00, row[10] & 0xFFFFFF);
		a.setMode(2);
		// In mode 2, two calls at time 0 return 0 and then 1, so frames step per call, not by
		// time.
		assertEquals(0, a.drawEffect(image.getGraphics(), 0, 0, 10, 10, (byte) 0, true));
		assertEquals(1, a.drawEffect(image.getGraphics(), 0, 0, 10, 10, (byte) 0, true));
	}

	@Test
	public void h_levelSelectIgnoresLockedLevelsAndLevelZeroShowsIntroThenTitle() throws Exception {
		GameCanvas c = FrontEndTest.c;
		for (int i = 0; i < 6; i++) {
			tap(-1);
		}
		tap(-5);
		FrontEndTest.menu(7, true);
		// With one unlocked level, the second level is locked: fire opens no dialog and menu 7
		// stays.
		tap(-2);
		tap(-5);
		Thread.sleep(100);
		assertEquals(null, c.dialog);
		assertEquals(7, GameCanvas.menuMode);
		tap(-1);
		tap(-5);
		Dialog d = FrontEndTest.dialog();
		assertEquals(GameCanvas.localStrings[53], new String(d.title));
		assertEquals(GameCanvas.localStrings[54], new String(d.text));
		// Confirms the intro, then waits up to one second for the next dialog.
		tap(-5);
		for (int i = 0; i < 50 && c.dialog == d; i++) {
			Thread.sleep(20);
		}
		d = FrontEndTest.dialog();
		assertEquals(GameCanvas.localStrings[55], new String(d.title));
		assertEquals(GameCanvas.localStrings[56], new String(d.text));
	}
}
