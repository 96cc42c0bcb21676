/*
 * Stand-in for the AppONLY server, which can't be had here: it answers the update check, the
 * recommended-game list, and serves the icon and download files of the apps listed in a data file
 * (apps.txt beside this file: package, title, description, versionCode, icon file, download file,
 * separated by tabs). Files are taken from the data file's folder.
 * Run from the project's root: java stubs/apponly/AppOnlyServer.java [port] [data file]
 */
package apponly;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppOnlyServer {
	public static HttpServer start(int port, File apps) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> answer(exchange, apps));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File apps) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(apps.toPath()))
			if (!line.isEmpty() && !line.startsWith("#"))
				rows.add(line.split("\t"));
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		String path = exchange.getRequestURI().getPath();
		String pkg = query.getOrDefault("package", "");
		byte[] body = null;
		if (path.equals("/update")) {
			String json = "{\"result\":0}";
			for (String[] app : rows)
				if (app[0].equals(pkg) && Integer.parseInt(app[3]) > Integer.parseInt(query.getOrDefault("version_code", "0")))
					json = "{\"result\":1,\"desc\":" + quote(app[2]) + ",\"download_url\":" + quote(base + app[5]) + "}";
			body = json.getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/games")) {
			StringBuilder games = new StringBuilder();
			for (String[] app : rows)
				if (!app[0].equals(pkg))
					games.append(games.length() == 0 ? "" : ",").append("{\"icon_url\":").append(quote(base + app[4]))
							.append(",\"title\":").append(quote(app[1])).append(",\"desc\":").append(quote(app[2]))
							.append(",\"download_url\":").append(quote(base + app[5])).append("}");
			body = ("{\"result\":1,\"games\":[" + games + "]}").getBytes(StandardCharsets.UTF_8);
		} else {
			for (String[] app : rows)
				if (path.equals("/" + app[4]) || path.equals("/" + app[5]))
					body = Files.readAllBytes(new File(apps.getParentFile(), path.substring(1)).toPath());
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null)
				out.write(body);
		}
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File apps = new File(args.length > 1 ? args[1] : "stubs/apponly/apps.txt");
		start(port, apps);
		System.out.println("AppONLY stand-in on http://localhost:" + port + "/ serving " + apps);
	}
}
