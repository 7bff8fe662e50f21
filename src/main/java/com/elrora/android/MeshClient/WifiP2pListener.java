/*
 * Manages Wi-Fi Direct for the mesh client: it advertises UPnP and DNS-SD services, asks for the
 * same services from nearby devices, and connects to devices that answer. The constructor opens a
 * channel, registers this object for P2P broadcasts and installs the hidden dialog listener; later
 * broadcasts drive registration, discovery and connection handling. Service responses and incoming
 * connection requests both end in connect(), sharing the supported-address set, the
 * previously-connected set and the stored request configs. Once a group forms and this side is a
 * client, the group owner's IP is handed to MeshClientNative.
 */
package com.elrora.android.MeshClient;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.DnsSdServiceResponseListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdTxtRecordListener;
import android.net.wifi.p2p.WifiP2pManager.UpnpServiceResponseListener;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.net.wifi.p2p.nsd.WifiP2pUpnpServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pUpnpServiceRequest;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One object serves as broadcast receiver and as the callback for channel loss, peer lists,
 * connection info and group info, so every manager.request* result comes back into this class on
 * the main looper.
 */
@TargetApi(16)
public class WifiP2pListener extends BroadcastReceiver
		implements WifiP2pManager.ChannelListener,
		WifiP2pManager.PeerListListener,
		WifiP2pManager.ConnectionInfoListener,
		WifiP2pManager.GroupInfoListener {

	private WifiP2pManager manager;
	/**
	 * Replaced once by onChannelDisconnected, so callers must read the field each time rather than
	 * keep a copy.
	 */
	private Channel channel;
	private Context context;
	private String TAG = "WifiP2pListener";

	/**
	 * Stays null until the first THIS_DEVICE_CHANGED broadcast arrives.
	 */
	public WifiP2pDevice mThisDevice = null;
	/**
	 * Addresses that answered a matching service query; entries are added but never removed here,
	 * and onConnectionRequested checks this set before accepting.
	 */
	private HashSet<String> mElroRaSupported;
	/**
	 * Filled from peer lists: CONNECTED adds an address, FAILED removes it, so supportsElroRa can
	 * reconnect to repeat devices.
	 */
	private HashSet<String> mPreviouslyConnected;
	/**
	 * Configs captured from incoming connection requests, keyed by device address; when one
	 * exists, supportsElroRa connects with it rather than building a new push-button config.
	 */
	private HashMap<String, WifiP2pConfig> mConfigInfo;
	/**
	 * Start of the 120000 ms window in supportsElroRa during which any discovered device is
	 * connected; with the initial 0 that window has long passed.
	 */
	public long mLastConnectTime = 0;

	/**
	 * Both infos share UUID and device type and differ only in service type; the manual one is
	 * added when P2P is enabled, the auto one is added in onResume and removed in onPause.
	 */
	private WifiP2pUpnpServiceInfo upnpInfoManual;
	private WifiP2pUpnpServiceInfo upnpInfoAuto; // Auto listens for invitations.

	private static final String DNS_RECORD = "86400 IN SRV 0 5 1082 peer.meshnet.example.";
	private static final String DNS_NAME = "ElroRa";
	private static final String DNS_SRV_TYPE = "_elrora._tcp";
	private static final String DNS_SRV_DOMAIN = ".meshnet.example.";
	/**
	 * Static, so one random UUID is made per class load and shared by both UPnP service infos.
	 */
	private static final String UPNP_UUID = UUID.randomUUID().toString();
	private static final String UPNP_DEVICE = "urn:schemas-elrora-com:device:ElroRaAndroid:1";
	private static final String UPNP_SERVICE = "urn:schemas-elrora-com:service:ElroRa:1"; //Request an invitation to manually connect to this device.
	private static final String UPNP_SERVICE_AUTO = "urn:schemas-elrora-com:service:ElroRaAuto:1"; //Advertise availability for auto-connectd by this device.

	/**
	 * Allows a single channel re-initialization; it is never reset, so every later disconnect only
	 * logs.
	 */
	private boolean retryChannel = false;

	public WifiP2pListener(Context _ctx) {
		context = _ctx;
		mElroRaSupported = new HashSet<String>();
		mPreviouslyConnected = new HashSet<String>();
		mConfigInfo = new HashMap<String, WifiP2pConfig>();

		manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		// Passing this as ChannelListener routes channel loss to onChannelDisconnected.
		channel = manager.initialize(context, context.getMainLooper(), this);

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

		context.registerReceiver(this, intentFilter);

		{
			List<String> serviceTypeList = new ArrayList<String>();
			serviceTypeList.add(UPNP_SERVICE);
			upnpInfoManual = WifiP2pUpnpServiceInfo.newInstance(UPNP_UUID, UPNP_DEVICE, serviceTypeList);
		}
		{
			List<String> serviceTypeList = new ArrayList<String>();
			serviceTypeList.add(UPNP_SERVICE_AUTO);
			upnpInfoAuto = WifiP2pUpnpServiceInfo.newInstance(UPNP_UUID, UPNP_DEVICE, serviceTypeList);
		}

		// Called here and again in onResume so the listener is attached to the current channel.
		setDialogListener();
	}

	/**
	 * Listener for fire-and-forget manager calls; outcomes are only logged, never retried.
	 */
	private WifiP2pManager.ActionListener simpleActionListener(final String name) {
		return new ActionListener() {
			@Override
			public void onSuccess() {
				Log.d(TAG, name + " success");
			}

			@Override
			public void onFailure(int reason) {
				Log.d(TAG, name + " failed: " + reasonString(reason));
			}
		};
	}

	/**
	 * DialogListener is not public API, so its interface is loaded by name and implemented with a
	 * dynamic proxy. Any exception, such as a missing class or method, is dropped silently, and
	 * incoming requests then go unseen by this class.
	 */
	public void setDialogListener() {
		try {
			Class<?> cDialogListener = Class.forName("android.net.wifi.p2p.WifiP2pManager$DialogListener");
			DialogListener tDialogListener = new DialogListener();
			
			Object dl = Proxy.newProxyInstance(
					cDialogListener.getClassLoader(),
					new Class[] { cDialogListener }, tDialogListener);

			Reflect.call(manager, "setDialogListener", channel, dl);
			Log.d(TAG, "setDialogListener succeeded");
        } catch (Exception e) {
        }
	}

	/**
	 * Order: make sure P2P is on, reattach the dialog listener, advertise the auto service, then
	 * start discovery.
	 */
	public void onResume() {
		enableP2p();
		setDialogListener();
		manager.addLocalService(channel, upnpInfoAuto,
				simpleActionListener("UPnP Auto addLocalService"));
		discoverServices();
	}

	/**
	 * Only the auto service is withdrawn; the manual UPnP and DNS-SD services stay registered.
	 */
	public void onPause() {
		manager.removeLocalService(channel, upnpInfoAuto,
				simpleActionListener("UPnP Auto removeLocalService"));
	}
	
	@Override
	public void onChannelDisconnected() {
		// The first loss re-initializes the channel on the same looper; any further loss falls to
		// the error branch.
		if (manager != null && !retryChannel) {
			retryChannel = true;
			channel = manager.initialize(context, context.getMainLooper(), this);
		} else {
			Log.e(TAG, "Severe! Channel is probably lost permanently. Try Disable/Re-Enable Wi-Fi Direct.");
		}
	}

	@Override
	public void onReceive(Context _ctx, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "onReceive: " + action);

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			// Each ENABLED broadcast re-adds local services, listeners and requests, then starts
			// discovery; the broadcast can arrive more than once, so registrations repeat.
			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				registerServices();
				registerServiceResponseListeners();
				registerServiceRequests();
				discoverServices();
			}
			Log.d(TAG, "P2P state changed - " + state);
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			// Refreshes both the peer list (onPeersAvailable) and group info
			// (onGroupInfoAvailable).
			manager.requestPeers(channel, this);
			manager.requestGroupInfo(channel, this);
			Log.d(TAG, "P2P peers changed");
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
			Log.d(TAG, "networkInfo: " + networkInfo);
			Log.d(TAG, "info: " + info);
			// When connected, the intent's info is used if the group is already formed, otherwise
			// it is queried and handled in onConnectionInfoAvailable; on disconnect the native
			// side drops its Wi-Fi Direct peers.
			if (networkInfo.isConnected()) {
				if (info != null && info.groupFormed) {
					groupFormed(info);
				} else {
					manager.requestConnectionInfo(channel, this);
				}
			} else {
				MeshClientNative.disconnectWifiDirectPeers();
			}
		} else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, 0);
            if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
                Log.d(TAG, "WIFI_P2P_DISCOVERY_STOPPED");
            } else {
                Log.d(TAG, "WIFI_P2P_DISCOVERY_STARTED");
            }
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			mThisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
		}
	}

	/**
	 * Routes every kind of service answer to supportsElroRa. For UPnP only names ending in one of
	 * the two service types count, the auto type marking autoDiscovered; a device listing both
	 * calls supportsElroRa twice. Every DNS-SD answer and TXT record counts as manual, with no
	 * name check.
	 */
	public void registerServiceResponseListeners() {
		UpnpServiceResponseListener upnpServiceResponseListener =
				new UpnpServiceResponseListener() {
			@Override
			public void onUpnpServiceAvailable(List<String> uniqueServiceNames,
					WifiP2pDevice srcDevice) {
				Log.d(TAG, "onUpnpServiceAvailable " + uniqueServiceNames + " : " + srcDevice);
				for (String serviceName : uniqueServiceNames) {
					if (serviceName.endsWith(UPNP_SERVICE_AUTO)) {
						supportsElroRa(srcDevice.deviceAddress, true);
					} else if (serviceName.endsWith(UPNP_SERVICE)) {
						supportsElroRa(srcDevice.deviceAddress, false);
					}
				}
			}
		};

		DnsSdServiceResponseListener dnsServiceResponseListener =
				new DnsSdServiceResponseListener() {
			@Override
			public void onDnsSdServiceAvailable(String instanceName,
					String registrationType, WifiP2pDevice srcDevice) {
				Log.d(TAG, "onDnsSdServiceAvailable " + instanceName + " : " + registrationType + " : " + srcDevice);
				supportsElroRa(srcDevice.deviceAddress, false);
			}
		};

		DnsSdTxtRecordListener dnsServiceTxtRecordListener = new DnsSdTxtRecordListener() {
			@Override
			public void onDnsSdTxtRecordAvailable(String fullDomainName, Map<String, String> txtRecordMap, WifiP2pDevice srcDevice) {
				Log.d(TAG, "onDnsSdTxtRecordAvailable " + fullDomainName + " : " + txtRecordMap + " : " + srcDevice);
				supportsElroRa(srcDevice.deviceAddress, false);
			}
		};

		manager.setUpnpServiceResponseListener(channel, upnpServiceResponseListener);
		manager.setDnsSdResponseListeners(channel,
				dnsServiceResponseListener, dnsServiceTxtRecordListener);

	}

	/**
	 * The DNS-SD TXT map has one entry whose key is "_elrora._tcp.meshnet.example." and whose
	 * value is the SRV record string.
	 */
	private void registerServices() {
		//DNS
		{
			Map<String, String> record = new HashMap<String, String>();
			record.put(DNS_SRV_TYPE + DNS_SRV_DOMAIN, DNS_RECORD);
			WifiP2pDnsSdServiceInfo serviceInfoAuto = WifiP2pDnsSdServiceInfo.newInstance(
					DNS_NAME, DNS_SRV_TYPE, record);
			manager.addLocalService(channel, serviceInfoAuto,
					simpleActionListener("DNS addLocalService"));
		}
		//UPnP
		{
			manager.addLocalService(channel, upnpInfoManual,
					simpleActionListener("UPnP addLocalService"));
		}
	}

	/**
	 * The UPnP request has no arguments, so it asks for all UPnP services; the DNS-SD request is
	 * limited to DNS_SRV_TYPE.
	 */
	public void registerServiceRequests() {
		//UPnP
		{
			WifiP2pUpnpServiceRequest serviceRequest = WifiP2pUpnpServiceRequest.newInstance();
			manager.addServiceRequest(channel, serviceRequest,
					simpleActionListener("UPnP addServiceRequest"));
		}

		//DNS
		{
			WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest.newInstance(
					DNS_SRV_TYPE);
			manager.addServiceRequest(channel, serviceRequest,
					simpleActionListener("DNS addServiceRequest"));
		}
	}

	/**
	 * Used when service discovery reports NO_SERVICE_REQUESTS; it re-adds the requests but does
	 * not restart discovery.
	 */
	private void resetServiceRequests() {
		manager.clearServiceRequests(channel, simpleActionListener("clearServiceRequests"));
		registerServiceRequests();
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
		Collection<WifiP2pDevice> list = peers.getDeviceList();
		if (list.isEmpty()) {
			Log.d(TAG, "No devices found");
		} else {
			Log.d(TAG, "onPeersAvailable: [");
			for (WifiP2pDevice d1 : list) {
				Log.d(TAG, d1.toString());
				Log.d(TAG, " status: " + statusString(d1.status));
				// Other statuses such as INVITED or AVAILABLE leave the set unchanged.
				if (d1.status == WifiP2pDevice.CONNECTED) {
					mPreviouslyConnected.add(d1.deviceAddress);
				}else if (d1.status == WifiP2pDevice.FAILED) {
					mPreviouslyConnected.remove(d1.deviceAddress);
				}
			}
			Log.d(TAG, "]");
		}

	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		Log.d(TAG, "onConnectionInfoAvailable: " + info);
		if (info != null && info.groupFormed) {
			groupFormed(info);
		}
	}

	/**
	 * Group details are only logged; nothing here changes state.
	 */
	@Override
	public void onGroupInfoAvailable(WifiP2pGroup group) {
		Log.d(TAG, "onGroupInfoAvailable: " + group);
		if (group != null) {
			Log.d(TAG, "networkName: " + group.getNetworkName());
			Log.d(TAG, "owner: " + group.getOwner());
			Log.d(TAG, "getClientList: [");
			Collection<WifiP2pDevice> list = group.getClientList();
			for (WifiP2pDevice d : list) {
				Log.d(TAG, d.toString());
			}
			Log.d(TAG, "]");
		}
	}

	public void groupFormed(WifiP2pInfo info) {
		Log.d(TAG, "groupFormed: " + info);
		// Only a client inserts the owner's IP; as group owner this method does nothing.
		if (!info.isGroupOwner) {
			Log.d(TAG, "insertIPPeer " + info.groupOwnerAddress.getHostAddress());
			MeshClientNative.insertIPPeer(info.groupOwnerAddress.getHostAddress());
		}
	}
	
	/**
	 * Reflective like setDialogListener; any exception is dropped, making this a best-effort call.
	 */
	public void enableP2p() {
		try {
			Reflect.call(manager, "enableP2p", channel);
        } catch (Exception e) {
        }
	}

	private static String reasonString(int code) {
		switch (code) {
		case WifiP2pManager.ERROR:
			return "Error";
		case WifiP2pManager.BUSY:
			return "Busy";
		case WifiP2pManager.P2P_UNSUPPORTED:
			return "Wi-Fi Direct unsupported";
		case WifiP2pManager.NO_SERVICE_REQUESTS:
			return "No service requests";

		default:
			return "Unknown code: " + code;
		}
	}

	private static String statusString(int status) {
		switch (status) {
		case WifiP2pDevice.AVAILABLE:
			return "Available";
		case WifiP2pDevice.CONNECTED:
			return "Connected";
		case WifiP2pDevice.FAILED:
			return "Failed";
		case WifiP2pDevice.INVITED:
			return "Invited";
		case WifiP2pDevice.UNAVAILABLE:
			return "Unavailable";
		default:
			return "Unknown status: " + status;
		}
	}

	/**
	 * Service discovery starts only after discoverPeers succeeds. On service failure ERROR and
	 * P2P_UNSUPPORTED give up, NO_SERVICE_REQUESTS re-adds requests, and any other code (e.g.
	 * BUSY) calls enableP2p. A peer-discovery BUSY also calls enableP2p, and neither path retries
	 * discovery itself.
	 */
	public void discoverServices() {
		enableP2p();
		Log.d(TAG, "discoverServices");
		manager.discoverPeers(channel, new ActionListener() {
			@Override
			public void onSuccess() {
				Log.d(TAG, "discoverPeers success");
				manager.discoverServices(channel, new ActionListener() {
					@Override
					public void onSuccess() {
						Log.d(TAG, "discoverServices success");
					}

					@Override
					public void onFailure(int reason) {
						Log.d(TAG, "discoverServices failed: " +
								reasonString(reason));
						switch (reason) {
						case WifiP2pManager.ERROR:
						case WifiP2pManager.P2P_UNSUPPORTED:
							break;
						case WifiP2pManager.NO_SERVICE_REQUESTS:
							resetServiceRequests();
							break;
						default:
							enableP2p();
							break;
						}
					}
				});
			}

			@Override
			public void onFailure(int reason) {
				Log.d(TAG, "discoverPeers failure " +
						reasonString(reason));
				switch (reason) {
				case WifiP2pManager.BUSY:
					enableP2p();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Every reporting address is recorded; a stored request config is connected at once. Without
	 * one, a new push-button config is used if the device was auto-discovered or was connected
	 * before, or if less than 120000 ms have passed since mLastConnectTime (at t+90000 it
	 * connects, at t+130000 it returns). The new config is not stored, so it is rebuilt on each
	 * answer.
	 */
	public void supportsElroRa(String addr, boolean autoDiscovered) {
		Log.d(TAG, "supportsElroRa: " + addr + " auto:" + autoDiscovered);
		mElroRaSupported.add(addr);
		WifiP2pConfig config = mConfigInfo.get(addr);
		if (config == null) {
			if (autoDiscovered || mPreviouslyConnected.contains(addr)) {
				// Let's try to auto-connect if this is a repeat device.
			}
			else if (System.currentTimeMillis() - mLastConnectTime < 120000) {
				// Let's try to auto-connect for another 2 minutes.
			}
			else {
				return;
			}
			config = new WifiP2pConfig();
			config.deviceAddress = addr;
			config.wps.setup = WpsInfo.PBC;
		}
		connect(config);
	}

	/**
	 * Proxy handler for the hidden DialogListener interface; every call returns null and only
	 * onConnectionRequested is acted on, with args[0] and args[1] cast to device and config.
	 */
	class DialogListener implements InvocationHandler {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Log.d(TAG, method + " " + args);
            if (method.getName().equals("onConnectionRequested")) {
                onConnectionRequested((WifiP2pDevice) args[0], (WifiP2pConfig) args[1]);
            }
            return null;
		}

		/**
		 * The config is always stored. It connects now only if the device has already answered a
		 * service query; otherwise a later supportsElroRa for that address finds the stored config
		 * and connects.
		 */
		public void onConnectionRequested(WifiP2pDevice device, WifiP2pConfig config) {
			Log.d(TAG, "onConnectionRequested " +device + " " + config);
			Log.d(TAG, "known to support Open Garden: " + mElroRaSupported.contains(device.deviceAddress));
			mConfigInfo.put(device.deviceAddress, config);
			if (mElroRaSupported.contains(device.deviceAddress)) {
                connect(config);
            }
        }
	}
	
	/**
	 * The result is only logged; a failed connect is not retried here.
	 */
	public void connect(final WifiP2pConfig config) {
		Log.d(TAG, "connect " + config);
		manager.connect(channel, config,
				simpleActionListener("connect: " + config.deviceAddress));
	}
}
