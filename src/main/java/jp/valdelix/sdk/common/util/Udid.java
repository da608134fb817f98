/*
 * Sets the device udid to the Google advertising id, but only when Play services are available;
 * otherwise the handler fails with an ad-tracking-limited error. It waits through ValdelixMutex
 * until GoogleAdvertisingId is no longer fetching the id. If the id differs from the stored udid,
 * it clears the cache and the login state and flags a reset before storing the new value. A
 * volatile flag reports whether this is still in progress.
 */
package jp.valdelix.sdk.common.util;

import android.provider.BaseColumns;
import android.text.TextUtils;

import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

public class Udid implements BaseColumns{
	private static volatile boolean udidProcessing = false;
	
	public static boolean IsUdidProcessing(){
		return udidProcessing;
	}
	
	public static void createUdid(final ValdelixNetworkHandler handler){
		if ( ValdelixSettings.getContext() == null){
			if ( handler != null){
				handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}
			return;
		}
		
		if(GoogleAdvertisingId.isGooglePlayServiceAvailable()) {
			ValdelixMutexCheckHandler adidProcessCheckHandler = new ValdelixMutexCheckHandler() {
				@Override
				public void onFinish(boolean status) {
					String udid = GoogleAdvertisingId.getAdId();
					if(!TextUtils.isEmpty(udid)){
						LogUtils.debug("### get udid from adid. udid="+udid);
						String oldUdid = ValdelixSettings.getUdid();
						// A missing stored udid becomes "NULL", so a first id counts as a change
						// and triggers the reset.
						if (oldUdid == null) {
							oldUdid = "NULL";
						}
						if(!udid.equals(oldUdid)){
							LogUtils.debug("##### udid was changed: "+oldUdid+" => "+udid);
							ValdelixCache.removeAllCache();
							ValdelixSettings.clearIsLogin();
							ValdelixSettings.setIsUdidReset(true);
						}
						ValdelixSettings.setUdid(udid);
						udidProcessing = false;
						if (handler != null) {
							handler.onSuccess(udid);
						}
					}else{
						// The flag is cleared on both outcomes before the handler runs, so callers
						// polling IsUdidProcessing are released either way.
						udidProcessing = false;
						if (handler != null) {
							handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
					}
				}

				@Override
				public boolean check() {
					return !GoogleAdvertisingId.isProcessingAdId();
				}
			};
			// Raised before waiting, so the flag already reads true while the ad id is being
			// fetched.
			udidProcessing = true;
			ValdelixMutex.WaitFor(null, adidProcessCheckHandler);
		}else if ( handler != null){
			handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
		}
	}
}
