/*
 * Stand-in for the city guide server, which can't be had here: a small working replacement on the
 * JDK's com.sun.net.httpserver that builds its replies from a data file of cities (one line each:
 * continent,country,state,city id,city,time zone). Continents, countries and states are numbered
 * from 1 in the order they first appear. A state with more than BIG_STATE cities, asked without an
 * alphabet, answers with the first letters of its cities instead. An unknown id gives result "0".
 */
package cityguide;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;

public final class CityGuideServer {
	private static final int BIG_STATE = 10;

	private final List<String[]> rows = new ArrayList<>();
	/** Keys "continent", "continent/country" and "continent/country/state"; an id is index + 1. */
	private final List<String> continents = new ArrayList<>();
	private final List<String> countries = new ArrayList<>();
	private final List<String> states = new ArrayList<>();
	private final HttpServer server;

	public CityGuideServer(Path data, int port) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			final String[] row = line.split(",");
			rows.add(row);
			addOnce(continents, row[0]);
			addOnce(countries, row[0] + "/" + row[1]);
			addOnce(states, stateKey(row));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		final URI uri = exchange.getRequestURI();
		final Map<String, String> query = new HashMap<>();
		if (uri.getQuery() != null)
			for (String pair : uri.getQuery().split("&"))
				query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		final String path = uri.getPath();
		String body = null;
		switch (path.substring(path.lastIndexOf('/') + 1)) {
		case "continent":
			body = list("continents", "continent", continents, "");
			break;
		case "country":
			body = list("countries", "country", countries, byId(continents, query.get("continentid")));
			break;
		case "state":
			body = list("states", "state", states, byId(countries, query.get("countryid")));
			break;
		case "cities":
			body = cities(byId(states, query.get("stateid")), query.get("alphabet"));
			break;
		default:
		}
		final byte[] bytes = (body == null ? "{\"head\":{\"result\":\"0\"}}" : body)
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The items of keys under the parent key ("" for the continents), or null for an unknown parent. */
	private String list(String array, String field, List<String> keys, String parent) {
		if (parent == null)
			return null;
		final StringBuilder items = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			final String key = keys.get(i);
			final int slash = key.lastIndexOf('/');
			if (!key.substring(0, Math.max(slash, 0)).equals(parent))
				continue;
			items.append(items.length() == 0 ? "" : ",").append("{\"").append(field).append("\":")
					.append(JSONObject.quote(key.substring(slash + 1))).append(",\"").append(field)
					.append("Id\":").append(i + 1).append('}');
		}
		return "{\"head\":{\"result\":\"1\"},\"" + array + "\":[" + items + "]}";
	}

	private String cities(String state, String alphabet) {
		if (state == null)
			return null;
		final List<String[]> found = new ArrayList<>();
		for (String[] row : rows)
			if (stateKey(row).equals(state))
				found.add(row);
		if (alphabet == null && found.size() > BIG_STATE) {
			final TreeSet<String> letters = new TreeSet<>();
			for (String[] row : found)
				letters.add(row[4].substring(0, 1).toUpperCase());
			return "{\"head\":{\"result\":\"1\"},\"filterList\":"
					+ JSONObject.quote(String.join(", ", letters)) + "}";
		}
		final StringBuilder items = new StringBuilder();
		for (String[] row : found) {
			if (alphabet != null && !row[4].toUpperCase().startsWith(alphabet.toUpperCase()))
				continue;
			items.append(items.length() == 0 ? "" : ",").append("{\"city\":").append(JSONObject.quote(row[4]))
					.append(",\"cityId\":").append(JSONObject.quote(row[3]))
					.append(",\"state\":").append(JSONObject.quote(row[2]))
					.append(",\"country\":").append(JSONObject.quote(row[1]))
					.append(",\"timeZone\":").append(JSONObject.quote(row[5])).append('}');
		}
		return "{\"head\":{\"result\":\"1\"},\"filterList\":\"\",\"cities\":[" + items + "]}";
	}

	private static String byId(List<String> keys, String id) {
		try {
			return keys.get(Integer.parseInt(id) - 1);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String stateKey(String[] row) {
		return row[0] + "/" + row[1] + "/" + row[2];
	}

	private static void addOnce(List<String> keys, String key) {
		if (!keys.contains(key))
			keys.add(key);
	}
}
