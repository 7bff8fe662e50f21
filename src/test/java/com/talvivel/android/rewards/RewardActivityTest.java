/*
 * Opens the reward page in its WebView and plays the page's links by calling the WebViewClient's
 * shouldOverrideUrlLoading directly. ShadowWebView records each URL the activity loads in answer.
 * The test walks through opening the contacts list, the thank-you page, resending a known and an
 * unknown invite, and going back.
 */
package com.talvivel.android.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.webkit.WebViewClient;

import com.talvivel.android.SdkTestCase;
import com.talvivel.android.Talvivel;
import com.talvivel.android.helpers.Api;
import com.talvivel.android.invites.ContactsListActivity;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

public class RewardActivityTest extends SdkTestCase {

	@Test
	public void rewardPageAndItsLinks() throws Exception {
		Talvivel.setUserEmail("dana@example.com");
		RewardActivity screen = Robolectric.setupActivity(RewardActivity.class);
		ShadowWebView web = shadowOf(screen.webView);
		// The page request carries the app key, the user's email and the reward id taken from the
		// fetched configs.
		Uri page = Uri.parse(web.getLastLoadedUrl());
		assertEquals("https", page.getScheme());
		assertEquals("reward", page.getQueryParameter("page"));
		assertEquals(APP_KEY, page.getQueryParameter("app_key"));
		assertEquals("dana@example.com", page.getQueryParameter("email"));
		assertEquals("welcome-credit", page.getQueryParameter("reward_id"));
		WebViewClient client = web.getWebViewClient();

		// the contacts list, and the thank-you page once its invites are sent
		client.shouldOverrideUrlLoading(screen.webView, "talvivel://contacts_list/show");
		ShadowActivity shadow = shadowOf(screen);
		Intent contacts = shadow.getNextStartedActivityForResult().intent;
		assertEquals(ContactsListActivity.class.getName(), contacts.getComponent().getClassName());
		// A successful invite result makes the activity load the thank-you page.
		shadow.receiveResult(contacts, Activity.RESULT_OK, new Intent().putExtra("inviteSuccessful", true));
		assertEquals("thank.you", Uri.parse(shadowOf(screen.webView).getLastLoadedUrl()).getQueryParameter("page"));

		// resend an SMS invite the server holds, then one it does not
		HashMap<String, HashMap<String, String>> phones = new HashMap<>();
		phones.put("+15550101", new HashMap<String, String>());
		// Sends an invite through the API so the server holds an id, and keeps the SMS text it
		// returned to compare with the resend.
		HashMap<String, String> sent = Api.getInstance().sendInvites("Dana Host", "dana@example.com", phones,
				new HashMap<String, HashMap<String, String>>(), "welcome-credit");
		String id = sent.get("invite_ids");
		client.shouldOverrideUrlLoading(screen.webView, "talvivel://invite/resend/" + id);
		// Resend status reaches the page as a javascript: URL calling updateStatus with the invite
		// id. The resent SMS matches the server's text.
		waitFor(() -> shadowOf(screen.webView).getLastLoadedUrl().startsWith("javascript:updateStatus('" + id + "', 'Resent at"));
		assertEquals(sent.get("sms"), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		client.shouldOverrideUrlLoading(screen.webView, "talvivel://invite/resend/unknown");
		// An id the server does not hold makes the page show a failure status.
		waitFor(() -> shadowOf(screen.webView).getLastLoadedUrl().contains("Resend Failed"));

		client.shouldOverrideUrlLoading(screen.webView, "talvivel://back");
		assertTrue(screen.isFinishing());
	}
}
