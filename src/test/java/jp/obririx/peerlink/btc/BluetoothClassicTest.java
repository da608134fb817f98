/*
 * Drives the Bluetooth Classic device under Robolectric, with shadowed RFCOMM server and client
 * sockets whose streams the test writes and reads. A scanner finds peers through discovery
 * broadcasts and an SDP fetch, then reads each peer's advertise over a control connection. A data
 * connection starts with an advertise and then carries length-prefixed datagrams both ways.
 * Discoverable mode runs two server threads, one answering control connections with this device's
 * advertise and one accepting data connections. The helpers advertise() and frame() build the
 * exact bytes the device sends and expects. Client sockets the device opens are collected in a
 * static queue that each test clears first.
 */
package jp.obririx.peerlink.btc;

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
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import jp.obririx.peerlink.ShadowRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRadio.ServerSocket.class, ShadowRadio.Device.class})
public class BluetoothClassicTest {
    // The control UUID and the data UUID. The peer's SDP answer must carry both before the device
    // opens a control connection to it.
    private static final UUID CONTROL = UUID.fromString("a0000001-0000-1000-8000-00805f9b34fb");
    private static final UUID DATA = UUID.fromString("a0000002-0000-1000-8000-00805f9b34fb");
    // A non-ASCII id: its length byte must count the bytes that are written.
    private static final String ID = "プレイヤー";
    // JSON form of the single attribute k=v that config() sets. It is the tail of every advertise
    // built here.
    private static final String ATTRIBUTE = "{\"k\":\"v\"}";

