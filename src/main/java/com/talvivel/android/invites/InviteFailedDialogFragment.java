/*
 * Shows an alert with a fixed title, message and OK button. OK forwards the fragment to the
 * hosting activity through its listener interface.
 */
package com.talvivel.android.invites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.talvivel.android.R;

/**
 * Tells the user the invites were not sent. Its activity must implement
 * InviteFailedDialogListener.
 */
public class InviteFailedDialogFragment extends DialogFragment {
    public interface InviteFailedDialogListener {
        public void onInviteFailedDialogPositiveClick(DialogFragment dialog);
    }

    private InviteFailedDialogListener _listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity doesn't implement the listener. The
        // listener is set again on every attach, so a recreated activity replaces the old one.
        _listener = (InviteFailedDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built in onCreateDialog, so DialogFragment can rebuild it after the
        // activity is recreated.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.talvivel_invite_failed_title)
                .setMessage(R.string.talvivel_invite_failed_message)
                .setPositiveButton(R.string.talvivel_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment itself is passed so the activity can dismiss it or tell
                        // which dialog was answered.
                        _listener.onInviteFailedDialogPositiveClick(InviteFailedDialogFragment.this);
                    }
                })
                .create();
    }
}
