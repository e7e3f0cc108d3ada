/*
 * Stand-in for the upload API, which can't be had here: a small working server on the JDK's
 * com.sun.net.httpserver, on 127.0.0.1, keeping each file as <folder>/<session id>/<identifier>.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UploadServer {
	private static final Pattern FILES = Pattern.compile("/sessions/([^/]+)/files");
	private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:\\*|(\\d+)-\\d+)/\\d+");

	private final File folder;
	private final HttpServer server;
	private final HashMap<String, JSONArray> sessions = new HashMap<String, JSONArray>();

	public UploadServer(final File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sessions", new HttpHandler() {
			@Override
			public void handle(final HttpExchange exchange) throws IOException {
				try {
					final byte[] body = exchange.getRequestBody().readAllBytes();
					if (exchange.getRequestMethod().equals("POST")) {
						postSession(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
					} else {
						putFile(exchange, body);
					}
				} catch (final Exception e) {
					reply(exchange, 400, e.toString());
				}
			}
		});
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public File getFile(final String sessionId, final String identifier) {
		return new File(new File(folder, sessionId), identifier);
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void postSession(final HttpExchange exchange, final JSONObject session) throws Exception {
		final String id = session.getString("id");
		sessions.put(id, session.getJSONArray("files"));
		getFile(id, "").mkdirs();
		reply(exchange, 200, new JSONObject().put("id", id).put("files", sessions.get(id)).toString());
	}

	private synchronized void putFile(final HttpExchange exchange, final byte[] body) throws Exception {
		final Matcher path = FILES.matcher(exchange.getRequestURI().getPath());
		final String query = exchange.getRequestURI().getQuery();
		final String identifier = query == null ? "" : query.replaceFirst("^identifier=", "");
		if (!path.matches() || !sessions.containsKey(path.group(1)) || !sessions.get(path.group(1)).toString().contains("\"" + identifier + "\"")) {
			reply(exchange, 404, "unknown session or file");
			return;
		}
		final String range = exchange.getRequestHeaders().getFirst("Content-Range");
		final Matcher rangeMatch = CONTENT_RANGE.matcher(range == null ? "" : range);
		if (range != null && !rangeMatch.matches()) {
			reply(exchange, 400, "bad Content-Range " + range);
			return;
		}
		final RandomAccessFile file = new RandomAccessFile(getFile(path.group(1), identifier), "rw");
		try {
			// A body-less PUT with a Content-Range asks how much is held; one without is an empty file.
			if (body.length == 0 && range != null) {
				final long held = file.length();
				exchange.getResponseHeaders().set("Range", "bytes=0-" + Math.max(held - 1, 0));
				reply(exchange, 308, "");
				return;
			}
			if (range != null && rangeMatch.group(1) != null) {
				file.seek(Long.parseLong(rangeMatch.group(1)));
			} else {
				file.setLength(0);
			}
			file.write(body);
			reply(exchange, 200, new JSONObject().put("identifier", identifier).put("size", file.length()).toString());
		} finally {
			file.close();
		}
	}

	private static void reply(final HttpExchange exchange, final int status, final String text) throws IOException {
		final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
