package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// SKELETON: issue 4 gives it its body.
public final class SaveData {

	public final void sync(DataOutputStream out) throws IOException {
	}

	public final void sync(DataInputStream in) throws IOException {
	}

	public final void sync(boolean toPlayer, boolean unused) {
	}
}
