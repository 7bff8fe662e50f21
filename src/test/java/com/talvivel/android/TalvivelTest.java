/*
 * Exercises the SDK's entry points against the loopback server that the base class starts: config
 * fetching and its five-minute limit, the invite screen chosen by config, name and email
 * fallbacks, URL fallback, the event queue's autoflush and the email helper. Most calls answer
 * asynchronously, so each test polls with waitFor. getUrl also serves as a barrier, because it
 * waits behind every earlier SDK task.
 */
package com.talvivel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;

import com.talvivel.android.helpers.Configs;
import com.talvivel.android.helpers.Email;
import com.talvivel.android.invites.ContactsListActivity;
import com.talvivel.android.rewards.RewardActivity;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class TalvivelTest extends SdkTestCase {
	/**
	 * Written by the getUrl callback and read by the polling lambda, so it must be a field and not
	 * a local.
	 */
	private String url;

	/** Waits for the SDK's earlier tasks too: they run one at a time. */
	private String getUrl() throws Exception {
		// Cleared so that the wait ends on this call's answer and not on a value left by an
		// earlier call.
		url = null;
		TalvivelAdvanced.getUrl(u -> url = u);
		waitFor(() -> url != null);
		return url;
	}

	@SuppressWarnings("unchecked")
	private List<HashMap<String, String>> queuedEvents() throws Exception {
		// The queue file holds a single Java-serialized List of event maps, so one readObject
		// gives the whole queue.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(sdkFile(Constants.TALVIVEL_EVENT_QUEUE_PATH)))) {
			return (List<HashMap<String, String>>) in.readObject();
		}
	}

	/**
	 * Any read failure counts as not empty, so a caller polling with waitFor keeps waiting instead
	 * of passing early.
	 */
	private boolean queueEmpty() {
		try {
			return queuedEvents().isEmpty();
		} catch (Exception e) {
			return false; // being written
		}
	}

	@Test
	public void setupFetchesConfigsAtMostEveryFiveMinutes() throws Exception {
		// the setup without a callback fetched and persisted the configs
		assertTrue(sdkFile(Constants.TALVIVEL_CONFIGS_PATH).exists());
		assertEquals("welcome-credit", Configs.getInstance().getConfig(Configs.KEY_REWARD_ID));
		List<HashMap<String, Object>> metaData = new ArrayList<>();
		// A second setup inside five minutes must not fetch again. getUrl waits for the SDK's
		// queued work, and the callback list is then still empty.
		Talvivel.setAppKeyAndSecretKey(app, APP_KEY, SECRET_KEY, metaData::add);
		getUrl();
		assertTrue(metaData.isEmpty());

		// a start six minutes after the last fetch
		SharedPreferences preferences = app.getSharedPreferences(Constants.TALVIVEL_SHARED_PREFERENCE_NAME, 0);
		String lastFetched = Constants.TALVIVEL_SHARED_PREFERENCE_KEY_LAST_FETCHED_CONFIGS;
		// Moves the stored fetch time back by 6 * 60 * 1000 = 360000 ms, which puts the next setup
		// past the five-minute limit and makes it fetch and report the metadata.
		preferences.edit().putLong(lastFetched, preferences.getLong(lastFetched, 0) - 6 * 60 * 1000).commit();
		Talvivel.setAppKeyAndSecretKey(app, APP_KEY, SECRET_KEY, metaData::add);
		waitFor(() -> !metaData.isEmpty());
		assertEquals("http://web.yoz.io/i/welcome", metaData.get(0).get("talvivel_default_url"));
	}

	@Test
	public void inviteActivityFollowsTheConfig() throws Exception {
		assertEquals(ContactsListActivity.class, Talvivel.getInviteActivityClass());
		Talvivel.setAppKeyAndSecretKey(app, "rewards-app-key", "rewards-secret-key");
		// The rewards key's configs name the reward screen, and the class switches once they
		// arrive.
		Configs.getInstance().initConfigs(true);
		waitFor(() -> Talvivel.getInviteActivityClass() == RewardActivity.class);
	}

	@Test
	public void userNameAndEmailFallBackToTheDevice() {
		// With nothing set, the name comes from the device's contacts that the base class loads.
		// The email stays null until a Google account exists.
		assertEquals("Dana Host", Talvivel.getUserName());
		assertNull(Talvivel.getUserEmail());
		shadowOf(AccountManager.get(app)).addAccount(new Account("dana@example.com", "com.google"));
		assertEquals("dana@example.com", Talvivel.getUserEmail());

		// Values set explicitly win over the ones taken from the device.
		Talvivel.setUserName("Dana H.");
		Talvivel.setUserEmail("dh@example.com");
		assertEquals("Dana H.", Talvivel.getUserName());
		assertEquals("dh@example.com", Talvivel.getUserEmail());
	}

	@Test
	public void getUrlFallsBackToTheDefaultUrl() throws Exception {
		// A good key yields a numbered invite URL. A refused request falls back to the default
		// /welcome URL.
		assertTrue(getUrl().matches("http://web\\.yoz\\.io/i/\\d+"));
		// the server refuses a wrong secret key
		Talvivel.setAppKeyAndSecretKey(app, APP_KEY, "wrong-secret-key");
		assertEquals("http://web.yoz.io/i/welcome", getUrl());
	}

	@Test
	public void eventsAreQueuedAndFlushed() throws Exception {
		// Waits for the events queued during setup to drain, so the count below sees only this
		// test's events.
		waitFor(this::queueEmpty);
		TalvivelService service = TalvivelService.getInstance();
		// Queues one event short of the autoflush count, so all of them stay on disk. The next
		// event reaches the count and triggers the upload that empties the queue.
		for (int i = 1; i < Constants.TALVIVEL_EVENT_QUEUE_AUTOFLUSH; i++) {
			service.trackEvent("test_event", Integer.toString(i), null, false);
		}
		assertEquals(Constants.TALVIVEL_EVENT_QUEUE_AUTOFLUSH - 1, queuedEvents().size());
		service.trackEvent("test_event", "last", null, false);
		waitFor(this::queueEmpty);
		TalvivelAdvanced.trackInvites(2, "sms");
		waitFor(this::queueEmpty);

		// a refused upload keeps the events
		Talvivel.setAppKeyAndSecretKey(app, APP_KEY, "wrong-secret-key");
		// With the wrong key the upload fails. getUrl only waits for the SDK's tasks, after which
		// the shown event sits second in the kept queue.
		TalvivelAdvanced.trackInviteActivityShown();
		getUrl();
		assertEquals("user_viewed_invite_activity", queuedEvents().get(1).get("event_name"));
	}

	@Test
	public void emailHelperSendsFromTheSender() throws Exception {
		Boolean[] status = new Boolean[1];
		// With no sender email the send reports false. Once an address is set, a send to two
		// recipients reports true.
		Email.getInstance().setSenderNameAndEmail("Dana Host", null);
		Email.getInstance().sendEmails(new Object[] {"ben@example.com"}, s -> status[0] = s);
		waitFor(() -> status[0] != null);
		assertFalse(status[0]);

		status[0] = null;
		Email.getInstance().setSenderNameAndEmail("Dana Host", "dana@example.com");
		Email.getInstance().sendEmails(new Object[] {"ben@example.com", "carla@example.org"}, s -> status[0] = s);
		waitFor(() -> status[0] != null);
		assertTrue(status[0]);
	}
}
