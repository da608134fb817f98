/*
 * Static helpers used across the SDK: environment checks (external storage, installed packages, OS
 * level), app version lookup, readiness gates that report failures through a
 * ValdelixNetworkHandler and/or a ValdelixListenerContainer, SharedPreferences access keyed by
 * SdkType, date/time formatting, hex and SHA-256 helpers, SdkType lookup and random impression
 * ids. Every initCheck overload funnels into initCheck(handler, container), which tests the OS
 * level before initialization and returns at the first failure, so at most one failure is reported
 * per call. The preference accessors all obtain their file through getSDKSharedPreferences, and
 * the writers commit synchronously.
 */
package jp.valdelix.sdk.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * Static helpers shared across the SDK. Most of them read the context from ValdelixSettings, so
 * they degrade to empty, null or false results when no context is set.
 */
public class Utils {

    private static final String ALGO_SHA256 = "SHA-256";
    /**
     * getHashSHA256 reads this alias, so changing it changes the digest algorithm and the output
     * length; SHA-256 gives 32 bytes, which is 64 hex characters.
     */
    private static final String ALGO_USING = ALGO_SHA256;

    public static boolean canUseExternalStorage() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            return true;
        }

        // Any other state, including mounted read-only, gives false.
        return false;
    }

    public static boolean isInstalledAppli(String packageName) {
        if (packageName == null) {
            return false;
        }

        // Any exception gives false, not only NameNotFoundException. This includes a null context
        // from ValdelixSettings, which throws inside the try.
        try {
            ValdelixSettings.getContext().getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static File getExternalStorageDirectoryHandle(String packageName) {
        // Only builds a path under the external storage root with the package name as the folder
        // name; nothing is checked for existence or created.
        return new File(Environment.getExternalStorageDirectory(), packageName);
    }

    public static String getAppVersion() {
        // The context comes from ValdelixSettings, so with no context set this returns an empty
        // string.
        return getAppVersion(ValdelixSettings.getContext());
    }

    public static String getAppVersion(Context context) {
        if (context == null) {
            return "";
        }

        PackageManager manager = context.getPackageManager();
        String appVersion = "";

        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // Uses the integer versionCode as a decimal string, so a versionCode of 12 yields
            // "12"; versionName is not read.
            appVersion = String.valueOf(info.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            // On NameNotFoundException the trace is logged and the empty default is returned.
            LogUtils.printStackTrace(e);
        }
        return appVersion;

    }

    public static boolean isSupportedAndroidVersion() {
        // SDKはAndroid2.2以上をサポート対象とする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            return true;

        return false;
    }

    public static boolean isSDKInitialized() {
        return ValdelixSettings.isInitialized();
    }

    public static boolean isAdNativeInitialized() {
        return ValdelixAdViewOwn.IsInitialize();
    }

    /**
     * Unlike initCheck, readiness here means a UDID is present, not
     * ValdelixSettings.isInitialized(). Failures are reported only to the handler, which may be
     * null.
     */
    public static boolean initCheckSDK(ValdelixNetworkHandler handler) {
        // The OS level is checked first, so an old device reports VERSION_NOT_SUPPORTED even when
        // no UDID is present.
        if (!isSupportedAndroidVersion()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(
                        ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return false;
        }

        // Only null fails here; an empty UDID string passes.
        if (ValdelixSettings.getUdid() == null) {
            LogUtils.debug("##### initCheckSDK failed (no UDID).");
            if (handler != null) {
                handler.onFailure(new ValdelixException(
                        ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return false;
        }

        return true;
    }

    // 対応OSバージョンとSDKの初期化有無のチェック
    public static boolean initCheck() {
        // The casts pick the ValdelixWebViewListener overload, since a bare null would match both
        // the listener and the container overloads.
        return initCheck(null, (ValdelixWebViewListener) null);
    }

    public static boolean initCheck(ValdelixNetworkHandler handler) {
        return initCheck(handler, (ValdelixWebViewListener) null);
    }

    public static boolean initCheck(ValdelixWebViewListener listener) {
        return initCheck(null, listener);
    }

    public static boolean initCheck(ValdelixListenerContainer container) {
        return initCheck(null, container);
    }

    public static boolean initCheck(ValdelixNetworkHandler handler,
            ValdelixWebViewListener listener) {

        // Wraps the listener with the first three constructor arguments null, so the container
        // carries only the listener.
        ValdelixListenerContainer container = new ValdelixListenerContainer(
                null, null, null, listener);

        return initCheck(handler, container);
    }

    public static boolean initCheck(ValdelixNetworkHandler handler,
            ValdelixListenerContainer container) {

        // Both the handler and the container are told of the same failure; either may be null and
        // is then skipped.
        if (!isSupportedAndroidVersion()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(
                        ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            if (container != null) {
                // The container gets the error code value, its message and an exception built from
                // the same ErrorCode.
                container.OnFailedOpen(
                        ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED
                                .getValue(),
                        ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED
                                .getMessage(),
                        new ValdelixException(
                                ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return false;
        }

        // Readiness here is ValdelixSettings.isInitialized(), unlike initCheckSDK, which only
        // looks for a UDID.
        if (!isSDKInitialized()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(
                        ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            if (container != null) {
                container.OnFailedOpen(
                        ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getValue(),
                        ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getMessage(),
                        new ValdelixException(
                                ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return false;
        }

        return true;
    }

    /**
     * The preferences file is named after sdkType's type name. sdkType must be non-null here; the
     * String accessors substitute SDK_VALDELIX first. Returns null when no context is set.
     */
    public static SharedPreferences getSDKSharedPreferences(SdkType sdkType) {
        if (ValdelixSettings.getContext() == null) {
            return null;
        }
        // Each SdkType gets its own preference file named by getTypeName(), opened with
        // MODE_PRIVATE, so values written under one type are not visible under another.
        return ValdelixSettings.getContext().getSharedPreferences(
                sdkType.getTypeName(), Context.MODE_PRIVATE);
    }

    /**
     * Always writes to the SDK_VALDELIX file. It is a silent no-op when no context is set.
     */
    public static void setSharedPreferenceDataBool(String key, boolean data) {
        final SharedPreferences sharedPrefs = getSDKSharedPreferences(SdkType.SDK_VALDELIX);
        if (sharedPrefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(key, data);
        // commit() writes synchronously on the calling thread; its boolean result is ignored, so a
        // failed write goes unnoticed.
        editor.commit();
    }

    /**
     * A null sdkType defaults to SDK_VALDELIX. Returns null both for a missing key and for a
     * missing context.
     */
    public static String getSharedPreferenceDataString(SdkType sdkType, String key) {
        if (sdkType == null) {
            sdkType = SdkType.SDK_VALDELIX;
        }
        final SharedPreferences sharedPrefs = getSDKSharedPreferences(sdkType);
        if (sharedPrefs == null) {
            return null;
        }
        // The null default means a missing key and a missing context look the same to the caller.
        return sharedPrefs.getString(key, null);
    }

    public static void setSharedPreferenceDataString(SdkType sdkType, String key,
            String data) {
        if (sdkType == null) {
            sdkType = SdkType.SDK_VALDELIX;
        }
        final SharedPreferences sharedPrefs = getSDKSharedPreferences(sdkType);
        if (sharedPrefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor == null) {
            return;
        }

        // The log line is written before the value is put and committed.
        LogUtils.debug("########## ShaPref Finish. ##########");

        editor.putString(key, data);
        editor.commit();
    }

    public static boolean getSharedPreferenceDataBool(String key) {
        final SharedPreferences sharedPrefs = getSDKSharedPreferences(SdkType.SDK_VALDELIX);
        if (sharedPrefs == null) {
            return false;
        }
        // A missing key, a missing context and a stored false all return false.
        return sharedPrefs.getBoolean(key, false);
    }

    public static void removeSharedPreferenceData(String key) {
        final SharedPreferences sharedPrefs = getSDKSharedPreferences(SdkType.SDK_VALDELIX);
        if (sharedPrefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor == null) {
            return;
        }
        editor.remove(key);
        // Removes the key only from the SDK_VALDELIX file; the same key under other SdkType files
        // is left in place.
        editor.commit();
    }

    public static String getDateString() {
        // 日付のフォーマットを作成する
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // 現在日付を取得する
        Date date = Calendar.getInstance().getTime();

        return sdf.format(date);
    }

    public static String getTimeString() {
        return getTimeStringMills(false);
    }

    public static String getTimeStringMills(boolean incMills) {
        // 日付のフォーマットを作成する
        SimpleDateFormat sdf;
        if (incMills) {
            // SSS adds three-digit milliseconds, giving eight digits plus separators, e.g. hours,
            // minutes, seconds and then ".045".
            sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        } else {
            sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        }

        // 現在日付を取得する
        Date date = Calendar.getInstance().getTime();

        return sdf.format(date);

    }

    public static String toHexString(byte b) {
        // The high nibble is masked after the shift because a negative byte sign-extends: for
        // (byte)0xA7, b >> 4 is -6, and & 0x0F gives 0xA, so the result is "A7" in uppercase.
        int bl = (b & 0x0F);
        int bh = ((b >> 4) & 0x0F);
        char[] cs = { "0123456789ABCDEF".charAt(bh),
                "0123456789ABCDEF".charAt(bl) };
        return new String(cs);
    }

    /*
     * SHA256で文字列のハッシュ値を取得
     */
    @SuppressLint("NewApi")
    public static String getHashSHA256(String str) {
        try {
            // A fresh MessageDigest is taken on each call, so no digest state is shared between
            // calls.
            MessageDigest md = MessageDigest.getInstance(ALGO_USING);
            // UTF-8 is named explicitly so the hash does not depend on the platform default
            // charset.
            md.update(str.getBytes(Charset.forName("UTF-8")));
            byte[] result = md.digest();
            return b2h(result);
        } catch (Exception e) {
            return null;
        }
    }

    private static String b2h(byte[] b) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xff turns the signed byte into 0 to 255; without it, -1 would print as
            // "ffffffff".
            int d = b[i] & 0xff;
            // Pads single-digit values so every byte is two characters: 10 gives "0a"; output is
            // lowercase, unlike toHexString.
            if (d < 16)
                buf.append("0");
            buf.append(Integer.toHexString(d));
        }
        return buf.toString();
    }

    public static SdkType getSdkType(String sdkname) {
        // Exact, case-sensitive linear match on the type name; a null or unmatched name falls
        // through to SDK_UNKNOWN.
        for (SdkType sdk : SdkType.values()) {
            if (sdk.getTypeName().equals(sdkname)) {
                return sdk;
            }
        }
        return SdkType.SDK_UNKNOWN;
    }

    public static String getImpressionId() {
        // A fresh random UUID on every call, in its 36-character canonical form with hyphens.
        return UUID.randomUUID().toString();
    }
}
