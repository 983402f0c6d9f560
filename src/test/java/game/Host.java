package game;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import game.playw.alexa.GameMIDlet;

// Starts the MIDlet as the emulator does, with no window, on the test's own class loader, and waits
// until its canvas loop runs and the canvas is shown.
final class Host {

	static void start() throws InterruptedException {
		// --usesystemclassloader loads the MIDlet on this class loader, so the tests see its
		// statics.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", "game.jad", "game.playw.alexa.GameMIDlet" });
		// Waits up to 4 s for both.
		for (int i = 0; i < 200 && (!GameCanvas.running || Display.getDisplay(GameMIDlet.midlet).getCurrent() == null); i++) {
			Thread.sleep(20);
		}
	}
}
