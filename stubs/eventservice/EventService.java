/*
 * Stand-in for the event part of the archive web service (test use only, not the real server).
 * An HTTP server on 127.0.0.1 that keeps the events it is sent, per area, below a folder:
 *   <folder>/events/<areaId>/<event file> and <folder>/events/<areaId>/<eventId>/<attachment>, <folder>/events/<areaId>.zip
 *   POST /event/zip                          a zip of <areaId>/<event file> and <areaId>/<eventId>/<attachment> entries:
 *                                            unpacked as a batch into <folder>/import and merged by EventsImporter
 *                                            (batch then in <folder>/backup, area folders zipped)
 *   GET  /event?areaId=A                     the zipped area folder (404 when the area has no events)
 *   GET  /attachment?areaId=A&eventFile=F    the event file
 *   GET  /attachment?areaId=A&attachment=P   an attachment (path relative to the area folder)
 * Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=eventservice.EventService -Dexec.args="<port> <folder>"
 */
package eventservice;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nl.ixvodex.archive.server.events.EventsImporter;

public final class EventService {

	private final HttpServer server;
	private final File eventsFolder;
	private final File importFolder;
	private final File backupFolder;
	/** Method and URI of each request, and the Authorization header of the last one (for tests). */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	public volatile String lastAuthorization = null;

	private EventService(int port, File folder) throws IOException {
		eventsFolder = new File(folder, "events");
		importFolder = new File(folder, "import");
		backupFolder = new File(folder, "backup");
		Files.createDirectories(eventsFolder.toPath());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static EventService start(int port, File folder) throws IOException {
		EventService service = new EventService(port, folder);
		service.server.start();
		return service;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Event service stand-in on http://127.0.0.1:" + args[0] + " serving " + args[1]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
			String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI());
			String areaId = query.get("areaId");
			if (request.equals("POST /event/zip")) {
				importZip(exchange);
				exchange.sendResponseHeaders(200, -1);
			} else if (request.equals("GET /event") && areaId != null) {
				send(exchange, inside(eventsFolder, areaId + ".zip"));
			} else if (request.equals("GET /attachment") && areaId != null && inside(eventsFolder, areaId) != null) {
				String file = query.containsKey("eventFile") ? query.get("eventFile") : query.get("attachment");
				send(exchange, file == null ? null : inside(new File(eventsFolder, areaId), file));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private void importZip(HttpExchange exchange) throws Exception {
		File batch = new File(importFolder, "upload" + System.nanoTime());
		try (ZipInputStream zip = new ZipInputStream(exchange.getRequestBody())) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				File file = inside(batch, entry.getName());
				if (file == null || entry.isDirectory()) continue;
				Files.createDirectories(file.getParentFile().toPath());
				Files.copy(zip, file.toPath());
			}
		}
		new EventsImporter().importEvents(eventsFolder, importFolder, backupFolder);
	}

	/** The file at the relative path, or null when the path leaves the folder. */
	private static File inside(File folder, String path) throws IOException {
		File file = new File(folder, path);
		return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) ? file : null;
	}

	private static Map<String, String> parseQuery(URI uri) {
		Map<String, String> query = new HashMap<>();
		if (uri.getQuery() == null) return query;
		for (String pair : uri.getQuery().split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) query.put(pair.substring(0, i), pair.substring(i + 1));
		}
		return query;
	}

	/** Sends the file, or 404 when it is null or missing. */
	private static void send(HttpExchange exchange, File file) throws IOException {
		if (file == null || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}
}
