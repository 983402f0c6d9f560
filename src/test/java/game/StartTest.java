/*
 * Starts the MIDlet through Host and checks that the canvas loop runs, the version string, and
 * full-screen support.
 */
package game;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game.playw.alexa.GameMIDlet;

public class StartTest {

	@Test
	public void midletStartsTheCanvasLoop() throws Exception {
		Host.start();
		assertTrue(GameCanvas.running);
		assertEquals("1.0.0", GameMIDlet.appVersion);
		assertTrue(GameMIDlet.fullScreenSupported);
	}
}
