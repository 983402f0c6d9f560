/*
 * Runs the game's main loop and drives every screen: the intro logo animation, the splash, the
 * animated menus, level loading and the in-game world. run() advances fixed 30 ms ticks, each
 * calling updateKeyTaps and then updateFrame, and repaints after any tick. paint dispatches on the
 * shared static gameState unless a dialog is open. Key callbacks write held flags and pending tap
 * counts, which updateKeyTaps moves into per-tick counts read by the splash, menu and cheat
 * handlers. Assets are loaded and released in phases (logo, menu, level, world) while pumpRepaint
 * advances a loading bar. Progress is kept in a record store, and online score requests run on
 * helper threads while a dialog waits.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import game.playw.alexa.GameMIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	// Multi-tap letters for each numeric key, used during text entry.
	public static char[][] keyLetters = { { 48 }, { 49 }, { 65, 66, 67, 50 }, { 68, 69, 70, 51 }, { 71, 72, 73, 52 }, { 74, 75, 76, 53 }, { 77, 78, 79, 54 }, { 80, 81, 82, 83, 55 }, { 84, 85, 86, 56 }, { 87, 88, 89, 90, 57 }, new char[0], new char[0] };
	/**
	 * Index 0 is the menu track and index 1 the in-game track; loadMusicIds turns both into
	 * SoundManager ids.
	 */
	public static final String[] musicFiles = { "music0.mid", "music1.mid" };
	public static int menuMusicId, gameMusicId;
	/**
	 * Screen selector read by paint and updateFrame: 0 intro, 1 menu, 2 in game, 3 splash. Value 4
	 * paints nothing, and any other value paints black.
	 */
	public static byte gameState = 0;
	/**
	 * Scene and options that updateFrame's menu case passes to openMenu once pendingSceneChange is
	 * set.
	 */
	public static byte pendingScene, pendingSceneArg;
	public static boolean pendingSceneChange = false;
	/**
	 * Each row is a sequence of action slots as produced by handleKey. Row 0, for example, needs
	 * slot 8 three times, which the fallback switch in handleKey gives to key '1'.
	 */
	public static final int[][] cheatCodes = { { 8, 8, 8 }, { 10, 10, 10 }, { 14, 14, 14 }, { 16, 16, 16 }, { 7, 7, 7 } };
	/**
	 * cheatIndex is the row being matched and cheatStep the position inside it that the next tap
	 * must equal.
	 */
	public static byte cheatIndex, cheatStep;
	/**
	 * One flag per cheat row. Flags 2 and 3 shape writeSettings, and flag 0 decides how many
	 * levels a new game unlocks.
	 */
	public static boolean[] cheatActivated;
	/**
	 * Moving corner of the menu frame animation. paintFrame, paintCursorLines and the clip in
	 * paintPanels all follow it.
	 */
	private int cursorX, cursorY;
	/**
	 * Menu frame animation phase from 0 to 4; only phase 4 accepts menu navigation.
	 */
	private byte screenPhase;
	private long phaseStartTime;
	public static byte menuMode = 0;
	/**
	 * This pair and the three below are start and end values interpolated over 1500 ms for the
	 * selection bar colour. The Special pair is used for locked entries in the level list.
	 */
	private int[] barXs = { 44, 83 };
	private int[] barWidths = { 38, 97 };
	private int[] barXsSpecial = { 64, 100 };
	private int[] barWidthsSpecial = { 45, 100 };
	private long animStartTime;
	public static Image logoImage;
	/**
	 * Logo position, centred on the 240x320 screen as half the screen minus half the size.
	 */
	public static int logoX, logoY, logoHeight;
	public static int logoWidth = 126;
	public static Image playwImage;
	public static int playwX, playwY, playwWidth, playwHeight;
	/**
	 * In intro stage 2 this is a fixed-point length with 10 fractional bits that grows by 1843 per
	 * tick. In stage 3 it counts black regions from 0 to 8.
	 */
	public static int revealOffset;
	public static long stageStartTime;
	/**
	 * Intro step from 0 to 7, advanced by updateIntro and drawn by paintIntro.
	 */
	public static int introStage = 0;
	private long splashStartTime;
	public static String[] localStrings;
	public static BitmapFont gameFont;
	public static Image menuBackground, splashImage, loseImage, winImage;
	public static GameWorld gameWorld;
	public static Image bufferImage;
	/**
	 * Off-screen buffer size in 20-pixel tiles, set by createBuffer.
	 */
	public static int bufferTilesW, bufferTilesH;
	public static Graphics bufferGraphics;
	/**
	 * Number of entries in the level list that may be started; selectedIndex below this value is
	 * playable.
	 */
	public static byte unlockedLevels = 1;
	public static Tileset[] tilesets;
	public static LevelMap levelMap;
	public static Unit[] levelItems;
	public static byte currentLevel;
	public static int score = 0, bonus = 0;
	public static byte lives = 3;
	public static Animation loadingAnim, bonusAnim, levelAnim1, levelAnim2, itemAnim, tileAnim, displayAnim, portraitAnim;
	public static final String[] itemAnimFiles = { "07_1.aej", "07_2.aej", "07_3.aej" };
	public static final String[] tileAnimFiles = { "08.aej", "09.aej", "10.aej" };
	/**
	 * Selects an entry of tileAnimFiles from the level's first tileset id.
	 */
	public static byte tileAnimIndex;
	/**
	 * Bits 0 to 3 choose the softkey labels drawn by paintButtons. openMenu also reads bit 2
	 * (value 4) of the same options to decide whether to push the current menu.
	 */
	public static byte buttonMask = 0;
	/**
	 * Rows are indexed by menu mode. Each entry is both a localStrings index used as the row's
	 * label and the action id that handleMenuAction switches on.
	 */
	public static short[][] menuItemTable = { { 7, 17, 9, 10, 11, 12, 13 }, { 15, 14 }, { 17, 18 }, GameMIDlet.extraMenuItems, { 19, 20 }, { 23, 24, 25 }, { 22, 21 }, { 40, 41, 42, 43, 44, 45, 46, 47 } };
	public short[] currentMenuItems;
	/**
	 * Window of at most six rows shown from currentMenuItems; lastVisible is inclusive.
	 */
	public int firstVisible = 0;
	public int lastVisible = 0;
	public int selectedIndex = 0;
	public int menuTop;
	/**
	 * Back stack of up to four menus. stackDepth is the top index, and -1 means empty.
	 */
	public byte[] stackMenu = new byte[4];
	public byte[] stackFlags = new byte[4];
	public byte[] stackSelection = new byte[4];
	public int stackDepth = -1;
	/**
	 * Loading bar state: paint keeps drawing the bar until loadProgress reaches loadTotal.
	 */
	public static int loadProgress = 0, loadTotal = 0;
	public static boolean loading = false;
	public static final StringBuffer typedText = new StringBuffer();
	/**
	 * Indexed by action slot from handleKey. keyHeld mirrors press and release, keyTapsPending
	 * collects presses from the key callbacks, and keyTaps holds the presses counted for the
	 * current tick.
	 */
	public static boolean[] keyHeld = new boolean[20];
	public static byte[] keyTaps = new byte[20];
	public static byte[] keyTapsPending = new byte[20];
	/**
	 * Time of the last multi-tap letter. keyPressed also overwrites it with GameWorld.readTimer()
	 * when text entry is off.
	 */
	public static long lastKeyTime;
	/**
	 * Position in the tapped key's letter row and the key that produced the last letter; both
	 * drive multi-tap cycling.
	 */
	public static int charIndex, lastKeyCode;
	public static int maxTextLength = 8;
	public static boolean textEntryMode = false;
	public Dialog dialog = null;
	/**
	 * True while the menu images are held, so loadMenuAssets skips reloading them.
	 */
	public boolean assetsLoaded = false;
	/**
	 * Guards that make loadLevelData and loadWorld skip work on a repeat call and only advance the
	 * loading bar.
	 */
	private boolean levelLoaded, worldLoaded;
	/**
	 * Set by paintIntro at the end of each paint; updateIntro waits for it before changing stage.
	 */
	public boolean canAdvance = false;
	/**
	 * Game clock advanced by 30 on every tick; intro and splash timings compare against it.
	 */
	public static long gameTime = 0L;
	public static boolean running = false, tickedThisFrame = false;
	/**
	 * lastMusicTime drives music replay: the menu track restarts 36 s after the last playMusic
	 * call, and the game track after 1 s.
	 */
	public static long lastMusicTime = 0L, totalElapsed = 0L, lastFrameTime;
	/**
	 * Milliseconds not yet consumed by ticks; run() spends it in 30 ms steps.
	 */
	public static int accumulatedTime, ticksThisFrame;
	public static String[] netStrings;
	/**
	 * Rows parsed from the last successful score response; scoreCount is the total read before
	 * them.
	 */
	public static ScoreEntry[] scoreEntries;
	public static int scoreCount;

	/**
	 * Switches to full-screen mode and starts with every cheat flag cleared.
	 */
	public GameCanvas() {
		enableFullScreen();
		resetCheats();
	}

	/**
	 * Allocates the five cheat flags on first use, then clears them and restarts matching at row
	 * 0.
	 */
	private static void resetCheats() {
		if (cheatActivated == null) {
			cheatActivated = new boolean[5];
		}
		for (int i = 0; i < 5; i++) {
			cheatActivated[i] = false;
		}
		cheatIndex = 0;
		cheatStep = 0;
	}

	/**
	 * Runs only on the splash screen. It takes the highest slot tapped this tick and compares it
	 * with the expected step. Completing a row sets its flag, and row 0 also unlocks all eight
	 * levels. On a mismatch, it searches for a row whose first entry equals the key. Example: taps
	 * 8, 8, 10 leave row 0 at step 2, then 10 mismatches, the scan lands on row 1 (which starts
	 * with 10), and step becomes 1.
	 */
	private static void checkCheatInput() {
		if (gameState == 3) {
			int pressedKey = -1;
			for (int i = 0; i < 20; i++) {
				if (keyTaps[i] > 0) {
					pressedKey = i;
				}
			}
			if (pressedKey != -1) {
				if (cheatCodes[cheatIndex][cheatStep] == pressedKey) {
					cheatStep++;
					if (cheatStep == cheatCodes[cheatIndex].length) {
						switch (cheatIndex) {
							case 0: {
								unlockedLevels = 8;
								System.out.println("CHEAT_UNLOCK_LEVELS");
								break;
							}
							case 1: {
								System.out.println("CHEAT_GOD_MODE");
								break;
							}
							case 2: {
								System.out.println("CHEAT_ALL_WEAPONS");
								break;
							}
							case 3: {
								System.out.println("CHEAT_UNLIMITED_AMMO");
								break;
							}
							case 4: {
								System.out.println("CHEAT_FAKE_HIGHSCORES");
								break;
							}
						}
						cheatActivated[cheatIndex] = true;
						cheatStep = 0;
						cheatIndex = 0;
						return;
					}
				} else {
					cheatIndex = 0;
					cheatStep = 0;
					// The scan stops at the first row starting with the pressed slot. After five
					// tries the index has wrapped back to 0, and the check below resets
					// everything.
					for (int i = 0; (cheatCodes[cheatIndex][cheatStep] != pressedKey) && (i < 5); i++) {
						cheatIndex = (byte) ((cheatIndex + 1) % 5);
					}
					if (cheatCodes[cheatIndex][cheatStep] == pressedKey) {
						cheatStep++;
					} else {
						cheatIndex = 0;
						cheatStep = 0;
					}
				}
			}
		}
	}

	private void enableFullScreen() {
		setFullScreenMode(true);
	}

	/**
	 * Loads the two logo images with a three-step loading bar. Example: a 100-pixel wide image
	 * gets x = 120 - 50 = 70. Without full-screen support the second logo reuses the first image
	 * and its measured width; otherwise logoWidth keeps its preset 126.
	 */
	private void loadLogo() {
		loading = true;
		loadTotal = 3;
		loadProgress = 0;
		pumpRepaint();
		playwImage = ResourceLoader.getInstance().loadImage("playw.png");
		playwWidth = playwImage.getWidth();
		playwHeight = playwImage.getHeight();
		playwX = 120 - (playwWidth >> 1);
		playwY = 160 - (playwHeight >> 1);
		pumpRepaint();
		if (GameMIDlet.fullScreenSupported) {
			logoImage = ResourceLoader.getInstance().loadImage("zed.png");
		} else {
			logoImage = playwImage;
			logoWidth = logoImage.getWidth();
		}
		logoHeight = logoImage.getHeight();
		logoX = 120 - (logoWidth >> 1);
		logoY = 160 - (logoHeight >> 1);
		pumpRepaint();
		loading = false;
	}

	/**
	 * Drops both logo images once the intro ends, then clears the world.
	 */
	private static void releaseLogo() {
		playwImage = null;
		logoImage = null;
		GameWorld.clearWorld();
	}

	private static void loadMusicIds() {
		menuMusicId = SoundManager.getInstance().loadTrack(musicFiles[0]);
		gameMusicId = SoundManager.getInstance().loadTrack(musicFiles[1]);
	}

	/**
	 * Loads the bitmap font and the loading animation shown by paintLoading, then resolves the two
	 * music tracks.
	 */
	private void loadFonts() {
		gameFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("gamefont.nfont"));
		loadingAnim = new Animation(ResourceLoader.getInstance().loadBytes("01.aej"), -1);
		loadingAnim.setMode(2);
		loadingAnim.setPalette(1, -16738048, 39168);
		loadMusicIds();
	}

	/**
	 * Loads the four menu and result images unless they are already held, pumping the loading bar
	 * around the load.
	 */
	private void loadMenuAssets() {
		if (!assetsLoaded) {
			loading = true;
			if (loadingAnim != null) {
				loadingAnim.setMode(2);
			}
			loadTotal = 3;
			loadProgress = 0;
			pumpRepaint();
			pumpRepaint();
			menuBackground = ResourceLoader.getInstance().loadImage("m_bg.png");
			splashImage = ResourceLoader.getInstance().loadImage("splash.png");
			loseImage = ResourceLoader.getInstance().loadImage("lose.png");
			winImage = ResourceLoader.getInstance().loadImage("win.png");
			pumpRepaint();
			pumpRepaint();
			assetsLoaded = true;
			loading = false;
		}
	}

	// Advances the loading bar and forces a repaint while loading.
	private void pumpRepaint() {
		// serviceRepaints blocks until paint has run, so the bar updates even though loading runs
		// on the loop thread. Outside loading, the call does nothing.
		if (loading) {
			loadProgress++;
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Frees the menu images before a level loads, so level data and menu art are never both held.
	 */
	private void releaseMenuAssets() {
		menuBackground = null;
		splashImage = null;
		loseImage = null;
		winImage = null;
		GameWorld.clearWorld();
		assetsLoaded = false;
	}

	/**
	 * loadTotal of 10 matches the pumps made by the two loaders: five in loadLevelData and five in
	 * loadWorld, on the first load or a repeat alike. Resetting lastFrameTime afterwards keeps the
	 * loading time out of the next elapsedMillis delta, which could otherwise pass 2 s and clear
	 * keys.
	 */
	private void loadLevel(byte levelId) {
		loading = true;
		loadingAnim.setMode(2);
		loadTotal = 10;
		loadProgress = 0;
		loadLevelData(levelId);
		loadWorld();
		loadingAnim.setMode(0);
		loading = false;
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Loads the map, two tilesets, level animations, items and special objects, pumping the bar
	 * five times. On a repeat call it only pumps five times so the bar still fills.
	 */
	private void loadLevelData(byte levelId) {
		if (!levelLoaded) {
			// The same one-element counter array is passed to every Animation built here.
			int[] counter = new int[1];
			levelMap = LevelMap.load("level" + levelId + ".map");
			pumpRepaint();
			if (tilesets == null) {
				tilesets = new Tileset[2];
			}
			pumpRepaint();
			byte i = 0;
			while (i < 2) {
				// Each of the two layers gets the tileset image and the info file whose number
				// comes from levelMap.tilesetFor for that layer.
				tilesets[i] = new Tileset("tileset" + levelMap.tilesetFor(i) + ".png", levelMap.width, levelMap.height);
				Tileset.load("graphicSet" + levelMap.tilesetFor(i) + ".nfo", tilesets[i]);
				pumpRepaint();
				i++;
			}
			// Levels 0 to 3 use one animation file and every later level uses another.
			switch (currentLevel) {
				case 0: {
					levelAnim1 = new Animation(ResourceLoader.getInstance().loadBytes("03.aej"), counter, false, 3000);
					break;
				}
				case 1: {
					levelAnim1 = new Animation(ResourceLoader.getInstance().loadBytes("03.aej"), counter, false, 3000);
					break;
				}
				case 2: {
					levelAnim1 = new Animation(ResourceLoader.getInstance().loadBytes("03.aej"), counter, false, 3000);
					break;
				}
				case 3: {
					levelAnim1 = new Animation(ResourceLoader.getInstance().loadBytes("03.aej"), counter, false, 3000);
					break;
				}
				default: {
					levelAnim1 = new Animation(ResourceLoader.getInstance().loadBytes("04.aej"), counter, false, 3000);
					break;
				}
			}
			// Only levels 2 and 7 have a second level animation; it is null elsewhere.
			switch (currentLevel) {
				case 2: {
					levelAnim2 = new Animation(ResourceLoader.getInstance().loadBytes("05.aej"), -1);
					break;
				}
				case 7: {
					levelAnim2 = new Animation(ResourceLoader.getInstance().loadBytes("06.aej"), -1);
					break;
				}
				default: {
					levelAnim2 = null;
					break;
				}
			}
			byte itemTypeIndex;
			// Tileset ids 0–1 select set 0, 2–3 select set 1, 4–5 select set 2, and any other id
			// selects set 0. tileAnimIndex and itemTypeIndex always match.
			switch (levelMap.tilesetFor((byte) 0)) {
				case 0: {
					tileAnimIndex = 0;
					itemTypeIndex = 0;
					break;
				}
				case 1: {
					tileAnimIndex = 0;
					itemTypeIndex = 0;
					break;
				}
				case 2: {
					tileAnimIndex = 1;
					itemTypeIndex = 1;
					break;
				}
				case 3: {
					tileAnimIndex = 1;
					itemTypeIndex = 1;
					break;
				}
				case 4: {
					tileAnimIndex = 2;
					itemTypeIndex = 2;
					break;
				}
				case 5: {
					tileAnimIndex = 2;
					itemTypeIndex = 2;
					break;
				}
				default: {
					tileAnimIndex = 0;
					itemTypeIndex = 0;
					break;
				}
			}
			tileAnim = new Animation(ResourceLoader.getInstance().loadBytes(tileAnimFiles[tileAnimIndex]), counter, false, -1);
			levelItems = LevelMap.loadItems("level" + levelId + ".map.items");
			// Levels 2 and 7 place one extra object in the world with fixed coordinates; other
			// levels place none.
			switch (currentLevel) {
				case 2: {
					GameWorld.initSpecial(498, 501, (byte) 39, (byte) 1);
					break;
				}
				case 7: {
					GameWorld.initSpecial(378, 222, (byte) 40, (byte) 0);
					break;
				}
			}
			itemAnim = new Animation(ResourceLoader.getInstance().loadBytes(itemAnimFiles[itemTypeIndex]), counter, false, -1);
			pumpRepaint();
			levelLoaded = true;
		} else {
			int i = 0;
			while (i < 5) {
				pumpRepaint();
				i++;
			}
		}
	}

	/**
	 * Builds the off-screen buffer and the world, then loads the HUD, portrait and bonus
	 * animations. It pumps five times on either path.
	 */
	private void loadWorld() {
		if (!worldLoaded) {
			int[] counter = new int[1];
			// The buffer covers the 240-pixel screen width and the world height in 20x20 tiles.
			createBuffer(240, GameWorld.worldHeight, (byte) 20, (byte) 20);
			pumpRepaint();
			if (gameWorld == null) {
				gameWorld = new GameWorld();
			}
			GameWorld.loadMap(levelMap.tileData, levelMap.originX, levelMap.width, levelMap.height);
			gameWorld.initLevel();
			pumpRepaint();
			displayAnim = new Animation(ResourceLoader.getInstance().loadBytes("display.aej"), counter, false, -1);
			pumpRepaint();
			portraitAnim = new Animation(ResourceLoader.getInstance().loadBytes("portraits.aej"), counter, false, 1000);
			bonusAnim = new Animation(ResourceLoader.getInstance().loadBytes("02.aej"), counter, false, 10000);
			pumpRepaint();
			worldLoaded = true;
			pumpRepaint();
		} else {
			int i = 0;
			while (i < 5) {
				pumpRepaint();
				i++;
			}
		}
	}

	/**
	 * Adds one spare tile when the size divides evenly and two when a partial tile remains.
	 * Example: width 240 with tiles of 20 gives 12 + 1 = 13 tiles (260 px); height 250 gives 12 +
	 * 2 = 14 tiles (280 px).
	 */
	private static void createBuffer(int width, int height, byte divX, byte divY) {
		bufferTilesW = (width / divX) + ((width % divX) == 0 ? 1 : 2);
		bufferTilesH = (height / divY) + ((height % divY) == 0 ? 1 : 2);
		bufferImage = Image.createImage(bufferTilesW * divX, bufferTilesH * divY);
		bufferGraphics = bufferImage.getGraphics();
	}

	private static void releaseBuffer() {
		bufferImage = null;
		bufferGraphics = null;
	}

	/**
	 * Frees world objects first and level data second. Each step only acts if its loaded flag is
	 * set.
	 */
	private void unloadGameData() {
		unloadWorld();
		unloadLevel();
	}

	private void unloadLevel() {
		if (levelLoaded) {
			levelMap = null;
			levelItems = null;
			tilesets = null;
			levelAnim1 = null;
			levelAnim2 = null;
			itemAnim = null;
			levelLoaded = false;
			GameWorld.clearWorld();
		}
	}

	private void unloadWorld() {
		if (worldLoaded) {
			releaseBuffer();
			gameWorld = null;
			bonusAnim = null;
			portraitAnim = null;
			displayAnim = null;
			worldLoaded = false;
			GameWorld.clearWorld();
		}
	}

	/**
	 * localStrings comes from lang.dat and netStrings from highscores.dat; both are null if
	 * loading throws.
	 */
	private static void loadTextAssets() {
		localStrings = loadStringTable("lang.dat");
		netStrings = loadStringTable("highscores.dat");
	}

	/**
	 * Rebuilds the string piece by piece around each match. Empty input or an empty pattern
	 * returns the input, so the loop never searches for "". Example: ("a^b^", "^", "\n") appends
	 * "a\n", then "b\n", then the empty rest, giving "a\nb\n".
	 */
	private static String replaceAll(String oldStr, String pattern, String newStr) {
		if (oldStr.length() == 0) {
			return oldStr;
		}
		if (pattern.length() == 0) {
			return oldStr;
		}
		int k;
		StringBuffer buffer = new StringBuffer();
		while ((k = oldStr.indexOf(pattern)) != -1) {
			if (k != 0)
				buffer.append(oldStr.substring(0, k) + newStr);
			else {
				buffer.append(newStr);
			}
			oldStr = oldStr.substring(k + pattern.length());
		}
		buffer.append(oldStr);
		return buffer.toString();
	}

	// Reads newline-separated UTF-8 lines; '^' inside a line stands for a line break.
	private static String[] loadStringTable(String fileName) {
		try {
			byte[] bytes = ResourceLoader.getInstance().loadBytes(fileName);
			Vector<String> lines = new Vector<String>();
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int chunk;
			// A final line without a trailing newline is kept. A '\r' before the newline is
			// removed after the split.
			while ((chunk = bais.read()) != -1) {
				if (chunk != '\n') {
					baos.write(chunk);
				}
				if (chunk == '\n') {
					String line = new String(baos.toByteArray(), "UTF-8");
					lines.addElement(line);
					baos.reset();
				}
			}
			if (baos.size() > 0) {
				lines.addElement(new String(baos.toByteArray(), "UTF-8"));
			}
			String[] strings = new String[lines.size()];
			for (int j = 0; j < lines.size(); j++) {
				strings[j] = lines.elementAt(j);
				strings[j] = replaceAll(strings[j], "^", "\n");
				if (strings[j].endsWith("\r")) {
					strings[j] = strings[j].substring(0, strings[j].length() - 1);
				}
			}
			return strings;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Default tail for a save when no GameWorld.saveData exists: five pairs of a boolean and an
	 * int. The first boolean is always true and the rest follow cheat flag 2; each int is 99 with
	 * cheat flag 3 and 0 otherwise.
	 */
	private static final void writeSettings(DataOutputStream out) {
		try {
			for (int i = 0; i < 5; i++) {
				out.writeBoolean(cheatActivated[2] || i == 0);
				out.writeInt(cheatActivated[3] ? 99 : 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps exactly one record: every existing record is deleted before the new one is added. The
	 * layout is byte level, byte unlocked count, int score, then the save data or the
	 * writeSettings defaults. Errors are printed and the save is skipped.
	 */
	public static final void saveGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("alexaDA", true);
			RecordEnumeration existing = store.enumerateRecords(null, null, false);
			while (existing.hasNextElement()) {
				store.deleteRecord(existing.nextRecordId());
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			stream.writeByte(currentLevel);
			stream.writeByte(unlockedLevels);
			stream.writeInt(score);
			if (GameWorld.saveData != null) {
				GameWorld.saveData.sync(stream);
			} else {
				writeSettings(stream);
			}
			byte[] payload = buffer.toByteArray();
			store.addRecord(payload, 0, payload.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false if the store does not exist, since it is opened without creating it, if it has
	 * no record, or on any read error. Only the first record in enumeration order is read, and the
	 * store is closed once its bytes are in hand.
	 */
	private static boolean loadGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("alexaDA", false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			byte[] record = records.nextRecord();
			store.closeRecordStore();
			ByteArrayInputStream bais = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(bais);
			// Fields are read in the order saveGame writes them.
			currentLevel = dis.readByte();
			unlockedLevels = dis.readByte();
			score = dis.readInt();
			if (GameWorld.saveData == null) {
				GameWorld.saveData = new SaveData();
			}
			GameWorld.saveData.sync(dis);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Losing visibility during play clears all input and leaves slot 6 held, the slot handleKey
	 * gives to KeyMapper action 1.
	 */
	public final void hideNotify() {
		if (gameWorld != null && gameState == 2 && !loading) {
			clearKeys();
			keyHeld[6] = true;
		}
	}

	/**
	 * Regaining visibility applies the same input reset as hideNotify.
	 */
	public final void showNotify() {
		if (gameWorld != null && gameState == 2 && !loading) {
			clearKeys();
			keyHeld[6] = true;
		}
	}

	/**
	 * While loading, only the bar is drawn until progress reaches the total; paint then clears
	 * loading and draws the scene in the same call. An open dialog is drawn over the menu
	 * background instead of the current state's screen.
	 */
	public final void paint(Graphics g) {
		if (!running) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		if (loading) {
			paintLoading(g);
			if (loadProgress < loadTotal) {
				return;
			}
			loading = false;
		}
		if (dialog != null) {
			paintBackground(g);
			dialog.paint(g);
		} else {
			switch (gameState) {
				case 0: {
					paintIntro(g);
					break;
				}
				case 1: {
					if (assetsLoaded) {
						paintBackground(g);
						paintPanels(g);
					}
					break;
				}
				case 2: {
					paintWorld(g);
					break;
				}
				case 3: {
					paintSplash(g);
					break;
				}
				case 4: {
					break;
				}
				default: {
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
				}
			}
		}
	}

	/**
	 * timeSlot cycles 0, 1, 2 every 100 ms and the text is drawn only in slot 0, so the prompt
	 * shows for 100 ms of every 300 ms.
	 */
	private static void paintSplash(Graphics g) {
		int timeSlot = (int) ((System.currentTimeMillis() / 100L) % 3L);
		g.drawImage(splashImage, 0, 0, 20);
		switch (timeSlot) {
			case 0: {
				g.setClip(0, 0, 240, 320);
				// Anchor 20 used for images here is TOP|LEFT in MIDP Graphics.
				gameFont.drawTextBox(g, " - " + localStrings[48] + " - ", 0, 213, 240, 106, 3);
				break;
			}
		}
	}

	/**
	 * Draws the intro stage selected by introStage. canAdvance is cleared on entry and set on
	 * exit, so updateIntro can only move on once a paint has finished.
	 */
	private void paintIntro(Graphics g) {
		canAdvance = false;
		switch (introStage) {
			case 1: {
				if (GameMIDlet.fullScreenSupported) {
					g.setColor(0x9ECE0E);
					g.fillRect(0, 0, 240, 320);
					g.drawImage(logoImage, logoX, logoY, 20);
				} else {
					g.setColor(0xFF9900);
					g.fillRect(0, 0, 240, 320);
				}
				break;
			}
			case 3: {
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				// Each value from 0 to 7 blackens one of eight regions around the logo. Any value
				// from 8 up reaches the default branch.
				switch (revealOffset) {
					case 1: {
						g.fillRect(logoX, 0, logoWidth, logoY);
						break;
					}
					case 7: {
						g.fillRect(logoX + logoWidth, logoY, (240 - (logoX + logoWidth)), logoHeight);
						break;
					}
					case 2: {
						g.fillRect(logoX + logoWidth, logoY + logoHeight, (240 - (logoX + logoWidth)), (320 - (logoY + logoHeight)));
						break;
					}
					case 4: {
						g.fillRect(0, logoY, logoX, logoHeight);
						break;
					}
					case 6: {
						g.fillRect(0, 0, logoX, logoY);
						break;
					}
					case 3: {
						g.fillRect(logoX + logoWidth, 0, (240 - (logoX + logoWidth)), logoY);
						break;
					}
					case 5: {
						g.fillRect(logoX, logoY + logoHeight, logoWidth, (320 - (logoY + logoHeight)));
						break;
					}
					case 0: {
						g.fillRect(0, logoY + logoHeight, logoX, (320 - (logoY + logoHeight)));
						break;
					}
					default: {
						canAdvance = true;
					}
				}
				break;
			}
			case 2: {
				g.setColor(0);
				if (GameMIDlet.fullScreenSupported) {
					paintCorner(g, (logoX + logoWidth) - 24, logoY + logoHeight, 24);
				}
				// Stage 2 extends the four edges of the logo outward by revealOffset >> 10 pixels.
				// Example: after 10 ticks, 18430 >> 10 = 17 pixels on each side.
				g.drawLine(logoX - (revealOffset >> 10), logoY, logoX + logoWidth + (revealOffset >> 10), logoY);
				g.drawLine(logoX - (revealOffset >> 10), logoY + logoHeight, logoX + logoWidth + (revealOffset >> 10), logoY + logoHeight);
				g.drawLine(logoX, logoY - (revealOffset >> 10), logoX, logoY + logoHeight + (revealOffset >> 10));
				g.drawLine(logoX + logoWidth, logoY - (revealOffset >> 10), logoX + logoWidth, logoY + logoHeight + (revealOffset >> 10));
				break;
			}
			case 4: {
				g.setColor(0);
				paintGrid(g, logoX, logoY, logoImage.getWidth(), logoHeight);
				break;
			}
			case 6: {
				g.setColor(0);
				g.drawImage(playwImage, playwX, playwY, 20);
				break;
			}
			case 5: {
				g.setColor(0);
				g.drawImage(playwImage, playwX, playwY, 20);
				paintGrid(g, playwX, playwY, playwWidth, playwHeight);
				break;
			}
		}
		canAdvance = true;
	}

	// Fills a right-angled triangle with horizontal lines.
	private static void paintCorner(Graphics g, int x, int y, int size) {
		for (int j = 0; j < size; j++) {
			g.drawLine(x + j, y - j, x + size, y - j);
		}
	}

	/**
	 * Lines every 2 pixels in each direction. Example: height 40 draws 20 horizontal lines at y, y
	 * + 2, … y + 38.
	 */
	private static void paintGrid(Graphics g, int x, int y, int width, int height) {
		int i = 0;
		while (i < (height >> 1)) {
			g.drawLine(x, y + (i << 1), x + width, y + (i << 1));
			i++;
		}
		i = 0;
		while (i < (width >> 1)) {
			g.drawLine(x + (i << 1), y, x + (i << 1), y + height);
			i++;
		}
	}

	/**
	 * Phases 0 to 3 clip at cursorY + 1 so content appears only above the descending cursor line.
	 * Phase 4 removes the clip and stops drawing the crosshair.
	 */
	private void paintPanels(Graphics g) {
		switch (screenPhase) {
			case 1: {
				g.setClip(0, 0, 240, cursorY + 1);
				paintFrame(g);
				paintCursorLines(g);
				paintFontAnim(g);
				break;
			}
			case 2: {
				g.setClip(0, 0, 240, cursorY + 1);
				paintFrame(g);
				paintCursorLines(g);
				paintFontAnim(g);
				break;
			}
			case 3: {
				g.setClip(0, 0, 240, cursorY + 1);
				paintFrame(g);
				paintCursorLines(g);
				paintFontAnim(g);
				paintScreenBody(g);
				break;
			}
			case 4: {
				g.setClip(0, 0, 240, 320);
				paintFrame(g);
				paintFontAnim(g);
				paintScreenBody(g);
				break;
			}
			case 0: {
				g.setClip(0, 0, 240, cursorY + 1);
				paintFrame(g);
				paintCursorLines(g);
				break;
			}
		}
	}

	private static void paintFontAnim(Graphics g) {
		gameFont.drawWave(g, System.currentTimeMillis());
	}

	/**
	 * Five label and value rows starting at y = 99, 30 pixels apart, using labels 70 to 74.
	 * Anchors 4|0x10 and 8|0x10 are LEFT|TOP and RIGHT|TOP, so labels sit at the left and values
	 * at the right.
	 */
	private static void paintResults(Graphics g) {
		int labelY = 99;
		for (int i = 0; i < 5; i++) {
			g.setClip(0, 0, 240, 320);
			gameFont.drawText(g, localStrings[70 + i], (23 + 3), labelY, 4 | 0x10);
			switch (i) {
				case 0: {
					// The first row shows a fixed value rather than a counter.
					gameFont.drawText(g, "500", (240 - 30), labelY, 8 | 0x10);
					break;
				}
				case 1: {
					gameFont.drawText(g, String.valueOf(GameWorld.getKillCount()), (240 - 30), labelY, 8 | 0x10);
					break;
				}
				case 2: {
					gameFont.drawText(g, String.valueOf(GameWorld.getShotCount()), (240 - 30), labelY, 8 | 0x10);
					break;
				}
				case 3: {
					gameFont.drawText(g, String.valueOf(GameWorld.getTimeCount()), (240 - 30), labelY, 8 | 0x10);
					break;
				}
				case 4: {
					gameFont.drawText(g, String.valueOf(score), (240 - 30), labelY, 8 | 0x10);
					break;
				}
			}
			labelY += 30;
		}
		paintButtons(g, buttonMask);
	}

	private void paintScreenBody(Graphics g) {
		switch (menuMode) {
			case 12: {
				paintResults(g);
				break;
			}
			default: {
				paintMenuItems(g);
				break;
			}
		}
	}

	/**
	 * Each row is 23 pixels high with a 7-pixel gap, a stride of 30. verticalPadding centres text
	 * in the bar: a lineHeight of 15 gives (23 - 15) >> 1 = 4. Mode 3 takes labels from
	 * GameMIDlet.menuLabels instead of localStrings.
	 */
	private void paintMenuItems(Graphics g) {
		int itemY = menuTop;
		int verticalPadding = (23 - gameFont.lineHeight) >> 1;
		int i = firstVisible;
		while (i <= lastVisible) {
			if (i == selectedIndex) {
				paintSelectionBar(g, 44, (itemY - verticalPadding), 147);
			}
			g.setClip(0, 0, 240, 320);
			switch (menuMode) {
				case 3: {
					gameFont.drawText(g, GameMIDlet.menuLabels[i], (50 + 70), itemY, 1 | 0x10);
					break;
				}
				default: {
					gameFont.drawText(g, localStrings[currentMenuItems[i]], (50 + 70), itemY, 1 | 0x10);
					break;
				}
			}
			itemY += 23 + 7;
			i++;
		}
		// The indicator is shown when rows exist below the visible window.
		if (lastVisible < currentMenuItems.length - 1) {
			Dialog.drawIndicator(g, 0xFFBDF747);
		}
		paintButtons(g, buttonMask);
	}

	/**
	 * While the cursor is still above y = 64, the title box stretches from its fixed top-left
	 * corner to the cursor. Afterwards it is the full 188x23 box.
	 */
	private void paintFrame(Graphics g) {
		g.setColor(0xB9F72A);
		if (cursorY < 64) {
			g.drawRect((23 + 1), (64 - 23), (cursorX - (23 + 1)) + 1, cursorY - (64 - 23));
		} else {
			g.drawRect((23 + 1), (64 - 23), 188, 23);
		}
		g.drawRect(60, 64, 116, 11);
		g.drawRect(24, 75, 188, 204);
	}

	private void paintCursorLines(Graphics g) {
		g.setColor(0xB9F72A);
		g.drawRect(cursorX - 2, cursorY - 2, 4, 4);
		g.setColor(0x7A9B2D);
		g.drawLine(0, cursorY, 240, cursorY);
		g.drawLine(cursorX, 0, cursorX, 320);
	}

	private static void paintBackground(Graphics g) {
		if (menuBackground != null) {
			g.drawImage(menuBackground, 0, 0, 20);
		}
	}

	/**
	 * The bar colour is interpolated over 1500 ms and restarts its clock once the time passes. In
	 * the level list, locked entries (index at or past unlockedLevels) use the Special pair and
	 * colour argument 0 instead of 78.
	 */
	private void paintSelectionBar(Graphics g, int x, int y, int width) {
		int posStart = 0, posEnd = 0;
		int color;
		long elapsed = System.currentTimeMillis() - animStartTime;
		switch (menuMode) {
			case 7: {
				if (selectedIndex < unlockedLevels) {
					posStart = GameWorld.interpolate(barXs[0], barXs[1], elapsed, 1500L);
					posEnd = GameWorld.interpolate(barWidths[0], barWidths[1], elapsed, 1500L);
					if (elapsed > 1500L) {
						animStartTime = System.currentTimeMillis();
						GameWorld.resetBar(barXs);
						GameWorld.resetBar(barWidths);
					}
					color = 78;
				} else {
					posStart = GameWorld.interpolate(barXsSpecial[0], barXsSpecial[1], elapsed, 1500L);
					posEnd = GameWorld.interpolate(barWidthsSpecial[0], barWidthsSpecial[1], elapsed, 1500L);
					if (elapsed > 1500L) {
						animStartTime = System.currentTimeMillis();
						GameWorld.resetBar(barXsSpecial);
						GameWorld.resetBar(barWidthsSpecial);
					}
					color = 0;
				}
				break;
			}
			default: {
				posStart = GameWorld.interpolate(barXs[0], barXs[1], elapsed, 1500L);
				posEnd = GameWorld.interpolate(barWidths[0], barWidths[1], elapsed, 1500L);
				if (elapsed > 1500L) {
					animStartTime = System.currentTimeMillis();
					GameWorld.resetBar(barXs);
					GameWorld.resetBar(barWidths);
				}
				color = 78;
				break;
			}
		}
		g.setColor(GameWorld.barColor(color, posStart, posEnd));
		g.drawRect(x, y, width, 23);
		// Two short horizontal lines join the bar to the frame edges at x = 25 and x = 211.
		g.drawLine(25, y + 11, x, y + 11);
		g.drawLine(x + width, y + 11, 211, y + 11);
	}

	/**
	 * Bit 0 draws label 32 in the left box; bits 1 to 3 draw labels 33 to 35 in the same right
	 * box, so a later set bit draws over an earlier one. Each box is 68x24 at the bottom of the
	 * screen.
	 */
	public static void paintButtons(Graphics g, int mask) {
		g.setClip(0, 0, 240, 320);
		if ((mask & (1 << 0)) == (1 << 0)) {
			gameFont.drawTextBox(g, localStrings[32], 2, 320 - 24, 240 - 172, 24, 3);
		}
		if ((mask & (1 << 1)) == (1 << 1)) {
			gameFont.drawTextBox(g, localStrings[33], 240 - 70, 320 - 24, 240 - 172, 24, 3);
		}
		if ((mask & (1 << 2)) == (1 << 2)) {
			gameFont.drawTextBox(g, localStrings[34], 240 - 70, 320 - 24, 240 - 172, 24, 3);
		}
		if ((mask & (1 << 3)) == (1 << 3)) {
			gameFont.drawTextBox(g, localStrings[35], 240 - 70, 320 - 24, 240 - 172, 24, 3);
		}
	}

	private static void paintLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.drawRect(2, 312, 240 - 4, 6);
		g.setColor(0xB9F72A);
		// The bar width uses integer steps of 234 / loadTotal. With a total of 10 each step is 23
		// pixels and a full bar is 230; with 3 each step is 78 and a full bar is 234.
		g.fillRect(4, 314, loadProgress * ((240 - 6) / loadTotal), 2);
		if (loadingAnim != null) {
			loadingAnim.draw(g, 0, System.currentTimeMillis(), 120, 160, true);
		}
	}

	/**
	 * Key events are ignored until the loop is running.
	 */
	public final void keyPressed(int code) {
		if (running) {
			handleKey(code, true);
			if (!textEntryMode) {
				lastKeyTime = GameWorld.readTimer();
			}
		}
	}

	/**
	 * During play, the released slot is passed to the world, including -1 for unmapped keys.
	 */
	public final void keyReleased(int code) {
		if (running) {
			int action = handleKey(code, false);
			switch (gameState) {
				case 2: {
					gameWorld.releaseKey(action);
					break;
				}
			}
		}
	}

	/**
	 * Passes negative scroll offsets so the world scrolls under the screen, shifted down by the
	 * viewport offset.
	 */
	private static void paintWorld(Graphics g) {
		if (running && gameWorld != null) {
			gameWorld.draw(g, -gameWorld.getScrollX(), -gameWorld.getScrollY() + GameWorld.viewportY);
		}
	}

	/**
	 * One 30 ms tick for the current state. In the menu, a pending scene change unloads game data,
	 * reloads menu art and opens the scene first. If that call left the menu state, the tick ends
	 * before the menu animation runs.
	 */
	private void updateFrame() {
		gameTime += 30L;
		switch (gameState) {
			case 0: {
				updateIntro();
				break;
			}
			case 1: {
				if (GameMIDlet.musicEnabled) {
					if (System.currentTimeMillis() - lastMusicTime > 36000L) {
						playMusic(menuMusicId);
					}
				}
				if (pendingSceneChange) {
					unloadGameData();
					loadMenuAssets();
					openMenu(pendingScene, pendingSceneArg);
					pendingSceneChange = false;
					// Opening a scene such as 9 starts a level and sets gameState to 2, so the
					// menu animation must not run afterwards.
					if (gameState != 1) return;
				}
				animateBox();
				handleNavigation();
				break;
			}
			case 3: {
				updateSplash();
				break;
			}
			case 2: {
				if (GameMIDlet.musicEnabled) {
					if (System.currentTimeMillis() - lastMusicTime > 1000L) {
						playMusic(gameMusicId);
					}
				}
				gameWorld.update(30L);
				break;
			}
		}
	}

	/**
	 * Leaves the splash on a confirm key, or automatically once 5000 ms of gameTime pass, about
	 * 167 ticks.
	 */
	private void updateSplash() {
		handleSplashKeys();
		if (gameTime - splashStartTime > 5000L) {
			gameState = 1;
			openMenu((byte) 0, (byte) 1);
			resetBox();
		}
	}

	/**
	 * Restarts the stage timer, so each stage measures its delays from its own start.
	 */
	private static void advanceStage(int increment) {
		stageStartTime = gameTime;
		introStage += increment;
	}

	/**
	 * With full-screen support the stages run 1→2→3→4→5→6→7. Without it, stage 1 jumps to 3 and
	 * stage 3 jumps to 6, skipping the edge lines and the logo grid.
	 */
	private void updateIntro() {
		switch (introStage) {
			case 2: {
				revealOffset += (1024 + 819);
				// Stage 2 ends when the lines reach past both logoX and logoY. Example: with logoY
				// = 100 it takes 57 ticks, since 1843 × 57 = 105051 and 105051 >> 10 = 102.
				if ((revealOffset >> 10) > logoX && (revealOffset >> 10) > logoY) {
					advanceStage(1);
					revealOffset = 0;
				}
				break;
			}
			case 0: {
				loadFonts();
				loadLogo();
				advanceStage(1);
				break;
			}
			case 1: {
				if (!canAdvance || gameTime - stageStartTime <= 1000L) {
					break;
				}
				if (GameMIDlet.fullScreenSupported) {
					advanceStage(1);
				} else {
					advanceStage(2);
				}
				break;
			}
			case 3: {
				if (canAdvance && gameTime - stageStartTime > 100L) {
					// Adds one black region every 100 ms of gameTime, up to all eight.
					if (revealOffset < 8) {
						revealOffset++;
						stageStartTime = gameTime;
					}
				}
				if (GameMIDlet.fullScreenSupported) {
					if (revealOffset >= 8 && gameTime - stageStartTime > 1000L) {
						advanceStage(1);
					}
				} else {
					if (revealOffset >= 8) {
						advanceStage(3);
					}
				}
				break;
			}
			case 4: {
				if (canAdvance && gameTime - stageStartTime > 100L) {
					advanceStage(1);
				}
				break;
			}
			case 6: {
				if (canAdvance && gameTime - stageStartTime > 1000L) {
					advanceStage(1);
				}
				break;
			}
			case 5: {
				if (canAdvance && gameTime - stageStartTime > 100L) {
					advanceStage(1);
				}
				break;
			}
			// Final stage: frees the logos, loads menu art and text, and opens menu row 4. That
			// row's items 19 and 20 switch music and, with an empty stack, go on to the splash.
			case 7: {
				releaseLogo();
				loadMenuAssets();
				loadTextAssets();
				openMenu((byte) 4, (byte) 1);
				gameState = 1;
				break;
			}
		}
	}

	/**
	 * Polls the world for a 2-byte packet after each batch of ticks and processes it when receive
	 * reports data.
	 */
	private static void pollWorldInput() {
		byte[] packet = new byte[2];
		gameWorld.prepareInput();
		if (gameWorld.receive(packet) != 0) {
			gameWorld.process(packet);
		}
	}

	/**
	 * Stops music and asks the next menu tick to unload the game and open pendingScene with
	 * pendingSceneArg.
	 */
	public static final void startGame() {
		SoundManager.getInstance().stopMusic();
		gameState = 1;
		pendingSceneChange = true;
	}

	/**
	 * Scenes 8 to 11 are dialog sequences that block in Dialog calls and then open another scene.
	 * Scene 12 is the results screen. Any other value is a row of menuItemTable. Options bit 2
	 * pushes the current menu first, so the back key can return to it; without it the stack is
	 * emptied.
	 */
	private void openMenu(byte scene, byte options) {
		switch (scene) {
			case 8: {
				// Scene 8 shows the first-level intro dialog, then scene 9 shows the level dialog
				// and starts the level.
				Dialog.run(1, 0, localStrings[54].toCharArray(), localStrings[53].toCharArray(), gameFont, this, 1);
				openMenu((byte) 9, (byte) 1);
				return;
			}
			case 10: {
				// Scene 10 shows the lose image, optionally offers score submission, then clears
				// the bonus and returns to the main menu.
				Dialog.runWithImage(0, 5, localStrings[54].toCharArray(), localStrings[53].toCharArray(), gameFont, this, 1, loseImage);
				if (GameMIDlet.onlineEnabled) {
					int choice = Dialog.run(1, 0, netStrings[0].toCharArray(), localStrings[9].toCharArray(), gameFont, this, 3);
					switch (choice) {
						case 1: {
							if (ensureRegistered()) {
								if (submitRequest((byte) 1)) {
									Dialog.run(0, 1, null, localStrings[22].toCharArray(), gameFont, this, 1);
								}
							}
							break;
						}
					}
				}
				bonus = 0;
				openMenu((byte) 0, (byte) 1);
				return;
			}
			case 9: {
				Dialog.run(1, 0, localStrings[56 + currentLevel].toCharArray(), localStrings[55].toCharArray(), gameFont, this, 1);
				beginLevel();
				return;
			}
			case 11: {
				// Scene 11 shows the win image with the version text. After the optional
				// submission it clears the bonus and the cheat flags before returning to the main
				// menu.
				Dialog.runWithImage(0, 4, (localStrings[28] + "V." + GameMIDlet.appVersion + localStrings[29]).toCharArray(), localStrings[53].toCharArray(), gameFont, this, 1, winImage);
				if (GameMIDlet.onlineEnabled) {
					int choice = Dialog.run(1, 0, netStrings[0].toCharArray(), localStrings[9].toCharArray(), gameFont, this, 3);
					switch (choice) {
						case 1: {
							if (ensureRegistered()) {
								if (submitRequest((byte) 1)) {
									Dialog.run(0, 1, null, localStrings[22].toCharArray(), gameFont, this, 1);
									openMenu((byte) 0, (byte) 1);
								}
							}
							break;
						}
					}
				}
				bonus = 0;
				resetCheats();
				openMenu((byte) 0, (byte) 1);
				return;
			}
			// The results screen keeps the previous currentMenuItems and only resets the selection
			// window.
			case 12: {
				selectedIndex = 0;
				firstVisible = 0;
				menuMode = scene;
				buttonMask = options;
				break;
			}
			default: {
				if ((options & 4) == 4) {
					pushMenu();
				} else {
					stackDepth = -1;
				}
				selectedIndex = 0;
				firstVisible = 0;
				menuMode = scene;
				currentMenuItems = menuItemTable[scene];
				buttonMask = options;
				computeMenuLayout();
				break;
			}
		}
		resetBox();
	}

	/**
	 * Restarts the frame animation at phase 0 with the cursor at the title box's top-left corner
	 * (24, 41).
	 */
	private void resetBox() {
		phaseStartTime = System.currentTimeMillis();
		screenPhase = 0;
		cursorY = 64 - 23;
		cursorX = 23 + 1;
	}

	/**
	 * Jumps straight to the finished frame (phase 4) and lays out the title. Mode 0 uses string 0,
	 * mode 12 string 69, mode 3 the GameMIDlet title, and any other mode the string whose index
	 * equals the mode.
	 */
	private void showTitleBox() {
		phaseStartTime = System.currentTimeMillis();
		screenPhase = 4;
		cursorX = 212;
		cursorY = 279;
		String[] sourceText = localStrings;
		String titleText = "";
		int titleIndex = 0;
		switch (menuMode) {
			case 0: {
				sourceText = localStrings;
				titleIndex = 0;
				break;
			}
			case 12: {
				sourceText = localStrings;
				titleIndex = 69;
				break;
			}
			case 3: {
				sourceText = GameMIDlet.titleStrings;
				titleIndex = GameMIDlet.titleIndex;
				break;
			}
			default: {
				sourceText = localStrings;
				titleIndex = menuMode;
				break;
			}
		}
		titleText = sourceText[titleIndex];
		gameFont.layoutText(titleText, (23 + 1), (64 - 23), 188, 23, 3);
		gameFont.setTime(phaseStartTime);
		gameFont.setFlags(1 | 2 | 4 | 8);
	}

	// Grows the menu frame from the top-left corner, then opens it downwards.
	private void animateBox() {

		long currentTime = System.currentTimeMillis();
		long elapsed = currentTime - phaseStartTime;
		switch (screenPhase) {
			case 0: {
				if (elapsed > 1000L) {
					screenPhase = 1;
					phaseStartTime = currentTime;
					String[] sourceText = localStrings;
					String titleText = "";
					int titleIndex = 0;
					switch (menuMode) {
						case 0: {
							sourceText = localStrings;
							titleIndex = 0;
							break;
						}
						case 12: {
							sourceText = localStrings;
							titleIndex = 69;
							break;
						}
						case 3: {
							sourceText = GameMIDlet.titleStrings;
							titleIndex = GameMIDlet.titleIndex;
							break;
						}
						default: {
							sourceText = localStrings;
							titleIndex = menuMode;
							break;
						}
					}
					titleText = sourceText[titleIndex];
					cursorX = 212;
					cursorY = 64;
					gameFont.layoutText(titleText, (23 + 1), (64 - 23), 188, 23, 3);
					gameFont.setTime(phaseStartTime);
					gameFont.setFlags(1 | 2 | 4 | 8);
					return;
				}
				cursorX = GameWorld.interpolate((23 + 1), 212, elapsed, 1000L);
				cursorY = GameWorld.interpolate((64 - 23), 64, elapsed, 1000L);
				return;
			}
			case 1: {
				if (elapsed <= 1000L) {
					return;
				} else {
					screenPhase = 2;
				}
				break;
			}
			case 2: {
				if (elapsed > 1000L) {
					screenPhase = 3;
					phaseStartTime = currentTime;
					cursorY = 279;
					return;
				}
				cursorY = GameWorld.interpolate(64, 279, elapsed, 1000L);
				return;
			}
			case 3: {
				if (elapsed <= 1L) {
					return;
				} else {
					screenPhase = 4;
				}
				break;
			}
			default: {
				return; 
			}
		}
		phaseStartTime = currentTime;
	}

	/**
	 * Restores the saved menu from the packed nibbles. Example: a stored 0x25 gives firstVisible 2
	 * and selectedIndex 5. It then recomputes the layout and replays the frame animation.
	 */
	private void popMenu() {
		firstVisible = stackSelection[stackDepth] >> 4;
		selectedIndex = stackSelection[stackDepth] & 0xF;
		menuMode = stackMenu[stackDepth];
		currentMenuItems = menuItemTable[stackMenu[stackDepth]];
		buttonMask = stackFlags[stackDepth];
		computeMenuLayout();
		resetBox();
		stackDepth--;
	}

	// Centres up to six rows vertically inside the menu body.
	private void computeMenuLayout() {
		computeVisibleRange();
		int itemCount;
		if ((itemCount = currentMenuItems.length) > 6) {
			itemCount = 6;
		}
		int totalHeight = (itemCount * 23) + ((itemCount - 1) * 7);
		menuTop = (64 + 11) + ((279 - (64 + 11) - totalHeight) >> 1);
	}

	// Saves the first visible row in the high nibble and the selection in the low nibble.
	private void pushMenu() {
		stackDepth++;
		stackMenu[stackDepth] = menuMode;
		stackFlags[stackDepth] = buttonMask;
		stackSelection[stackDepth] = (byte) (firstVisible << 4);
		stackSelection[stackDepth] |= (selectedIndex & 0xF);
	}

	/**
	 * Shows up to six rows from firstVisible. Example: firstVisible 0 gives lastVisible 5 with 8
	 * items and 2 with 3 items.
	 */
	private void computeVisibleRange() {
		lastVisible = ((firstVisible + 6 - 1 < currentMenuItems.length) ? firstVisible + 6 : currentMenuItems.length) - 1;
	}

	/**
	 * Does nothing while music is disabled; otherwise it records the time used by the replay
	 * checks in updateFrame.
	 */
	private static void playMusic(int trackId) {
		if (GameMIDlet.musicEnabled) {
			SoundManager.getInstance().playTrack(trackId);
			lastMusicTime = System.currentTimeMillis();
		}
	}

	/**
	 * Checks cheat input first, then any tap on slots 12, 5 or 4 leaves the splash for the main
	 * menu.
	 */
	private void handleSplashKeys() {
		checkCheatInput();
		if (keyTaps[12] + keyTaps[5] + keyTaps[4] > 0) {
			gameState = 1;
			openMenu((byte) 0, (byte) 1);
			resetBox();
		}
	}

	/**
	 * During phases 0 to 3, a confirm tap skips the animation through showTitleBox. Phase 4
	 * handles up (slots 0 and 9), down (1 and 15), back (6) and confirm (5, 4 and 12), each tap
	 * counted once.
	 */
	private void handleNavigation() {

		switch (screenPhase) {
			// Phases 0 to 2 fall through to the phase 3 handling.
			case 0: {
			}
			case 1: {
			}
			case 2: {
			}
			case 3: {
				if (keyTaps[5] > 0 || keyTaps[4] > 0 || keyTaps[12] > 0) {
					showTitleBox();
					return;
				} else {
					return;
				}
			}
			case 4: {

				int actionCount = keyTaps[0] + keyTaps[9];
				if (actionCount > 0) {
					while ((actionCount--) > 0) {
						selectedIndex = ((selectedIndex - 1) >= 0) ? (selectedIndex - 1) : 0;
						if (selectedIndex <= firstVisible) {
							firstVisible = ((firstVisible - 1) >= 0) ? (firstVisible - 1) : 0;
							computeVisibleRange();
						}
					}
				}
				actionCount = keyTaps[1] + keyTaps[15];
				if (actionCount > 0) {
					while ((actionCount--) > 0) {
						// Example with 8 items showing rows 0–5: moving down to row 5 scrolls to
						// rows 1–6. Row 6 then scrolls to rows 2–7, and row 7 no longer scrolls
						// because no row lies below it.
						selectedIndex = ((selectedIndex + 1) < currentMenuItems.length) ? (selectedIndex + 1) : currentMenuItems.length - 1;
						if ((selectedIndex >= lastVisible) && (currentMenuItems.length > lastVisible + 1)) {
							firstVisible = ((firstVisible + 1) < (currentMenuItems.length - 6)) ? (firstVisible + 1) : currentMenuItems.length - 6;
							computeVisibleRange();
						}
					}
				}
				if (keyTaps[6] > 0) {
					if (stackDepth >= 0) {
						popMenu();
					}
				}
				if ((keyTaps[5] > 0) || (keyTaps[4] > 0) || (keyTaps[12] > 0)) {
					handleMenuAction(currentMenuItems[selectedIndex]);
				}
				break;
			}
		}
	}

	/**
	 * Stops music and frees menu art before loading, so both are never held together. It then
	 * clears the input taken in the menu and switches to the in-game state last.
	 */
	private void beginLevel() {
		SoundManager.getInstance().stopMusic();
		releaseMenuAssets();
		loadLevel(currentLevel);
		GameWorld.saveData.sync(GameWorld.syncFlagA, GameWorld.syncFlagA);
		clearKeys();
		gameWorld.phase = 2;
		NetworkTask.reportStats(0L, 1, 0, 0);
		gameState = 2;
	}

	/**
	 * itemIndex is the string id of the chosen row. Mode 3 ignores confirm. On the results screen,
	 * level 7 leads to the win scene and any other level advances currentLevel and opens its
	 * intro.
	 */
	private void handleMenuAction(int itemIndex) {
		if (menuMode == 3) {
			return;
		}
		if (menuMode == 12) {
			if (currentLevel == 7) {
				openMenu((byte) 11, (byte) 1);
				pendingScene = 11;
				pendingSceneArg = 1;
				return;
			}
			currentLevel++;
			openMenu((byte) 9, (byte) 1);
			return;
		}
		switch (itemIndex) {
			// Opens the level list with the last unlocked level selected. Example: 8 unlocked
			// gives selectedIndex 7 and firstVisible 2, so the last six rows show.
			case 15: {
				openMenu((byte) 7, (byte) 5);
				selectedIndex = unlockedLevels - 1;
				if (selectedIndex >= 6) {
					firstVisible = selectedIndex - 6 + 1;
				}
				computeMenuLayout();
				break;
			}
			case 7: {
				// A successful load opens menu row 1. If nothing can be loaded, it goes straight
				// to the level list.
				if (loadGame()) {
					openMenu((byte) 1, (byte) 5);
				} else {
					NetworkTask.reportStats(0L, 0, 1, 0);
					openMenu((byte) 7, (byte) 5);
				}
				break;
			}
			case 8: {
				openMenu((byte) 2, (byte) 5);
				break;
			}
			case 9: {
				NetworkTask.reportStats(gameTime, 0, 0, 0);
				gameTime = 0L;
				openMenu((byte) 6, (byte) 5);
				break;
			}
			case 11: {
				openMenu((byte) 5, (byte) 5);
				break;
			}
			case 17: {
				openMenu((byte) 4, (byte) 5);
				break;
			}
			case 18: {
				openMenu((byte) 3, (byte) 5);
				break;
			}
			// Music on. With an empty stack, as when menu row 4 is opened by the intro, it
			// continues to the splash instead of popping.
			case 19: {
				SoundManager.getInstance().musicOn = true;
				GameMIDlet.musicEnabled = true;
				playMusic(gameState != 2 ? menuMusicId : gameMusicId);
				lastMusicTime = System.currentTimeMillis();
				if (stackDepth >= 0) {
					popMenu();
				} else {
					splashStartTime = gameTime;
					gameState = 3;
				}
				break;
			}
			case 20: {
				SoundManager.getInstance().musicOn = false;
				GameMIDlet.musicEnabled = false;
				SoundManager.getInstance().stopMusic();
				if (stackDepth >= 0) {
					popMenu();
				} else {
					splashStartTime = gameTime;
					gameState = 3;
				}
				break;
			}
			case 13: {
				GameMIDlet.midlet.exitApp();
				break;
			}
			// Offers the share link when sharing is enabled. Declining, an error or sharing
			// disabled returns to the main menu.
			case 10: {
				if (GameMIDlet.shareEnabled) {
					try {
						int choice = Dialog.run(1, 0, localStrings[36].toCharArray(), localStrings[10].toCharArray(), gameFont, this, 3);
						switch (choice) {
							case 1: {
								openPlatformUrl();
								break;
							}
							default: {
								openMenu((byte) 0, (byte) 1);
								break;
							}
						}
					} catch (Exception e) {
						openMenu((byte) 0, (byte) 1);
					}
				} else {
					openMenu((byte) 0, (byte) 1);
				}
				break;
			}
			case 12: {
				Dialog.run(1, 0, (localStrings[28] + "V." + GameMIDlet.appVersion + localStrings[29]).toCharArray(), localStrings[12].toCharArray(), gameFont, this, 1);
				break;
			}
			case 21: {
				if (GameMIDlet.onlineEnabled) {
					if (ensureRegistered()) {
						if (submitRequest((byte) 3)) {
							int choice = Dialog.run(1, 1, null, localStrings[21].toCharArray(), gameFont, this, 1);
							switch (choice) {
								case 1: {
									openMenu((byte) 0, (byte) 1);
									break;
								}
							}
						}
					} else {
						openMenu((byte) 0, (byte) 1);
					}
				} else {
					openMenu((byte) 0, (byte) 1);
				}
				break;
			}
			// The row index in the level list is the level number; rows at or past unlockedLevels
			// do nothing. Level 0 first shows the scene 8 intro.
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47: {
				if (selectedIndex < unlockedLevels) {
					currentLevel = (byte) selectedIndex;
					switch (currentLevel) {
						case 0: {
							openMenu((byte) 8, (byte) 1);
							break;
						}
						default: {
							openMenu((byte) 9, (byte) 1);
							break;
						}
					}
				}
				break;
			}
			case 23: {
				Dialog.run(1, 0, localStrings[37].toCharArray(), localStrings[50].toCharArray(), gameFont, this, 1);
				break;
			}
			case 24: {
				Dialog.run(1, 0, localStrings[38].toCharArray(), localStrings[51].toCharArray(), gameFont, this, 1);
				break;
			}
			case 25: {
				Dialog.run(1, 0, localStrings[39].toCharArray(), localStrings[52].toCharArray(), gameFont, this, 1);
				break;
			}
			// After confirmation the store is wiped and a fresh save is written. The level list is
			// then opened with a push, and the pushed entry is rewritten so back returns to menu 0
			// with button mask 1.
			case 14: {
				int choice = Dialog.run(1, 0, localStrings[16].toCharArray(), null, gameFont, this, 3);
				switch (choice) {
					case 1: {
						GameMIDlet.clearStore("alexaDA");
						score = 0;
						unlockedLevels = cheatActivated[0] ? (byte) 8 : (byte) 1;
						NetworkTask.reportStats(0L, 0, 1, 0);
						currentLevel = 0;
						lives = 3;
						saveGame();
						openMenu((byte) 7, (byte) 5);
						stackMenu[stackDepth] = 0;
						stackFlags[stackDepth] = 1;
						break;
					}
					default: {
						popMenu();
						break;
					}
				}
				break;
			}
			case 22: {
				if (GameMIDlet.onlineEnabled) {
					if (ensureRegistered()) {
						if (submitRequest((byte) 1)) {
							int choice = Dialog.run(1, 1, null, localStrings[22].toCharArray(), gameFont, this, 1);
							switch (choice) {
								case 1: {
									openMenu((byte) 0, (byte) 1);
									break;
								}
							}
						}
					} else {
						openMenu((byte) 0, (byte) 1);
					}
				} else {
					openMenu((byte) 0, (byte) 1);
				}
				break;
			}
			// Unloads the game, reloads menu art and resets the stack before opening the main menu
			// with its music.
			case 31: {
				unloadGameData();
				loadMenuAssets();
				gameState = 1;
				stackDepth = -1;
				openMenu((byte) 0, (byte) 1);
				playMusic(menuMusicId);
				break;
			}
		}
	}

	// Fixed-step loop: runs one update per 30 ms of elapsed time.
	public final void run() {
		// Each pass adds the elapsed time, capped at 120 ms, and runs a tick while more than 30 ms
		// remain. Example: 75 ms runs two ticks and carries 15 ms over. Repaint happens only after
		// a pass that ticked, and the 5 ms sleep keeps the loop from spinning.
		lastFrameTime = System.currentTimeMillis();
		accumulatedTime = 0;
		running = true;
		while (running) {
			tickedThisFrame = false;
			accumulatedTime += elapsedMillis();
			ticksThisFrame = 0;
			while (accumulatedTime > 30 && running) {
				updateKeyTaps();
				updateFrame();
				accumulatedTime -= 30;
				ticksThisFrame++;
				tickedThisFrame = true;
			}
			if (tickedThisFrame) {
				if (gameState == 2) {
					pollWorldInput();
				}
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Also updates lastFrameTime and totalElapsed. A gap over 2 s is treated as a stall: in-game
	 * input is reset and the world is told to refresh. The returned delta is capped at 120 ms, so
	 * at most four ticks catch up in one pass.
	 */
	public static long elapsedMillis() {
		long currentTime = System.currentTimeMillis();
		long delta = currentTime - lastFrameTime;
		lastFrameTime = currentTime;
		totalElapsed += delta;
		if (delta > 2000L) {
			if (gameWorld != null && gameState == 2) {
				clearKeys();
				keyHeld[6] = true;
			}
			GameWorld.frameStalled = true;
			GameWorld.forceRefresh = true;
		}
		if (delta < 120L) {
			return delta;
		} else {
			return 120L;
		}
	}

	/**
	 * Digits map to themselves, '*' to 10 and '#' to 11, matching the rows of keyLetters; other
	 * keys give -1.
	 */
	private static int keyToDigit(int keyCode) {
		switch (keyCode) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				return keyCode - '0';
			case '#':
				return 11;
			case '*':
				return 10;
			default:
				return -1;
		}
	}

	// Maps a key to an action slot and, in text entry mode, applies multi-tap input.
	private static int handleKey(int keyCode, boolean isPressed) {
		int actionIndex = -1;
		switch (KeyMapper.toAction(keyCode)) {
			case 3: {
				actionIndex = 3;
				break;
			}
			case 4: {
				actionIndex = 2;
				break;
			}
			case 2: {
				actionIndex = 4;
				break;
			}
			case 0: {
				actionIndex = 5;
				break;
			}
			case 1: {
				actionIndex = 6;
				break;
			}
			case 5: {
				actionIndex = 0;
				break;
			}
			case 6: {
				actionIndex = 1;
				break;
			}
			case 9: {
				actionIndex = 19;
				break;
			}
		}
		if (actionIndex == -1) {
			switch (keyCode) {
				case '*': {
					actionIndex = 18;
					break;
				}
				case '0': {
					actionIndex = 7;
					break;
				}
				case '1': {
					actionIndex = 8;
					break;
				}
				case '2': {
					actionIndex = 9;
					break;
				}
				case '3': {
					actionIndex = 10;
					break;
				}
				case '4': {
					actionIndex = 11;
					break;
				}
				case '5': {
					actionIndex = 12;
					break;
				}
				case '6': {
					actionIndex = 13;
					break;
				}
				case '7': {
					actionIndex = 14;
					break;
				}
				case '8': {
					actionIndex = 15;
					break;
				}
				case '9': {
					actionIndex = 16;
					break;
				}
				case '#': {
					actionIndex = 17;
					break;
				}
			}
		}
		if (actionIndex != -1) {
			keyHeld[actionIndex] = isPressed;
		}
		if (isPressed) {
			if (actionIndex != -1) {
				keyTapsPending[actionIndex]++;
			}
			if (textEntryMode) {
				// In text entry, raw key code 9 deletes the last character.
				if (keyCode == 9 && typedText.length() > 0) {
					typedText.deleteCharAt(typedText.length() - 1);
				}
				int digit = keyToDigit(keyCode);
				if (digit != -1) {
					if (actionIndex != -1) {
						keyTapsPending[actionIndex]--;
					}
					long currentTime = System.currentTimeMillis();
					char[] letters;
					if ((letters = keyLetters[digit]).length != 0) {
						if (currentTime - lastKeyTime < 500L && lastKeyCode == keyCode) {
							charIndex = (charIndex + 1) % letters.length;
							// The previous tap appended a letter: only such a tap is remembered.
							typedText.deleteCharAt(typedText.length() - 1);
						} else {
							charIndex = 0;
						}
						// Past maxTextLength the letter is dropped, and the tap is not
						// remembered, so the next tap cannot cycle away a real character.
						if (typedText.length() < maxTextLength) {
							typedText.append(letters[charIndex]);
							lastKeyTime = currentTime;
							lastKeyCode = keyCode;
						}
					}
				}
			}
		}
		return actionIndex;
	}

	// Moves the taps gathered by the key callbacks into this tick's tap counts.
	public static final void updateKeyTaps() {
		for (int i = 0; i < 20; i++) {
			keyTaps[i] = 0;
		}
		for (int i = 0; i < 20; i++) {
			// This loop drains each pending count into keyTaps and leaves it at zero, so keyTaps
			// holds every tap since the last tick, each counted once.
			while (keyTapsPending[i] > 0) {
				keyTaps[i]++;
				keyTapsPending[i]--;
			}
		}
	}

	/**
	 * Drops held, pending and current taps for all 20 slots.
	 */
	private static void clearKeys() {
		for (int i = 0; i < 20; i++) {
			keyTapsPending[i] = 0;
			keyTaps[i] = 0;
			keyHeld[i] = false;
		}
	}

	/**
	 * Request layout: mode byte, session data, the byte 5, the user code and version as bytes,
	 * then bonus and unlockedLevels as ints.
	 */
	private static void writeRequest(byte mode, DataOutputStream out) throws IOException {
		out.writeByte(mode);
		NetworkTask.resetSession();
		NetworkTask.writeSession(out);
		out.writeByte(5);
		out.write(GameMIDlet.toBytes(GameMIDlet.userCode));
		out.write(GameMIDlet.toBytes(GameMIDlet.appVersion));
		out.writeInt(bonus);
		out.writeInt(unlockedLevels);
	}

	/**
	 * Always returns true once parsing ends; read errors propagate to submitRequest. The 3-byte
	 * level field is decoded with the platform's default charset.
	 */
	private boolean readScoreEntries(ByteArrayInputStream buffer) throws IOException {
		DataInputStream dis = new DataInputStream(buffer);
		byte count = dis.readByte();
		// The first byte is the entry count. When it is non-zero, a total int follows, and each
		// entry holds a rank, a name, a 3-byte level, a score and one skipped int.
		if (count == 0) {
			scoreEntries = new ScoreEntry[0];
		}
		if (count != 0) {
			scoreCount = dis.readInt();
			scoreEntries = new ScoreEntry[count];
			for (int i = 0; i < scoreEntries.length; i++) {
				scoreEntries[i] = new ScoreEntry();
				scoreEntries[i].rank = dis.readInt();
				scoreEntries[i].name = GameMIDlet.readString(buffer);
				byte[] levelBuffer = new byte[3];
				dis.read(levelBuffer);
				scoreEntries[i].level = new String(levelBuffer);
				scoreEntries[i].score = dis.readLong();
				dis.readInt();
			}
		}
		return true;
	}

	/**
	 * Yes/no dialog with the shared title string; callers treat a result of 2 as the user
	 * declining.
	 */
	private int showPrompt(String message) {
		return Dialog.run(1, 0, message.toCharArray(), localStrings[9].toCharArray(), gameFont, this, 3);
	}

	/**
	 * Shows a waiting dialog until the given network thread finishes.
	 */
	private void waitForNetThread(Thread t) throws Exception {
		Dialog.showAndWait(netStrings[6].toCharArray(), gameFont, t, this);
	}

	private void showError(String error) {
		Dialog.run(0, 0, error.toCharArray(), localStrings[9].toCharArray(), gameFont, this, 1);
	}

	private String askText(String prompt) {
		return Dialog.enterName(prompt.toCharArray(), localStrings[9].toCharArray(), gameFont, this);
	}

	/**
	 * Closes the response first and then the connection, printing each failure without stopping,
	 * then requests garbage collection.
	 */
	private static void closeConnection(NetworkTask task) {
		if (task != null && task.response != null) {
			try {
				task.response.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (task != null && task.connection != null) {
			try {
				task.connection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.gc();
	}

	/**
	 * Returns true at once if a user code exists. Otherwise, after the user agrees, a server
	 * request runs on a helper thread. Result 0 means a name must be chosen, so the flow goes on
	 * to promptUserName. Other results go through handleNetResult, and a code set there is
	 * persisted and accepted.
	 */
	private boolean ensureRegistered() {
		if (!GameMIDlet.userCode.equals("")) {
			return true; 
		}
		if (showPrompt(netStrings[2]) == 2) {
			return false; 
		}
		boolean connected = false;
		NetworkTask helper = null;
		try {
			while (!connected) {
				helper = new NetworkTask(3, new ByteArrayOutputStream());
				Thread t = new Thread(helper);
				t.start();
				waitForNetThread(t);
				if (helper.resultCode == 0) {
					closeConnection(helper);
					return promptUserName();
				}
				connected = handleNetResult(helper);
				closeConnection(helper);
				if (!GameMIDlet.userCode.equals("")) {
					GameMIDlet.persistCodes();
					return true;
				}
			}
		} catch (Exception e) {
			showError("-1: " + netStrings[7]);
			closeConnection(helper);
			return false;
		}
		closeConnection(helper);
		return false;
	}

	/**
	 * An empty answer ends registration with false; otherwise the name is sent by registerUser.
	 */
	private boolean promptUserName() {
		GameMIDlet.pendingCode = askText(netStrings[5]);
		if (!GameMIDlet.pendingCode.equals("")) {
			return registerUser();
		} else {
			return false; 
		}
	}

	/**
	 * The name bytes go into the request buffer before the thread starts, so the helper sends
	 * them. On success the pending code becomes the user code and is persisted.
	 */
	private boolean registerUser() {
		boolean connected = false;
		NetworkTask helper = null;
		try {
			while (!connected) {
				helper = new NetworkTask(2, new ByteArrayOutputStream());
				Thread t = new Thread(helper);
				helper.request.write(GameMIDlet.pendingCode.getBytes());
				t.start();
				waitForNetThread(t);
				if (helper.resultCode == 0) {
					GameMIDlet.userCode = GameMIDlet.pendingCode;
					GameMIDlet.persistCodes();
					closeConnection(helper);
					return true; 
				}
				connected = handleNetResult(helper);
				closeConnection(helper);
			}
		} catch (Exception e) {
			showError("-2: " + netStrings[7]);
			closeConnection(helper);
			return false;
		}
		closeConnection(helper);
		return false;
	}

	/**
	 * The argument is sent as the request's mode byte. A success parses the returned score rows,
	 * and other results are retried while handleNetResult returns false.
	 */
	private boolean submitRequest(byte scene) {
		boolean done = false;
		NetworkTask helper = null;
		try {
			while (!done) {
				helper = new NetworkTask(0, new ByteArrayOutputStream());
				Thread t = new Thread(helper);
				DataOutputStream out = new DataOutputStream(helper.request);
				writeRequest(scene, out);
				t.start();
				waitForNetThread(t);
				out.close();
				if (helper.resultCode == 0) {
					boolean result = readScoreEntries(helper.response);
					closeConnection(helper);
					return result;
				}
				done = handleNetResult(helper);
				closeConnection(helper);
			}
		} catch (Exception e) {
			showError("-3: " + netStrings[7]);
			closeConnection(helper);
			return false;
		}
		closeConnection(helper);
		return false;
	}

	// Returns true when the request loop should stop retrying.
	private boolean handleNetResult(NetworkTask task) throws Exception {
		switch (task.resultCode) {
			case 6: {
				byte code = (byte) task.response.read();
				if (showPrompt(code + ": " + netStrings[7] + ". " + netStrings[14]) == 2) {
					return true;
				}
				break;
			}
			case 4: {
				GameMIDlet.userCode = GameMIDlet.readString(task.response).toUpperCase();
				GameMIDlet.persistCodes();
				showError(netStrings[13] + " " + GameMIDlet.userCode);
				return true;
			}
			case 3: {
				GameMIDlet.pendingCode = GameMIDlet.readString(task.response).toUpperCase();
				if (showPrompt(netStrings[11] + " " + GameMIDlet.pendingCode) == 2) {
					promptUserName();
					return true;
				}
				break;
			}
			case 5: {
				showError(netStrings[12]);
				GameMIDlet.pendingCode = "";
				return true;
			}
			case 2: {
				showError(netStrings[10]);
				promptUserName();
				return true;
			}
			case 1: {
				showError(netStrings[9]);
				return true;
			}
			default: {
				if (showPrompt(netStrings[7] + ". " + netStrings[14]) == 2) {
					return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * The first three characters of the share code are a decimal session number written as a
	 * short, and the rest is hex converted to bytes. Example: a code starting "012" gives session
	 * 12. After the platform request is made, the main loop is stopped.
	 */
	private static void openPlatformUrl() throws Exception {
		try {
			int session = Integer.parseInt(GameMIDlet.shareCode.substring(0, 3));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			byte[] payload = hexToBytes(GameMIDlet.shareCode.substring(3));
			dos.writeShort(session);
			dos.write(payload);
			dos.write(73);
			dos.write(1);
			dos.writeInt(1001);
			byte[] dataBytes = bos.toByteArray();
			String encoded = GameMIDlet.encodePayload(GameMIDlet.toHex(dataBytes), false);
			GameMIDlet.midlet.platformRequest(GameMIDlet.shareUrl + "?dat=" + encoded);
			running = false;
			GameMIDlet.platformActive = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Two hex digits make one byte, and a trailing odd digit is ignored. Example: "0A0B1" gives
	 * two bytes.
	 */
	private static byte[] hexToBytes(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i * 2) + 2), 16);
		}
		return result;
	}

}

/**
 * One score row filled field by field by readScoreEntries.
 */
class ScoreEntry {
	public int rank;
	public String name;
	public String level;
	public long score;

}
