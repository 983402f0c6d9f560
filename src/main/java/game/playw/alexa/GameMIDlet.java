package game.playw.alexa;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.GameCanvas;

// The start: creates the game canvas, shows it and runs its loop; holds the settings and codes.
public final class GameMIDlet extends MIDlet implements Runnable {

	public static GameMIDlet midlet;
	public static String appVersion = "";
	public static boolean fullScreenSupported = false;
	public static boolean soundOn = true;
	public static boolean musicEnabled = false;
	public static boolean onlineEnabled, shareEnabled, platformActive;
	public static String shareUrl, shareCode, serverUrl;
	public static String userCode = "", pendingCode = "";
	// Menu 3 is reached by no menu item; it keeps its plainest values.
	public static short[] extraMenuItems = {};
	public static String[] menuLabels = {}, titleStrings = { "" };
	public static int titleIndex = 0;
	private GameCanvas canvas;

	public GameMIDlet() {
		midlet = this;
	}

	protected final void startApp() {
		// startApp runs again after a pause; the guard keeps one canvas and one loop thread.
		if (canvas == null) {
			appVersion = property("MIDlet-Version", "");
			onlineEnabled = "true".equals(property("Online-Enabled", "false"));
			shareEnabled = "true".equals(property("Share-Enabled", "false"));
			shareUrl = property("Share-Url", "");
			shareCode = property("Share-Code", "");
			// A system property named Score-Server takes the place of the jad's value.
			serverUrl = property("Score-Server", "");
			userCode = readCode();
			platformActive = true;
			canvas = new GameCanvas();
			// Only a screen of exactly 240 by 320 counts; any other size leaves this false.
			fullScreenSupported = canvas.getWidth() == 240 && canvas.getHeight() == 320;
			Display.getDisplay(this).setCurrent(canvas);
			// The loop thread starts only after the canvas is shown.
			new Thread(this).start();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		GameCanvas.running = false;
	}

	public final void exitApp() {
		destroyApp(true);
		// destroyApp stops the canvas loop first, and notifyDestroyed then ends the MIDlet.
		notifyDestroyed();
	}

	// Runs the canvas loop; once it returns after the platform request, the MIDlet ends.
	public final void run() {
		canvas.run();
		if (!platformActive) {
			exitApp();
		}
	}

	// A system property of the same name overrides the application property.
	private String property(String name, String fallback) {
		String value = System.getProperty(name);
		if (value == null) {
			value = getAppProperty(name);
		}
		// The value is trimmed; an unset name gives the fallback untrimmed.
		return value == null ? fallback : value.trim();
	}

	public static void clearStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// A store that does not exist is already clear.
		}
	}

	// Keeps the registered player name in its own record store.
	public static void persistCodes() {
		// Deleting first leaves the store with exactly one record, the one readCode reads.
		clearStore("alexaUC");
		try {
			RecordStore store = RecordStore.openRecordStore("alexaUC", true);
			byte[] data = toBytes(userCode);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readCode() {
		try {
			// A missing store, no record, or an unreadable record all give the empty name.
			RecordStore store = RecordStore.openRecordStore("alexaUC", false);
			byte[] data = store.enumerateRecords(null, null, false).nextRecord();
			store.closeRecordStore();
			return readString(new java.io.ByteArrayInputStream(data));
		} catch (Exception e) {
			return "";
		}
	}

	// Strings travel as a 2-byte length and then their UTF-8 bytes.
	public static String readString(InputStream in) throws IOException {
		return new DataInputStream(in).readUTF();
	}

	public static byte[] toBytes(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// "ALEX" becomes 00 04 41 4C 45 58, six bytes. Text longer than 65535 encoded bytes throws
		// UTFDataFormatException.
		new DataOutputStream(bytes).writeUTF(text);
		return bytes.toByteArray();
	}

	public static String toHex(byte[] data) {
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// The mask after the shift drops the sign bits: byte -1 gives "ff", and bytes 0x0a
			// 0x1b give "0a1b".
			hex.append("0123456789abcdef".charAt((data[i] >> 4) & 15));
			hex.append("0123456789abcdef".charAt(data[i] & 15));
		}
		return hex.toString();
	}

	// Percent-encodes every character that a query value may not hold; spaces become '+' when asked.
	public static String encodePayload(String value, boolean spaceAsPlus) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) != -1) {
				out.append(c);
			} else if (c == ' ' && spaceAsPlus) {
				out.append('+');
			} else {
				// Any other char becomes % and two uppercase hex digits: '/' gives %2F, and a
				// space without plus gives %20.
				out.append('%').append("0123456789ABCDEF".charAt((c >> 4) & 15)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return out.toString();
	}
}
