/*
 * Drives the contacts invite screen through Robolectric. open() builds the activity and waits
 * until the asynchronously loaded list reaches an expected row count. row() builds a row straight
 * from the adapter, and tap() clicks through the ListView so that the fragment's selection logic
 * runs. The tests cover selection and its credit label, search, select-all, the flow that asks for
 * email and then name before texting, and the failure dialog.
 */
package com.talvivel.android.invites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvivel.android.Constants;
import com.talvivel.android.R;
import com.talvivel.android.SdkTestCase;
import com.talvivel.android.Talvivel;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

public class ContactsListActivityTest extends SdkTestCase {
	private ActivityController<ContactsListActivity> controller;
	private ContactsListActivity activity;
	private ContactsListFragment list;

	private void open(int rows) throws Exception {
		// setup() takes the activity through create, start and resume, so the fragment and its
		// list exist when this returns.
		controller = Robolectric.buildActivity(ContactsListActivity.class).setup();
		activity = controller.get();
		list = activity.getContactsListFragment();
		// Contacts load asynchronously, so the row count is the sign that loading has finished.
		waitFor(() -> list.getListAdapter().getCount() == rows);
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	private View row(int position) {
		// Passing no recycled view makes the adapter bind a fresh row from its current data.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	private void tap(int position) {
		list.getListView().performItemClick(row(position), position, 0);
	}

	private String inviteLabel() {
		return ((Button) activity.findViewById(R.id.talvivel_contacts_list_invite_button)).getText().toString();
	}

	@Test
	public void listsSearchesAndSelectsContacts() throws Exception {
		open(5);
		assertEquals("Anna Smith", ((TextView) row(0).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Select friends to invite", inviteLabel());
		// Each selected contact is worth 0.5 credits: one gives 0.5, two give 1. Tapping both
		// again clears the selection, and the label returns to its prompt.
		tap(0);
		assertEquals("Invite and earn 0.5 credits", inviteLabel());
		tap(2);
		assertEquals("Invite and earn 1 credits", inviteLabel());
		tap(0);
		tap(2);
		assertEquals("Select friends to invite", inviteLabel());

		((EditText) activity.findViewById(R.id.talvivel_contacts_list_searchtextbox)).setText("rey");
		// Filtering is also asynchronous. "rey" leaves 2 of the 5 rows.
		waitFor(() -> list.getListAdapter().getCount() == 2);
		Spanned name = (Spanned) ((TextView) row(0).findViewById(android.R.id.text1)).getText();
		assertEquals("Carla Reyes", name.toString());
		// The match is highlighted where it occurs in the name: "Carla " is 6 characters, so "Rey"
		// starts at index 6, which shows that lowercase "rey" matched regardless of case.
		assertEquals(6, name.getSpanStart(name.getSpans(0, name.length(), TextAppearanceSpan.class)[0]));

		// select all takes the visible rows, and again drops them
		View selectAll = activity.findViewById(R.id.talvivel_contacts_list_select_all);
		// Only the 2 filtered rows are selected, which gives 2 × 0.5 = 1 credit. A second click
		// clears them.
		selectAll.performClick();
		assertEquals(2, list.getSelectedCount());
		assertEquals("Invite and earn 1 credits", inviteLabel());
		selectAll.performClick();
		assertEquals(0, list.getSelectedCount());

		// Pressing the search control brings back all 5 rows.
		activity.findViewById(R.id.talvivel_contacts_list_search).performClick();
		waitFor(() -> list.getListAdapter().getCount() == 5);
	}

	@Test
	public void sendAsksEmailThenNameAndTextsTheSelectedPhone() throws Exception {
		// a device that knows neither the owner's name nor an account
		app.getSharedPreferences(Constants.TALVIVEL_SHARED_PREFERENCE_SIMULATE, 0).edit()
				.putBoolean(Constants.TALVIVEL_SHARED_PREFERENCE_KEY_SIMULATE_HAS_USER_ACCOUNT, false).commit();
		open(5);
		tap(2);
		activity.findViewById(R.id.talvivel_contacts_list_invite_button).performClick();
		ShadowActivity shadow = shadowOf(activity);
		Intent asked = shadow.getNextStartedActivityForResult().intent;
		assertEquals(GetUserEmailActivity.class.getName(), asked.getComponent().getClassName());
		// receiveResult only delivers the result, and the started activity never runs, so the test
		// stores the email itself before answering.
		Talvivel.setUserEmail("dana@example.com");
		shadow.receiveResult(asked, Activity.RESULT_OK, new Intent());
		asked = shadow.getNextStartedActivityForResult().intent;
		assertEquals(GetUserNameActivity.class.getName(), asked.getComponent().getClassName());
		Talvivel.setUserName("Dana Host");
		shadow.receiveResult(asked, Activity.RESULT_OK, new Intent());

		// The invite goes out asynchronously after the name arrives, and the activity then
		// finishes with a success extra.
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertTrue(shadow.getResultIntent().getBooleanExtra("inviteSuccessful", false));
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// The contact selected at position 2 has this phone number. The SMS carries the sender's
		// name and a numbered invite URL.
		assertEquals("+15550101", sms.getDestinationAddress());
		assertTrue(sms.getText().matches("Dana Host invited you: http://web\\.yoz\\.io/i/\\d+"));
	}

	@Test
	public void failedSendShowsTheDialogAndStays() throws Exception {
		Talvivel.setUserEmail("dana@example.com");
		open(5);
		tap(1);
		// the server refuses a wrong secret key
		Talvivel.setAppKeyAndSecretKey(app, APP_KEY, "wrong-secret-key");
		activity.findViewById(R.id.talvivel_contacts_list_invite_button).performClick();
		// The dialog is added once the refused request returns, so the test waits for its tag
		// before looking it up.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("talvivel_invite_failed") != null);
		DialogFragment failed = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("talvivel_invite_failed");
		((AlertDialog) failed.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Dismissing the failure dialog leaves the contacts screen open.
		assertFalse(activity.isFinishing());
	}
}
