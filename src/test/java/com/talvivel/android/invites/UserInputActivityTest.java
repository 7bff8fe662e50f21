/*
 * Checks that the name screen and the email screen follow one flow. Each is prefilled from the
 * device and rejects a bad entry with a red status message while staying open. A good entry makes
 * it finish with RESULT_OK and the value as a result extra. The value is also stored in Talvivel.
 */
package com.talvivel.android.invites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.graphics.Color;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.talvivel.android.R;
import com.talvivel.android.SdkTestCase;
import com.talvivel.android.Talvivel;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserInputActivityTest extends SdkTestCase {

	/** Submits a bad then a good entry; returns the good entry's result extra. */
	private String submit(Activity screen, String bad, String good, int invalidMessage, String extra) {
		EditText box = screen.findViewById(R.id.talvivel_user_input_edittext);
		TextView status = screen.findViewById(R.id.talvivel_user_input_textview_status);
		// The bad entry goes first because the good one finishes the screen, after which no
		// further check is possible.
		box.setText(bad);
		screen.findViewById(R.id.talvivel_user_input_submit).performClick();
		assertEquals(screen.getString(invalidMessage), status.getText().toString());
		assertEquals(Color.RED, status.getCurrentTextColor());
		assertFalse(screen.isFinishing());

		box.setText(good);
		screen.findViewById(R.id.talvivel_user_input_submit).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		return shadowOf(screen).getResultIntent().getStringExtra(extra);
	}

	private String prefilled(Activity screen) {
		return ((EditText) screen.findViewById(R.id.talvivel_user_input_edittext)).getText().toString();
	}

	@Test
	public void nameScreen() {
		GetUserNameActivity screen = Robolectric.setupActivity(GetUserNameActivity.class);
		// Prefilled with the device owner's name, taken from the contacts that the base class
		// loads.
		assertEquals("Dana Host", prefilled(screen));
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
				((EditText) screen.findViewById(R.id.talvivel_user_input_edittext)).getInputType());
		// A name of only spaces is rejected.
		assertEquals("Dana H.", submit(screen, "  ", "Dana H.", R.string.talvivel_user_input_label_enter_name_invalid,
				"TalvivelUserName"));
		assertEquals("Dana H.", Talvivel.getUserName());
	}

	@Test
	public void emailScreen() {
		// The account must exist before setup, since the screen prefills its box while it starts.
		shadowOf(AccountManager.get(app)).addAccount(new Account("dana@example.com", "com.google"));
		GetUserEmailActivity screen = Robolectric.setupActivity(GetUserEmailActivity.class);
		assertEquals("dana@example.com", prefilled(screen));
		// "dana@" has no domain, so it is rejected.
		assertEquals("dh@example.com", submit(screen, "dana@", "dh@example.com",
				R.string.talvivel_user_input_label_enter_email_invalid, "TalvivelUserEmail"));
		assertEquals("dh@example.com", Talvivel.getUserEmail());
	}
}
