package com.talvivel.android.helpers;

import com.talvivel.android.Constants;
import com.talvivel.android.Talvivel;
import com.talvivel.android.TalvivelService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * HTTP client of the SDK's servers. Each call posts a form with the app key and secret key and
 * blocks, so it runs off the main thread. Any failure gives null or false.
 */
public class Api {
	private static Api _instance = new Api();

	private Api() { }

	public static Api getInstance() {
		return _instance;
	}

	/**
	 * @return the invite URL of this app's user, as the server's plain text answer
	 */
	public String getUrl() {
		return post(Constants.TALVIVEL_API_BASE_URL + "get_url", "email", Configs.getInstance().getUserEmail());
	}

	/**
	 * @return the app's configs; every value is a String, as Configs.getConfig expects
	 */
	public HashMap<String, Object> getConfigs() {
		JSONObject json = postForJson(Constants.TALVIVEL_API_BASE_URL + "get_configs");
		if (json == null) {
			return null;
		}
		HashMap<String, Object> configs = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			configs.put(key, json.optString(key));
		}
		return configs;
	}

	/**
	 * @return the server's answer: "sms" the text to send to the SMS invitees, "invite_ids" the
	 *         new invites' ids, comma separated
	 */
	public HashMap<String, String> sendInvites(String name, String email, HashMap<String, HashMap<String, String>> smsInvitees,
			HashMap<String, HashMap<String, String>> emailInvitees, String rewardId) {
		return toMap(postForJson(Constants.TALVIVEL_API_BASE_URL + "send_invites", "name", name, "email", email,
				"reward_id", rewardId, "sms_invitees", new JSONObject(smsInvitees).toString(),
				"email_invitees", new JSONObject(emailInvitees).toString()));
	}

	/**
	 * @return "sms" and "phone_number" for an SMS invite the app sends again; empty for an email
	 *         invite, which the server resends
	 */
	public HashMap<String, String> resendInvite(String inviteId) {
		return toMap(postForJson(Constants.TALVIVEL_API_BASE_URL + "resend_invite", "invite_id", inviteId));
	}

	public boolean sendEmails(String fromEmail, String fromName, Object[] toEmails) {
		return postForJson(Constants.TALVIVEL_API_BASE_URL + "send_emails", "from_email", fromEmail, "from_name", fromName,
				"to_emails", new JSONArray(Arrays.asList(toEmails)).toString()) != null;
	}

	public boolean sendEvents(ArrayList<HashMap<String, String>> events) {
		return postForJson(Constants.TALVIVEL_EVENT_BASE_URL + "events", "events", new JSONArray(events).toString()) != null;
	}

	private HashMap<String, String> toMap(JSONObject json) {
		if (json == null) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, json.optString(key));
		}
		return map;
	}

	private JSONObject postForJson(String url, String... params) {
		String body = post(url, params);
		try {
			return body == null ? null : new JSONObject(body);
		} catch (Exception e) {
			TalvivelService.log(Constants.LOG_LEVEL.ERROR, "Api - " + url + " gave no JSON: " + e);
			return null;
		}
	}

	/**
	 * @param params name and value pairs; a null value is left out
	 */
	private String post(String url, String... params) {
		TalvivelService service = TalvivelService.getInstance();
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder("app_key=" + URLEncoder.encode(service.getAppKey(), "UTF-8")
					+ "&secret_key=" + URLEncoder.encode(service.getSecretKey(), "UTF-8"));
			for (int i = 0; i < params.length; i += 2) {
				if (params[i + 1] != null) {
					form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
				}
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(Talvivel.TALVIVEL_CONNECTION_TIMEOUT);
			connection.setReadTimeout(Talvivel.TALVIVEL_SOCKET_TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream output = connection.getOutputStream();
			output.write(form.toString().getBytes("UTF-8"));
			output.close();

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				TalvivelService.log(Constants.LOG_LEVEL.WARN, "Api - " + url + " answered " + status);
				return null;
			}
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = input.read(buffer)) != -1; ) {
				answer.write(buffer, 0, n);
			}
			input.close();
			return answer.toString("UTF-8");
		} catch (Exception e) {
			TalvivelService.log(Constants.LOG_LEVEL.ERROR, "Api - " + url + " failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
