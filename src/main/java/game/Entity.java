package game;

// SKELETON: issue 4 gives it its body.
public class Entity {
	public int posX, posY;
	public boolean active;
	public int width, height;
	public byte subState;
	public long baseTime;
	public byte renderMode;
	public int frame, frameIndex;
	public boolean loop, finished;

	public int getX() {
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
		return getX() - (getWidth() >> 1);
	}

	public int getTop() {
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
	}

	public final void playAnim(byte mode, int frame, boolean loop) {
	}

	public final void stopMoving() {
	}

	public final void animate(long time) {
	}
}
