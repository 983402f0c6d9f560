package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The saved weapons: five entries of owned and ammo, the block that GameCanvas.writeSettings writes.
public final class SaveData {
	private boolean[] owned = new boolean[5];
	private int[] ammo = new int[5];

	// A game with no save: writeSettings' defaults (only weapon 0, unless cheats 2 and 3 are on).
	public SaveData() {
		for (int i = 0; i < 5; i++) {
			owned[i] = GameCanvas.cheatActivated[2] || i == 0;
			ammo[i] = GameCanvas.cheatActivated[3] ? 99 : 0;
		}
	}

	/**
	 * 25 bytes in all: for each weapon, a boolean and then an int.
	 */
	public final void sync(DataOutputStream out) throws IOException {
		for (int i = 0; i < 5; i++) {
			out.writeBoolean(owned[i]);
			out.writeInt(ammo[i]);
		}
	}

	/**
	 * Reads in the same order that sync(DataOutputStream) writes; a shorter block throws
	 * EOFException.
	 */
	public final void sync(DataInputStream in) throws IOException {
		for (int i = 0; i < 5; i++) {
			owned[i] = in.readBoolean();
			ammo[i] = in.readInt();
		}
	}

	// true hands the saved weapons to the player (level start); false keeps the player's (level end).
	public final void sync(boolean toPlayer, boolean unused) {
		Player player = GameWorld.player;
		if (toPlayer) {
			// Copies, so later changes to the player's arrays reach the save only through
			// sync(false, ...).
			System.arraycopy(owned, 0, player.owned, 0, 5);
			System.arraycopy(ammo, 0, player.ammo, 0, 5);
			// A level always starts with powerKind 0.
			player.powerKind = 0;
		} else {
			System.arraycopy(player.owned, 0, owned, 0, 5);
			System.arraycopy(player.ammo, 0, ammo, 0, 5);
		}
	}
}
