/*
 * Drives the Bluetooth Low Energy device end to end under Robolectric, with the radio, the
 * advertiser and the GATT server replaced by shadows, so that one device acts as both peripheral
 * and central and finds itself. Each test builds a BluetoothLowEnergy from a Config, passes it
 * through the BluetoothSwitch activity by hand, and then plays the radio's side. It does this by
 * calling scan, advertise and GATT callbacks directly and reading state from private fields. The
 * helpers depend on a fixed order: the device must be activated before server() has a GATT server
 * to read, and detect() must run before any socket exists.
 */
package jp.obririx.peerlink.ble;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static jp.obririx.peerlink.ShadowRadio.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.obririx.peerlink.ShadowRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRadio.Adapter.class, ShadowRadio.GattServer.class})
public class BluetoothLowEnergyTest {
    // Every UUID shares one base and differs only in its short part. The service UUID is both
    // advertised and looked up on the local GATT server, and the other four name that service's
    // characteristics.
    private static final String SERVICE = "0000fe00-0000-1000-8000-00805f9b34fb";
    private static final String PA = "0000fe01-0000-1000-8000-00805f9b34fb";
    private static final String CA = "0000fe02-0000-1000-8000-00805f9b34fb";
    private static final String UP = "0000fe03-0000-1000-8000-00805f9b34fb";
    private static final String DN = "0000fe04-0000-1000-8000-00805f9b34fb";
    private static final String[] COARSE = {ACCESS_COARSE_LOCATION};