    private Activity activity;
    private BluetoothAdapter adapter;
    private BluetoothDevice peer;
    private BluetoothClassic classic;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        // SOCKETS is static and shared by every test, so sockets opened in an earlier test would
        // otherwise be taken by the next poll.
        ShadowRadio.Device.SOCKETS.clear();
    }

    @After
    public void tearDown() {
        if (classic != null) {
            classic.destruct();
        }
    }

    private static BluetoothClassic.Config config() {
        BluetoothClassic.Config config = new BluetoothClassic.Config();
        config.setServiceId("game");
        config.setId(ID);
        config.setAttribute("k", "v");
        config.setControlConnectionUuid(CONTROL.toString());
        config.setDataConnectionUuid(DATA.toString());
        return config;
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // A broadcast is delivered only when the main looper runs, so each one is followed by an
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An advertise payload: id length, id bytes, then the attributes as JSON. */
    private static byte[] advertise(String id) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // OutputStream.write(int) keeps only the low 8 bits, so the length byte is right only for
        // ids of up to 255 bytes.
        out.write(id.getBytes().length);
        out.write(id.getBytes());
        out.write(ATTRIBUTE.getBytes());
        return out.toByteArray();
    }

    /** A datagram: a 2-byte big-endian length, then the payload. */
    private static byte[] frame(byte[] payload) {
        byte[] frame = new byte[payload.length + 2];
        // Big-endian: a 3-byte payload gives the prefix 0, 3. Lengths above 65535 lose their high
        // bits in the cast.
        frame[0] = (byte) (payload.length >> 8);
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        return frame;
    }

    private static byte[] readFrame(InputStream sink) throws IOException {
        // An empty pipe whose last writer has ended fails at once, so wait for the frame's first byte.
        for (long end = System.currentTimeMillis() + 5000; sink.available() == 0 && System.currentTimeMillis() < end; ) {
            Thread.onSpinWait();
        }
        DataInputStream in = new DataInputStream(sink);
        // readUnsignedShort reads the two-byte prefix, so a length of 0 to 65535 sizes the
        // payload, and readFully blocks until all of it has arrived.
        byte[] payload = new byte[in.readUnsignedShort()];
        in.readFully(payload);
        return payload;
    }

    private BluetoothServerSocket server(String thread) {
        // Reads a private server thread from the device, and its socket from that thread, by
        // reflection. Both field names must match the device's code.
        return getField(getField(classic, thread), "mSocket");
    }

    @Test
    public void setupTurnsBluetoothOnAndDestructTearsDown() {
        // A Config with none of its fields set is refused when the device is built.
        assertThrows(IllegalArgumentException.class, () -> new BluetoothClassic(new BluetoothClassic.Config(), activity));
        classic = new BluetoothClassic(config(), activity);
        assertEquals(BluetoothClassic.DeviceState.ACTIVATING, classic.getDeviceState());
        BluetoothSwitch enable = Robolectric.buildActivity(BluetoothSwitch.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(enable).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(enable).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(enable.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        // The enable result is given only after the adapter is turned on. After one idle the
        // device reports ACTIVATED.
        assertEquals(BluetoothClassic.DeviceState.ACTIVATED, classic.getDeviceState());

        assertTrue(classic.startDiscovery());
        assertTrue(adapter.isDiscovering());
        classic.destruct();
        assertEquals(BluetoothClassic.DeviceState.UNSUPPORTED, classic.getDeviceState());
        assertEquals(BluetoothClassic.DiscoveryState.INACTIVATED, classic.getDiscoveryState());
        // destruct stops a discovery that is running on the adapter, not just the device's own
        // state.
        assertFalse(adapter.isDiscovering());
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver.getClass().getName().startsWith("jp.obririx.peerlink")));
    }

    @Test
    public void discoveryDetectsAPeerByItsAdvertiseThenConnectsAgainAfterClose() throws Exception {
        shadowOf(adapter).setEnabled(true);
        classic = new BluetoothClassic(config(), activity);
        assertTrue(classic.startDiscovery());
        // startDiscovery only asks the adapter. The state stays ACTIVATING until the
        // DISCOVERY_STARTED broadcast arrives.
        assertEquals(BluetoothClassic.DiscoveryState.ACTIVATING, classic.getDiscoveryState());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertEquals(BluetoothClassic.DiscoveryState.ACTIVATED, classic.getDiscoveryState());
        // A name change reports the peer. The SDP fetch is not made until discovery finishes,
        // which is why its result is set before the finish broadcast.
        broadcast(new Intent(BluetoothDevice.ACTION_NAME_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        shadowOf(peer).setFetchUuidsWithSdpResult(true);
        adapter.cancelDiscovery();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Exactly one fetch is made for the peer, on a thread of the device's own, so the test
        // waits for it.
        await(() -> shadowOf(peer).getFetchUuidsWithSdpCount() == 1);
        Parcelable[] uuids = {new ParcelUuid(CONTROL), new ParcelUuid(DATA)};
        broadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, peer).putExtra(BluetoothDevice.EXTRA_UUID, uuids));
        // The peer answers the control connection with its advertise.
        BluetoothSocket control = ShadowRadio.Device.SOCKETS.poll(5, TimeUnit.SECONDS);
        shadowOf(control).getInputStreamFeeder().write(frame(advertise("host")));
        List<BluetoothClassic.DeviceInfo> detected = await(classic::getDetectedDeviceInfoList);
        assertEquals(1, detected.size());
        BluetoothClassic.DeviceInfo info = detected.get(0);
        assertEquals("host", info.getId());
        assertEquals(Map.of("k", "v"), info.getAttribute());
        assertEquals(BluetoothClassic.ConnectionState.OPEN, classic.getConnectionState(info));
        // Discovery ends by itself once the peer has been checked.
        await(() -> classic.getDiscoveryState() == BluetoothClassic.DiscoveryState.INACTIVATED);

        // The data connection opens with this device's advertise.
        assertTrue(classic.connect(info));
        BluetoothSocket data = ShadowRadio.Device.SOCKETS.poll(5, TimeUnit.SECONDS);
        // The first frame on the data connection is this device's own advertise, built with the
        // same id and attribute.
        assertArrayEquals(advertise(ID), readFrame(shadowOf(data).getOutputStreamSink()));
        await(() -> classic.getConnectionState(info) == BluetoothClassic.ConnectionState.ESTABLISHED);
        assertTrue(classic.close(info));
        // Closing a connection to a detected peer returns it to OPEN, so it can be connected
        // again. The peer accepted in the discoverable test goes to CLOSED instead.
        assertEquals(BluetoothClassic.ConnectionState.OPEN, classic.getConnectionState(info));

        // A second connection to the same peer after the first was closed carries data both ways.
        assertTrue(classic.connect(info));
        BluetoothSocket again = ShadowRadio.Device.SOCKETS.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(advertise(ID), readFrame(shadowOf(again).getOutputStreamSink()));
        await(() -> classic.getConnectionState(info) == BluetoothClassic.ConnectionState.ESTABLISHED);
        assertTrue(classic.send(info, "abc".getBytes()));
        assertArrayEquals("abc".getBytes(), readFrame(shadowOf(again).getOutputStreamSink()));
        shadowOf(again).getInputStreamFeeder().write(frame("hi".getBytes()));
        assertArrayEquals("hi".getBytes(), await(() -> classic.recv(info)));
        assertTrue(classic.close(info));

        assertTrue(classic.startDiscovery());
        assertTrue(classic.stopDiscovery());
        assertEquals(BluetoothClassic.DiscoveryState.INACTIVATED, classic.getDiscoveryState());
        assertFalse(adapter.isDiscovering());
        // Once discovery stops, the detected list is null rather than empty.
        assertNull(classic.getDetectedDeviceInfoList());
    }

    @Test
    public void discoverableModeAdvertisesAcceptsAndCarriesDatagrams() throws Exception {
        shadowOf(adapter).setEnabled(true);
        classic = new BluetoothClassic(config(), activity);
        assertTrue(classic.startDiscoverableMode());
        assertEquals(BluetoothClassic.DiscoverableState.ACTIVATING, classic.getDiscoverableState());
        // Discoverable mode is asked for through BluetoothSwitch. The state becomes ACTIVATED only
        // on a scan-mode broadcast reporting SCAN_MODE_CONNECTABLE_DISCOVERABLE.
        assertEquals(BluetoothSwitch.BLUETOOTH_DISCOVERABLE_MODE_ON, shadowOf(activity).getNextStartedActivity().getIntExtra(BluetoothSwitch.BLUETOOTH_SWITCH, -1));
        broadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED).putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        assertEquals(BluetoothClassic.DiscoverableState.ACTIVATED, classic.getDiscoverableState());

        // A scanner's control connection gets this device's advertise.
        BluetoothSocket control = shadowOf(server("mAdvertiseThread")).deviceConnected(peer);
        assertArrayEquals(advertise(ID), readFrame(shadowOf(control).getOutputStreamSink()));
        control.close();

        // A data connection is accepted once the peer's advertise has arrived.
        assertNull(classic.accept());
        BluetoothSocket data = shadowOf(server("mListenThread")).deviceConnected(peer);
        shadowOf(data).getInputStreamFeeder().write(frame(advertise("host")));
        BluetoothClassic.DeviceInfo info = await(classic::accept);
        assertEquals("host", info.getId());
        assertEquals(BluetoothClassic.ConnectionState.ESTABLISHED, classic.getConnectionState(info));

        assertTrue(classic.send(info, "abc".getBytes()));
        // A payload of 1501 bytes is refused before anything is written, so the only frame on the
        // stream is the one carrying abc.
        assertFalse(classic.send(info, new byte[1501]));
        assertArrayEquals("abc".getBytes(), readFrame(shadowOf(data).getOutputStreamSink()));
        // Two frames in a single write, with prefixes 0,2 and 0,1. They must come out as two
        // messages, hi and then z, in order.
        shadowOf(data).getInputStreamFeeder().write(new byte[] {0, 2, 'h', 'i', 0, 1, 'z'});
        assertArrayEquals("hi".getBytes(), await(() -> classic.recv(info)));
        assertArrayEquals("z".getBytes(), await(() -> classic.recv(info)));
        assertTrue(classic.close(info));
        // Unlike a detected peer, an accepted one goes to CLOSED when its connection is closed.
        assertEquals(BluetoothClassic.ConnectionState.CLOSED, classic.getConnectionState(info));

        assertTrue(classic.stopDiscoverableMode());
        assertEquals(BluetoothClassic.DiscoverableState.INACTIVATED, classic.getDiscoverableState());
    }

    @Test
    public void discoveryChecksADeviceReportedOnlyAsFound() throws Exception {
        shadowOf(adapter).setEnabled(true);
        classic = new BluetoothClassic(config(), activity);
        assertTrue(classic.startDiscovery());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        shadowOf(peer).setFetchUuidsWithSdpResult(true);
        adapter.cancelDiscovery();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        await(() -> shadowOf(peer).getFetchUuidsWithSdpCount() == 1);
    }

    @Test
    public void discoverableModeOutlivesAnOwnAdvertiseTooLongAndMalformedPeerAdvertises() throws Exception {
        shadowOf(adapter).setEnabled(true);
        BluetoothClassic.Config config = config();
        // 1500 characters in the attribute push the advertise past the 1500-byte limit.
        config.setAttribute("k", "v".repeat(1500));
        classic = new BluetoothClassic(config, activity);
        assertTrue(classic.startDiscoverableMode());
        // This device's advertise is over 1500 bytes: a control connection is closed unanswered,
        // and the next one is still taken.
        shadowOf(server("mAdvertiseThread")).deviceConnected(peer);
        BluetoothSocket next = shadowOf(server("mAdvertiseThread")).deviceConnected(peer);
        // Reads the shadow socket's private state by reflection. The second connection closing
        // shows that the server thread went on accepting after the first.
        await(() -> "CLOSED".equals(getField(shadowOf(next), "state").toString()));

        // Advertises whose id is shorter than its length byte, or whose frame length has the high
        // bit set, are refused, and the next data connection is accepted.
        for (byte[] malformed : new byte[][] {frame(new byte[] {5, 'a'}), {(byte) 0x80, 1, 'a'}}) {
            shadowOf(shadowOf(server("mListenThread")).deviceConnected(peer)).getInputStreamFeeder().write(malformed);
        }
        BluetoothSocket data = shadowOf(server("mListenThread")).deviceConnected(peer);
        shadowOf(data).getInputStreamFeeder().write(frame(advertise("host")));
        // After the malformed connections, the listen thread still accepts a well-formed
        // advertise.
        assertEquals("host", await(classic::accept).getId());
    }

    /** A radio whose RFCOMM server for the data connection cannot be opened. */
    @Implements(BluetoothAdapter.class)
    public static class DataServerFails extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            // Only the server for the data UUID fails. The control server opens as usual, so the
            // failure comes from the data server alone.
            return uuid.equals(DATA) ? raise(new IOException("in use")) : super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        }

        /** Throws the radio's IOException, which the shadowed method declares and this one may not. */
        @SuppressWarnings("unchecked")
        private static <E extends Throwable> BluetoothServerSocket raise(Throwable e) throws E {
            // E is inferred at the call site as an unchecked type, so the compiler asks for no
            // catch, while at run time the real IOException is thrown.
            throw (E) e;
        }
    }

    @Test
    @Config(shadows = DataServerFails.class)
    public void discoverableModeFailsWithoutItsDataServer() {
        shadowOf(adapter).setEnabled(true);
        classic = new BluetoothClassic(config(), activity);
        // The data server cannot open, so startDiscoverableMode returns false and leaves the state
        // INACTIVATED.
        assertFalse(classic.startDiscoverableMode());
        assertEquals(BluetoothClassic.DiscoverableState.INACTIVATED, classic.getDiscoverableState());
    }

    @Test
    public void switchEndsEachRequestWithItsBroadcastAndFinish() {
        Intent discoverable = new Intent(activity, BluetoothSwitch.class).putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, BluetoothSwitch.BLUETOOTH_DISCOVERABLE_MODE_ON);
        // 300 plays a granted request and RESULT_CANCELED a refused one. Each time the switch asks
        // for discoverable mode with a duration extra of 0.
        for (int result : new int[] {300, Activity.RESULT_CANCELED}) {
            BluetoothSwitch request = Robolectric.buildActivity(BluetoothSwitch.class, discoverable).setup().get();
            ShadowActivity.IntentForResult asked = shadowOf(request).getNextStartedActivityForResult();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, asked.intent.getAction());
            assertEquals(0, asked.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, -1));
            shadowOf(request).receiveResult(asked.intent, result, null);
            assertTrue(request.isFinishing());
        }
        // Switches for device off and discoverable off finish without asking the user anything.
        for (int extra : new int[] {BluetoothSwitch.BLUETOOTH_DEVICE_OFF, BluetoothSwitch.BLUETOOTH_DISCOVERABLE_MODE_OFF}) {
            Intent intent = new Intent(discoverable).putExtra(BluetoothSwitch.BLUETOOTH_SWITCH, extra);
            assertTrue(Robolectric.buildActivity(BluetoothSwitch.class, intent).setup().get().isFinishing());
        }
        assertTrue(Robolectric.buildActivity(BluetoothSwitch.class, new Intent(activity, BluetoothSwitch.class)).setup().get().isFinishing());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Only two broadcasts come from the five requests, and discoverable-enabled comes before
        // discoverable-disabled.
        assertEquals(2, broadcasts.size());
        assertEquals(BluetoothClassic.BLUETOOTH_DISCOVERABLE_MODE_ENABLED, broadcasts.get(0).getAction());
        assertEquals(BluetoothClassic.BLUETOOTH_DISCOVERABLE_MODE_DISABLED, broadcasts.get(1).getAction());
    }
}
