/*
 * Holds process-wide static state about Google Play services and the advertising ID.
 * checkIsGooglePlayServiceAvailable must run first: it records whether Play services report
 * SUCCESS and, if so, starts a background thread that fetches the advertising-ID info. Until that
 * thread finishes, isProcessingAdId returns true and getAdId returns whatever an earlier check
 * stored, which is null on the first run. The getters never block and never start a fetch
 * themselves.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

import jp.valdelix.sdk.common.ValdelixSettings;

public class GoogleAdvertisingId {

    /**
     * Written by the worker thread and read by any caller; volatile makes the finished value
     * visible without locking. It is left unchanged if the fetch throws.
     */
    private static volatile AdvertisingIdClient.Info adIdInfo;

    private static boolean isGooglePlayServiceAvailable = false;

    private static volatile boolean adIdProcessing = false;

    public static String getAdId() {
        if (adIdInfo == null) {
            return null;
        }
        return adIdInfo.getId();
    }

    /**
     * Returns false whenever Play services are marked unavailable or the info has not arrived yet.
     */
    public static boolean isLimitAdTrackingEnabled() {
        if (!isGooglePlayServiceAvailable()) {
            return false;
        }
        if (adIdInfo == null) {
            return false;
        }
        return adIdInfo.isLimitAdTrackingEnabled();
    }

    public static boolean isGooglePlayServiceAvailable() {
        return isGooglePlayServiceAvailable;
    }

    public static void checkIsGooglePlayServiceAvailable() {
        checkIsGooglePlayServiceAvailable(ValdelixSettings.getContext());
    }

    public static void checkIsGooglePlayServiceAvailable(final Context context) {

        // API LEVEL 8 以下では処理しない
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            isGooglePlayServiceAvailable = false;
            adIdProcessing = false;
            return;
        }

        try {

            int ret = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (ret == ConnectionResult.SUCCESS) {
                LogUtils.debug("***** check Google Play Service : OK");
                isGooglePlayServiceAvailable = true;

                // Set before the thread starts, so a caller checking right after this method
                // returns already sees a fetch in progress.
                adIdProcessing = true;
                // AdvertisingId 取得
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        } catch (IllegalStateException e) {
                            LogUtils.printStackTrace(e);
                        } catch (GooglePlayServicesRepairableException e) {
                            LogUtils.printStackTrace(e);
                        } catch (IOException e) {
                            LogUtils.printStackTrace(e);
                        } catch (GooglePlayServicesNotAvailableException e) {
                            LogUtils.printStackTrace(e);
                        }

                        // Cleared after a success or after any of the four caught exceptions, so
                        // polling ends either way.
                        adIdProcessing = false;
                        LogUtils.debug("***** check AdvertisingIdClient : " + adIdInfo);
                    }
                }.start();
            } else {
                LogUtils.debug("***** check Google Play Service : ERR Status=" + ret + " ( see ConnectionResult )");
                isGooglePlayServiceAvailable = false;
                adIdProcessing = false;
            }


        } catch (Exception e) {
            LogUtils.debug("***** error to check Google Play Service : ");
            LogUtils.printStackTrace(e);

            isGooglePlayServiceAvailable = false;
            adIdProcessing = false;
        }
    }

    public static boolean isProcessingAdId() {
        return adIdProcessing;
    }

}
