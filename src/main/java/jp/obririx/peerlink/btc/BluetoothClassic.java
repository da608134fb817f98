/*
 * Implements peer discovery and a single point-to-point message link over Bluetooth Classic RFCOMM
 * on Android. While discoverable, two server threads listen: one answers every connection on the
 * control UUID with an advertise message (one-byte id length, id, optional JSON attributes), and
 * the other queues connections on the data UUID for accept(). Discovery lets the adapter inquiry
 * collect devices through the broadcast Receiver into a ScanThread. When inquiry finishes, that
 * thread fetches each device's SDP UUIDs, keeps devices listing both UUIDs, connects on the
 * control UUID and stores the advertise it reads in mFoundNodes. connect() or accept() then hand
 * one data socket to a ConnectionThreadController, whose send and receive threads move
 * length-prefixed frames between the socket and the queues behind send() and recv().
 */
package jp.obririx.peerlink.btc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.obririx.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state fields are written by public calls, by Receiver callbacks on the main thread and by
 * worker threads; only mFoundNodes is guarded, by synchronizing on the set itself.
 */
public class BluetoothClassic {
	/**
	 * Custom intent actions registered by Receiver: the device ones set mDeviceState, the
	 * discoverable-disabled one tears down the listeners, and the discoverable-enabled one is
	 * ignored.
	 */
	final static String BLUETOOTH_DEVICE_ENABLED = "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DEVICE_ENABLED";
	final static String BLUETOOTH_DEVICE_DISABLED = "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DEVICE_DISABLED";
	final static String BLUETOOTH_DISCOVERABLE_MODE_ENABLED = "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DISCOVERABLE_MODE_ENABLED";
	final static String BLUETOOTH_DISCOVERABLE_MODE_DISABLED = "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DISCOVERABLE_MODE_DISABLED";
	
	/**
	 * UNSUPPORTED when the platform has no adapter and again after destruct(); ACTIVATING while
	 * the enable request started by enableBluetooth is pending.
	 */
	public static enum DeviceState {
		UNSUPPORTED,
		ACTIVATING,
		ACTIVATED,
		INACTIVATING,
		INACTIVATED,
	};
	
	/**
	 * ACTIVATING after startDiscovery, ACTIVATED when the adapter reports discovery started, and
	 * back to INACTIVATED when ScanThread.run ends or stopDiscovery succeeds.
	 */
	public static enum DiscoveryState {
		ACTIVATING,
		ACTIVATED,
		INACTIVATING,
		INACTIVATED,
	};
	
	/**
	 * ACTIVATING while the discoverability request is pending; ACTIVATED once the scan mode
	 * becomes connectable-discoverable.
	 */
	public static enum DiscoverableState {
		ACTIVATING,
		ACTIVATED,
		INACTIVATING,
		INACTIVATED,
	};
	
	/**
	 * Derived per device in getConnectionState: OPEN means scanned but not connected, CONNECTING
	 * means a ConnectThread is alive, ESTABLISHED means both I/O threads are alive.
	 */
	public static enum ConnectionState {
		OPEN,
		CONNECTING,
		ESTABLISHED,
		CLOSED,
	};
	
	/**
	 * isValid requires service id, own id and both UUID strings to be non-empty; attributes are
	 * optional. The UUID strings are parsed with UUID.fromString only when used, so a malformed
	 * one throws IllegalArgumentException at that point.
	 */
	public static class Config {
		private String mServiceId;
		private String mId;
		private Map mAttribute;
		private String mControlConnectionUuid;
		private String mDataConnectionUuid;
		/**
		 * Used both as the advertiser's wait for the peer to hang up and as the receive timeout in
		 * recvAdvertise; polling steps are min(timeout, 100) ms.
		 */
		private int mAdvertiseTimeoutMs = 1000;
		/**
		 * Has no setter; ScanThread reads it directly as the wait for each SDP UUID fetch.
		 */
		private int mScanWaitTimeoutMs = 10000;
		
		public void setServiceId(String serviceId) {
			mServiceId = serviceId;
		}
		
		public String getServiceId() {
			return mServiceId;
		}
		
		public void setId(String id) {
			mId = id;
		}
		
		public String getId() {
			return mId;
		}
		
		/**
		 * The map is created on first use; setting an existing key replaces its value.
		 */
		public void setAttribute(String key, String value) {
			if(mAttribute == null) {
				mAttribute = new HashMap<String, String>();
			}
			
			mAttribute.put(key, value);
		}
		
		/**
		 * Returns null when no attribute was set, in which case sendAdvertise sends the id alone.
		 */
		public Map<String, String> getAttribute() {
			return mAttribute;
		}
		
		public void setControlConnectionUuid(String uuid) {
			mControlConnectionUuid = uuid;
		}
		
		public String getControlConnectionUuid() {
			return mControlConnectionUuid;
		}
		
		public void setDataConnectionUuid(String uuid) {
			mDataConnectionUuid = uuid;
		}
		
		public String getDataConnectionUuid() {
			return mDataConnectionUuid;
		}
		
		public void setAdvertiseTimeoutMs(int timeout) {
			mAdvertiseTimeoutMs = timeout;
		}
		
		public int getAdvertiseTimeoutMs() {
			return mAdvertiseTimeoutMs;
		}
		
		private boolean isValid() {
			if(mServiceId == null || mServiceId.isEmpty()) return false;
			if(mId == null || mId.isEmpty()) return false;
			
			if(mControlConnectionUuid == null || mControlConnectionUuid.isEmpty()) return false;
			if(mDataConnectionUuid == null || mDataConnectionUuid.isEmpty()) return false;
			
			return true;
		}
	};
	
	/**
	 * Built only by recvAdvertise. Equality covers device, id and attribute map, so one device
	 * advertising different attributes yields distinct entries in mFoundNodes.
	 */
	public static class DeviceInfo {
		private BluetoothDevice mDevice;
		private String mId;
		private Map mAttribute;
		
		private DeviceInfo(BluetoothDevice device, String id, Map attribute) {
			mDevice = device;
			mId = id;
			mAttribute = attribute;
		}
		
		public String getId() {
			return mId;
		}
		
		public Map<String, String> getAttribute() {
			return mAttribute;
		}
		
		private BluetoothDevice getDevice() {
			return mDevice;
		}

		@Override
		public boolean equals(Object obj) {
			if(obj == null) {
				return false;
			}
			
			if(!(obj instanceof DeviceInfo)) {
				// A non-DeviceInfo object falls back to Object identity, which is false here.
				return super.equals(obj);
			}
			
			DeviceInfo tmp = (DeviceInfo)obj;
			
			if(mDevice      == null ? tmp.mDevice      != null : !mDevice     .equals(tmp.mDevice     )) return false;
			if(mId          == null ? tmp.mId          != null : !mId         .equals(tmp.mId         )) return false;
			if(mAttribute   == null ? tmp.mAttribute   != null : !mAttribute  .equals(tmp.mAttribute  )) return false;
			
			return true;
		}

		@Override
		public int hashCode() {
			// Sums the same three fields equals compares, so equal infos hash equally.
			return ((mDevice      == null ? 0 : mDevice     .hashCode())) +
			       ((mId          == null ? 0 : mId         .hashCode())) +
			       ((mAttribute   != null ?     mAttribute  .hashCode() : 0));
		}
	}
	
	/**
	 * Caps application payloads at 1500 bytes even though the framing allows 65535; a full frame
	 * (1502 bytes) then fits in BUFFER_LENGTH.
	 */
	private static final int MAX_DATA_LENGTH = 1500;
	/**
	 * Capacity of the advertise buffer; anything longer makes ByteBuffer.put throw
	 * BufferOverflowException, which sendAdvertise turns into false.
	 */
	private static final int MAX_ADVERTISE_DATA_LENGTH = 1500;
	private static final int BUFFER_LENGTH = 2048;
	/**
	 * Bounds both the send queue and the receive queue of a connection.
	 */
	private static final int MAX_QUEUE_SIZE = 100;
	/**
	 * After this delay a scheduled task closes a scan socket whose connect() is still blocked.
	 */
	private static final int CONNECTION_TIMEOUT_MS = 3000;
	
