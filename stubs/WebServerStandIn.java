/*
 * Stand-in for the program's web server (PHP pages with a database behind them), which is not part of
 * this repository. It serves the same pages on the JDK's own HTTP server and keeps all state in memory.
 * Start it with `java stubs/WebServerStandIn.java 8080`, then start the program with
 * -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8080: the program's requests arrive here with their
 * absolute URLs and are served by path, whatever the host.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebServerStandIn {

	/** What a server stored under its string key. */
	static class Space {
		String serverName;
		Set<String> clients = new LinkedHashSet<>();
		/** published files by absolute path: fileName, lastModified, contents */
		Map<String, String[]> files = new TreeMap<>();
		/** notes by name + serial number: path, name, serial, x, y, width, height, color, contents */
		Map<String, String[]> notes = new LinkedHashMap<>();
	}

	static final Map<String, Space> spaces = new HashMap<>();
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", WebServerStandIn::handle);
		server.start();
		System.out.println("web server stand-in on port " + port);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String answer;
		synchronized (spaces) {
			answer = answer(exchange.getRequestURI().getPath(), form);
		}
		byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String answer(String path, Map<String, String> form) {
		String name = form.getOrDefault("name", "");
		if (path.equals("/SetUserNameForServer.php")) {
			if (name.isEmpty()) {
				return "error";
			}
			for (Space space : spaces.values()) {
				if (space.serverName.equals(name)) {
					return "error:1";
				}
			}
			byte[] bytes = new byte[16];
			random.nextBytes(bytes);
			StringBuilder key = new StringBuilder();
			for (byte b : bytes) {
				key.append(String.format("%02x", b));
			}
			if (spaces.containsKey(key.toString())) {
				return "error:2";
			}
			Space space = new Space();
			space.serverName = name;
			spaces.put(key.toString(), space);
			return key.toString();
		}
		if (path.equals("/CheckCrypt.php")) {
			return spaces.containsKey(form.get("crypt")) ? "ok" : "error";
		}
		Space space = spaces.get(form.get("key"));
		if (space == null) {
			return "error";
		}
		StringBuilder lines = new StringBuilder();
		switch (path) {
		case "/SetUserNameForCliant.php":
			if (name.isEmpty()) {
				return "error";
			}
			if (name.equals(space.serverName) || !space.clients.add(name)) {
				return "error:1";
			}
			return "ok";
		case "/UpdateCliantList.php":
			return lines(space.clients);
		case "/app/GetSourceCodeList.php":
			return lines(space.files.keySet());
		case "/app/DownLoadSourceCode.php": {
			String[] file = space.files.get(form.get("path"));
			if (file == null) {
				return "error";
			}
			return file[0] + "<>" + file[1] + "<>" + form.get("path") + "\n" + file[2];
		}
		case "/app/GetSourceCodeDataList.php":
			for (Map.Entry<String, String[]> file : space.files.entrySet()) {
				lines.append(file.getValue()[0] + "<>" + file.getValue()[1] + "<>" + file.getKey() + "\n");
			}
			return lines.toString();
		case "/app/UploadSourceCode.php":
			space.files.put(form.get("path"),
					new String[] { form.get("name"), form.get("last_modified"), form.get("contents") });
			return "ok";
		case "/app/DeleteSourceCode.php":
			return space.files.remove(form.get("path")) != null ? "ok" : "error";
		case "/app/GetSideLanceDataList.php":
			for (String[] note : space.notes.values()) {
				lines.append(String.join("<>", Arrays.copyOf(note, 8)) + "\n" + note[8]);
				lines.append(note[8].endsWith("\n") ? "<>\n" : "\n<>\n");
			}
			return lines.toString();
		case "/UploadSideLance.php":
			space.notes.put(name + form.get("serial_number"),
					new String[] { form.get("path"), name, form.get("serial_number"), form.get("x"), form.get("y"),
							form.get("width"), form.get("height"), form.get("color"), form.get("contents") });
			return "ok";
		case "/api/DeleteSideLance.php":
			return space.notes.remove(name + form.get("serial_number")) != null ? "ok" : "error";
		case "/DeleteServerAllData.php":
			spaces.remove(form.get("key"));
			return "ok";
		case "/DeleteCliantAllData.php":
			space.clients.remove(name);
			space.notes.values().removeIf(note -> note[1].equals(name));
			return "ok";
		default:
			return null;
		}
	}

	static String lines(Iterable<String> items) {
		StringBuilder lines = new StringBuilder();
		for (String item : items) {
			lines.append(item + "\n");
		}
		return lines.toString();
	}
}
