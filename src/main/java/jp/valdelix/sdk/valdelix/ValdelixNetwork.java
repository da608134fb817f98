/*
 * Starts the SDK and sends activity results back to ad listeners. initialize stores the settings,
 * resets login state and cores, then runs a chain of callbacks: Udid.createUdid, then the login in
 * LoginCore, then RewardNetworkCore.initialize, then cache building on success. Last, it posts the
 * caller's handler to the main looper with the udid or the error. A reward failure still ends in
 * onSuccess with the stored udid, while a udid or login failure ends in onFailure. The static
 * activityResults map is filled by putActivityResultListener and cleared per request code by
 * handleActivityResult, and each access locks on the map.
 */
package jp.valdelix.sdk.valdelix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.reward.RewardNetworkConsts;
import jp.valdelix.sdk.reward.RewardNetworkCore;

import org.json.JSONObject;

/**
 * SDKの入口です。初期化、レジューム、Activityの結果とユーザーIDを受け持ちます。
 */
public class ValdelixNetwork {

	/**
	 * One LoginCore is shared by every initialize call, and its onLogin hook records the reward
	 * use flag.
	 */
	private static final LoginCore coreInstance = new LoginCore();
	/**
	 * Created on the first successful login and kept across later initialize calls, so finish can
	 * use it on every success path.
	 */
	private static RewardNetworkCore rewardCore = null;
	// request code -> listener of an activity that the SDK started for a result
	private static final SparseArray<ValdelixListenerContainer> activityResults = new SparseArray<ValdelixListenerContainer>();

	/**
	 * ValdelixCore of the SDK_VALDELIX type: login only forwards to waitForLogin, and the response
	 * arrives in onLogin.
	 */
	private static class LoginCore extends ValdelixCore {
		LoginCore() {
			super(ValdelixNetworkConsts.sdkType);
		}

		void login(ValdelixNetworkHandler handler) {
			waitForLogin(handler);
		}

		// the login at initialize says whether reward can be used for the user
		@Override
		protected void onLogin(JSONObject json) {
			// Stored in the reward SDK's preferences, and set to "0" when the response lacks the
			// key.
			Utils.setSharedPreferenceDataString(RewardNetworkConsts.sdkType, RewardNetworkConsts.getSharedPrefKeyUseFlg(),
					json.optString("reward_use_flg", "0"));
		}
	}

	/**
	 * SDKを初期化します。設定を保存し、udidを作ってログインし、リワードの初期化をしてから
	 * handlerを呼びます(メインスレッドで1回)。
	 */
	public static void initialize(Context context, String appId, ValdelixConsts.Environment env, final ValdelixNetworkHandler handler) {
		// The SDK reads as uninitialized until a login succeeds, because only
		// loginHandler.onSuccess sets this back to true.
		ValdelixSettings.setIsInitialized(false);
		// Stores the application context, not the passed one, which may be an Activity.
		ValdelixSettings.setContext(context.getApplicationContext());
		// The ad server's base URL is a setting: the manifest's meta-data "ValdelixBaseUrl", unless already set.
		if (ValdelixSettings.getBaseUrl() == null) {
			try {
				// A manifest without meta-data, or without the key, leaves the base URL null.
				Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
				ValdelixSettings.setBaseUrl(meta == null ? null : meta.getString("ValdelixBaseUrl"));
			} catch (PackageManager.NameNotFoundException e) {
				// Only logged, so the base URL stays unset when the package lookup fails.
				LogUtils.printStackTrace(e);
			}
		}
		ValdelixSettings.setAppliId(appId);
		ValdelixSettings.setEnvironment(env);
		// Login state and every core are reset after the new app id and environment are set, and
		// before the login below starts.
		ValdelixSettings.clearIsLogin();
		ValdelixCore.resetAllCores();
		StorageFileManager.Initialize();
		GoogleAdvertisingId.checkIsGooglePlayServiceAvailable();

		// Receives the login result. Success runs the reward initialization, and both of its
		// outcomes call finish with a udid.
		final ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				ValdelixSettings.setIsInitialized(true);
				if (rewardCore == null) {
					rewardCore = new RewardNetworkCore();
				}
				rewardCore.initialize(new ValdelixNetworkHandler() {
					@Override
					public void onSuccess(Object udid) {
						finish(udid, null);
					}

					@Override
					public void onFailure(Throwable error) {
						// the SDK works without the reward install record; it is posted again next time
						LogUtils.printStackTrace(error);
						// The reward failure path has no udid of its own, so it takes the one from
						// the settings.
						finish(ValdelixSettings.getUdid(), null);
					}
				});
			}

			@Override
			public void onFailure(Throwable error) {
				// Reached from a login failure and from a udid failure.
				finish(null, error);
			}

			// The caches are built only on success, and their errors are only logged. The post
			// makes the caller's handler run on the main thread, whichever thread finished the
			// chain.
			private void finish(final Object udid, final Throwable error) {
				if (error == null) {
					rewardCore.makeInstalledPackagesCache();
					RecommendNetwork.makeNativeAdDataCache(new ValdelixNetworkHandler() {
						@Override
						public void onSuccess(Object result) {
						}

						@Override
						public void onFailure(Throwable e) {
							LogUtils.printStackTrace(e);
						}
					});
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// A null handler is allowed, and the initialization still completes.
						if (handler == null) {
							return;
						}
						if (error == null) {
							handler.onSuccess(udid);
						} else {
							handler.onFailure(error);
						}
					}
				});
			}
		};

		// The udid is created first, and the login starts only after that succeeds.
		Udid.createUdid(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object udid) {
				coreInstance.login(loginHandler);
			}

			@Override
			public void onFailure(Throwable error) {
				loginHandler.onFailure(error);
			}
		});
	}

	/** Activity#onResume から呼ぶ: 全画面の広告を最前面に戻す */
	public static void resume() {
		ValdelixAdViewUtils.bringAdViewToFront();
	}

	/** SDKが結果付きで開いたActivityが終わったとき、その広告のリスナーに閉じたことを知らせる */
	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The get and the remove happen under one lock, so a registration fires OnClosed at most
		// once. resultCode and data are not used, and an unknown code does nothing.
		ValdelixListenerContainer container;
		synchronized (activityResults) {
			container = activityResults.get(requestCode);
			activityResults.remove(requestCode);
		}
		if (container != null) {
			// Called outside the lock.
			container.OnClosed();
		}
	}

	/** SDKが startActivityForResult で開くActivityのリスナーを登録する */
	public static void putActivityResultListener(int requestCode, ValdelixListenerContainer container) {
		synchronized (activityResults) {
			// Replaces any earlier listener for the same request code.
			activityResults.put(requestCode, container);
		}
	}

	/** 結果を待っているActivityのリスナー(登録は残す) */
	public static ValdelixListenerContainer getActivityResultListener(int requestCode) {
		synchronized (activityResults) {
			return activityResults.get(requestCode);
		}
	}

	/** ユーザーIDを設定する。次のログインでサーバーに送る */
	public static void setUserId(String userId) {
		ValdelixSettings.setUserId(userId);
		// Past logins are dropped so that the next login sends the new id.
		ValdelixCore.forgetLogins();
	}
}
