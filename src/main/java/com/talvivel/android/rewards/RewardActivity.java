/*
 * Shows a web page inside a WebView that it builds in code and places in a placeholder frame, and
 * lets that page trigger native actions through links that use a custom scheme. The page address
 * combines a base URL, the app key, the device's current UTC offset, and the stored email and
 * reward id when they exist. Custom-scheme links open the contacts picker, close the screen, or
 * resend an invite, and progress is reported back to the page by calling page JavaScript
 * functions. After the contacts picker reports a successful invite, the WebView is replaced with
 * one showing the thank-you page.
 */
package com.talvivel.android.rewards;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talvivel.android.Constants;
import com.talvivel.android.R;
import com.talvivel.android.TalvivelService;
import com.talvivel.android.async.ResendInviteTask;
import com.talvivel.android.helpers.Configs;
import com.talvivel.android.helpers.Sms;
import com.talvivel.android.interfaces.ResendInviteCallback;
import com.talvivel.android.invites.ContactsListActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class RewardActivity extends Activity {
    protected WebView webView;
    protected FrameLayout webViewPlaceholder;
    boolean isOnline = false;

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.talvivel_webview_layout);
        initUI();

        final TalvivelService talvivelService = TalvivelService.getInstance();
        talvivelService.trackEvent(Constants.TALVIVEL_EVENT_NAME_USER_VIEWED_INVITE_SPLASH, null, null, true);
    }

    /**
     * The WebView is created only when the field is null, so later calls reuse the same instance
     * and its loaded page. Either way it is added to the newly looked-up placeholder, so any
     * earlier parent must already have released it, because a view can have only one parent.
     */
    protected void initUI() {
        webViewPlaceholder = (FrameLayout) findViewById(R.id.talvivel_webview_placeholder);
        if (webView == null) {
            loadWebview(getUrl("reward"));
        }
        webViewPlaceholder.addView(webView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (webView != null) {
            // Detaching the view from the old layout is what lets initUI attach the same instance
            // to the re-inflated layout, so the page keeps its state instead of reloading.
            webViewPlaceholder.removeView(webView);
        }
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.talvivel_webview_layout);
        initUI();
    }

    private String getUrl(String pageName) {
        String url = Constants.TALVIVEL_WEB_BASE_URL + "?page=" + pageName + "&app_key=" + TalvivelService.getInstance().getAppKey();

        String email = Configs.getInstance().getUserEmail();

        String rewardId = Configs.getInstance().getConfig(Configs.KEY_REWARD_ID);

        String timezone_offset = null;
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // getOffset returns milliseconds, including daylight saving at this instant, and dividing
        // by 1000 gives seconds. For example, UTC+5:30 is 19800000 ms, which is sent as "19800".
        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
        timezone_offset = Integer.toString(offsetFromUtc);

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon().appendQueryParameter("timezone_offset", timezone_offset);

        // Optional values are appended only when stored, so absent ones are left out of the query
        // rather than sent empty.
        if (email != null)
            uriBuilder.appendQueryParameter("email", email);
        if (rewardId != null)
            uriBuilder.appendQueryParameter("reward_id", rewardId);

        url = uriBuilder.build().toString();

        TalvivelService.log(Constants.LOG_LEVEL.INFO, "Displaying Reward URL: " + url);
        return url;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This relies on webView having been created during onCreate.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadWebview(String url) {
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            // Returning true for every URL means the WebView never navigates by itself.
            // Custom-scheme links are dispatched below, and all other links are ignored.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (uri.getScheme().equalsIgnoreCase(Constants.TALVIVEL_SCHEMA)) {
                    String urlPath = uri.toString();
                    if (urlPath.equalsIgnoreCase("talvivel://contacts_list/show")) {
                        // show native contact views
                        Intent intent = new Intent(RewardActivity.this, ContactsListActivity.class);
                        startActivityForResult(intent, Constants.TALVIVEL_CONTACTSLIST_ACTIVITY_CODE);
                    } else if (urlPath.equalsIgnoreCase("talvivel://back")) {
                        RewardActivity.this.finish();
                    } else if (urlPath.startsWith("talvivel://invite/resend/")) {
                        String inviteId = urlPath.substring("talvivel://invite/resend/".length());
                        resendInvite(inviteId);
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // load no network error page
                webView.loadUrl(Constants.TALVIVEL_FILE_NO_NETWORK);
            }
        });
        webView.loadUrl(url);
    }

    @SuppressLint("SimpleDateFormat")
    protected void resendInvite(String inviteId) {
        TalvivelService.log(Constants.LOG_LEVEL.ERROR, inviteId);
        // The page is switched to its sending state before the task starts. The id is inserted
        // inside a single-quoted JavaScript string literal.
        webView.loadUrl("javascript:statusSending('" + inviteId + "');");
        new ResendInviteTask(inviteId, new ResendInviteCallback() {
            @Override
            public void resendInviteStatus(String inviteId, boolean status, String sms, String phoneNumber) {
                if (!status) {
                    webView.loadUrl("javascript:updateStatus('" + inviteId
                            + "', 'Resend Failed. ;-( <br/> Try again later.');");
                } else {
                    // An SMS is sent only when the server response supplies both the message text
                    // and a number.
                    if (sms != null && phoneNumber != null) {
                        ArrayList<Object> phoneNumbers = new ArrayList<Object>();
                        phoneNumbers.add(phoneNumber);
                        Sms.sendSms(phoneNumbers.toArray(), sms);
                    }
                    Calendar c = Calendar.getInstance();
                    // The timestamp uses the device's local time zone, a 12-hour clock and an
                    // AM/PM marker.
                    DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
                    webView.loadUrl("javascript:updateStatus('" + inviteId + "', 'Resent at "
                            + dateFormat.format(c.getTime()) + "');");
                }
            }
        }).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the contacts picker is handled here. The data intent is
        // read without a null check, so the picker is expected to return one.
        if (resultCode == RESULT_OK && requestCode == Constants.TALVIVEL_CONTACTSLIST_ACTIVITY_CODE) {

            boolean inviteSuccessful = data.getBooleanExtra("inviteSuccessful", false);

            // reload webView
            if (inviteSuccessful) {
                // The old view is detached and destroyed before the replacement is created, so the
                // placeholder ends up holding only the new thank-you view.
                webViewPlaceholder.removeView(webView);
                webView.destroy();
                loadWebview(getUrl("thank.you"));
                webViewPlaceholder.addView(webView);
            }
        }
    }
}
