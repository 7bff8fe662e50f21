/*
 * Gathers the SDK's shared literals in an interface, so each field is implicitly public, static
 * and final, and any class can read them by name or by implementing the interface. They fall into
 * analytics event names, activity codes, storage paths, limits, service endpoints,
 * shared-preference names and keys, logging switches, and a log-level enum.
 */
package com.talvivel.android;

public interface Constants {
	
	/**
	 * Only the string value is data; the constant name is a Java handle, so renaming a constant
	 * leaves the value unchanged, while editing the string changes it everywhere the constant is
	 * read.
	 */
	public static final String TALVIVEL_EVENT_NAME_APP_INSTALL = "app_install";
	public static final String TALVIVEL_EVENT_NAME_APP_ON_CREATE = "app_on_create";
	
	
	public static final String TALVIVEL_EVENT_NAME_SMS_DELIVER_RESULT_OK = "sms_deliver_result_ok";
	public static final String TALVIVEL_EVENT_NAME_SMS_DELIVER_RESULT_CANCELED = "sms_deliver_result_canceled";
	public static final String TALVIVEL_EVENT_NAME_SMS_DELIVER_RESULT_UNKNOWN_ERROR = "sms_deliver_result_unknown_error";
	public static final String TALVIVEL_EVENT_NAME_SMS_SENT_RESULT_OK = "sms_sent_result_ok";
	public static final String TALVIVEL_EVENT_NAME_SMS_SENT_RESULT_ERROR_GENERIC_FAILURE = "sms_sent_result_generic_failure";
	public static final String TALVIVEL_EVENT_NAME_SMS_SENT_RESULT_ERROR_NO_SERVICE = "sms_sent_result_no_service";
	public static final String TALVIVEL_EVENT_NAME_SMS_SENT_RESULT_ERROR_NULL_PDU = "sms_sent_result_error_null_pdu";
	public static final String TALVIVEL_EVENT_NAME_SMS_SENT_RESULT_ERROR_RADIO_OFF = "sms_sent_result_radio_off";
	public static final String TALVIVEL_EVENT_NAME_SMS_SENT_RESULT_UNKNOWN_ERROR = "sms_sent_result_unknown_error";
	public static final String TALVIVEL_EVENT_NAME_SMS_INVALID_NUMBER = "sms_invalid_number";
	public static final String TALVIVEL_EVENT_NAME_SMS_OVER_LIMIT = "sms_over_limit";
	public static final String TALVIVEL_EVENT_NAME_SMS_SEND_EXCEPTION = "sms_send_exception";
	
	public static final String TALVIVEL_EVENT_NAME_USER_VIEWED_CONTACTS_LIST = "user_viewed_contacts_list";
	public static final String TALVIVEL_EVENT_NAME_USER_VIEWED_INVITE_SPLASH = "user_viewed_invite_splash";
	public static final String TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_SCROLL = "user_contacts_list_scroll";
	public static final String TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_SEARCH_TERM = "user_contacts_list_search_term";
	public static final String TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_SELECT_ALL = "user_contacts_list_select_all";
	public static final String TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_DESELECT_ALL = "user_contacts_list_deselect_all";
	public static final String TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_SELECT_INDIVIDUAL_EMAIL = "user_contacts_list_select_individual_email";
	public static final String TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_UNSELECT_INDIVIDUAL_EMAIL = "user_contacts_list_unselect_individual_email";
	/**
	 * These PHONE constants hold values ending in _sms, not _phone, so anything keyed on the
	 * string sees the sms wording.
	 */
	public static final String TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_SELECT_INDIVIDUAL_PHONE = "user_contacts_list_select_individual_sms";
	public static final String TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_UNSELECT_INDIVIDUAL_PHONE = "user_contacts_list_unselect_individual_sms";
	public static final String TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_SEND = "user_contacts_list_send";
	
	public static final String TALVIVEL_EVENT_NAME_ERROR_DEFAULT_SMS_NULL = "default_sms_null";
	public static final String TALVIVEL_EVENT_NAME_ERROR_DEFAULT_URL_NULL = "default_url_null";
	
	
	public static final String TALVIVEL_SDK_VERSION = "talvivel-android-1.0.9";
	
