package game;

// SKELETON: issue 4 gives it its body.
public final class LevelMap {
	public byte[] tileData;
	public int originX, width, height;

	public static LevelMap load(String name) {
		return new LevelMap();
	}

	public final int tilesetFor(int layer) {
		return 0;
	}

	public static Unit[] loadItems(String name) {
		return new Unit[0];
	}
}
