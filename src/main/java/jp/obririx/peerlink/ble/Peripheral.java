/*
 * Runs an Android Bluetooth LE GATT server that advertises a service UUID and exchanges packets
 * with each central that connects. The constructor builds one primary service with four
 * characteristics from a Config, opens the GATT server and sets mState; advertising only starts
 * once that state is ACTIVATED. The server callback creates a Socket per device on connection and
 * hands every later request to that device's Socket. A central reads this side's header, writes
 * its own, and the app then accepts it. From then on, uplink writes fill the socket's receive
 * queue, and outgoing packets go through one shared Sender. The Sender sends downlink
 * notifications one at a time, paced by onNotificationSent.
 */
package jp.obririx.peerlink.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.obririx.Logger;

public class Peripheral {

    private static final String TAG = "Peripheral";

    private Context mContext;
    private Config mConfig;
    /**
     * Random per instance; it goes into the advertisement header and is also the UUID of the
     * descriptor on the peripheral advertisement characteristic, so each Peripheral object
     * presents a new one.
     */
    private final UUID mUuid = UUID.randomUUID();

    /**
     * These four handles stay null past the point where the constructor returned early, which is
     * why later methods test them before use.
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private BluetoothGattServer mBluetoothGattServer;

    /**
     * The constructor leaves this as UNSUPPORTED, INACTIVATED or ACTIVATED, and destruct sets
     * INACTIVATED; startAdvertise and stopAdvertise act only in ACTIVATED.
     */
    private State mState = State.UNSUPPORTED;
    /**
     * INACTIVATED moves to ACTIVATING in startAdvertise, then to ACTIVATED or back to INACTIVATED
     * through mAdvertiseCallback; stopAdvertise and destruct return it to INACTIVATED.
     */
    private AdvertiseState mAdvertiseState = AdvertiseState.INACTIVATED;

    /**
     * Created as the last step of a successful constructor and shared by every Socket, so all
     * devices draw on one send queue.
     */
    private Sender mSender;

    /**
     * The standard Bluetooth client characteristic configuration descriptor UUID, which a central
     * writes to turn on notifications for the downlink characteristic.
     */
    private final static String CONFIG_UUID = "00002902-0000-1000-8000-00805F9B34FB";
    /**
     * Largest GATT attribute value; it sizes each PreparedWriteBuffer, so a reassembled write can
     * never be longer.
     */
    private final static int MAX_CHARACTERISTIC_VALUE_LENGTH = 512;
    /**
     * One Socket per connected device. Connection callbacks write it and request callbacks read
     * it; registerSocket and unregisterSocket lock on it so check-then-put and check-then-remove
     * happen as one step.
     */
    private final Map<BluetoothDevice, Socket> mSocketMap = new ConcurrentHashMap<>();

    public static enum State {
        UNSUPPORTED, ACTIVATING, ACTIVATED, INACTIVATING, INACTIVATED
    }

    public static enum AdvertiseState {
        ACTIVATING, ACTIVATED, INACTIVATING, INACTIVATED
    }

    /**
     * The same instance must be passed to stopAdvertising as to startAdvertising, because Android
     * identifies the advertising session by its callback object.
     */
    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            Logger.e(TAG, "Failed to start advertise. (errorCode = "+errorCode+")");

            // Going back to INACTIVATED lets startAdvertise be called again after a failed start.
            mAdvertiseState = AdvertiseState.INACTIVATED;
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Logger.e(TAG, "Succeed in start advertise. (settingsInEffect = "+settingsInEffect.toString()+")");

