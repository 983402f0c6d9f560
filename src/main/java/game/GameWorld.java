package game;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.alexa.GameMIDlet;

// The level being played: the map, the player and the units, shots, alarm, scrolling view and HUD.
public final class GameWorld {
	public static Player player = new Player();
	public static boolean alarmed, fireHeld, liftMoving, trigger, bonusActive, hudDirty, scoreDirty, frameStalled, forceRefresh;
	public static boolean[] flags = new boolean[5];
	// The world is drawn in the top 280 px; the HUD fills the 40 px below.
	public static int markX, markY, clipTop, clipHeight = 280, viewportY, worldHeight = 280;
	public static SaveData saveData;
	public static boolean syncFlagA = true;
	public static byte bossReward = 19, level1Reward = 15, level2Reward = 16, level7Reward = 17, level7AltReward = 18;
	public int phase;

	// Held input bits (packet byte 0) and tapped input bits (packet byte 1).
	private static final int LEFT = 1, RIGHT = 2, UP = 4, DOWN = 8, FIRE = 16, WEAPON = 1, USE = 2;
	// Per weapon: damage of a shot (weapon 4 kills a soldier outright) and ms between shots.
	private static final int[] DAMAGE = { 1, 1, 3, 2, 4 };
	private static final int[] DELAY = { 400, 120, 700, 300, 900 };
	private static final Random random = new Random();
	private static long clock, nextShot, phaseTime, portraitTime;
	private static int mapWidth, mapHeight, startX, startY, bufferCol, bufferRow;
	private static int held, tapped, taps, killCount, shotCount, portrait;
	private static byte portraitDir;
	private static boolean hidden, shotQueued;
	// Shots in flight: x, y (fixed point), vx, vy, kind (0 free, 1 a soldier's, 2 + weapon the player's).
	private static int[][] shots;
	// The lift carrying the player this tick.
	private static Unit carrier;

	// The play clock in ms: it runs only while the world updates, so pauses stop it.
	public static long time() {
		return clock;
	}

	public static long readTimer() {
		return System.currentTimeMillis();
	}

	public static int randRange(int from, int to) {
		// Both ends are included: randRange(0, 1) gives 0 or 1.
		return from + random.nextInt(to - from + 1);
	}

	public static int interpolate(int from, int to, long elapsed, long duration) {
		if (elapsed >= duration) {
			return to;
		}
		// Multiplying before dividing keeps the precision. From 0 to 100 at 250 of 1000 ms, the
		// result is 25.
		return from + (int) ((to - from) * elapsed / duration);
	}

	public static boolean hitTest(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// The comparisons are strict, so boxes that only share an edge do not hit.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static Unit[] grow(Unit[] units, int count) {
		Unit[] grown = new Unit[units.length + count];
		System.arraycopy(units, 0, grown, 0, units.length);
		return grown;
	}

	public static void resetBar(int[] pair) {
		int first = pair[0];
		pair[0] = pair[1];
		pair[1] = first;
	}

