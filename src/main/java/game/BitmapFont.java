package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game's text drawer: rows, spacing and colour from gamefont.nfont, glyphs from the device font.
public final class BitmapFont {
	public int size, spacing, lineHeight;
	private int color;
	private Font font;
	// The title's letters, each packed as x << 16 | char, so a paint never sees half a layout.
	private int[] title = new int[0];
	private int titleY, flags;
	private long startTime;

	// gamefont.nfont: byte size (row height), byte spacing (gap between rows), byte lineHeight,
	// int colour 0xRRGGBB, byte device-font style, byte device-font size (Font.STYLE_*, Font.SIZE_*).
	public static BitmapFont load(byte[] data) {
		BitmapFont f = new BitmapFont();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			// These are read as signed bytes, so values from 128 up turn negative.
			f.size = in.readByte();
			f.spacing = in.readByte();
			f.lineHeight = in.readByte();
			f.color = in.readInt();
			// The style byte is read before the size byte, matching the argument order of
			// Font.getFont.
			f.font = Font.getFont(Font.FACE_SYSTEM, in.readByte(), in.readByte());
		} catch (IOException e) {
			throw new RuntimeException("bad font file");
		}
		return f;
	}

	// Breaks text into lines no wider than width, at spaces where it can and at every '\n';
	// each line is { start, length }.
	public final short[][] wrapText(char[] text, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length) {
			int end = start, cut = -1, w = 0;
			while (end < text.length && text[end] != '\n') {
				if (text[end] == ' ') {
					cut = end;
				}
				w += font.charWidth(text[end]);
				// The glyph that overflows is not counted in, so the line ends before it.
				if (w > width) {
					break;
				}
				end++;
			}
			// The code backs off to a space only when the width ran out, not at a '\n' or at the
			// end of the text.
			if (end < text.length && text[end] != '\n') {
				// A space at the line's own start does not count; cutting there would give an
				// empty line.
				if (cut > start) {
					end = cut;
				} else if (end == start) {
					// A glyph wider than the line still takes a line of its own.
					end++;
				}
			}
			lines.addElement(new short[] { (short) start, (short) (end - start) });
			start = end;
			// Only the one '\n' or space the line broke at is skipped, so further spaces begin the
			// next line.
			if (start < text.length && (text[start] == '\n' || text[start] == ' ')) {
				start++;
			}
		}
		short[][] spans = new short[lines.size()][];
		lines.copyInto(spans);
		return spans;
	}

	// Draws rows firstLine.. (at most rows of them), size + spacing px apart, from y down; rows before
	// the first line (a negative firstLine) stay blank. Anchor 1 centres each row in width, 8 puts it at
	// the right edge, else at x.
	public final void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int firstLine, int rows) {
		g.setFont(font);
		g.setColor(color);
		// Rows are counted from firstLine, so a negative firstLine uses up rows on blank lines.
		for (int i = Math.max(firstLine, 0); i < firstLine + rows && i < lines.length; i++) {
			int left = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				// Centring takes half the spare width: a 60 px line in 100 px starts 20 px in.
				left += (width - font.charsWidth(text, lines[i][0], lines[i][1])) >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				left += width - font.charsWidth(text, lines[i][0], lines[i][1]);
			}
			g.drawChars(text, lines[i][0], lines[i][1], left, y + (i - firstLine) * (size + spacing), Graphics.LEFT | Graphics.TOP);
		}
	}

	// Wraps text inside width and places the block in the box by its MIDP anchor.
	public final void drawText(Graphics g, char[] text, int x, int y, int width, int height, int anchor) {
		short[][] lines = wrapText(text, width);
		if ((anchor & Graphics.VCENTER) != 0) {
			// The block has no gap after its last row. With 3 rows of size 10 and spacing 2 it is
			// 34 px tall, so in a 50 px box y moves down 8.
			y += (height - (lines.length * (size + spacing) - spacing)) >> 1;
		}
		drawLines(g, text, lines, x, y, width, anchor, 0, lines.length);
	}

	public final void drawText(Graphics g, String text, int x, int y, int width, int height, int anchor) {
		drawText(g, text.toCharArray(), x, y, width, height, anchor);
	}

	public final void drawText(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public final void drawTextBox(Graphics g, String text, int x, int y, int width, int height, int anchor) {
		drawText(g, text.toCharArray(), x, y, width, height, anchor);
	}

	// Places the letters of the animated title in the box, as drawText would place one line.
	public final void layoutText(String text, int x, int y, int width, int height, int anchor) {
		int[] letters = new int[text.length()];
		if ((anchor & Graphics.HCENTER) != 0) {
			x += (width - font.stringWidth(text)) >> 1;
		}
		for (int i = 0; i < letters.length; i++) {
			// The char takes the low 16 bits and x the high ones; drawWave reads x back with an
			// arithmetic shift, so a negative x survives.
			letters[i] = (x << 16) | text.charAt(i);
			x += font.charWidth(text.charAt(i));
		}
		titleY = (anchor & Graphics.VCENTER) != 0 ? y + ((height - size) >> 1) : y;
		// The array is swapped in whole at the end, so drawWave sees either the old title or the
		// new one, never a mix.
		title = letters;
	}

	public final void setTime(long time) {
		startTime = time;
	}

	// Bit 1: the letters bob in a wave; bit 2: the letters appear one by one from the start time.
	public final void setFlags(int flags) {
		this.flags = flags;
	}

	public final void drawWave(Graphics g, long time) {
		long t = time - startTime;
		g.setFont(font);
		g.setColor(color);
		int[] letters = title;
		for (int i = 0; i < letters.length; i++) {
			// Letter i shows from i * 50 ms after the start time. Later letters show later still,
			// so the loop can stop at the first hidden one.
			if ((flags & 2) != 0 && t < i * 50L) {
				break;
			}
			// Each letter bobs up to 3 px, half a radian behind the one before it; one cycle lasts
			// about 942 ms (2π * 150).
			int dy = (flags & 1) != 0 ? (int) (Math.sin(t / 150.0 - i * 0.5) * 3) : 0;
			g.drawChar((char) letters[i], letters[i] >> 16, titleY + dy, Graphics.LEFT | Graphics.TOP);
		}
	}
}
