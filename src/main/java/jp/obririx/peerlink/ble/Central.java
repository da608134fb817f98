/*
 * Runs the central side of a Bluetooth LE peer link. It scans for peripherals that advertise the
 * configured service, opens short GATT probes to read each peer's advertisement header, and lets
 * the caller connect to chosen peers and exchange byte packets with them. A single operation
 * thread alternates a 2-second passive scan with an operation window of at least 5 seconds. In
 * that window it runs queued GATT tasks in priority order (abort 2, close 1, probe 0), then purges
 * stale entries. SocketMaps follows each peer through scanning, detected, requested-connection and
 * connection maps, and Socket.swap moves a live probe's SocketImpl into the socket the caller
 * asked to connect. Callers construct, call startScan, read getDetectedSocketList, connect one of
 * those sockets, use send and recv once it is ESTABLISHED, and finally call destruct.
 */
package jp.obririx.peerlink.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import jp.obririx.Logger;

/**
 * Its fields are touched from the caller's thread, the operation thread, the scanner callback and
 * GATT callbacks. Only stopScan, internalStartScan and internalStopScan take the Central lock.
 */
public class Central {
    private static final String TAG = "Central";

    /**
     * Longest time internalScan waits for a probe to leave CONNECTING before queueing a close.
     */
    private static final int SCAN_TIMEDOUT_MS = 5000;
    /**
     * Lifetime of a requested-connection entry while its socket is still CONNECTING; an
     * ESTABLISHED socket keeps the entry past it.
     */
    private static final int CONNECTION_TIMEDOUT_MS = 60000;
    /**
     * Lifetime of a scanning-map entry, so a probe that never reports frees its device for another
     * probe after 30 s.
     */
    private static final int OPERATION_TASK_SCAN_TIMEDOUT_MS = 30000;
    /**
     * Minimum length of the operation window between two scans; the window stretches while tasks
     * remain queued.
     */
    private static final int OPERATION_PERIOD_MIN_MS = 5000;
    /**
     * isDetectedActivated expires a detected entry when the scan-start count reaches this value
     * plus one, so it lives through 3 scan restarts unless 60 s pass first.
     */
    private static final int DETECTED_INFO_EXPIRE_SCAN_TIMES = 2;
    private static final int DETECTED_INFO_EXPIRE_TIME_MS = 60000;
    /**
     * Sleep after releasing a GATT object in internalAbort, before the operation thread takes its
     * next task.
     */
    private static final int ABORTING_WAIT_MS = 1500;
    /**
     * How long the platform scanner runs in each cycle before the operation thread stops it.
     */
    private static final int PASSIVE_SCAN_PERIOD_MS = 2000;
    /**
     * Polling step of the busy waits in internalScan and internalClose.
     */
    private static final int THREAD_BUSY_WAIT_SLEEP_MS = 100;

    /**
     * Only ACTIVATED lets startScan and stopScan act. The constructor ends in UNSUPPORTED without
     * BLE hardware or a BluetoothManager, in INACTIVATED when the adapter is off or has no
     * scanner, and destruct sets UNSUPPORTED.
     */
    public static enum State {
        UNSUPPORTED,
        ACTIVATING,
        ACTIVATED,
        INACTIVATING,
        INACTIVATED,
    };
    /**
     * ACTIVATING and ACTIVATED both make the operation thread restart the scanner after each
     * window. INACTIVATED stops that, and onScanFailed sets it when the platform reports a
     * failure.
     */
    public static enum ScanState {
        ACTIVATING,
        ACTIVATED,
        INACTIVATING,
        INACTIVATED,
    };

    /**
     * Random identity this central writes into its advertisement header during each handshake; a
     * new instance gets a new value.
     */
    private final UUID mUuid = UUID.randomUUID();

    private State mState = State.UNSUPPORTED;
    private ScanState mScanState = ScanState.INACTIVATED;
    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private final SocketMaps mSocketMaps = new SocketMaps();
    private Config mConfig;

    /**
     * Non-null from internalStartScan until internalStopScan, so it marks whether the platform
     * scanner runs and measures how long it has run.
     */
    private ElapsedTime mScanTime;

    /**
     * Orders the operation queue by priority, then by arrival.
     */
    private static class PriorityQueueFifoEntry<T> implements Comparable<PriorityQueueFifoEntry<T>> {
        /**
         * Static, so one counter serves every entry whatever its type parameter, giving a single
         * global arrival order.
         */
        private static final AtomicLong mNextSeq = new AtomicLong();

        private final int mPriority;
        private final long mSeq = mNextSeq.getAndIncrement();
        private final T mData;

        public PriorityQueueFifoEntry(int priority, T data) {
            mPriority = priority;
            mData = data;
        }

