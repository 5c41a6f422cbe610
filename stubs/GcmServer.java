/*
 * Stand-in for the game's server: answers the two PHP paths the plug-in calls with JSON, keeping
 * the registration IDs in memory. Run: java stubs/GcmServer.java 8080
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GcmServer {
	private static final Map<String, Integer> devices = new HashMap<>();
	private static int rows;

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		// the default executor handles one request at a time
		server.createContext("/gcm_save_device.php", e -> {
			String regId = regId(e);
			if (!devices.containsKey(regId))
				devices.put(regId, rows++);
			reply(e, "{\"device_id\": " + devices.get(regId) + "}");
		});
		server.createContext("/gcm_delete_device.php",
				e -> reply(e, "{\"success\": " + (devices.remove(regId(e)) != null) + "}"));
		server.start();
		System.out.println("game's server on http://127.0.0.1:" + args[0] + "/");
	}

	private static String regId(HttpExchange e) {
		String query = e.getRequestURI().getRawQuery();
		return query != null && query.startsWith("reg_id=")
				? URLDecoder.decode(query.substring(7), StandardCharsets.UTF_8) : "";
	}

	private static void reply(HttpExchange e, String json) throws IOException {
		System.out.println(e.getRequestURI() + " -> " + json);
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		e.getResponseHeaders().set("Content-Type", "application/json");
		e.sendResponseHeaders(200, bytes.length);
		e.getResponseBody().write(bytes);
		e.close();
	}
}
