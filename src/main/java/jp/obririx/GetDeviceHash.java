/*
 * Builds a device identifier as a hex HMAC-MD5 keyed with a caller-given salt. The hashed input is
 * the build serial, joined with a Wi-Fi or Ethernet MAC when one is readable, or ANDROID_ID when
 * the serial is unknown. MAC lookup lists every network interface into a name-to-address map and
 * then prefers wlan0 over eth0. The static mStringBuilder is shared by getMacString and
 * getMacAddressStringOS6, so those calls rely on not overlapping across threads.
 */
package jp.obririx;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GetDeviceHash {

  private static final String ALGORISM = "HmacMD5";
  /**
   * Reset with setLength(0) at the start of each use rather than reallocated.
   */
  private static StringBuilder mStringBuilder = new StringBuilder();

  /**
   * Holds the last result of get; it reads "invalid" only until the first call.
   */
  private String mDeviceHash = "invalid";

  // OS6で外部から取得可能なMACアドレスを取得
  public static String getMacAddressStringOS6() {
    Map<String, String> macs = getMacAddress();
    // getMacAddress() も mStringBuilder を使うため、取得後にクリアする
    mStringBuilder.setLength(0);
    if (macs == null) {
      // When interface listing fails, this returns "", because the buffer was just emptied.
      return mStringBuilder.toString();
    }
    String wlan0 = "";
    String eth0 = "";
    // wlan0 wins; when wlan0 is absent or empty, eth0 is used.
    for (Map.Entry<String, String> e : macs.entrySet()) {
      if (e.getKey().equals("wlan0")) {
        wlan0 = e.getValue();
        continue;
      }
      if (e.getKey().equals("eth0")) {
        eth0 = e.getValue();
      }
    }
    if (!wlan0.isEmpty()) {
      mStringBuilder.append(wlan0);
    } else if (!eth0.isEmpty()) {
      mStringBuilder.append(eth0);
    }
    return mStringBuilder.toString();
  }

  public static Map<String, String> getMacAddress() {
    // Maps each interface name to colon-separated upper-case hex, or to "" when the interface has
    // no hardware address. Returns null if enumeration throws.
    HashMap<String, String> macs = new HashMap<String, String>();

    try {
      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface intf : interfaces) {
        String name = intf.getName();
        if (name == null) {
          continue;
        }
        byte[] raw = intf.getHardwareAddress();
        if (raw == null) {
          macs.put(name, "");
        } else {
          macs.put(name, getMacString(raw));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    return macs;
  }

  private static String getMacString(byte[] raw) {
    mStringBuilder.setLength(0);
    for (int i = 0; i < raw.length; ++i) {
      // For byte values, %02X gives two digits even for negative bytes, so {0x0A, (byte)0xFF}
      // gives "0A:FF".
      mStringBuilder.append(String.format("%02X", raw[i]));
      if (i < raw.length - 1) {
        mStringBuilder.append(":");
      }
    }
    return mStringBuilder.toString();
  }

  private String raw2str(byte[] raw) {
    String str = new String();
    for (int i = 0; i < raw.length; i++) {
      // Lower-case hex with no separator, so {0x0A, (byte)0xFF} gives "0aff" and the 16-byte MD5
      // HMAC becomes 32 characters.
      str += String.format("%02x", raw[i]);
    }
    return str;
  }

  private String getHashStr(String str, String salt) {
    // The salt's bytes in the platform default charset are the HMAC key, and str is encoded the
    // same way.
    SecretKeySpec secretKeySpec = new SecretKeySpec(salt.getBytes(), ALGORISM);
    try {
      Mac mac = Mac.getInstance(ALGORISM);
      mac.init(secretKeySpec);
      byte[] result = mac.doFinal(str.getBytes());
      return raw2str(result);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    }

    // Reached only when the algorithm or the key is rejected, giving an empty hash.
    return "";
  }

  public String get(Context act, String salt) {
    String macAddress = GetDeviceHash.getMacAddressStringOS6();
    String serial = Build.SERIAL;//serialが"unknown"の場合は"android_id"にする。
    // With an unknown serial, only ANDROID_ID is hashed and the MAC is not used.
    if (serial.equals(android.os.Build.UNKNOWN) || serial.equals("unknown") || serial.equals("UNKNOWN")) {
      mDeviceHash = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
    } else {
      if (!macAddress.isEmpty()) {
        // The two parts are joined with no separator before hashing: serial ABC123 and MAC 0A:FF
        // give "ABC1230A:FF".
        mDeviceHash = serial + macAddress;
      } else {
        mDeviceHash = serial;
      }
    }
    // Every branch passes through the HMAC, so the returned value is the hex digest, never the raw
    // serial or ID.
    mDeviceHash = getHashStr(mDeviceHash, salt);

    return mDeviceHash;
  }

  public String getPackageName(Context context) {
    return context.getPackageName();
  }

}
