package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// SKELETON: issue 4 gives it its body.
public final class GameWorld {
	public static Player player = new Player();
	public static boolean alarmed, fireHeld, showPath, trigger, bonusActive, hudDirty, scoreDirty, frameStalled, forceRefresh;
	public static boolean[] flags = new boolean[5];
	public static int markX, markY, clipTop, clipHeight = 320, viewportY, worldHeight = 320;
	public static SaveData saveData;
	public static boolean syncFlagA = true;
	public static byte bossReward, level1Reward, level2Reward, level7Reward, level7AltReward;
	public int phase;

	public static long time() {
		return System.currentTimeMillis();
	}

	public static long readTimer() {
		return System.currentTimeMillis();
	}

	public static int randRange(int from, int to) {
		return from;
	}

	public static int interpolate(int from, int to, long elapsed, long duration) {
		if (elapsed >= duration) {
			return to;
		}
		return from + (int) ((to - from) * elapsed / duration);
	}

	public static boolean hitTest(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return false;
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
		return Image.createImage(width, height);
	}

	public static void releaseTemp() {
	}

	public static void clearWorld() {
	}

	public static int getKillCount() {
		return 0;
	}

	public static int getShotCount() {
		return 0;
	}

	public static int getTimeCount() {
		return 0;
	}

	public static void giveItem(byte id) {
	}

	public static void markItem(byte a, byte b) {
	}

	public static void pickTarget() {
	}

	public static byte pickLane() {
		return 0;
	}

	public static boolean inSight(int x, int y, int range, int angle) {
		return false;
	}

	public static int moveSpeed(int from, int to, long elapsed, int rate) {
		return to;
	}

	public static void projectEnd(int x, int y, int mode, int angle, int[] end) {
	}

	public static void addUnit(Unit unit) {
	}

	public static void initSpecial(int x, int y, byte type, byte dir) {
	}

	public static void loadMap(byte[] tileData, int originX, int width, int height) {
	}

	public final void initLevel() {
	}

	public final void update(long step) {
	}

	public final void draw(Graphics g, int x, int y) {
	}

	public final int getScrollX() {
		return 0;
	}

	public final int getScrollY() {
		return 0;
	}

	public final void releaseKey(int slot) {
	}

	public final void prepareInput() {
	}

	public final int receive(byte[] packet) {
		return 0;
	}

	public final void process(byte[] packet) {
	}

	public final void fireShot(int x, int y, int vx, int vy, byte kind) {
	}
}
