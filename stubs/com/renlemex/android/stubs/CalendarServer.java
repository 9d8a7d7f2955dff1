// Stand-in for the Google Calendar server (API v3), which cannot be reached here: a small HTTP
// server on loopback that keeps calendars and events in memory and answers the calls that the
// app's sync makes (calendarList list, events list / insert / update / delete). Point the app at
// it with the system property calendar.rootUrl = url().
package com.renlemex.android.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public class CalendarServer implements HttpHandler {
	private static final String BASE = "/calendar/v3/";
	private static final List<String> ROLES = java.util.Arrays.asList("freeBusyReader", "reader", "writer", "owner");

	private final HttpServer mServer;
	private final int mPageSize;
	private final List<JsonObject> mCalendars = new ArrayList<JsonObject>();
	private final Map<String, Map<String, JsonObject>> mEvents = new LinkedHashMap<String, Map<String, JsonObject>>();
	private int mNextId = 1;
	private long mLastUpdated;

	/** Starts on a free loopback port; events lists are cut in pages of pageSize items. */
	public CalendarServer(int pageSize) throws IOException {
		mPageSize = pageSize;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized String addCalendar(String summary, String accessRole, String backgroundColor) {
		JsonObject cal = new JsonObject();
		cal.addProperty("kind", "calendar#calendarListEntry");
		cal.addProperty("id", "cal" + (mNextId++) + "@local");
		cal.addProperty("summary", summary);
		cal.addProperty("accessRole", accessRole);
		cal.addProperty("backgroundColor", backgroundColor);
		mCalendars.add(cal);
		mEvents.put(cal.get("id").getAsString(), new LinkedHashMap<String, JsonObject>());
		return cal.get("id").getAsString();
	}

	/** Stores an event as a client's insert would, and returns it with its id, etag and updated. */
	public synchronized JsonObject insert(String calendarId, JsonObject event) {
		event.addProperty("id", "ev" + (mNextId++));
		stamp(event);
		mEvents.get(calendarId).put(event.get("id").getAsString(), event);
		return event;
	}

	public synchronized void delete(String calendarId, String eventId) {
		mEvents.get(calendarId).remove(eventId);
	}

	public synchronized List<JsonObject> events(String calendarId) {
		return new ArrayList<JsonObject>(mEvents.get(calendarId).values());
	}

	/** A new etag and an updated time later than any before, in RFC 3339 with milliseconds. */
	private void stamp(JsonObject event) {
		long now = Math.max(System.currentTimeMillis(), mLastUpdated + 1);
		mLastUpdated = now;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		event.addProperty("kind", "calendar#event");
		event.addProperty("etag", "\"" + now + "\"");
		event.addProperty("updated", f.format(new Date(now)));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			synchronized (this) {
				body = answer(ex);
			}
			if (body == null)
				status = 204;
		} catch (IllegalArgumentException e) {
			status = 404;
			body = error(404, e.getMessage());
		} catch (SecurityException e) {
			status = 401;
			body = error(401, e.getMessage());
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		if (body == null) {
			ex.sendResponseHeaders(status, -1);
		} else {
			byte[] out = body.getBytes("UTF-8");
			ex.sendResponseHeaders(status, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		}
		ex.close();
	}

	private String answer(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// Any token that starts with "Bearer " passes here, whereas the real Calendar API also
		// checks that the token is valid.
		if (auth == null || !auth.startsWith("Bearer "))
			throw new SecurityException("Login Required");
		String path = ex.getRequestURI().getRawPath();
		if (!path.startsWith(BASE))
			throw new IllegalArgumentException("Not Found");
		String[] p = path.substring(BASE.length()).split("/");
		// Only pageToken and minAccessRole are applied here, so filters that the real API honours,
		// such as timeMin or updatedMin, have no effect and every event is listed.
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		String method = ex.getRequestMethod();

		if (p.length == 3 && p[0].equals("users") && p[2].equals("calendarList") && method.equals("GET")) {
			int min = ROLES.indexOf(query.containsKey("minAccessRole") ? query.get("minAccessRole") : "freeBusyReader");
			JsonArray items = new JsonArray();
			for (JsonObject cal : mCalendars)
				if (ROLES.indexOf(cal.get("accessRole").getAsString()) >= min)
					items.add(cal);
			JsonObject list = new JsonObject();
			list.addProperty("kind", "calendar#calendarList");
			list.add("items", items);
			return list.toString();
		}
		if (p.length < 3 || !p[0].equals("calendars") || !p[2].equals("events"))
			throw new IllegalArgumentException("Not Found");
		Map<String, JsonObject> events = mEvents.get(URLDecoder.decode(p[1], "UTF-8"));
		if (events == null)
			throw new IllegalArgumentException("Calendar not found");

		if (p.length == 3 && method.equals("GET")) {
			// Pages follow the events' numbers, so events deleted between two pages move no other.
			int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
			JsonArray items = new JsonArray();
			JsonObject list = new JsonObject();
			for (JsonObject ev : events.values()) {
				int number = Integer.parseInt(ev.get("id").getAsString().substring(2));
				if (number < from)
					continue;
				if (items.size() == mPageSize) {
					list.addProperty("nextPageToken", String.valueOf(number));
					break;
				}
				items.add(ev);
			}
			list.addProperty("kind", "calendar#events");
			list.add("items", items);
			return list.toString();
		}
		if (p.length == 3 && method.equals("POST"))
			return insert(URLDecoder.decode(p[1], "UTF-8"), read(ex)).toString();

		String eventId = (p.length == 4) ? URLDecoder.decode(p[3], "UTF-8") : null;
		if (eventId == null || !events.containsKey(eventId))
			throw new IllegalArgumentException("Event not found");
		if (method.equals("PUT")) {
			JsonObject event = read(ex);
			event.addProperty("id", eventId);
			stamp(event);
			events.put(eventId, event);
			return event.toString();
		}
		if (method.equals("DELETE")) {
			// A deleted event is dropped outright here, while the real API keeps it as cancelled
			// and can still list it with showDeleted.
			events.remove(eventId);
			return null;
		}
		throw new IllegalArgumentException("Not Found");
	}

	/** The request's JSON body; the client sends it gzip-encoded. */
	private static JsonObject read(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		return JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return q;
	}

	private static String error(int code, String message) {
		JsonObject err = new JsonObject();
		err.addProperty("code", code);
		err.addProperty("message", message);
		JsonObject root = new JsonObject();
		root.add("error", err);
		return root.toString();
	}
}