	private BluetoothAdapter mBluetoothAdapter;
	private Activity mActivity;
	private Config mConfig;
	private DeviceState mDeviceState;
	private DiscoveryState mDiscoveryState;
	private DiscoverableState mDiscoverableState;
	private Receiver mReceiver;
	private ConnectThread mConnectThread;
	private ListenThread mListenThread;
	private AdvertiseThread mAdvertiseThread;
	private ScanThread mScanThread;
	/**
	 * Written by ScanThread and read by the public API; every access synchronizes on the set.
	 */
	private final Set<DeviceInfo> mFoundNodes = new HashSet<DeviceInfo>();
	/**
	 * Holds the only connection; connect() and accept() refuse while it is non-null.
	 */
	private ConnectionThreadController mConnectionThreadController;
	
	/*
	 * Public API
	 */
	
	public BluetoothClassic(Config config, Activity activity) throws IllegalArgumentException {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mDeviceState = DeviceState.UNSUPPORTED;
		mDiscoveryState = DiscoveryState.INACTIVATED;
		mDiscoverableState = DiscoverableState.INACTIVATED;
		
		mConfig = config;
		mActivity = activity;
		// Validation runs before the adapter check, so a bad config throws even on devices without
		// Bluetooth.
		if(mConfig.isValid() == false || mActivity == null) {
			Logger.d("BluetoothClassic", "Invalid argument.");
			throw new IllegalArgumentException("Invalid argument.");
		}
		
		// Without an adapter the object stays UNSUPPORTED with no Receiver, and every start call
		// returns false.
		if(mBluetoothAdapter == null) {
			return;
		}
		
		mReceiver = new Receiver();
		// A disabled adapter is switched on through the BluetoothSwitch activity; the state
		// reaches ACTIVATED only when the BLUETOOTH_DEVICE_ENABLED broadcast arrives.
		if(!mBluetoothAdapter.isEnabled()) {
			mDeviceState = DeviceState.INACTIVATED;
			enableBluetooth();
		} else {
			mDeviceState = DeviceState.ACTIVATED;
		}
	}
	
	public void destruct() {
		// The Receiver is unregistered first, so discovery broadcasts cannot create a new
		// ScanThread during teardown.
		if(mReceiver != null) {
			mReceiver.destruct();
			mReceiver = null;
		}
		
		// stopDiscoverableMode returns false when the state is already INACTIVATED or the thread
		// pair is gone, so any listener threads left over are cancelled directly.
		if(stopDiscoverableMode() == false) {
			if(mAdvertiseThread != null) {
				mAdvertiseThread.cancel();
				mAdvertiseThread = null;
			}
			if(mListenThread != null) {
				mListenThread.cancel();
				mListenThread = null;
			}
		}
		
		// Same fallback for a ScanThread that outlived its discovery state.
		if(stopDiscovery() == false) {
			if(mScanThread != null) {
				mScanThread.cancel();
				mScanThread = null;
			}
		}
		
		if(mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if(mConnectionThreadController != null) {
			mConnectionThreadController.cancel();
			mConnectionThreadController = null;
		}
		
		if(mBluetoothAdapter != null) {
			if(mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
			}
			mBluetoothAdapter = null;
		}
		
		synchronized(mFoundNodes) {
			mFoundNodes.clear();
		}
		
		mDeviceState = DeviceState.UNSUPPORTED;
		mDiscoveryState = DiscoveryState.INACTIVATED;
		mDiscoverableState = DiscoverableState.INACTIVATED;
	}
	
	public DeviceState getDeviceState() {
		return mDeviceState;
	}
	
	public boolean startDiscovery() {
		// Requires INACTIVATED discovery and an ACTIVATED device; any other combination returns
		// false without side effects.
		if(mDiscoveryState != DiscoveryState.INACTIVATED) {
			return false;
		}
		if(mBluetoothAdapter == null) {
			return false;
		}
		
		if(mDeviceState != DeviceState.ACTIVATED) {
			return false;
		}
		
		stopDiscovery();
		// Cancels an inquiry started elsewhere on the adapter, because startDiscovery cannot run
		// on top of it.
		if(mBluetoothAdapter.isDiscovering()) {
			if(mBluetoothAdapter.cancelDiscovery() == false) {
				return false;
			}
		}
		if(mBluetoothAdapter.startDiscovery() == false) {
			return false;
		}
		
		// Results from the previous round are dropped only after the new inquiry has been
		// accepted.
		synchronized(mFoundNodes) {
			mFoundNodes.clear();
		}
		
		// The Receiver moves this to ACTIVATED and creates the ScanThread when
		// ACTION_DISCOVERY_STARTED arrives.
		mDiscoveryState = DiscoveryState.ACTIVATING;
		
		return true;
	}
	
	public boolean stopDiscovery() {
		if(mDiscoveryState == DiscoveryState.INACTIVATED) {
			return false;
		}
		
		// Marked INACTIVATING before the checks, so a false return below leaves discovery in
		// INACTIVATING rather than in its old state.
		mDiscoveryState = DiscoveryState.INACTIVATING;
		
		if(mBluetoothAdapter == null) {
			return false;
		}
		
		// cancel() joins the scan thread, so this call blocks until any running SDP wait or
		// control connect finishes or is interrupted.
		if(mScanThread != null) {
			mScanThread.cancel();
			mScanThread = null;
		}
		
		if(mBluetoothAdapter.isDiscovering()) {
			if(mBluetoothAdapter.cancelDiscovery() == false) {
				return false;
			}
		}
		
		synchronized(mFoundNodes) {
			mFoundNodes.clear();
		}
		
		mDiscoveryState = DiscoveryState.INACTIVATED;
		return true;
	}
	
	public DiscoveryState getDiscoveryState() {
		return mDiscoveryState;
	}
	
	public boolean startDiscoverableMode() {
		// Both listener threads are started before discoverability is requested, so the first peer
		// to find this device already finds a server socket.
		if(mDiscoverableState != DiscoverableState.INACTIVATED) {
			return false;
		}
		if(mBluetoothAdapter == null) {
			return false;
		}
		
		if(mDeviceState != DeviceState.ACTIVATED) {
			return false;
		}
		
		if(startDiscoverableThread() == false) {
			Logger.e("BluetoothClassic", "Failed to startDiscoverableThread()");
			return false;
		}
		
		// Already discoverable goes straight to ACTIVATED; otherwise the request activity is
		// launched and the Receiver completes the transition on ACTION_SCAN_MODE_CHANGED.
		if(mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Logger.d("BluetoothClassic", "Bluetooth discoverable mode already enabled.");
			mDiscoverableState = DiscoverableState.ACTIVATED;
		} else {
			final Intent intent = new Intent(mActivity, BluetoothSwitch.class);
			intent.putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.BLUETOOTH_DISCOVERABLE_MODE_ON);
			mActivity.startActivity(intent);
			mDiscoverableState = DiscoverableState.ACTIVATING;
		}
		return true;
	}
	
	public boolean stopDiscoverableMode() {
		if(mDiscoverableState == DiscoverableState.INACTIVATED) {
			return false;
		}
		if(mBluetoothAdapter == null) {
			return false;
		}
		
		// Leaves the state unchanged if no listener thread exists.
		if(stopDiscoverableThread() == false) {
			return false;
		}
		mDiscoverableState = DiscoverableState.INACTIVATED;
		return true;
	}
	
	public DiscoverableState getDiscoverableState() {
		return mDiscoverableState;
	}
	
