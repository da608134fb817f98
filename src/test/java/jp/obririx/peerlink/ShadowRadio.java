// Host stand-in: the Bluetooth radio's pieces that Robolectric's own Bluetooth shadows lack.
package jp.obririx.peerlink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public class ShadowRadio {
    /** An LE controller that supports advertising with offloaded filtering and scan batching. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean isOffloadedFilteringSupported() {
            return true;
        }

        @Implementation
        protected boolean isOffloadedScanBatchingSupported() {
            return true;
        }
    }

    /** A GATT server whose responses and notifications go out (they are kept by the shadow). */
    @Implements(BluetoothGattServer.class)
    public static class GattServer extends ShadowBluetoothGattServer {
        @Implementation
        @Override
        protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
            super.sendResponse(device, requestId, status, offset, value);
            return true;
        }

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
            return true;
        }
    }

    /** An RFCOMM server socket whose close wakes a thread blocked in accept, as the platform's does. */
    @Implements(BluetoothServerSocket.class)
    public static class ServerSocket extends ShadowBluetoothServerSocket {
        private volatile Thread acceptor;

        @Implementation
        @Override
        protected BluetoothSocket accept(int timeout) throws IOException {
            acceptor = Thread.currentThread();
            try {
                return super.accept(timeout);
            } finally {
                acceptor = null;
            }
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            super.close();
            Thread thread = acceptor;
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    /** A remote device whose outgoing RFCOMM sockets are handed to the test, which plays the peer. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        public static final BlockingQueue<BluetoothSocket> SOCKETS = new LinkedBlockingQueue<>();
        @RealObject private BluetoothDevice realDevice;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = reflector(DeviceReflector.class, realDevice).createInsecureRfcommSocketToServiceRecord(uuid);
            SOCKETS.add(socket);
            return socket;
        }

        @ForType(BluetoothDevice.class)
        interface DeviceReflector {
            @Direct
            BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
        }
    }

    /** Waits, in real time, for the radio's threads to give a value that is neither null nor false. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        for (T v = value.get(); ; v = value.get()) {
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
