package game;

import javax.microedition.lcdui.Image;

// One layer of the level: a strip of 20 px tiles, their properties and the layer's grid of tiles.
public final class Tileset {
	Image image;
	// Per tile: bit 1 blocks walking (and shots), bit 2 blocks sight.
	byte[] props;
	// The layer's cells, row by row: 0 empty, n tile n-1 of the strip.
	byte[] cells;

	public Tileset(String png, int mapWidth, int mapHeight) {
		image = ResourceLoader.getInstance().loadImage(png);
		// One byte per cell, so a 30 by 12 map gives 360 cells.
		cells = new byte[mapWidth * mapHeight];
	}

	// The .nfo file is one property byte per tile of the strip.
	public static void load(String nfo, Tileset tileset) {
		// props stay null until this runs.
		tileset.props = ResourceLoader.getInstance().loadBytes(nfo);
	}
}
