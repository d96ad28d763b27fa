/**
 * A stand-in for the map-pack web service and its map file server, not the real one. It answers
 * what the app asks of that server, on localhost only, from the files in its data folder:
 * cities.json (the city list and its sync index), packs/<cityid>.json (a city's packs, each with
 * the ChangeIndex at which it last changed) and maps/<City>/<file> (the map files).
 *
 * Run from the project root with the JDK alone:
 * java stubs/mappack-service/MapPackService.java [port] [dataDir]
 * (defaults 8765 and stubs/mappack-service/data).
 *
 * GET  /service/cities/list                      the city list as XML RECORDs
 * POST /service/cities/syncindex                 the city list's sync index, a plain number
 * POST /service/<cityID>/all/fetch               all the city's packs (JSON for ResponseParser)
 * POST /service/<cityID>/<syncIndex>/fetch       the city's packs changed after syncIndex
 * GET  /maps/<City>/<file>                       a map file, 404 when missing
 *
 * The OAuth signature and form fields of the POSTs are read and ignored. A pack's locale Url
 * that starts with "/" is answered as http://localhost:<port><Url>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class MapPackService
{
	private static Path data;
	private static int port;

	public static void main(String[] args) throws IOException
	{
		port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		data = Paths.get(args.length > 1 ? args[1] : "stubs/mappack-service/data").toAbsolutePath().normalize();

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/service/", MapPackService::handle);
		server.createContext("/maps/", MapPackService::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("MapPackService listening on " + port);
	}

	/** Routes a request; an exception gives 500. */
	private static void handle(HttpExchange ex) throws IOException
	{
		try {
			ex.getRequestBody().readAllBytes();
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			String[] parts = path.substring(1).split("/");
			System.out.println(method + " " + path);

			if (path.startsWith("/maps/")) {
				if (!method.equals("GET")) { send(ex, 405, "text/plain", "GET only\n".getBytes(StandardCharsets.UTF_8)); return; }
				mapFile(ex, path.substring("/maps/".length()));
			} else if (path.equals("/service/cities/list")) {
				if (!method.equals("GET")) { send(ex, 405, "text/plain", "GET only\n".getBytes(StandardCharsets.UTF_8)); return; }
				send(ex, 200, "text/xml; charset=utf-8", cityList().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/service/cities/syncindex")) {
				if (!method.equals("POST")) { send(ex, 405, "text/plain", "POST only\n".getBytes(StandardCharsets.UTF_8)); return; }
				Map<String, Object> cities = cities();
				send(ex, 200, "text/plain", String.valueOf(cities.get("SyncIndex")).getBytes(StandardCharsets.UTF_8));
			} else if (parts.length == 4 && parts[3].equals("fetch")) {
				if (!method.equals("POST")) { send(ex, 405, "text/plain", "POST only\n".getBytes(StandardCharsets.UTF_8)); return; }
				String json = fetch(parts[1], parts[2]);
				if (json == null) { send(ex, 404, "text/plain", ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8)); return; }
				send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", (e + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The file under maps/, or 404 when it is missing or outside that folder. */
	private static void mapFile(HttpExchange ex, String name) throws IOException
	{
		Path maps = data.resolve("maps");
		Path file = maps.resolve(name).normalize();
		if (!file.startsWith(maps) || !Files.isRegularFile(file)) {
			send(ex, 404, "text/plain", ("No such map: " + name + "\n").getBytes(StandardCharsets.UTF_8));
			return;
		}
		String lower = file.getFileName().toString().toLowerCase();
		String type = lower.endsWith(".pdf") ? "application/pdf"
				: lower.endsWith(".txt") ? "text/plain"
				: lower.endsWith(".png") ? "image/png"
				: lower.endsWith(".jpg") ? "image/jpeg"
				: "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(file));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cities() throws IOException
	{
		return (Map<String, Object>) Json.parse(Files.readString(data.resolve("cities.json")));
	}

	/** A city's packs from packs/<cityid>.json; a city without that file has none. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> packs(Object cityid) throws IOException
	{
		Path file = data.resolve("packs").resolve(cityid + ".json");
		if (!Files.isRegularFile(file))
			return new ArrayList<>();
		return (List<Map<String, Object>>) Json.parse(Files.readString(file));
	}

	/** The city list; nummaps is the number of packs each city has. */
	@SuppressWarnings("unchecked")
	private static String cityList() throws IOException
	{
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cities>\n");
		for (Map<String, Object> city : (List<Map<String, Object>>) cities().get("Cities")) {
			b.append("\t<RECORD>")
				.append("<cityid>").append(xml(city.get("cityid"))).append("</cityid>")
				.append("<cityname>").append(xml(city.get("cityname"))).append("</cityname>")
				.append("<nummaps>").append(packs(city.get("cityid")).size()).append("</nummaps>")
				.append("</RECORD>\n");
		}
		return b.append("</cities>\n").toString();
	}

	private static String xml(Object v)
	{
		return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * The fetch answer for a city: its current index (the highest ChangeIndex of its packs) and
	 * all its packs, or those changed after the given index. Null for an unknown city or index.
	 */
	@SuppressWarnings("unchecked")
	private static String fetch(String cityid, String since) throws IOException
	{
		boolean known = false;
		for (Map<String, Object> city : (List<Map<String, Object>>) cities().get("Cities"))
			known |= String.valueOf(city.get("cityid")).equals(cityid);
		if (!known || !(since.equals("all") || since.matches("\\d+")))
			return null;
		long after = since.equals("all") ? Long.MIN_VALUE : Long.parseLong(since);

		long current = 0;
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> pack : packs(cityid)) {
			long changed = ((Number) pack.get("ChangeIndex")).longValue();
			current = Math.max(current, changed);
			if (changed <= after)
				continue;
			Map<String, Object> item = new LinkedHashMap<>(pack);
			item.remove("ChangeIndex");
			if (item.get("Locale") instanceof List) {
				List<Object> locales = new ArrayList<>();
				for (Map<String, Object> locale : (List<Map<String, Object>>) item.get("Locale")) {
					Map<String, Object> l = new LinkedHashMap<>(locale);
					if (l.get("Url") instanceof String && ((String) l.get("Url")).startsWith("/"))
						l.put("Url", "http://localhost:" + port + l.get("Url"));
					locales.add(l);
				}
				item.put("Locale", locales);
			}
			out.add(item);
		}

		Map<String, Object> index = new LinkedHashMap<>();
		index.put("offlineguides_data_sync_index", current);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("SyncIndex", index);
		answer.put("Data", out);
		StringBuilder b = new StringBuilder();
		Json.write(b, answer);
		return b.toString();
	}

	/** A small JSON reader and writer: objects are LinkedHashMaps, arrays Lists, numbers Long or Double. */
	static final class Json
	{
		private final String s;
		private int i;

		private Json(String s)
		{
			this.s = s;
		}

		static Object parse(String s)
		{
			Json j = new Json(s);
			Object v = j.value();
			j.space();
			if (j.i != s.length())
				throw j.error();
			return v;
		}

		private Object value()
		{
			space();
			if (i >= s.length())
				throw error();
			char c = s.charAt(i);
			if (c == '{') {
				i++;
				Map<String, Object> m = new LinkedHashMap<>();
				if (next('}'))
					return m;
				do {
					space();
					String k = string();
					expect(':');
					m.put(k, value());
				} while (next(','));
				expect('}');
				return m;
			}
			if (c == '[') {
				i++;
				List<Object> l = new ArrayList<>();
				if (next(']'))
					return l;
				do {
					l.add(value());
				} while (next(','));
				expect(']');
				return l;
			}
			if (c == '"')
				return string();
			for (String word : new String[] { "null", "true", "false" }) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			String n = s.substring(start, i);
			if (n.isEmpty())
				throw error();
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private String string()
		{
			if (i >= s.length() || s.charAt(i) != '"')
				throw error();
			i++;
			StringBuilder b = new StringBuilder();
			while (s.charAt(i) != '"') {
				char c = s.charAt(i++);
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(e);
					}
				} else {
					b.append(c);
				}
			}
			i++;
			return b.toString();
		}

		private void space()
		{
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		private boolean next(char c)
		{
			space();
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c)
		{
			if (!next(c))
				throw error();
		}

		private IllegalArgumentException error()
		{
			return new IllegalArgumentException("Bad JSON at offset " + i);
		}

		@SuppressWarnings("unchecked")
		static void write(StringBuilder b, Object v)
		{
			if (v instanceof String) {
				b.append('"');
				for (char c : ((String) v).toCharArray()) {
					if (c == '"' || c == '\\')
						b.append('\\').append(c);
					else if (c < 0x20)
						b.append(String.format("\\u%04x", (int) c));
					else
						b.append(c);
				}
				b.append('"');
			} else if (v instanceof Map) {
				b.append('{');
				String sep = "";
				for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
					b.append(sep);
					write(b, e.getKey());
					b.append(':');
					write(b, e.getValue());
					sep = ",";
				}
				b.append('}');
			} else if (v instanceof List) {
				b.append('[');
				String sep = "";
				for (Object o : (List<Object>) v) {
					b.append(sep);
					write(b, o);
					sep = ",";
				}
				b.append(']');
			} else {
				b.append(v);
			}
		}
	}
}
