/*
 * Sends one text message per valid number through the default SmsManager and records each skipped
 * or failed number as a tracked event, queued without an immediate flush. The per-message results
 * arrive later through the SMS_SENT and SMS_DELIVERED broadcasts.
 */
package com.talvivel.android.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;

import com.talvivel.android.Constants;
import com.talvivel.android.TalvivelService;

public class Sms {
	/**
	 * Sends the text to each number, at most TALVIVEL_SMS_SEND_LIMIT per call. The results come
	 * back as the "SMS_SENT" and "SMS_DELIVERED" broadcasts.
	 */
	public static void sendSms(Object[] phoneNumbers, String text) {
		TalvivelService service = TalvivelService.getInstance();
		Context context = service.getContext();
		SmsManager smsManager = SmsManager.getDefault();
		int sent = 0;
		for (Object phoneNumber : phoneNumbers) {
			// Spaces, dashes and brackets are removed before the number is checked and sent.
			String number = PhoneNumberUtils.stripSeparators(String.valueOf(phoneNumber));
			if (!PhoneNumberUtils.isGlobalPhoneNumber(number)) {
				service.trackEvent(Constants.TALVIVEL_EVENT_NAME_SMS_INVALID_NUMBER, String.valueOf(phoneNumber), null, false);
				continue;
			}
			// This check runs after the validity check, so invalid numbers don't count toward the
			// limit. The over-limit event is queued only when another valid number is still
			// waiting, and it records the total count of numbers given.
			if (sent == Constants.TALVIVEL_SMS_SEND_LIMIT) {
				service.trackEvent(Constants.TALVIVEL_EVENT_NAME_SMS_OVER_LIMIT, Integer.toString(phoneNumbers.length), null, false);
				return;
			}
			try {
				// Both intents use request code 0 and an unchanged action, so getBroadcast returns
				// the same pending intents for every message.
				PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"), 0);
				PendingIntent deliveredIntent = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVERED"), 0);
				smsManager.sendTextMessage(number, null, text, sentIntent, deliveredIntent);
				// Only messages handed to SmsManager without an exception count toward the limit.
				sent++;
			} catch (Exception e) {
				TalvivelService.log(Constants.LOG_LEVEL.ERROR, "Sms - sending to " + number + " failed: " + e);
				service.trackEvent(Constants.TALVIVEL_EVENT_NAME_SMS_SEND_EXCEPTION, e.toString(), null, false);
			}
		}
	}
}
