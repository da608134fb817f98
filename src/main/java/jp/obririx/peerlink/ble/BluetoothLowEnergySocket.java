package jp.obririx.peerlink.ble;

import java.io.Closeable;
import java.util.Map;
import java.util.UUID;

/**
 * Base for a connection to one peer. Subclasses override connect or accept for their role; the
 * defaults here return false.
 */
public abstract class BluetoothLowEnergySocket implements Closeable {
    public enum State {
        OPEN,
        CONNECTING,
        ESTABLISHED,
        CLOSING,
        CLOSED,
    }

    /**
     * Identity of a remote peer, compared by value over all three fields.
     */
    public static class PeerInfo {
        private UUID mUuid;
        private String mId;
        private Map mAttribute;

        /**
         * Stores the attribute map as given, without copying.
         */
        public PeerInfo(UUID uuid, String id, Map attribute) {
            mUuid = uuid;
            mId = id;
            mAttribute = attribute;
        }

        public UUID getUuid() {
            return mUuid;
        }

        public String getId() {
            return mId;
        }

        public Map getAttribute() {
            return mAttribute;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            } else if (!(obj instanceof PeerInfo)) {
                return super.equals(obj);
            }
            PeerInfo tmp = (PeerInfo)obj;
            return (mUuid == null ? tmp.mUuid == null : mUuid.equals(tmp.mUuid)) &&
                    (mId == null ? tmp.mId == null : mId.equals(tmp.mId)) &&
                    (mAttribute == null ? tmp.mAttribute == null : mAttribute.equals(tmp.mAttribute));
        }

        @Override
        public int hashCode() {
            // The sum of the field hashes, with 0 for null fields, so equal PeerInfo objects
            // always hash alike.
            return (mUuid == null ? 0 : mUuid.hashCode()) +
                    (mId == null ? 0 : mId.hashCode()) +
                    (mAttribute == null ? 0 : mAttribute.hashCode());
        }
    }

    /**
     * Ends the connection at once through abort, without the graceful close.
     */
    public void destruct() {
        abort();
    }

    /**
     * @return Connection state
     */
    public abstract State getState();

    /**
     * @return Peer Information
     */
    public abstract PeerInfo getPeerInfo();

    /**
     * Connect to other Peripheral device.
     * @return {@code true} if connected successfully, {@code false} otherwise
     */
    public boolean connect() {
        return false;
    }

    /**
     * Wait for connection from other Central device.
     * @return {@code true} if accepted successfully, {@code false} otherwise
     */
    public boolean accept() {
        return false;
    }

    /**
     * Send a message from this (Central or Peripheral) to the other (Peripheral or Central).
     * String like message can be sent as follows:
     * <code>
     *     BluetoothLowEnergySocket socket = ...;
     *     byte[] message;
     *     message = "This is sent as String.".getBytes("UTF-8");
     *     socket.send(message);
     * </code>
     * @param message the message to send.
     * @return {@code true} if message is accepted to send, {@code false} otherwise.
     */
    public abstract boolean send(byte[] message);

    /**
     * Receive a message from the other (Peripheral or Central) to this (Central or Peripheral).
     * Receiving String like message can be done as follows:
     * <code>
     *     BluetoothLowEnergySocket socket = ...;
     *     byte[] message;
     *     message = socket.recv();
     *     if (message == null) {
     *         // No reception or error.
     *     } else {
     *         // Received and succeeded in converting.
     *         String stringMessage = new String(message, "UTF-8");
     *     }
     * </code>
     * @return the message sent from the other party if available, {@code null} otherwise.
     */
    public abstract byte[] recv();

    /**
     * Closes a connection gracefully.
     */
    @Override
    public abstract void close();

    /**
     * Aborts a connection immediately.
     */
    protected abstract void abort();
}
