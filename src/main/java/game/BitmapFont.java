package game;

import javax.microedition.lcdui.Graphics;

// SKELETON: issue 3 gives it its body.
public final class BitmapFont {
	public int size = 10, spacing = 2, lineHeight = 12;

	public static BitmapFont load(byte[] data) {
		return new BitmapFont();
	}

	public final short[][] wrapText(char[] text, int width) {
		return new short[0][];
	}

	public final void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int firstLine, int rows) {
	}

	public final void drawText(Graphics g, char[] text, int x, int y, int width, int height, int anchor) {
	}

	public final void drawText(Graphics g, String text, int x, int y, int width, int height, int anchor) {
	}

	public final void drawText(Graphics g, String text, int x, int y, int anchor) {
	}

	public final void drawTextBox(Graphics g, String text, int x, int y, int width, int height, int anchor) {
	}

	public final void layoutText(String text, int x, int y, int width, int height, int anchor) {
	}

	public final void setTime(long time) {
	}

	public final void setFlags(int flags) {
	}

	public final void drawWave(Graphics g, long time) {
	}
}
