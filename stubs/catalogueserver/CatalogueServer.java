/*
 * Stand-in for the metadata catalogue server (test code, not part of the product).
 * An HTTP server on 127.0.0.1 that serves the XML API the harvester calls, under any base path:
 * {base}/xml.info (groups), {base}/xml.metadata.insert, {base}/xml.metadata.update and
 * {base}/xml.metadata.delete, and CSW GetRecords at {base}/csw (CswGetRecords). Every request must carry Basic authentication with the user and password
 * it was started with (else 401). Request bodies may be chunked. Inserted ISO records are kept in memory
 * under a new numeric id; tests read them with getRecords().
 * Start by hand: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=catalogueserver.CatalogueServer
 *   -Dexec.args="PORT [USER PASSWORD]"   (defaults admin admin; base URL http://127.0.0.1:PORT/catalogue)
 */
package catalogueserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class CatalogueServer {
	public static final String GROUP_NAME = "archive";
	public static final int GROUP_ID = 2;

	private final HttpServer server;
	private final String authorization;
	private final Map<String, String> records = new LinkedHashMap<>();
	private int nextId = 100;

	public static void main(String[] args) throws Exception {
		if (args.length != 1 && args.length != 3) {
			System.err.println("Usage: CatalogueServer PORT [USER PASSWORD]");
			System.exit(1);
		}
		String user = args.length == 3 ? args[1] : "admin";
		String password = args.length == 3 ? args[2] : "admin";
		CatalogueServer server = start(Integer.parseInt(args[0]), user, password);
		System.out.println("Catalogue stand-in listening at " + server.getBaseUrl() + " (user " + user + ")");
		Thread.currentThread().join();
	}

	public static CatalogueServer start(int port, String user, String password) throws IOException {
		return new CatalogueServer(port, user, password);
	}

	private CatalogueServer(int port, String user, String password) throws IOException {
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/catalogue";
	}

	public void stop() {
		server.stop(0);
	}

	/** Copy of the stored ISO records by id, in insertion order. */
	public synchronized Map<String, String> getRecords() {
		return new LinkedHashMap<>(records);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				reply(exchange, 401, "<error>authentication required</error>");
				return;
			}
			String path = exchange.getRequestURI().getPath();
			String endpoint = path.substring(path.lastIndexOf('/') + 1);
			try {
				String answer = answer(endpoint, body);
				if (answer == null)
					reply(exchange, 404, "<error>unknown service " + endpoint + "</error>");
				else
					reply(exchange, 200, answer);
			} catch (Exception e) {
				reply(exchange, 500, "<error>" + e + "</error>");
			}
		}
	}

	/** Returns the XML answer of one API call, null for an unknown endpoint; throws on a bad request. */
	protected String answer(String endpoint, byte[] body) throws Exception {
		switch (endpoint) {
			case "xml.info":
				return "<info><groups><group id=\"1\"><name>all</name></group>"
						+ "<group id=\"" + GROUP_ID + "\"><name>" + GROUP_NAME + "</name></group></groups></info>";
			case "xml.metadata.insert": {
				Document request = parse(body);
				String data = text(request, "data");
				if (text(request, "group") == null || data == null)
					throw new IllegalArgumentException("group and data required");
				synchronized (this) {
					String id = Integer.toString(nextId++);
					records.put(id, data);
					return "<response><id>" + id + "</id></response>";
				}
			}
			case "xml.metadata.update": {
				Document request = parse(body);
				String id = text(request, "id");
				String data = text(request, "data");
				synchronized (this) {
					if (data == null || !records.containsKey(id))
						throw new IllegalArgumentException("no record " + id);
					records.put(id, data);
				}
				return "<response><id>" + id + "</id></response>";
			}
			case "xml.metadata.delete": {
				String id = text(parse(body), "id");
				synchronized (this) {
					if (records.remove(id) == null)
						throw new IllegalArgumentException("no record " + id);
				}
				return "<response><id>" + id + "</id></response>";
			}
			case "csw":
				return CswGetRecords.answer(getRecords().values(), body);
			default:
				return null;
		}
	}

	private static Document parse(byte[] body) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
	}

	private static String text(Document document, String element) {
		NodeList nodes = document.getElementsByTagName(element);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static void reply(HttpExchange exchange, int code, String xml) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
