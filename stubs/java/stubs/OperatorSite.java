/*
 * Serves two HTML pages on the loopback address, each rebuilt on every request from the rows added
 * so far. Data added after the server starts therefore appears on the next fetch. The adders and
 * page builders are synchronized because requests are handled on the server's thread, not the
 * test's.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the rail operator's web site, which can't be had here: its service interruptions page
 * and its trackwork page, the two pages the app reads. It serves them on 127.0.0.1 (stubs/hosts points
 * the site's names there) and renders them from the data handed to it, in the form the app's parsers
 * read.
 */
public class OperatorSite {
	private final HttpServer server;
	private final List<String> statusRows = new ArrayList<String>();
	private final Map<String, StringBuilder> trackworkGroups = new LinkedHashMap<String, StringBuilder>();

	public OperatorSite(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/service_updates/service_interruptions/", exchange -> reply(exchange, statusPage()));
		server.createContext("/service_updates/trackwork/", exchange -> reply(exchange, trackworkPage()));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** A line of the service interruptions page. */
	public synchronized void status(String line, String status) {
		statusRows.add("<tr><td>" + escape(line) + "</td><td>" + escape(status) + "</td></tr>");
	}

	/** Trackwork on a line (named without "Line") from start to end, e.g. "Saturday 19 December 10.00pm". */
	public synchronized void trackwork(String line, String start, String end, String... details) {
		StringBuilder group = trackworkGroups.computeIfAbsent(line, name -> new StringBuilder());
		group.append("<p>").append(escape(start)).append(" to ").append(escape(end));
		for (String detail : details) {
			group.append("<br>").append(escape(detail));
		}
		group.append("</p>\n");
	}

	private synchronized String statusPage() {
		return "<html><body><h1>Service interruptions</h1>\n<table>\n<tbody id=\"serviceStatusLines:j_id12\">\n"
				+ String.join("\n", statusRows) + (statusRows.isEmpty() ? "" : "\n") + "</tbody></table>\n</body></html>\n";
	}

	private synchronized String trackworkPage() {
		StringBuilder page = new StringBuilder("<html><body><h1>Trackwork</h1>\n<h2>Proposed (next 6 months)</h2>\n");
		for (Map.Entry<String, StringBuilder> group : trackworkGroups.entrySet()) {
			page.append("<h3>").append(escape(group.getKey())).append(" Line</h3>\n").append(group.getValue());
		}
		return page.append("<p>Subscribe to our free trackwork alerts</p>\n</body></html>\n").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange exchange, String page) throws IOException {
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
