/*
 * Stand-in for the archive's file server (test code, not part of the product).
 * An HTTP server on 127.0.0.1 that serves the files of one folder read-only: GET /fileServer/<path> answers the file
 * <folder>/<path> (404 when it is missing, is a folder or lies outside the folder). No authentication.
 * Start by hand: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=fileserver.FileServer
 *   -Dexec.args="PORT FOLDER"   (base URL http://127.0.0.1:PORT/fileServer)
 */
package fileserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FileServer {
	public static final String CONTEXT = "/fileServer";

	private final HttpServer server;
	private final Path root;

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: FileServer PORT FOLDER");
			System.exit(1);
		}
		FileServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("File server stand-in serving " + server.root + " at " + server.getBaseUrl());
		Thread.currentThread().join();
	}

	public static FileServer start(int port, File folder) throws IOException {
		return new FileServer(port, folder);
	}

	private FileServer(int port, File folder) throws IOException {
		root = folder.getCanonicalFile().toPath();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(CONTEXT + '/', this::handle);
		server.start();
	}

	/** Base URL without trailing slash, e.g. http://127.0.0.1:8080/fileServer */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath().substring(CONTEXT.length() + 1);
			Path file = root.resolve(path).normalize();
			if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, Files.size(file));
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file, out);
			}
		}
	}
}
