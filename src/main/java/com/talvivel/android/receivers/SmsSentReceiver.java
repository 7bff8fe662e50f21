/*
 * Turns the result code of each SMS send into an event name, with a separate name for each
 * SmsManager error it recognizes, and queues that event.
 */
package com.talvivel.android.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.talvivel.android.Constants;
import com.talvivel.android.TalvivelService;

/**
 * Tracks the result of each SMS that Sms.sendSms sent ("SMS_SENT").
 */
public class SmsSentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String eventName;
		switch (getResultCode()) {
			case Activity.RESULT_OK:
				eventName = Constants.TALVIVEL_EVENT_NAME_SMS_SENT_RESULT_OK;
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				eventName = Constants.TALVIVEL_EVENT_NAME_SMS_SENT_RESULT_ERROR_GENERIC_FAILURE;
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				eventName = Constants.TALVIVEL_EVENT_NAME_SMS_SENT_RESULT_ERROR_NO_SERVICE;
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				eventName = Constants.TALVIVEL_EVENT_NAME_SMS_SENT_RESULT_ERROR_NULL_PDU;
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				eventName = Constants.TALVIVEL_EVENT_NAME_SMS_SENT_RESULT_ERROR_RADIO_OFF;
				break;
			// Any code not listed above, including codes from newer SmsManager versions, is
			// tracked as an unknown error.
			default:
				eventName = Constants.TALVIVEL_EVENT_NAME_SMS_SENT_RESULT_UNKNOWN_ERROR;
				break;
		}
		// flushNow is false, so the event is sent with the next autoflush or forced flush rather
		// than now.
		TalvivelService.getInstance().trackEvent(eventName, null, null, false);
	}
}
