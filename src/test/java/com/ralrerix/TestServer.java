/*
 * One server is created on the first start and kept for the whole run; later calls only reset the
 * reply and return the same path, so tests set status and body before a request and read lastPath
 * after it.
 */
package com.ralrerix;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The game's server for tests: a loopback server that answers any path with the reply set here
 * and keeps the last path asked for.
 */
public final class TestServer {
	public static int status;
	public static String body;
	public static String lastPath;
	private static HttpServer server;

	/** Resets the reply to an empty 200 and returns the server path for init. */
	public static String start() throws IOException {
		status = 200;
		body = "";
		lastPath = null;
		if (server == null) {
			// Port 0 lets the system pick a free port, which is read back when building the path.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", e -> {
				lastPath = e.getRequestURI().toString();
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				// For HttpServer, -1 means no body is sent, whereas 0 would mean a chunked body of
				// unknown length.
				e.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
				e.getResponseBody().write(bytes);
				e.close();
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
