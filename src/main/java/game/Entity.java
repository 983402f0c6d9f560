package game;

// Something placed in the level: a fixed-point position at its feet, a size and an animation state.
public class Entity {
	// 10 fraction bits: 1024 is one pixel.
	public int posX, posY;
	public boolean active;
	public int width, height;
	public byte subState;
	public long baseTime;
	public byte renderMode;
	public int frame, frameIndex;
	public boolean loop, finished;
	// The walk step added each tick (fixed point); the player walks by it.
	int speedX;
	// The first state and animation given, which animate() goes back to.
	private byte restState = -1, restMode;
	private int restFrame = -1;
	private boolean restLoop;

	public int getX() {
		// The shift rounds toward minus infinity, so -1 (a fraction below zero) gives pixel -1,
		// not 0.
		return posX >> 10;
	}

	public int getY() {
		return posY >> 10;
	}

	public void setX(int x) {
		posX = x << 10;
	}

	public void setY(int y) {
		posY = y << 10;
	}

	public int getLeft() {
		// x is the centre: with width 24 at x 100 the left edge is 88.
		return getX() - (getWidth() >> 1);
	}

	public int getTop() {
		// y is the feet, so the top is height above it.
		return getY() - getHeight();
	}

	public int getRight() {
		return getLeft() + getWidth();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public final void enter(byte state, long time) {
		// Only the first state given is remembered; later calls leave the rest state as it is.
		if (restState == -1) {
			restState = state;
		}
		subState = state;
		baseTime = time;
	}

	// renderMode 0 plays animation `frame`, 1 draws sprite `frame`, 2 draws the first frame of animation `frame`.
	public final void playAnim(byte mode, int frame, boolean loop) {
		// As with the state, only the first animation given becomes the rest animation.
		if (restFrame == -1) {
			restMode = mode;
			restFrame = frame;
			restLoop = loop;
		}
		renderMode = mode;
		this.frame = frame;
		this.loop = loop;
		frameIndex = 0;
		finished = false;
	}

	public final void stopMoving() {
		speedX = 0;
	}

	// Goes back to the state and animation it was given first (a soldier's idle loop).
	public final void animate(long time) {
		enter(restState, time);
		playAnim(restMode, restFrame, restLoop);
	}
}
