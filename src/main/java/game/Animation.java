package game;

import javax.microedition.lcdui.Graphics;

// SKELETON: issue 3 gives it its body.
public final class Animation {

	public Animation(byte[] data, int unused) {
	}

	public Animation(byte[] data, int[] counter, boolean flag, int hold) {
	}

	public final void setMode(int mode) {
	}

	public final void setPalette(int entry, int color, int shade) {
	}

	public final void draw(Graphics g, int anim, long time, int x, int y, boolean loop) {
	}

	public final void drawAnim(Graphics g, int anim, long time, int x, int y, boolean loop) {
	}

	public final void drawSprite(Graphics g, int sprite, int x, int y, byte dir) {
	}

	public final void drawFixed(Graphics g, int frame, int x, int y, byte dir) {
	}

	public final int drawEffect(Graphics g, int anim, long elapsed, int x, int y, byte dir, boolean loop) {
		return -1;
	}

	public final int animFor(int frame, int anim) {
		return 0;
	}
}
