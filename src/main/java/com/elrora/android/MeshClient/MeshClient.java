/*
 * Runs the main screen of a mesh-networking client: it walks the user through setup prompts, shows
 * connection progress, a peer graph and traffic figures, and reports most UI actions to analytics.
 * Each onResume calls startupChecks, which stops at the first check that had to open a prompt or
 * system screen; otherwise it starts traffic sampling and the splash, wizard and social-login
 * stages, which end in a peer list fetch. Device facts and earlier user choices live in the
 * application singleton and its preferences, which many methods here both read and write.
 * Background results arrive as broadcasts handled by mReceiver, and all delayed UI work runs on
 * one Handler through reschedule.
 */
package com.elrora.android.MeshClient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.elrora.android.MeshClient.graph.D3Graph;
import com.elrora.android.MeshClient.graph.Sparkline;
import com.elrora.android.MeshClient.splash.SplashScreen;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity hosts every screen stage. The splash, wizard, social-login and install views are
 * removed from the layout once finished rather than hidden, so the methods that remove them look
 * the view up and check for null first, which makes a second call a no-op.
 */
public class MeshClient extends Activity {

    public static final String TAG = "MeshClient";

    // Intent request codes

    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Only REQUEST_ENABLE_BT and REQUEST_ENABLE_VPN have a case in onActivityResult; coming back
     * from the location settings screen is handled by the next onResume, which runs startupChecks
     * again.
     */
    private static final int REQUEST_ENABLE_LOCATION = 2;
    private static final int REQUEST_ENABLE_VPN = 3;

    /**
     * These ids key both showDialog and mDialogMap, and dialogStatsName maps each one to an
     * analytics label; onCreateDialog builds a dialog only for the install, extension, location,
     * about and rating ids and returns null for any other id.
     */
    private static final int DIALOG_INSTALL_FIREFOX = 2;
    private static final int DIALOG_INSTALL_EXTENSION = 3;
    private static final int DIALOG_ENABLE_LOCATION = 4;
    private static final int DIALOG_ABOUT = 5;
    private static final int DIALOG_RATING = 6;
    private static final int DIALOG_CREDIT = 7;

    private static final String FIREFOX_PACKAGE_URL = "market://details?id=org.mozilla.firefox";
    private static final String FIREFOX_EXTENSION_URL = "http://meshvendor.example/addon.html";
    static final String FIREFOX_PACKAGE = "org.mozilla.firefox";
    static final String FIREFOX_BETA_PACKAGE = "org.mozilla.firefox_beta";

    /**
     * Action for a local broadcast that makes mReceiver call tryShowDialog with the rating dialog
     * id.
     */
    final static String RATING_DIALOG = ".MeshClient.RATING_DIALOG";

    /** whether the ad bar is enabled */
    public static final boolean adBarEnabled = false;

    /**
     * Holds the dialog built for each id, so tryShowDialog can tell whether it is already on
     * screen and the dismiss listener can find another dialog that is still visible.
     */
    private ConcurrentMap<Integer, Dialog> mDialogMap = new ConcurrentHashMap<Integer, Dialog>();

    private D3Graph d3graph;

    private TextView mTrafficCounter;
    private TextView mTrafficCounterLabel;
    private Button mByteCreditAddMore;
    private Sparkline mTrafficSparkline;

    private Handler mHandler;

    private Preferences mPrefs;

    /**
     * Set when the launching intent carries a "vpn" extra; startVpnService then finishes the
     * activity as soon as the service has been started.
     */
    boolean mStartedForVpn = false;
    /**
     * Set after the user refuses the VPN consent screen, which stops startVpnActivityOrService
     * from prompting again on later resumes until onStop clears it.
     */
    boolean mStartedForVpnCancel = false;
    /**
     * True from a connect press until the CONNECTION_ATTEMPTS_COMPLETE broadcast arrives; it
     * blocks repeat presses and lets startupChecks start the connection after a bluetooth prompt
     * returns.
     */
    boolean mConnecting = false;

    public void toast(int id) {
        toast(getText(id));
    }

    public void toast(CharSequence s) {
        Toast.makeText (this, s, Toast.LENGTH_LONG).show();
    }

    /**
     * The same receiver is registered twice, with the local broadcast manager and with the system,
     * so it gets both local results and the rating-notification click; setupReceivers defines
     * which actions come through which path.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals (MeshClientApplication.CONNECTION_ATTEMPTS_COMPLETE)) {
                // A completion broadcast that arrives with no press outstanding is ignored, so the
                // button text and the toasts only react to an attempt the user started.
                if (mConnecting) {
                    mConnecting = false;

                    long peer_connections = intent.getIntExtra("peer_connections", 0);
                    int internet_connected = intent.getIntExtra("internet_connected", 0);

                    // The outcome label depends on the two extras: for example 2 peer connections
                    // gives "success"; 0 peers with internet_connected 0 gives "no_internet"; 0
                    // peers with internet_connected 1 gives "no_devices". The peer count is also
                    // sent as the event value.
                    if (peer_connections == 0) {
                        if (internet_connected == 0) {
                            EasyTracker.getTracker().sendEvent("ui_action", "connect_result", "no_internet", peer_connections);
                        } else {
                            EasyTracker.getTracker().sendEvent("ui_action", "connect_result", "no_devices", peer_connections);
                        }
                    } else {
                        EasyTracker.getTracker().sendEvent("ui_action", "connect_result", "success", peer_connections);
                    }

                    ((Button) findViewById(R.id.connectButton)).setText(R.string.connect);

                    // Only failures get a toast; a successful attempt shows nothing here, and the
                    // first-connection dialog is driven by the FIRST_PEER and PEER_LIST broadcasts
                    // instead.
                    if (peer_connections == 0) {
                        if (internet_connected == 0) {
                            toast("Could not connect. Try again later after connecting to the internet.");
                        } else {
                            toast("Could not connect. Devices could not be found.");
                        }
                    }
                }
            } else if (action.equals (MeshClientApplication.FIRST_PEER)) {
                onFirstConnection(intent.getStringExtra("name"));
            } else if (action.equals (MeshClientApplication.PEER_LIST)) {
                updatePeerList(intent.getStringExtra("json_str"));
            } else if (action.equals (MeshClientApplication.STATS)) {
                // Each missing extra defaults to 0; the three-argument updateStats puts the sum of
                // the first two into the traffic counter.
                updateStats(
                    intent.getLongExtra ("peer_bytes_down", 0),
                    intent.getLongExtra ("peer_bytes_up", 0),
                    intent.getLongExtra ("bytes_credit", 0));
            } else if (action.equals (RATING_DIALOG)) {
                tryShowDialog(DIALOG_RATING);
            } else if (action.equals (MeshClientApplication.RATING_NOTIFICATION_CLICKED)) {
                // dismissDialog throws IllegalArgumentException when no dialog was ever created
                // for that id through showDialog, which is the case the catch absorbs.
                try {
                    dismissDialog (DIALOG_RATING);
                } catch (IllegalArgumentException e) {
                    // it's ok if it wasn't already showing
                }
            }
        }
    };

    /**
     * Thresholds in the same units as MeshClientNative.getBytesCredit: isCreditLow compares
     * against CREDIT_LOW, and purchaseCredit passes CREDIT_PURCHASE to the native side.
     */
    private long CREDIT_LOW = 700;
    private long CREDIT_PURCHASE = 1000;

    /**
     * Samples traffic once per SLEEP_INTERVAL milliseconds by posting itself again after each run;
     * onPause removes it, and startupChecks restarts it with no delay.
     */
    private class TrafficDataRunnable implements Runnable {
        static final int SLEEP_INTERVAL = 1000;
        public void run() {
            mTrafficSparkline.updateTrafficData();
            reschedule (this, SLEEP_INTERVAL);
        }
    }
    private Runnable mTrafficDataRunnable = new TrafficDataRunnable();

