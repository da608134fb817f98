/*
 * Brings Bluetooth Low Energy up in steps and, once ready, hands advertising, scanning and socket
 * lists to a Peripheral and a Central built from the same settings. The constructor checks the
 * Config and device support, registers a Receiver, then starts BluetoothSwitch either to turn the
 * adapter on or to ask for permission. BluetoothSwitch reports back through the four broadcast
 * actions declared here. The Receiver moves mDeviceState through ACTIVATING to ACTIVATED or
 * INACTIVATED, and builds both profiles only on PERMISSION_GRANTED. Every public operation first
 * checks for ACTIVATED and a built profile, so calls made before activation or after destruct
 * return false, INACTIVATED or null.
 */
package jp.obririx.peerlink.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obririx.Logger;

public class BluetoothLowEnergy {
    /**
     * UNSUPPORTED is the state when the device lacks BLE support, when no BluetoothManager is
     * available, and again after destruct.
     */
    public enum DeviceState {
        UNSUPPORTED,
        ACTIVATING,
        ACTIVATED,
        INACTIVATING,
        INACTIVATED,
    }

    /**
     * Settings copied into both Peripheral.Config and Central.Config when permission arrives.
     * Every field except the attribute map must be a non-empty string before the
     * BluetoothLowEnergy constructor is called, or the constructor throws.
     */
    public static class Config {
        private String mServiceId;
        private String mId;
        /**
         * Created on the first setAttribute call, so it stays null when no attribute was ever set.
         */
        private Map mAttribute;
        private String mServiceUuid;
        private String mPeripheralAdvertisementUuid;
        private String mCentralAdvertisementUuid;
        private String mUplinkUuid;
        private String mDownlinkUuid;

        /**
         * @param serviceId
         * Service Identifier
         */
        public void setServiceId(String serviceId) {
            mServiceId = serviceId;
        }

        /**
         * @return Service Identifier
         */
        public String getServiceId() {
            return mServiceId;
        }

        /**
         * @param id
         * Local Identifier
         */
        public void setId(String id) {
            mId = id;
        }

        /**
         * @return Local Identifier
         */
        public String getId() {
            return mId;
        }

        /**
         * @param key, value
         * Attribute
         */
        public void setAttribute(String key, String value) {
            // Creates the map lazily; a repeated key replaces the earlier value, so setting key a
            // to 1 and then to 2 leaves a mapped to 2.
            if (mAttribute == null) {
                mAttribute = new HashMap();
            }
            mAttribute.put(key, value);
        }

        /**
         * @return Attribute
         */
        public Map<String, String> getAttribute() {
            // Returns the live map, or null if setAttribute was never called; initPeripheral and
            // initCentral check for null before copying.
            return mAttribute;
        }

        /**
         * @param serviceUuid
         * GATT:Service UUID
         */
        public void setServiceUuid(String serviceUuid) {
            mServiceUuid = serviceUuid;
        }

        /**
         * @return GATT:Service UUID
         */
        public String getServiceUuid() {
            return mServiceUuid;
        }

        /**
         * @param peripheralAdvertisementUuid
         * Peripheral Advertisement UUID
         */
        public void setPeripheralAdvertisementUuid(String peripheralAdvertisementUuid) {
            mPeripheralAdvertisementUuid = peripheralAdvertisementUuid;
        }

        /**
         * @return Peripheral Advertisement UUID
         */
        public String getPeripheralAdvertisementUuid() {
            return mPeripheralAdvertisementUuid;
        }

        /**
         * @param centralAdvertisementUuid
         * Central Advertisement UUID
         */
        public void setCentralAdvertisementUuid(String centralAdvertisementUuid) {
            mCentralAdvertisementUuid = centralAdvertisementUuid;
        }

        /**
         * @return Central Advertisement UUID
         */
        public String getCentralAdvertisementUuid() {
            return mCentralAdvertisementUuid;
        }

        /**
         * @param uplinkUuid
         * GATT:Uplink UUID
         */
        public void setUplinkUuid(String uplinkUuid) {
            mUplinkUuid = uplinkUuid;
        }

        /**
         * @return GATT:Uplink UUID
         */
        public String getUplinkUuid() {
            return mUplinkUuid;
        }

