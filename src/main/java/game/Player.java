package game;

// SKELETON: issue 4 gives it its body.
public final class Player extends Entity {
	public byte lane;
	public byte powerKind;

	public final void adjustHealth(int amount) {
	}

	public final void startPowerUp(byte kind) {
	}

	public final void setPowerCharge(byte kind, int charges) {
	}
}
