package game;

// SKELETON: issue 4 gives it its body.
public final class Tileset {

	public Tileset(String png, int mapWidth, int mapHeight) {
	}

	public static void load(String nfo, Tileset tileset) {
	}
}