	public List<DeviceInfo> getDetectedDeviceInfoList() {
		// Returns a snapshot copy; addAll returns false for an empty set, so no detected devices
		// yields null rather than an empty list.
		List<DeviceInfo> list = new ArrayList<DeviceInfo>();
		synchronized(mFoundNodes) {
			if(list.addAll(mFoundNodes) == false) {
				return null;
			}
		}
		return list;
	}
	
	public boolean connect(DeviceInfo deviceInfo) {
		// Returns true as soon as the ConnectThread starts, not when the link is up; callers poll
		// getConnectionState.
		if(mConnectThread == null && mConnectionThreadController == null) {
			try {
				mConnectThread = new ConnectThread(deviceInfo.getDevice());
				mConnectThread.start();
			} catch (IOException e) {
				Logger.e("BluetoothClassic", "Unknown error.");
				return false;
			}
			return true;
		}
		return false;
	}
	
	public DeviceInfo accept() {
		// Non-blocking apart from the advertise read inside ListenThread.accept; returns null when
		// not discoverable or nothing is pending.
		if(mListenThread == null) {
			return null;
		}
		
		return mListenThread.accept();
	}
	
	public boolean close(DeviceInfo deviceInfo) {
		if(deviceInfo == null) {
			return false;
		}
		
		boolean ret = false;
		
		// The outgoing attempt is matched by the raw socket's remote device, the established link
		// by the device stored at construction, so close() still works after the link drops; both
		// may match and both are cancelled.
		if(mConnectThread != null && deviceInfo.getDevice().equals(mConnectThread.mSocket.getRemoteDevice())) {
			mConnectThread.cancel();
			mConnectThread = null;
			ret = true;
		}
		
		if(mConnectionThreadController != null && deviceInfo.getDevice().equals(mConnectionThreadController.mDevice)) {
			mConnectionThreadController.cancel();
			mConnectionThreadController = null;
			ret = true;
		}
		
		return ret;
	}
	
	public ConnectionState getConnectionState(DeviceInfo deviceInfo) {
		if(deviceInfo == null) {
			return ConnectionState.CLOSED;
		}
		
		// ESTABLISHED is checked before CONNECTING because a finished ConnectThread stays in
		// mConnectThread after handing its socket to the controller; getRemoteDevice returns null
		// once disconnected, so a dropped link never matches.
		if(mConnectionThreadController != null && mConnectionThreadController.isAlive() &&
			deviceInfo.getDevice().equals(mConnectionThreadController.mSocket.getRemoteDevice())) {
			return ConnectionState.ESTABLISHED;
		}
		
		if(mConnectThread != null && mConnectThread.isAlive() &&
			deviceInfo.getDevice().equals(mConnectThread.mSocket.getRemoteDevice())) {
			return ConnectionState.CONNECTING;
		}
		
		synchronized(mFoundNodes) {
			// OPEN needs an equal DeviceInfo, so device, id and attributes must all match a
			// scanned entry.
			if(mFoundNodes.contains(deviceInfo)) {
				return ConnectionState.OPEN;
			}
		}
		
		return ConnectionState.CLOSED;
	}
	
	public boolean send(DeviceInfo deviceInfo, byte[] data) {
		if(mConnectionThreadController != null && mConnectionThreadController.isAlive() &&
			deviceInfo != null && 
			deviceInfo.getDevice().equals(mConnectionThreadController.mSocket.getRemoteDevice())) {
			// Valid payloads are 1 to 1500 bytes; offer does not block and returns false once 100
			// messages are waiting.
			if(data == null || data.length == 0 || data.length > MAX_DATA_LENGTH) {
				return false;
			}
			return mConnectionThreadController.mSendQueue.offer(data);
		}
		return false;
	}
	
	public byte[] recv(DeviceInfo deviceInfo) {
		if(mConnectionThreadController != null && mConnectionThreadController.isAlive() &&
			deviceInfo != null && 
			deviceInfo.getDevice().equals(mConnectionThreadController.mSocket.getRemoteDevice())) {
			// Locks the queue that RecvThread fills under the same lock; returns null when no
			// message is waiting.
			synchronized(mConnectionThreadController.mRecvQueue) {
				return mConnectionThreadController.mRecvQueue.poll();
			}
		}
		return null;
	}
	
	/*
	 * Inner Classes
	 */
	
	private class Receiver extends BroadcastReceiver {
		/**
		 * Guards unregistering, since unregistering a receiver twice throws
		 * IllegalArgumentException.
		 */
		private boolean mRegistered;
		
		public Receiver() {
			mRegistered = false;
			
			final IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothClassic.BLUETOOTH_DEVICE_ENABLED);
			filter.addAction(BluetoothClassic.BLUETOOTH_DEVICE_DISABLED);
			filter.addAction(BluetoothClassic.BLUETOOTH_DISCOVERABLE_MODE_ENABLED);
			filter.addAction(BluetoothClassic.BLUETOOTH_DISCOVERABLE_MODE_DISABLED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_UUID);
			// Registration happens in the constructor, so every Receiver instance is live until
			// destruct().
			mActivity.registerReceiver(this, filter);
			mRegistered = true;
		}
		
		public void destruct() {
			if(mRegistered) {
				mRegistered = false;
				mActivity.unregisterReceiver(this);
			}
		}

		@Override
		protected void finalize() {
			destruct();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (action.equals(BLUETOOTH_DEVICE_ENABLED)) {
				Logger.d("BluetoothClassic", "Bluetooth device enabled.");
				mDeviceState = DeviceState.ACTIVATED;
			}
			else if (action.equals(BLUETOOTH_DEVICE_DISABLED)) {
				Logger.d("BluetoothClassic", "Bluetooth device disabled.");
				mDeviceState = DeviceState.INACTIVATED;
			}
			else if (action.equals(BLUETOOTH_DISCOVERABLE_MODE_ENABLED)) {
				/*
				 * スキャンモードの変化が先に発行される場合があるのでここでは ACTIVATED にしない
				 */
			}
			else if (action.equals(BLUETOOTH_DISCOVERABLE_MODE_DISABLED)) {
				Logger.d("BluetoothClassic", "Bluetooth discoverable mode refused.");
				// A refused discoverability request also stops both listener threads.
				stopDiscoverableThread();
				mDiscoverableState = DiscoverableState.INACTIVATED;
			}
			else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
				Logger.d("BluetoothClassic", "Started discovery.");
				if(mDiscoveryState != DiscoveryState.ACTIVATING) {
					Logger.e("BluetoothClassic", "Unknown error. (state = " + mDiscoveryState + ")");
				} else {
					// The ScanThread is created but not started: during inquiry it only collects
					// devices through pushFoundDevice, and it is started on
					// ACTION_DISCOVERY_FINISHED because scan() refuses to run while the adapter is
					// discovering.
					mScanThread = new ScanThread();
					mDiscoveryState = DiscoveryState.ACTIVATED;
					
				}
			}
			else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				Logger.d("BluetoothClassic", "Finished discovery.");
				
