// Stand-in for the NEST collector server, which can't be had here; it is not the real collector.
// Start it with `java stubs/Collector.java [port]` (8080 when none is given) and point the app at it
// with the system property nest.apm.url. For each POST that carries an auth key it prints every row
// received, led by that key and the client id, and answers 200; a POST without a key gets 401.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Collector {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", Collector::collect);
		server.start();
		System.out.println("Collector stand-in listening on http://localhost:" + port + "/");
	}

	private static void collect(HttpExchange exchange) throws IOException {
		String authKey = exchange.getRequestHeaders().getFirst("X-Auth-Key");
		String clientId = exchange.getRequestHeaders().getFirst("X-Client-Id");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		if(!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
		} else if(authKey == null || authKey.isEmpty()) {
			status = 401;
		} else {
			synchronized(Collector.class) {
				StringBuilder row = new StringBuilder();
				for(String line : body.split("\n")) {
					row.append(line);
					// A quoted value may hold a line break: the row goes on while its quotes are open.
					if(row.chars().filter(c -> c == '"').count() % 2 == 1) {
						row.append('\n');
						continue;
					}
					if(row.length() > 0) System.out.println(authKey + "," + clientId + "," + row);
					row.setLength(0);
				}
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
