// Stand-in for Google's Calendar API v3 server (it can't be reached here): a small working server
// on 127.0.0.1 (JDK com.sun.net.httpserver) for the calls the app makes, calendarList.list and
// events list (with showDeleted, a page at a time), insert, update and delete. It keeps what it is
// sent, per account, and answers from that in the API's JSON. The account comes from the bearer
// token that com.google.android.gms.auth.GoogleAuthUtil (stubs/) hands out; each account has one
// calendar, its primary one, whose id and summary are the account name. Point the app at it with
// the setting "google_calendar_root_url" = rootUrl(). Run alone: java googleapis.CalendarServer [port].
package googleapis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Every request goes through handle, which takes the account from the bearer token, splits and
 * decodes the path, and then routes it while holding the server's lock. The shared state is the
 * calendars map and the etag counter. The lock keeps each route, together with its reads and
 * writes of that state, in one piece. A deleted event stays in its map marked cancelled, which is
 * how list can return it under showDeleted and how a second delete gets 410.
 */
public class CalendarServer {

	private static final String BASE = "/calendar/v3/";

	private final HttpServer server;
	// calendar id (= account name) -> event id -> event as last stored
	private final Map<String, Map<String, JsonObject>> calendars = new LinkedHashMap<>();
	private long etag;
	/** Events per page of a list that names no maxResults; Google's default is 250. */
	public int pageSize = 250;

