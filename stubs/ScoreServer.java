// A stand-in for the game's score server: names and best scores kept in memory, answered over HTTP as GameCanvas reads them.
// Run: java stubs/ScoreServer.java 8080 (listens on http://localhost:8080/score, this machine only).
// A request is a POST body: the kind byte, then the kind's data. The answer body is the result byte, then its data.
// A phone is known by the address its requests come from (as a real operator's network names the phone to the
// server), so every emulator on this machine is one player.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

	static class Player {
		int score = -1, levels, games;
	}

	// The name each phone registered.
	static final Map<String, String> names = new HashMap<>();
	// Every registered name, in the order registered, with its best score.
	static final Map<String, Player> players = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/score", ScoreServer::answer);
		server.start();
		System.out.println("score server stand-in listening on http://localhost:" + args[0] + "/score");
	}

	static void answer(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String phone = exchange.getRemoteAddress().getAddress().getHostAddress();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			switch (in.readByte()) {
				case 3:
					ask(phone, out);
					break;
				case 2:
					register(phone, new String(body, 1, body.length - 1, "ISO-8859-1"), out);
					break;
				case 0:
					scores(in, out);
					break;
				default:
					out.writeByte(1);
			}
		} catch (EOFException e) {
			// A body shorter than its kind needs.
			bytes.reset();
			out.writeByte(1);
		}
		System.out.println(phone + " kind " + (body.length > 0 ? body[0] : -1) + " -> result " + bytes.toByteArray()[0]);
		exchange.sendResponseHeaders(200, bytes.size());
		exchange.getResponseBody().write(bytes.toByteArray());
		exchange.close();
	}

	// Kind 3, does this phone have a name: 0 not yet, or 4 and the name.
	static void ask(String phone, DataOutputStream out) throws IOException {
		String name = names.get(phone);
		if (name == null) {
			out.writeByte(0);
		} else {
			out.writeByte(4);
			out.writeUTF(name);
		}
	}

	// Kind 2, register the name: 0 done, 2 refused (3 to 8 capital letters or digits), 3 taken and a free
	// name follows, 5 failed (no free name near it).
	static void register(String phone, String name, DataOutputStream out) throws IOException {
		if (!name.matches("[A-Z0-9]{3,8}")) {
			out.writeByte(2);
		} else if (players.containsKey(name)) {
			for (int n = 1; n < 1000; n++) {
				String number = String.valueOf(n);
				String free = name.substring(0, Math.min(name.length(), 8 - number.length())) + number;
				if (!players.containsKey(free)) {
					out.writeByte(3);
					out.writeUTF(free);
					return;
				}
			}
			out.writeByte(5);
		} else {
			players.put(name, new Player());
			names.put(phone, name);
			out.writeByte(0);
		}
	}

	// Kind 0, as GameCanvas.writeRequest writes it: mode (1 submit, 3 view), the session's time, levels,
	// games and one more int, a byte, the name, the version, the score and the unlocked levels. Answers 0
	// and the table as readScoreEntries reads it, or 6 and an error byte: 1 unknown name, 2 unknown mode.
	static void scores(DataInputStream in, DataOutputStream out) throws IOException {
		byte mode = in.readByte();
		long time = in.readLong();
		int levels = in.readInt(), games = in.readInt();
		in.readInt();
		in.readByte();
		String name = in.readUTF();
		in.readUTF();
		int score = in.readInt(), unlocked = in.readInt();
		Player player = players.get(name);
		if (player == null || (mode != 1 && mode != 3)) {
			out.writeByte(6);
			out.writeByte(player == null ? 1 : 2);
			return;
		}
		System.out.println(name + " played " + time / 1000 + " s, started " + levels + " levels and " + games + " games");
		player.games += games;
		if (mode == 1 && score > player.score) {
			player.score = score;
			player.levels = unlocked;
		}
		List<String> ranked = new ArrayList<>();
		for (String each : players.keySet()) {
			if (players.get(each).score >= 0) {
				ranked.add(each);
			}
		}
		ranked.sort((a, b) -> players.get(b).score - players.get(a).score);
		// The top five, then the asking player's row when it lies below them.
		List<Integer> rows = new ArrayList<>();
		for (int i = 0; i < ranked.size() && i < 5; i++) {
			rows.add(i);
		}
		if (ranked.indexOf(name) >= 5) {
			rows.add(ranked.indexOf(name));
		}
		out.writeByte(0);
		out.writeByte(rows.size());
		if (rows.size() > 0) {
			out.writeInt(ranked.size());
		}
		for (int i : rows) {
			Player row = players.get(ranked.get(i));
			out.writeInt(i + 1);
			out.writeUTF(ranked.get(i));
			out.writeBytes("L" + row.levels / 10 + row.levels % 10);
			out.writeLong(row.score);
			out.writeInt(row.games);
		}
	}
}
