package game;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import game.playw.alexa.GameMIDlet;

// Runs the MIDlet without its intro: the loop is stopped, the intro's fonts and strings are loaded by
// the game's own methods, and a level is played frame by frame as GameCanvas.run plays it.
final class Play {
	static GameCanvas canvas;
	static Image screen;

	static void host() throws Exception {
		Host.start();
		// Stops the MIDlet's loop so the test drives frames itself; the half-second wait lets the
		// loop thread see the flag before the canvas is used.
		GameCanvas.running = false;
		Thread.sleep(500);
		// The current screen must be the GameCanvas, or the cast throws.
		canvas = (GameCanvas) Display.getDisplay(GameMIDlet.midlet).getCurrent();
		call("loadFonts");
		call("loadTextAssets");
		screen = Image.createImage(240, 320);
		// Set again once the assets are loaded; WinTest clears it to end the loop that loop()
		// starts.
		GameCanvas.running = true;
	}

	/**
	 * Invokes a no-argument method of GameCanvas by name, private ones too; a checked exception it
	 * throws arrives wrapped in InvocationTargetException.
	 */
	static void call(String name) throws Exception {
		Method method = GameCanvas.class.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(canvas);
	}

	// The level start of the title dialog: unload, then beginLevel (bar, weapons handed over, play).
	static void level(int n) throws Exception {
		GameCanvas.currentLevel = (byte) n;
		call("unloadGameData");
		call("beginLevel");
	}

	// Frames of one 30 ms tick each, polled and painted as in GameCanvas.run; stops when play ends.
	static void frames(int n) {
		byte[] packet = new byte[2];
		// Stops early once gameState leaves 2, so n is only an upper bound.
		for (int i = 0; i < n && GameCanvas.gameState == 2; i++) {
			GameCanvas.updateKeyTaps();
			GameCanvas.gameWorld.update(30);
			// Checked again because update can end play within the tick.
			if (GameCanvas.gameState == 2) {
				GameCanvas.gameWorld.prepareInput();
				// A nonzero result means the packet was filled for process.
				if (GameCanvas.gameWorld.receive(packet) != 0) {
					GameCanvas.gameWorld.process(packet);
				}
				canvas.paint(screen.getGraphics());
			}
		}
	}

	// Starts the MIDlet's loop on a menu scene, as GameCanvas.startGame asks for one, and waits until it is open.
	static Thread loop(int scene, int options) throws InterruptedException {
		GameCanvas.gameState = 1;
		GameCanvas.pendingScene = (byte) scene;
		GameCanvas.pendingSceneArg = (byte) options;
		GameCanvas.pendingSceneChange = true;
		Thread loop = new Thread(GameMIDlet.midlet);
		loop.start();
		while (GameCanvas.menuMode != scene || GameCanvas.pendingSceneChange) {
			Thread.sleep(20);
		}
		return loop;
	}

	// A key pressed and released while the loop runs.
	static void key(int code) throws InterruptedException {
		// The loop polls keys on its own thread, so each step waits long enough for a tick to see
		// it.
		Thread.sleep(150);
		canvas.keyPressed(code);
		Thread.sleep(100);
		canvas.keyReleased(code);
	}

	/**
	 * For frame-driven play: held for exactly one frame.
	 */
	static void tap(int code) {
		canvas.keyPressed(code);
		frames(1);
		canvas.keyReleased(code);
	}

	static Unit unit(int state, int type) {
		for (int i = 0; i < GameCanvas.levelItems.length; i++) {
			if (GameCanvas.levelItems[i].state == state && GameCanvas.levelItems[i].type == type) {
				return GameCanvas.levelItems[i];
			}
		}
		return null;
	}

	static void place(int x, int y) {
		GameWorld.player.setX(x);
		GameWorld.player.setY(y);
	}
}
