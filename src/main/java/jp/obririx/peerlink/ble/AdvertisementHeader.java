/*
 * Encodes and decodes an advertisement record, made of a UUID, a service id, an id and optional
 * string attributes, as a byte array of at most 512 bytes. serialize writes the UUID as two
 * big-endian longs, then the service id and the id, each preceded by a one-byte length, then the
 * attributes as JSON text that runs to the end of the array. deserialize reads the same layout
 * back and sets the fields only once every part has parsed; the byte-array constructor throws
 * IllegalArgumentException when it fails. equals and hashCode use all four fields and treat two
 * nulls as equal.
 */
package jp.obririx.peerlink.ble;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import jp.obririx.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementHeader {
    private static final String TAG = "AdvertisementHeader";
    /**
     * serialize allocates exactly this many bytes, so a longer encoding overflows the buffer and
     * yields null.
     */
    private static final int MAX_CHARACTERISTIC_VALUE_LENGTH = 512;
    private UUID mUuid;
    private String mServiceId;
    private String mId;
    /**
     * Raw Map: serialize accepts any map that JSONObject can encode, deserialize stores only
     * String values, and getAttribute returns the map unchecked as Map<String, String>.
     */
    private Map mAttribute;
    
    public AdvertisementHeader(UUID uuid, String serviceId, String id, Map attribute) {
        mUuid = uuid;
        mServiceId = serviceId;
        mId = id;
        mAttribute = attribute;
    }
    
    public AdvertisementHeader(byte[] data) throws IllegalArgumentException {
        if (!deserialize(data)) {
            // clear leaves mUuid untouched; in this constructor it is still null.
            clear();
            throw new IllegalArgumentException("Invalid argument.");
        }
    }
    
    public void clear() {
        mServiceId = null;
        mId = null;
        mAttribute = null;
    }
    
    public UUID getUuid() { return mUuid; }
    public String getServiceId() { return mServiceId; }
    public String getId() { return mId; }
    public Map<String, String> getAttribute() { return mAttribute; }
    
    public byte[] serialize() {
        if (!isValid()) {
            return null;
        }
        try {
            ByteBuffer buffer = ByteBuffer.allocate(MAX_CHARACTERISTIC_VALUE_LENGTH);

            buffer.putLong(mUuid.getMostSignificantBits());
            buffer.putLong(mUuid.getLeastSignificantBits());

            // length prefixes count encoded bytes, as read back by deserialize()
            byte[] serviceIdBytes = mServiceId.getBytes();
            int serviceIdLen = serviceIdBytes.length;
            // 0xff is the most a one-byte length can hold. Lengths are counted in bytes of the
            // default charset, so an id of at most 255 characters passes isValid but can still
            // fail here if its characters encode to several bytes.
            if (serviceIdLen > 0xff) {
                Logger.e(TAG, "Unknown error.");
                return null;
            }
            buffer.put((byte)serviceIdLen);
            buffer.put(serviceIdBytes);

            byte[] idBytes = mId.getBytes();
            int idLen = idBytes.length;
            if (idLen > 0xff) {
                Logger.e(TAG, "Unknown error.");
                return null;
            }
            buffer.put((byte)idLen);
            buffer.put(idBytes);

            if (mAttribute != null) {
                // Attributes carry no length prefix; they fill the rest of the record, which is
                // how deserialize finds them. An empty map is written as {} and reads back as an
                // empty map, while a null map writes nothing and reads back as null.
                buffer.put(new JSONObject(mAttribute).toString().getBytes());
            }

            if (!buffer.hasArray()) {
                Logger.e(TAG, "Unknown error.");
                return null;
            }
            if (buffer.position() > MAX_CHARACTERISTIC_VALUE_LENGTH) {
                Logger.e(TAG, "Invalid advertise data.");
                return null;
            }
            // trim to the bytes actually written
            return Arrays.copyOfRange(buffer.array(), 0, buffer.position());
        } catch (BufferOverflowException e) {
            Logger.e(TAG, "Invalid advertise data.");
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean deserialize(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // 17 bytes is the smallest record that holds both UUID halves and the service-id
            // length byte.
            if (buffer.remaining() < 8 + 8 + 1) {
                return false;
            }
            long uuidMostSignificantBits = buffer.getLong();
            long uuidLeastSignificantBits = buffer.getLong();
            // & 0xff maps the signed byte onto 0 to 255; e.g. byte -56 becomes 200.
            int serviceIdLen = buffer.get() & 0xff;
            // A zero length is rejected, matching isValid, which requires a non-empty service id
            // and id.
            if (serviceIdLen == 0) {
                return false;
            }
            // The +1 also reserves the id length byte read next; e.g. serviceIdLen 2 needs at
            // least 3 bytes remaining.
            if (buffer.remaining() < serviceIdLen + 1) {
                return false;
            }
            byte[] serviceId = new byte[serviceIdLen];
            buffer.get(serviceId);

            int idLen = buffer.get() & 0xff;
            if (idLen == 0) {
                return false;
            }
            if (buffer.remaining() < idLen) {
                return false;
            }
            byte[] id = new byte[idLen];
            buffer.get(id);

            if (!buffer.hasArray()) {
                return false;
            }
            // Any bytes after the id are parsed as JSON attributes. A record with none gives a
            // null map; e.g. service id "ab" and id "x" with no attributes fill exactly 16+1+2+1+1
            // = 21 bytes.
            Map<String, String> attribute = !buffer.hasRemaining() ? null : new HashMap<String, String>();
            if (attribute != null) {
                // Text that is not a JSON object throws JSONException, and the catch below turns
                // that into false.
                JSONObject json = new JSONObject(new String(buffer.array(), buffer.position(), buffer.limit() - buffer.position()));
                Iterator<String> it = json.keys();
                while(it.hasNext()) {
                    String key = it.next();
                    attribute.put(key, json.getString(key));
                }
            }
            // Fields are assigned only after all parsing has succeeded, so a failed deserialize
            // leaves the object unchanged.
            mUuid = new UUID(uuidMostSignificantBits, uuidLeastSignificantBits);
            mServiceId = new String(serviceId);
            mId = new String(id);
            mAttribute = attribute;

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isValid() {
        // Checks character counts, while serialize limits the encoded byte counts.
        return (mUuid != null && mServiceId != null && mServiceId.length() > 0 && mServiceId.length() <= 0xff && mId != null && mId.length() > 0 && mId.length() <= 0xff);
    }
    
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AdvertisementHeader)) {
            // For any other type this falls back to Object.equals, an identity check, which is
            // false for an object of a different class.
            return super.equals(obj);
        }
        AdvertisementHeader tmp = (AdvertisementHeader)obj;
        return ((mUuid == null) ? (tmp.mUuid == null) : mUuid.equals(tmp.mUuid))
               && ((mServiceId == null) ? (tmp.mServiceId == null) : mServiceId.equals(tmp.mServiceId))
               && ((mId == null) ? (tmp.mId == null) : mId.equals(tmp.mId))
               && ((mAttribute == null) ? (tmp.mAttribute == null) : mAttribute.equals(tmp.mAttribute));
    }

    public int hashCode() {
        // Sums the null-safe hashes of the same four fields that equals compares, so equal headers
        // get equal hash codes.
        return ((mUuid == null) ? 0 : mUuid.hashCode())
               + ((mServiceId == null) ? 0 : mServiceId.hashCode())
               + ((mId == null) ? 0 : mId.hashCode())
               + ((mAttribute != null) ? mAttribute.hashCode() : 0);
    }
}
