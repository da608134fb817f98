/*
 * Base of each SDK part's core. It logs the device in once per SDK type and lets later requests
 * wait on that login. It caches the server's ad-display status per ad model in the core's
 * ValdelixWorks and closes or shows ad areas on the UI thread. A request goes through
 * waitForLogin, then login when none is running or done, then the handler; getAfterLogin adds a
 * GET once login succeeds. The login state is static, shared by all cores and changed only under
 * the _loginWaiters lock.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 各SDKのコアの基底クラスです。ログイン(セッション)、広告の表示可否と広告枠の開閉を受け持ちます。
 * The subclass sets _work and _sdkType in its constructor.
 */
public class ValdelixCore {

	/**
	 * This is null for a core made with the no-argument constructor until the subclass sets it.
	 * resetAllCores skips such cores, but getAdStatus and clearAdStatusCache need it set.
	 */
	protected ValdelixWorks _work;
	protected ValdelixConstsForSDK.SdkType _sdkType;

	// every core, so that initialize can hand each one the app's preferences
	private static final List<ValdelixCore> _cores = new ArrayList<ValdelixCore>();
	// the SDK types whose cookies hold the current login session
	private static final List<ValdelixConstsForSDK.SdkType> _loginTypes = new ArrayList<ValdelixConstsForSDK.SdkType>();
	// counts the resets of the login; a login started before the last reset is done again
	private static int _loginGeneration = 0;
	// the handlers waiting for each SDK type's login
	private static final Map<ValdelixConstsForSDK.SdkType, List<ValdelixNetworkHandler>> _loginWaiters =
			new HashMap<ValdelixConstsForSDK.SdkType, List<ValdelixNetworkHandler>>();

	public ValdelixCore() {
		synchronized (_cores) {
			_cores.add(this);
		}
	}

	public ValdelixCore(ValdelixConstsForSDK.SdkType sdkType) {
		this();
		_sdkType = sdkType;
		_work = new ValdelixWorks();
	}

	/** 初期化時: 各コアの設定値保存shared prefを取り直し、表示可否のキャッシュを消す */
	public static void resetAllCores() {
		// Logins are forgotten first, so each core logs in again with its reloaded preferences.
		// Clearing both status and expiry makes the next getAdStatus ask the server.
		forgetLogins();
		synchronized (_cores) {
			for (ValdelixCore core : _cores) {
				if (core._work != null) {
					core._work.setSharedPreferences(Utils.getSDKSharedPreferences(core._sdkType));
					core._work.clearBannerDisplayStatus();
					core._work.clearBannerExpireDateTime();
				}
			}
		}
	}

