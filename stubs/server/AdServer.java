// Stand-in for the game's ad server; not the real server.
// Serves ad entries from a folder of *.ad files and answers the AppLeads client check.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Hashtable;

public class AdServer extends Plain {
	public static final int DEFAULT_PORT = 8081;
	public static final String BASE = "/ads";

	private File adsDir;
	private String[] approved;
	private int mode;
	private Hashtable counters = new Hashtable();

	public AdServer(int port, String adsDir, String[] approved, int mode) {
		this.port = port;
		this.adsDir = new File(adsDir);
		this.approved = approved;
		this.mode = mode;
	}

	/** Same, with the approved client names as a comma list, e.g. "AppLeads,Bravo-Ads". */
	public AdServer(int port, String adsDir, String approvedList, int mode) {
		this(port, adsDir, splitList(approvedList), mode);
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = Plain.path(ex);
			Hashtable q = Plain.parseQuery(ex.getRequestURI().getRawQuery());
			boolean get = "GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod());
			if (get && path.equals(BASE + "/request-ad")) {
				requestAd(ex, q);
			} else if (get && path.equals(BASE + "/request-client")) {
				requestClient(ex, q);
			} else {
				Plain.send(ex, 404, Plain.line("ad.error", "not found"));
			}
		} catch (IOException e) {
			ex.close();
		}
	}

	private void requestAd(HttpExchange ex, Hashtable q) throws IOException {
		String app = (String) q.get("app");
		if (app == null || app.length() == 0) {
			Plain.send(ex, 400, Plain.line("ad.error", "no app"));
			return;
		}
		String type = (String) q.get("type");
		if (type == null || type.length() == 0) type = "banner";
		if (!type.equals("banner") && !type.equals("full")) {
			Plain.send(ex, 400, Plain.line("ad.error", "bad type"));
			return;
		}
		File[] files = listAds();
		if (files.length == 0) {
			Plain.send(ex, 404, Plain.line("ad.error", "no ads"));
			return;
		}
		File f = files[nextIndex(type, files.length)];
		Hashtable entry = readEntry(f);
		String id = f.getName().substring(0, f.getName().length() - 3);
		StringBuffer sb = new StringBuffer();
		sb.append(Plain.line("ad.app", app));
		sb.append(Plain.line("ad.type", type));
		sb.append(Plain.line("ad.id", id));
		sb.append(Plain.line("ad.title", (String) entry.get("title")));
		sb.append(Plain.line("ad.text", (String) entry.get("text")));
		sb.append(Plain.line("ad.url", (String) entry.get("url")));
		sb.append(Plain.line("ad.color", (String) entry.get("color")));
		sb.append(Plain.line("ad.w", (String) q.get("w")));
		sb.append(Plain.line("ad.h", (String) q.get("h")));
		Plain.send(ex, 200, sb.toString());
	}

	private void requestClient(HttpExchange ex, Hashtable q) throws IOException {
		String client = (String) q.get("client");
		StringBuffer ok = new StringBuffer();
		if (client != null) {
			String[] items = client.split(";");
			for (int i = 0; i < items.length; i++) {
				String item = items[i].trim();
				if (item.length() == 0) continue;
				int slash = item.indexOf('/');
				String name = slash < 0 ? item : item.substring(0, slash);
				if (isApproved(name)) {
					if (ok.length() > 0) ok.append(';');
					ok.append(item);
				}
			}
		}
		Plain.send(ex, 200, Plain.line("bravo.clients-approved", ok.toString())
				+ Plain.line("bravo.appleads.mode", "" + mode));
	}

	private boolean isApproved(String name) {
		for (int i = 0; i < approved.length; i++) {
			if (approved[i].equals(name)) return true;
		}
		return false;
	}

	private synchronized int nextIndex(String type, int n) {
		int[] c = (int[]) counters.get(type);
		if (c == null) {
			c = new int[1];
			counters.put(type, c);
		}
		return c[0]++ % n;
	}

	/** The *.ad files of the folder, sorted by name; read on every request. */
	private File[] listAds() {
		File[] all = adsDir.listFiles();
		if (all == null) return new File[0];
		int n = 0;
		for (int i = 0; i < all.length; i++) {
			if (all[i].isFile() && all[i].getName().endsWith(".ad")) all[n++] = all[i];
		}
		File[] ads = new File[n];
		System.arraycopy(all, 0, ads, 0, n);
		Arrays.sort(ads);
		return ads;
	}

	/** One entry: "name:value" lines, split at the first ':'. */
	private static Hashtable readEntry(File f) throws IOException {
		Hashtable entry = new Hashtable();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		try {
			String s;
			while ((s = in.readLine()) != null) {
				int colon = s.indexOf(':');
				if (colon > 0) entry.put(s.substring(0, colon).trim(), s.substring(colon + 1).trim());
			}
		} finally {
			in.close();
		}
		return entry;
	}

	static String[] splitList(String list) {
		String[] parts = list.split(",");
		int n = 0;
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
			if (parts[i].length() > 0) parts[n++] = parts[i];
		}
		String[] names = new String[n];
		System.arraycopy(parts, 0, names, 0, n);
		return names;
	}

	/** --port 8081 --ads stubs/server/ads --approve AppLeads,Bravo-Ads --mode 0 */
	public static void main(String[] args) throws IOException {
		int port = DEFAULT_PORT;
		String ads = "stubs/server/ads";
		String approve = "AppLeads";
		int mode = 0;
		if (args.length % 2 != 0) throw new IllegalArgumentException("option without value: " + args[args.length - 1]);
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) port = Plain.parsePort(args[i + 1]);
			else if (args[i].equals("--ads")) ads = args[i + 1];
			else if (args[i].equals("--approve")) approve = args[i + 1];
			else if (args[i].equals("--mode")) mode = Integer.parseInt(args[i + 1].trim());
			else throw new IllegalArgumentException("unknown option " + args[i]);
		}
		AdServer s = new AdServer(port, ads, approve, mode);
		s.start();
		System.out.println("ad server stand-in on http://127.0.0.1:" + s.getPort() + BASE + "/ (ads from "
				+ new File(ads).getAbsolutePath() + ")");
	}
}
