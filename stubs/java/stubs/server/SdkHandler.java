// Stands in for the invite SDK's servers: api.yoz.io (configs, invite URLs, invites, emails) and e.yoz.io (events).
// Apps with their secret keys and configs come from stubs/sdk_apps.properties; invites, URLs and event counts are
// kept in memory while the server runs.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SdkHandler implements HttpHandler {
	static final String APPS = "sdk_apps.properties";

	// invite URL by app key and sender email
	private final Map<String, String> links = new HashMap<>();
	// invites by id: app_key, channel (sms or email), to, sender_name, sender_email, reward_id, sms, resent
	private final Map<String, JSONObject> invites = new HashMap<>();
	// events received, by app key and event name
	private final Map<String, Integer> events = new HashMap<>();

	public synchronized void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		Properties apps = new Properties();
		try (InputStream in = new FileInputStream(Paths.get(System.getProperty("stubs.dir", "stubs"), APPS).toFile())) {
			apps.load(in);
		}
		String appKey = form.get("app_key");
		if (appKey == null || !apps.getProperty(appKey + ".secret_key", "").equals(form.get("secret_key"))) {
			send(ex, 401, "unknown app key or secret key");
			return;
		}
		String answer;
		try {
			answer = answer(host + ex.getRequestURI().getPath(), appKey, form, apps);
		} catch (JSONException | RuntimeException e) {
			send(ex, 400, e.toString());
			return;
		}
		send(ex, answer == null ? 404 : 200, answer);
	}

	private String answer(String call, String appKey, Map<String, String> form, Properties apps) throws JSONException {
		switch (call) {
			case "e.yoz.io/events": {
				JSONArray list = new JSONArray(form.get("events"));
				for (int i = 0; i < list.length(); i++) {
					events.merge(appKey + " " + list.getJSONObject(i).getString("event_name"), 1, Integer::sum);
				}
				return new JSONObject().put("received", list.length()).toString();
			}
			case "api.yoz.io/get_configs": {
				JSONObject configs = new JSONObject();
				String prefix = appKey + ".config.";
				for (String name : apps.stringPropertyNames()) {
					if (name.startsWith(prefix)) {
						configs.put(name.substring(prefix.length()), apps.getProperty(name));
					}
				}
				return configs.toString();
			}
			case "api.yoz.io/get_url":
				return link(appKey, form.get("email"));
			case "api.yoz.io/send_invites": {
				String name = required(form, "name");
				String sms = name + " invited you: " + link(appKey, form.get("email"));
				List<String> ids = new ArrayList<>();
				for (String channel : new String[] {"sms", "email"}) {
					Iterator<String> to = new JSONObject(form.getOrDefault(channel + "_invitees", "{}")).keys();
					while (to.hasNext()) {
						ids.add(store(appKey, channel, to.next(), name, form.get("email"), form.get("reward_id"), sms));
					}
				}
				return new JSONObject().put("sms", sms).put("invite_ids", String.join(",", ids)).toString();
			}
			case "api.yoz.io/resend_invite": {
				JSONObject invite = invites.get(form.get("invite_id"));
				if (invite == null || !invite.getString("app_key").equals(appKey)) {
					return null;
				}
				invite.put("resent", invite.getInt("resent") + 1);
				JSONObject answer = new JSONObject();
				// an email invite is sent again here; an SMS invite goes back to the app to send
				if (invite.getString("channel").equals("sms")) {
					answer.put("sms", invite.getString("sms")).put("phone_number", invite.getString("to"));
				}
				return answer.toString();
			}
			case "api.yoz.io/send_emails": {
				String from = required(form, "from_email");
				JSONArray to = new JSONArray(required(form, "to_emails"));
				for (int i = 0; i < to.length(); i++) {
					store(appKey, "email", to.getString(i), form.get("from_name"), from, null, null);
				}
				return new JSONObject().put("sent", to.length()).toString();
			}
			default:
				return null;
		}
	}

	private String link(String appKey, String senderEmail) {
		return links.computeIfAbsent(appKey + " " + senderEmail, k -> "http://web.yoz.io/i/" + (links.size() + 1));
	}

	private String store(String appKey, String channel, String to, String senderName, String senderEmail, String rewardId,
			String sms) throws JSONException {
		String id = Integer.toString(invites.size() + 1);
		invites.put(id, new JSONObject().put("app_key", appKey).put("channel", channel).put("to", to)
				.put("sender_name", senderName).put("sender_email", senderEmail).put("reward_id", rewardId)
				.put("sms", sms).put("resent", 0));
		return id;
	}

	private static String required(Map<String, String> form, String name) {
		String value = form.get(name);
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("missing " + name);
		}
		return value;
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
		ex.close();
	}
}