        /**
         * @param downlinkUuid
         * GATT:Downlink UUID
         */
        public void setDownlinkUuid(String downlinkUuid) {
            mDownlinkUuid = downlinkUuid;
        }

        /**
         * @return GATT:Downlink UUID
         */
        public String getDownlinkUuid() {
            return mDownlinkUuid;
        }

        /**
         * Attributes are optional, so the map is not checked; an empty string counts as missing,
         * just like null.
         */
        private boolean isValid() {
            return mServiceId != null && !mServiceId.isEmpty()
                    && mId != null && !mId.isEmpty()
                    && mServiceUuid != null && !mServiceUuid.isEmpty()
                    && mPeripheralAdvertisementUuid != null && !mPeripheralAdvertisementUuid.isEmpty()
                    && mCentralAdvertisementUuid != null && !mCentralAdvertisementUuid.isEmpty()
                    && mUplinkUuid != null && !mUplinkUuid.isEmpty()
                    && mDownlinkUuid != null && !mDownlinkUuid.isEmpty();
        }
    }

    private static final String TAG = "BluetoothLowEnergy";

    // Default
    private Activity mActivity;
    /**
     * Kept by reference and read again in initPeripheral and initCentral after the permission
     * broadcast, so setter calls on the same Config before that moment reach the profiles.
     */
    private Config mConfig;
    // Android Profile
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    // Peer Profile
    private DeviceState mDeviceState = DeviceState.UNSUPPORTED;
    // Transport Profile
    private Peripheral mPeripheral;
    private Central mCentral;
    // Broadcast Receiver
    private Receiver mReceiver;

    /**
     * Broadcast action names sent by BluetoothSwitch and matched by the Receiver's filter; both
     * sides must use these same constants for the handshake to complete.
     */
    static final String BLUETOOTH_DEVICE_ENABLED = "JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_BLUETOOTH_DEVICE_ENABLED";
    static final String BLUETOOTH_DEVICE_DISABLED = "JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_BLUETOOTH_DEVICE_DISABLED";
    static final String PERMISSION_GRANTED = "JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_PERMISSION_GRANTED";
    static final String PERMISSION_DENIED = "JP_KONAMI_PEERLINK_BLE_BLUETOOTHLOWENERGY_PERMISSION_DENIED";

    /**
     * Constructor
     * @param config
     * @param activity
     * @throws IllegalArgumentException
     */
    public BluetoothLowEnergy(Config config, Activity activity) throws IllegalArgumentException {
        // Assigned before the check so isValid runs on the given Config; a null config throws
        // NullPointerException here rather than IllegalArgumentException.
        mConfig = config;
        mActivity = activity;
        if (!mConfig.isValid() || mActivity == null) {
            Logger.e(TAG, "Invalid argument.");
            throw new IllegalArgumentException("Invalid argument.");
        }

        // Check if Bluetooth Low Energy is available.
        if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without the BLE feature the object stays UNSUPPORTED with no receiver or profiles,
            // so every public method returns its default.
            mDeviceState = DeviceState.UNSUPPORTED;
            return;
        }

