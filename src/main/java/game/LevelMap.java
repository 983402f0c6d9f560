package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

// A level's map file (tileset numbers, size, the player's start x and both tile layers) and its units.
public final class LevelMap {
	public byte[] tileData;
	public int originX, width, height;
	private byte[] tilesets = new byte[2];

	private static DataInputStream open(String name) {
		return new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(name)));
	}

	// byte tileset of layer 0, byte tileset of layer 1, short width, short height (tiles), short start x
	// (px), then width*height cells of layer 0 and as many of layer 1.
	public static LevelMap load(String name) {
		try {
			DataInputStream in = open(name);
			LevelMap map = new LevelMap();
			in.readFully(map.tilesets);
			// DataInputStream reads big-endian, and these shorts are signed.
			map.width = in.readShort();
			map.height = in.readShort();
			map.originX = in.readShort();
			// Two layers of cells, one after the other; loadMap copies them out in that order.
			map.tileData = new byte[map.width * map.height * 2];
			in.readFully(map.tileData);
			return map;
		} catch (IOException e) {
			throw new RuntimeException("unreadable map " + name);
		}
	}

	public final int tilesetFor(int layer) {
		return tilesets[layer];
	}

	// A unit count, then per unit a kind byte naming Unit's reader and that reader's fields.
	public static Unit[] loadItems(String name) {
		// Both counters are reset before any reader runs, so they restart for every level.
		Unit.nextSerial = 0;
		Unit.nextGroup = 0;
		try {
			DataInputStream in = open(name);
			// The unit count is an unsigned byte, so a level holds at most 255 units.
			Unit[] units = new Unit[in.readUnsignedByte()];
			for (int i = 0; i < units.length; i++) {
				switch (in.readByte()) {
					case 0: {
						units[i] = Unit.readPowerUp(in);
						break;
					}
					case 1: {
						units[i] = Unit.readScenery(in);
						break;
					}
					case 2: {
						units[i] = Unit.readProp(in);
						break;
					}
					case 3: {
						units[i] = Unit.readMine(in);
						break;
					}
					case 4: {
						units[i] = Unit.readItem(in);
						break;
					}
					case 5: {
						units[i] = Unit.readDoorway(in);
						break;
					}
					case 6: {
						units[i] = Unit.readObstacle(in);
						break;
					}
					case 7: {
						units[i] = Unit.readExplosive(in);
						break;
					}
					case 8: {
						units[i] = Unit.readSweep(in);
						break;
					}
					case 9: {
						units[i] = Unit.readLift(in);
						break;
					}
					default: {
						// Every kind byte outside 0–9 reads a soldier.
						units[i] = Unit.readSoldier(in);
						break;
					}
				}
				// A reader that fails gives null: the units read before it are kept.
				if (units[i] == null) {
					Unit[] read = new Unit[i];
					System.arraycopy(units, 0, read, 0, i);
					return read;
				}
			}
			return units;
		} catch (IOException e) {
			// A file that ends early throws EOFException, which is an IOException and lands here.
			throw new RuntimeException("unreadable items " + name);
		}
	}
}
