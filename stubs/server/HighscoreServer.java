// Stand-in for the game's highscore server; not the real server.
// Keeps the scores in memory, per group, and checks the hash the game sends.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class HighscoreServer extends Plain {
	public static final int DEFAULT_PORT = 8082;
	public static final String BASE = "/hs";
	public static final String DEFAULT_SALT = "ppo992aak";
	public static final int SHOWN = 10;

	private String salt;
	/** group -> Vector of Entry, best first, ties in submit order. */
	private Hashtable groups = new Hashtable();

	public HighscoreServer(int port, String salt) {
		this.port = port;
		this.salt = salt;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			boolean get = "GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod());
			if (!get || !Plain.path(ex).equals(BASE)) {
				Plain.send(ex, 404, Plain.line("hs.error", "not found"));
				return;
			}
			Hashtable q = Plain.parseQuery(ex.getRequestURI().getRawQuery());
			String group = (String) q.get("group");
			if (group == null || group.length() == 0) {
				Plain.send(ex, 400, Plain.line("hs.error", "no group"));
				return;
			}
			String score = (String) q.get("score");
			if (score == null || score.length() == 0) {
				Plain.send(ex, 200, list(group));
				return;
			}
			int value;
			try {
				value = Integer.parseInt(score.trim());
			} catch (NumberFormatException e) {
				Plain.send(ex, 400, Plain.line("hs.error", "bad score"));
				return;
			}
			String nick = (String) q.get("nick");
			if (nick == null) nick = "";
			String hash = (String) q.get("hash");
			if (hash == null || !hash.trim().equals(calcHashCode(value, nick))) {
				Plain.send(ex, 403, Plain.line("hs.error", "bad hash"));
				return;
			}
			int rank = add(group, nick, value);
			Plain.send(ex, 200, list(group) + Plain.line("hs.rank", "" + rank));
		} catch (IOException e) {
			ex.close();
		}
	}

	/** Inserts after every entry with the same or a higher score; returns the 1-based rank. */
	private synchronized int add(String group, String nick, int score) {
		Vector v = (Vector) groups.get(group);
		if (v == null) {
			v = new Vector();
			groups.put(group, v);
		}
		int i = 0;
		while (i < v.size() && ((Entry) v.elementAt(i)).score >= score) i++;
		v.insertElementAt(new Entry(nick, score), i);
		return i + 1;
	}

	private synchronized String list(String group) {
		Vector v = (Vector) groups.get(group);
		int n = v == null ? 0 : Math.min(v.size(), SHOWN);
		StringBuffer sb = new StringBuffer();
		sb.append(Plain.line("hs.group", group));
		sb.append(Plain.line("hs.count", "" + n));
		for (int i = 0; i < n; i++) {
			Entry e = (Entry) v.elementAt(i);
			sb.append(Plain.line("hs." + (i + 1) + ".name", e.nick));
			sb.append(Plain.line("hs." + (i + 1) + ".score", "" + e.score));
		}
		return sb.toString();
	}

	/** As the game computes it (diamond.GridView): SDBM of salt + score + nick, as a decimal string. */
	String calcHashCode(int score, String nick) {
		return "" + SDBMHash(salt + score + nick);
	}

	static long SDBMHash(String key) {
		int hash = 0;
		for (int i = 0; i < key.length(); i++)
			hash = (int) key.charAt(i) + (hash << 6) + (hash << 16) - hash;
		return hash & 0x7FFFFFFF;
	}

	static class Entry {
		String nick;
		int score;

		Entry(String nick, int score) {
			this.nick = nick;
			this.score = score;
		}
	}

	/** --port 8082 --salt ppo992aak */
	public static void main(String[] args) throws IOException {
		int port = DEFAULT_PORT;
		String salt = DEFAULT_SALT;
		if (args.length % 2 != 0) throw new IllegalArgumentException("option without value: " + args[args.length - 1]);
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) port = Plain.parsePort(args[i + 1]);
			else if (args[i].equals("--salt")) salt = args[i + 1];
			else throw new IllegalArgumentException("unknown option " + args[i]);
		}
		HighscoreServer s = new HighscoreServer(port, salt);
		s.start();
		System.out.println("highscore server stand-in on http://127.0.0.1:" + s.getPort() + BASE + "/");
	}
}