        // Initialize the BluetoothManager, BluetoothAdapter.
        mBluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            mDeviceState = DeviceState.UNSUPPORTED;
            return;
        }
        // Registered before BluetoothSwitch is launched, because a broadcast sent before
        // registration would not reach it and the state would stay ACTIVATING.
        mReceiver = new Receiver();
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // Ensures Bluetooth is available on the device and it is enabled.
        // If it is not enabled, a request to turn it on is generated in BluetoothSwitch.
        // After the device is enabled, request permission.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // A missing adapter and a disabled adapter both start the enable request;
            // enableBluetooth needs INACTIVATED here to pass its guard.
            mDeviceState = DeviceState.INACTIVATED;
            enableBluetooth();
        } else {
            // Set before the call because requestPermission does nothing in any other state.
            mDeviceState = DeviceState.ACTIVATING;
            requestPermission();
        }
    }

    /**
     * Unregisters the receiver first so a late broadcast cannot build new profiles, then releases
     * both profiles. The null checks make repeat calls harmless, and UNSUPPORTED makes every gated
     * method return its default afterwards.
     */
    public void destruct() {
        if (mReceiver != null) {
            mReceiver.destruct();
            mReceiver = null;
        }
        if (mPeripheral != null) {
            mPeripheral.destruct();
            mPeripheral = null;
        }
        if (mCentral != null) {
            mCentral.destruct();
            mCentral = null;
        }
        mDeviceState = DeviceState.UNSUPPORTED;
    }

    /**
     * @return Device Profile
     */
    public DeviceState getDeviceState() {
        return mDeviceState;
    }

    /**
     * @return Advertising Profile
     */
    public boolean startAdvertise() {
        // A false result means either that the device is not activated or that the Peripheral
        // itself refused.
        if (mDeviceState == DeviceState.ACTIVATED && mPeripheral != null) {
            return mPeripheral.startAdvertise();
        }
        return false;
    }

    /**
     * @return Advertising Profile
     */
    public boolean stopAdvertise() {
        if (mDeviceState == DeviceState.ACTIVATED && mPeripheral != null) {
            return mPeripheral.stopAdvertise();
        }
        return false;
    }

    /**
     * @return Advertising Profile
     */
    public Peripheral.AdvertiseState getAdvertiseState() {
        if (mDeviceState == DeviceState.ACTIVATED && mPeripheral != null) {
            return mPeripheral.getAdvertiseState();
        }
        // Reported whenever the device is not activated, whatever state the Peripheral holds.
        return Peripheral.AdvertiseState.INACTIVATED;
    }

    /**
     * @return Scanning Profile
     */
    public boolean startScan() {
        // Scanning belongs to the Central and uses the same gating as advertising.
        if (mDeviceState == DeviceState.ACTIVATED && mCentral != null) {
            return mCentral.startScan();
        }
        return false;
    }

    /**
     * @return Scanning Profile
     */
    public boolean stopScan() {
        if (mDeviceState == DeviceState.ACTIVATED && mCentral != null) {
            return mCentral.stopScan();
        }
        return false;
    }

    /**
     * @return Scanning Profile
     */
    public Central.ScanState getScanState() {
        if (mDeviceState == DeviceState.ACTIVATED && mCentral != null) {
            return mCentral.getScanState();
        }
        return Central.ScanState.INACTIVATED;
    }

    /**
     * @return Transport Profile
     */
    public List<BluetoothLowEnergySocket> getConnectionRequestedSocketList() {
        // Returns null rather than an empty list when the device is not activated, so callers must
        // check for null.
        if (mDeviceState == DeviceState.ACTIVATED && mPeripheral != null) {
            return mPeripheral.getConnectionRequestedSocketList();
        }
        return null;
    }

    /**
     * @return Transport Profile
     */
    public List<BluetoothLowEnergySocket> getDetectedSocketList() {
        if (mDeviceState == DeviceState.ACTIVATED && mCentral != null) {
            return mCentral.getDetectedSocketList();
        }
        return null;
    }

    /**
     * Builds the Peripheral from a copy of mConfig's values. Any exception from configuring or
     * constructing it is printed and turned into false, and mPeripheral is then left unassigned by
     * this call.
     */
    private boolean initPeripheral() {
        try {
            Peripheral.Config config = new Peripheral.Config();
            // Peer Profile
            config.setServiceId(mConfig.getServiceId());
            config.setId(mConfig.getId());
            if (mConfig.getAttribute() != null) {
                for (Map.Entry<String, String> entry : mConfig.getAttribute().entrySet()) {
                    config.setAttribute(entry.getKey(), entry.getValue());
                }
            }
            // Device Profile
            config.setServiceUuid(mConfig.getServiceUuid());
            config.setPeripheralAdvertisementUuid(mConfig.getPeripheralAdvertisementUuid());
            config.setCentralAdvertisementUuid(mConfig.getCentralAdvertisementUuid());
            config.setUplinkUuid(mConfig.getUplinkUuid());
            config.setDownlinkUuid(mConfig.getDownlinkUuid());
            // Initialization.
            mPeripheral = new Peripheral(config, mActivity);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Performs the same copying as initPeripheral, but for the Central. It runs only after
     * initPeripheral has succeeded, because of the short-circuit && in onReceive.
     */
    private boolean initCentral() {
        try {
            Central.Config config = new Central.Config();
            // Peer Profile
            config.setServiceId(mConfig.getServiceId());
            config.setId(mConfig.getId());
            if (mConfig.getAttribute() != null) {
                for (Map.Entry<String, String> entry : mConfig.getAttribute().entrySet()) {
                    config.setAttribute(entry.getKey(), entry.getValue());
                }
            }
            // Device Profile
            config.setServiceUuid(mConfig.getServiceUuid());
            config.setPeripheralAdvertisementUuid(mConfig.getPeripheralAdvertisementUuid());
            config.setCentralAdvertisementUuid(mConfig.getCentralAdvertisementUuid());
            config.setUplinkUuid(mConfig.getUplinkUuid());
            config.setDownlinkUuid(mConfig.getDownlinkUuid());
            // Initialization.
            mCentral = new Central(config, mActivity);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Acts only from INACTIVATED. It opens BluetoothSwitch with BLUETOOTH_DEVICE_ON and moves to
     * ACTIVATING, so that the later BLUETOOTH_DEVICE_ENABLED broadcast lets requestPermission
     * proceed.
     */
    private void enableBluetooth() {
        if (mDeviceState != DeviceState.INACTIVATED) {
            return;
        }
        Intent intent = new Intent(mActivity, BluetoothSwitch.class);
        intent.putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.BLUETOOTH_DEVICE_ON);
        mActivity.startActivity(intent);
        mDeviceState = DeviceState.ACTIVATING;
    }

    /**
     * Acts only while ACTIVATING. After a BLUETOOTH_DEVICE_DISABLED or PERMISSION_DENIED broadcast
     * the state is INACTIVATED, so a later BLUETOOTH_DEVICE_ENABLED broadcast does not ask for
     * permission again.
     */
    private void requestPermission() {
        if (mDeviceState != DeviceState.ACTIVATING) {
            return;
        }
        Intent intent = new Intent(mActivity, BluetoothSwitch.class);
        intent.putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.REQUEST_PERMISSIONS);
        mActivity.startActivity(intent);
    }

    /**
     * Listens on mActivity for the four actions from BluetoothSwitch and drives the outer object's
     * mDeviceState. It registers itself in its own constructor.
     */
    private class Receiver extends BroadcastReceiver {
        /**
         * Guards unregisterReceiver, which Android rejects with IllegalArgumentException for a
         * receiver that is not registered, so that destruct may run more than once.
         */
        private boolean mRegistered = false;

        public Receiver() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BLUETOOTH_DEVICE_ENABLED);
            intentFilter.addAction(BLUETOOTH_DEVICE_DISABLED);
            intentFilter.addAction(PERMISSION_GRANTED);
            intentFilter.addAction(PERMISSION_DENIED);
            mActivity.registerReceiver(this, intentFilter);
            mRegistered = true;
        }

        public void destruct() {
            if (mRegistered) {
                // The flag is cleared first, so a second call, including the one from finalize,
                // does nothing.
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
            String action = intent.getAction();
            if (action.equals(BLUETOOTH_DEVICE_ENABLED)) {
                Logger.d(TAG, "Bluetooth device enabled.");
                BluetoothLowEnergy.this.requestPermission();
            } else if (action.equals(BLUETOOTH_DEVICE_DISABLED)) {
                Logger.d(TAG, "Bluetooth device disabled.");
                // Only the state changes here; no profiles are built, and because enableBluetooth
                // runs only from the constructor, this object does not ask to enable Bluetooth
                // again.
                BluetoothLowEnergy.this.mDeviceState = DeviceState.INACTIVATED;
            } else if (action.equals(PERMISSION_GRANTED)) {
                Logger.d(TAG, "Permission granted.");
                // Both profiles must build to reach ACTIVATED. If the Central fails after the
                // Peripheral succeeded, mPeripheral stays set, but the INACTIVATED state keeps
                // every public method at its default.
                if (BluetoothLowEnergy.this.initPeripheral() && BluetoothLowEnergy.this.initCentral()) {
                    BluetoothLowEnergy.this.mDeviceState = DeviceState.ACTIVATED;
                } else {
                    Logger.e(TAG, "Failed to initialization.");
                    BluetoothLowEnergy.this.mDeviceState = DeviceState.INACTIVATED;
                }
            } else if (action.equals(PERMISSION_DENIED)) {
                Logger.d(TAG, "Permission denied.");
                BluetoothLowEnergy.this.mDeviceState = DeviceState.INACTIVATED;
            }
        }
    }
}
