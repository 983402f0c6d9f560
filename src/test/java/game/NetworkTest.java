package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import game.playw.alexa.GameMIDlet;

// Online and More games through GameCanvas's own request code, against the score server's stand-in.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {
	static Process server;
	static GameCanvas canvas;
	static Object result;
	static String stored;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 asks the system for a free port; it is closed again so the server can bind it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + port).redirectErrorStream(true).start();
		// The server's first line of output shows that it is listening.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// A system property wins over the jad in GameMIDlet.property, so requests reach this
		// server.
		System.setProperty("Score-Server", "http://localhost:" + port + "/score");
		Host.start();
		canvas = (GameCanvas) Display.getDisplay(GameMIDlet.midlet).getCurrent();
		// The canvas loop stops, as it does while the game waits in a Dialog: only Dialogs then take the taps.
		GameCanvas.running = false;
		// Joins the thread inside GameCanvas.run, so the loop has ended before the tests call
		// canvas methods.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("game.GameCanvas") && e.getMethodName().equals("run")) {
					t.join();
				}
			}
		}
		GameCanvas.running = true;
		String[] plain = new String[80];
		for (int i = 0; i < 80; i++) {
			// Plain strings s0..s79 let each check name the string index a dialog shows.
			plain[i] = "s" + i;
		}
		GameCanvas.localStrings = plain;
		GameCanvas.netStrings = plain;
		GameCanvas.gameFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("gamefont.nfont"));
		// The stored name is kept for stop and then cleared, so the first test meets an
		// unregistered player.
		stored = GameMIDlet.userCode;
		GameMIDlet.userCode = "";
	}

	// The emulator's stored name is left as it was found.
	@AfterClass
	public static void stop() {
		server.destroy();
		GameMIDlet.userCode = stored;
		// Writes the kept name back to the record store.
		GameMIDlet.persistCodes();
	}

	// Runs a private method of the canvas on its own thread, as the canvas loop runs it.
	static Thread call(String name, final Object... args) {
		// The first method with that name is taken; overloads are not told apart.
		for (final Method m : GameCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				Thread t = new Thread() {
					public void run() {
						try {
							result = m.invoke(canvas, args);
						} catch (Exception e) {
							// A failure lands in result too, so the assert that follows shows it.
							result = e;
						}
					}
				};
				t.start();
				return t;
			}
		}
		return null;
	}

	// Waits for the Dialog showing `text`, presses the keys, and waits for it to close.
	static void answer(String text, int... keys) throws Exception {
		Dialog d = null;
		// Up to 5 s for a dialog with that text; dialogs in mode 2 are passed over.
		for (int i = 0; i < 500 && (d == null || d.mode == 2 || !text.equals(new String(d.text))); i++) {
			Thread.sleep(10);
			d = canvas.dialog;
		}
		assertEquals(text, new String(d.text));
		for (int k : keys) {
			canvas.keyPressed(k);
			canvas.keyReleased(k);
		}
		// Then up to 5 s for that dialog to close.
		for (int i = 0; i < 500 && canvas.dialog == d; i++) {
			Thread.sleep(10);
		}
	}

	static void submit(int mode, Object expected) throws Exception {
		// Joined first, so result holds this call's return value.
		call("submitRequest", (byte) mode).join();
		assertEquals(expected, result);
	}

	@Test
	public void a_firstUseAsksNameRegistersShowsNoRecordsThenSubmitsAndViews() throws Exception {
		// Top scores, the first time: the name is asked, then the empty table shows its no-records text.
		Thread t = call("handleMenuAction", 21);
		answer("s2", -5);
		// Multi-tap: 2 A, 555 L, 33 E, 99 X.
		answer("s5", 50, 53, 53, 53, 51, 51, 57, 57, -5);
		for (int i = 0; i < 500 && (canvas.dialog == null || canvas.dialog.type != 1); i++) {
			Thread.sleep(10);
		}
		assertEquals(0, GameCanvas.scoreEntries.length);
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		canvas.dialog.paint(g);
		// Counts lit pixels in a 160 by 20 band at (40,150) on a black screen; any lit pixel shows
		// the no-records text was drawn.
		int[] band = new int[160 * 20];
		image.getRGB(band, 0, 160, 40, 150, 160, 20);
		int lit = 0;
		for (int pixel : band) {
			lit += (pixel & 0xFFFFFF) != 0 ? 1 : 0;
		}
		canvas.keyPressed(-5);
		canvas.keyReleased(-5);
		t.join();
		assertTrue(lit > 0);
		// Registration stored the typed name.
		assertEquals("ALEX", GameMIDlet.userCode);
		GameCanvas.bonus = 700;
		GameCanvas.unlockedLevels = 3;
		submit(1, true);
		GameCanvas.bonus = 500;
		submit(3, true);
		assertEquals(1, GameCanvas.scoreEntries.length);
		ScoreEntry row = GameCanvas.scoreEntries[0];
		assertEquals(1, row.rank);
		assertEquals("ALEX", row.name);
		// unlockedLevels 3 shows as L03.
		assertEquals("L03", row.level);
		assertEquals(700, row.score);
		// A phone that lost its stored name is given back the one the server knows.
		GameMIDlet.userCode = "";
		t = call("ensureRegistered");
		answer("s2", -5);
		answer("s13 ALEX", -5);
		t.join();
		assertEquals("ALEX", GameMIDlet.userCode);
	}

	@Test
	public void b_takenNameOffersSuggestionRefusedNameAsksAgain() throws Exception {
		GameMIDlet.pendingCode = "ALEX";
		Thread t = call("registerUser");
		// The taken name brings a suggestion, and confirming takes it.
		answer("s11 ALEX1", -5);
		t.join();
		assertEquals(Boolean.TRUE, result);
		assertEquals("ALEX1", GameMIDlet.userCode);
		GameCanvas.bonus = 900;
		submit(1, true);
		// Two rows now: ALEX1 at 900 above ALEX at 700.
		assertEquals(2, GameCanvas.scoreCount);
		assertEquals("ALEX1", GameCanvas.scoreEntries[0].name);
		assertEquals(2, GameCanvas.scoreEntries[1].rank);
		assertEquals("ALEX", GameCanvas.scoreEntries[1].name);
		GameMIDlet.pendingCode = "AB";
		t = call("registerUser");
		answer("s10", -5);
		// The name entry opens again; the right soft key on an empty name leaves it.
		answer("s5", -7);
		t.join();
		assertEquals(Boolean.FALSE, result);
		assertEquals("ALEX1", GameMIDlet.userCode);
	}

	@Test
	public void c_errorByteAndServerDownShowTheErrorText() throws Exception {
		GameMIDlet.userCode = "NOBODY";
		Thread t = call("submitRequest", (byte) 1);
		// An error byte shows its number before the text; -7 closes without a retry.
		answer("1: s7. s14", -7);
		t.join();
		assertEquals(Boolean.FALSE, result);
		String url = GameMIDlet.serverUrl;
		// Nothing listens on port 1, so no answer comes and resultCode stays -1; the text then has
		// no number.
		GameMIDlet.serverUrl = "http://localhost:1/score";
		t = call("submitRequest", (byte) 1);
		// The first answer retries, the second gives up.
		answer("s7. s14", -5);
		answer("s7. s14", -7);
		t.join();
		assertEquals(Boolean.FALSE, result);
		GameMIDlet.serverUrl = url;
	}

	@Test
	public void d_moreGamesConfirmedOpensShareUrlWithPayloadThenEndsTheMidlet() throws Exception {
		final MicroEmulator real = MIDletBridge.getMicroEmulator();
		final String[] opened = new String[2];
		// The proxy records platformRequest's URL instead of opening it and notes notifyDestroyed;
		// every other call goes to the real emulator.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] { MicroEmulator.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				if (m.getName().equals("platformRequest")) {
					opened[0] = (String) args[0];
					return Boolean.FALSE;
				}
				if (m.getName().equals("notifyDestroyed")) {
					opened[1] = "destroyed";
				}
				return m.invoke(real, args);
			}
		}));
		// The MIDlet's own loop opens the main menu and takes the confirm on More games.
		Thread t = Play.loop(0, 1);
		Field phase = GameCanvas.class.getDeclaredField("screenPhase");
		phase.setAccessible(true);
		for (int i = 0; i < 500 && phase.getByte(canvas) != 4; i++) {
			Thread.sleep(20);
		}
		// Moves the selection to item 10, More games.
		while (canvas.currentMenuItems[canvas.selectedIndex] != 10) {
			canvas.selectedIndex++;
		}
		canvas.keyPressed(-5);
		canvas.keyReleased(-5);
		answer("s36", -5);
		// Gives the loop up to 5 s to end.
		t.join(5000);
		// Share-Code 0010a1b2c3: session 1 as a short, the whole payload bytes 0a1b2c, then 73, 1 and the int 1001.
		assertEquals("http://localhost:8080/more?dat=00010a1b2c4901000003e9", opened[0]);
		assertEquals("destroyed", opened[1]);
	}

	// The figures reported since the last request travel with the next one, and only with it.
	static String figures() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		call("writeRequest", (byte) 1, new DataOutputStream(bytes)).join();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// Skips the kind byte; then come time, levels and games.
		in.readByte();
		return in.readLong() + " " + in.readInt() + " " + in.readInt();
	}

	@Test
	public void e_scoreRequestCarriesSessionFiguresOnce() throws Exception {
		NetworkTask.reportStats(0L, 0, 1, 0);
		NetworkTask.reportStats(0L, 1, 0, 0);
		NetworkTask.reportStats(5000L, 0, 0, 0);
		assertEquals("5000 1 1", figures());
		// The first request took the figures, so the second finds none.
		assertEquals("0 0 0", figures());
	}
}