    private Activity activity;
    private BluetoothAdapter adapter;
    private BluetoothLowEnergy ble;
    // The peer that the central finds: its GATT link offers this device's own service.
    private BluetoothDevice peer;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Marks the BLE system feature as present on the package manager before any device is
        // built.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Never paired. Its GATT links are the central's side of each connection, and the
        // interceptor in detect() fills them.
        peer = adapter.getRemoteDevice("00:11:22:33:44:55");
    }

    @After
    public void tearDown() {
        // Null when a test never built a device. Otherwise destruct releases the receivers and the
        // GATT server between tests.
        if (ble != null) {
            ble.destruct();
        }
    }

    // With attribute false no attribute is set. The scan test then expects the peer's attribute to
    // be null, not an empty map.
    private static BluetoothLowEnergy.Config config(boolean attribute) {
        BluetoothLowEnergy.Config config = new BluetoothLowEnergy.Config();
        config.setServiceId("game");
        config.setId("me");
        if (attribute) {
            config.setAttribute("k", "v");
        }
        config.setServiceUuid(SERVICE);
        config.setPeripheralAdvertisementUuid(PA);
        config.setCentralAdvertisementUuid(CA);
        config.setUplinkUuid(UP);
        config.setDownlinkUuid(DN);
        return config;
    }

    private static void idle() {
        // Runs the main-looper tasks already posted, so that broadcasts from BluetoothSwitch reach
        // the device before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothSwitch nextSwitch() {
        // Takes the intent that the device started on the test activity and builds a
        // BluetoothSwitch from it. setup() runs its create step, so the switch acts on the intent
        // at once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(BluetoothSwitch.class, intent).setup().get();
    }

    private void activate(BluetoothLowEnergy.Config config) {
        // Bluetooth is already on and the permission is already granted. The switch is built, and
        // after one idle the test expects ACTIVATED with no result to feed back.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        ble = new BluetoothLowEnergy(config, activity);
        nextSwitch();
        idle();
        assertEquals(BluetoothLowEnergy.DeviceState.ACTIVATED, ble.getDeviceState());
    }

    private BluetoothGattServer server() {
        // Reaches two private fields by reflection, so renaming either field in the device or in
        // Peripheral breaks every test that calls this.
        return getField(getField(ble, "mPeripheral"), "mBluetoothGattServer");
    }

    private BluetoothGattCharacteristic characteristic(String uuid) {
        return server().getService(UUID.fromString(SERVICE)).getCharacteristic(UUID.fromString(uuid));
    }

    /** Scans until the peer, advertising the service UUID, is detected through a GATT link. */
    private BluetoothLowEnergySocket detect() throws Exception {
        // The service is read before the interceptor is installed, so each link the central opens
        // discovers this device's own service, and the central reads the header that this
        // peripheral built.
        BluetoothGattService service = server().getService(UUID.fromString(SERVICE));
        shadowOf(peer).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(characteristic(DN));
        });
        byte[] record = {3, 0x03, 0x00, (byte) 0xfe};
        // Hands the scanner one result for the peer: the parsed record, an RSSI of -40 and a
        // timestamp of 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(peer, ScanRecord.parseFromBytes(record), -40, 0));
        assertTrue(ble.startScan());
        // A second start while scanning returns false rather than restarting the scan.
        assertFalse(ble.startScan());
        assertEquals(Central.ScanState.ACTIVATED, ble.getScanState());
        // Only the first link is connected here. The socket list is read after it, once the peer's
        // header has been taken from that link.
        connectLink(1);
        List<BluetoothLowEnergySocket> detected = ble.getDetectedSocketList();
        assertEquals(1, detected.size());
        return detected.get(0);
    }

    /** Waits for the central's n-th GATT link to the peer and lets the radio connect it. */
    private BluetoothGatt connectLink(int n) throws Exception {
        // The central opens links on its own thread, so this waits until the n-th one exists. n
        // counts from 1, which is why the list index is n - 1.
        await(() -> shadowOf(peer).getBluetoothGatts().size() >= n);
        BluetoothGatt gatt = shadowOf(peer).getBluetoothGatts().get(n - 1);
        shadowOf(gatt).notifyConnection(peer.getAddress());
        return gatt;
    }

    @Test
    public void setupGoesThroughBluetoothSwitch() {
        // A Config with none of its fields set is refused when the device is built.
        assertThrows(IllegalArgumentException.class, () -> new BluetoothLowEnergy(new BluetoothLowEnergy.Config(), activity));

        // Bluetooth off: BluetoothSwitch asks to turn it on, then for the permission.
        ble = new BluetoothLowEnergy(config(false), activity);
        assertEquals(BluetoothLowEnergy.DeviceState.ACTIVATING, ble.getDeviceState());
        BluetoothSwitch enable = nextSwitch();
        ShadowActivity.IntentForResult request = shadowOf(enable).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        // The result is given to the enable switch only after the adapter is turned on, so the
        // enabled adapter is in place when the device moves on to the permission request.
        shadowOf(enable).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(enable.isFinishing());
        idle();
        BluetoothSwitch permission = nextSwitch();
        assertArrayEquals(COARSE, shadowOf(permission).getLastRequestedPermission().requestedPermissions);
        // Answers the permission request directly with the request code the switch used, as the
        // system would after the user's choice.
        permission.onRequestPermissionsResult(BluetoothSwitch.REQUEST_PERMISSIONS, COARSE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(permission.isFinishing());
        idle();
        // A Config without attributes activates too.
        assertEquals(BluetoothLowEnergy.DeviceState.ACTIVATED, ble.getDeviceState());
        assertEquals(Central.ScanState.INACTIVATED, ble.getScanState());

        BluetoothGattServer server = server();
        ble.destruct();
        // After destruct the device reports UNSUPPORTED, closes its GATT server and refuses new
        // scans.
        assertEquals(BluetoothLowEnergy.DeviceState.UNSUPPORTED, ble.getDeviceState());
        assertTrue(shadowOf(server).isClosed());
        assertFalse(ble.startScan());
        // No receiver whose class lives in the library's package stays registered on the
        // application.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver.getClass().getName().startsWith("jp.obririx.peerlink")));

        // Bluetooth on, permission refused.
        ble = new BluetoothLowEnergy(config(false), activity);
        // Bluetooth is still on from the first half of the test, so the first switch asks only for
        // the permission.
        nextSwitch().onRequestPermissionsResult(BluetoothSwitch.REQUEST_PERMISSIONS, COARSE, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(BluetoothLowEnergy.DeviceState.INACTIVATED, ble.getDeviceState());
    }

    @Test
    public void advertiseCarriesTheServiceUuidAndHeader() {
        activate(config(true));
        Peripheral peripheral = getField(ble, "mPeripheral");
        AdvertiseCallback callback = getField(peripheral, "mAdvertiseCallback");
        // Stopping before any start returns false. A second start while one is pending also
        // returns false, and the state stays ACTIVATING until the advertise callback answers.
        assertFalse(ble.stopAdvertise());
        assertTrue(ble.startAdvertise());
        assertFalse(ble.startAdvertise());
        assertEquals(Peripheral.AdvertiseState.ACTIVATING, ble.getAdvertiseState());
        BluetoothLeAdvertiser advertiser = getField(peripheral, "mBluetoothLeAdvertiser");
        assertEquals(List.of(ParcelUuid.fromString(SERVICE)), shadowOf(advertiser).getLastAdvertisingData().getServiceUuids());
        // The advertise callback is called directly to play the radio's answer. Success moves the
        // state to ACTIVATED, and a later failure drops it back to INACTIVATED.
        callback.onStartSuccess(new AdvertiseSettings.Builder().build());
        assertEquals(Peripheral.AdvertiseState.ACTIVATED, ble.getAdvertiseState());
        assertTrue(ble.stopAdvertise());
        assertEquals(Peripheral.AdvertiseState.INACTIVATED, ble.getAdvertiseState());
        assertTrue(ble.startAdvertise());
        callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS);
        assertEquals(Peripheral.AdvertiseState.INACTIVATED, ble.getAdvertiseState());

        // The header that a central reads names this peripheral by the descriptor's UUID.
        BluetoothGattCharacteristic pa = characteristic(PA);
        AdvertisementHeader header = new AdvertisementHeader(pa.getValue());
        assertEquals(pa.getDescriptors().get(0).getUuid(), header.getUuid());
        assertEquals("game", header.getServiceId());
        assertEquals("me", header.getId());
        assertEquals(Map.of("k", "v"), header.getAttribute());
        // Serializing a header built from the same UUID, ids and attribute gives back exactly the
        // bytes stored in the characteristic.
        assertArrayEquals(pa.getValue(), new AdvertisementHeader(header.getUuid(), "game", "me", Map.of("k", "v")).serialize());
        // A header cut to its first 20 bytes is rejected when it is parsed.
        assertThrows(IllegalArgumentException.class, () -> new AdvertisementHeader(Arrays.copyOf(pa.getValue(), 20)));
    }

    @Test
    public void scanDetectsAPeerWithTheServiceUuid() throws Exception {
        // A peer whose header has no attributes.
        activate(config(false));
        BluetoothLowEnergySocket socket = detect();
        BluetoothLowEnergySocket.PeerInfo info = socket.getPeerInfo();
        assertEquals(characteristic(PA).getDescriptors().get(0).getUuid(), info.getUuid());
        assertEquals("me", info.getId());
        assertNull(info.getAttribute());
        assertEquals(BluetoothLowEnergySocket.State.OPEN, socket.getState());
        // The trial link is closed once the peer is known.
        await(() -> shadowOf(shadowOf(peer).getBluetoothGatts().get(0)).isClosed());

        assertTrue(ble.stopScan());
        assertEquals(Central.ScanState.INACTIVATED, ble.getScanState());
        // Once scanning stops, the detected list is null rather than empty.
        assertNull(ble.getDetectedSocketList());
    }

    @Test
    public void connectEstablishesBothSidesAndCarriesMessages() throws Exception {
        activate(config(true));
        BluetoothLowEnergySocket central = detect();
        assertEquals(Map.of("k", "v"), central.getPeerInfo().getAttribute());
        assertTrue(central.connect());
        assertEquals(BluetoothLowEnergySocket.State.CONNECTING, central.getState());
        // connect opens a second GATT link to the peer, and the socket is ESTABLISHED once that
        // link connects. The last bytes written on it are the central's own header.
        BluetoothGatt link = connectLink(2);
        assertEquals(BluetoothLowEnergySocket.State.ESTABLISHED, central.getState());
        byte[] centralHeader = shadowOf(link).getLatestWrittenBytes();

        // The radio hands the central's requests to this device's GATT server.
        BluetoothDevice centralDevice = adapter.getRemoteDevice("66:55:44:33:22:11");
        BluetoothGattServer server = server();
        BluetoothGattServerCallback callback = shadowOf(server).getGattServerCallback();
        shadowOf(server).notifyConnection(centralDevice);
        // Sets the MTU only for this central's link to the server. That is the source of the 100
        // used in the notification limit below.
        callback.onMtuChanged(centralDevice, 100);
        byte[] pa = characteristic(PA).getValue();
        callback.onCharacteristicReadRequest(centralDevice, 1, 0, characteristic(PA));
        // A read at offset 22 answers with the header from byte 22 to its end. This is how a
        // header longer than one read is fetched in parts.
        callback.onCharacteristicReadRequest(centralDevice, 2, 22, characteristic(PA));
        assertArrayEquals(pa, shadowOf(server).getResponses().get(0));
        assertArrayEquals(Arrays.copyOfRange(pa, 22, pa.length), shadowOf(server).getResponses().get(1));
        // The bytes 1, 0 are the value of BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.
        // Subscribing alone raises no connection request, which is why the list is still null.
        callback.onDescriptorWriteRequest(centralDevice, 3, characteristic(DN).getDescriptors().get(0), false, true, 0, new byte[] {1, 0});
        assertNull(ble.getConnectionRequestedSocketList());
        // The request appears only once the central writes its header to the CA characteristic.
        callback.onCharacteristicWriteRequest(centralDevice, 4, characteristic(CA), false, true, 0, centralHeader);
        List<BluetoothLowEnergySocket> requested = ble.getConnectionRequestedSocketList();
        assertEquals(1, requested.size());
        BluetoothLowEnergySocket peripheral = requested.get(0);
        assertEquals("me", peripheral.getPeerInfo().getId());
        assertEquals(Map.of("k", "v"), peripheral.getPeerInfo().getAttribute());
        assertTrue(peripheral.accept());
        assertEquals(BluetoothLowEnergySocket.State.ESTABLISHED, peripheral.getState());
        // Accepting takes the socket off the requested list, and with none left the list reads as
        // null.
        assertNull(ble.getConnectionRequestedSocketList());

        // Central to peripheral: one write without response per message, up to MTU 512 - 3.
        assertTrue(central.send("hi".getBytes()));
        // Replays on the server, as a write without response, the bytes that the central sent over
        // its link.
        callback.onCharacteristicWriteRequest(centralDevice, 5, characteristic(UP), false, false, 0, shadowOf(link).getLatestWrittenBytes());
        assertArrayEquals("hi".getBytes(), peripheral.recv());
        assertNull(peripheral.recv());
        // Worked out as 512 - 3 = 509: a 509-byte message fits in one write, and 510 bytes are
        // refused.
        assertTrue(central.send(new byte[509]));
        assertFalse(central.send(new byte[510]));

        // Peripheral to central: one notification per message, up to MTU 100 - 3.
        assertTrue(peripheral.send("yo".getBytes()));
        // Both sides share the DN characteristic object, so the value the peripheral notified is
        // what the central's callback reads.
        shadowOf(link).getGattCallback().onCharacteristicChanged(link, characteristic(DN));
        assertArrayEquals("yo".getBytes(), central.recv());
        // Acknowledges the earlier notification before the next sends are tried.
        callback.onNotificationSent(centralDevice, BluetoothGatt.GATT_SUCCESS);
        // Worked out as 100 - 3 = 97: a 98-byte message is refused, and 97 bytes go out whole as
        // the characteristic's value.
        assertFalse(peripheral.send(new byte[98]));
        assertTrue(peripheral.send(new byte[97]));
        assertEquals(97, characteristic(DN).getValue().length);

        central.close();
        await(() -> central.getState() == BluetoothLowEnergySocket.State.CLOSED);
        assertTrue(shadowOf(link).isClosed());
        peripheral.close();
        // Closing the peripheral side cancels the server's connection to the central. The socket
        // is CLOSED only after the radio reports the disconnection.
        assertTrue(shadowOf(server).isConnectionCancelled(centralDevice));
        shadowOf(server).notifyDisconnection(centralDevice);
        assertEquals(BluetoothLowEnergySocket.State.CLOSED, peripheral.getState());
    }

    @Test
    public void centralCloseEndsOnAFailedDisconnectAndDestructReleasesAProbe() throws Exception {
        activate(config(true));
        BluetoothLowEnergySocket central = detect();
        assertTrue(central.connect());
        BluetoothGatt link = connectLink(2);
        assertEquals(BluetoothLowEnergySocket.State.ESTABLISHED, central.getState());
        // The radio reports the disconnect that close asks for with a failure status.
        BluetoothGattCallback callback = shadowOf(link).getGattCallback();
        // Wraps the device's own GATT callback so that every state change reaches it with
        // GATT_FAILURE. Close must still finish on a disconnect that reports a failure status.
        shadowOf(link).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, newState);
            }
        });
        central.close();
        await(() -> central.getState() == BluetoothLowEnergySocket.State.CLOSED);
        assertTrue(shadowOf(link).isClosed());

        // The next scan's probe still holds its GATT link when the device is torn down.
        BluetoothGatt probe = await(() -> shadowOf(peer).getBluetoothGatts().size() < 3 ? null : shadowOf(peer).getBluetoothGatts().get(2));
        ble.destruct();
        // Tearing the device down closes a probe link that is still open.
        assertTrue(shadowOf(probe).isClosed());
    }

    @Test
    public void peripheralTakesALongHeaderWriteDropsAFailedLinkAndStopsAPendingAdvertise() {
        activate(config(false));
        BluetoothDevice centralDevice = adapter.getRemoteDevice("66:55:44:33:22:11");
        BluetoothGattServer server = server();
        BluetoothGattServerCallback callback = shadowOf(server).getGattServerCallback();
        shadowOf(server).notifyConnection(centralDevice);
        // The central's header comes as two prepared writes and an execute, each with its own id.
        byte[] header = new AdvertisementHeader(UUID.randomUUID(), "game", "you", null).serialize();
        // Two prepared writes at offsets 0 and 10, then an execute. The header is assembled only
        // on execute, and each of the three request ids gets its own response.
        callback.onCharacteristicWriteRequest(centralDevice, 1, characteristic(CA), true, true, 0, Arrays.copyOf(header, 10));
        callback.onCharacteristicWriteRequest(centralDevice, 2, characteristic(CA), true, true, 10, Arrays.copyOfRange(header, 10, header.length));
        callback.onExecuteWrite(centralDevice, 3, true);
        assertEquals(3, shadowOf(server).getResponses().size());
        BluetoothLowEnergySocket peripheral = ble.getConnectionRequestedSocketList().get(0);
        assertEquals("you", peripheral.getPeerInfo().getId());
        assertTrue(peripheral.accept());
        // The central goes out of range.
        callback.onConnectionStateChange(centralDevice, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(BluetoothLowEnergySocket.State.CLOSED, peripheral.getState());

        assertTrue(ble.startAdvertise());
        BluetoothLeAdvertiser advertiser = getField(getField(ble, "mPeripheral"), "mBluetoothLeAdvertiser");
        ble.destruct();
        // destruct runs while the advertise start is still pending, without a success callback.
        // The test expects the advertiser to hold no advertisement request afterwards.
        assertEquals(0, shadowOf(advertiser).getAdvertisementRequestCount());
    }

    @Test
    public void switchEndsEachRequestWithItsBroadcastAndFinish() {
        Intent on = new Intent(activity, BluetoothSwitch.class).putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.BLUETOOTH_DEVICE_ON);
        BluetoothSwitch refused = Robolectric.buildActivity(BluetoothSwitch.class, on).setup().get();
        // Refuses the enable request by answering the switch's started activity with
        // RESULT_CANCELED.
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
        Intent off = new Intent(on).putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.BLUETOOTH_DEVICE_OFF);
        assertTrue(Robolectric.buildActivity(BluetoothSwitch.class, off).setup().get().isFinishing());
        // A switch started with no BLUETOOTH_SWITCH extra simply finishes.
        assertTrue(Robolectric.buildActivity(BluetoothSwitch.class, new Intent(activity, BluetoothSwitch.class)).setup().get().isFinishing());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Of the three requests, refused enable, off, and no extra, only one broadcast comes out,
        // and it is BLUETOOTH_DEVICE_DISABLED.
        assertEquals(1, broadcasts.size());
        assertEquals(BluetoothLowEnergy.BLUETOOTH_DEVICE_DISABLED, broadcasts.get(0).getAction());
    }
}
