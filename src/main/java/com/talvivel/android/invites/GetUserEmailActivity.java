package com.talvivel.android.invites;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talvivel.android.Constants;
import com.talvivel.android.R;
import com.talvivel.android.helpers.Configs;
import com.talvivel.android.helpers.Utils;

/**
 * 
 * Used if the email is required for posting an invite
 * 
 * Returns the email in TalvivelUserEmail
 */
public class GetUserEmailActivity extends Activity {
	/**
	 * The stored email read in onCreate. Submit compares against it to decide whether to write the
	 * config.
	 */
	private String userEmail = null;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the layout
		setContentView(R.layout.talvivel_user_input_layout);
		// set my labels
		TextView label = (TextView) findViewById(R.id.talvivel_user_input_textview_label);
		label.setText(R.string.talvivel_user_input_label_enter_email);
		// set my labels
		TextView title = (TextView) findViewById(R.id.talvivel_user_input_textview_title);
		title.setText(R.string.talvivel_user_input_title_enter_email);
		// get the text box
		EditText textBox = (EditText) findViewById(R.id.talvivel_user_input_edittext);
		// check if the user's email is set
		this.userEmail = Configs.getInstance().getUserEmail();
		if (!TextUtils.isEmpty(this.userEmail)) {
			// set the email on the editable
			textBox.setText(this.userEmail);
		}
		// input type of the text box is as email
		textBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
		// focus on the text box
		textBox.requestFocus();
		// show the keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Finishes without setResult, so the caller gets RESULT_CANCELED and no email extra.
		this.finish();
	}

	/** Called when the submit button is clicked */
	public void onSubmitButton(View view) {
		// get the text in the edittext
		EditText textBox = (EditText) findViewById(R.id.talvivel_user_input_edittext);
		// extract email and validate it
		String userEmail = textBox.getText().toString();
		// Invalid input keeps the activity open with a red status message and returns nothing.
		if (!Utils.isValidEmail(userEmail)) {
			// show error text
			TextView status = (TextView) findViewById(R.id.talvivel_user_input_textview_status);
			status.setText(R.string.talvivel_user_input_label_enter_email_invalid);
			status.setTextColor(Color.RED);
		} else {
			// if the email is not empty and does not match the previous email
			// update the local config
			if (!TextUtils.isEmpty(userEmail) && !userEmail.equalsIgnoreCase(this.userEmail)) {
				// Written only when it differs, ignoring case, from the value loaded in onCreate.
				// A null stored value always counts as different.
				Configs.getInstance().setUserEmail(userEmail);
			}
			// send it back to the calling activity
			Intent intent = new Intent();
			// The caller reads the address from the "TalvivelUserEmail" extra.
			intent.putExtra(Constants.TALVIVEL_USER_EMAIL, userEmail);
			setResult(Activity.RESULT_OK, intent);
			this.finish();
		}
	}
}