    /**
     * Animates the intro out only if it is still visible, then queues introGoneRunnable 1000 ms
     * later so the fade can play before the view is set to GONE.
     */
    private Runnable splashViewRunnable = new Runnable() {
        public void run() {
            LinearLayout introView = (LinearLayout) findViewById(R.id.splashIntro);
            if (introView.getVisibility() == View.VISIBLE) {
                introView.startAnimation(AnimationUtils.loadAnimation(MeshClient.this, R.anim.fadeout));
                reschedule (introGoneRunnable, 1000);
            }
        }
    };
    /**
     * Only raises a flag on the splash view; the null check covers the case where splashDone has
     * already removed that view from the layout.
     */
    private Runnable splashFadeOutRunnable = new Runnable() {
        public void run() {
            SplashScreen splash = (SplashScreen) findViewById(R.id.splashAnim);
            if (splash != null) {
                splash.fadeOut = true;
            }
        }
    };
    private Runnable splashDoneRunnable = new Runnable() {
        public void run() {
            splashDone();
        }
    };
    private Runnable introGoneRunnable = new Runnable() {
        public void run() {
            findViewById(R.id.splashIntro).setVisibility(View.GONE);
        }
    };
    /**
     * The Runnables are created when the activity is constructed, before setContentView, which
     * works because findViewById only runs inside run().
     */
    private Runnable splashTextBottomFadeIn = fadeInById(R.id.splashTextBottom);
    private Runnable splashLogoFadeIn = fadeInById(R.id.splashLogo);

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i (TAG, "+++ ON CREATE +++ " + this + " saved:" + savedInstanceState);
        // When this instance is not the root of its task it finishes at once, skipping
        // setContentView and receiver registration; onDestroy tolerates that through its catch
        // blocks.
        if (!isTaskRoot()) {
            Log.w (TAG, "Activity is not the root. Finishing Activity instead of launching. " + this);
            finish();
            return;
        }
        setContentView(R.layout.main);

        // The field and the local name point at the same preferences object held by the
        // application singleton.
        Preferences prefs = mPrefs = MeshClientApplication.singleton.mPrefs;
        mHandler = new Handler();

        // The extra only marks why the activity was launched; onStart reads it again because
        // onNewIntent can replace the intent.
        mStartedForVpn = getIntent().hasExtra("vpn");
        mStartedForVpnCancel = false;
        Log.d(TAG, "created for VPN:"+mStartedForVpn);

        // The VPN step runs both here and in every onResume, so a refusal or a pending consent
        // screen is handled by the flags inside startVpnActivityOrService.
        if (MeshClientApplication.singleton.needs_vpn) {
            startVpnActivityOrService();
        }

        d3graph = (D3Graph) findViewById(R.id.D3Graph);

        Button communityButton = (Button) findViewById(R.id.communityButton);
        communityButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EasyTracker.getTracker().sendEvent("ui_action", "button_press", "community", 1L);