	/**
	 * These are distinct ints from 1 to 5, named as activity codes; a new code must not reuse one
	 * of these values, or the two could not be told apart when compared.
	 */
	public static final int TALVIVEL_ACTIVITY_DEFAULT_CODE = 1;
	public static final int TALVIVEL_ACTIVITY_USER_INPUT_NAME_CODE = 2;
	public static final int TALVIVEL_ACTIVITY_USER_INPUT_EMAIL_CODE = 3;
	public static final int TALVIVEL_ACTIVITY_USER_INPUT_PHONE_CODE = 4;
	public static final int TALVIVEL_CONTACTSLIST_ACTIVITY_CODE = 5;
	public static final String TALVIVEL_USER_NAME = "TalvivelUserName";
	public static final String TALVIVEL_USER_EMAIL = "TalvivelUserEmail";
	public static final String TALVIVEL_USER_PHONE = "TalvivelUserPhone";
	
	public static final String TALVIVEL_SCHEMA = "talvivel";
	public static final String TALVIVEL_API_BASE_URL = "https://api.yoz.io/";
	public static final String TALVIVEL_EVENT_BASE_URL = "https://e.yoz.io/";
	public static final String TALVIVEL_WEB_BASE_URL = "https://web.yoz.io/";
	public static final String TALVIVEL_FILE_NO_NETWORK = "file:///android_asset/no_network.html";
	public static final String TALVIVEL_SERVICE_HANDLER = "TalvivelServiceHandler";
	
	public static final String TALVIVEL_BASE_PATH = "Talvivel";
	public static final String TALVIVEL_CONFIGS_PATH = "Configs.data";
	/**
	 * The product is 300000 milliseconds; it fits in an int before being widened to the long
	 * field.
	 */
	public static final long TALVIVEL_CONFIGS_UPDATE_FREQUENCY = 5 * 60 * 1000;//5 mins in ms
	
	/**
	 * These are counts of events, going by their names: a maximum of 5000 and an autoflush count
	 * of 20.
	 */
	public static final int TALVIVEL_EVENT_QUEUE_MAX_SIZE = 5000;
	public static final int TALVIVEL_EVENT_QUEUE_AUTOFLUSH = 20;
	public static final String TALVIVEL_EVENT_QUEUE_PATH = "EventQueue.data";
	public static final int TALVIVEL_SMS_SEND_LIMIT = 3000;
	
	public static final String TALVIVEL_INSTALL_TRACKED_PATH = "InstallTracked";
	
	/**
	 * Preferences are looked up by exact string, so changing any of these values leaves data
	 * written under the old name or key unreachable.
	 */
	public static final String TALVIVEL_SHARED_PREFERENCE_NAME = "come.talvivel.android.PREFERENCES";
	public static final String TALVIVEL_SHARED_PREFERENCE_SIMULATE = "come.talvivel.android.SIMULATE";
	public static final String TALVIVEL_SHARED_PREFERENCE_KEY_TALVIVEL_UDID = "yozioudid";
	public static final String TALVIVEL_SHARED_PREFERENCE_KEY_EVENTS_COUNT = "eventsCount";
	public static final String TALVIVEL_SHARED_PREFERENCE_KEY_LAST_FETCHED_CONFIGS = "lastFetchedConfigs";
	public static final String TALVIVEL_SHARED_PREFERENCE_KEY_INSTALL_TRACKED = "installTracked";
	public static final String TALVIVEL_SHARED_PREFERENCE_KEY_SIMULATE_HAS_USER_ACCOUNT = "hasUserAccount";
	
	/**
	 * These are compile-time false constants, so branches guarded by them can be removed at
	 * compile time.
	 */
	public static final boolean TALVIVEL_LOG_IMAGE_LOADER = false;
	public static final boolean TALVIVEL_LOG_IMAGE_CACHE = false;
	
	/**
	 * The levels are declared from most to least verbose, so ordinal runs from 0 for VERBOSE to 4
	 * for ERROR; reordering them changes any comparison by ordinal.
	 */
	public enum LOG_LEVEL {VERBOSE, DEBUG, INFO, WARN, ERROR}
	
}