	protected ValdelixHttpClient getHttpClient() {
		return ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType);
	}

	//--------------------------------------------------------------------------------
	// waitForLogin
	//--------------------------------------------------------------------------------
	// セッションが有効になるのを待つ。udidごとに1回ログインし、成功すると Boolean.TRUE を返す。
	protected void waitForLogin(ValdelixNetworkHandler handler) {
		// This is checked before any lock or request, so an SDK without a udid fails at once with
		// VALDELIX_NEED_TO_INITIALIZE.
		if (ValdelixSettings.getUdid() == null) {
			handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			return;
		}
		List<ValdelixNetworkHandler> waiters;
		int generation;
		synchronized (_loginWaiters) {
			// A cleared login flag makes every remembered type stale, so all types log in again.
			if (!ValdelixSettings.isLogin()) {
				_loginTypes.clear();
			}
			if (_loginTypes.contains(_sdkType)) {
				handler.onSuccess(Boolean.TRUE);
				return;
			}
			waiters = _loginWaiters.get(_sdkType);
			// A login for this type is running, so the handler joins its list; concurrent callers
			// share one request.
			if (waiters != null) {
				waiters.add(handler);
				return;
			}
			waiters = new ArrayList<ValdelixNetworkHandler>();
			waiters.add(handler);
			_loginWaiters.put(_sdkType, waiters);
			// The generation at the start lets isCurrent see whether forgetLogins ran while the
			// request was out.
			generation = _loginGeneration;
		}
		login(waiters, generation);
	}

	/** Every SDK type logs in again; the handlers of a login still running wait for a new one with the current settings. */
	public static void forgetLogins() {
		synchronized (_loginWaiters) {
			ValdelixSettings.clearIsLogin();
			_loginTypes.clear();
			_loginWaiters.clear();
			_loginGeneration++;
		}
	}

	private void login(final List<ValdelixNetworkHandler> waiters, final int generation) {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("appli_id", ValdelixSettings.getAppliId()));
		parameters.add(new BasicNameValuePair("udid", ValdelixSettings.getUdid()));
		// user_id is sent only when the app set one; appli_id and udid are always sent.
		if (ValdelixSettings.getUserId() != null) {
			parameters.add(new BasicNameValuePair("user_id", ValdelixSettings.getUserId()));
		}
		parameters.addAll(ValdelixSettings.getUaParamsPOST());

		getHttpClient().post(ValdelixApiUrl.URL.AUTH_LOGIN.getUrl(), parameters, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject json) {
				if (!isCurrent()) {
					return;
				}
				// Success needs both status true and this error_code, the same code getAfterLogin
				// accepts. Any other answer fails every waiter with VALDELIX_AUTH_LOGIN_ERROR and
				// marks nothing.
				if (json.optBoolean("status") && "100000000".equals(json.optString("error_code"))) {
					LogUtils.debug("### login: " + _sdkType.getTypeName());
					ValdelixSettings.setCategoryId(json.optString("category_id", null));
					ValdelixSettings.setCountryCode(json.optString("country_code", null));
					// The subclass hook runs before the type is marked logged in and before any
					// waiter hears of success.
					onLogin(json);
					synchronized (_loginWaiters) {
						ValdelixSettings.setIsLogin(true);
						_loginTypes.add(_sdkType);
					}
					finishLogin(waiters, null);
				} else {
					finishLogin(waiters, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject json) {
				if (isCurrent()) {
					finishLogin(waiters, error);
				}
			}

			// A login that was reset while it ran hands its handlers to a new login.
			private boolean isCurrent() {
				// With no reset, the list leaves the map so that later callers hit _loginTypes or
				// start a new login instead of joining a finished one. For example, a login
				// started at generation 3 answers after forgetLogins made it 4. Handler A then
				// starts a login at 4, and handler B joins A's list.
				synchronized (_loginWaiters) {
					if (generation == _loginGeneration) {
						if (_loginWaiters.get(_sdkType) == waiters) {
							_loginWaiters.remove(_sdkType);
						}
						return true;
					}
				}
				for (ValdelixNetworkHandler h : waiters) {
					waitForLogin(h);
				}
				return false;
			}
		});
	}

	// the login's answer, for the core that asked for it
	protected void onLogin(JSONObject json) {
	}

	private static void finishLogin(List<ValdelixNetworkHandler> waiters, Throwable error) {
		// isCurrent has already taken this list out of _loginWaiters, so no handler joins it while
		// it is walked. Each handler gets TRUE or the same error, in the order it joined.
		for (ValdelixNetworkHandler h : waiters) {
			if (error == null) {
				h.onSuccess(Boolean.TRUE);
			} else {
				h.onFailure(error);
			}
		}
	}

	//--------------------------------------------------------------------------------
	// getAdStatus
	//--------------------------------------------------------------------------------
	// 広告の表示可否 (Integer, 1 = 表示可) を返す。サーバーの答えは広告モデルごとに期限までキャッシュする。
	public void getAdStatus(final ValdelixConsts.AdModel adModel, final ValdelixNetworkHandler handler) {
		final int model = adModel.getAdModel();
		Date expire = _work.getBannerExpireDateTime(model);
		// An expiry still in the future answers from the cache with no login or request. A null
		// expiry, as after clearAdStatusCache, goes to the server.
		if (expire != null && expire.after(new Date())) {
			handler.onSuccess(_work.getBannerDisplayStatus(model));
			return;
		}
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("ad_model", String.valueOf(model)));
		getAfterLogin(ValdelixApiUrl.URL.AD_STATUS.getUrl(), parameters, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				JSONObject json = (JSONObject) result;
				// A missing display_status reads as 0. expire is in seconds: 300 at time T caches
				// until T + 300,000 ms. A missing expire gives 0, which means an expiry of now, so
				// the next call asks again.
				int status = json.optInt("display_status");
				_work.setBannerDisplayStatus(model, status);
				_work.setBannerExpireDateTime(model, new Date(System.currentTimeMillis() + json.optLong("expire") * 1000));
				handler.onSuccess(Integer.valueOf(status));
			}

			@Override
			public void onFailure(Throwable error) {
				handler.onFailure(error);
			}
		});
	}

	// GET after login; the handler gets the JSON when error_code is OK
	protected void getAfterLogin(final String url, final List<BasicNameValuePair> parameters, final ValdelixNetworkHandler handler) {
		waitForLogin(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				parameters.addAll(ValdelixSettings.getUaParamsGET());
				getHttpClient().get(url, parameters, new ValdelixHttpJsonResponseHandler() {
					@Override
					protected void onSuccess(JSONObject json) {
						// Any other error_code is reported as VALDELIX_UNEXPECTED_ERROR, and the
						// JSON is not passed on.
						if ("100000000".equals(json.optString("error_code"))) {
							handler.onSuccess(json);
						} else {
							handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
					}

					@Override
					protected void onFailure(Throwable error, JSONObject json) {
						handler.onFailure(error);
					}
				});
			}

			@Override
			public void onFailure(Throwable error) {
				handler.onFailure(error);
			}
		});
	}

	public void clearAdStatusCache(ValdelixConsts.AdModel adModel) {
		// Only the expiry is cleared. The stored status stays but is not read, because getAdStatus
		// checks the expiry first.
		_work.setBannerExpireDateTime(adModel.getAdModel(), null);
	}

	//--------------------------------------------------------------------------------
	// closeAdArea / setAdAreaVisible
	//--------------------------------------------------------------------------------
	public void closeAdArea(Activity activity, final ViewGroup parent) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (ValdelixAdViewCore adView : getAdAreas(parent)) {
					adView.close();
				}
			}
		});
	}

	public void setAdAreaVisible(Activity activity, final ViewGroup parent, final boolean visible) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (ValdelixAdViewCore adView : getAdAreas(parent)) {
					adView.setAdVisible(visible);
				}
			}
		});
	}

	// the open ad areas placed inside parent (null: anywhere)
	protected static List<ValdelixAdViewCore> getAdAreas(ViewGroup parent) {
		List<ValdelixAdViewCore> list = new ArrayList<ValdelixAdViewCore>();
		// Only ValdelixAdViewArea views count, and each one's parents are climbed until parent or
		// the top is reached. An area in a FrameLayout inside parent matches after one step up. An
		// area with no parent view matches only when parent is null.
		for (ValdelixAdViewCore adView : ValdelixAdViewUtils.getAllAdViewStack()) {
			if (!(adView instanceof ValdelixAdViewArea)) {
				continue;
			}
			ViewParent p = adView.getParent();
			while (parent != null && p != null && p != parent) {
				p = p.getParent();
			}
			if (parent == null || p == parent) {
				list.add(adView);
			}
		}
		return list;
	}
}