				// Finishing without a ScanThread means the started event never arrived in
				// ACTIVATING, so any non-idle discovery state is reset.
				if(mScanThread == null) {
					if(getDiscoveryState() != DiscoveryState.INACTIVATED) {
						Logger.e("BluetoothClassic", "Unknown error.");
						stopDiscovery();
					}
				} else {
					try {
						// A second finished event finds the thread already started;
						// IllegalThreadStateException is ignored so the running scan continues.
						mScanThread.start();
					} catch (IllegalThreadStateException e) {
						/* through */
					} catch (Throwable e) {
						Logger.e("BluetoothClassic", "Unknown error.");
						stopDiscovery();
					}
				}
			}
			else if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
				// -1 is the default returned when the extra is missing, and it never equals a
				// scan-mode constant.
				final int prevScanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, -1);
				final int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
				if(prevScanMode == -1 || scanMode == -1) {
					Logger.d("BluetoothClassic", "Scan mode changed: Unknown error. (" + prevScanMode + " -> " + scanMode + ")");
				} else {
					Logger.d("BluetoothClassic", "Scan mode changed: " + prevScanMode + " -> " + scanMode);
				}
				
				if(scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					/*
					 * ActivatingからActivatedに状態遷移する
					 */
					if(mDiscoverableState == DiscoverableState.ACTIVATING) {
						Logger.d("BluetoothClassic", "Bluetooth discoverable mode enabled.");
						mDiscoverableState = DiscoverableState.ACTIVATED;
					}
				} else if(scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE ||
						  scanMode == BluetoothAdapter.SCAN_MODE_NONE) {
					// Falling back to connectable or none ends discoverability, so the listeners
					// are torn down even if the user never stopped them.
					if(mDiscoverableState != DiscoverableState.INACTIVATED) {
						Logger.d("BluetoothClassic", "Bluetooth discoverable mode disabled.");
						if(stopDiscoverableThread() == false) {
							Logger.e("BluetoothClassic", "Unknown error.");
						}
						mDiscoverableState = DiscoverableState.INACTIVATED;
					}
				} else {
					/*
					 * through
					 */
				}
			}
			else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// Adapter power changes are only logged; mDeviceState follows the custom enable
				// and disable actions instead.
				final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if(prevState == -1 || state == -1) {
					Logger.d("BluetoothClassic", "State changed: Unknown error. (" + prevState + " -> " + state + ")");
				} else {
					Logger.d("BluetoothClassic", "State changed: " + prevState + " -> " + state);
				}
			}
			else if (action.equals(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED)) {
				Logger.d("BluetoothClassic", "Change name: " + intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME));
			}
			else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Logger.d("BluetoothClassic", "Device found: " + device.toString());
				// pushFoundDevice ignores devices while the scan thread is RUNNABLE.
				if(mScanThread != null) {
					mScanThread.pushFoundDevice(device);
				}
			}
			else if (action.equals(BluetoothDevice.ACTION_NAME_CHANGED)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Logger.d("BluetoothClassic", "Device name changed: " + device.toString());
				if(mScanThread == null) {
					Logger.d("BluetoothClassic", "Ignore device: " + device.toString());
				} else {
					mScanThread.pushFoundDevice(device);
				}
			}
			else if (action.equals(BluetoothDevice.ACTION_UUID)) {
				if(mScanThread == null) {
					if(getDiscoveryState() != DiscoveryState.INACTIVATED) {
						Logger.e("BluetoothClassic", "Unknown error.");
						stopDiscovery();
					}
				} else {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
					// Converts the ParcelUuid array to UUIDs; a missing array is passed on as
					// null, which UuidInfo stores as no UUIDs and isMatch rejects.
					UUID[] uuid = (uuids == null ? null : new UUID[uuids.length]);
					if(uuid != null) {
						for(int i = 0; i < uuids.length; ++i) {
							uuid[i] = ((ParcelUuid)uuids[i]).getUuid();
						}
					}
					mScanThread.pushUuid(device, uuid);
				}
			}
			else {
				/*
				 * Ignore.
				 */
			}
		}
	}
	
	/**
	 * Turns the RFCOMM byte stream into messages using ProtocolHeader framing. Received bytes
	 * accumulate in mRecvBuffer and complete frames are cut from its front.
	 */
	private class DatagramBluetoothSocket {
		private BluetoothSocket mSocket = null;
		private OutputStream mOutputStream = null;
		private InputStream mInputStream = null;
		private final byte[] mRecvBuffer = new byte[BUFFER_LENGTH];
		private int mRecvBufferUseLength = 0;
		
		public DatagramBluetoothSocket(BluetoothSocket socket) {
			mSocket = socket;
			
			// If a stream cannot be obtained it stays null, after which send returns false and
			// recv only drains bytes already buffered.
			OutputStream outputStream = null;
			InputStream inputStream = null;
			try {
				if(mSocket != null) {
					outputStream = mSocket.getOutputStream();
					inputStream = mSocket.getInputStream();
				}
			} catch (IOException e) {
				Logger.e("BluetoothClassic", "Failed to initialize.");
				e.printStackTrace();
			}
			mOutputStream = outputStream;
			mInputStream = inputStream;
		}
		
		@Override
		protected void finalize() {
			close();
		}
		
		/**
		 * Safe to call repeatedly: the socket reference is cleared after the first close.
		 */
		public void close() {
			if(mSocket == null) {
				return;
			}
			
			try {
				mSocket.close();
			} catch (IOException e) {
				Logger.e("BluetoothClassic", "Unknown error.");
				e.printStackTrace();
			}
			
			mSocket = null;
		}
		
		public boolean isConnected() {
			return (mSocket != null && mSocket.isConnected());
		}
		
		public BluetoothDevice getRemoteDevice() {
			return (isConnected() == false ? null : mSocket.getRemoteDevice());
		}
		
		/**
		 * Writes one framed message in a single write and flushes; oversize payloads fail in
		 * setData before anything is written.
		 */
		public boolean send(byte[] data) {
			if(mOutputStream == null || isConnected() == false) {
				return false;
			}
			
			final ProtocolHeader header = new ProtocolHeader();
			if(header.setData(data) == false) {
				Logger.e("BluetoothClassic", "Failed to serialize.");
				return false;
			}
			
			byte[] serializedData = header.Serialize();
			if(serializedData == null || serializedData.length == 0) {
				Logger.e("BluetoothClassic", "Failed to serialize.");
				return false;
			}
			
			try {
				mOutputStream.write(serializedData);
				mOutputStream.flush();
			} catch (IOException e) {
				Logger.e("BluetoothClassic", "Failed to send.");
				e.printStackTrace();
				return false;
			}
			
			return true;
		}
		
		/**
		 * Non-blocking: it reads only what available() reports, up to the free space in the
		 * buffer, then parses at most one frame.
		 */
		public byte[] recv() {
			if(mRecvBufferUseLength < 0) {
				Logger.e("BluetoothClassic", "Unknown error.");
				return null;
			}
			
			if(mInputStream == null || isConnected() == false) {
				// After disconnect, frames already buffered are still returned one per call until
				// the buffer is empty.
				if(mRecvBufferUseLength == 0) {
					return null;
				}
			} else {
				if(mRecvBuffer.length > mRecvBufferUseLength) {
					try {
						if(mInputStream.available() != 0) {
							int len = mInputStream.read(mRecvBuffer, mRecvBufferUseLength, mRecvBuffer.length - mRecvBufferUseLength);
							// A negative read is end of stream, so the socket is closed and the
							// loop conditions of the I/O threads end.
							if(len < 0) {
								/*
								 * EOF(= disconnect)
								 */
								close();
							} else {
								mRecvBufferUseLength += len;
							}
						}
					} catch (IOException e) {
						Logger.e("BluetoothClassic", "Failed to recv.");
						e.printStackTrace();
					}
				}
			}
			
			final ProtocolHeader header = new ProtocolHeader();
			// Example: a buffer holding 00 03 a b c 00 05 yields 5, the payload abc is returned,
			// and the two trailing bytes move to the front with a used length of 2.
			int deserializedLength = header.Deserialize(mRecvBuffer, mRecvBufferUseLength);
			if(deserializedLength <= 0) {
				// A full buffer that still holds no complete frame cannot progress, because the
				// largest frame sent here (1502 bytes) is smaller than the 2048-byte buffer.
				if(mRecvBuffer.length <= mRecvBufferUseLength) {
					/*
					 * 受信バッファ.length <= 受信バッファの使用サイズ かつ
					 * デシリアライズに失敗した場合はパケットの不整合が発生している
					 */
					Logger.e("BluetoothClassic", "Protocol violation.");
					close();
				}
				return null;
			}
			
			System.arraycopy(mRecvBuffer, deserializedLength, mRecvBuffer, 0, (mRecvBufferUseLength - deserializedLength));
			mRecvBufferUseLength -= deserializedLength;
			
			return header.getData();
		}
	}
	
	/**
	 * Owns one connected socket and its two worker threads. Either thread closes the shared socket
	 * when it exits, which ends the other thread's loop.
	 */
	private class ConnectionThreadController {
		private Queue<byte[]> mRecvQueue = new ArrayDeque<byte[]>();
		private BlockingQueue<byte[]> mSendQueue = new ArrayBlockingQueue<byte[]>(MAX_QUEUE_SIZE);
		private DatagramBluetoothSocket mSocket;
		private BluetoothDevice mDevice;
		private SendThread mSendThread;
		private RecvThread mRecvThread;
		
		/**
		 * Drains mSendQueue onto the socket, blocking in take() while the queue is empty.
		 */
		private class SendThread extends Thread {
			private DatagramBluetoothSocket mSocket;
			private BlockingQueue<byte[]> mSendQueue;
			
			public SendThread(DatagramBluetoothSocket socket, BlockingQueue<byte[]> sendQueue) throws IllegalArgumentException {
				if(socket == null || socket.isConnected() == false) {
					throw new IllegalArgumentException("Invalid argument.");
				}
				
				try {
					setPriority(Thread.MAX_PRIORITY);
				} catch (SecurityException e) {
					Logger.e("BluetoothClassic", "Failed to set priority.");
				}
				
				mSocket = socket;
				mSendQueue = sendQueue;
			}
			
			@Override
			public void run() {
				try {
					// The connection check runs only after take() returns, so after a disconnect
					// this thread leaves the loop only once interrupted or handed another message.
					while(mSocket.isConnected()) {
						if(mSocket.send(mSendQueue.take()) == false) {
							Logger.e("BluetoothClassic", "Failed to send.");
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					mSocket.close();
					mSendQueue.clear();
				}
			}
		}
		
		/**
		 * Polls the socket and fills mRecvQueue, holding the queue lock around each read so recv()
		 * never sees a half-updated queue.
		 */
		private class RecvThread extends Thread {
			private DatagramBluetoothSocket mSocket;
			private Queue<byte[]> mRecvQueue;
			
			public RecvThread(DatagramBluetoothSocket socket, Queue<byte[]> recvQueue) throws IllegalArgumentException {
				if(socket == null || socket.isConnected() == false) {
					throw new IllegalArgumentException("Invalid argument.");
				}
				
				try {
					setPriority(Thread.MAX_PRIORITY);
				} catch (SecurityException e) {
					Logger.e("BluetoothClassic", "Failed to set priority.");
				}
				
				mSocket = socket;
				mRecvQueue = recvQueue;
			}
			
			@Override
			public void run() {
				try {
					synchronized(mRecvQueue) {
						// Stale messages from an earlier connection are dropped before reading.
						mRecvQueue.clear();
					}
			
					while(mSocket.isConnected()) {
						synchronized(mRecvQueue) {
							// At 100 queued messages reading stops until recv() drains the queue;
							// unread bytes stay in the socket.
							if(mRecvQueue.size() < MAX_QUEUE_SIZE) {
								byte[] data = mSocket.recv();
								if(data == null || data.length == 0) {
									/* no-op */
								} else {
									mRecvQueue.add(data);
									// After a message is queued the sleep is skipped, so
									// back-to-back frames are drained without delay.
									continue;
								}
							}
						}
						
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} finally {
					mSocket.close();
					synchronized(mRecvQueue) {
						mRecvQueue.clear();
					}
				}
			}
		}
		
		/**
		 * The thread constructors throw IllegalArgumentException for an unconnected socket;
		 * mDevice is captured while connected so close() can still match after disconnect.
		 */
		public ConnectionThreadController(DatagramBluetoothSocket socket) throws IllegalArgumentException {
			mSocket = socket;
			mSendThread = new SendThread(mSocket, mSendQueue);
			mRecvThread = new RecvThread(mSocket, mRecvQueue);
			mDevice = socket.getRemoteDevice();
		}
		
		public void start() {
			mSendThread.start();
			mRecvThread.start();
		}
		
		public void cancel() {
			try {
				if(mSocket != null) {
					// Closing first ends the receive loop; the interrupt then wakes the send
					// thread blocked in take(), and both are joined.
					mSocket.close();
				}
				
				mSendThread.interrupt();
				
				mSendThread.join();
				mRecvThread.join();
			} catch (InterruptedException e) {
				mSocket = null;
			}
		}
		
		public boolean isAlive() {
			// Reports alive only while both threads run, so a link with one dead side counts as
			// not established.
			return(mSendThread.isAlive() && mRecvThread.isAlive());
		}
		
		@Override
		protected void finalize() {
			cancel();
		}
	}
	
	/**
	 * Makes the outgoing data connection on the data UUID and sends this device's advertise first,
	 * which the peer's ListenThread.accept reads.
	 */
	private class ConnectThread extends Thread {
		private BluetoothSocket mSocket;
		
		public ConnectThread(BluetoothDevice device) throws IllegalArgumentException, IOException {
			if(device == null) {
				throw new IllegalArgumentException("Invalid argument.");
			}
			mSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(mConfig.getDataConnectionUuid()));
		}
		
		@Override
		protected void finalize() {
			cancel();
		}
		
		/**
		 * Closing the socket aborts a blocking connect() with an IOException so join() can return;
		 * join on a never-started thread returns at once.
		 */
		public void cancel() {
			try {
				if(mSocket != null) {
					mSocket.close();
				}
				join();
			} catch (IOException e) {
				Logger.e("BluetoothClassic", "Failed to close.");
				mSocket = null;
			} catch (InterruptedException e) {
				mSocket = null;
			}
		}
		
		@Override
		public void run() {
			// Returns without connecting while an inquiry runs; the thread still occupies
			// mConnectThread until close() is called.
			if(mBluetoothAdapter.isDiscovering()) {
				Logger.e("BluetoothClassic", "Can not connect in discovering.");
				return;
			}
			
			try {
				mSocket.connect();
				DatagramBluetoothSocket datagramSocket = new DatagramBluetoothSocket(mSocket);
				Logger.d("BluetoothClassic", "Connected to " + datagramSocket.getRemoteDevice().toString());
				if(sendAdvertise(datagramSocket) == false) {
					Logger.e("BluetoothClassic", "Failed to send advertise.");
					datagramSocket.close();
				} else {
					// The controller is published from this worker thread; accept() and connect()
					// read the same field.
					mConnectionThreadController = new ConnectionThreadController(datagramSocket);
					mConnectionThreadController.start();
				}
			} catch (IOException e) {
				Logger.e("BluetoothClassic", "Connect failed.");
				e.printStackTrace();
				try {
					mSocket.close();
				} catch (IOException ee) {
					Logger.e("BluetoothClassic", "Unknown error.");
					ee.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Serves the control UUID. Each accepted peer gets the advertise and is then kept open until
	 * it hangs up or the advertise timeout passes; the finally block always closes it.
	 */
	private class AdvertiseThread extends Thread {
		private BluetoothServerSocket mSocket;
		
		public AdvertiseThread() throws IOException {
			mSocket = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(
			          mConfig.getServiceId(), UUID.fromString(mConfig.getControlConnectionUuid()));
		}
		
		@Override
		protected void finalize() {
			cancel();
		}
		
		public void cancel() {
			try {
				// Closing the server socket makes the blocked accept() throw IOException, which
				// ends run().
				mSocket.close();
				join();
			} catch (IOException e) {
				Logger.e("BluetoothClassic", "Failed to close.");
				mSocket = null;
			} catch (InterruptedException e) {
				mSocket = null;
			}
		}
		
		@Override
		public void run() {
			while(true) {
				BluetoothSocket acceptedSocket = null;
				try {
					acceptedSocket = mSocket.accept();
					// A null socket from accept() ends the loop.
					if(acceptedSocket == null) {
						break;
					}
					DatagramBluetoothSocket datagramAcceptedSocket = new DatagramBluetoothSocket(acceptedSocket);
					Logger.d("BluetoothClassic", "Control connection accepted: " + datagramAcceptedSocket.getRemoteDevice().toString());
					if(sendAdvertise(datagramAcceptedSocket)) {
						/*
						 * send advertiseに成功した場合は、すぐにconnectを発生させないようにsleepしながら
						 * データを送信したか確認する
						 */
						final long baseTime = System.currentTimeMillis();
						while(datagramAcceptedSocket.isConnected()) {
							if((System.currentTimeMillis() - baseTime) >= mConfig.getAdvertiseTimeoutMs()) {
								Logger.e("BluetoothClassic", "Advertise timedout.");
								/*
								 * 念のためcloseしておく
								 */
								break;
							}
							
							// Example: with the default 1000 ms timeout the loop sleeps 100 ms per
							// check, about ten checks.
							Thread.sleep((mConfig.getAdvertiseTimeoutMs() < 100 ? mConfig.getAdvertiseTimeoutMs() : 100));
						}
					}
				} catch (IOException e) {
					Logger.e("BluetoothClassic", "Advertise failed.");
					e.printStackTrace();
					break;
				} catch (InterruptedException e) {
					Logger.e("BluetoothClassic", "Advertise failed.");
					e.printStackTrace();
				} finally {
					if(acceptedSocket != null) {
						try {
							acceptedSocket.close();
						} catch (IOException e) {
							Logger.e("BluetoothClassic", "Unknown error.");
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Serves the data UUID. The capacity-1 queue makes run() block in put() until accept() takes
	 * the pending socket, so at most one further connection waits inside accept().
	 */
	private class ListenThread extends Thread {
		private BluetoothServerSocket mSocket;
		private final BlockingQueue<BluetoothSocket> mAcceptedQueue = new ArrayBlockingQueue<BluetoothSocket>(1);
		
		public ListenThread() throws IOException {
			mSocket = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(
			          mConfig.getServiceId(), UUID.fromString(mConfig.getDataConnectionUuid()));
		}
		
		@Override
		protected void finalize() {
			cancel();
		}
		
		public void cancel() {
			try {
				mSocket.close();
				// The interrupt wakes a thread blocked in put(); it then reaches accept() on the
				// closed server socket, gets IOException and exits.
				interrupt();
				join();
			} catch (IOException e) {
				Logger.e("BluetoothClassic", "Failed to close.");
				mSocket = null;
			} catch (InterruptedException e) {
				mSocket = null;
			}
		}
		
		/**
		 * Runs on the caller's thread and may block up to the advertise timeout for each queued
		 * socket while reading the peer's advertise.
		 */
		public DeviceInfo accept() {
			if(mConnectionThreadController != null) {
				/*
				 * マルチコネクションはサポートしない
				 */
				return null;
			}
			
			while(true) {
				BluetoothSocket acceptedSocket = mAcceptedQueue.poll();
				if(acceptedSocket == null) {
					break;
				}
				
				DatagramBluetoothSocket datagramAcceptedSocket = new DatagramBluetoothSocket(acceptedSocket);
				DeviceInfo deviceInfo = recvAdvertise(datagramAcceptedSocket);
				if(deviceInfo != null) {
					mConnectionThreadController = new ConnectionThreadController(datagramAcceptedSocket);
					mConnectionThreadController.start();
					Logger.d("BluetoothClassic", "Data connection accepted: " + deviceInfo.getDevice().toString());
					return deviceInfo;
				}
				
				// Sockets that send no valid advertise are closed and the next pending one is
				// tried.
				datagramAcceptedSocket.close();
			}
			
			return null;
		}
		
		@Override
		public void run() {
			while(true) {
				BluetoothSocket acceptedSocket = null;
				try {
					acceptedSocket = mSocket.accept();
					if(acceptedSocket == null) {
						break;
					}
					
					mAcceptedQueue.put(acceptedSocket);
				} catch (IOException e) {
					Logger.e("BluetoothClassic", "Accept failed.");
					e.printStackTrace();
					if(acceptedSocket != null) {
						try {
							acceptedSocket.close();
						} catch (IOException ee) {
							Logger.e("BluetoothClassic", "Unknown error.");
							ee.printStackTrace();
						}
					}
					
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Collects devices during inquiry, then after inquiry fetches each one's SDP UUIDs and, for
	 * those offering both service UUIDs, reads the advertise over a short control connection into
	 * mFoundNodes.
	 */
	private class ScanThread extends Thread {
		private class UuidInfo {
			private BluetoothDevice mDevice;
			private UUID[] mUuid;
			
			/**
			 * Keeps its own copy of the array; an empty array is stored as null so isMatch rejects
			 * it.
			 */
			UuidInfo(BluetoothDevice device, UUID[] uuid) {
				mDevice = device;
				if(uuid != null && uuid.length != 0) {
					mUuid = new UUID[uuid.length];
					System.arraycopy(uuid, 0, mUuid, 0, uuid.length);
				} else {
					mUuid = null;
				}
			}
		}
		
		/**
		 * Checked between devices so cancel() stops the scan after the current device.
		 */
		private final AtomicBoolean mExit = new AtomicBoolean(false);
		private final Set<BluetoothDevice> mFoundDevices = new HashSet<BluetoothDevice>();
		/**
		 * The device whose SDP result is awaited; pushUuid clears it and fills mFetchedUuidInfo,
		 * both under this object's lock.
		 */
		private BluetoothDevice mFetchingDevice = null;
		private UuidInfo mFetchedUuidInfo = null;
		/**
		 * Runs only the delayed socket-close tasks that bound connect() in scan(BluetoothDevice).
		 */
		private final ScheduledExecutorService mService = Executors.newSingleThreadScheduledExecutor();
		private ScheduledFuture<?> mFuture = null;
		
		public ScanThread() {
			/* no-op */
		}
		
		public boolean pushFoundDevice(BluetoothDevice device) {
			if(device == null) {
				return false;
			}
			
			// Rejects only while RUNNABLE; while NEW, or while blocked in wait, devices are still
			// accepted and later rounds of popScanDevice pick them up.
			if(getState() == Thread.State.RUNNABLE) {
				return false;
			}
			
			synchronized(this) {
				return mFoundDevices.add(device);
			}
		}
		
		public boolean pushUuid(BluetoothDevice device, UUID[] uuid) {
			synchronized(this) {
				if(mFetchingDevice == null) {
					return false;
				}
				
				if(device == null) {
					Logger.e("BluetoothClassic", "Unknown error.");
					return false;
				}
				
				// UUID events for other devices are ignored but still return true.
				if(mFetchingDevice.equals(device)) {
					mFetchingDevice = null;
					mFetchedUuidInfo = new UuidInfo(device, uuid);
					// Wakes popScanDevice, which is waiting on this object for the result.
					notifyAll();
				}
				
				return true;
			}
		}
		
		@Override
		protected void finalize() {
			cancel();
		}
		
		public void cancel() {
			// The flag stops the loop between devices, the interrupt aborts a pending SDP wait,
			// and shutdownNow cancels a pending close task once the thread is done.
			mExit.set(true);
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {
				Logger.e("BluetoothClassic", "Unknown error.");
				e.printStackTrace();
			}
			mService.shutdownNow();
		}
		
		@Override
		public void run() {
			scan();
			// Set however the scan ends, so discovery can be restarted once the thread is done.
			mDiscoveryState = DiscoveryState.INACTIVATED;
		}
		
		private boolean scan() {
			// Inquiry must be finished first; SDP fetches and connects run only afterwards.
			if(mBluetoothAdapter.isDiscovering()) {
				Logger.e("BluetoothClassic", "Can not scan in discovering.");
				return false;
			}
			
			while(!mExit.get()) {
				// Returns the next device whose UUIDs match, or null when the set is exhausted, a
				// fetch timed out, or the thread was interrupted.
				BluetoothDevice popDevice = popScanDevice();
				if(popDevice == null) {
					Logger.d("BluetoothClassic", "Finished scan.");
					break;
				}
				
				boolean ret = scan(popDevice);
				if(!ret) {
					Logger.e("BluetoothClassic", "Failed to scan.");
				}
			}
			
			return true;
		}
		
		private BluetoothDevice popScanDevice() {
			while(true) {
				// wait() releases this lock, letting pushUuid deliver the result from the
				// Receiver.
				synchronized(this) {
					boolean isFetching = false;
					Iterator<BluetoothDevice> ite = mFoundDevices.iterator();
					while(ite.hasNext()) {
						BluetoothDevice device = ite.next();
						if(device.fetchUuidsWithSdp() == false) {
							/*
							 * マッチする可能性があるものとして状態遷移している
							 * もしremoveしたとしたらイベントは通知されず復帰不能になる
							 */
							Logger.e("BluetoothClassic", "Failed to fetchUuidsWithSdp()");
							continue;
						}
						Logger.d("BluetoothClassic", "Fetching UUID. (device = " + device.toString() + ")");
						mFetchingDevice = device;
						mFetchedUuidInfo = null;
						
						/*
						 * 正常にデータフェッチ要求を出し終わったのでこのデバイスはもう用済み
						 */
						mFoundDevices.remove(device);
						isFetching = true;
						break;
					}
					
					if(isFetching) {
						try {
							// mFetchedUuidInfo was reset to null just before, so a non-null value
							// after the wait means pushUuid delivered this device's UUIDs.
							wait(mConfig.mScanWaitTimeoutMs);
						} catch (InterruptedException e) {
							return null;
						}
					} else {
						/*
						 * すでになくなっているので抜ける
						 */
						break;
					}
					
					if(mFetchedUuidInfo != null) {
						if(isMatch(mFetchedUuidInfo) == false) {
							// A non-matching device is dropped and the next found device is
							// fetched.
							continue;
						}
						if(mFetchedUuidInfo.mDevice == null) {
							continue;
						}
						return mFetchedUuidInfo.mDevice;
					}
					
					Logger.e("BluetoothClassic", "Fetch UUID timed out.");
					// A timeout ends the whole scan, not just this device; devices left in the set
					// are not fetched.
					break;
				}
			}
			return null;
		}
		
		private boolean scan(BluetoothDevice device) {
			boolean ret = false;
			if(device == null) {
				return false;
			}
			Logger.d("BluetoothClassic", "Try to scan. (device = " + device.toString() + ")");
			
			// Devices already holding an entry are skipped without connecting.
			synchronized(mFoundNodes) {
				Iterator<DeviceInfo> ite = mFoundNodes.iterator();
				while(ite.hasNext()) {
					DeviceInfo foundNode = ite.next();
					BluetoothDevice foundDevice = foundNode.getDevice();
					if(foundDevice != null && foundDevice.equals(device)) {
						Logger.d("BluetoothClassic", "Already scanned. (device = " + device.toString() + ")");
						return false;
					}
				}
			}
			
			BluetoothSocket socket = null;
			try {
				socket = device.createInsecureRfcommSocketToServiceRecord(
						 UUID.fromString(mConfig.getControlConnectionUuid()));
				
				class Task implements Runnable {
					private BluetoothSocket mSocket;
					
					public Task(BluetoothSocket socket) {
						mSocket = socket;
					}

					@Override
					public void run() {
						try {
							mSocket.close();
						} catch (IOException e) {
							Logger.e("BluetoothClassic", "Unknown error.");
							e.printStackTrace();
						}
					}
				};
				/*
				 * socket.connect()はTimeout機構がないため一定時間後のcloseを予約する
				 */
				mFuture = mService.schedule(new Task(socket), CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				socket.connect();
				// A false result means the close task has already run, so connect() returned on a
				// closed socket; the device is treated as timed out.
				if(mFuture.cancel(false) == false) {
					/*
					 * 終了済みなので何もしない
					 */
					Logger.e("BluetoothClassic", "Unknown error.");
				} else {
					final DatagramBluetoothSocket datagramSocket = new DatagramBluetoothSocket(socket);
					Logger.d("BluetoothClassic", "Scanning for " + datagramSocket.getRemoteDevice().toString());
					// Only the peer's advertise is needed; the finally block closes the control
					// socket, which also ends the peer AdvertiseThread's wait.
					DeviceInfo deviceInfo = recvAdvertise(datagramSocket);
					if(deviceInfo != null) {
						Logger.d("BluetoothClassic", "Scan succeeded: address = " + deviceInfo.getDevice().getAddress() + ", id = " + deviceInfo.getId() + ", attribute = " + (deviceInfo.getAttribute() == null ? "" : deviceInfo.getAttribute().toString()));
						synchronized(mFoundNodes) {
							mFoundNodes.add(deviceInfo);
							ret = true;
						}
					}
				}
			} catch (Throwable e) {  // NOSONAR
				Logger.e("BluetoothClassic", "Scan failed.");
				e.printStackTrace();
			} finally {
				if(socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						Logger.e("BluetoothClassic", "Unknown error.");
						e.printStackTrace();
					}
				}
			}
			
			return ret;
		}
		
		/**
		 * Both UUIDs must appear in the SDP list, in either byte order, for the device to be
		 * scanned.
		 */
		private boolean isMatch(UuidInfo uuidInfo) {
			if(uuidInfo == null) {
				return false;
			}
			
			if(uuidInfo.mDevice == null) {
				return false;
			}
			
			if(uuidInfo.mUuid == null) {
				return false;
			}
			
			boolean control = false;
			boolean data = false;
			for(UUID uuid : uuidInfo.mUuid) {
				Logger.d("BluetoothClassic", "UUID: device = " + uuidInfo.mDevice.toString() + ", uuid = " + uuid.toString());
				/*
				 * バイト順が反転したUUIDも一致とみなす
				 */
				if(!control) {
					 control = isEqual(uuid, UUID.fromString(mConfig.getControlConnectionUuid()));
				}
				if(!data) {
					data = isEqual(uuid, UUID.fromString(mConfig.getDataConnectionUuid()));
				}
			}
			return control && data;
		}
	}
	
	/**
	 * Frame layout: a 2-byte big-endian unsigned payload length, then the payload. Example: abc
	 * becomes 00 03 a b c.
	 */
	private class ProtocolHeader {
		private static final int MAX_DATA_LENGTH = 65535;
		
		private byte[] mData = null;
		
		/**
		 * Copies the payload; empty or longer than 65535 bytes is rejected, so a zero length never
		 * reaches the wire.
		 */
		public boolean setData(byte[] data) {
			if(data.length == 0 || data.length > MAX_DATA_LENGTH) {
				return false;
			}
			mData = new byte[data.length];
			System.arraycopy(data, 0, mData, 0, mData.length);
			return true;
		}
		
		public byte[] getData() {
			return mData;
		}
		
		public byte[] Serialize() {
			if(mData == null || mData.length > MAX_DATA_LENGTH) {
				return null;
			}
			
			ByteBuffer buffer = ByteBuffer.allocate(mData.length + 2);    /* LengthBytes */
			// Casting to short keeps the low 16 bits, and Deserialize reads them back unsigned, so
			// 65535 round-trips as FF FF.
			buffer.putShort((short)mData.length);
			buffer.put(mData);
			return buffer.array();
		}
		
		public int Deserialize(byte[] data) {
			return (data == null ? 0 : Deserialize(data, data.length));    /* LengthBytes */
		}
		
		/**
		 * length is the count of valid bytes in data. Returns the bytes consumed, or 0 when the
		 * frame is incomplete or invalid, and callers cannot tell these apart. Example: length 4
		 * with prefix 00 05 gives 0 until at least 7 bytes are present.
		 */
		public int Deserialize(byte[] data, int length) {
			if(data == null || length < 2/*LengthBytes*/ || data.length < length) {
				return 0;
			}
			
			ByteBuffer buffer = ByteBuffer.wrap(data);
			int dataLength = buffer.getShort() & 0xFFFF;
			if(dataLength == 0 || dataLength > (length - 2/*LengthBytes*/) || dataLength > MAX_DATA_LENGTH) {
				return 0;
			}
			
			if(data.length < dataLength) {
				return 0;
			}
			
			if(setData(Arrays.copyOfRange(data, 2, (dataLength + 2/*LengthBytes*/))) == false) {
				return 0;
			}
			
			return (dataLength + 2);    /* LengthBytes */
		}
	}
	
	/*
	 * Private Method
	 */
	
	private void enableBluetooth() {
		if(mDeviceState != DeviceState.INACTIVATED) {
			return;
		}
		final Intent intent = new Intent(mActivity, BluetoothSwitch.class);
		intent.putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.BLUETOOTH_DEVICE_ON);
		mActivity.startActivity(intent);
		mDeviceState = DeviceState.ACTIVATING;
	}
	
	private boolean startDiscoverableThread() {
		// Returns false only when both threads are alive; otherwise a new pair is created and
		// assigned to the fields.
		if(mAdvertiseThread != null && mAdvertiseThread.isAlive() &&
			mListenThread != null && mListenThread.isAlive()) {
			return false;
		}
		
		AdvertiseThread advertiseThread = null;
		ListenThread listenThread = null;
		try {
			advertiseThread = new AdvertiseThread();
			advertiseThread.start();
			
			listenThread = new ListenThread();
			listenThread.start();
		} catch (IOException e) {
			Logger.e("BluetoothClassic", "Unknown error.");
			// If the data listener cannot be created the already-running advertiser is cancelled,
			// and the fields keep their previous values.
			if(advertiseThread != null) {
				advertiseThread.cancel();
			}
			return false;
		}
		mAdvertiseThread = advertiseThread;
		mListenThread = listenThread;
		
		return true;
	}
	
	private boolean stopDiscoverableThread() {
		// Returns false when neither thread exists, which callers use to detect that discoverable
		// mode never started.
		if(mAdvertiseThread == null && mListenThread == null) {
			return false;
		}
		
		if(mAdvertiseThread != null) {
			mAdvertiseThread.cancel();
			mAdvertiseThread = null;
		}
		if(mListenThread != null) {
			mListenThread.cancel();
			mListenThread = null;
		}
		
		return true;
	}
	
	/**
	 * Payload layout: one byte of id length, the id bytes, then the attribute map as JSON text
	 * with no terminator. Example: id ab with attribute k=v gives 02 a b {"k":"v"}, 12 bytes, 14
	 * once framed.
	 */
	private boolean sendAdvertise(DatagramBluetoothSocket socket) {
		try {
			ByteBuffer buffer = ByteBuffer.allocate(MAX_ADVERTISE_DATA_LENGTH);
			int idLen = mConfig.getId().getBytes().length;
			// The id length is sent in one byte, so ids over 255 encoded bytes are refused.
			if(idLen > 0xFF) {
				Logger.e("BluetoothClassic", "Unknown error.");
				return false;
			}
			buffer.put((byte)idLen);
			buffer.put(mConfig.getId().getBytes());
			Map<String, String> attribute = mConfig.getAttribute();
			if(attribute != null) {
				JSONObject json = new JSONObject(attribute);
				buffer.put(json.toString().getBytes());
			}
			
			if(buffer.hasArray() == false) {
				Logger.e("BluetoothClassic", "Unknown error.");
				return false;
			}
			if(buffer.position() > MAX_ADVERTISE_DATA_LENGTH) {
				Logger.e("BluetoothClassic", "Invalid advertise data.");
				return false;
			}
			
			if(socket.send(Arrays.copyOfRange(buffer.array(), 0, buffer.position())) == false) {
				Logger.e("BluetoothClassic", "Failed to send advertise.");
				return false;
			}
		} catch(NullPointerException | BufferOverflowException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Waits for one framed message and parses it as the layout written by sendAdvertise, returning
	 * null on disconnect, timeout, interrupt or malformed data.
	 */
	private DeviceInfo recvAdvertise(DatagramBluetoothSocket socket) {
		try {
			/*
			 * 受信できるまで最大100msずつスリープをはさみながらAdvertiseTimeoutMsまで待つ
			 */
			long baseTime = System.currentTimeMillis();
			byte[] data;
			while(true) {
				data = socket.recv();
				if(data != null && data.length != 0) {
					break;
				}
				if(socket.isConnected() == false) {
					return null;
				}
				if((System.currentTimeMillis() - baseTime) >= mConfig.getAdvertiseTimeoutMs()) {
					Logger.e("BluetoothClassic", "Advertise timedout.");
					return null;
				}
				Thread.sleep((mConfig.getAdvertiseTimeoutMs() < 100 ? mConfig.getAdvertiseTimeoutMs() : 100));
			}
			try {
				ByteBuffer buffer = ByteBuffer.wrap(data);
				// The first byte is read unsigned, so a length byte above 127 still gives a
				// positive id size; a shorter payload throws BufferUnderflowException and returns
				// null.
				byte[] id = new byte[(buffer.get() & 0xFF)];
				buffer.get(id);
				
				if(buffer.hasArray() == false) {
					return null;
				}
				
				Map<String, String> attribute = null;
				// Bytes after the id are parsed as one JSON object; with none left the attribute
				// map stays null.
				if(buffer.hasRemaining()) {
					attribute = new HashMap<String, String>();
				}
				if(attribute != null) {
					JSONObject json = new JSONObject(new String(buffer.array(), buffer.position(), (buffer.limit() - buffer.position())));
					for(Iterator keys = json.keys(); keys.hasNext(); ) {
						String key = keys.next().toString();
						attribute.put(key, json.getString(key));
					}
				}
				
				// The device comes from the socket, so a socket that disconnected meanwhile yields
				// a null device.
				return new DeviceInfo(socket.getRemoteDevice(), new String(id), attribute);
			} catch (JSONException | BufferUnderflowException e) {
				e.printStackTrace();
				return null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Compares the UUIDs directly, then with all 16 bytes of lhs reversed, so UUIDs reported with
	 * their whole byte order inverted still match.
	 */
	private boolean isEqual(UUID lhs, UUID rhs) {
		/*
		 * 最初に一致してたらリターン
		 */
		if(lhs.equals(rhs)) {
			return true;
		}
		
		/*
		 * バイト順を反転して一致するかチェック
		 */
		ByteBuffer bbuf = ByteBuffer.allocate(16);
		bbuf.putLong(lhs.getMostSignificantBits());
		bbuf.putLong(lhs.getLeastSignificantBits());
		byte[] arr = bbuf.array();
		// XOR swap of byte i with byte 15-i; 16 is even, so the two indices always differ and no
		// byte is zeroed.
		for(int i = 0; i < (arr.length / 2); ++i) {
			arr[i] ^= arr[arr.length - i - 1];
			arr[arr.length - i - 1] ^= arr[i];
			arr[i] ^= arr[arr.length - i - 1];
		}
		bbuf.rewind();
		UUID rLhs = new UUID(bbuf.getLong(), bbuf.getLong());
		if(rLhs.equals(rhs)) {
			Logger.d("BluetoothClassic", "UUID reverse: " + lhs.toString() + " -> " + rLhs.toString());
			return true;
		}
		
		return false;
	}
}