	public static void main(String[] args) throws IOException {
		CalendarServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.rootUrl());
	}

	/** Starts on a free port of 127.0.0.1. */
	public static CalendarServer start() throws IOException {
		return start(0);
	}

	public static CalendarServer start(int port) throws IOException {
		return new CalendarServer(port);
	}

	private CalendarServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(BASE, this::handle);
		server.start();
	}

	public String rootUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String account = account(ex.getRequestHeaders().getFirst("Authorization"));
			if (account == null) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
				error(ex, 401, "authError", "Invalid Credentials");
				return;
			}
			String[] path = ex.getRequestURI().getRawPath().substring(BASE.length()).split("/");
			for (int i = 0; i < path.length; i++) {
				path[i] = URLDecoder.decode(path[i], "UTF-8");
			}
			String method = ex.getRequestMethod();
			synchronized (this) {
				calendars.computeIfAbsent(account, k -> new LinkedHashMap<>());
				if (path.length == 3 && path[0].equals("users") && path[1].equals("me") && path[2].equals("calendarList")
						&& method.equals("GET")) {
					calendarList(ex, account);
				} else if (path.length >= 3 && path[0].equals("calendars") && path[2].equals("events")) {
					// The calendar id "primary", which the real API takes as the user's primary
					// calendar, gets 404 here; only the account name itself matches.
					Map<String, JsonObject> events = path[1].equals(account) ? calendars.get(account) : null;
					if (events == null) {
						error(ex, 404, "notFound", "Not Found");
					} else if (path.length == 3 && method.equals("GET")) {
						list(ex, events);
					} else if (path.length == 3 && method.equals("POST")) {
						insert(ex, account, events);
					} else if (path.length == 4 && method.equals("PUT")) {
						update(ex, events.get(path[3]), events);
					} else if (path.length == 4 && method.equals("DELETE")) {
						delete(ex, events.get(path[3]));
					} else {
						error(ex, 404, "notFound", "Not Found");
					}
				} else {
					error(ex, 404, "notFound", "Not Found");
				}
			}
		} catch (RuntimeException e) {
			error(ex, 400, "badRequest", "Bad Request: " + e.getMessage());
		} finally {
			ex.close();
		}
	}

	/** The account named by a token of GoogleAuthUtil, or null. */
	private static String account(String authorization) {
		String prefix = "Bearer standin.";
		if (authorization == null || !authorization.startsWith(prefix)) {
			return null;
		}
		try {
			return new String(Base64.getUrlDecoder().decode(authorization.substring(prefix.length())), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private void calendarList(HttpExchange ex, String account) throws IOException {
		JsonObject cal = new JsonObject();
		cal.addProperty("kind", "calendar#calendarListEntry");
		cal.addProperty("id", account);
		cal.addProperty("summary", account);
		cal.addProperty("accessRole", "owner");
		cal.addProperty("primary", true);
		JsonArray items = new JsonArray();
		items.add(cal);
		JsonObject out = new JsonObject();
		out.addProperty("kind", "calendar#calendarList");
		out.add("items", items);
		send(ex, 200, out);
	}

	/**
	 * Page tokens here are plain start indexes, where Google's are opaque strings. Query
	 * parameters other than showDeleted, pageToken and maxResults, such as timeMin, timeMax,
	 * updatedMin or syncToken, are ignored, so every stored event is listed, and no nextSyncToken
	 * is returned.
	 */
	private void list(HttpExchange ex, Map<String, JsonObject> events) throws IOException {
		String query = String.valueOf(ex.getRequestURI().getQuery());
		boolean showDeleted = query.contains("showDeleted=true");
		// A page starts at the index its token names and holds maxResults events (else pageSize).
		int from = query.matches(".*pageToken=\\d+.*") ? Integer.parseInt(query.replaceAll(".*pageToken=(\\d+).*", "$1")) : 0;
		int size = query.matches(".*maxResults=\\d+.*") ? Integer.parseInt(query.replaceAll(".*maxResults=(\\d+).*", "$1")) : pageSize;
		JsonArray items = new JsonArray();
		int index = 0;
		for (JsonObject e : events.values()) {
			boolean cancelled = e.get("status").getAsString().equals("cancelled");
			if ((!cancelled || showDeleted) && (index++ < from || items.size() == size)) {
				continue;
			}
			if (!cancelled) {
				items.add(e);
			} else if (showDeleted) {
				// Deleted events come back with their id and status only.
				JsonObject gone = new JsonObject();
				for (String key : new String[]{"kind", "etag", "id", "status", "updated"}) {
					gone.add(key, e.get(key));
				}
				items.add(gone);
			}
		}
		JsonObject out = new JsonObject();
		out.addProperty("kind", "calendar#events");
		out.addProperty("accessRole", "owner");
		out.add("items", items);
		if (index > from + items.size()) {
			out.addProperty("nextPageToken", String.valueOf(from + items.size()));
		}
		send(ex, 200, out);
	}

	private void insert(HttpExchange ex, String account, Map<String, JsonObject> events) throws IOException {
		JsonObject e = body(ex);
		if (!validTimes(ex, e)) {
			return;
		}
		// Any id the client supplies is accepted as it stands, while Google takes only ids of 5 to
		// 1024 base32hex characters. The generated UUID hex fits that rule.
		if (!e.has("id") || e.get("id").isJsonNull()) {
			e.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
		} else if (events.containsKey(e.get("id").getAsString())) {
			error(ex, 409, "duplicate", "The requested identifier already exists.");
			return;
		}
		String now = now();
		e.addProperty("created", now);
		e.addProperty("iCalUID", e.get("id").getAsString() + "@google.com");
		JsonObject self = new JsonObject();
		self.addProperty("email", account);
		self.addProperty("self", true);
		e.add("creator", self);
		e.add("organizer", self);
		if (!e.has("sequence")) {
			e.addProperty("sequence", 0);
		}
		events.put(e.get("id").getAsString(), e);
		send(ex, 200, stored(e, now));
	}

	private void update(HttpExchange ex, JsonObject old, Map<String, JsonObject> events) throws IOException {
		if (old == null) {
			error(ex, 404, "notFound", "Not Found");
			return;
		}
		JsonObject e = body(ex);
		if (!validTimes(ex, e)) {
			return;
		}
		// A full replacement: what the server sets itself is kept.
		for (String key : new String[]{"id", "created", "iCalUID", "creator", "organizer"}) {
			e.add(key, old.get(key));
		}
		if (!e.has("sequence")) {
			e.add("sequence", old.get("sequence"));
		}
		events.put(e.get("id").getAsString(), e);
		send(ex, 200, stored(e, now()));
	}

	private void delete(HttpExchange ex, JsonObject e) throws IOException {
		if (e == null) {
			error(ex, 404, "notFound", "Not Found");
		} else if (e.get("status").getAsString().equals("cancelled")) {
			error(ex, 410, "deleted", "Resource has been deleted");
		} else {
			e.addProperty("status", "cancelled");
			stored(e, now());
			ex.sendResponseHeaders(204, -1);
		}
	}

	private JsonObject stored(JsonObject e, String now) {
		e.addProperty("kind", "calendar#event");
		e.addProperty("etag", "\"" + (++etag) + "\"");
		e.addProperty("updated", now);
		if (!e.has("status") || e.get("status").isJsonNull()) {
			e.addProperty("status", "confirmed");
		}
		if (!e.has("reminders")) {
			JsonObject reminders = new JsonObject();
			reminders.addProperty("useDefault", true);
			e.add("reminders", reminders);
		}
		return e;
	}

	/**
	 * Start and end each hold a "date" (yyyy-mm-dd, all-day) or a "dateTime" (RFC 3339); the end
	 * is exclusive, so an all-day end lies after its start, a timed end not before it.
	 */
	private boolean validTimes(HttpExchange ex, JsonObject e) throws IOException {
		JsonObject start = e.has("start") ? e.getAsJsonObject("start") : null;
		JsonObject end = e.has("end") ? e.getAsJsonObject("end") : null;
		if (start == null || end == null) {
			error(ex, 400, "required", "Missing end time.");
			return false;
		}
		try {
			if (start.has("date") && end.has("date")) {
				if (LocalDate.parse(end.get("date").getAsString()).isAfter(LocalDate.parse(start.get("date").getAsString()))) {
					return true;
				}
			} else if (start.has("dateTime") && end.has("dateTime")) {
				if (!OffsetDateTime.parse(end.get("dateTime").getAsString()).isBefore(OffsetDateTime.parse(start.get("dateTime").getAsString()))) {
					return true;
				}
			} else {
				error(ex, 400, "invalid", "Invalid start or end time.");
				return false;
			}
		} catch (RuntimeException bad) {
			error(ex, 400, "invalid", "Invalid start or end time: " + bad.getMessage());
			return false;
		}
		error(ex, 400, "timeRangeEmpty", "The specified time range is empty.");
		return false;
	}

	private static JsonObject body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			bytes.write(buf, 0, n);
		}
		JsonElement json = JsonParser.parseString(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		return json.getAsJsonObject();
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
		JsonObject item = new JsonObject();
		item.addProperty("domain", "global");
		item.addProperty("reason", reason);
		item.addProperty("message", message);
		JsonArray errors = new JsonArray();
		errors.add(item);
		JsonObject error = new JsonObject();
		error.add("errors", errors);
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject out = new JsonObject();
		out.add("error", error);
		send(ex, code, out);
	}

	private static void send(HttpExchange ex, int code, JsonObject json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
