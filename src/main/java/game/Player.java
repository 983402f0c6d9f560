package game;

// The player: health, the five weapons with their ammo, the shot height (lane) and facing.
public final class Player extends Entity {
	public byte lane;
	public byte powerKind;
	int health = 100;
	boolean[] owned = new boolean[5];
	int[] ammo = new int[5];
	byte dir;

	Player() {
		width = 24;
		height = 66;
		active = true;
	}

	public final void adjustHealth(int amount) {
		// God mode (cheat 3-3-3) takes no loss.
		if (amount < 0 && GameCanvas.cheatActivated[1]) {
			return;
		}
		// Clamped to 0..100: 30 + 80 gives 100, and 30 - 50 gives 0. The HUD redraws even when
		// health is unchanged.
		health = Math.max(0, Math.min(100, health + amount));
		GameWorld.hudDirty = true;
	}

	public final void startPowerUp(byte kind) {
		owned[kind] = true;
	}

	/**
	 * Replaces the count; it does not add to it.
	 */
	public final void setPowerCharge(byte kind, int charges) {
		ammo[kind] = charges;
	}
}
