package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// An .aej file: a palette, sprites of filled rectangles around an anchor, and timed frame lists.
public final class Animation {
	private int[] palette;
	// Per sprite: colour index, x, y, w, h of each part.
	private short[][] sprites;
	// Per anim: sprite index and duration in ms of each frame.
	private short[][] anims;
	private int mode, paints;

	public Animation(byte[] data, int unused) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			// A palette has at most 255 entries, since its count is an unsigned byte; each entry
			// is read as a full int.
			palette = new int[in.readUnsignedByte()];
			for (int i = 0; i < palette.length; i++) {
				palette[i] = in.readInt();
			}
			sprites = new short[in.readShort()][];
			for (int i = 0; i < sprites.length; i++) {
				// Each part takes five shorts. The colour index is an unsigned byte, while the
				// offsets and sizes are signed shorts, so parts may sit left of or above the
				// anchor.
				sprites[i] = new short[in.readUnsignedByte() * 5];
				for (int j = 0; j < sprites[i].length; j++) {
					// Every fifth value (j % 5 == 0) is the colour index; the four after it are x,
					// y, w, h.
					sprites[i][j] = j % 5 == 0 ? (short) in.readUnsignedByte() : in.readShort();
				}
			}
			anims = new short[in.readShort()][];
			for (int i = 0; i < anims.length; i++) {
				// Two shorts per frame: the sprite index at the even slot and the duration at the
				// odd slot after it.
				anims[i] = new short[in.readUnsignedByte() * 2];
				for (int j = 0; j < anims[i].length; j++) {
					anims[i][j] = in.readShort();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("bad animation file");
		}
	}

	// The counter, flag and hold arguments, like the int of the other constructor, carry nothing
	// for rectangle sprites: they have no images to count, share or keep.
	public Animation(byte[] data, int[] counter, boolean flag, int hold) {
		this(data, hold);
	}

	// Mode 2 (while loading) shows the next frame at every paint, so the spinner turns a step with
	// each step of a load that blocks the clock; mode 0 picks frames by time.
	public final void setMode(int mode) {
		this.mode = mode;
	}

	// Entry takes the colour and the entry after it the shade (the spinner's two tones).
	public final void setPalette(int entry, int color, int shade) {
		palette[entry] = color & 0xFFFFFF;
		palette[entry + 1] = shade & 0xFFFFFF;
	}

	public final void draw(Graphics g, int anim, long time, int x, int y, boolean loop) {
		drawAnim(g, anim, time, x, y, loop);
	}

	// A non-looping anim keeps showing its last frame after its end.
	public final void drawAnim(Graphics g, int anim, long time, int x, int y, boolean loop) {
		int frame = frameAt(anim, time, loop);
		// When the anim has ended (-1), length - 2 is the sprite slot of the last frame pair.
		drawSprite(g, anims[anim][frame == -1 ? anims[anim].length - 2 : frame << 1], x, y, (byte) 0);
	}

	// Parts are placed from the anchor (the feet); dir 1 mirrors the sprite about the anchor.
	public final void drawSprite(Graphics g, int sprite, int x, int y, byte dir) {
		short[] parts = sprites[sprite];
		for (int i = 0; i < parts.length; i += 5) {
			g.setColor(palette[parts[i]]);
			// Mirrored, the part's right edge lands as far left of x as its left edge was right of
			// it. With offset 3, width 10 and x 100, the part spans 103..113 normally and 87..97
			// mirrored.
			g.fillRect(dir == 1 ? x - parts[i + 1] - parts[i + 3] : x + parts[i + 1], y + parts[i + 2], parts[i + 3], parts[i + 4]);
		}
	}

	public final void drawFixed(Graphics g, int frame, int x, int y, byte dir) {
		drawSprite(g, anims[frame][0], x, y, dir);
	}

	// Returns the frame drawn, or -1 (drawing nothing) once a non-looping anim has ended.
	public final int drawEffect(Graphics g, int anim, long elapsed, int x, int y, byte dir, boolean loop) {
		int frame = frameAt(anim, elapsed, loop);
		if (frame != -1) {
			drawSprite(g, anims[anim][frame << 1], x, y, dir);
		}
		return frame;
	}

	public final int animFor(int frame, int anim) {
		// The sprite index of a frame sits at twice the frame number.
		return anims[anim][frame << 1];
	}

	private int frameAt(int anim, long time, boolean loop) {
		short[] frames = anims[anim];
		if (mode == 2) {
			// The paint counter is shared by every anim of this object and is not reset by
			// setMode.
			return paints++ % (frames.length >> 1);
		}
		int total = 0;
		for (int i = 1; i < frames.length; i += 2) {
			total += frames[i];
		}
		if (loop) {
			// A looping anim wraps the time into one cycle of the summed durations.
			time %= total;
		} else if (time >= total) {
			return -1;
		}
		int frame = 0;
		// Durations are subtracted until the time goes negative. With durations 100 and 200 and
		// time 250, 250 - 100 = 150, then 150 - 200 = -50, so frame 1.
		while ((time -= frames[(frame << 1) + 1]) >= 0) {
			frame++;
		}
		return frame;
	}
}
