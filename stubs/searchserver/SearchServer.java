/*
 * Stand-in for the search server: a real single-node search server (the 7.17 engine and its HTTP transport from Maven
 * Central), run in-process, bound to 127.0.0.1 at the given HTTP port, keeping its data in the given folder (emptied at
 * start). By hand: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=searchserver.SearchServer
 * -Dexec.args="9200 target/search-server"
 * Tests call SearchServer.shared(): one node per test JVM on a free port, data under target/search-server/<port>.
 */
package searchserver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public final class SearchServer extends Node {

	private static String sharedUrl;

	private SearchServer(Environment environment) {
		super(environment, List.of(Netty4Plugin.class), true);
	}

	public static void main(String[] args) throws Exception {
		String url = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "target/search-server"));
		System.out.println("search server ready at " + url);
		Thread.currentThread().join(); // the node's threads are daemons
	}

	/** Starts a node (emptying its folder first) and waits until the cluster is yellow; returns its base URL. */
	public static String start(int port, Path home) throws Exception {
		deleteTree(home);
		Files.createDirectories(home);
		Settings settings = Settings.builder()
				.put("path.home", home.toAbsolutePath().toString())
				.put("cluster.name", "search-server-stand-in")
				.put("node.name", "stand-in")
				.put("discovery.type", "single-node")
				.put("network.host", "127.0.0.1")
				.put("http.port", port)
				.put("transport.port", 0)
				.put("cluster.routing.allocation.disk.threshold_enabled", false)
				.build();
		SearchServer node = new SearchServer(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "stand-in"));
		node.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				node.close();
			} catch (IOException e) {
				// exiting anyway
			}
		}));
		String url = "http://127.0.0.1:" + port;
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url + "/_cluster/health?wait_for_status=yellow&timeout=20s").openConnection();
				if (c.getResponseCode() == 200) return url;
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline) throw e;
			}
			Thread.sleep(200);
		}
	}

	/** One node per JVM, on a free port; for tests. */
	public static synchronized String shared() throws Exception {
		if (sharedUrl == null) {
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			sharedUrl = start(port, Paths.get("target", "search-server", String.valueOf(port)));
		}
		return sharedUrl;
	}

	private static void deleteTree(Path folder) throws IOException {
		if (!Files.exists(folder)) return;
		try (Stream<Path> paths = Files.walk(folder)) {
			for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
		}
	}
}
