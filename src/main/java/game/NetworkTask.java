package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// SKELETON: issue 5 gives it its body.
public final class NetworkTask implements Runnable {
	public ByteArrayOutputStream request;
	public ByteArrayInputStream response;
	public Object connection;
	public int resultCode = 1;

	public NetworkTask(int kind, ByteArrayOutputStream request) {
		this.request = request;
	}

	public final void run() {
	}

	public static void reportStats(long time, int levels, int games, int extra) {
	}

	public static void resetSession() {
	}

	public static void writeSession(DataOutputStream out) throws IOException {
	}
}
