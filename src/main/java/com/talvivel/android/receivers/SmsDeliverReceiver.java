/*
 * Turns the result code of an SMS delivery report into one of three event names and queues that
 * event.
 */
package com.talvivel.android.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvivel.android.Constants;
import com.talvivel.android.TalvivelService;

/**
 * Tracks the delivery report of each SMS that Sms.sendSms sent ("SMS_DELIVERED").
 */
public class SmsDeliverReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String eventName;
		// Only OK and CANCELED are told apart; any other code counts as an unknown error.
		switch (getResultCode()) {
			case Activity.RESULT_OK:
				eventName = Constants.TALVIVEL_EVENT_NAME_SMS_DELIVER_RESULT_OK;
				break;
			case Activity.RESULT_CANCELED:
				eventName = Constants.TALVIVEL_EVENT_NAME_SMS_DELIVER_RESULT_CANCELED;
				break;
			default:
				eventName = Constants.TALVIVEL_EVENT_NAME_SMS_DELIVER_RESULT_UNKNOWN_ERROR;
				break;
		}
		// flushNow is false, so the event goes out with the next autoflush or forced flush.
		TalvivelService.getInstance().trackEvent(eventName, null, null, false);
	}
}