                // Tags the community link with medium "android", content "button" and campaign
                // "community" through tagURL.
                Uri u = Uri.parse(tagURL(COMMUNITY_URL, "android", "button", "community"));
                Intent i = new Intent(android.content.Intent.ACTION_VIEW).setData(u);
                startActivity(i);
            }
        });

        final Button connectButton = (Button) findViewById(R.id.connectButton);
        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EasyTracker.getTracker().sendEvent("ui_action", "button_press", "connect", (long) MeshClientApplication.singleton.peer_connections);

                // Ignores presses while an attempt is running; mReceiver clears the flag and
                // restores the button text when the attempt completes.
                if (!mConnecting) {
                    mConnecting = true;
                    connectButton.setText(R.string.connecting);
                    // Records the press time on the Wi-Fi Direct listener before starting service
                    // discovery; the listener can be null, and then only bluetooth is tried.
                    if (MeshClientApplication.singleton.mWifiP2pListener != null) {
                        MeshClientApplication.singleton.mWifiP2pListener.mLastConnectTime = System.currentTimeMillis();
                        MeshClientApplication.singleton.mWifiP2pListener.discoverServices();
                    }
                    // When bluetooth is off, enableBluetooth has just launched the enable request
                    // and returns false; mConnecting stays true, so startupChecks starts the
                    // connection once that request returns.
                    if (enableBluetooth()) {
                        toast(R.string.now_connect);
                        Bluetooth.createAndListen();
                        MeshClientNative.triggerConnections();
                    }
                }
            }
        });

        final LoginButton facebookButton = (LoginButton) findViewById(R.id.authButton);
        // Subclasses the library's own click listener so that super.onClick keeps the normal login
        // behaviour and the analytics event is added after it.
        facebookButton.setOnClickListener(facebookButton.new LoginClickListener(){
            @Override
            public void onClick(View v) {
                super.onClick(v);

                Log.d(TAG, "onClick facebook!");
                EasyTracker.getTracker().sendEvent("ui_action", "button_press", "facebook_login", 0L);
            }
        });

        mTrafficCounter = (TextView) findViewById(R.id.trafficCounter);
        mTrafficSparkline = (Sparkline) findViewById(R.id.trafficSparkline);
        mTrafficSparkline.setSamplingInterval(1L);

        // Receivers are registered before the peer list fetch, so a PEER_LIST broadcast sent in
        // reply can reach mReceiver.
        setupReceivers();

        MeshClientApplication.singleton.fetchPeerList();

        final String utm_source = prefs.getString("utm_source", null);
        boolean returned = prefs.getBoolean("returned", false);

        // The return button is offered once per install: "returned" is stored before the package
        // lookup, so it is never retried even when the lookup fails.
        if (utm_source != null && !returned) {
            prefs.putBoolean("returned", true);
            try {
                PackageManager pm = getPackageManager();

                if (!"og.android.tether".equals(utm_source)) {
                    // getApplicationInfo throws NameNotFoundException when the package is not
                    // installed; the empty catch then leaves the return button hidden.
                    ApplicationInfo ai = pm.getApplicationInfo (utm_source, 0);
                    final Button b = (Button) findViewById(R.id.returnButton);
                    EasyTracker.getTracker().sendEvent("ui_action", "create_button", utm_source, 0L);
                    b.setText("Return to " + pm.getApplicationLabel(ai));
                    b.setVisibility(View.VISIBLE);
                    b.setOnClickListener(new View.OnClickListener() {
                        public void onClick (View v) {
                            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "return_to", 0L);

                            // Opens the source package's launcher entry and then hides the button,
                            // so it works only once per run.
                            Intent i = getPackageManager().getLaunchIntentForPackage(utm_source);
                            i.addCategory(Intent.CATEGORY_LAUNCHER);
                            MeshClient.this.startActivity(i);
                            b.setVisibility(View.GONE);
                        }
                    });
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // Until a first connection is recorded, the install panel suggests installing on a second
        // device; which image and text it shows depends on isPhone() and, when that is false, on
        // the second application check.
        if (!prefs.getBoolean("made_first_connection", false)) {
            ImageView installImage = (ImageView) findViewById(R.id.install_image);
            TextView title = (TextView) findViewById(R.id.install_text);
            TextView desc = (TextView) findViewById(R.id.text_another);
            if (!MeshClientApplication.singleton.isPhone()) {
                title.setText(R.string.install_phone);
                if (MeshClientApplication.singleton.isAmazon()) {
                    installImage.setImageResource(R.drawable.solid_phone_no_play);
                    desc.setText(R.string.generic_install);
                } else {
                    installImage.setImageResource(R.drawable.solid_phone);
                    desc.setText(R.string.install_from_google_play);
                }
            } else {
                title.setText(R.string.install_tablet);
                installImage.setImageResource(R.drawable.solid_tablet);
                desc.setText(R.string.install_from_google_play);
            }
        } else {
            hideInstallLayout();
        }
    }

    /**
     * Maps dialog ids to analytics labels; an id with no case becomes "unknown_" plus the number,
     * for example 9 gives "unknown_9", and Locale.US keeps the digits ASCII.
     */
    String dialogStatsName(int id) {
        String name;
        switch(id) {
            case DIALOG_INSTALL_FIREFOX:
                name = "firefox";
                break;
            case DIALOG_INSTALL_EXTENSION:
                name = "extension";
                break;
            case DIALOG_ENABLE_LOCATION:
                name = "location";
                break;
            case DIALOG_ABOUT:
                name = "about";
                break;
            case DIALOG_RATING:
                name = "rating";
                break;
            case DIALOG_CREDIT:
                name = "credit";
                break;
            default:
                name = String.format(Locale.US, "unknown_%d", id);
                break;
        }
        return name;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The platform calls onCreateDialog only the first time an id is shown through showDialog
        // and reuses the dialog afterwards, so these two analytics calls fire once per id for this
        // activity.
        EasyTracker.getTracker().sendEvent("ui_action", "create_dialog", dialogStatsName(id), 0L);
        EasyTracker.getTracker().sendView(dialogStatsName(id));

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

        Dialog dialog = null;
        switch(id) {
            case DIALOG_INSTALL_FIREFOX:
                dialog = new AlertDialog.Builder (this)
                    .setMessage(R.string.dialog_install_firefox)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "firefox_positive", 0L);

                            // Clears the extension flag and records when the install began, so
                            // checkFirefoxExtension prompts for the extension once the browser
                            // store page has been visited.
                            mPrefs.putBoolean("firefox_extension_installed", false);
                            mPrefs.putLong("start_on_firefox_install", System.currentTimeMillis());
                            Intent firefoxInstall = new Intent(android.content.Intent.ACTION_VIEW);
                            firefoxInstall.setData(Uri.parse(FIREFOX_PACKAGE_URL));
                            startActivity(firefoxInstall);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "firefox_negative", 0L);

                            // Storing firefox_declined makes both browser checks return true from
                            // then on, so neither install prompt comes back.
                            dialog.cancel();
                            mPrefs.putBoolean("firefox_declined", true);
                        }
                    })
                    .create();
                break;

            case DIALOG_INSTALL_EXTENSION:
                dialog = new AlertDialog.Builder (this)
                    .setMessage(R.string.dialog_install_extension)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "extension_positive", 0L);

                            Intent extensionInstall = new Intent(android.content.Intent.ACTION_VIEW)
                                .setData(Uri.parse(FIREFOX_EXTENSION_URL));
                            // Points the extension link at the stable browser package, and falls
                            // back to the beta package when the stable one is not installed.
                            String installedPackage = FIREFOX_PACKAGE;
                            if (!MeshClientApplication.singleton.isPackageInstalled(FIREFOX_PACKAGE)) {
                                installedPackage = FIREFOX_BETA_PACKAGE;
                            }
                            extensionInstall.setPackage (installedPackage);
                            // The flag is set as soon as the user accepts, before the install is
                            // known to succeed, so checkFirefoxExtension stops prompting after
                            // this press.
                            mPrefs.putBoolean("firefox_extension_installed", true);
                            startActivity(extensionInstall);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "extension_negative", 0L);

                            dialog.cancel();
                        }
                    })
                    .create();
                break;
            case DIALOG_ENABLE_LOCATION:
                dialog = new AlertDialog.Builder (this)
                    .setMessage(R.string.dialog_enable_location)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "location_positive", 0L);

                            // There is no case for REQUEST_ENABLE_LOCATION in onActivityResult;
                            // when the settings screen closes, onResume runs startupChecks and
                            // checks the location providers again.
                            startActivityForResult(
                                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                REQUEST_ENABLE_LOCATION);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EasyTracker.getTracker().sendEvent("ui_action", "button_press", "location_negative", 0L);

                            // Declining is tolerated only when the application reports cached
                            // peers; without them the activity shows a toast and finishes.
                            if (MeshClientApplication.singleton.checkPeerCache()) {
                                dialog.cancel();
                            } else {
                                Log.d(TAG, "Location declined and no cached peers, exiting.");
                                toast(R.string.location_not_enabled);
                                dialog.cancel();
                                finish();
                            }
                        }
                    })
                    .create();
                break;
            case DIALOG_ABOUT:
                dialog = dialogAbout();
                break;
            case DIALOG_RATING:
                dialog = dialogRating();
                break;
            default:
                break;
        }

        if (dialog != null) {
            mDialogMap.put(id, dialog);
            // After any dismiss, analytics gets the screen that is now in front: the first dialog
            // in the map that is still showing, or the main screen under TAG when none is. With
            // several dialogs showing, which one is reported follows the map's iteration order.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dc) {
                    for (Map.Entry<Integer, Dialog> e: mDialogMap.entrySet()) {
                        Dialog d = e.getValue();
                        if (d.isShowing()) {
                            EasyTracker.getTracker().sendView(dialogStatsName(e.getKey()));
                            return;
                        }
                    }
                    EasyTracker.getTracker().sendView(TAG);
                }
            });
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.i (TAG, "++ ON START ++ " + this);
        // Read again on each start because onNewIntent may have replaced the intent since
        // onCreate.
        mStartedForVpn = getIntent().hasExtra("vpn");
        EasyTracker.getInstance().activityStart(this);
    }

    /**
     * Runs the setup steps in order and returns at the first one that had to open a prompt; that
     * prompt's result handler, or the next onResume, runs this method again. Only after all checks
     * pass does it start sampling, resume a pending connect and move on to the splash stage.
     */
    private void startupChecks() {
        // Short-circuit order: bluetooth is checked unless the user declined it; a disabled
        // location provider blocks only when no cached peers exist, although its dialog is still
        // shown; then the browser install and extension checks.
        if ( (!MeshClientApplication.singleton.bluetooth_declined && !enableBluetooth() )
        ||
           (!checkLocationProvider() && !MeshClientApplication.singleton.checkPeerCache()) ||
          !checkFirefoxInstallation() ||
          !checkFirefoxExtension()) {
            return;
        }

        // reschedule drops any queued copy first, so repeated passes through this method never run
        // two sampling loops.
        reschedule(mTrafficDataRunnable, 0);

        updateSparkline();

        // Covers a connect press made while bluetooth was off: the enable request has returned, so
        // the connection starts now.
        if (mConnecting) {
            toast(R.string.now_connect);
            MeshClientNative.triggerConnections();
            if (MeshClientApplication.singleton.mWifiP2pListener != null) {
                MeshClientApplication.singleton.mWifiP2pListener.discoverServices();
            }
        }

        maybeSplash();
    }

    @Override
    protected void onNewIntent (Intent intent) {
        Log.d(TAG, "onNewIntent " + this + " " + intent);
        // Storing the new intent lets onStart re-read the "vpn" extra and onResume see an NFC
        // discovery action.
        setIntent(intent);
    }

    /**
     * Runs three chained async Graph requests when a session is open: the user's own record, then
     * the friends who use the app, then each of those friends' app-using friends. The chain ends
     * by storing the two counts in preferences; any error is reported and stops the chain at that
     * step.
     */
    public void checkFacebook() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            Log.d(TAG, "Facebook Session is open!");
            hideFacebook();

            Request.newMeRequest (session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (response.getError() != null) {
                        ErrorReporter.r(TAG, "user", response.getError().getException());
                    } else {
                        // The auth event is sent only the first time a user id is stored; later
                        // resumes just overwrite the same key.
                        if (mPrefs.getString("facebook_id", null) == null) {
                            EasyTracker.getTracker().sendEvent("ui_automation", "auth", "facebook_auth", 0L);
                        }
                        mPrefs.putString("facebook_id", user.getId());

                        Bundle params = new Bundle();
                        // FQL query for the user's friends who also use the app, returning uid and
                        // name.
                        params.putString("q",
                            "SELECT uid, name FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me()) and is_app_user=1");
                        Request request = new Request(
                            session,
                            "/fql",
                            params,
                            HttpMethod.GET,
                            new Request.Callback() {
                                public void onCompleted(Response response) {
                                    if (response.getError() != null) {
                                        ErrorReporter.r(TAG, "friends", response.getError().getException());
                                    } else {
                                        Collection<GraphUser> friends = Request.typedListFromResponse(response, GraphUser.class);

                                        JSONObject m = new JSONObject();

                                        for (GraphUser f : friends) {
                                            // The FQL result names the key "uid", while getId
                                            // reads "id", so the value is copied before use.
                                            f.setProperty("id", f.getProperty("uid"));
                                            try {
                                                // Builds a multi-query object keyed by friend id,
                                                // each value selecting that friend's app-using
                                                // friends except the user; for friends 11 and 12 it
                                                // holds two queries, keyed "11" and "12".
                                                m.put(f.getId(),
                                                    "SELECT uid, name FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = " + f.getId() + " AND uid2 != me()) and is_app_user=1");
                                            } catch (JSONException e) {
                                                Log.e(TAG, "", e);
                                            }
                                        }

                                        Bundle p = new Bundle();
                                        p.putString("q", m.toString());
                                        Request r = new Request(
                                            Session.getActiveSession(),
                                            "/fql",
                                            p,
                                            HttpMethod.GET,
                                            new Request.Callback() {
                                                @Override
                                                public void onCompleted(Response response) {
                                                    if (response.getError() != null) {
                                                        ErrorReporter.r(TAG, "foafs", response.getError().getException());
                                                    } else {
                                                        // Keying by id counts shared friends once: result
                                                        // sets {a, b}, {b, c} and {} give three entries, not
                                                        // four.
                                                        HashMap<String, GraphUser> foafs = new HashMap<String, GraphUser>();
                                                        GraphMultiResult m = response.getGraphObjectAs(GraphMultiResult.class);
                                                        for (GraphObject r : m.getData()) {
                                                            Collection<GraphUser> fs = r.getPropertyAsList("fql_result_set", GraphUser.class);
                                                            for (GraphUser f: fs) {
                                                                f.setProperty("id", f.getProperty("uid"));
                                                                foafs.put(f.getId(), f);
                                                            }
                                                        }
                                                        // Stored as "friends,friends-of-friends", for
                                                        // example "3,5" for 3 friends and 5 distinct
                                                        // friends-of-friends.
                                                        mPrefs.putString("facebook_metrics", String.format(Locale.US, "%d,%d", friends.size(), foafs.size()));
                                                        StatsReporter.updateOSStats();
                                                    }
                                                }
                                            });
                                        r.executeAsync();
                                    }
                                }
                            });
                        request.executeAsync();
                    }
                }
            }).executeAsync();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i (TAG, "+ ON RESUME + " + this);

        if (MeshClientApplication.singleton.needs_vpn) {
            startVpnActivityOrService();
        }

        // Only NFC discovery intents are parsed, and onStop replaces the intent, so the same
        // intent is not handled again on a later resume.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            parseNfc(getIntent());
        }

        // Creation is retried on each resume while the field is null; a NoClassDefFoundError from
        // its construction is ignored and leaves the field null.
        try {
            if (mNfcCreator == null) {
                mNfcCreator = new NfcCreator(this);
            }
        } catch (NoClassDefFoundError e) {}

        // The preference defaults to true, so the Wi-Fi Direct listener is resumed unless
        // "enabled" was stored as false.
        if ( mPrefs.getBoolean("enabled", true) && (MeshClientApplication.singleton.mWifiP2pListener != null)) {
            MeshClientApplication.singleton.mWifiP2pListener.onResume();
        }

        // trigger the UI flow
        startupChecks();

        // Runs after startupChecks, so a session opened during login is picked up on the resume
        // that follows it.
        checkFacebook();
    }

    @TargetApi(9)
    private void parseNfc(Intent intent) {
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
            NfcAdapter.EXTRA_NDEF_MESSAGES);
        // the first record of the first message carries the JSON payload
        if (rawMsgs == null || rawMsgs.length == 0 || !(rawMsgs[0] instanceof NdefMessage)) {
            Log.d(TAG, "NFC: no NDEF message");
            return;
        }
        NdefMessage msg = (NdefMessage) rawMsgs[0];
        NdefRecord[] records = msg.getRecords();
        if (records == null || records.length == 0 || records[0] == null || records[0].getPayload() == null) {
            Log.d(TAG, "NFC: no NDEF record");
            return;
        }
        // The payload bytes are decoded with the platform default charset and must hold one JSON
        // object.
        String text = new String(records[0].getPayload());
        Log.d(TAG, "NFC: "+text);

        JSONObject o;

        try {
            o = new JSONObject(text);
        } catch (JSONException e) {
            ErrorReporter.r(TAG, "parseNfc", e);
            return;
        }

        // Falls back to a localized unknown-device string when the payload has no "name" or it
        // cannot be read.
        String name = getString(R.string.unknown_device_name);
        if (o.has("name")) {
            try {
                name = o.getString("name");
            } catch (JSONException e) {
                ErrorReporter.r(TAG, "Nfc name", e);
            }
        }

        // Each section has its own try, so a bad "bluetooth" block does not stop the "wifi_direct"
        // block; the expected shape is {"bluetooth": {"mac": ..., "channel": ...}, "wifi_direct":
        // {"mac": ...}}.
        if (o.has("bluetooth")) {
            try {
                JSONObject bluetooth = o.getJSONObject("bluetooth");
                MeshClientNative.insertPeer(
                    bluetooth.getString("mac"),
                    bluetooth.getInt("channel"), true, true, true);
            } catch (JSONException e) {
                ErrorReporter.r(TAG, "Nfc bluetooth", e);
            }
        }

        if (o.has("wifi_direct")) {
            try {
                JSONObject wifiDirect = o.getJSONObject("wifi_direct");

                if (MeshClientApplication.singleton.mWifiP2pListener != null) {
                    MeshClientApplication.singleton.mWifiP2pListener.supportsElroRa(
                        wifiDirect.getString("mac"), true);
                }
            } catch (JSONException e) {
                ErrorReporter.r(TAG, "Nfc wifi_direct", e);
            }
        }
    }

    /**
     * Starts the VPN service; when the activity was launched only for the VPN it finishes right
     * after.
     */
    private void startVpnService() {
        Log.d(TAG, "startVpnService");
        startService(new Intent(this, MeshClientVpnService.class));
        if (mStartedForVpn) {
            Log.d(TAG, "startedForVpn, finishing");
            finish();
        }
    }

    @TargetApi(14)
    private void startVpnActivityOrService() {
        Log.d(TAG, "startVpnActivityOrService");
        // prepare returns null when consent has already been given, so the service can start with
        // no screen shown.
        Intent vpnIntent = MeshClientVpnService.prepare(this);
        if (vpnIntent == null) {
            startVpnService();
        } else if (mStartedForVpnCancel || MeshClientApplication.singleton.waiting_for_vpn_result) {
            Log.d(TAG, "waiting for VPN result!");
        } else {
            Log.d(TAG, "startActivityForResult for VPN prepare");
            try {
                // The flag is set before launching, so a resume that happens before the result
                // arrives does not open a second consent screen; if launching throws, the VPN is
                // marked broken instead.
                MeshClientApplication.singleton.waiting_for_vpn_result = true;
                EasyTracker.getTracker().sendEvent("ui_automation", "vpn", "request", 0L);
                startActivityForResult(vpnIntent, REQUEST_ENABLE_VPN);
            } catch (java.lang.RuntimeException e) {
                EasyTracker.getTracker().sendEvent("ui_automation", "vpn", "broken", 0L);
                MeshClientApplication.singleton.vpn_broken = true;
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every startActivityForResult call in this activity passes through here, including those
        // made from dialogs, so each request code is logged as a text label.
        EasyTracker.getTracker().sendEvent("ui_automation", "start_activity", ""+requestCode, 0L);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, String.format(Locale.US, "onActivityResult %s %d %d %s", this, requestCode, resultCode, data));
        EasyTracker.getTracker().sendEvent("ui_automation", "activity_result", ""+requestCode, (long) resultCode);
        Session session = Session.getActiveSession();
        // The login session gets the result first; if it consumes the result, the request codes
        // below are not checked.
        if (session != null) {
            if (session.onActivityResult (this, requestCode, resultCode, data)) {
                return;
            }
        }
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // A refusal is stored application-wide so that startupChecks skips the bluetooth
                // step when it runs again just below.
                if (resultCode != RESULT_OK) {
                    // user said no to bluetooth startup
                    MeshClientApplication.singleton.bluetooth_declined = true;
                }
                startupChecks();
                break;
            case REQUEST_ENABLE_VPN:
                // The flag is cleared for any result so a later resume may prompt again; only OK
                // starts the service, and only RESULT_CANCELED blocks prompting until onStop.
                MeshClientApplication.singleton.waiting_for_vpn_result = false;
                if (resultCode == RESULT_OK) {
                    EasyTracker.getTracker().sendEvent("ui_automation", "vpn", "accept", 0L);
                    startVpnService();
                } else if (resultCode == RESULT_CANCELED) {
                    EasyTracker.getTracker().sendEvent("ui_automation", "vpn", "reject", 0L);
                    mStartedForVpnCancel = true;
                }
                break;
        }
    }

    /**
     * Shows the dialog only when none was built for the id or the built one is not visible, so
     * repeated calls from broadcasts or checks do not stack it.
     */
    private void tryShowDialog(int id) {
        Dialog dialog = mDialogMap.get(id);
        if (dialog == null || !dialog.isShowing()) {
            showDialog(id);
        }
    }

    /**
     * Returns true only when the adapter is already on. False means an enable request was launched
     * or could not be launched. With no enable activity and no Wi-Fi Direct support, the activity
     * finishes; with Wi-Fi Direct, it goes on as after a refusal.
     */
    private boolean enableBluetooth() {
        boolean r = true;
        if (!Bluetooth.checkAdapter()) {
            Intent i = new Intent (BluetoothAdapter.ACTION_REQUEST_ENABLE);
            try {
                startActivityForResult (i, REQUEST_ENABLE_BT);
            } catch (ActivityNotFoundException e) {
                ErrorReporter.r (TAG, "request enable bluetooth", e);
                if (!MeshClientApplication.singleton.isWifiDirectSupported()) {
                    toast (R.string.bt_not_supported_exiting);
                    finish();
                } else {
                    // Marking bluetooth as declined before calling startupChecks makes that call
                    // skip the bluetooth step, so it cannot land back here.
                    MeshClientApplication.singleton.bluetooth_declined = true;
                    startupChecks();
                }
            }
            // False in both branches: either a request screen is open, or launching failed and the
            // error path above already acted.
            r = false;
        }
        return r;
    }

    /**
     * Three outcomes: neither network nor GPS is supported, which returns true and shows a toast
     * only when the passive provider has no last location; a supported provider is enabled, which
     * returns true; or supported providers are all off, which opens the enable dialog and returns
     * false.
     */
    private boolean checkLocationProvider() {
        boolean result = true;
        LocationManager lm = (LocationManager) getSystemService (Context.LOCATION_SERVICE);
        if (!MeshClientApplication.singleton.isProviderSupported (LocationManager.NETWORK_PROVIDER)
        && !MeshClientApplication.singleton.isProviderSupported (LocationManager.GPS_PROVIDER)
        ) {
            if (lm.getLastKnownLocation (LocationManager.PASSIVE_PROVIDER) == null) {
                toast (R.string.location_not_supported);
            }
        } else if ((MeshClientApplication.singleton.isProviderSupported (LocationManager.NETWORK_PROVIDER)
                    && lm.isProviderEnabled (LocationManager.NETWORK_PROVIDER))
                || (MeshClientApplication.singleton.isProviderSupported (LocationManager.GPS_PROVIDER)
                    && lm.isProviderEnabled (LocationManager.GPS_PROVIDER))) {
            /* provider supported and enabled */
        } else {
            /* provider supported but not enabled */
            showDialog (DIALOG_ENABLE_LOCATION);
            result = false;
        }
        return result;
    }

    /** prompt the user to install firefox **/
    private boolean checkFirefoxInstallation() {
        // Prompts only on non-phones that have neither browser package, have not declined, and
        // lack VPN support; in every other case the check passes.
        boolean result = false;
        if (!MeshClientApplication.singleton.isPhone() &&
            !MeshClientApplication.singleton.isPackageInstalled(FIREFOX_PACKAGE) &&
            !MeshClientApplication.singleton.isPackageInstalled(FIREFOX_BETA_PACKAGE) &&
            !mPrefs.getBoolean("firefox_declined", false) &&
            !MeshClientApplication.singleton.isVpnSupported()) {
            tryShowDialog(DIALOG_INSTALL_FIREFOX);
        } else {
            result = true;
        }
        return result;
    }

    /** prompt the user to install the firefox extension **/
    private boolean checkFirefoxExtension() {
        // Passes once firefox_extension_installed is true, which the extension dialog sets on
        // accept and the browser install dialog resets to false.
        boolean result = false;
        if (!MeshClientApplication.singleton.isPhone() &&
            !mPrefs.getBoolean("firefox_declined", false) &&
            !mPrefs.getBoolean("firefox_extension_installed", false) &&
            !MeshClientApplication.singleton.isVpnSupported()) {
            tryShowDialog(DIALOG_INSTALL_EXTENSION);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * The first five actions come only through the local broadcast manager; the
     * rating-notification action comes through the system-wide registration, so it must be sent as
     * a normal broadcast to reach mReceiver.
     */
    private void setupReceivers() {
        IntentFilter filter;
        filter = new IntentFilter();

        filter.addAction (RATING_DIALOG);
        filter.addAction (MeshClientApplication.CONNECTION_ATTEMPTS_COMPLETE);
        filter.addAction (MeshClientApplication.FIRST_PEER);
        filter.addAction (MeshClientApplication.PEER_LIST);
        filter.addAction (MeshClientApplication.STATS);

        LocalBroadcastManager lm = LocalBroadcastManager.getInstance(this);
        lm.registerReceiver(mReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(MeshClientApplication.RATING_NOTIFICATION_CLICKED);

        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i (TAG, "- ON PAUSE - " + this);
        // Pauses Wi-Fi Direct work and removes the sampling loop and three splash Runnables; the
        // fade-in Runnables and introGoneRunnable are not removed here.
        if (MeshClientApplication.singleton.mWifiP2pListener != null) {
            MeshClientApplication.singleton.mWifiP2pListener.onPause();
        }

        mHandler.removeCallbacks(mTrafficDataRunnable);
        mHandler.removeCallbacks(splashDoneRunnable);
        mHandler.removeCallbacks(splashFadeOutRunnable);
        mHandler.removeCallbacks(splashViewRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i (TAG, "-- ON STOP -- " + this);
        // Closes any open VPN consent screen started from this activity and clears the pending
        // flag, so the next visit can prompt again.
        if (MeshClientApplication.singleton.waiting_for_vpn_result) {
            finishActivity(REQUEST_ENABLE_VPN);
            MeshClientApplication.singleton.waiting_for_vpn_result = false;
        }
        mStartedForVpnCancel = false;
        // Replaces the intent with the one from intentToStartActivity, so the next onStart and
        // onResume read that intent instead of the one last delivered.
        setIntent (MeshClientApplication.intentToStartActivity(this));
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i (TAG, "--- ON DESTROY --- " + this);
        // Unregistering throws IllegalArgumentException when the receiver was never registered,
        // which happens when onCreate finished early because the activity was not the task root.
        try {
            LocalBroadcastManager lm = LocalBroadcastManager.getInstance(this);
            lm.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
        }
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
        }
        // Dismissing here keeps the first-connection dialog from outliving the activity window.
        dismissFirstConnectionDialog();
    }

    /**
     * Held outside the managed-dialog map because it is built with a peer name and shown directly.
     */
    private Dialog mFirstConnectionDialog;

    private void showFirstConnectionDialog(String name) {
        // Builds a fresh dialog only when none is showing, so a second peer during the dialog does
        // not open another one.
        if (mFirstConnectionDialog == null || !mFirstConnectionDialog.isShowing()) {
            mFirstConnectionDialog = dialogFirstConnection(name);
            mFirstConnectionDialog.show();
        }
    }

    private void dismissFirstConnectionDialog() {
        if (mFirstConnectionDialog != null) {
            mFirstConnectionDialog.dismiss();

            mFirstConnectionDialog = null;
        }
    }

    void hideInstallLayout() {
        View v = findViewById(R.id.install);
        if (v != null) {
            ViewGroup g = (ViewGroup) v.getParent();
            g.removeView(v);
        }
    }

    private Dialog dialogFirstConnection (String name) {

        EasyTracker.getTracker().sendEvent("ui_action", "create_dialog", "first_conn", 0L);

        String message = getString(R.string.dialog_first_connection);
        // "$1" in the localized text is replaced by the peer name in double quotes, so a name
        // Tablet appears as "Tablet".
        message = message.replace("$1", "\""+name+"\"");
        Dialog dialog = new AlertDialog.Builder (this)
            .setCancelable(false)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    EasyTracker.getTracker().sendEvent("ui_action", "button_press", "first_conn_positive", 0L);
                    dialog.dismiss();
                }
            })
            .create();
        return dialog;
    }

    private void onFirstConnection (String name) {
        // Acts only after the social-login stage is done and only for the first connection; the
        // flag is stored before showing, so later FIRST_PEER or PEER_LIST messages do nothing.
        if (mPrefs.getBoolean("facebook_seen", false) && !mPrefs.getBoolean("made_first_connection", false)) {
            mPrefs.putBoolean("made_first_connection", true);
            showFirstConnectionDialog(name);
            hideInstallLayout();
            MeshClientApplication.singleton.onFirstConnection();
        }
    }

    // prompt for credit purchase
    private Dialog dialogCounter() {
        // The amount and price strings are fixed here and substituted for "$1" in the two
        // localized templates below.
        String bytesAmount = "100MB";

        String priceAmount = "$0.00 (for a limited time)";

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View counterView = layoutInflater.inflate(R.layout.purchase_credit_dialog, (ViewGroup) findViewById(R.layout.main));

        Dialog dialog = new Dialog (this);
        dialog.setContentView (counterView);
        dialog.setTitle(R.string.purchase_credit_title);

        TextView msgView = (TextView) dialog.findViewById(R.id.purchaseCreditMessage);
        String msg = getString (R.string.purchase_credit_message);
        msg = msg.replace("$1", bytesAmount);
        msgView.setText(msg);

        TextView priceView = (TextView) dialog.findViewById(R.id.purchaseCreditPrice);
        String price = getString (R.string.purchase_credit_price);
        price = price.replace("$1", priceAmount);
        priceView.setText(price);

        Button declineCredit = (Button) dialog.findViewById(R.id.declineCredit);
        declineCredit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button purchaseCredit = (Button) dialog.findViewById(R.id.purchaseCredit);
        purchaseCredit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Purchase first, then reset the low-credit display, then close; purchaseCredit
                // also refreshes the counter text.
                purchaseCredit();
                creditLowDisable();
                dialog.dismiss();
            }
        });
        return dialog;
    }

    private Dialog dialogAbout() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View aboutView = layoutInflater.inflate(R.layout.about_dialog, (ViewGroup) findViewById(R.layout.main));
        Dialog dialog = new Dialog(this);
        dialog.setContentView(aboutView);
        dialog.setTitle(R.string.about);
        // The dialog's own title view is reached through android.R.id.title so it can be made bold
        // and centered.
        TextView aboutTitle = (TextView) dialog.findViewById(android.R.id.title);
        aboutTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        aboutTitle.setGravity(Gravity.CENTER);
        TextView appName = (TextView) dialog.findViewById(R.id.about_app_name);
        appName.setText(appName.getText() + " v" + MeshClientApplication.singleton.getVersionName());

        String aboutText = MeshClientApplication.singleton.readRawResource(R.raw.about);

        if (aboutText != null) {
            // Splits the raw about text into four parts: group 1 is the leading lines that contain
            // "http"; group 2 is the first header line ending in a colon; group 3 is the text up
            // to the next header; group 4 is that second header line, which must also end in a
            // colon.
            Matcher m = Pattern.compile("((?:^[^\n]*?http[^\n]*\n+)*)([^:\n]+:)\n((?:.*?)\n*?)\n([^:\n]+:)\n", Pattern.DOTALL | Pattern.MULTILINE).matcher(aboutText);
            if (m.find() && m.groupCount() == 4) {
                TextView urls = (TextView) dialog.findViewById(R.id.about_urls);
                urls.setText(m.group(1));

                TextView testersHeader = (TextView) dialog.findViewById(R.id.about_testers_header);
                testersHeader.setText(m.group(2));

                TextView testers = (TextView) dialog.findViewById(R.id.about_testers);
                testers.setText(m.group(3));

                TextView sourcesHeader = (TextView) dialog.findViewById(R.id.about_sources_header);
                sourcesHeader.setText(m.group(4));

                TextView sources = (TextView) dialog.findViewById(R.id.about_sources);
                // Everything after the second header line goes to the sources view.
                sources.setText(aboutText.substring(m.end()));
            } else {
                Log.d(TAG, "about file not matched!");
            }
        }

        Button aboutPositive = (Button) dialog.findViewById(R.id.about_positive);
        aboutPositive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EasyTracker.getTracker().sendEvent("ui_action", "button_press", "about_positive", 0L);
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * All three buttons record that the dialog was shown; accept and decline also cancel the
     * rating notification, while "later" only marks the rating as deferred.
     */
    private Dialog dialogRating() {
        Log.d(TAG, "dialogRating()");
        AlertDialog.Builder builder = new AlertDialog.Builder (this);

        builder.setTitle(getString (R.string.rating_title));
        builder.setIcon(R.drawable.app_icon);
        builder.setMessage(getString (R.string.rating_text));

        builder.setPositiveButton(getString(R.string.rating_positive),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    EasyTracker.getTracker().sendEvent("ui_action", "button_press", "rating_positive", 0L);

                    MeshClientApplication.singleton.setShowedRatingDialog();
                    MeshClientApplication.singleton.clickedRatingDialog();
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MeshClientApplication.RATING_NOTIFICATION);
                    MeshClientApplication.singleton.startGooglePlayMeshClient();
                    Log.d(TAG, "ratings_deferred: " + mPrefs.getInt("ratings_deferred", 0));
                    dialog.dismiss();
                }
            });

        builder.setNeutralButton(getString(R.string.rating_neutral),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    EasyTracker.getTracker().sendEvent("ui_action", "button_press", "rating_neutral", 0L);

                    MeshClientApplication.singleton.setShowedRatingDialog();
                    MeshClientApplication.singleton.setRatingDeferred();
                    Log.d(TAG, "ratings_deferred: " + mPrefs.getInt("ratings_deferred", 0));
                    dialog.dismiss();
                }
            });

        builder.setNegativeButton(getString(R.string.rating_negative),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    EasyTracker.getTracker().sendEvent("ui_action", "button_press", "rating_negative", 0L);

                    MeshClientApplication.singleton.setShowedRatingDialog();
                    MeshClientApplication.singleton.setRatingDeclined();
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MeshClientApplication.RATING_NOTIFICATION);
                    Log.d(TAG, "ratings_deferred: "+mPrefs.getInt("ratings_deferred", 0));
                    dialog.dismiss();
                }
            });

        return builder.create();
    }

    /**
     * The graph gets the raw JSON first; the first peer's name, when non-empty, is then used to
     * try the first-connection flow. A missing "peer_list" or "name" key ends in the JSONException
     * report.
     */
    private void updatePeerList(String json_str) {
        try {
            d3graph.updatePeerList(json_str);

            JSONObject json = new JSONObject(json_str);
            JSONArray pl = json.getJSONArray("peer_list");
            if (pl.length() > 0) {
                JSONObject e = pl.getJSONObject(0);
                String name = e.getString("name");
                if (name.length() != 0) {
                    onFirstConnection(name);
                }
            }
        } catch (JSONException e) {
            ErrorReporter.r(TAG, "updatePeerList", e);
        }
    }

    /** enable byte credit counting */
    public void enableCredit() {
        MeshClientNative.enableCredit();
    }

    /** disable byte credit counting */
    public void disableCredit() {
        MeshClientNative.disableCredit();
    }

    /** is byte credit below the low threshold */
    public boolean isCreditLow() {
        // Strictly below CREDIT_LOW: 699 is low, 700 is not.
        long bytesCredit = MeshClientNative.getBytesCredit();
        return (bytesCredit < CREDIT_LOW);
    }

    /** show the low credit status */
    public void creditLowEnable() {
        // Swaps the sparkline for the add-more button and marks the label red; creditLowDisable
        // reverses these four changes.
        Log.i (TAG, "stats  creditLowEnable  " + mByteCreditAddMore);

        mTrafficCounterLabel.setTextColor(Color.RED);
        mTrafficCounterLabel.setText(R.string.bytes_credit_low);

        mTrafficSparkline.setVisibility(View.INVISIBLE);
        mByteCreditAddMore.setVisibility(View.VISIBLE);
    }

    /** hide the low credit status */
    public void creditLowDisable() {
        // Restores the label's fixed non-red color and text.
        mTrafficCounterLabel.setTextColor(0xFF6F6F6F);
        mTrafficCounterLabel.setText(R.string.bytes_credit);

        mTrafficSparkline.setVisibility(View.VISIBLE);
        mByteCreditAddMore.setVisibility(View.INVISIBLE);
    }

    /** is byte credit below the threshold for offering a purchase */
    public boolean shouldPurchaseCredit() {
        long bytesCredit = MeshClientNative.getBytesCredit();
        // True only when credit is zero or negative, for example 0 or -5, while 1 gives false.
        return (bytesCredit < CREDIT_PURCHASE && bytesCredit <= 0);
    }

    /** purchase byte credit */
    public void purchaseCredit() {
        MeshClientNative.purchaseCredit (CREDIT_PURCHASE);
        updateCreditText();
    }

    /** show the current number of bytes credit available **/
    public void updateCreditText() {
        long credit = MeshClientNative.getBytesCredit();
        // Negative native credit is shown as zero, so -200 displays as "0.000kB".
        if (credit < 0) {
            credit = 0;
        }
        mTrafficCounter.setText(formatTrafficBytes(credit));
        updateSparkline();
    }

    /** bring up MeshClient activity in the foreground */
    public void bringAppToFront() {
        Log.i (TAG, "*** stats - bring the app to the foreground");

        Intent intent = new Intent(this, MeshClient.class);
        // SINGLE_TOP reuses the instance already on top of its task, which then receives the
        // intent through onNewIntent instead of a new activity being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Log.i (TAG, "*** stats - intent = " + intent);
        startActivity(intent);
    }

    public void updateStats(long peerBytesDown, long peerBytesUp) {
        // Passes 0 for the credit argument.
        updateStats(peerBytesDown, peerBytesUp, 0);
    }

    /** Called when traffic stats changes **/
    public void updateStats(long peerBytesDown, long peerBytesUp, long bytesCredit) {
        // Shows down plus up: 600000 and 500000 give 1100000, displayed as "1.100MB".
        mTrafficCounter.setText (formatTrafficBytes(peerBytesDown + peerBytesUp));

        updateSparkline();
    }

    private void updateSparkline() {
        // Copies the application's shared traffic history into the sparkline; the sampling
        // Runnable and the stats updates both refresh it.
        mTrafficSparkline.setTrafficData (MeshClientApplication.singleton.mTrafficCounter.getTrafficData());
    }

    private String formatTrafficBytes (long bytes) {
        // Values above 1000000 are shown in MB, all others in kB, each with three decimals:
        // 2500000 gives "2.500MB", exactly 1000000 gives "1000.000kB", and 512 gives "0.512kB".
        if (bytes > 1000000) {
            return String.format(Locale.US, "%.3f%s", (float) bytes / 1E06, "MB");
        } else {
            return String.format(Locale.US, "%.3f%s", (float) bytes / 1000.0, "kB");
        }
    }

    /** handle "skip" on facebook login screen */
    public void facebookSkip(View button) {
        // Takes a View so it can serve as a button click handler; it ends the social-login stage
        // the same way an open session does.
        EasyTracker.getTracker().sendEvent("ui_action", "button_press", "facebook_skip", 0L);
        hideFacebook();
    }

    /**
     * Appends utm_source, utm_medium, utm_content and utm_campaign, starting with "&" when the URL
     * already has a "?" and with "?" otherwise; the source is "meshclient_" plus the version
     * number.
     */
    String tagURL(String url, String medium, String content, String campaign) {
        String p;
        if (url.contains("?")) {
            p = "&";
        } else {
            p = "?";
        }
        String source = "meshclient_" + MeshClientApplication.singleton.getVersionNumber();

        try {
            // UTF-8 is a charset every Java platform must support, so the empty catch is not
            // expected to run.
            source = URLEncoder.encode(source, "UTF-8");
            medium = URLEncoder.encode(medium, "UTF-8");
            content = URLEncoder.encode(content, "UTF-8");
            campaign = URLEncoder.encode(campaign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return url +
            p + "utm_source=" + (source) +
            "&utm_medium=" + (medium) +
            "&utm_content=" + (content) +
            "&utm_campaign=" + (campaign);
    }

    /** Called when first Create the MeshClient menu. */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (MeshClientApplication.singleton.isAmazon()) {
            // Amazon devices get the menu without recommended apps
            getMenuInflater().inflate(R.menu.main_no_apps, menu);
        } else {
            getMenuInflater().inflate(R.menu.main, menu);
        }

        return true;
    }

    private NfcCreator mNfcCreator;

    static String COMMUNITY_URL = "http://forum.meshvendor.example/";
    static String FAQ_URL = "http://meshvendor.example/faq";
    static String CAREERS_URL = "http://meshvendor.example/careers.html";

    /**
     * Maps menu ids to analytics labels with the same "unknown_" fallback as dialogStatsName; the
     * labels also serve as the campaign in tagged menu links.
     */
    String menuStatsName(int id) {
        String name;
        switch(id) {
            case R.id.community:
                name = "community";
                break;
            case R.id.careers:
                name = "careers";
                break;
            case R.id.apps:
                name = "apps";
                break;
            case R.id.faq:
                name = "faq";
                break;
            case R.id.about:
                name = "about";
                break;
            default:
                name = String.format(Locale.US, "unknown_%d", id);
                break;
        }
        return name;
    }

    /** handle choice from options menu */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Handled ids return true; any other id is passed to the superclass, and its answer is
        // returned.
        boolean handled = true;

        EasyTracker.getTracker().sendEvent("ui_action", "menu_select", menuStatsName(item.getItemId()), 0L);

        switch (item.getItemId()) {
            case R.id.community: {
                Uri u = Uri.parse(tagURL(COMMUNITY_URL, "android", "actionmenu", menuStatsName(item.getItemId())));
                Intent i = new Intent(android.content.Intent.ACTION_VIEW).setData(u);
                startActivity(i);
                break;
            }
            case R.id.careers: {
                Uri u = Uri.parse(tagURL(CAREERS_URL, "android", "actionmenu", menuStatsName(item.getItemId())));
                Intent i = new Intent(android.content.Intent.ACTION_VIEW).setData(u);
                startActivity(i);
                break;
            }
            case R.id.apps: {
                Intent i = new Intent(this, RecommendedApps.class);
                startActivity(i);
                break;
            }
            case R.id.faq: {
                Uri u = Uri.parse(tagURL(FAQ_URL, "android", "actionmenu", menuStatsName(item.getItemId())));
                Intent i = new Intent(android.content.Intent.ACTION_VIEW).setData(u);
                startActivity(i);
                break;
            }
            case R.id.about:
                showDialog (DIALOG_ABOUT);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    void splashDone() {
        // Unlocks rotation after freezeScreen locked it for the splash, removes the splash view,
        // stores splash_done, and moves on to the wizard.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        View v = findViewById(R.id.splash);
        if (v != null) {
            ViewGroup g = (ViewGroup) v.getParent();
            g.removeView(v);
        }

        mPrefs.putBoolean("splash_done", true);
        showWizard();
    }

    /**
     * Once splash_done is stored, each pass goes straight to splashDone. Otherwise the timeline
     * is: logo fade-in at 0 ms, bottom text at 800 ms, intro fade-out at 1800 ms and removal at
     * 2800 ms, the splash fade flag at 5000 ms, and splashDone at 6000 ms. A pause before 6000 ms
     * cancels splashDone, so the splash starts again on the next resume.
     */
    void maybeSplash() {
        if (mPrefs.getBoolean("splash_done", false)) {
            splashDone();
        } else {
            EasyTracker.getTracker().sendEvent("ui_action", "create_view", "splash", 0L);
            EasyTracker.getTracker().sendView("splash");
            freezeScreen();

            findViewById(R.id.splash).setVisibility(View.VISIBLE);

            reschedule (splashLogoFadeIn, 0);
            reschedule (splashTextBottomFadeIn, 800);

            reschedule (splashViewRunnable, 1800);

            reschedule (splashFadeOutRunnable, 5000);
            reschedule (splashDoneRunnable, 6000);
        }
    }

    /**
     * After the first run the carousel is removed and the social-login stage follows directly; the
     * first time, the pager is shown and hideWizardLayout later leads to the same stage.
     */
    void showWizard() {
        if (mPrefs.getBoolean("wizard_seen", false)) {
            View v = findViewById(R.id.carousel);
            if (v != null) {
                ViewGroup g = (ViewGroup) v.getParent();
                g.removeView(v);
            }

            showFacebook();
        } else {

            EasyTracker.getTracker().sendEvent("ui_action", "create_view", "pager", 0L);
            EasyTracker.getTracker().sendView("pager");

            ViewPager pager = (ViewPager) findViewById(R.id.wizardpager);
            MyPagerAdapter adapter = new MyPagerAdapter();
            adapter.activity = this;
            pager.setAdapter(adapter);
            pager.setOnPageChangeListener(adapter);

            // Setting page 0 on a pager already at page 0 does not notify the listener, so the
            // adapter is told directly that page 0 is selected.
            pager.setCurrentItem(0);
            adapter.onPageSelected(0);

            pager.setVisibility(View.VISIBLE);
        }
    }

    public void wizardPager(View v) {
        ViewPager pager = (ViewPager) findViewById(R.id.wizardpager);

        EasyTracker.getTracker().sendEvent("ui_action", "button_press", "next_" + pager.getCurrentItem(), 0L);

        // The last page ends the wizard; with 3 pages, pressing next on index 2 equals 3 - 1 and
        // hides the wizard.
        if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
            hideWizardLayout();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Stores wizard_seen so later runs skip the pager, then starts the social-login stage.
     */
    void hideWizardLayout() {

        EasyTracker.getTracker().sendEvent("ui_action", "hide_view", "pager", 0L);

        View v = findViewById(R.id.carousel);
        if (v != null) {
            ViewGroup g = (ViewGroup) v.getParent();
            g.removeView(v);
        }

        mPrefs.putBoolean("wizard_seen", true);
        showFacebook();
    }

    void showFacebook() {
        EasyTracker.getTracker().sendEvent("ui_action", "create_view", "facebook", 0L);

        // The intro stays on screen only the first time and only when the social app package is
        // installed; otherwise the stage ends at once.
        if (mPrefs.getBoolean("facebook_seen", false) ||
                !MeshClientApplication.singleton.isPackageInstalled("com.facebook.katana")) {
            hideFacebook();
        }
    }

    public void funnelDone() {
        MeshClientApplication.singleton.fetchPeerList();
    }

    /**
     * Stores facebook_seen, which onFirstConnection requires, and ends the setup funnel with a
     * peer list fetch; the intro removal and its view report run only while the intro is still in
     * the layout.
     */
    public void hideFacebook() {
        EasyTracker.getTracker().sendEvent("ui_action", "hide_view", "facebook", 0L);
        View v = findViewById(R.id.facebookIntro);
        if (v != null) {
            ViewGroup g = (ViewGroup) v.getParent();
            g.removeView(v);
            EasyTracker.getTracker().sendView(TAG);
        }
        mPrefs.putBoolean("facebook_seen", true);
        funnelDone();
    }

    @TargetApi(9)
    void freezeScreen() {
        switch (getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                if (Build.VERSION.SDK_INT < 8) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (Build.VERSION.SDK_INT < 8) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_180) {
                        if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals("amazon"))
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        else
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals("amazon"))
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        else
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
                break;
        }
    }

    /**
     * Removes any queued copy of the Runnable first, so each Runnable is pending at most once; a
     * delay of 0 posts it to run next on the main thread.
     */
    void reschedule (Runnable r, int ms) {
        mHandler.removeCallbacks(r);
        if (ms == 0) {
            mHandler.post(r);
        } else {
            mHandler.postDelayed(r, ms);
        }
    }

    /**
     * Returns a Runnable that starts the fade-in animation on the view with that id and then makes
     * it visible.
     */
    private Runnable fadeInById(final int id) {
        return new Runnable() {
                public void run() {
                    View v = findViewById(id);
                    v.startAnimation(AnimationUtils.loadAnimation(MeshClient.this, R.anim.fadein));
                    v.setVisibility(View.VISIBLE);
                }
            };
    }

    // Advertising

    private void openAdBar() {
        // Adds the ad view as its own window at the bottom of the screen, separate from the
        // activity layout, so closing it removes the view through the window manager.
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View ad_view = li.inflate(R.layout.ad_view, null);
        ad_view.setBackgroundColor(Color.TRANSPARENT);
        final WindowManager wm = getWindowManager();

        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.gravity = Gravity.BOTTOM;
        wmParams.y = 310;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the ad window reach the windows behind it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.format = PixelFormat.TRANSLUCENT;
        wm.addView(ad_view, wmParams);

        View ad_open = ad_view.findViewById(R.id.ad_open);
        View ad_close = ad_view.findViewById(R.id.ad_close);
        View.OnClickListener adListener = new View.OnClickListener() {
            // One listener serves both buttons and dispatches on the clicked view's id.
            public void onClick(final View view) {
                // find out which was clicked
                switch (view.getId()) {
                    case R.id.ad_open:
                        Log.i (TAG, "ad_open");

                        EasyTracker.getTracker().sendEvent("ui_action", "button_press", "ad_open", 0L);

                        Intent i1 = new Intent();
                        i1.setAction(Intent.ACTION_VIEW);
                        i1.addCategory(Intent.CATEGORY_BROWSABLE);
                        // The referrer value is percent-encoded, so its inner = and & stay inside
                        // the single referrer parameter of the store link.
                        i1.setData(Uri.parse("market://details?id=og.android.tether&referrer=utm_source%3D" +
                                getPackageName() +
                                "%26utm_medium%3Dandroid%26utm_campaign%3Dbanner%26utm_content%3Dinstall"));
                        try {
                            startActivity(i1);
                        } catch (ActivityNotFoundException e) {
                            Log.e (TAG, "", e);
                            String text = e.toString();
                            Toast toast = Toast.makeText (getApplicationContext(), text, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        break;
                    case R.id.ad_close:
                        Log.i (TAG, "ad_close");
                        EasyTracker.getTracker().sendEvent("ui_action", "button_press", "ad_close", 0L);

                        // Removing the view closes the overlay window that addView created above.
                        wm.removeView(ad_view);
                        break;
                    default:
                        Log.i (TAG, "ad_default");
                        break;
                }
            }
        };
        ad_open.setOnClickListener (adListener);
        ad_close.setOnClickListener (adListener);
    }

}