            // Only in this state will stopAdvertise stop advertising; while still ACTIVATING it
            // refuses.
            mAdvertiseState = AdvertiseState.ACTIVATED;
        }
    };

    /**
     * Constructor.
     * @param config Config object. Config specifies advertisement information.
     * @param context Application context.
     * @throws IllegalArgumentException If given config object is invalid or context is null.
     */
    public Peripheral(Config config, Context context) throws IllegalArgumentException {
        // config is dereferenced before context is checked, so a null config surfaces as a
        // NullPointerException rather than the IllegalArgumentException.
        mConfig = config;
        mContext = context;

        if(!mConfig.isValid() || mContext == null) {
            Logger.e(TAG, "Invalid argument.");
            throw new IllegalArgumentException("Invalid argument.");
        }

        // Without LE hardware support every handle stays null, so startAdvertise and stopAdvertise
        // return false from their first check.
        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mState = State.UNSUPPORTED;
            return;
        }

        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if(mBluetoothManager == null) {
            mState = State.UNSUPPORTED;
            return;
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Bluetooth switched off is recorded as INACTIVATED rather than UNSUPPORTED. The GATT
        // service is not built, so this object cannot later become ACTIVATED.
        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            mState = State.INACTIVATED;
            return;
        }

        if(!isCapableToAdvertise(mBluetoothAdapter)) {
            Logger.e(TAG, "Unsupported peripheral mode.");
            mState = State.UNSUPPORTED;
            return;
        }

        mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        if(mBluetoothLeAdvertiser == null) {
            mState = State.INACTIVATED;
            return;
        }

        // UUID.fromString throws IllegalArgumentException on a malformed string; isValid only
        // checks that the strings are non-empty, so a bad UUID fails here.
        BluetoothGattService bluetoothGattService = new BluetoothGattService(UUID.fromString(mConfig.getServiceUuid()), BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Four roles are set up here. The central reads this side's header from the peripheral
        // advertisement characteristic and writes its own to the central advertisement one. Its
        // data arrives as write-without-response on uplink, and replies leave as notifications on
        // downlink.
        BluetoothGattCharacteristic peripheralAdvertisementBluetoothGattCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(mConfig.getPeripheralAdvertisementUuid()),
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic centralAdvertisementBluetoothGattCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(mConfig.getCentralAdvertisementUuid()),
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic uplinkBluetoothGattCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(mConfig.getUplinkUuid()),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic downlinkBluetoothGattCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(mConfig.getDownlinkUuid()),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);

        // This descriptor has no permissions; its UUID is the per-instance mUuid.
        BluetoothGattDescriptor peripheralAdvertisementBluetoothGattDescriptor = new BluetoothGattDescriptor(mUuid, 0);
        // Write permission lets the central set notifications on; Socket.onDescriptorWriteRequest
        // answers that write only while the socket is OPEN.
        BluetoothGattDescriptor downlinkBluetoothGattDescriptor = new BluetoothGattDescriptor(UUID.fromString(CONFIG_UUID), BluetoothGattDescriptor.PERMISSION_WRITE);

        // The attribute map is null when Config.setAttribute was never called.
        AdvertisementHeader advertisementHeader = new AdvertisementHeader(mUuid, mConfig.getServiceId(), mConfig.getId(), mConfig.getAttribute());
        byte[] advertisementHeaderByteArray = advertisementHeader.serialize();
        if(advertisementHeaderByteArray == null) {
            mState = State.INACTIVATED;
            return;
        }

        // The stored header is what Socket.onCharacteristicReadRequest returns to centrals, sliced
        // by the requested offset.
        if(!peripheralAdvertisementBluetoothGattCharacteristic.setValue(advertisementHeaderByteArray)) {
            mState = State.INACTIVATED;
            return;
        }

        // Descriptors are attached before their characteristics go into the service; the
        // short-circuit chain stops at the first step that fails and leaves the state INACTIVATED.
        if(!peripheralAdvertisementBluetoothGattCharacteristic.addDescriptor(peripheralAdvertisementBluetoothGattDescriptor)
                || !downlinkBluetoothGattCharacteristic.addDescriptor(downlinkBluetoothGattDescriptor)
                || !bluetoothGattService.addCharacteristic(peripheralAdvertisementBluetoothGattCharacteristic)
                || !bluetoothGattService.addCharacteristic(centralAdvertisementBluetoothGattCharacteristic)
                || !bluetoothGattService.addCharacteristic(uplinkBluetoothGattCharacteristic)
                || !bluetoothGattService.addCharacteristic(downlinkBluetoothGattCharacteristic)) {
            mState = State.INACTIVATED;
            return;
        }

        // The callback can fire before this field is assigned, which is why every callback handler
        // first checks mBluetoothGattServer for null.
        mBluetoothGattServer = mBluetoothManager.openGattServer(mContext, mBluetoothGattServerCallback);
        if(mBluetoothGattServer == null) {
            mState = State.INACTIVATED;
            return;
        }

        // Completion is reported asynchronously in onServiceAdded, which only logs; the
        // constructor does not wait for it.
        if(!mBluetoothGattServer.addService(bluetoothGattService)) {
            mState = State.INACTIVATED;
            return;
        }

        // The Sender keeps the downlink characteristic because each notification is sent by
        // setting that characteristic's value.
        mSender = new Sender(downlinkBluetoothGattCharacteristic);

        mState = State.ACTIVATED;
    }

    /**
     * Destructor.
     * Free all related resource.
     * You might need to call Peripheral#destruct() method if an Peripheral object
     * will not be used in your code.
     */
    public void destruct() {
        // stopAdvertise refuses while advertising is ACTIVATING or not running. A start still
        // pending is stopped here, and the state is then forced to INACTIVATED so that destruct
        // always leaves both states inactive.
        if(!stopAdvertise()) {
            // Stopping uses the same callback object that started advertising, so a start still in
            // progress is cancelled too.
            if(mAdvertiseState == AdvertiseState.ACTIVATING) {
                mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
            }
            mAdvertiseState = AdvertiseState.INACTIVATED;
        }
        // abort already removes the entry and destructs its socket. The later destruct and
        // it.remove then act on an entry that is gone, which the weakly consistent
        // ConcurrentHashMap iterator tolerates without throwing.
        Iterator<Map.Entry<BluetoothDevice, Socket>> it = mSocketMap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<BluetoothDevice, Socket> entry = it.next();
            BluetoothDevice bluetoothDevice = entry.getKey();
            if(bluetoothDevice != null) {
                abort(bluetoothDevice);
            }
            Socket socket = entry.getValue();
            if(socket != null) {
                socket.destruct();
            }
            it.remove();
        }
        // Services are cleared before the server is closed. The field itself is left non-null.
        if(mBluetoothGattServer != null) {
            mBluetoothGattServer.clearServices();

            mBluetoothGattServer.close();
        }

        // With mState no longer ACTIVATED, startAdvertise refuses from here on even though the
        // advertiser handle remains.
        mState = State.INACTIVATED;
    }

    /**
     * Get Peripheral state.
     * @return State object.
     */
    public State getState() {
        return mState;
    }

    /**
     * Start advertise.
     * @return true if success, false otherwise.
     */
    public boolean startAdvertise() {
        // Null when the constructor stopped before obtaining the advertiser, including every
        // UNSUPPORTED case.
        if(mBluetoothLeAdvertiser == null) {
            return false;
        }
        // Starting is allowed only from INACTIVATED, so a second call while ACTIVATING or
        // ACTIVATED returns false without a new request.
        if(mState == State.ACTIVATED
                && mAdvertiseState == AdvertiseState.INACTIVATED) {
            // Connectable is required because centrals must connect to reach the GATT service; a
            // timeout of 0 means advertising has no time limit.
            AdvertiseSettings advertiseSettings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(true)
                    .setTimeout(0)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();
            // Only the service UUID is advertised, so scanners can filter on it; the identity
            // header is read over GATT after connecting.
            AdvertiseData advertiseData = new AdvertiseData.Builder()
                    .addServiceUuid(new ParcelUuid(UUID.fromString(mConfig.getServiceUuid())))
                    .build();

            mBluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData, mAdvertiseCallback);

            // A true result means the request was issued; success or failure arrives later through
            // mAdvertiseCallback.
            mAdvertiseState = AdvertiseState.ACTIVATING;
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * Stop advertise.
     * @return true if success, false otherwise.
     */
    public boolean stopAdvertise() {
        if(mBluetoothLeAdvertiser == null) {
            return false;
        }
        // While a start is still ACTIVATING this returns false; destruct handles that case itself.
        if(mState == State.ACTIVATED
                && mAdvertiseState == AdvertiseState.ACTIVATED) {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
            // The state is set immediately, since no callback reports the end of advertising.
            mAdvertiseState = AdvertiseState.INACTIVATED;
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * Get AdvertiseState.
     * @return AdvertiseState object.
     */
    public AdvertiseState getAdvertiseState() {
        return mAdvertiseState;
    }

    /**
     * Get list of connection requested BluetoothLowEnergySocket.
     * @return List of BluetoothLowEnergySocket, or null if no request has come from remote.
     */
    public List<BluetoothLowEnergySocket> getConnectionRequestedSocketList() {
        // Both an empty map and a map with no CONNECTING socket give null rather than an empty
        // list, so callers must test for null.
        if(mSocketMap.isEmpty()) {
            return null;
        }

        List<BluetoothLowEnergySocket> list = new ArrayList<BluetoothLowEnergySocket>();
        for(Socket socket : mSocketMap.values()) {
            if(socket == null) {
                continue;
            }
            // CONNECTING means the central has written a header with a matching service id and is
            // waiting for accept(); the returned objects are the live sockets from the map.
            if(socket.getState() == BluetoothLowEnergySocket.State.CONNECTING) {
                list.add(socket);
            }
        }

        if(list.isEmpty()) {
            return null;
        }

        return list;
    }

    /**
     * Peripheral configuration.
     */
    public static class Config {

        private String mServiceId;
        private String mId;
        private String mServiceUuid;
        private String mPeripheralAdvertisementUuid;
        private String mCentralAdvertisementUuid;
        private String mUplinkUuid;
        private String mDownlinkUuid;
        /**
         * Raw map created lazily by setAttribute, so getAttribute returns null until the first
         * attribute is set.
         */
        private Map mAttribute;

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
         * HashMap.put replaces the value, so setting the same key twice keeps only the last value.
         */
        public void setAttribute(String key, String value) {
            if(mAttribute == null) {
                mAttribute = new HashMap<String, String>();
            }
            mAttribute.put(key, value);
        }
        public Map<String, String> getAttribute() {
            return mAttribute;
        }

        public void setServiceUuid(String uuid) {
            mServiceUuid = uuid;
        }
        public String getServiceUuid() {
            return mServiceUuid;
        }

        public void setPeripheralAdvertisementUuid(String uuid) {
            mPeripheralAdvertisementUuid = uuid;
        }
        public String getPeripheralAdvertisementUuid() {
            return mPeripheralAdvertisementUuid;
        }

        public void setCentralAdvertisementUuid(String uuid) {
            mCentralAdvertisementUuid = uuid;
        }
        public String getCentralAdvertisementUuid() {
            return mCentralAdvertisementUuid;
        }

        public void setUplinkUuid(String uuid) {
            mUplinkUuid = uuid;
        }
        public String getUplinkUuid() {
            return mUplinkUuid;
        }

        public void setDownlinkUuid(String uuid) {
            mDownlinkUuid = uuid;
        }
        public String getDownlinkUuid() {
            return mDownlinkUuid;
        }

        /**
         * Only null and empty strings are rejected; the UUID format is checked later, when the
         * constructor parses each one.
         */
        private boolean isValid() {
            return !(mServiceId == null || mServiceId.isEmpty()
                    || mId == null || mId.isEmpty()
                    || mServiceUuid == null || mServiceUuid.isEmpty()
                    || mPeripheralAdvertisementUuid == null || mPeripheralAdvertisementUuid.isEmpty()
                    || mCentralAdvertisementUuid == null || mCentralAdvertisementUuid.isEmpty()
                    || mUplinkUuid == null || mUplinkUuid.isEmpty()
                    || mDownlinkUuid == null || mDownlinkUuid.isEmpty());
        }
    }

    /**
     * Cancels the link, drops the map entry and destructs its socket, which goes to CLOSED. The
     * disconnect callback that follows no longer finds the entry.
     */
    private void abort(BluetoothDevice bluetoothDevice) {
        // A null device has neither a link nor a map entry, so nothing is done.
        if(bluetoothDevice == null) {
            return;
        }
        if(mBluetoothGattServer != null) {
            mBluetoothGattServer.cancelConnection(bluetoothDevice);
        }
        Socket socket = mSocketMap.remove(bluetoothDevice);
        if(socket != null) {
            socket.destruct();
        }
    }

    /**
     * Called on STATE_CONNECTED. The lock stops two connection events for one device from both
     * creating a socket. A duplicate returns false, and the caller's abort(device) then also drops
     * the socket already registered.
     */
    private boolean registerSocket(BluetoothDevice bluetoothDevice) {
        if(bluetoothDevice == null) {
            return false;
        }
        synchronized(mSocketMap) {
            if(mSocketMap.containsKey(bluetoothDevice)) {
                return false;
            }
            Socket socket = new Socket(bluetoothDevice);
            if(socket.getState() == BluetoothLowEnergySocket.State.CLOSED) {
                return false;
            }

            mSocketMap.put(bluetoothDevice, socket);
        }
        return true;
    }

    /**
     * Called on STATE_DISCONNECTED. It returns false when abort already removed the entry, and the
     * caller ignores that result. The socket is destructed outside the lock, so cancelConnection
     * never runs while holding the map.
     */
    private boolean unregisterSocket(BluetoothDevice bluetoothDevice) {
        if(bluetoothDevice == null) {
            return false;
        }
        Socket socket;
        synchronized(mSocketMap) {
            if(!mSocketMap.containsKey(bluetoothDevice)) {
                return false;
            }

            socket = mSocketMap.remove(bluetoothDevice);
        }
        if(socket != null) {
            socket.destruct();
        }
        return true;
    }

    /**
     * One queue serves every device, and mSendingDownlink lets only a single notification be
     * pending at once across all of them. The slot is freed by onNotificationSent or by a failure
     * inside requestSend.
     */
    private class Sender {

        /**
         * The cap counts packets from all devices together; when it is reached, push and so
         * Socket.send return false.
         */
        private static final int MAX_SEND_QUEUE_SIZE = 500;

        /**
         * size() and offer are combined under a lock on this queue, because ConcurrentLinkedQueue
         * makes neither the pair nor size() atomic.
         */
        private Queue<SendData> mSendQueue = new ConcurrentLinkedQueue<SendData>();
        private BluetoothGattCharacteristic mDownlinkCharacteristic;
        /**
         * True from the moment a packet is polled until its onNotificationSent arrives, or until
         * that packet fails.
         */
        private AtomicBoolean mSendingDownlink = new AtomicBoolean(false);

        public Sender(BluetoothGattCharacteristic downlinkCharacteristic) {
            mDownlinkCharacteristic = downlinkCharacteristic;
        }

        /**
         * A packet is rejected when its device or data is null or the data is empty, so the queue
         * never holds empty payloads.
         */
        public boolean push(BluetoothDevice bluetoothDevice, byte[] data) {
            if(bluetoothDevice == null || data == null || data.length == 0) {
                return false;
            }
            synchronized(mSendQueue) {
                if(mSendQueue.size() >= MAX_SEND_QUEUE_SIZE) {
                    return false;
                }
                return mSendQueue.offer(new SendData(bluetoothDevice, data));
            }
        }

        /**
         * The compareAndSet inside the lock lets one caller through when no notification is
         * pending; later callers return and leave their packets queued. On success the flag stays
         * set until onNotificationSent, which calls this again. Each failure is turned into an
         * exception so that a single catch frees the slot.
         */
        public void requestSend() {
            if(mBluetoothGattServer == null || mDownlinkCharacteristic == null) {
                return;
            }
            SendData sendData;
            synchronized(mSendQueue) {
                if(!mSendingDownlink.compareAndSet(false, true)) {
                    return;
                }

                try {
                    sendData = mSendQueue.poll();
                    // An empty queue also frees the slot, so the next push can start sending at
                    // once.
                    if(sendData == null) {
                        throw new Exception();
                    }

                    BluetoothDevice bluetoothDevice = sendData.getBluetoothDevice();
                    if(bluetoothDevice == null) {
                        abort(bluetoothDevice);
                        throw new Exception();
                    }

                    byte[] data = sendData.getData();
                    if(data == null) {
                        abort(bluetoothDevice);
                        throw new Exception();
                    }

                    // The single downlink characteristic holds only the packet now being sent,
                    // which the flag limits to one at a time.
                    if(!mDownlinkCharacteristic.setValue(data)) {
                        abort(bluetoothDevice);
                        throw new Exception();
                    }
                    // Passing false for confirm sends a notification, not an indication; a refusal
                    // cancels that device's link and drops its socket.
                    if(!mBluetoothGattServer.notifyCharacteristicChanged(bluetoothDevice, mDownlinkCharacteristic, false)) {
                        abort(bluetoothDevice);
                        throw new Exception();
                    }
                }
                catch(Throwable e) {
                    // Catching Throwable also frees the slot when the stack throws a runtime
                    // exception, so the queue cannot stall with the flag stuck at true.
                    mSendingDownlink.set(false);
                }
            }
            // A packet that failed released the slot; the packets queued behind it go on.
            if(!mSendingDownlink.get() && !mSendQueue.isEmpty()) {
                requestSend();
            }
            return;
        }

        /**
         * A failed status cancels only that device's link; the slot is still freed and the next
         * packet sent, so one bad link does not hold up the others.
         */
        private void onNotificationSent(BluetoothDevice device, int status) {
            if(status != BluetoothGatt.GATT_SUCCESS) {
                abort(device);
            }
            mSendingDownlink.set(false);
            requestSend();

            return;
        }

        /**
         * Stores the caller's array by reference, so changing the array passed to Socket.send
         * before it is notified changes what is sent.
         */
        private class SendData {

            private BluetoothDevice mBluetoothDevice;
            private byte[] mData;

            public SendData(BluetoothDevice bluetoothDevice, byte[] data) {
                mBluetoothDevice = bluetoothDevice;
                mData = data;
            }

            public BluetoothDevice getBluetoothDevice() {
                return mBluetoothDevice;
            }

            public byte[] getData() {
                return mData;
            }
        }
    };

    /**
     * Per-device connection state. A socket starts OPEN when the link comes up. A valid central
     * header moves it to CONNECTING, accept() to ESTABLISHED and close() to CLOSING; abort, or
     * destruct through it, makes it CLOSED. Each GATT request from the device is allowed or
     * refused according to this state.
     */
    private class Socket extends BluetoothLowEnergySocket {

        private BluetoothDevice mBluetoothDevice;
        /**
         * Null until the central writes a header whose service id matches Config.
         */
        private PeerInfo mPeerInfo;
        /**
         * Prepared writes to the central advertisement and uplink characteristics each build up in
         * their own buffer.
         */
        private PreparedWriteBuffer mCentralAdvertisementPreparedWriteBuffer = new PreparedWriteBuffer();
        private PreparedWriteBuffer mUplinkPreparedWriteBuffer = new PreparedWriteBuffer();

        /**
         * When full, the link is aborted rather than a packet being dropped.
         */
        private final static int MAX_RECV_QUEUE_SIZE = 1000;

        private Queue<byte[]> mRecvQueue = new ConcurrentLinkedQueue<byte[]>();
        /**
         * 20 is the default ATT MTU of 23 less its 3-byte header; onMtuChanged replaces it.
         */
        private int mMtu = 20;
        private State mState = State.OPEN;

        private Socket(BluetoothDevice bluetoothDevice) {

            if(bluetoothDevice == null) {
                mState = State.CLOSED;
            }
            mBluetoothDevice = bluetoothDevice;
            mState = State.OPEN;
        }

        @Override
        public void destruct() {
            abort();
        }

        @Override
        public PeerInfo getPeerInfo() {
            return mPeerInfo;
        }

        @Override
        public boolean accept() {
            // Only a CONNECTING socket can be accepted, so a second accept returns false.
            if(mState != State.CONNECTING) {
                return false;
            }
            mState = State.ESTABLISHED;
            return true;
        }

        @Override
        public void close() {
            // Repeated calls are ignored once closing has begun.
            if(mState == State.CLOSING || mState == State.CLOSED) {
                return;
            }
            if(mBluetoothGattServer == null || mBluetoothDevice == null) {
                abort();
                return;
            }
            // The entry stays in the map as CLOSING until the STATE_DISCONNECTED callback
            // unregisters and destructs it.
            mBluetoothGattServer.cancelConnection(mBluetoothDevice);
            mState = State.CLOSING;
        }

        @Override
        public boolean send(byte[] data) {
            if(mState != State.ESTABLISHED) {
                return false;
            }
            // With the default mMtu of 20 a 21-byte packet is refused; after an MTU of 185 is
            // negotiated, up to 182 bytes pass.
            if(data.length == 0 || data.length > mMtu) {
                return false;
            }
            if(mSender == null) {
                return false;
            }
            if(!mSender.push(mBluetoothDevice, data)) {
                return false;
            }
            // true means the packet is queued; delivery is signalled only through the Sender's
            // onNotificationSent.
            mSender.requestSend();

            return true;
        }

        @Override
        public byte[] recv() {
            // Packets written while still CONNECTING wait in the queue and become readable after
            // accept(); an empty queue gives null.
            if(mState != State.ESTABLISHED) {
                return null;
            }
            return mRecvQueue.poll();
        }

        @Override
        public State getState() {
            return mState;
        }

        @Override
        protected void abort() {
            if(mBluetoothGattServer != null && mBluetoothDevice != null) {
                mBluetoothGattServer.cancelConnection(mBluetoothDevice);
            }
            // The map entry is kept; the outer abort or unregisterSocket removes it.
            mState = State.CLOSED;
        }

        private void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            // The map is keyed by device, so a request arriving for a different device aborts this
            // link.
            if(!device.equals(mBluetoothDevice)) {
                Logger.e(TAG, "Unknown error.");
                abort();
                return;
            }
            // The peripheral header can be read only before the central has sent its own header.
            if(mState == State.OPEN) {
                if(characteristic.getUuid().equals(UUID.fromString(mConfig.getPeripheralAdvertisementUuid()))) {
                    byte[] value = characteristic.getValue();
                    // A read blob (offset > 0) asks for the rest of the value.
                    if(!mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, Arrays.copyOfRange(value, offset, value.length))) {
                        Logger.e(TAG, "Unknown error.");
                        abort();
                        return;
                    }
                }
                return;
            }

            // A read in any state other than OPEN gets a failure response, and the link is then
            // aborted.
            if(!mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null)) {
                Logger.e(TAG, "Unknown error.");
            }
            abort();

            return;
        }

        private void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, final byte[] value) {

            if(!device.equals(mBluetoothDevice)) {
                Logger.e(TAG, "Unknown error.");
                abort();
                return;
            }
            if(mState == State.OPEN) {
                if(characteristic.getUuid().equals(UUID.fromString(mConfig.getCentralAdvertisementUuid()))) {
                    // The success response goes out before the header is parsed, so the central
                    // sees success even when a mismatched header then aborts the link.
                    if(responseNeeded) {
                        if(!mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)) {
                            Logger.e(TAG, "Unknown error.");
                            abort();
                            return;
                        }
                    }
                    // Fragments wait in the buffer until onExecuteWrite commits or cancels them.
                    if(preparedWrite) {
                        if(!mCentralAdvertisementPreparedWriteBuffer.add(requestId, offset, value)) {
                            Logger.e(TAG, "Unknown error.");
                            abort();
                        }
                        return;
                    }

                    try {
                        AdvertisementHeader advertisementHeader = new AdvertisementHeader(value);
                        // A peer that advertises another service id is dropped.
                        if(!advertisementHeader.getServiceId().equals(mConfig.getServiceId())) {
                            abort();
                            return;
                        }
                        mPeerInfo = new PeerInfo(advertisementHeader.getUuid(), advertisementHeader.getId(), advertisementHeader.getAttribute());
                    }
                    catch(IllegalArgumentException e) {
                        Logger.e(TAG, "Failed to deserialize advertisement header.");
                        e.printStackTrace();
                        abort();
                        return;
                    }

                    // From now on getConnectionRequestedSocketList reports this socket.
                    mState = State.CONNECTING;
                    return;
                }
            }
            else if(mState == State.CONNECTING || mState == State.ESTABLISHED) {
                // Uplink data is taken in CONNECTING as well as ESTABLISHED, so data sent before
                // accept() is kept.
                if(characteristic.getUuid().equals(UUID.fromString(mConfig.getUplinkUuid()))) {
                    if(responseNeeded) {
                        if(!mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)) {
                            Logger.e(TAG, "Unknown error.");
                            abort();
                            return;
                        }
                    }
                    if(preparedWrite) {
                        if(!mUplinkPreparedWriteBuffer.add(requestId, offset, value)) {
                            Logger.e(TAG, "Unknown error.");
                            abort();
                        }
                        return;
                    }
                    synchronized (mRecvQueue) {
                        if(mRecvQueue.size() >= MAX_RECV_QUEUE_SIZE) {
                            Logger.e(TAG, "Recv queue is full.");
                            abort();
                            return;
                        }
                        // The array from the callback is queued as it is; recv hands out the same
                        // array.
                        if(!mRecvQueue.offer(value)) {
                            Logger.e(TAG, "Failed to offer recv queue.");
                            abort();
                            return;
                        }
                    }
                    return;
                }
            }

            // Every other case lands here, such as an uplink write while OPEN or a header write
            // after CONNECTING; it gets a failure response and the link is aborted.
            if(!mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null)) {
                Logger.e(TAG, "Unknown error.");
            }
            abort();

            return;
        }

        private void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {

            // Read descriptor requests are not handled.
            abort();
        }

        private void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

            if(!device.equals(mBluetoothDevice)) {
                Logger.e(TAG, "Unknown error.");
                abort();
                return;
            }

            // Only an OPEN socket accepts the descriptor write, so the central must enable
            // notifications before it writes its header.
            if(mState != State.OPEN) {
                abort();
                return;
            }

            if(!descriptor.getUuid().equals(UUID.fromString(CONFIG_UUID))) {
                abort();
                return;
            }

            if(responseNeeded) {
                if(!mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)) {
                    Logger.e(TAG, "Unknown error.");
                    abort();
                    return;
                }
            }

            // The written value is neither stored nor checked, and the Sender does not consult it.
            return;
        }

        private void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {

            if(!device.equals(mBluetoothDevice)) {
                Logger.e(TAG, "Unknown error.");
                abort();
                return;
            }
            // Every execute request, whether it commits or cancels, is answered.
            if(!mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)) {
                Logger.e(TAG, "Unknown error.");
                abort();
                return;
            }
            // The socket state picks the buffer: the central advertisement buffer while OPEN, the
            // uplink buffer once CONNECTING or ESTABLISHED.
            if(mState == State.OPEN) {
                if(execute) {
                    // Returns null when nothing is buffered.
                    byte[] value = mCentralAdvertisementPreparedWriteBuffer.get(requestId);
                    if(value == null) {
                        abort();
                        return;
                    }
                    try {
                        // A committed header goes through the same checks as a single write and
                        // moves the socket to CONNECTING.
                        AdvertisementHeader advertisementHeader = new AdvertisementHeader(value);
                        if(!advertisementHeader.getServiceId().equals(mConfig.getServiceId())) {
                            abort();
                            return;
                        }
                        mPeerInfo = new PeerInfo(advertisementHeader.getUuid(), advertisementHeader.getId(), advertisementHeader.getAttribute());
                    }
                    catch(IllegalArgumentException e) {
                        Logger.e(TAG, "Failed to deserialize advertisement header.");
                        e.printStackTrace();
                        abort();
                        return;
                    }
                    mState = State.CONNECTING;
                }
                // Cleared after both commit and cancel, so the next sequence starts empty.
                mCentralAdvertisementPreparedWriteBuffer.clear();
            }
            else if(mState == State.CONNECTING || mState == State.ESTABLISHED) {
                if(execute) {
                    byte[] value = mUplinkPreparedWriteBuffer.get(requestId);
                    if(value == null) {
                        abort();
                        return;
                    }
                    synchronized (mRecvQueue) {
                        if(mRecvQueue.size() >= MAX_RECV_QUEUE_SIZE) {
                            Logger.e(TAG, "Recv queue is full.");
                            abort();
                            return;
                        }
                        if(!mRecvQueue.offer(value)) {
                            Logger.e(TAG, "Failed to offer recv queue.");
                            abort();
                            return;
                        }
                    }
                }
                // Cleared after both commit and cancel, so the next uplink sequence starts empty.
                mUplinkPreparedWriteBuffer.clear();
            }

            return;
        }

        private void onMtuChanged(BluetoothDevice device, int mtu) {

            if(!device.equals(mBluetoothDevice)) {
                Logger.e(TAG, "Unknown error.");
                abort();
                return;
            }
            Logger.d(TAG, "onMtuChanged: "+mMtu+" -> "+mtu);
            // A notification carries the MTU less the 3-byte ATT header; that is the largest size
            // Socket.send accepts.
            mMtu = mtu - 3;

            return;
        }

        /**
         * Reassembles one prepared-write sequence of at most 512 bytes. Each fragment and the
         * execute request carry request ids of their own. The length is the highest end offset,
         * and gaps stay zero.
         * Example: fragments at offset 0 with 18 bytes and at offset 18 with 10 bytes give 28
         * bytes.
         */
        private class PreparedWriteBuffer {

            /**
             * Request id of the first fragment of the current sequence; equals and hashCode
             * compare it.
             */
            private int mRequestId = 0;
            /**
             * Fixed at the GATT maximum, so add refuses any fragment that would end past 512
             * bytes.
             */
            private byte[] mBuffer = new byte[MAX_CHARACTERISTIC_VALUE_LENGTH];
            private int mDataLength = 0;

            private void clear() {
                mRequestId = 0;
                Arrays.fill(mBuffer, (byte)0);
                mDataLength = 0;
            }

            private boolean add(int requestId, int offset, byte[] value) {

                // Example: 20 bytes at offset 500 would end at 520, which is over 512, so add
                // returns false and the caller aborts the link.
                if(value.length + offset > mBuffer.length) {
                    return false;
                }

                // An empty buffer means this is the first fragment of a new sequence.
                if(mDataLength == 0) {
                    mRequestId = requestId;
                }
                System.arraycopy(value, 0, mBuffer, offset, value.length);

                // Fragments may arrive out of order; the length only grows, to the furthest end
                // offset seen so far.
                mDataLength = Math.max(mDataLength, value.length + offset);

                return true;
            }

            private byte[] get(int requestId) {
                if(mDataLength == 0) {
                    return null;
                }
                // A copy is returned, so the clear that follows does not wipe the value handed
                // back.
                return Arrays.copyOfRange(mBuffer, 0, mDataLength);
            }

            @Override
            public boolean equals(Object o) {
                if(o == null) {
                    return false;
                }
                else if(!(o instanceof PreparedWriteBuffer)) {
                    return super.equals(o);
                }

                PreparedWriteBuffer preparedWriteBuffer = (PreparedWriteBuffer)o;
                // Two buffers are equal when the id, the full 512-byte contents and the length all
                // match.
                return mRequestId == preparedWriteBuffer.mRequestId
                        && Arrays.equals(mBuffer, preparedWriteBuffer.mBuffer)
                        && mDataLength == preparedWriteBuffer.mDataLength;
            }

            @Override
            public int hashCode() {
                // Built from the same three fields as equals, so equal buffers give equal hashes.
                return mRequestId
                        + Arrays.hashCode(mBuffer)
                        + mDataLength;
            }
        }

        @Override
        public boolean equals(Object o) {
            if(o == null) {
                return false;
            }
            if(!(o instanceof Socket)) {
                return super.equals(o);
            }

            Socket socket = (Socket)o;
            // ConcurrentLinkedQueue keeps Object identity for equals, and each Socket creates its
            // own queue, so two distinct Socket objects never compare equal here.
            return (mBluetoothDevice == null ? socket.mBluetoothDevice == null : mBluetoothDevice.equals(socket.mBluetoothDevice))
                    && (mPeerInfo == null ? socket.mPeerInfo == null : mPeerInfo.equals(socket.mPeerInfo))
                    && (mCentralAdvertisementPreparedWriteBuffer == null ? socket.mCentralAdvertisementPreparedWriteBuffer == null : mCentralAdvertisementPreparedWriteBuffer.equals(socket.mCentralAdvertisementPreparedWriteBuffer))
                    && (mUplinkPreparedWriteBuffer == null ? socket.mUplinkPreparedWriteBuffer == null : mUplinkPreparedWriteBuffer.equals(socket.mUplinkPreparedWriteBuffer))
                    && (mRecvQueue == null ? socket.mRecvQueue == null : mRecvQueue.equals(socket.mRecvQueue))
                    && mMtu == socket.mMtu
                    && (mState == null ? socket.mState == null : mState.equals(socket.mState));
        }

        @Override
        public int hashCode() {
            // Sums the hashes of the fields that equals compares, so equal sockets hash alike.
            return (mBluetoothDevice == null ? 0 : mBluetoothDevice.hashCode())
                    + (mPeerInfo == null ? 0 : mPeerInfo.hashCode())
                    + (mCentralAdvertisementPreparedWriteBuffer == null ? 0 : mCentralAdvertisementPreparedWriteBuffer.hashCode())
                    + (mUplinkPreparedWriteBuffer == null ? 0 : mUplinkPreparedWriteBuffer.hashCode())
                    + (mRecvQueue == null ? 0 : mRecvQueue.hashCode())
                    + mMtu
                    + (mState == null ? 0 : mState.hashCode());
        }
    }

    /**
     * Each handler checks that the server field is set, looks up the device's Socket in mSocketMap
     * and passes the request to it. A device without a socket has its link cancelled.
     */
    private final BluetoothGattServerCallback mBluetoothGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {

            if(mBluetoothGattServer == null) {
                Logger.e(TAG, "Unknown error.");
                return;
            }

            Socket socket = mSocketMap.get(device);
            // A request from a device that is not registered cancels that device's link.
            if(socket == null) {
                abort(device);
                return;
            }
            socket.onCharacteristicReadRequest(device, requestId, offset, characteristic);

            return;
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

            if(mBluetoothGattServer == null) {
                Logger.e(TAG, "Unknown error.");
                return;
            }

            Socket socket = mSocketMap.get(device);
            if(socket == null) {
                abort(device);
                return;
            }
            socket.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

            return;
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {

            if(mBluetoothGattServer == null) {
                Logger.e(TAG, "Unknown error.");
                return;
            }

            // A failed status cancels the link, drops the map entry and destructs its socket.
            if(status != BluetoothGatt.GATT_SUCCESS) {
                abort(device);
                return;
            }

            // Other states, such as connecting or disconnecting, are ignored.
            switch(newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    if(!registerSocket(device)) {
                        // A duplicate connect event or a failed registration cancels the link and
                        // drops any socket already held for the device.
                        abort(device);
                    }
                    return;

                case BluetoothProfile.STATE_DISCONNECTED:
                    // Also covers the second half of Socket.close, which only asked for the
                    // disconnect.
                    unregisterSocket(device);
                    return;
            }

            return;
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {

            if(mBluetoothGattServer == null) {
                Logger.e(TAG, "Unknown error.");
                return;
            }

            Socket socket = mSocketMap.get(device);
            if(socket == null) {
                abort(device);
                return;
            }
            socket.onDescriptorReadRequest(device, requestId, offset, descriptor);

            return;
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

            if(mBluetoothGattServer == null) {
                Logger.e(TAG, "Unknown error.");
                return;
            }

            Socket socket = mSocketMap.get(device);
            if(socket == null) {
                abort(device);
                return;
            }
            socket.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

            return;
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {

            if(mBluetoothGattServer == null) {
                Logger.e(TAG, "Unknown error.");
                return;
            }

            Socket socket = mSocketMap.get(device);
            if(socket == null) {
                abort(device);
                return;
            }
            socket.onExecuteWrite(device, requestId, execute);

            return;
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {

            if(mBluetoothGattServer == null) {
                Logger.e(TAG, "Unknown error.");
                return;
            }

            Socket socket = mSocketMap.get(device);
            if(socket == null) {
                abort(device);
                return;
            }
            socket.onMtuChanged(device, mtu);

            return;
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {

            if(mBluetoothGattServer == null) {
                Logger.e(TAG, "Unknown error.");
                return;
            }

            // mSender stays null when the constructor returned before completing.
            if(mSender == null) {
                Logger.e(TAG, "Unknown error.");
                return;
            }
            // The device that was notified is passed on, so a failed status aborts only that link.
            mSender.onNotificationSent(device, status);

            return;
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {

            if(mBluetoothGattServer == null) {
                Logger.e(TAG, "Unknown error.");
                return;
            }
            Logger.d(TAG, "onServiceAdded: status = "+status+", service = "+service.getUuid().toString());

            return;
        }
    };

    /**
     * All five conditions must hold. The SDK check comes first, so the later calls are made only
     * on API 21 and above.
     */
    private static boolean isCapableToAdvertise(BluetoothAdapter bluetoothAdapter) {
        if(bluetoothAdapter == null) {
            return false;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bluetoothAdapter.getBluetoothLeAdvertiser() != null
                && bluetoothAdapter.isMultipleAdvertisementSupported() && bluetoothAdapter.isOffloadedFilteringSupported() && bluetoothAdapter.isOffloadedScanBatchingSupported();
    }
}