        public T getData() {
            return mData;
        }
        /**
         * PriorityBlockingQueue hands out the least element first, so returning 1 when this
         * priority is lower puts higher numbers in front. An abort (2) offered after a close (1)
         * and a scan (0) still runs first, and two scans at 0 run in the order they were offered.
         */
        public int compareTo(PriorityQueueFifoEntry<T> rhs) {
            if (mPriority == rhs.mPriority && mData != rhs.mData) return (mSeq < rhs.mSeq) ? -1 : 1;

            return (mPriority < rhs.mPriority) ? 1 : -1;
        }
    }
    /**
     * Unbounded and drained only by mOperationThread; SocketImpl.scan, close and abort add to it.
     */
    private final BlockingQueue<PriorityQueueFifoEntry<Runnable>> mOperationQueue
            = new PriorityBlockingQueue<>();
    /**
     * Each outer pass is one cycle: let the scan run its 2 s, stop it, run queued tasks for at
     * least 5 s, restart the scan and purge the maps. Only the constructor starts this thread, and
     * destruct interrupts and joins it.
     */
    private final Thread mOperationThread = new Thread(new Runnable() {
        @Override
        public void run() {
            long duration;
            ElapsedTime elapsedTime = new ElapsedTime();

            while(true) {
                try {
                    // scan wait period
                    if (mScanTime != null) {
                        // Sleeps only for what is left of the 2 s; a scan started 600 ms ago gives
                        // 2000 - 600 = 1400 ms, and one older than 2 s gives no sleep.
                        duration = PASSIVE_SCAN_PERIOD_MS - mScanTime.get();
                        if (duration > 0) Thread.sleep(duration);
                    }

                    // scan stop
                    internalStopScan();

                    // scan start
                    elapsedTime.reset();
                    // A window ends only when a poll times out with nothing queued, so a steady
                    // stream of tasks keeps the scanner off.
                    while(true) {
                        // A window begun 3200 ms ago waits up to 1800 ms for the next task. After
                        // 5000 ms the clamp to 0 makes poll return at once, so the loop only keeps
                        // going while tasks are already queued.
                        duration = OPERATION_PERIOD_MIN_MS - elapsedTime.get();
                        if (duration < 0) duration = 0;

                        // active scan & connection?
                        PriorityQueueFifoEntry<Runnable> operation = mOperationQueue.poll(duration, TimeUnit.MILLISECONDS);
                        // Null means the window has ended with an empty queue.
                        if (operation == null) {
                            if (mScanState == ScanState.ACTIVATING || mScanState == ScanState.ACTIVATED) {
                                // Counted just before the scan restarts, so each scan start ages
                                // every detected entry by one.
                                mSocketMaps.updateDetectedTimer();

                                internalStartScan();
                            }

                            // Runs after every window, even with scanning stopped, so timeouts are
                            // still enforced.
                            mSocketMaps.update();
                            break;
                        }

                        // Tasks run on this thread and may block: internalScan for up to 5 s,
                        // internalAbort for 1.5 s, and internalClose until the disconnect arrives.
                        // That delays every other task and the next scan.
                        operation.getData().run();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    // Any other failure is logged and the cycle starts over, so one bad task does
                    // not stop the thread.
                    e.printStackTrace();
                }
            }
        }
    });

    /**
     * Tracks every socket through its lifecycle. Probes are kept by device; detected, requested
     * and connected sockets are kept by peer UUID. Moves between maps synchronize on this
     * instance, and cleanup aborts the socket of any entry that lapses.
     */
    private class SocketMaps {
        /**
         * Pairs a socket with a wall-clock limit, a count limit, or both; an entry is expired once
         * either is reached.
         */
        private class DataWithTimeLimit<T> {
            private final ElapsedTime mElapsedTime;
            private final long mTimeLimit;
            private final int mTimesLimit;
            private final T mData;
            private int mTimes;

            public DataWithTimeLimit(long timeLimit, T data) {
                this(timeLimit, 0, data);
            }
            public DataWithTimeLimit(long timeLimit, int timesLimit, T data) {
                // A non-positive time limit creates no timer, so only the count limit can expire
                // the entry.
                mElapsedTime = (timeLimit <= 0) ? null : new ElapsedTime();
                mTimeLimit = timeLimit;
                mTimesLimit = timesLimit;
                mData = data;
            }

            public void incrementTimes() {
                ++mTimes;
            }
            /**
             * With a count limit of 3, the third incrementTimes expires the entry; a limit of 0
             * disables the count check.
             */
            public boolean isExpired() {
                if (mTimesLimit > 0 && mTimesLimit <= mTimes) return true;

                return (mElapsedTime != null) ? (mElapsedTime.get() >= mTimeLimit) : false;
            }
            public T getData() {
                return mData;
            }
        }

        /**
         * Holds probe sockets keyed by device; putIfAbsent in notifyStartedScan allows one probe
         * per device at a time.
         */
        private final ConcurrentMap<BluetoothDevice, DataWithTimeLimit<Socket>>
                mScanningMap = new ConcurrentHashMap<>();
        /**
         * Holds OPEN sockets that carry a peer's info; getDetectedSocketList hands these to the
         * caller.
         */
        private final ConcurrentMap<UUID, DataWithTimeLimit<Socket>>
                mDetectedMap = new ConcurrentHashMap<>();
        /**
         * Holds sockets the caller has called connect on, until a probe reaches that peer.
         */
        private final ConcurrentMap<UUID, DataWithTimeLimit<Socket>>
                mRequestedConnectionMap = new ConcurrentHashMap<>();
        /**
         * Holds sockets that received a live GATT impl through swap. It has no time limit and
         * keeps each socket until it is neither CONNECTING, ESTABLISHED nor CLOSING.
         */
        private final ConcurrentMap<UUID, Socket>
                mConnectionMap = new ConcurrentHashMap<>();

        /**
         * Only an unexpired CONNECTING probe counts, so a device whose probe closed or timed out
         * can be probed again.
         */
        public boolean isScanning(final BluetoothDevice device) {
            return getScanningIfActivated(device) != null;
        }

        /**
         * Fails when the device already has an entry, even a lapsed one that cleanup has not yet
         * removed.
         */
        public boolean notifyStartedScan(final BluetoothDevice device, final Socket socket) {
            return (mScanningMap.putIfAbsent(device, new DataWithTimeLimit<Socket>(
                    OPERATION_TASK_SCAN_TIMEDOUT_MS, socket)) == null);
        }

        /**
         * Returns null when the UUID has no active detected entry.
         */
        public BluetoothLowEnergySocket.PeerInfo getPeerInfoFromDetected(final UUID uuid) {
            DataWithTimeLimit<Socket> dataWithTimeLimit;
            Socket socket;

            if ((dataWithTimeLimit = getDetectedIfActivated(uuid)) == null) return null;

            if ((socket = dataWithTimeLimit.getData()) == null) return null;

            return socket.getPeerInfo();
        }

        /**
         * Called by a probe that has identified its peer. The isScanning check and the remove
         * together ensure only a live, still-registered probe can report. The probe is replaced by
         * a new OPEN socket that carries the peer info and expires after 60 s or 3 scan starts;
         * put overwrites any earlier socket stored for the same UUID.
         */
        public synchronized boolean notifyDetected(final BluetoothDevice device,
                                                   final BluetoothLowEnergySocket.PeerInfo peerInfo) {
            Socket socket;

            if (!isScanning(device)) return false;

            if ((mScanningMap.remove(device)) == null) return false;

            socket = new Socket(device, peerInfo);
            // Guards the state the constructor just set, since only an OPEN socket with peer info
            // can later connect.
            if (socket.getState() != BluetoothLowEnergySocket.State.OPEN) return false;

            mDetectedMap.put(peerInfo.getUuid(),
                    new DataWithTimeLimit<Socket>(DETECTED_INFO_EXPIRE_TIME_MS,
                                                  DETECTED_INFO_EXPIRE_SCAN_TIMES + 1,
                                                  socket));

            return true;
        }

        /**
         * Iterates the concurrent map while other threads may change it; a failure on one entry is
         * logged and the rest still count.
         */
        public void updateDetectedTimer() {
            Iterator<Map.Entry<UUID, DataWithTimeLimit<Socket>>> it
                    = mDetectedMap.entrySet().iterator();

            while(it.hasNext()) {
                try {
                    it.next().getValue().incrementTimes();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Drops entries without aborting their sockets. startScan and stopScan call it so peers
         * from an earlier scan are not offered.
         */
        public void clearDetected() {
            mDetectedMap.clear();
        }

        /**
         * Purges first, then returns the active detected sockets, or null instead of an empty list
         * when there are none.
         */
        public List<BluetoothLowEnergySocket> getDetectedSocketList() {
            List<BluetoothLowEnergySocket> list;
            Socket socket;

            update();

            if (mDetectedMap.isEmpty()) return null;

            list = new ArrayList<BluetoothLowEnergySocket>();
            for (DataWithTimeLimit<Socket> dataWithTimeLimit : mDetectedMap.values()) {
                // Entries can lapse between update and this loop, so each is checked again.
                if (!isDetectedActivated(dataWithTimeLimit)) continue;

                socket = dataWithTimeLimit.getData();
                if (socket == null) continue;

                list.add(socket);
            }

            return (list.isEmpty()) ? null : list;
        }

        /**
         * Moves a detected socket into the requested map with a 60 s limit. It refuses when the
         * UUID is already requested or connected, or no longer detected. connect has already set
         * CONNECTING, which isDetectedActivated accepts for that reason.
         */
        public boolean requestConnection(final Socket socket) {
            BluetoothLowEnergySocket.PeerInfo peerInfo = socket.getPeerInfo();
            UUID uuid;

            if (peerInfo == null) return false;

            uuid = peerInfo.getUuid();
            synchronized (this) {
                if (getRequestedConnectionIfActivated(uuid) != null)
                    return false;

                if (getConnectionIfActivated(uuid) != null) return false;

                if (getDetectedIfActivated(uuid) == null) return false;

                if ((mDetectedMap.remove(uuid)) == null) return false;

                return (mRequestedConnectionMap.putIfAbsent(uuid,
                        new DataWithTimeLimit<Socket>(CONNECTION_TIMEDOUT_MS, socket)) == null);
            }
        }

        public boolean isRequestedConnection(UUID uuid) {
            return getRequestedConnectionIfActivated(uuid) != null;
        }

        /**
         * Called by a probe that found a peer the caller asked for. It removes the probe's
         * scanning entry and the requested entry, then swaps implementations: the caller's socket
         * gets the probe's live GATT impl and the probe wrapper gets the caller's idle one.
         * Finally it records the caller's socket as a connection.
         */
        public boolean notifyConnected(Socket socket) {
            BluetoothLowEnergySocket.PeerInfo peerInfo = socket.getPeerInfo();
            DataWithTimeLimit<Socket> dataWithTimeLimit;
            Socket connection;
            UUID uuid;

            if (peerInfo == null) return false;
            uuid = peerInfo.getUuid();

            synchronized (this) {
                if ((dataWithTimeLimit = getRequestedConnectionIfActivated(uuid)) == null)
                    return false;
                if ((connection = dataWithTimeLimit.getData()) == null) return false;

                // Before the swap this is the probe's own impl, whose device keys its scanning
                // entry.
                if (socket.mSocketImpl == null) return false;
                if (mScanningMap.remove(socket.mSocketImpl.mBluetoothDevice) == null) return false;
                if (mRequestedConnectionMap.remove(uuid) == null) return false;

                connection.swap(socket);

                return (mConnectionMap.putIfAbsent(uuid, connection) == null);
            }
        }

        public void update() {
            cleanup();
        }

        private DataWithTimeLimit<Socket> getScanningIfActivated(final BluetoothDevice device) {
            DataWithTimeLimit<Socket> dataWithTimeLimit = mScanningMap.get(device);
            return (!isScanningActivated(dataWithTimeLimit)) ? null : dataWithTimeLimit;
        }

        private DataWithTimeLimit<Socket> getDetectedIfActivated(final UUID uuid) {
            DataWithTimeLimit<Socket> dataWithTimeLimit = mDetectedMap.get(uuid);
            return (!isDetectedActivated(dataWithTimeLimit)) ? null : dataWithTimeLimit;
        }

        private DataWithTimeLimit<Socket> getRequestedConnectionIfActivated(final UUID uuid) {
            DataWithTimeLimit<Socket> dataWithTimeLimit = mRequestedConnectionMap.get(uuid);
            return (!isRequestedConnectionActivated(dataWithTimeLimit)) ? null : dataWithTimeLimit;
        }

        private Socket getConnectionIfActivated(final UUID uuid) {
            Socket connection = mConnectionMap.get(uuid);
            return (!isConnectionActivated(connection)) ? null : connection;
        }

        /**
         * Active only while CONNECTING and within its 30 s.
         */
        private boolean isScanningActivated(DataWithTimeLimit<Socket> dataWithTimeLimit) {
            Socket socket;

            if (dataWithTimeLimit == null) return false;

            if ((socket = dataWithTimeLimit.getData()) == null) return false;

            return (socket.getState() == BluetoothLowEnergySocket.State.CONNECTING)
                    && !dataWithTimeLimit.isExpired();
        }

        /**
         * CONNECTING counts whatever its age, because connect sets it before requestConnection
         * looks here; OPEN counts until the 60 s or 3-scan limit.
         */
        private boolean isDetectedActivated(DataWithTimeLimit<Socket> dataWithTimeLimit) {
            Socket socket;

            if (dataWithTimeLimit == null) return false;

            if ((socket = dataWithTimeLimit.getData()) == null) return false;

            BluetoothLowEnergySocket.State state = socket.getState();
            return (state == BluetoothLowEnergySocket.State.CONNECTING)
                    || (state == BluetoothLowEnergySocket.State.OPEN
                        && !dataWithTimeLimit.isExpired());
        }

        /**
         * ESTABLISHED keeps the entry at any age; CONNECTING keeps it only within its 60 s.
         */
        private boolean isRequestedConnectionActivated(DataWithTimeLimit<Socket> dataWithTimeLimit) {
            Socket socket;

            if (dataWithTimeLimit == null) return false;

            if ((socket = dataWithTimeLimit.getData()) == null) return false;

            BluetoothLowEnergySocket.State state = socket.getState();
            return (state == BluetoothLowEnergySocket.State.ESTABLISHED)
                    || (state == BluetoothLowEnergySocket.State.CONNECTING
                        && !dataWithTimeLimit.isExpired());
        }

        /**
         * Any state but OPEN or CLOSED keeps a connection.
         */
        private boolean isConnectionActivated(Socket socket) {
            if (socket == null) return false;

            BluetoothLowEnergySocket.State state = socket.getState();
            return (state == BluetoothLowEnergySocket.State.CONNECTING)
                    || (state == BluetoothLowEnergySocket.State.ESTABLISHED)
                    || (state == BluetoothLowEnergySocket.State.CLOSING);
        }

        /**
         * Each of the four maps gets the same pass: an inactive entry is removed, then its socket
         * is aborted, which returns at once if it is already CLOSED. An expired OPEN detected
         * socket has no GATT object, so abort closes it at once, and a caller still holding it can
         * no longer connect.
         */
        private void cleanup() {
            // scanning
            Iterator<Map.Entry<BluetoothDevice, DataWithTimeLimit<Socket>>> it
                    = mScanningMap.entrySet().iterator();
            Map.Entry<BluetoothDevice, DataWithTimeLimit<Socket>> entry;
            DataWithTimeLimit<Socket> dataWithTimeLimit;

            while(it.hasNext()) {
                entry = it.next();

                dataWithTimeLimit = entry.getValue();
                if (!isScanningActivated(dataWithTimeLimit)) {
                    it.remove();

                    if (dataWithTimeLimit == null) continue;

                    Socket socket = dataWithTimeLimit.getData();
                    if (socket == null) continue;

                    socket.abort();
                }
            }

            // detected
            Iterator<Map.Entry<UUID, DataWithTimeLimit<Socket>>> it2
                    = mDetectedMap.entrySet().iterator();
            Map.Entry<UUID, DataWithTimeLimit<Socket>> entry2;

            while(it2.hasNext()) {
                entry2 = it2.next();

                dataWithTimeLimit = entry2.getValue();
                if (!isDetectedActivated(dataWithTimeLimit)) {
                    it2.remove();

                    if (dataWithTimeLimit == null) continue;

                    Socket socket = dataWithTimeLimit.getData();
                    if (socket == null) continue;

                    socket.abort();
                }
            }

            // requested connection
            Iterator<Map.Entry<UUID, DataWithTimeLimit<Socket>>> it3
                    = mRequestedConnectionMap.entrySet().iterator();
            Map.Entry<UUID, DataWithTimeLimit<Socket>> entry3;

            while(it3.hasNext()) {
                entry3 = it3.next();

                dataWithTimeLimit = entry3.getValue();
                if (!isRequestedConnectionActivated(dataWithTimeLimit)) {
                    it3.remove();

                    if (dataWithTimeLimit == null) continue;

                    Socket socket = dataWithTimeLimit.getData();
                    if (socket == null) continue;

                    socket.abort();
                }
            }

            // connection
            Iterator<Map.Entry<UUID, Socket>> it4
                    = mConnectionMap.entrySet().iterator();
            Map.Entry<UUID, Socket> entry4;

            while(it4.hasNext()) {
                entry4 = it4.next();

                Socket socket = entry4.getValue();
                if (!isConnectionActivated(socket)) {
                    it4.remove();

                    if (socket == null) continue;
                    socket.abort();
                }
            }
        }
    }

    /**
     * Every field but the attribute map must be a non-empty string before Central accepts it; the
     * UUID strings are later parsed with UUID.fromString and ParcelUuid.fromString.
     */
    public static class Config {
        private String mServiceId;
        private String mId;
        private Map<String, String> mAttribute;

        private String mServiceUuid;
        private String mPeripheralAdvertisementUuid;
        private String mCentralAdvertisementUuid;
        private String mUplinkUuid;
        private String mDownlinkUuid;

        public Config() {
        }

        public void setServiceId(final String serviceId) {
            mServiceId = serviceId;
        }
        public String getServiceId() {
            return mServiceId;
        }
        public void setId(final String id) {
            mId = id;
        }
        public String getId() {
            return mId;
        }
        /**
         * Creates the map on the first call; a repeated key replaces its value.
         */
        public void setAttribute(final String key, final String value) {
            if (mAttribute == null) mAttribute = new HashMap<String, String>();
            mAttribute.put(key, value);
        }
        /**
         * Returns the live map, or null if setAttribute was never called; the central's
         * advertisement header receives it as is.
         */
        public Map<String, String> getAttribute() {
            return mAttribute;
        }
        public void setServiceUuid(final String uuid) {
            mServiceUuid = uuid;
        }
        public String getServiceUuid() {
            return mServiceUuid;
        }
        public void setPeripheralAdvertisementUuid(final String uuid) {
            mPeripheralAdvertisementUuid = uuid;
        }
        public String getPeripheralAdvertisementUuid() {
            return mPeripheralAdvertisementUuid;
        }
        public void setCentralAdvertisementUuid(final String uuid) {
            mCentralAdvertisementUuid = uuid;
        }
        public String getCentralAdvertisementUuid() {
            return mCentralAdvertisementUuid;
        }
        public void setUplinkUuid(final String uuid) {
            mUplinkUuid = uuid;
        }
        public String getUplinkUuid() {
            return mUplinkUuid;
        }
        public void setDownlinkUuid(final String uuid) {
            mDownlinkUuid = uuid;
        }
        public String getDownlinkUuid() {
            return mDownlinkUuid;
        }

        /**
         * The attribute map is optional; every other field must be non-null and non-empty.
         */
        private boolean isValid() {
            if (mServiceId == null || mServiceId.isEmpty()) return false;

            if (mId == null || mId.isEmpty()) return false;

            if (mServiceUuid == null || mServiceUuid.isEmpty()) return false;

            if (mPeripheralAdvertisementUuid == null || mPeripheralAdvertisementUuid.isEmpty())
                return false;

            if (mCentralAdvertisementUuid == null || mCentralAdvertisementUuid.isEmpty())
                return false;
            if (mUplinkUuid == null || mUplinkUuid.isEmpty()) return false;
            if (mDownlinkUuid == null || mDownlinkUuid.isEmpty()) return false;

            return true;
        }
    }

    /**
     * Measures wall-clock time since construction or the last reset.
     */
    private static class ElapsedTime {
        private long mBaseTimeMs;

        public ElapsedTime() {
            reset();
        }

        public void reset() {
            mBaseTimeMs = System.currentTimeMillis();
        }

        /**
         * Returns 0 instead of a negative value if the clock moved back, so a timer set at 10000
         * read at 9500 reports 0, not -500.
         */
        public long get() {
            long currentTimeMs = System.currentTimeMillis();
            if (currentTimeMs <= mBaseTimeMs) return 0;

            return currentTimeMs - mBaseTimeMs;
        }
    }

    /**
     * Throws only for an invalid config or a null context. Missing hardware or a disabled adapter
     * is recorded in mState instead. The operation thread starts only when every check passes, so
     * otherwise no queued task ever runs and sockets tear down at once.
     */
    public Central(final Config config, final Context context) throws IllegalArgumentException {
        mConfig = config;
        mContext = context;
        if (!mConfig.isValid() || mContext == null) {
            Logger.e(TAG, "Invalid argument.");
            throw new IllegalArgumentException("Invalid argument.");
        }

        // BluetoothLE hardware support?
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mState = State.UNSUPPORTED;
            return;
        }

        // BluetoothManager support?
        mBluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            mState = State.UNSUPPORTED;
            return;
        }

        // Require BluetoothLE support and enabled?
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            mState = State.INACTIVATED;
            return;
        }

        // BluetoothLeScanner support?
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mBluetoothLeScanner == null) {
            mState = State.INACTIVATED;
            return;
        }

        // start operation thread
        mOperationThread.start();

        // Set after the thread starts, so ACTIVATED always has a running operation thread.
        mState = State.ACTIVATED;
    }

