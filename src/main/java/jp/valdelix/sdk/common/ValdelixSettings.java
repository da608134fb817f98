/*
 * Holds the SDK's process-wide configuration and session values in static fields with plain
 * getters and setters. ValdelixCore reads the udid, application id and user id for its login. It
 * sets the login flag, category and country from the login answer, and it clears the flag when it
 * resets logins. ValdelixApiUrl reads the base URL for every request.
 */
package jp.valdelix.sdk.common;

import android.content.Context;

import java.util.List;

import jp.valdelix.sdk.common.network.ValdelixConnectionUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;

/**
 * The SDK's global state, set when it is initialized. Before that the context is null, and the
 * environment is RELEASE.
 */
public class ValdelixSettings {

    private static final String SDK_NAME = "valdelix/";
    private static final String SDK_VERSION = "1.0.0";
    /**
     * Ten seconds to connect and thirty to wait for data, both in milliseconds and with no setter.
     */
    private static final int CONNECTION_TIMEOUT = 10000;   // msec
    private static final int SOCKET_TIMEOUT = 30000;       // msec

    private static Context _context = null;
    /**
     * RELEASE matches _isDebug's default of false, and only setEnvironment keeps the two in step.
     */
    private static ValdelixConsts.Environment _environment = ValdelixConsts.Environment.RELEASE;
    /**
     * Null until setBaseUrl is called; every endpoint URL is built from it.
     */
    private static String _baseUrl = null;
    private static boolean _isDebug = false;
    private static boolean _isInitialized = false;
    /**
     * ValdelixCore sets and clears this while it holds its login lock. When it is false,
     * ValdelixCore forgets which SDK types are logged in, and each type logs in again.
     */
    private static boolean _isLogin = false;
    private static boolean _isUdidReset = false;
    private static String _appliId = null;
    /**
     * ValdelixCore refuses to log in while this is null and fails with
     * VALDELIX_NEED_TO_INITIALIZE.
     */
    private static String _udid = null;
    /**
     * The country and category come from the login answer and are null when the answer lacks them.
     */
    private static String _countryCode = null;
    private static String _categoryId = null;
    /**
     * Optional: the login sends user_id only when this is not null.
     */
    private static String _userId = null;

    public static Context getContext() {
        return _context;
    }

    public static void setContext(Context context) {
        _context = context;
    }

    public static ValdelixConsts.Environment getEnvironment() {
        return _environment;
    }

    // The ad server's base URL, without a trailing slash: each environment's URL.
    public static String getBaseUrl() {
        return _baseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        _baseUrl = baseUrl;
    }

    public static void setEnvironment(ValdelixConsts.Environment environment) {
        _environment = environment;
        // Any environment but RELEASE turns debug on, so STAGING gives isDebug() true.
        _isDebug = environment != ValdelixConsts.Environment.RELEASE;
    }

    public static boolean isDebug() {
        return _isDebug;
    }

    public static boolean isInitialized() {
        return _isInitialized;
    }

    public static void setIsInitialized(boolean isInitialized) {
        _isInitialized = isInitialized;
    }

    public static boolean isLogin() {
        return _isLogin;
    }

    public static void setIsLogin(boolean isLogin) {
        _isLogin = isLogin;
    }

    public static void clearIsLogin() {
        _isLogin = false;
    }

    public static void setIsUdidReset(boolean isUdidReset) {
        _isUdidReset = isUdidReset;
    }

    public static String getUdid() {
        return _udid;
    }

    public static void setUdid(String udid) {
        _udid = udid;
    }

    public static String getAppliId() {
        return _appliId;
    }

    public static void setAppliId(String appliId) {
        _appliId = appliId;
    }

    public static String getUserId() {
        return _userId;
    }

    public static void setUserId(String userId) {
        _userId = userId;
    }

    public static String getAppVersion() {
        return Utils.getAppVersion();
    }

    public static String getSDKName() {
        return SDK_NAME;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getCountryCode() {
        return _countryCode;
    }

    public static void setCountryCode(String countryCode) {
        _countryCode = countryCode;
    }

    public static String getCategoryId() {
        return _categoryId;
    }

    public static void setCategoryId(String categoryId) {
        _categoryId = categoryId;
    }

    public static int getConnectionTimeout() {
        return CONNECTION_TIMEOUT;
    }

    public static int getSocketTimeout() {
        return SOCKET_TIMEOUT;
    }

    // user-agent parameters for a GET URL, already URL-encoded
    public static List<BasicNameValuePair> getUaParamsGET() {
        return ValdelixConnectionUtils.getUserAgentParameters(true);
    }

    // user-agent parameters for a POST form, which encodes them itself
    public static List<BasicNameValuePair> getUaParamsPOST() {
        return ValdelixConnectionUtils.getUserAgentParameters(false);
    }
}
