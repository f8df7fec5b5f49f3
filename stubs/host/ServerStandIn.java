package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app's servers on this machine (localhost:18080, as the app's strings name):
 * the push server, which keeps the tokens posted to /gcm/register and /gcm/unregister (and
 * their /gcm/debug/ forms) and answers "0", or "1" for a token it doesn't hold; and the content
 * site, which serves the files of a folder.
 */
public class ServerStandIn {

	public static final int PORT = 18080;
	public static final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
	private static HttpServer server;
	private static File site;

	/** Starts the server (once), serving the files under root. */
	public static synchronized void start(File root) throws IOException {
		site = root;
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", ServerStandIn::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
		tokens.clear();
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 200;
		byte[] body;
		if (path.startsWith("/gcm/")) {
			String token = null;
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				if (pair.startsWith("token=")) token = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
			}
			boolean ok = token != null;
			if (ok && path.endsWith("/unregister")) {
				ok = tokens.remove(token);
			} else if (ok) {
				tokens.add(token);
			}
			body = (ok ? "0" : "1").getBytes(StandardCharsets.UTF_8);
		} else {
			File file = site == null ? null : new File(site, path);
			if (file != null && file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
			}
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
