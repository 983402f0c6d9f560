package game;

import org.microemu.app.Headless;

// Starts the MIDlet as the emulator does, with no window, on the test's own class loader.
final class Host {

	static void start() throws InterruptedException {
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", "game.jad", "game.playw.alexa.GameMIDlet" });
		for (int i = 0; i < 200 && !GameCanvas.running; i++) {
			Thread.sleep(20);
		}
	}
}