    /**
     * The thread is stopped and joined first so no queued operation runs during teardown; the
     * sockets that still hold GATT links are then aborted. If the scan was not active, stopScan
     * fails and the state is forced to INACTIVATED anyway.
     */
    public void destruct() {
        // interrupt operation thread
        mOperationThread.interrupt();
        try {
            mOperationThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // With the thread gone, abort releases the GATT links of probes and connected sockets at
        // once.
        for (SocketMaps.DataWithTimeLimit<Socket> probe : mSocketMaps.mScanningMap.values()) {
            probe.getData().abort();
        }
        for (Socket socket : mSocketMaps.mConnectionMap.values()) socket.abort();

        // stop scan
        if (!stopScan()) mScanState = ScanState.INACTIVATED;

        // UNSUPPORTED makes startScan and stopScan refuse from here on.
        mState = State.UNSUPPORTED;
    }

    public State getState() {
        return mState;
    }

    /**
     * Only flips the scan state; the platform scanner starts when the current operation window
     * ends. Fails unless the central is ACTIVATED with scanning INACTIVATED.
     */
    public boolean startScan() {
        if (mBluetoothLeScanner == null) return false;

        if (mState != State.ACTIVATED || mScanState != ScanState.INACTIVATED) return false;

        // start scan
        mSocketMaps.clearDetected();
        mScanState = ScanState.ACTIVATED;

        return true;
    }

    /**
     * Stops the platform scanner at once under the lock internalStartScan also takes, and drops
     * all detected entries without aborting them.
     */
    public synchronized boolean stopScan() {
        if (mBluetoothLeScanner == null) return false;

        if (mState != State.ACTIVATED || mScanState != ScanState.ACTIVATED) return false;

        // stop scan
        internalStopScan();
        mSocketMaps.clearDetected();
        mScanState = ScanState.INACTIVATED;

        return true;
    }

    public ScanState getScanState() {
        return mScanState;
    }

    /**
     * Detected sockets may be connected with connect; the list is null when none are active.
     */
    public List<BluetoothLowEnergySocket> getDetectedSocketList() {
        return mSocketMaps.getDetectedSocketList();
    }

    private synchronized void internalStartScan() {
        // Under the lock that stopScan takes, so a scan stopped meanwhile is not restarted.
        if (mScanTime != null || mScanState == ScanState.INACTIVATED) return;

        // The filter asks the platform to report only devices advertising the configured service
        // UUID, in low-latency mode; onScanResult checks the UUID again.
        mBluetoothLeScanner.startScan(
                Arrays.asList(// scan filters
                        new ScanFilter.Builder()
                                .setServiceUuid(ParcelUuid.fromString(mConfig.getServiceUuid()))
                                .build()
                ),
                new ScanSettings.Builder() // scan settings
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build(),
                mScanCallback);
        // Starts the 2 s clock the operation thread waits on.
        mScanTime = new ElapsedTime();
    }

    /**
     * Does nothing when no scan runs, which lets the operation thread call it at every cycle.
     */
    private synchronized void internalStopScan() {
        if (mScanTime == null) return;
        mBluetoothLeScanner.stopScan(mScanCallback);
        mScanTime = null;
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                Logger.d(TAG, "BatchScanResults: result = " + result.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.e(TAG, "Failed to start scan. (errorCode = " + errorCode + ")");
            mScanState = ScanState.INACTIVATED;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Logger.d(TAG, "ScanResult: callbackType = " + callbackType + ", result = " + result.toString());

            // new device?
            BluetoothDevice device = result.getDevice();
            if (mSocketMaps.isScanning(device)) return;

            // check service uuid
            boolean hit = false;
            // Compares every advertised service UUID with the configured one.
            for (ParcelUuid serviceUuid : result.getScanRecord().getServiceUuids()) {
                if (serviceUuid.equals(ParcelUuid.fromString(mConfig.getServiceUuid()))) {
                    hit = true;
                    break;
                }
            }
            if (!hit) return;

            // scan
            Socket socket = new Socket(device);
            if (!socket.scan()) return;

            // Fails if another probe registered the device meanwhile. That probe has no GATT
            // object yet, so abort closes it at once and its queued internalScan returns on the
            // state check.
            if (!mSocketMaps.notifyStartedScan(device, socket)) {
                Logger.d(TAG, "Unknown error.");
                socket.abort();
                return;
            }

            Logger.d(TAG, "Scanning for device. (device = " + device.toString() + ")");
        }
    };

    /**
     * The handle callers hold. Every call goes to the current SocketImpl, which swap can replace.
     */
    private class Socket extends BluetoothLowEnergySocket {
        /**
         * Breaks ties in the lock order when two identity hash codes collide.
         */
        private final long mObjectId = mNextSocketObjectId.getAndIncrement();

        /**
         * Volatile so the delegating calls, which take no lock, see an impl swapped in on another
         * thread.
         */
        private volatile SocketImpl mSocketImpl;

        private Socket(final BluetoothDevice device) {
            mSocketImpl = new SocketImpl(device);
        }

        private Socket(final BluetoothDevice device, final PeerInfo peerInfo) {
            mSocketImpl = new SocketImpl(device, peerInfo);
        }

        public boolean scan() {
            return mSocketImpl.scan();
        }

        /**
         * Locks both wrappers in a fixed order, higher identity hash first and the object id as
         * tie-break. Two threads swapping the same pair in opposite directions therefore cannot
         * deadlock.
         */
        public void swap(Socket rhs) {
            if (this == rhs) return;
            if (rhs == null) return;

            int lid = System.identityHashCode(this);
            int rid = System.identityHashCode(rhs);
            if (lid > rid || (lid == rid && mObjectId > rhs.mObjectId)) {
                synchronized (this) {
                    synchronized (rhs) { internalSwap(rhs); }
                }
            } else if (lid < rid || (lid == rid && mObjectId < rhs.mObjectId)) {
                synchronized (rhs) {
                    synchronized (this) { internalSwap(rhs); }
                }
            }
        }

        private void internalSwap(Socket rhs) {
            SocketImpl tmp = mSocketImpl;
            mSocketImpl = rhs.mSocketImpl;
            rhs.mSocketImpl = tmp;
        }

        @Override
        public void destruct() {
            mSocketImpl.destruct();
        }

        @Override
        public PeerInfo getPeerInfo() {
            return mSocketImpl.getPeerInfo();
        }

        @Override
        public boolean connect() {
            return mSocketImpl.connect();
        }

        @Override
        public void close() {
            mSocketImpl.close();
        }

        @Override
        public boolean send(byte[] data) {
            return mSocketImpl.send(data);
        }

        @Override
        public byte[] recv() {
            return mSocketImpl.recv();
        }

        @Override
        public State getState() {
            return mSocketImpl.getState();
        }

        @Override
        protected void abort() {
            mSocketImpl.abort();
        }

        /**
         * Equal when the current impls are equal, which makes a Socket's equality change when swap
         * runs.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) return true;

            if (object == null) return false;

            if (!(object instanceof Socket)) return super.equals(object);

            Socket rhs = (Socket)object;

            SocketImpl lhsImpl = mSocketImpl;
            SocketImpl rhsImpl = rhs.mSocketImpl;

            return (lhsImpl == null) ? rhsImpl == null : lhsImpl.equals(rhsImpl);
        }

        /**
         * Follows the impl's hash, which changes as its state, MTU or GATT object changes.
         */
        @Override
        public int hashCode() {
            SocketImpl socketImpl = mSocketImpl;
            return (socketImpl == null) ? 0 : socketImpl.hashCode();
        }

        /**
         * Owns one GATT link with its state, queues and callbacks. Public operations take this
         * object's lock, and the GATT callbacks take the same lock, so state changes happen in
         * order.
         */
        private class SocketImpl {
            /**
             * Tie-break for the lock order in equals when identity hashes collide.
             */
            private final long mObjectId = mNextSocketImplObjectId.getAndIncrement();
            private final BluetoothDevice mBluetoothDevice;
            /**
             * Null until internalScan connects. While it is set, close and abort go through the
             * operation queue instead of closing at once.
             */
            private volatile BluetoothGatt mBluetoothGatt;
            private volatile BluetoothGattCharacteristic mUplinkCharacteristic;
            private volatile BluetoothGattCharacteristic mDownlinkCharacteristic;
            private volatile PeerInfo mPeerInfo;

            /**
             * MTU requested after service discovery; the link uses whatever onMtuChanged reports.
             */
            private static final int REQUEST_ATT_MTU = 512;
            /**
             * Client characteristic configuration descriptor of the downlink characteristic;
             * writeDescriptorDownlink writes ENABLE_NOTIFICATION_VALUE into it and
             * onDescriptorWrite checks for it.
             */
            private static final String CONFIG_UUID = "00002902-0000-1000-8000-00805F9B34FB";

            /**
             * send refuses new data once 100 packets wait.
             */
            private static final int MAX_SEND_QUEUE_SIZE = 100;
            /**
             * onCharacteristicChanged aborts the link rather than keep more than 1000 unread
             * packets.
             */
            private static final int MAX_RECV_QUEUE_SIZE = 1000;
            private Queue<byte[]> mSendQueue = new ConcurrentLinkedQueue<byte[]>();
            private Queue<byte[]> mRecvQueue = new ConcurrentLinkedQueue<byte[]>();
            /**
             * True while one uplink write is outstanding, so writes go out one at a time and the
             * next starts from onCharacteristicWrite.
             */
            private AtomicBoolean mSendingUplink = new AtomicBoolean(false);

            /**
             * Largest packet send accepts. 20 is the payload of the default 23-byte ATT MTU after
             * its 3-byte header, the same subtraction onMtuChanged applies.
             */
            private volatile int mMtu;
            private volatile State mState;
            /**
             * Becomes true with the first accepted connection-state callback; internalClose uses
             * it to decide between a graceful disconnect and a hard abort.
             */
            private volatile boolean mStartedConnection;

            /**
             * Builds a probe, which has no peer info and so may scan but not connect.
             */
            private SocketImpl(final BluetoothDevice device) {
                mMtu = 20;
                if (device == null) mState = State.CLOSED;
                mBluetoothDevice = device;
                mState = State.OPEN;
                mStartedConnection = false;
            }
            /**
             * Builds a detected socket that carries the peer info, so it may connect but not scan.
             */
            private SocketImpl(final BluetoothDevice device, final PeerInfo expectPeerInfo) {
                mMtu = 20;
                if (device == null || expectPeerInfo == null) mState = State.CLOSED;
                mBluetoothDevice = device;
                mPeerInfo = expectPeerInfo;
                mState = State.OPEN;
                mStartedConnection = false;
            }

            public void destruct() {
                abort();
            }

            public PeerInfo getPeerInfo() {
                return mPeerInfo;
            }

            /**
             * Sets CONNECTING before queueing so the probe counts as scanning once
             * notifyStartedScan registers it, and goes back to OPEN if the queue refuses.
             */
            synchronized public boolean scan() {
                if (mState != State.OPEN || mPeerInfo != null) return false;
                mState = State.CONNECTING;

                try {
                    if (!mOperationQueue.offer(new PriorityQueueFifoEntry<>(0, new Runnable() {
                        @Override
                        public void run() {
                            internalScan();
                        }
                    }))) {
                        mState = State.OPEN;
                        return false;
                    }
                } catch (Exception e) {
                    mState = State.OPEN;
                    return false;
                }

                return true;
            }

            /**
             * Sets CONNECTING before requestConnection. A refused request returns to OPEN, and the
             * GATT work starts later, when a probe of that peer calls notifyConnected.
             */
            synchronized public boolean connect() {
                if (mState != State.OPEN || mPeerInfo == null) return false;
                mState = State.CONNECTING;

                if (!mSocketMaps.requestConnection(Socket.this)) {
                    mState = State.OPEN;
                    return false;
                }

                return true;
            }

            /**
             * Without a GATT object there is nothing to disconnect, so the socket goes to CLOSED
             * at once, as it does after destruct, when no operation thread runs the queue.
             * Otherwise the graceful disconnect is queued at priority 1, and any failure
             * to queue falls back to an immediate abort.
             */
            synchronized public void close() {
                if (mState == State.CLOSING || mState == State.CLOSED) return;
                if (mBluetoothGatt == null || !mOperationThread.isAlive()) {
                    internalAbortWithoutWait();
                    return;
                }
                mState = State.CLOSING;

                try {
                    if (!mOperationQueue.offer(new PriorityQueueFifoEntry<>(1, new Runnable() {
                        @Override
                        public void run() {
                            internalClose();
                        }
                    }))) {
                        internalAbortWithoutWait();
                        return;
                    }
                } catch (Exception e) {
                    internalAbortWithoutWait();
                    return;
                }
            }

            /**
             * Sends one packet per call, 1 to mMtu bytes; after an MTU of 512 is granted that is
             * 509 bytes.
             */
            synchronized public boolean send(byte[] data) {
                if (mState != State.ESTABLISHED) return false;
                if (data.length == 0 || data.length > mMtu) return false;

                // Holds the queue lock so the size check and the offer cannot interleave with
                // requestSend's poll.
                synchronized (mSendQueue) {
                    if (mSendQueue.size() >= MAX_SEND_QUEUE_SIZE) return false;

                    if (!mSendQueue.offer(data)) return false;
                }
                requestSend();

                // requestSend may abort the link, so the state is read again after it runs.
                return (mState == State.ESTABLISHED);
            }

            /**
             * Also reads in CLOSING, so packets that arrived before a close can still be drained;
             * null when the queue is empty or the state is wrong.
             */
            synchronized public byte[] recv() {
                if (mState != State.ESTABLISHED && mState != State.CLOSING) return null;
                return mRecvQueue.poll();
            }

            public State getState() {
                return mState;
            }

            /**
             * Queued at priority 2 so it runs before any pending close or scan. With no GATT
             * object, or no operation thread (after destruct), the socket goes straight to CLOSED.
             */
            synchronized protected void abort() {
                if (mState == State.CLOSED) return;
                if (mBluetoothGatt == null || !mOperationThread.isAlive()) {
                    internalAbortWithoutWait();
                    return;
                }
                mState = State.CLOSING;

                try {
                    if (!mOperationQueue.offer(new PriorityQueueFifoEntry<>(2, new Runnable() {
                        @Override
                        public void run() {
                            internalAbort();
                        }
                    }))) {
                        internalAbortWithoutWait();
                        return;
                    }
                } catch (Exception e) {
                    internalAbortWithoutWait();
                    return;
                }
            }

            /**
             * One callback per impl, so GATT events follow the impl into whichever Socket holds it
             * after a swap.
             */
            private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallbackImpl();

            /**
             * Starts the next uplink write if none is outstanding. send calls it after queueing,
             * and onCharacteristicWrite calls it after each write completes, which drains the
             * queue one packet at a time.
             */
            synchronized private void requestSend() {
                if (mUplinkCharacteristic == null) {
                    abort();
                    return;
                }

                synchronized (mSendQueue) {
                    // sending from other thread?
                    if (!mSendingUplink.compareAndSet(false, true)) return;

                    try {
                        byte[] data = mSendQueue.poll();
                        // An empty queue jumps to the catch so the flag is cleared and the next
                        // send starts a new write.
                        if (data == null) throw new Exception();

                        if (!mUplinkCharacteristic.setValue(data)) {
                            abort();
                            throw new Exception();
                        }

                        mUplinkCharacteristic.setWriteType(
                                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                        if (!mBluetoothGatt.writeCharacteristic(mUplinkCharacteristic)) {
                            abort();
                            throw new Exception();
                        }
                    } catch (Throwable e) {
                        mSendingUplink.set(false);
                    }
                }
            }

            /**
             * Priority-0 task on the operation thread. It connects the probe's GATT object and
             * then waits while callbacks carry the handshake forward.
             */
            private void internalScan() {
                synchronized (this) {
                    // A second run for the same impl is refused, so one impl never opens two GATT
                    // objects.
                    if (mBluetoothGatt != null) {
                        Logger.e(TAG, "Unknown error.");
                        return;
                    }
                    if (mState != State.CONNECTING) return;
                    // Only probes scan; an impl that already has peer info is torn down.
                    if (mPeerInfo != null) {
                        abort();
                        return;
                    }

                    // With autoConnect false the platform tries a direct connection, whose
                    // progress arrives in mBluetoothGattCallback.
                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mBluetoothGattCallback);
                    if (mBluetoothGatt == null) {
                        abort();
                        return;
                    }
                }

                // Waits outside the lock so the GATT callbacks, which need it, can move the state
                // on.
                try {
                    ElapsedTime elapsedTime = new ElapsedTime();
                    while(mState == State.CONNECTING) {
                        // After 5 s still CONNECTING, close queues internalClose at priority 1,
                        // which runs after this task returns.
                        if (elapsedTime.get() >= SCAN_TIMEDOUT_MS) {
                            close();
                            return;
                        }
                        Thread.sleep(THREAD_BUSY_WAIT_SLEEP_MS);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the operation thread's next poll throws and
                    // the thread ends.
                    Thread.currentThread().interrupt();
                }
            }

            /**
             * Priority-1 task: asks the peer to disconnect and waits until the DISCONNECTED
             * callback marks the socket CLOSED.
             */
            private void internalClose() {
                synchronized (this) {
                    if (mState == State.CLOSED) return;
                    if (mBluetoothGatt == null) {
                        internalAbortWithoutWait();
                        return;
                    }
                    // With no connection callback yet, no disconnect callback can be expected, so
                    // the link is released at once.
                    if (!mStartedConnection) {
                        internalAbort();
                        return;
                    }

                    mBluetoothGatt.disconnect();
                }

                // Waits outside the lock, because the DISCONNECTED callback needs it to set
                // CLOSED.
                try {
                    while (mState == State.CLOSING) Thread.sleep(THREAD_BUSY_WAIT_SLEEP_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            /**
             * Priority-2 task: releases the GATT object and, only if one existed, pauses 1.5 s
             * before the thread's next task.
             */
            private void internalAbort() {
                if (internalAbortWithoutWait()) {
                    // give gatt.close() time to finish
                    try {
                        Thread.sleep(ABORTING_WAIT_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            /**
             * Marks the socket CLOSED even when no GATT object exists, and returns whether one was
             * disconnected and closed.
             */
            private synchronized boolean internalAbortWithoutWait() {
                boolean ret = false;

                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    ret = true;
                }

                mState = State.CLOSED;
                return ret;
            }

            /**
             * Compares every field. ConcurrentLinkedQueue and AtomicBoolean do not override
             * equals, so two distinct impls holding their own queues compare unequal.
             */
            private boolean internalEquals(SocketImpl rhs) {
                return    ((mBluetoothDevice == null)
                                ? rhs.mBluetoothDevice == null
                                : mBluetoothDevice.equals(rhs.mBluetoothDevice))
                       && ((mBluetoothGatt == null)
                                ? rhs.mBluetoothGatt == null
                                : mBluetoothGatt.equals(rhs.mBluetoothGatt))
                       && ((mUplinkCharacteristic == null)
                                ? rhs.mUplinkCharacteristic == null
                                : mUplinkCharacteristic.equals(rhs.mUplinkCharacteristic))
                       && ((mDownlinkCharacteristic == null)
                                ? rhs.mDownlinkCharacteristic == null
                                : mDownlinkCharacteristic.equals(rhs.mDownlinkCharacteristic))
                       && ((mPeerInfo == null)
                                ? rhs.mPeerInfo == null
                                : mPeerInfo.equals(rhs.mPeerInfo))
                       && ((mSendQueue == null)
                                ? rhs.mSendQueue == null
                                : mSendQueue.equals(rhs.mSendQueue))
                       && ((mRecvQueue == null)
                                ? rhs.mRecvQueue == null
                                : mRecvQueue.equals(rhs.mRecvQueue))
                       && ((mSendingUplink == null)
                                ? rhs.mSendingUplink == null
                                : mSendingUplink.equals(rhs.mSendingUplink))
                       && mMtu == rhs.mMtu
                       && ((mState == null)
                                ? rhs.mState == null
                                : mState.equals(rhs.mState))
                       && mStartedConnection == rhs.mStartedConnection;
            }

            /**
             * Locks both impls in the same fixed order swap uses before comparing, so two opposite
             * equals calls cannot deadlock.
             */
            @Override
            public boolean equals(Object object) {
                if (this == object) return true;

                if (object == null) return false;

                if (!(object instanceof SocketImpl)) return super.equals(object);

                SocketImpl rhs = (SocketImpl)object;

                int lid = System.identityHashCode(this);
                int rid = System.identityHashCode(rhs);
                if (lid > rid || (lid == rid && mObjectId > rhs.mObjectId)) {
                    synchronized (this) {
                        synchronized (rhs) {
                            return internalEquals(rhs);
                        }
                    }
                } else if (lid < rid || (lid == rid && mObjectId < rhs.mObjectId)) {
                    synchronized (rhs) {
                        synchronized (this) {
                            return internalEquals(rhs);
                        }
                    }
                }
                return false;
            }

            /**
             * Reads each volatile field once, without the lock, and sums their hashes, so the
             * result changes with state, MTU and GATT object.
             */
            @Override
            public int hashCode() {
                BluetoothGatt gatt = mBluetoothGatt;
                BluetoothGattCharacteristic uplinkCharacteristic = mUplinkCharacteristic;
                BluetoothGattCharacteristic downlinkCharacteristic = mDownlinkCharacteristic;
                PeerInfo peerInfo = mPeerInfo;

                Queue<byte[]> sendQueue = mSendQueue;
                Queue<byte[]> recvQueue = mRecvQueue;
                AtomicBoolean sendingUplink = mSendingUplink;

                int mtu = mMtu;
                State state = mState;
                boolean startedConnection = mStartedConnection;

                return (
                              ((mBluetoothDevice == null) ? 0 : mBluetoothDevice.hashCode())
                            + ((gatt == null) ? 0 : gatt.hashCode())
                            + ((uplinkCharacteristic == null) ? 0 : uplinkCharacteristic.hashCode())
                            + ((downlinkCharacteristic == null) ? 0 : downlinkCharacteristic.hashCode())
                            + ((peerInfo == null) ? 0 : peerInfo.hashCode())
                            + ((sendQueue == null) ? 0 : sendQueue.hashCode())
                            + ((recvQueue == null) ? 0 : recvQueue.hashCode())
                            + ((sendingUplink == null) ? 0 : sendingUplink.hashCode())
                            + mtu
                            + ((state == null) ? 0 : state.hashCode())
                            + (startedConnection ? 1 : 0)
                       );
            }

            /**
             * Every callback first checks that the event comes from the current GATT object, then
             * acts under the SocketImpl lock, so it is ordered with scan, close, abort and send.
             */
            private class BluetoothGattCallbackImpl extends BluetoothGattCallback {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    Logger.d(TAG, "ConnectionStateChange: gatt = " + gatt.toString()
                                  + ", status = " + status
                                  + ", newState = " + newState);
                    synchronized (SocketImpl.this) {
                        // is valid bluetooth gatt?
                        if (!gatt.equals(mBluetoothGatt)) {
                            // A callback from any other GATT object is logged and ignored.
                            Logger.e(TAG, "Unknown error."
                                          + " (mBluetoothGatt = " + mBluetoothGatt.toString()
                                          + ", gatt = " + gatt.toString() + ")");
                            return;
                        }
                        // A disconnect ends the link whatever its status, so it still completes a
                        // close below.
                        if (status != BluetoothGatt.GATT_SUCCESS
                                && newState != BluetoothProfile.STATE_DISCONNECTED) {
                            abort();
                            return;
                        }

                        // Set on any successful state change or disconnect. internalClose relies on
                        // it to know that a disconnect callback will follow.
                        mStartedConnection = true;
                        switch (newState) {
                            // Only a socket still CONNECTING may proceed. A refused priority
                            // request is only logged; a refused discovery closes the link.
                            case BluetoothProfile.STATE_CONNECTED:
                                // check state
                                if (mState != State.CONNECTING) {
                                    abort();
                                    return;
                                }
                                // request high connection priority.
                                if (!mBluetoothGatt.requestConnectionPriority(
                                        BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {
                                    Logger.e(TAG, "Failed to request connection priority.");
                                }
                                // discover services.
                                if (!mBluetoothGatt.discoverServices()) {
                                    Logger.d(TAG, "Failed to discover services.");
                                    close();
                                    return;
                                }
                                break;
                            // Expected only after close or abort; an unexpected disconnect aborts
                            // instead. Setting CLOSED here ends internalClose's wait.
                            case BluetoothProfile.STATE_DISCONNECTED:
                                if (mState != State.CLOSING && mState != State.CLOSED) {
                                    abort();
                                    return;
                                }
                                mBluetoothGatt.close();
                                mState = State.CLOSED;
                                break;
                            case BluetoothProfile.STATE_CONNECTING:
                            case BluetoothProfile.STATE_DISCONNECTING:
                                break;
                            // Any state outside the four known ones aborts the link.
                            default:
                                Logger.e(TAG, "Unknown newState of onConnectionStateChange."
                                              + " (newState = " + newState + ")");
                                abort();
                                break;
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    synchronized (SocketImpl.this) {
                        // is valid bluetooth gatt?
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error."
                                          + " (mBluetoothGatt = " + mBluetoothGatt
                                          + ", gatt = " + gatt.toString() + ")");
                            return;
                        }
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            abort();
                            return;
                        }

                        // has service?
                        BluetoothGattService service =
                                mBluetoothGatt.getService(UUID.fromString(mConfig.getServiceUuid()));
                        if (service == null) {
                            abort();
                            return;
                        }

                        // scan mode?
                        if (mPeerInfo == null) {
                            // read peripheral advertisement
                            BluetoothGattCharacteristic peripheralAdvertisement =
                                    service.getCharacteristic(
                                            UUID.fromString(mConfig.getPeripheralAdvertisementUuid()));
                            if (peripheralAdvertisement == null) {
                                abort();
                                return;
                            }
                            // has descriptors?
                            List<BluetoothGattDescriptor> descriptors
                                    = peripheralAdvertisement.getDescriptors();
                            if (descriptors == null || descriptors.isEmpty()) {
                                abort();
                                return;
                            }
                            // find connection peer
                            for (BluetoothGattDescriptor descriptor : descriptors) {
                                PeerInfo peerInfo = mSocketMaps.getPeerInfoFromDetected(
                                        descriptor.getUuid());
                                if (peerInfo == null) continue;

                                // assign
                                mPeerInfo = peerInfo;

                                Logger.d(TAG, "Detected peripheral."
                                              + " (device = " + mBluetoothDevice.toString()
                                              + ", uuid = " + mPeerInfo.getUuid()
                                              + ", id = " + mPeerInfo.getId()
                                              + ", attribute = " + mPeerInfo.getAttribute()
                                              + ")");

                                // Not requested: the peer is registered as detected and the probe
                                // closes. Requested: notifyConnected moves this impl into the
                                // caller's socket, and the handshake goes on below.
                                if (!mSocketMaps.isRequestedConnection(mPeerInfo.getUuid())) {
                                    if (!mSocketMaps.notifyDetected(mBluetoothDevice, mPeerInfo)) {
                                        Logger.d(TAG, "Unknown error.");
                                        abort();
                                        return;
                                    }

                                    close();
                                    return;
                                } else if (!mSocketMaps.notifyConnected(Socket.this)) {
                                    abort();
                                    return;
                                }

                                Logger.d(TAG, "Connected peripheral."
                                              + " (device = " + mBluetoothDevice.toString()
                                              + ", uuid = " + mPeerInfo.getUuid()
                                              + ", id = " + mPeerInfo.getId()
                                              + ", attribute = " + mPeerInfo.getAttribute()
                                              + ")");
                                break;
                            }
                        }

                        // On success onMtuChanged takes the next step; on failure that step runs
                        // here with the old MTU.
                        if (!mBluetoothGatt.requestMtu(REQUEST_ATT_MTU)) {
                            Logger.e(TAG, "Failed to request mtu.");
                            if (mPeerInfo == null)
                                readCharacteristicPeripheralAdvertisement();
                            else
                                writeDescriptorDownlink();
                        }
                    }
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    synchronized (SocketImpl.this) {
                        // is valid bluetooth gatt?
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error."
                                          + " (mBluetoothGatt = " + mBluetoothGatt
                                          + ", gatt = " + gatt.toString() + ")");
                            return;
                        }

                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (mtu <= 3) {
                                Logger.e(TAG, "Unknown error. (mtu = " + mtu + ")");
                            } else {
                                mMtu = mtu - 3;
                                Logger.d(TAG, "Changed MTU. (mtu = " + mMtu + ")");
                            }
                        }

                        // scan mode?
                        if (mPeerInfo == null)
                            readCharacteristicPeripheralAdvertisement();
                        else
                            writeDescriptorDownlink();
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    synchronized (SocketImpl.this) {
                        // is valid bluetooth gatt?
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error."
                                          + " (mBluetoothGatt = " + mBluetoothGatt
                                          + ", gatt = " + gatt.toString() + ")");
                            return;
                        }
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            abort();
                            return;
                        }

                        if (mState == State.CONNECTING) {
                            // characteristic is valid?
                            if (!characteristic.getUuid().equals(
                                    UUID.fromString(mConfig.getPeripheralAdvertisementUuid()))) {
                                abort();
                                return;
                            }

                            // advertisement header is valid?
                            try {
                                // The header constructor rejects malformed bytes with
                                // IllegalArgumentException, handled below.
                                AdvertisementHeader advertisementHeader
                                        = new AdvertisementHeader(characteristic.getValue());
                                if (!advertisementHeader.getServiceId().equals(mConfig.getServiceId())) {
                                    abort();
                                    return;
                                }

                                // set peer info
                                PeerInfo peerInfo = new PeerInfo(
                                        advertisementHeader.getUuid(),
                                        advertisementHeader.getId(),
                                        advertisementHeader.getAttribute());
                                // Peer info set earlier must match what the peer advertises now.
                                if (mPeerInfo != null && !mPeerInfo.equals(peerInfo)) {
                                    Logger.e(TAG, "Unknown error.");
                                    abort();
                                    return;
                                }
                                mPeerInfo = peerInfo;

                                Logger.d(TAG, "Detected peripheral."
                                              + " (device = " + mBluetoothDevice.toString()
                                              + ", uuid = " + mPeerInfo.getUuid()
                                              + ", id = " + mPeerInfo.getId()
                                              + ", attribute = " + mPeerInfo.getAttribute()
                                              + ")");

                                if (!mSocketMaps.isRequestedConnection(mPeerInfo.getUuid())) {
                                    if (!mSocketMaps.notifyDetected(mBluetoothDevice, mPeerInfo)) {
                                        Logger.d(TAG, "Unknown error.");
                                        abort();
                                        return;
                                    }

                                    close();
                                    return;
                                } else if (!mSocketMaps.notifyConnected(Socket.this)) {
                                    abort();
                                    return;
                                }

                                Logger.d(TAG, "Connected peripheral."
                                              + " (device = " + mBluetoothDevice.toString()
                                              + ", uuid = " + mPeerInfo.getUuid()
                                              + ", id = " + mPeerInfo.getId()
                                              + ", attribute = " + mPeerInfo.getAttribute()
                                              + ")");
                            } catch (IllegalArgumentException e) {
                                Logger.e(TAG, "Failed to deserialize advertisement header.");
                                e.printStackTrace();
                                abort();
                                return;
                            }

                            // Reached only when this impl now belongs to a requested connection;
                            // it subscribes to the downlink.
                            writeDescriptorDownlink();
                        }
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    synchronized (SocketImpl.this) {
                        // is valid bluetooth gatt?
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error."
                                          + " (mBluetoothGatt = " + mBluetoothGatt
                                          + ", gatt = " + gatt.toString() + ")");
                            return;
                        }

                        if (mState == State.ESTABLISHED) {
                            if (mDownlinkCharacteristic == null
                                    || !characteristic.getUuid().equals(mDownlinkCharacteristic.getUuid())) {
                                abort();
                                return;
                            }

                            // insert to recv queue.
                            synchronized (mRecvQueue) {
                                // A full queue aborts the link instead of dropping a packet.
                                if (mRecvQueue.size() >= MAX_RECV_QUEUE_SIZE) {
                                    Logger.e(TAG, "Recv queue is full.");
                                    abort();
                                    return;
                                }

                                if (!mRecvQueue.offer(characteristic.getValue())) {
                                    Logger.e(TAG, "Failed to offer recv queue.");
                                    abort();
                                    return;
                                }
                            }
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {
                    synchronized (SocketImpl.this) {
                        // is valid bluetooth gatt?
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error."
                                          + " (mBluetoothGatt = " + mBluetoothGatt
                                          + ", gatt = " + gatt.toString() + ")");
                            return;
                        }
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            abort();
                            return;
                        }

                        if (mState == State.CONNECTING) {
                            if (!characteristic.getUuid().equals(
                                    UUID.fromString(mConfig.getCentralAdvertisementUuid()))) {
                                abort();
                                return;
                            }

                            // From here send accepts data and recv returns it.
                            mState = State.ESTABLISHED;

                            Logger.d(TAG, "Established peripheral."
                                          + " (device = " + mBluetoothDevice.toString()
                                          + ", uuid = " + mPeerInfo.getUuid()
                                          + ", id = " + mPeerInfo.getId()
                                          + ", attribute = " + mPeerInfo.getAttribute()
                                          + ")");
                        } else if (mState == State.ESTABLISHED) {
                            if (mUplinkCharacteristic == null
                                    || !characteristic.getUuid().equals(mUplinkCharacteristic.getUuid())) {
                                abort();
                                return;
                            }

                            mSendingUplink.set(false);
                            requestSend();
                        }
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt,
                                              BluetoothGattDescriptor descriptor,
                                              int status) {
                    synchronized (SocketImpl.this) {
                        // is valid bluetooth gatt?
                        if (!gatt.equals(mBluetoothGatt)) {
                            Logger.e(TAG, "Unknown error."
                                          + " (mBluetoothGatt = " + mBluetoothGatt + ", "
                                          + "gatt = " + gatt + ")");
                            return;
                        }
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            abort();
                            return;
                        }

                        if (mState == State.CONNECTING) {
                            // send to write central-advertisement
                            if (!descriptor.getUuid().equals(UUID.fromString(CONFIG_UUID))) {
                                abort();
                                return;
                            }

                            BluetoothGattService service =
                                    mBluetoothGatt.getService(UUID.fromString(mConfig.getServiceUuid()));
                            if (service == null) {
                                abort();
                                return;
                            }
                            BluetoothGattCharacteristic uplinkCharacteristic
                                    = service.getCharacteristic(UUID.fromString(mConfig.getUplinkUuid()));
                            BluetoothGattCharacteristic centralAdvertisement
                                    = service.getCharacteristic(UUID.fromString(
                                            mConfig.getCentralAdvertisementUuid()));
                            if (centralAdvertisement == null || uplinkCharacteristic == null) {
                                abort();
                                return;
                            }

                            // The peer receives this central's random UUID, service id, id and
                            // attribute map.
                            AdvertisementHeader advertisementHeader
                                    = new AdvertisementHeader(mUuid,
                                                              mConfig.getServiceId(),
                                                              mConfig.getId(),
                                                              mConfig.getAttribute());
                            byte[] serializedData = advertisementHeader.serialize();
                            if (serializedData == null) {
                                abort();
                                return;
                            }

                            if (!centralAdvertisement.setValue(serializedData)) {
                                abort();
                                return;
                            }
                            if (!mBluetoothGatt.writeCharacteristic(centralAdvertisement)) {
                                abort();
                                return;
                            }

                            // Stored only after the write was accepted.
                            mUplinkCharacteristic = uplinkCharacteristic;
                        }
                    }
                }

                /**
                 * Issues the read that onCharacteristicRead handles; every missing service,
                 * missing characteristic or refused read aborts.
                 */
                private void readCharacteristicPeripheralAdvertisement() {
                    synchronized (SocketImpl.this) {
                        BluetoothGattService service =
                                mBluetoothGatt.getService(UUID.fromString(mConfig.getServiceUuid()));
                        if (service == null) {
                            abort();
                            return;
                        }
                        BluetoothGattCharacteristic characteristic
                                = service.getCharacteristic(
                                        UUID.fromString(mConfig.getPeripheralAdvertisementUuid()));
                        if (characteristic == null) {
                            abort();
                            return;
                        }

                        if (!mBluetoothGatt.readCharacteristic(characteristic)) {
                            abort();
                            return;
                        }
                    }
                }

                /**
                 * Enables notifications locally, then writes the descriptor so the peer starts
                 * sending; onDescriptorWrite continues the handshake.
                 */
                private void writeDescriptorDownlink() {
                    synchronized (SocketImpl.this) {
                        BluetoothGattService service =
                                mBluetoothGatt.getService(UUID.fromString(mConfig.getServiceUuid()));
                        if (service == null) {
                            abort();
                            return;
                        }
                        BluetoothGattCharacteristic downlink
                                = service.getCharacteristic(UUID.fromString(mConfig.getDownlinkUuid()));
                        if (downlink == null) {
                            abort();
                            return;
                        }
                        if (!mBluetoothGatt.setCharacteristicNotification(downlink, true)) {
                            abort();
                            return;
                        }
                        BluetoothGattDescriptor descriptor =
                                downlink.getDescriptor(UUID.fromString(CONFIG_UUID));
                        if (descriptor == null) {
                            abort();
                            return;
                        }

                        if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            abort();
                            return;
                        }
                        if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                            abort();
                            return;
                        }
                        // Stored only after the descriptor write was issued;
                        // onCharacteristicChanged aborts while it is still null.
                        mDownlinkCharacteristic = downlink;
                    }
                }
            }
        }
    }

    /**
     * Process-wide counters that give each Socket and SocketImpl a unique id for the lock-order
     * tie-breaks.
     */
    private static final AtomicLong mNextSocketObjectId = new AtomicLong();
    private static final AtomicLong mNextSocketImplObjectId = new AtomicLong();
}
