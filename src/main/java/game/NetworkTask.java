package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import game.playw.alexa.GameMIDlet;

// One request to the score server: POSTs the kind byte and the request body, keeps the answer's result code and rest.
public final class NetworkTask implements Runnable {
	// The figures counted since the last request, and those that request took to send.
	private static long sessionTime, sentTime;
	private static int sessionLevels, sessionGames, sessionExtra, sentLevels, sentGames, sentExtra;
	public ByteArrayOutputStream request;
	public ByteArrayInputStream response;
	public HttpConnection connection;
	// Stays -1 when no answer came: handleNetResult shows that as a connection error.
	public int resultCode = -1;
	private final int kind;

	public NetworkTask(int kind, ByteArrayOutputStream request) {
		this.kind = kind;
		this.request = request;
	}

	public final void run() {
		try {
			// Opens the URL read from Score-Server at start; a bad URL throws here and the task
			// ends with resultCode still -1.
			HttpConnection http = (HttpConnection) Connector.open(GameMIDlet.serverUrl);
			connection = http;
			http.setRequestMethod(HttpConnection.POST);
			OutputStream out = http.openOutputStream();
			// write(int) sends only the low 8 bits, so kind goes out as one byte ahead of the
			// body.
			out.write(kind);
			out.write(request.toByteArray());
			out.close();
			InputStream in = http.openInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				answer.write(b);
			}
			in.close();
			byte[] data = answer.toByteArray();
			// The first byte is the result code, and this stream skips it. An empty answer throws
			// at data[0] below, so resultCode stays -1.
			response = new ByteArrayInputStream(data, 1, data.length - 1);
			// Set last, so a code other than -1 means response is already in place. The byte is
			// signed, so the code ranges from -128 to 127.
			resultCode = data[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds, so several reports before one request are summed: 0 + 0 + 5000 ms of time, 1 level, 1
	 * game.
	 */
	public static void reportStats(long time, int levels, int games, int extra) {
		sessionTime += time;
		sessionLevels += levels;
		sessionGames += games;
		sessionExtra += extra;
	}

	// Closes the session so far: its figures are the ones the next writeSession sends, and counting starts again.
	public static void resetSession() {
		sentTime = sessionTime;
		sentLevels = sessionLevels;
		sentGames = sessionGames;
		sentExtra = sessionExtra;
		sessionTime = 0L;
		sessionLevels = 0;
		sessionGames = 0;
		sessionExtra = 0;
	}

	/**
	 * 20 bytes: a long time, then levels, games and extra as ints, all from the last resetSession.
	 */
	public static void writeSession(DataOutputStream out) throws IOException {
		out.writeLong(sentTime);
		out.writeInt(sentLevels);
		out.writeInt(sentGames);
		out.writeInt(sentExtra);
	}
}
