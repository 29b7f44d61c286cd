package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's photo server, which cannot be had. It does that server's work over one
 * folder, on loopback: GET /DIR/NAME serves a stored file (404 when absent); POST /upload stores
 * the body as dir/name; POST /uploader stores a trip as data/ROOT.spd; /state answers the retain
 * days it was given; /login checks users.txt ("user password userId subId" a line) and answers
 * "userId subId session"; /modpwd changes a password there; *.asp statistics pages append each posted
 * count to statistics/PAGE.
 *
 * Run: java stubs/StubServer.java PORT DIR [RETAIN_DAYS]
 */
public class StubServer {
	private final HttpServer server;
	private final File root;
	private final int retainDays;
	private final Map<String, String> sessions = new ConcurrentHashMap<>();

	public StubServer(int port, File root, int retainDays) throws IOException {
		this.root = root;
		this.retainDays = retainDays;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = new StubServer(Integer.parseInt(args[0]), new File(args[1]),
				args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.out.println("StubServer at " + s.url() + " over " + args[1]);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private void store(String dir, String name, byte[] body) throws IOException {
		File file = new File(new File(root, dir), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
	}

	private synchronized byte[] handle(String path, Map<String, String> q, byte[] body) throws IOException {
		File users = new File(root, "users.txt");
		switch (path) {
		case "/upload":
			store(q.get("dir"), q.get("name"), body);
			return "ok".getBytes();
		case "/uploader":
			String name = q.get("name");
			store(q.get("dir"), name.substring(0, name.lastIndexOf('.')) + ".spd", body);
			return "ok".getBytes();
		case "/state":
			return String.valueOf(retainDays).getBytes();
		case "/login":
		case "/modpwd":
			String user = path.equals("/login") ? q.get("user") : sessions.get(q.getOrDefault("session", ""));
			String password = path.equals("/login") ? q.get("password") : q.get("old");
			List<String> lines = users.exists() ? Files.readAllLines(users.toPath()) : List.of();
			for (int i = 0; i < lines.size(); i++) {
				String[] f = lines.get(i).split(" ");
				if (f.length == 4 && f[0].equals(user) && f[1].equals(password)) {
					if (path.equals("/modpwd")) {
						lines.set(i, user + " " + q.get("new") + " " + f[2] + " " + f[3]);
						Files.write(users.toPath(), lines);
						return "ok".getBytes();
					}
					String session = UUID.randomUUID().toString();
					sessions.put(session, user);
					return (f[2] + " " + f[3] + " " + session).getBytes();
				}
			}
			return null;
		default:
			if (path.endsWith(".asp")) {
				File count = new File(root, "statistics" + path);
				count.getParentFile().mkdirs();
				Files.writeString(count.toPath(), Integer.parseInt(q.get("count")) + "\n", StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
				return "ok".getBytes();
			}
			File file = new File(root, path);
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] answer = handle(path, query(ex.getRequestURI().getRawQuery()), ex.getRequestBody().readAllBytes());
		int code = answer != null ? 200 : path.equals("/login") || path.equals("/modpwd") ? 403 : 404;
		if (answer == null) {
			answer = new byte[0];
		}
		ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
		ex.close();
	}
}
