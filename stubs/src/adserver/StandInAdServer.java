/*
 * STAND-IN AD SERVER. Not the ad network: a plain HTTP server that lets the SDK's own code run
 * here. For GET and POST alike it answers with the file under its folder whose path matches the
 * request's path (a file "<path>.gz" is sent as a gzip reply, an empty file as 204 No Content),
 * 404 for anything else, and writes one line per request: method, host, path and parameters.
 *
 *   java stubs/src/adserver/StandInAdServer.java FOLDER [PORT]
 *
 * The SDK calls fixed hosts on port 80; stubs/hosts maps them to 127.0.0.1 when the JVM runs with
 * -Djdk.net.hosts.file=stubs/hosts.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInAdServer {

	/** One request as it reached the server. */
	public static class Request {
		public final String method;
		public final String host;
		public final String path;
		public final Map<String, String> params;

		Request(String method, String host, String path, Map<String, String> params) {
			this.method = method;
			this.host = host;
			this.path = path;
			this.params = params;
		}

		@Override
		public String toString() {
			return method + " " + host + " " + path + " " + params;
		}
	}

	private final File folder;
	private final HttpServer server;
	private final List<Request> requests = new CopyOnWriteArrayList<>();

	public StandInAdServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public StandInAdServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public List<Request> getRequests() {
		return requests;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new LinkedHashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		Request request = new Request(exchange.getRequestMethod(),
				exchange.getRequestHeaders().getFirst("Host"), path, params);
		System.out.println("stand-in ad server: " + request);
		requests.add(request);

		File file = new File(folder, path);
		File gzip = new File(folder, path + ".gz");
		byte[] body = null;
		if (gzip.isFile()) {
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			body = Files.readAllBytes(gzip.toPath());
		} else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else if (body.length == 0) {
			exchange.sendResponseHeaders(204, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static void parse(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java stubs/src/adserver/StandInAdServer.java FOLDER [PORT]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		new StandInAdServer(new File(args[0]), port).start();
		System.out.println("stand-in ad server: serving " + args[0] + " on 127.0.0.1:" + port);
	}
}
