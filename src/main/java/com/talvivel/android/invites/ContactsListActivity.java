/*
 * Hosts the contact picker screen for sending invites. A search box and a select-all toggle drive
 * the list fragment, and the invite button's label follows how many entries are selected. Sending
 * first makes sure the user's email and then name are stored, launching input screens for
 * whichever is missing and resuming in onActivityResult, before sendInvites hands the selected
 * phones and emails to a background task. A non-cancelable progress dialog covers the send:
 * success returns RESULT_OK and closes the screen, while failure shows a dialog and keeps it open.
 * SMS sent and delivered receivers are registered only while the activity is resumed.
 */
package com.talvivel.android.invites;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.talvivel.android.Constants;
import com.talvivel.android.R;
import com.talvivel.android.TalvivelService;
import com.talvivel.android.async.SendInvitesTask;
import com.talvivel.android.helpers.Configs;
import com.talvivel.android.helpers.Utils;
import com.talvivel.android.interfaces.SendInvitesCallback;
import com.talvivel.android.receivers.SmsDeliverReceiver;
import com.talvivel.android.receivers.SmsSentReceiver;

import java.util.HashMap;

public class ContactsListActivity extends FragmentActivity
        implements ContactsListFragment.OnContactsInteractionListener, InviteFailedDialogFragment.InviteFailedDialogListener {
    /**
     * Set once the user types a non-empty query and cleared only by onSearchButtonClicked, where
     * it decides whether that button clears the search or opens the keyboard. Erasing the text by
     * hand leaves it set.
     */
    private boolean _isSearchResultView = false;
    /**
     * Kept as fields so that the same instances registered in onResume are the ones unregistered
     * in onPause.
     */
    private final SmsSentReceiver _smsSentReceiver = new SmsSentReceiver();
    private final SmsDeliverReceiver _smsDeliverReceiver = new SmsDeliverReceiver();
    /**
     * Created in onCreate as non-cancelable, so it stays up until the send callback or inviteDone
     * dismisses it.
     */
    private ProgressDialog _progressDialog;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActionBar is only available from Honeycomb on, hence the version check as well as the
        // null check.
        if (Utils.hasHoneycomb()) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.hide();
        }
        setContentView(R.layout.talvivel_contacts_list);

        // Both initializers look up views and the list fragment from the layout, so they must run
        // after setContentView.
        initializeSearchTextListener();
        // Sets the invite button for whatever the fragment already reports as selected, rather
        // than assuming nothing is.
        initializeButtonBarStates();

        _progressDialog = new ProgressDialog(this);
        _progressDialog.setMessage(getString(R.string.talvivel_please_wait));
        _progressDialog.setCancelable(false);

        TalvivelService.getInstance().trackEvent(Constants.TALVIVEL_EVENT_NAME_USER_VIEWED_CONTACTS_LIST, null, null, true);
    }

    protected void initializeSearchTextListener() {
        EditText searchText = (EditText) findViewById(R.id.talvivel_contacts_list_searchtextbox);
        searchText.addTextChangedListener(new TextWatcher() {
            public void  beforeTextChanged  (CharSequence s, int start, int count, int after)  {
            }
            public void afterTextChanged(Editable s) {
                // change search icon
                ImageView searchButton = (ImageView) findViewById(R.id.talvivel_contacts_list_search);
                // Only switches to the clear icon. Emptying the box does not switch it back;
                // onSearchButtonClicked restores the search icon.
                if (!s.toString().equals("")) {
                    searchButton.setImageResource(R.drawable.talvivel_ic_clear_search_api_holo_light);
                }
            }
            public void  onTextChanged  (CharSequence s, int start, int before, int count) {
                ContactsListFragment contactsListFragment = getContactsListFragment();

                // An empty box becomes a null filter, so the branch below tests a single value.
                String newFilter = !TextUtils.isEmpty(s.toString()) ? s.toString() : null;

                if (newFilter == null) {
                    // An empty query is sent on every empty change without comparing it to the
                    // current one, and _isSearchResultView is left as it was.
                    contactsListFragment.setSearchQuery("");
                } else {
                    _isSearchResultView = true;
                    // Don't do anything if the filter hasn't changed
                    if (contactsListFragment.getSearchQuery() == null || !contactsListFragment.getSearchQuery().equals(newFilter)) {
                        // issue the filter
                        contactsListFragment.setSearchQuery(s.toString());
                    }
                }
            }
        });
    }

    protected void initializeButtonBarStates() {
        ContactsListFragment contactsListFragment = getContactsListFragment();
        // Reuses the selection callback so the button starts with the same colors and label it
        // would get after a click.
        int selectedContactsCount = contactsListFragment.getSelectedCount();
        onContactSelected(selectedContactsCount);
    }

    public void onSearchButtonClicked(View v) {
        ContactsListFragment contactsListFragment = getContactsListFragment();

        EditText searchText = (EditText) findViewById(R.id.talvivel_contacts_list_searchtextbox);
        // In search mode the button clears. setText("") also fires onTextChanged, which sends an
        // empty query, and the explicit setSearchQuery below repeats it before leaving search
        // mode. Otherwise it focuses the box and asks for the soft keyboard.
        if (_isSearchResultView) {
            searchText.setText("");
            ImageButton searchButton = (ImageButton) findViewById(R.id.talvivel_contacts_list_search);
            searchButton.setImageResource(R.drawable.talvivel_ic_search_api_holo_light);
            contactsListFragment.setSearchQuery("");
            _isSearchResultView = false;
        } else {
            searchText.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Both header buttons behave like the system back key.
     */
    public void onBackButtonClicked(View v) {
        super.onBackPressed();
    }

    public void onLogoButtonClicked(View v) {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receivers only hear SMS status broadcasts while the screen is in the foreground.
        // Registration here and removal in onPause must stay paired, since unregistering a
        // receiver that was never registered throws.
        registerReceiver(_smsSentReceiver, new IntentFilter("SMS_SENT"));
        registerReceiver(_smsDeliverReceiver, new IntentFilter("SMS_DELIVERED"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(_smsSentReceiver);
        unregisterReceiver(_smsDeliverReceiver);
    }

    @Override
    public void onContactSelected(int numContactsSelected) {
        Button inviteButton = (Button)findViewById(R.id.talvivel_contacts_list_invite_button);
        // With a selection, the button turns white on blue and its configured label gets
        // ${INSTANT_FEEDBACK} replaced by the count times a configured multiplier. With none, it
        // goes black on light gray with the default label.
        if (numContactsSelected > 0) {
            inviteButton.setTextColor(getResources().getColor(R.color.white));
            inviteButton.setBackgroundColor(getResources().getColor(R.color.holo_blue));
            String activeButtonText = Configs.getInstance().getConfig(Configs.KEY_CONTACTS_VIEW_INSTANT_FEEDBACK_ACTIVE_BUTTON_LABEL);
            // The multiplier config must parse as a float, or parseFloat throws
            // NumberFormatException.
            float instantFeedbackUnitRate =
                    Float.parseFloat(Configs.getInstance().getConfig(Configs.KEY_CONTACTS_VIEW_INSTANT_FEEDBACK_UNIT_PRICE_MULTIPLIER));
            float amount = numContactsSelected*instantFeedbackUnitRate;
            // Whole amounts print without a decimal part. For example, 3 contacts at 2.0 give 6.0,
            // which rounds to itself and shows as 6, while 3 at 1.5 give 4.5 and show as 4.5.
            if (Math.round(amount) == amount) {
                activeButtonText = activeButtonText.replace("${INSTANT_FEEDBACK}", Integer.toString(Math.round(amount)));
            } else {
                activeButtonText = activeButtonText.replace("${INSTANT_FEEDBACK}", Float.toString(amount));
            }
            inviteButton.setText(activeButtonText);
        } else {
            inviteButton.setTextColor(getResources().getColor(R.color.black));
            inviteButton.setBackgroundColor(getResources().getColor(R.color.light_gray2));
            String activeButtonText = Configs.getInstance().getConfig(Configs.KEY_CONTACTS_VIEW_INSTANT_FEEDBACK_DEFAULT_BUTTON_LABEL);
            inviteButton.setText(activeButtonText);
        }
    }

    public void onSelectAllClicked(View view) {
        ContactsListFragment contactsListFragment = getContactsListFragment();

        int totalContacts = contactsListFragment.getTotalCount();
        // An empty list does nothing, not even tracking.
        if(totalContacts == 0)
            return;

        int selectedContacts = contactsListFragment.getSelectedCount();
        int selectableContacts = contactsListFragment.getCurrentSelectableCount();

        // Compares against the fragment's current selectable count rather than its total, so the
        // toggle deselects only when every currently selectable entry is already selected.
        if(selectedContacts == selectableContacts) {
            // selectAll is a toggle, if it is clicked again, deselect all
            contactsListFragment.deSelectAllEntries();
            TalvivelService.getInstance().trackEvent(Constants.TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_DESELECT_ALL, null, null, false);
        } else {
            contactsListFragment.selectAllEntries();
            TalvivelService.getInstance().trackEvent(Constants.TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_SELECT_ALL, null, null, false);
        }

        // update the invite button text according to the number of selections
        onContactSelected(contactsListFragment.getSelectedCount());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // handle results of the user email and user name screens
        if (resultCode == RESULT_OK) {
            // The flow is email, then name if missing, then send.
            if(requestCode == Constants.TALVIVEL_ACTIVITY_USER_INPUT_EMAIL_CODE) {// GetUserEmailActivity
                // The email screen always comes first, so its result still needs the name check. A
                // canceled result from either screen sends nothing and leaves the selection in
                // place.
                if(Configs.getInstance().getUserName() == null) {
                    getUserName();
                } else {
                    sendInvites();
                }
            } else if (requestCode == Constants.TALVIVEL_ACTIVITY_USER_INPUT_NAME_CODE) { //GetUserNameActivity
                sendInvites();
            }
        }
    }

    public void onSendInvitesClicked(View view) {
        ContactsListFragment contactsListFragment = getContactsListFragment();

        // Only the sizes of these arrays are used, to skip the flow when nothing is selected.
        // sendInvites fetches the maps again itself.
        Object[] selectedPhones = contactsListFragment.getSelectedPhones().keySet().toArray();
        Object[] selectedEmails = contactsListFragment.getSelectedEmails().values().toArray();

        if(selectedPhones.length > 0 || selectedEmails.length > 0) {
            if (Configs.getInstance().getUserEmail() == null) {
                // Each prompt is started for a result, and the flow resumes in onActivityResult
                // once it returns RESULT_OK.
                getUserEmail();
            } else if (Configs.getInstance().getUserName() == null) {
                getUserName();
            } else {
                // we already have the user name and email, so just send invites directly
                sendInvites();
            }
        }

        // Tracked on every tap, even when nothing is selected.
        TalvivelService.getInstance().trackEvent(Constants.TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_SEND, null, null, false);
    }

    public void getUserEmail() {
        Intent intent = new Intent(this, GetUserEmailActivity.class);
        startActivityForResult(intent, Constants.TALVIVEL_ACTIVITY_USER_INPUT_EMAIL_CODE);
    }

    public void getUserName() {
        Intent intent = new Intent(this, GetUserNameActivity.class);
        startActivityForResult(intent, Constants.TALVIVEL_ACTIVITY_USER_INPUT_NAME_CODE);
    }

    public void sendInvites() {
        // The fragment's selection maps are read at send time and passed to the task as they are.
        HashMap<String, HashMap<String, String>> selectedPhoneList = getContactsListFragment().getSelectedPhones();
        HashMap<String, HashMap<String, String>> selectedEmailList = getContactsListFragment().getSelectedEmails();

        String userName = Configs.getInstance().getUserName();
        String senderEmail = Configs.getInstance().getUserEmail();
        String talvivelRewardId = Configs.getInstance().getConfig(Configs.KEY_REWARD_ID);

        // Shown before the task starts. It is dismissed on both outcomes of the callback: directly
        // on failure, or through inviteDone on success.
        _progressDialog.setTitle(R.string.talvivel_sending_invites);
        _progressDialog.show();

        SendInvitesTask sendInvitesTask = new SendInvitesTask(userName, senderEmail, selectedPhoneList, selectedEmailList, talvivelRewardId, new SendInvitesCallback() {
            public void sendInvitesStatus(boolean isSuccessful) {
                // The failure dialog's positive button comes back through
                // onInviteFailedDialogPositiveClick.
                if(!isSuccessful) {
                    _progressDialog.dismiss();
                    // Create an instance of the dialog fragment and show it
                    DialogFragment dialog = new InviteFailedDialogFragment();
                    dialog.show(getSupportFragmentManager(), "talvivel_invite_failed");
                } else {
                    inviteDone(true);
                }
            }
        });
        // The task reports back only through the callback above, so nothing after this line waits
        // for the send.
        sendInvitesTask.execute();
    }

    public void onInviteFailedDialogPositiveClick(DialogFragment dialog) {
        // Only closes the progress dialog; this screen stays open
        inviteDone(false);
    }

    /**
     * Dismisses progress on both paths. Only a successful send sets RESULT_OK with
     * inviteSuccessful true and closes the screen; otherwise the screen stays and no result is
     * set.
     */
    public void inviteDone(boolean successful) {
        _progressDialog.dismiss();
        // Send OK status to main app
        if (successful) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("inviteSuccessful",true);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    public ContactsListFragment getContactsListFragment() {
        // Looks the fragment up by its layout id on every call instead of caching it, so it
        // returns null before setContentView has run.
        return (ContactsListFragment) getSupportFragmentManager().findFragmentById(R.id.talvivel_contacts_list);
    }

}
