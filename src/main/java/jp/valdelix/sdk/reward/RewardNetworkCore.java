/*
 * Implements the reward-ad side of the SDK on top of ValdelixCore: it keeps per-SDK flags in
 * shared preferences, makes the reward server calls and opens reward ad views. initialize posts
 * the app install once and stores an encrypted initialized flag. The open methods then check the
 * stored use flag and that initialized flag, and ask getAdStatus whether content exists before
 * building a view on the UI thread. The display-status, all-install and R9 list calls first wait
 * on waitForLogin, and makeInstalledPackagesCache chains the R9 list, a local package check, a
 * cache write and a batched install report. Results go back through ValdelixNetworkHandler or
 * ValdelixListenerContainer callbacks, which are skipped when the handler or container is null.
 */
package jp.valdelix.sdk.reward;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardNetworkCore extends ValdelixCore {

	/**
	 * _work and _sdkType must be set before the preference store is attached, because the store is
	 * chosen by SDK type. Every flag read and write below goes through this _work.
	 */
	public RewardNetworkCore() {
		_work = new ValdelixWorks();
		_sdkType = RewardNetworkConsts.sdkType;

		// 設定値保存shared prefの取得
		_work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
	}

	/**
	 * Returns null when Utils.initCheck() fails or no flag is stored. Otherwise it returns the
	 * stored value, decrypted with the same first argument "RewardInitializedFlg" that
	 * initialize's success handler used to encrypt "1".
	 */
	public String getInitializeFlg() {
		if (!Utils.initCheck())				return null;

		// save flag is checked.
		String encInitializeFlg = _work.getSharedPrefs(RewardNetworkConsts.getSharedPrefKeyInitializeFlg());
		if (encInitializeFlg != null) {
			return EncryptionUtils.decryptAES128("RewardInitializedFlg", encInitializeFlg);
		}
		return null;
	}

	/**
	 * Unlike the initialized and campaign flags, this one is read as stored, without decryption,
	 * and this class only reads it.
	 */
	public String getRewardUseFlg() {
		return _work.getSharedPrefs(RewardNetworkConsts.getSharedPrefKeyUseFlg());
	}

	/**
	 * Only the exact string "1" counts as initialized; null or any other decrypted value makes
	 * this false.
	 */
	private boolean isInitialized() {
		String initializeFlg = getInitializeFlg();
		return (initializeFlg != null) && initializeFlg.equals("1");
	}

	/**
	 * The same exact-"1" rule applies to the use flag. It gates initialize, both open paths, the
	 * R11 and R14 calls and the installed-package cache.
	 */
	private boolean isRewardAvailable() {
		String useFlg = getRewardUseFlg();
		LogUtils.debug("########## reward flag. " + useFlg);
		return (useFlg != null) && useFlg.equals("1");
	}

	//--------------------------------------------------------------------------------
	// initialize
	//--------------------------------------------------------------------------------
	// 初期化をして、リワード広告にアプリインストール完了のカウントを記録する。
	public void initialize(ValdelixNetworkHandler handler) {
		final ValdelixNetworkHandler h = handler;

		// On success the encrypted "1" is saved so later isInitialized() calls return true. On
		// failure the flag is deleted, so the next initialize posts again. In both cases h gets
		// the UDID or the error, not the server's JSON.
		ValdelixNetworkHandler installHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {
				//--- API command success

				// save flag
				_work.putSharedPrefs(RewardNetworkConsts.getSharedPrefKeyInitializeFlg(),
									 EncryptionUtils.encryptAES128("RewardInitializedFlg", "1"));

				LogUtils.debug("########## reward initialize finished. ##########");
				if (h != null) {
					h.onSuccess(ValdelixSettings.getUdid());
				}
			}

			@Override
			public void onFailure(Throwable error) {
				//--- API command failed

				_work.delSharedPrefs(RewardNetworkConsts.getSharedPrefKeyInitializeFlg());

				LogUtils.debug("### failed to post application install.");
				if (h != null) {
					h.onFailure(error);
				}
			}
		};

		LogUtils.debug("########## reward initialize started. ##########");

		// check reword is permission for user
		if (!isRewardAvailable()) {
			LogUtils.debug("########## reward can not be used. ##########");
			if (h != null) {
				h.onSuccess(ValdelixSettings.getUdid());
			}
			return;
		}

		// check already initialized.
		if (isInitialized() && ValdelixSettings.getUdid() != null) {
			LogUtils.debug("########## reward already initialized. ##########");

			if (h != null) {
				h.onSuccess(ValdelixSettings.getUdid());
			}
			return;
		}

		// An exception thrown synchronously here is only logged, so h gets no callback.
		try {
			// execute API command.
			postApplicationInstall(installHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	//--------------------------------------------------------------------------------
	// openAdScreen
	//--------------------------------------------------------------------------------
	// Rewardを企画に沿ったダイアログで開く。
	public void openAdScreen(Activity activity, String adLocation, ValdelixListenerContainer conttainer) {
		// Opens the dialog form by forwarding a null parent, rect and vertical align, the
		// REWARDVIEW model and alpha 0. Exceptions are only logged.
		try {
			openAdAreaOnScreen(activity, null, null, ValdelixConsts.AdModel.REWARDVIEW, adLocation, null, 0, conttainer);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	//--------------------------------------------------------------------------------
	// openAdAreaOnScreen
	//--------------------------------------------------------------------------------
	// Rewardを企画に沿ったダイアログで開く。
	public void openAdAreaOnScreen(final Activity activity, final ViewGroup parent, final Rect r, ValdelixConsts.AdModel adModel, String adLocation, final ValdelixConsts.AdVerticalAlign vAlign, int alpha, final ValdelixListenerContainer conttainer) {
		// The checks run in a fixed order: init check, then the use flag
		// (VALDELIX_REWARD_CAN_NOT_USED), then the initialized flag (VALDELIX_NEED_TO_INITIALIZE).
		// Only after those does the network status request go out.
		if (!Utils.initCheck(conttainer))			return;

		if (!isRewardAvailable()) {
			LogUtils.debug("########## reward can not be used. ##########");
			if (conttainer != null) {
				conttainer.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_REWARD_CAN_NOT_USED));
			}
			return;
		}

		if (!isInitialized() && conttainer != null) {
			conttainer.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			return;
		}

		// Final copies let the anonymous handler and Runnable capture the parameters.
		final AdModel _adModel = adModel;
		final String _adLocation = adLocation;

		// check ad is available
		ValdelixNetworkHandler getstatHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {
				//--- API command success

				// if available, open ad screen
				if ((result instanceof Integer) && (((Integer)result).intValue() == 1)) {
					// The view is built inside runOnUiThread because Android views must be created
					// on the UI thread. No assumption is made about which thread delivers the
					// status callback.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ValdelixAdViewScreen avs = new ValdelixAdViewScreen(activity, _sdkType, conttainer);
							avs.openActivity(parent, r, _adModel, _adLocation, vAlign);
						}
					});
				} else {
					// if unavailable, failed.
					if (conttainer != null) {
						conttainer.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
					}
				}
			}

			@Override
			public void onFailure(Throwable error) {
				//--- API command failed

				if (conttainer != null) {
					conttainer.OnFailedOpen(error);
				}
			}
		};

		try {
			getAdStatus(adModel, getstatHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	//--------------------------------------------------------------------------------
	// openAdArea
	//--------------------------------------------------------------------------------
	// Rewardを企画に沿った領域で開く。
	public void openAdArea(Activity activity, ViewGroup parent, Rect r, String adLocation, ValdelixListenerContainer conttainer) {
		// Uses REWARDVIEW, a null vertical align and alpha 100. The call resolves to the private
		// overload of the same name by its longer parameter list.
		try {
			openAdArea(activity, parent, r, AdModel.REWARDVIEW, adLocation, null, 100, conttainer);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	private void openAdArea(final Activity activity, final ViewGroup parent, final Rect r, ValdelixConsts.AdModel adModel, String adLocation, final ValdelixConsts.AdVerticalAlign vAlign, int alpha, final ValdelixListenerContainer conttainer) {
		// Follows the same gate order and status check as openAdAreaOnScreen. It differs in two
		// ways: the init check uses the two-argument form, and a status of 1 opens an inline
		// ValdelixAdViewArea instead of ValdelixAdViewScreen.openActivity.
		if (!Utils.initCheck(null, conttainer))		return;

		if (!isRewardAvailable()) {
			LogUtils.debug("########## reward can not be used. ##########");
			if (conttainer != null) {
				conttainer.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_REWARD_CAN_NOT_USED));
			}
			return;
		}

		if (!isInitialized() && conttainer != null) {
			conttainer.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			return;
		}

		final AdModel _adModel = adModel;
		final String _adLocation = adLocation;

		// check ad is available
		ValdelixNetworkHandler getstatHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {
				//--- API command success

				// if available, open ad area
				if ((result instanceof Integer) && (((Integer)result).intValue() == 1)) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ValdelixAdViewArea ava = new ValdelixAdViewArea(activity, _sdkType, conttainer);
							ava.open(parent, r, _adModel, _adLocation, vAlign);
						}
					});
				} else {
					// if unavailable, failed.
					if (conttainer != null) {
						conttainer.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
					}
				}
			}

			@Override
			public void onFailure(Throwable error) {
				//--- API command failed

				if (conttainer != null) {
					conttainer.OnFailedOpen(error);
				}
			}
		};

		try {
			getAdStatus(adModel, getstatHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	//--------------------------------------------------------------------------------
	// postApplicationInstall
	//--------------------------------------------------------------------------------
	// アプリインストールの計測をサーバーに要求する。
	protected void postApplicationInstall(final ValdelixNetworkHandler handler) {
		final ValdelixNetworkHandler h = handler;

		// Unsupported Android versions fail with VALDELIX_SDK_VERSION_NOT_SUPPORTED before any
		// preference or network access.
		if (!Utils.isSupportedAndroidVersion()) {
			if (h != null) {
				h.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return;
		}

		// check campaign flag
		String encCampaignFlg = _work.getSharedPrefs(RewardNetworkConsts.getSharedPrefKeyCampaingFlg());
		String campaignFlg = null;
		// Any stored campaign flag that decrypts to a non-null value means the install was already
		// posted, whatever that value is. The method then reports success with a null result and
		// sends nothing.
		if (encCampaignFlg != null) {
			campaignFlg = EncryptionUtils.decryptAES128("RewardCampaignFlg", encCampaignFlg);
		}
		if (campaignFlg != null) {
			LogUtils.debug("### post application already finished.");
			if (h != null) {
				h.onSuccess(null);
			}
			return;
		}

		ValdelixHttpClient client = getHttpClient();

		// The form body carries the app ID, the UDID and the UA POST parameters, in that order.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("appli_id", ValdelixSettings.getAppliId()));
		parameters.add(new BasicNameValuePair("udid", ValdelixSettings.getUdid()));
		parameters.addAll(ValdelixSettings.getUaParamsPOST());

		client.post(ValdelixApiUrl.URL.REWARD_R1_APP_INSTALL.getUrl(), parameters,

				// API callback
				new ValdelixHttpJsonResponseHandler() {

					@Override
					protected void onSuccess(JSONObject jsonObject) {
						try {
							LogUtils.debug("### post application install successful. response=" + jsonObject.toString(4));

							// check status
							boolean status = jsonObject.getBoolean("status");
							String errCode = jsonObject.getString("error_code");

							// Success needs both status true and error_code "100000000". The
							// response's campaign_flg is then encrypted with "RewardCampaignFlg"
							// and stored, so the next call stops at the campaign check above.
							if (status == true && "100000000".equals(errCode)) {
								// successful.

								// save campaign flag
								String campaingFlg = jsonObject.getString("campaign_flg");
								_work.putSharedPrefs(RewardNetworkConsts.getSharedPrefKeyCampaingFlg(),
												EncryptionUtils.encryptAES128("RewardCampaignFlg", campaingFlg));

								if (h != null) {
									h.onSuccess(null);
								}
							} else if ("202400001".equals(errCode)) {
								// ERROR 202400001: invalid app ID
								if (h != null) {
									h.onFailure(new ValdelixException(ErrorCode.VALDELIX_APPLICATION_NOT_FOUND));
								}
							} else if ("999999999".equals(errCode)) {
								// ERROR 999999999: common error
								if (h != null) {
									h.onFailure(new ValdelixException(ErrorCode.VALDELIX_APPLICATION_INSTALL_ERROR));
								}
							} else if ("authorization".equals(jsonObject.getString("kind"))) {
								// login failed
								if (h != null) {
									h.onFailure(new ValdelixException(ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
								}
							} else if ("parameter_error".equals(jsonObject.getString("kind"))) {
								// parameter miss
								if (h != null) {
									h.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
								}
							} else {
								// unexpected result, failed.
								if (h != null) {
									h.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
								}
							}
						} catch (JSONException e) {
							LogUtils.printStackTrace(e);
							if (h != null) {
								h.onFailure(e);
							}
						}
					}

					@Override
					protected void onFailure(Throwable error, JSONObject jsonObject) {
						// API command failed
						if (h != null) {
							// A transport failure is passed on as it is, and the campaign flag is
							// not touched.
							h.onFailure(error);
						}
					}
				});
	}

	//--------------------------------------------------------------------------------
	// getAllInstallFlg
	//--------------------------------------------------------------------------------
	// メイン処理の呼び出しの前に、セッションが有効かを確認する共通処理を付加した処理。
	public void getAllInstallFlg(ValdelixNetworkHandler handler) {
		final ValdelixNetworkHandler h = handler;

		// The path is: version check, then waitForLogin, then getAllInstallFlgMain, then
		// appListHandler. That handler pulls "all_install_flg" out of the response object and
		// passes it to h.
		if (!Utils.isSupportedAndroidVersion()) {
			if (h != null) {
				h.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return;
		}

		// success handler
		final ValdelixNetworkHandler appListHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {
				//--- API command success

				if (result instanceof JSONObject) {
					// getAllInstallFlgMain passes the whole response JSONObject on success, and
					// only that type is read here. A missing "all_install_flg" key throws and is
					// reported as a failure.
					try {
						// retrieve all install flag
						String allInstallFlg = ((JSONObject)result).getString("all_install_flg");

						// if successful
						if (h != null) {
							h.onSuccess(allInstallFlg);
						}
					} catch (JSONException e) {
						LogUtils.printStackTrace(e);
						if (h != null) {
							h.onFailure(e);
						}
					}
				}
			}

			@Override
			public void onFailure(Throwable error) {
				//--- API command failed

				LogUtils.printStackTrace(error);
				if (h != null) {
					h.onFailure(error);
				}
			}
		};

		// session handler
		final ValdelixNetworkHandler sessionHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {
				//--- session available

				getAllInstallFlgMain(appListHandler);
			}

			@Override
			public void onFailure(Throwable error) {
				//--- session unavailable

				LogUtils.printStackTrace(error);
				if (h != null) {
					h.onFailure(error);
				}
			}
		};

		try {
			// wait session is available.
			waitForLogin(sessionHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	// 全アプリインストールフラグ取得APIの処理
	private void getAllInstallFlgMain(ValdelixNetworkHandler handler) {
		final ValdelixNetworkHandler h = handler;

		if (!isRewardAvailable()) {
			LogUtils.debug("########## reward can not be used. ##########");
			if (h != null) {
				h.onFailure(new ValdelixException(ErrorCode.VALDELIX_REWARD_CAN_NOT_USED));
			}
			return;
		}

		ValdelixHttpJsonResponseHandler responseHandler = new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(JSONObject jsonObject) {
				//--- API command success

				try {
					LogUtils.debug(jsonObject.toString(4));

					if (h != null) {
						// optBoolean and optString mean a missing status, error_code or kind falls
						// through to VALDELIX_UNEXPECTED_ERROR rather than throwing; for example,
						// {} gives that error. When h is null the response is only logged.
						if (jsonObject.optBoolean("status") && "100000000".equals(jsonObject.optString("error_code", ""))) {
							// success
							h.onSuccess(jsonObject);
						} else if ("parameter_error".equals(jsonObject.optString("kind", ""))) {
							// parameter miss
							h.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
						} else {
							// unexpected result, failed.
							h.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (h != null) {
						h.onFailure(e);
					}
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject jsonObject) {
				//--- API command failed

				LogUtils.printStackTrace(error);
				if (h != null) {
					h.onFailure(error);
				}
			}
		};

		// パラメータ
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		// R11 sends only format=json, without the UA parameters that the R1, R9 and R14 calls add.
		parameters.add(new BasicNameValuePair("format", "json"));

		ValdelixHttpClient client = getHttpClient();
		client.get(ValdelixApiUrl.URL.REWARD_R11_APP_CHECK_ALL_INSTALLED.getUrl(), parameters, responseHandler);
	}

	//--------------------------------------------------------------------------------
	// postAppliInstallReport
	//--------------------------------------------------------------------------------
	protected void postAppliInstallReport(List<String> appliIdList, final ValdelixNetworkHandler handler) {
		final ValdelixNetworkHandler h = handler;

		if (!Utils.isSupportedAndroidVersion()) {
			if (h != null) {
				h.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return;
		}

		// create parameter list (max 10 app), the rest is sent afterwards
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();

		// Each request carries at most ten IDs, as repeated "appli_id_list[]" entries; the rest go
		// into retryList. Example: 23 IDs go out as 10, then 10, then 3.
		final List<String> retryList = new ArrayList<String>();
		for (int i = 0; i < appliIdList.size(); i++) {
			if (i < 10) {
				parameters.add(new BasicNameValuePair("appli_id_list[]", appliIdList.get(i)));
			} else {
				retryList.add(appliIdList.get(i));
			}
		}
		LogUtils.debug(parameters.toString());

		// HTTPClient取得
		ValdelixHttpClient client = getHttpClient();
		client.post(ValdelixApiUrl.URL.REWARD_R8_APP_INSTALL_REPORT_REGIST.getUrl(), parameters,

				// API callback
				new ValdelixHttpJsonResponseHandler() {

					@Override
					protected void onSuccess(JSONObject jsonObject) {
						try {
							// check status
							boolean status = jsonObject.getBoolean("status");

							// The next batch is posted only after the current one succeeds, by
							// calling this method again with retryList. onSuccess(true) comes only
							// after the last batch, and a failure on any batch stops the rest from
							// being sent.
							if (status == true && "100000000".equals(jsonObject.getString("error_code"))) {
								// successful.

								if (retryList.size() > 0) {
									// retry
									postAppliInstallReport(retryList, handler);
								} else {
									// finish

									if (h != null) {
										h.onSuccess(true);
									}
								}
							} else {
								// unexpected result, failed.
								if (h != null) {
									h.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
								}
							}
						} catch (JSONException e) {
							LogUtils.printStackTrace(e);
							if (h != null) {
								h.onFailure(e);
							}
						}
					}

					@Override
					protected void onFailure(Throwable error, JSONObject jsonObject) {
						LogUtils.printStackTrace(error);
						if (h != null) {
							h.onFailure(error);
						}
					}
				});
	}

	//--------------------------------------------------------------------------------
	// getAppliList_R9
	//--------------------------------------------------------------------------------
	// メイン処理の呼び出しの前に、セッションが有効かを確認する共通処理を付加した処理。
	public void getAppliList_R9(ValdelixNetworkHandler handler) {
		final ValdelixNetworkHandler h = handler;

		// session handler
		final ValdelixNetworkHandler sessionHandler = new ValdelixNetworkHandler() {
			// The tag is the SDK type name plus "_R9". It is used both to look up and to store the
			// raw list, and it is separate from R9_INSTALLED_APPLIID_CACHE_KEY, which holds the
			// filtered IDs.
			final String cacheTag = _sdkType.getTypeName() + "_R9";

			@Override
			public void onSuccess(Object result) {
				//--- session available

				JSONArray list = (JSONArray) ValdelixCache.getCache(cacheTag);
				// The cache is checked only after login succeeds. A hit returns the cached
				// JSONArray and sends no request.
				if (list != null) {
					LogUtils.debug("=== get Appli list (" + cacheTag + ") : cached");
					if (h != null) {
						h.onSuccess(list);
					}
					return;
				}

				// URL
				final String url = ValdelixApiUrl.URL.REWARD_R9_APP_INSTALLED_APPLIID_INDEX.getUrl();

				LogUtils.debug(">>> get Appli list (" + cacheTag + ")");

				// HTTPClient
				ValdelixHttpClient client = getHttpClient();

				List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
				parameters.addAll(ValdelixSettings.getUaParamsGET());

				client.get(url, parameters,

						// API callback
						new ValdelixHttpJsonResponseHandler() {

							@Override
							protected void onSuccess(JSONObject jsonObject) {
								//--- API command success

								try {
									// A response without a "list" array throws here, so nothing is
									// cached and h gets the exception. The list is stored with the
									// two-argument setCache, unlike the three-argument call used
									// for installed IDs.
									JSONArray list = jsonObject.getJSONArray("list");

									LogUtils.debug("<<< get Appli list (" + cacheTag + ")");

									// set cache
									ValdelixCache.setCache(cacheTag, list);

									if (h != null) {
										h.onSuccess(list);
									}
								} catch (JSONException e) {
									LogUtils.printStackTrace(e);

									LogUtils.debug("<<< get Appli list (" + cacheTag + ") : failed");
									if (h != null) {
										h.onFailure(e);
									}
								}
							}

							@Override
							protected void onFailure(Throwable error, JSONObject jsonObject) {
								// APIに失敗
								LogUtils.printStackTrace(error);

								LogUtils.debug("<<< get Appli list (" + cacheTag + ") : failed");
								if (h != null) {
									h.onFailure(error);
								}
							}
						});
			}

			@Override
			public void onFailure(Throwable error) {
				//--- session unavailable

				LogUtils.printStackTrace(error);

				LogUtils.debug("<<< get Appli list (" + cacheTag + ") : failed");
				if (h != null) {
					h.onFailure(error);
				}
			}
		};

		try {
			// wait session is available.
			waitForLogin(sessionHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	//--------------------------------------------------------------------------------
	// makeInstalledPackagesCache
	//--------------------------------------------------------------------------------
	// make "Installed package list" cache
	public void makeInstalledPackagesCache() {
		// When reward is disabled, no request is made and no cache is written, so
		// getInstalledAppliIdList returns whatever is already cached, or an empty list.
		if (!isRewardAvailable()) {
			return;
		}

		ValdelixNetworkHandler appliListHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {
				//--- API command success

				makeInstalledAppliList((JSONArray) result);
			}

			// A failed R9 fetch leaves the installed-ID cache unchanged.
			@Override
			public void onFailure(Throwable error) {
				//--- API command failed

				// do nothing
			}
		};

		getAppliList_R9(appliListHandler);
	}

	/**
	 * The key is static so that the static getInstalledAppliIdList can read what this instance
	 * method writes.
	 */
	private static final String R9_INSTALLED_APPLIID_CACHE_KEY = "packageInstalled_R9";

	private void makeInstalledAppliList(JSONArray list) {
		Map<String, String> packageMap = new HashMap<String, String>();

		// A null list still writes an empty list under the same key and lifetime as a real result.
		if (list == null) {
			// set cache (default 3days)
			ValdelixCache.setCache(R9_INSTALLED_APPLIID_CACHE_KEY, new ArrayList<String>(), 259200L);
			return;
		}

		List<String> installedList = new ArrayList<String>();
		// Each entry needs appli_info with appli_id and default_package. An entry missing any of
		// these is logged and skipped without stopping the loop. Only IDs whose default_package
		// passes Utils.isInstalledAppli are kept. Example: of 5 entries, one lacks default_package
		// and 2 are installed, giving 2 IDs.
		for (int i = 0; i < list.length(); i++) {
			try {
				JSONObject appli_info = list.getJSONObject(i).getJSONObject("appli_info");

				String appli_id = appli_info.getString("appli_id");
				String default_package = appli_info.getString("default_package");

				if (Utils.isInstalledAppli(default_package)) {
					installedList.add(appli_id);
				}
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
			}
		}

		// set cache (default 3days)
		ValdelixCache.setCache(R9_INSTALLED_APPLIID_CACHE_KEY, installedList, 259200L);

		// The cache is written before the report, so it does not depend on the report's result.
		// The report goes out only when at least one ID was found, and its failure is only logged.
		if (installedList.size() > 0) {
			// post install appli list
			postAppliInstallReport(installedList,
					new ValdelixNetworkHandler() {

						@Override
						public void onSuccess(Object result) {
							// do nothing
						}

						@Override
						public void onFailure(Throwable error) {
							LogUtils.printStackTrace(error);
						}
					});
		}
	}

	public static List<String> getInstalledAppliIdList() {
		// Returns the cached list object itself, or a new empty list when the cache returns null.
		List<String> installedList = (List<String>) ValdelixCache.getCache(R9_INSTALLED_APPLIID_CACHE_KEY);
		if (installedList == null) {
			return new ArrayList<String>();
		}
		return installedList;
	}

	//--------------------------------------------------------------------------------
	// getRewordDisplayStatus
	//--------------------------------------------------------------------------------
	// リワード表示可否情報を取得する。
	public void getRewordDisplayStatus(ValdelixNetworkHandler handler) {
		final ValdelixNetworkHandler h = handler;

		// The checks run in order: init check (VALDELIX_NEED_TO_INITIALIZE), limited ad tracking
		// (VALDELIX_AD_TRACKING_LIMITED), then the use flag. Only after those do the login wait
		// and the R14 GET happen.
		if (!Utils.initCheck()) {
			if (h != null) {
				h.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}
			return;
		}

		if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
			if (h != null) {
				h.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
			}
			return;
		}

		if (!isRewardAvailable()) {
			LogUtils.debug("########## reward can not be used. ##########");
			if (h != null) {
				h.onFailure(new ValdelixException(ErrorCode.VALDELIX_REWARD_CAN_NOT_USED));
			}
			return;
		}

		// success handler
		final ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(JSONObject jsonObject) {

				// Each field is set only when its key is present; absent keys leave the
				// RewordDisplayStatus defaults. Example: {"all_install_flg":1} sets only the
				// all-install flag. A non-numeric value makes getInt throw, which is reported as a
				// failure.
				RewardNetwork.RewordDisplayStatus _status = new RewardNetwork.RewordDisplayStatus();

				try {
					if (jsonObject != null) {
						if (jsonObject.has("all_install_flg")) {
							_status.setAllInstallFlg(jsonObject.getInt("all_install_flg"));
						}

						if (jsonObject.has("info")) {
							JSONObject info = jsonObject.getJSONObject("info");

							if (info != null && info.has("status")) {
								_status.setBannerStatus(info.getInt("status"));
							}
							if (info != null && info.has("expire")) {
								_status.setExpireTime(info.getInt("expire"));
							}
						}

						LogUtils.debug(jsonObject.toString());

						if (h != null) {
							h.onSuccess(_status);
						}
					} else {
						// unexpected result, failed.
						if (h != null) {
							h.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (h != null) {
						h.onFailure(e);
					}
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject jsonObject) {
				//--- API command failed

				if (h != null) {
					h.onFailure(error);
				}
			}
		};

		// login handler
		ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {
				//--- API command success

				if ((result instanceof Boolean) && (Boolean) result) {
					// parameter
					ValdelixHttpClient client = getHttpClient();

					List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
					parameters.addAll(ValdelixSettings.getUaParamsGET());
					client.get(ValdelixApiUrl.URL.REWARD_R14_APP_GET_DISPLAYINFO.getUrl(), parameters, checkListHandler);
				} else {
					if (h != null) {
						h.onFailure(new ValdelixException("Login failed"));
					}
				}
			}

			@Override
			public void onFailure(Throwable error) {
				//--- API command failed

				if (h != null) {
					h.onFailure(error);
				}
			}
		};

		try {
			// wait session is available.
			waitForLogin(onLoginHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * Decrypts the same way as the campaign check in postApplicationInstall. Unlike
	 * getInitializeFlg, it reads the preference without calling Utils.initCheck() first.
	 */
	public String getCampaignFlg() {
		String encCampaignFlg = _work.getSharedPrefs(RewardNetworkConsts.getSharedPrefKeyCampaingFlg());
		if (encCampaignFlg != null) {
			return EncryptionUtils.decryptAES128("RewardCampaignFlg", encCampaignFlg);
		}
		return null;
	}

}
