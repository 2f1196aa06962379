/*
 * Stand-in for the vendor's ad and engagement web services: a plain stand-in, not the real ones.
 *
 * One small server on the JDK's com.sun.net.httpserver, listening on 127.0.0.1 port 80 (HTTP) and
 * port 443 (HTTPS, with the keystore <stubs.dir>/stub-server.p12: its one key, alias "api", password
 * "changeit", certificate for api.norvinex.com).
 * The JVM reaches it through -Djdk.net.hosts.file=<stubs.dir>/hosts, which maps every host name the
 * SDK uses to 127.0.0.1, so replies depend on the request path only, whatever the host.
 *
 * Reply for a request path, first that applies:
 *  1. a reply set by answer(path, ...);
 *  2. the file <dataDir><path>, served as is (content type from its extension);
 *  3. the file <dataDir><path>.redirect: 302 to the URL it holds;
 *  4. the protocol's fixed acknowledgements: "ACK" for .../v2/process/index.php (device data, push
 *     registration) and .../processevents.php (events); {"error":0,"dttl":0} for .../ops.php;
 *     "OK" for .../callback.php; a fresh OAuth token for POST /token;
 *  5. 404.
 * Every request is kept, in order, for a run or a test to read.
 */
package com.norvinex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorStubServer {

	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	/** One request as the server got it. */
	public static class Request {
		public final String host;
		public final String method;
		public final String path;
		/** Raw (still URL-encoded) query, null if none. */
		public final String query;
		public final String body;

		Request(String host, String method, String path, String query, String body) {
			this.host = host;
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + host + path + (query != null ? "?" + query : "")
					+ (body.isEmpty() ? "" : " body=" + body);
		}
	}

	private static class Reply {
		final int status;
		final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	private static VendorStubServer running;

	private final HttpServer http;
	private final HttpsServer https;
	private final ExecutorService executor;
	private volatile File dataDir;
	private final List<Request> requests = new ArrayList<>();
	private final Map<String, Reply> answers = new ConcurrentHashMap<>();

	private VendorStubServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "VendorStubServer");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::handle);
			server.setExecutor(executor);
		}
	}

	/**
	 * Starts the server serving dataDir, or, if this process already runs it, makes it serve
	 * dataDir from now on and returns it.
	 */
	public static synchronized VendorStubServer start(File dataDir) throws IOException {
		if (running != null) {
			running.setDataDir(dataDir);
			return running;
		}
		VendorStubServer server = new VendorStubServer(dataDir);
		server.http.start();
		server.https.start();
		running = server;
		return server;
	}

	/** Serves the files of another data folder from now on. */
	public void setDataDir(File dataDir) {
		this.dataDir = dataDir;
	}

	/** Stops listening; the next start() makes a new server. */
	public void stop() {
		synchronized (VendorStubServer.class) {
			http.stop(0);
			https.stop(0);
			executor.shutdownNow();
			if (running == this) {
				running = null;
			}
		}
	}

	/** The requests received so far, oldest first. */
	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public void clearRequests() {
		synchronized (requests) {
			requests.clear();
		}
	}

	/** Answers path with 200 and body, before any data file or acknowledgement. */
	public void answer(String path, String body) {
		answer(path, 200, body);
	}

	/** Answers path with status and body, before any data file or acknowledgement. */
	public void answer(String path, int status, String body) {
		answers.put(path, new Reply(status, body));
	}

	/** Drops the replies set by answer(). */
	public void clearAnswers() {
		answers.clear();
	}

	/**
	 * Returns the first request received (already or within timeoutMs) whose path contains pathPart,
	 * or null.
	 */
	public Request awaitRequest(String pathPart, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		synchronized (requests) {
			while (true) {
				for (Request request : requests) {
					if (request.path.contains(pathPart)) {
						return request;
					}
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				requests.wait(left);
			}
		}
	}

	private static SSLContext sslContext() throws IOException {
		File keystoreFile = new File(System.getProperty("stubs.dir", "stubs"), "stub-server.p12");
		try (InputStream in = new FileInputStream(keystoreFile)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, KEYSTORE_PASSWORD);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, KEYSTORE_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("cannot load " + keystoreFile, e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Request request = new Request(exchange.getRequestHeaders().getFirst("Host"), method, path,
					exchange.getRequestURI().getRawQuery(), body);
			synchronized (requests) {
				requests.add(request);
				requests.notifyAll();
			}
			reply(exchange, method, path);
		} finally {
			exchange.close();
		}
	}

	private void reply(HttpExchange exchange, String method, String path) throws IOException {
		Reply answer = answers.get(path);
		if (answer != null) {
			byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
			send(exchange, answer.status, contentType(path, bytes), bytes);
			return;
		}
		File dir = dataDir;
		if (dir != null) {
			Path root = dir.toPath().toAbsolutePath().normalize();
			Path file = root.resolve(path.substring(1)).normalize();
			if (file.startsWith(root) && Files.isRegularFile(file)) {
				byte[] bytes = Files.readAllBytes(file);
				send(exchange, 200, contentType(path, bytes), bytes);
				return;
			}
			Path redirect = root.resolve(path.substring(1) + ".redirect").normalize();
			if (redirect.startsWith(root) && Files.isRegularFile(redirect)) {
				exchange.getResponseHeaders().set("Location",
						new String(Files.readAllBytes(redirect), StandardCharsets.UTF_8).trim());
				exchange.sendResponseHeaders(302, -1);
				return;
			}
		}
		String ack = null;
		if (path.endsWith("/v2/process/index.php") || path.endsWith("/processevents.php")) {
			ack = "ACK";
		} else if (path.endsWith("/ops.php")) {
			ack = "{\"error\":0,\"dttl\":0}";
		} else if (path.endsWith("/callback.php")) {
			ack = "OK";
		} else if (path.equals("/token") && method.equals("POST")) {
			ack = "{\"access_token\":\"" + UUID.randomUUID().toString().replace("-", "")
					+ "\",\"expires_in\":3600}";
		}
		if (ack != null) {
			byte[] bytes = ack.getBytes(StandardCharsets.UTF_8);
			send(exchange, 200, contentType(path, bytes), bytes);
		} else {
			byte[] bytes = "not found".getBytes(StandardCharsets.UTF_8);
			send(exchange, 404, "text/plain; charset=utf-8", bytes);
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	/** Content type from the extension; for script paths (.php, none) from the first character. */
	private static String contentType(String path, byte[] bytes) {
		String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
		switch (ext) {
		case "png":
			return "image/png";
		case "jpg":
		case "jpeg":
			return "image/jpeg";
		case "gif":
			return "image/gif";
		case "webp":
			return "image/webp";
		case "svg":
			return "image/svg+xml";
		case "html":
		case "htm":
			return "text/html; charset=utf-8";
		case "js":
			return "application/javascript; charset=utf-8";
		case "css":
			return "text/css; charset=utf-8";
		case "json":
			return "application/json; charset=utf-8";
		case "txt":
			return "text/plain; charset=utf-8";
		default:
			String text = new String(bytes, StandardCharsets.UTF_8).trim();
			if (text.startsWith("{") || text.startsWith("[")) {
				return "application/json; charset=utf-8";
			}
			if (text.startsWith("<")) {
				return "text/html; charset=utf-8";
			}
			return "text/plain; charset=utf-8";
		}
	}
}
