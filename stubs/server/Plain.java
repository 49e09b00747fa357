// Shared by the stand-in ad and highscore servers (not the real servers): the HTTP server on
// 127.0.0.1, query parsing and plain "name:value" answers.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;

abstract class Plain implements HttpHandler {
	protected int port;
	private HttpServer server;

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	public int getPort() {
		return server != null ? server.getAddress().getPort() : port;
	}

	/** Splits a raw query into decoded name -> value; the first of a repeated name wins. */
	static Hashtable parseQuery(String raw) {
		Hashtable q = new Hashtable();
		if (raw == null) return q;
		int start = 0;
		while (start <= raw.length()) {
			int end = raw.indexOf('&', start);
			if (end < 0) end = raw.length();
			String pair = raw.substring(start, end);
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq));
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				if (!q.containsKey(name)) q.put(name, value);
			}
			start = end + 1;
		}
		return q;
	}

	/** %XX bytes as UTF-8, '+' as space; a broken escape is kept as it is. */
	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** A value must stay on its line. */
	static String line(String name, String value) {
		if (value == null) value = "";
		return name + ":" + value.replace('\r', ' ').replace('\n', ' ') + "\n";
	}

	/** The request path without the trailing '/'. */
	static String path(HttpExchange ex) {
		String p = ex.getRequestURI().getPath();
		while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
		return p;
	}

	static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, b.length);
			OutputStream out = ex.getResponseBody();
			out.write(b);
			out.close();
		}
		ex.close();
	}

	static int parsePort(String s) {
		return Integer.parseInt(s.trim());
	}
}