	public static int barColor(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	public static Image createOverlay(int width, int height, int alpha, int color) {
		int[] argb = new int[width * height];
		for (int i = 0; i < argb.length; i++) {
			// Alpha fills the top byte; the colour is masked so its own top byte cannot spill into
			// it.
			argb[i] = (alpha << 24) | (color & 0xFFFFFF);
		}
		return Image.createRGBImage(argb, width, height, true);
	}

	public static void releaseTemp() {
		System.gc();
	}

	public static void clearWorld() {
		shots = null;
		carrier = null;
		System.gc();
	}

	public static int getKillCount() {
		return killCount;
	}

	public static int getShotCount() {
		return shotCount;
	}

	public static int getTimeCount() {
		return (int) (clock / 1000);
	}

	// A collected item is worth 250 points.
	public static void giveItem(byte id) {
		addScore(250);
	}

	// Shows portrait `a` (mirrored when b is 1) in the HUD for 3 s.
	public static void markItem(byte a, byte b) {
		portrait = a;
		portraitDir = b;
		portraitTime = clock;
	}

	private static void addScore(int points) {
		GameCanvas.score += points;
		GameCanvas.bonus += points;
		scoreDirty = true;
	}

	// Raises the alarm: every soldier still walking or idling turns to the player.
	public static void raiseAlarm() {
		alarmed = true;
		for (int i = 0; i < GameCanvas.levelItems.length; i++) {
			Unit unit = GameCanvas.levelItems[i];
			if (unit.state == 10 && unit.active && unit.isHostile() && (unit.subState == 20 || unit.subState == 22)) {
				unit.noticePlayer(clock);
			}
		}
	}

	// The height a soldier aims at: 0 high (misses a ducking player), 1 low.
	public static byte pickLane() {
		return (byte) randRange(0, 1);
	}

	// Whether the player, on the floor of y and not hidden, is within range ahead (angle 0 right, 180
	// left) with no sight-blocking tile between; a standing player is also seen over low cover.
	public static boolean inSight(int x, int y, int range, int angle) {
		int dx = player.getX() - x;
		if (angle % 360 == 180) {
			dx = -dx;
		}
		// y must lie between the player's top (exclusive) and feet (inclusive), that is, on the
		// player's floor.
		if (hidden || GameCanvas.gameWorld.phase != 2 || dx < 0 || dx > range || y <= player.getTop() || y > player.getY()) {
			return false;
		}
		// The second row is 40 px higher, level with a standing player's upper body.
		return clearRow(x, player.getX(), y) || (player.lane == 0 && clearRow(x, player.getX(), y - 40));
	}

	private static boolean clearRow(int from, int to, int y) {
		// The row is sampled every 10 px, half a tile, so a blocking tile is never stepped over.
		for (int x = Math.min(from, to); x < Math.max(from, to); x += 10) {
			if (blocks(x, y, 2)) {
				return false;
			}
		}
		return true;
	}

	// The sweep angle `rate` degrees a second from `from` towards `to`, exactly `to` once reached.
	public static int sweepAngle(int from, int to, long elapsed, int rate) {
		// For example, 90 degrees a second over 500 ms moves 45 degrees.
		int moved = (int) (elapsed * rate / 1000);
		if (from < to) {
			return Math.min(from + moved, to);
		}
		return Math.max(from - moved, to);
	}

	// The end of a line from x,y at `angle` (0 right, negative below the horizontal): mode 0 stops at
	// a tile that blocks sight, any other mode at one that blocks walking; at most 300 px.
	public static void projectEnd(int x, int y, int mode, int angle, int[] end) {
		double radians = Math.toRadians(angle);
		// Screen y grows downward, so the sine is negated and a positive angle points up.
		double dx = Math.cos(radians), dy = -Math.sin(radians);
		end[0] = x;
		end[1] = y;
		// The line is stepped every 4 px. end keeps the last clear point, so a blocked start
		// leaves it at x,y.
		for (int d = 0; d <= 300; d += 4) {
			int px = x + (int) (dx * d), py = y + (int) (dy * d);
			if (blocks(px, py, mode == 0 ? 2 : 1)) {
				return;
			}
			end[0] = px;
			end[1] = py;
		}
	}

	// A moving lift calls this each tick: the player rides it and cannot walk or fire.
	public static void rideLift(Unit unit) {
		carrier = unit;
	}

	public static void initSpecial(int x, int y, byte type, byte dir) {
		Unit unit = new Unit();
		unit.placeSoldier(type, (byte) 0, (byte) 31, dir, 0, 1000, x, y, (byte) 22);
		GameCanvas.levelItems = grow(GameCanvas.levelItems, 1);
		GameCanvas.levelItems[GameCanvas.levelItems.length - 1] = unit;
	}

	// Fills both layers and finds the player's start: the topmost floor at column originX.
	public static void loadMap(byte[] tileData, int originX, int width, int height) {
		mapWidth = width;
		mapHeight = height;
		for (int layer = 0; layer < 2; layer++) {
			System.arraycopy(tileData, layer * width * height, GameCanvas.tilesets[layer].cells, 0, width * height);
		}
		startX = originX;
		// The scan runs from the bottom row upward and keeps overwriting, so the topmost floor
		// wins. If none is found, startY keeps its earlier value.
		for (int y = height * 20 - 20; y > 0; y -= 20) {
			if (blocks(originX, y, 1) && !blocks(originX, y - 20, 1)) {
				startY = y;
			}
		}
		// bufferCol -1 matches no column, so the first draw fills the buffer.
		bufferCol = -1;
	}

	private static boolean blocks(int x, int y, int mask) {
		// Outside the map everything blocks, whatever the mask.
		if (x < 0 || y < 0 || x >= mapWidth * 20 || y >= mapHeight * 20) {
			return true;
		}
		int cell = (y / 20) * mapWidth + x / 20, props = 0;
		for (int layer = 0; layer < 2; layer++) {
			Tileset tileset = GameCanvas.tilesets[layer];
			if (tileset.cells[cell] != 0) {
				// Tile numbers start at 1, and 0 is empty; the properties of both layers are OR-ed
				// together.
				props |= tileset.props[tileset.cells[cell] - 1];
			}
		}
		return (props & mask) != 0;
	}

	public final void initLevel() {
		player = new Player();
		player.setX(startX);
		player.setY(startY);
		if (saveData == null) {
			saveData = new SaveData();
		}
		clock = 0;
		nextShot = 0;
		// At -3000 the portrait test clock - portraitTime < 3000 starts false, so no portrait
		// shows until markItem.
		portraitTime = -3000;
		alarmed = fireHeld = liftMoving = trigger = bonusActive = hidden = shotQueued = false;
		for (int i = 0; i < 5; i++) {
			flags[i] = false;
		}
		// There are 24 shot slots; fireShot drops a shot when all of them are in flight.
		shots = new int[24][5];
		killCount = shotCount = held = tapped = taps = 0;
	}

	public final void update(long step) {
		// The right soft key, or a hide, show or stall, opens the pause menu.
		if (GameCanvas.keyHeld[6]) {
			pause();
			return;
		}
		// The clock advances only after the pause check, so a paused tick costs no play time.
		clock += step;
		if (GameCanvas.keyTaps[17] + GameCanvas.keyTaps[4] > 0) {
			taps |= WEAPON;
		}
		if (GameCanvas.keyTaps[5] + GameCanvas.keyTaps[12] > 0) {
			taps |= USE;
		}
		// The carrier is cleared before the units update so that only a lift moving this tick sets
		// it through rideLift.
		carrier = null;
		// In a dark doorway the player is hidden, unless firing.
		hidden = false;
		for (int i = 0; i < GameCanvas.levelItems.length; i++) {
			Unit unit = GameCanvas.levelItems[i];
			if (unit.isHidingPlace() && touches(unit) && player.getX() > unit.getLeft() && player.getX() < unit.getRight()) {
				hidden = !fireHeld;
			}
		}
		for (int i = 0; i < GameCanvas.levelItems.length; i++) {
			GameCanvas.levelItems[i].update(clock);
		}
		moveShots();
		// Downed soldiers are recounted every tick and only the increase scores; if the count
		// drops, no points are taken.
		int kills = 0;
		for (int i = 0; i < GameCanvas.levelItems.length; i++) {
			Unit unit = GameCanvas.levelItems[i];
			if (unit.state == 10 && unit.subState >= 31 && unit.subState <= 34) {
				kills++;
			}
		}
		// A soldier down (dying, dead, knocked down, or the fallen boss) is worth 100 points.
		if (kills > killCount) {
			addScore(100 * (kills - killCount));
		}
		killCount = kills;
		switch (phase) {
			case 2: {
				playerTick();
				break;
			}
			case 3: {
				// Dead: after 1.5 s the level restarts, or with the last life the game is over.
				if (clock - phaseTime > 1500) {
					GameCanvas.lives--;
					if (GameCanvas.lives > 0) {
						leave(9);
					} else {
						// Lives go back to 3 before the game-over scene, ready for a new game.
						GameCanvas.lives = 3;
						leave(10);
					}
				}
				break;
			}
		}
	}

	private void pause() {
		GameCanvas canvas = (GameCanvas) Display.getDisplay(GameMIDlet.midlet).getCurrent();
		int choice = Dialog.run(5, 6, null, null, GameCanvas.gameFont, canvas, -1);
		// The held flag is cleared after the dialog, or the next update would open the pause menu
		// again.
		GameCanvas.keyHeld[6] = false;
		if (choice == 2) {
			leave(0);
		}
	}

	private void leave(int scene) {
		// Phase 4 matches neither case in update, so player ticks and death handling stop.
		phase = 4;
		GameCanvas.pendingScene = (byte) scene;
		GameCanvas.pendingSceneArg = 1;
		GameCanvas.startGame();
	}

	private void playerTick() {
		Player p = player;
		for (int i = 0; i < GameCanvas.levelItems.length; i++) {
			Unit unit = GameCanvas.levelItems[i];
			// A mine blows up when stepped on.
			if (unit.state == 4 && unit.active && touches(unit)) {
				unit.tick((byte) -1);
			}
			if (unit.state == 2 && unit.hasHealth() && !hidden && !alarmed && crossesPlayer(unit)) {
				raiseAlarm();
			}
		}
		if (p.speedX != 0 && carrier == null) {
			walk(p);
		}
		if ((fireHeld || shotQueued) && carrier == null && liftAt() == null && clock >= nextShot) {
			fire(p);
		}
		if (p.health <= 0) {
			phase = 3;
			phaseTime = clock;
			p.stopMoving();
			fireHeld = false;
		} else if (hitTest(p.getLeft(), p.getTop(), p.getWidth(), p.getHeight(), markX - 10, markY - 20, 20, 20)) {
			// The exit: a 500 bonus, the weapons and the next level are saved, then the results.
			addScore(500);
			saveData.sync(false, false);
			// The next level is unlocked, capped at 8. On level 3, for example, unlockedLevels
			// rises to at least 5.
			if (GameCanvas.unlockedLevels < GameCanvas.currentLevel + 2) {
				GameCanvas.unlockedLevels = (byte) Math.min(8, GameCanvas.currentLevel + 2);
			}
			GameCanvas.saveGame();
			leave(12);
		}
	}

	private static boolean touches(Unit unit) {
		return hitTest(player.getLeft(), player.getTop(), player.getWidth(), player.getHeight(), unit.getLeft(), unit.getTop(), unit.getWidth(), unit.getHeight());
	}

	private static boolean crossesPlayer(Unit line) {
		for (int i = 0; i <= 16; i++) {
			// Seventeen points along the line, both ends included; multiplying before dividing
			// keeps them evenly spaced.
			int x = line.getEndpoint(0) + (line.getEndpoint(2) - line.getEndpoint(0)) * i / 16;
			int y = line.getEndpoint(1) + (line.getEndpoint(3) - line.getEndpoint(1)) * i / 16;
			if (hitTest(x, y, 1, 1, player.getLeft(), player.getTop(), player.getWidth(), player.getHeight())) {
				return true;
			}
		}
		return false;
	}

	// The player takes a step unless a wall, a missing floor or a unit in the way stops it; a soldier
	// met from behind while unaware is knocked down instead.
	private static void walk(Player p) {
		// x is the position after the step; edge is 12 px ahead of it, tested at 10 and 50 px
		// above the feet.
		int x = (p.posX + p.speedX) >> 10, y = p.getY();
		int edge = p.speedX > 0 ? x + 12 : x - 12;
		if (blocks(edge, y - 10, 1) || blocks(edge, y - 50, 1) || !blocks(x, y, 1)) {
			return;
		}
		for (int i = 0; i < GameCanvas.levelItems.length; i++) {
			Unit unit = GameCanvas.levelItems[i];
			// Only units on the side the player is moving toward can stop it.
			if (unit.blocksPlayer() && (p.speedX > 0) == (unit.getX() > p.getX()) && hitTest(x - 12, p.getTop(), 24, p.getHeight(), unit.getLeft(), unit.getTop(), unit.getWidth(), unit.getHeight())) {
				// The soldier faces away from the player: it faces right with the player on its
				// left, or left with the player on its right. It falls, and the player still takes
				// the step.
				if (unit.state == 10 && (unit.subState == 20 || unit.subState == 22) && (unit.dir == 0) == (p.getX() < unit.getX())) {
					unit.fallDown(clock);
				} else {
					// Pushing against the fallen boss clears it away.
					if (unit.subState == 31) {
						trigger = true;
					}
					return;
				}
			}
		}
		p.posX += p.speedX;
	}

	private static Unit liftAt() {
		for (int i = 0; i < GameCanvas.levelItems.length; i++) {
			Unit unit = GameCanvas.levelItems[i];
			if (unit.state == 7 && unit.hasPath() && player.getY() == unit.getY() - 20 && Math.abs(player.getX() - unit.getX()) < 30) {
				return unit;
			}
		}
		return null;
	}

	private void fire(Player p) {
		shotQueued = false;
		// A special weapon that has run out falls back to weapon 0, which never uses ammo.
		if (p.ammo[p.powerKind] <= 0) {
			p.powerKind = 0;
		}
		// 12304 in fixed point is just over 12 px per tick.
		fireShot(p.dir == 0 ? p.getRight() : p.getLeft(), p.getY() + Unit.laneOffsets[p.lane], p.dir == 0 ? 12304 : -12304, 0, (byte) (2 + p.powerKind));
		if (p.powerKind != 0) {
			p.ammo[p.powerKind]--;
		}
		shotCount++;
		// The delay is looked up after the fallback, so it follows the weapon actually fired.
		nextShot = clock + DELAY[p.powerKind];
		hudDirty = true;
	}

	// Shots stop at walls; a soldier's shot costs the player 10 health, the player's hit what can be hit.
	private static void moveShots() {
		for (int i = 0; i < shots.length; i++) {
			int[] shot = shots[i];
			if (shot[4] == 0) {
				continue;
			}
			shot[0] += shot[2];
			shot[1] += shot[3];
			// A shot hits with a box 12 px wide and 1 px tall, centred on its x.
			int x = shot[0] >> 10, y = shot[1] >> 10;
			if (blocks(x, y, 1)) {
				shot[4] = 0;
			} else if (shot[4] == 1) {
				if (hitTest(x - 6, y, 12, 1, player.getLeft(), player.getTop(), player.getWidth(), player.getHeight())) {
					player.adjustHealth(-10);
					shot[4] = 0;
				}
			} else {
				for (int j = 0; j < GameCanvas.levelItems.length; j++) {
					Unit unit = GameCanvas.levelItems[j];
					if (unit.isShootable() && hitTest(x - 6, y, 12, 1, unit.getLeft(), unit.getTop(), unit.getWidth(), unit.getHeight())) {
						// Kind 6 is weapon 4, which kills a soldier outright.
						if (shot[4] == 6 && unit.state == 10) {
							unit.die(clock);
						} else {
							// kind - 2 is the weapon, whose damage is passed as a negative change.
							unit.tick((byte) -DAMAGE[shot[4] - 2]);
						}
						shot[4] = 0;
						// A shot is spent on the first unit it hits.
						break;
					}
				}
			}
		}
	}

	private static void nextWeapon(Player p) {
		for (int i = 1; i <= 5; i++) {
			// The search starts at the next weapon and wraps round. Weapon 0 needs no ammo, and i
			// = 5 comes back to the current weapon.
			int kind = (p.powerKind + i) % 5;
			if (p.owned[kind] && (kind == 0 || p.ammo[kind] > 0)) {
				p.powerKind = (byte) kind;
				break;
			}
		}
		hudDirty = true;
	}

	public final void draw(Graphics g, int x, int y) {
		// The buffer is refilled only when the view crosses into another tile, or when a refresh
		// is forced.
		int col = -x / 20, row = (viewportY - y) / 20;
		if (col != bufferCol || row != bufferRow || forceRefresh) {
			fillBuffer(col, row);
		}
		g.setClip(0, clipTop, 240, clipHeight);
		// Anchor 20 is TOP | LEFT.
		g.drawImage(GameCanvas.bufferImage, col * 20 + x, row * 20 + y, 20);
		g.setColor(0x40FF40);
		g.drawRect(markX - 10 + x, markY - 20 + y, 20, 20);
		for (int i = 0; i < GameCanvas.levelItems.length; i++) {
			GameCanvas.levelItems[i].paint(g, clock, -x, -y);
		}
		// The clip is set again in case painting a unit changed it.
		g.setClip(0, clipTop, 240, clipHeight);
		// Player anims of 02.aej: 0 stand, 1 walk, 2 duck, 3 dead.
		int anim = phase == 3 ? 3 : player.lane == 1 ? 2 : player.speedX != 0 ? 1 : 0;
		// With looping on, drawEffect never returns -1, so the player is always drawn.
		GameCanvas.bonusAnim.drawEffect(g, anim, clock, player.getX() + x, player.getY() + y, player.dir, true);
		for (int i = 0; i < shots.length; i++) {
			if (shots[i][4] != 0) {
				g.setColor(shots[i][4] == 1 ? 0xFF4040 : 0xFFFF40);
				g.fillRect((shots[i][0] >> 10) + x - 2, (shots[i][1] >> 10) + y - 1, 4, 2);
			}
		}
		drawHud(g);
	}

	// The tiles of the view, from tile col,row, into the buffer: layer 0 under layer 1.
	private static void fillBuffer(int col, int row) {
		Graphics buffer = GameCanvas.bufferGraphics;
		for (int r = 0; r < GameCanvas.bufferTilesH; r++) {
			for (int c = 0; c < GameCanvas.bufferTilesW; c++) {
				buffer.setColor(0);
				buffer.fillRect(c * 20, r * 20, 20, 20);
				if (col + c < mapWidth && row + r < mapHeight) {
					for (int layer = 0; layer < 2; layer++) {
						Tileset tileset = GameCanvas.tilesets[layer];
						int tile = tileset.cells[(row + r) * mapWidth + col + c];
						if (tile != 0) {
							buffer.drawRegion(tileset.image, (tile - 1) * 20, 0, 20, 20, 0, c * 20, r * 20, 20);
						}
					}
				}
			}
		}
		bufferCol = col;
		bufferRow = row;
		forceRefresh = false;
	}

	// Health bar, weapon icon (display.aej sprite = weapon) and ammo, score, and a portrait after markItem.
	private static void drawHud(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(alarmed ? 0x600000 : 0x202020);
		g.fillRect(0, 280, 240, 40);
		g.setColor(0xFFFFFF);
		g.drawRect(4, 286, 103, 8);
		g.setColor(0x30C030);
		// The bar is one pixel wide per health point, inside a 103 px frame.
		g.fillRect(6, 288, player.health, 5);
		GameCanvas.displayAnim.drawSprite(g, player.powerKind, 14, 314, (byte) 0);
		GameCanvas.gameFont.drawText(g, player.powerKind == 0 ? "--" : String.valueOf(player.ammo[player.powerKind]), 28, 300, 20);
		GameCanvas.gameFont.drawText(g, String.valueOf(GameCanvas.score), 236, 300, 24);
		if (clock - portraitTime < 3000) {
			GameCanvas.portraitAnim.drawFixed(g, portrait, 150, 318, portraitDir);
		}
		hudDirty = scoreDirty = false;
	}

	public final int getScrollX() {
		// The view centres on the player within the map. On a map 1000 px wide with the player at
		// 980, min(860, 760) gives 760.
		return Math.max(0, Math.min(player.getX() - 120, mapWidth * 20 - 240));
	}

	public final int getScrollY() {
		return Math.max(0, Math.min(player.getY() - 200, mapHeight * 20 - clipHeight));
	}

	public final void releaseKey(int slot) {
		switch (slot) {
			case 2:
			case 3:
			case 11:
			case 13: {
				player.stopMoving();
				break;
			}
			case 5:
			case 12: {
				fireHeld = false;
				break;
			}
		}
	}

	// Held keys: left (arrow, 4), right (arrow, 6), up (arrow, 2), down (arrow, 8), fire (fire, 5);
	// taps since the last frame: change weapon ('#' or left soft), use (fire or 5).
	public final void prepareInput() {
		boolean[] key = GameCanvas.keyHeld;
		held = (key[2] || key[11] ? LEFT : 0) | (key[3] || key[13] ? RIGHT : 0) | (key[0] || key[9] ? UP : 0) | (key[1] || key[15] ? DOWN : 0) | (key[5] || key[12] ? FIRE : 0);
		// Taps are handed over once and cleared, so each tap acts in one tick only.
		tapped = taps;
		taps = 0;
	}

	public final int receive(byte[] packet) {
		packet[0] = (byte) held;
		packet[1] = (byte) tapped;
		// Nonzero whenever any input is held or tapped.
		return held | tapped;
	}

	public final void process(byte[] packet) {
		if (phase != 2) {
			return;
		}
		Player p = player;
		fireHeld = (packet[0] & FIRE) != 0;
		if ((packet[0] & DOWN) != 0) {
			p.lane = 1;
		} else if ((packet[0] & UP) != 0) {
			p.lane = 0;
		}
		// The player is 66 px tall standing and 38 px ducking.
		p.height = p.lane == 0 ? 66 : 38;
		if ((packet[0] & LEFT) != 0) {
			p.dir = 1;
			p.speedX = -2048;
		} else if ((packet[0] & RIGHT) != 0) {
			p.dir = 0;
			p.speedX = 2048;
		}
		// Ducking or riding a lift, the player stands still.
		if ((packet[0] & (LEFT | RIGHT)) == 0 || p.lane == 1 || carrier != null) {
			p.stopMoving();
		}
		if ((packet[1] & WEAPON) != 0) {
			nextWeapon(p);
		}
		// The use key at a lift's stop rides it; elsewhere a tap fires one shot.
		if ((packet[1] & USE) != 0) {
			Unit lift = liftAt();
			if (lift == null) {
				shotQueued = true;
			} else if (!liftMoving) {
				lift.advanceLift();
			}
		}
	}

	public final void fireShot(int x, int y, int vx, int vy, byte kind) {
		for (int i = 0; i < shots.length; i++) {
			if (shots[i][4] == 0) {
				// The position is stored in fixed point; the velocity is already given in fixed
				// point.
				shots[i][0] = x << 10;
				shots[i][1] = y << 10;
				shots[i][2] = vx;
				shots[i][3] = vy;
				shots[i][4] = kind;
				return;
			}
		}
	}
}
