/*
 * Recommend entry points built on ValdelixCore. Each open method first asks the server, or the
 * cached own-ad data, whether there is something to show; OpenHandler turns a status of 1 or a
 * non-empty URL into an open on the UI thread, and any other answer into OnClosedWithError or
 * OnFailedOpen. Ads open through ValdelixAdViewScreen, Area, Interstitial and the video classes,
 * and closeInterstitial closes every interstitial on the ad view stack plus an interstitial video.
 * makeNativeAdDataCache chains L-14, L-15 and the file fetches and marks the cache ready last. The
 * own-ad methods send an impression or open a click link for an ad chosen by app id.
 */
package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.adview.ValdelixVideoActivity;
import jp.valdelix.sdk.common.adview.ValdelixVideoView;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * リコメンド(アプリリスト・広告枠・インタースティシャル・自社広告)のコアです。
 */
public class RecommendNetworkCore extends ValdelixCore {

	public RecommendNetworkCore() {
		// Passes SDK_RECOMMEND to the base class; views made here use _sdkType, which is the same
		// type closeInterstitial searches the stack for.
		super(RecommendNetworkConsts.sdkType);
	}

	//--------------------------------------------------------------------------------
	// ad screen / app list
	//--------------------------------------------------------------------------------
	// 表示可否を確かめて、サーバーの広告ページ(アプリリストはL-2)を全画面で開く
	public void openAdScreen(final Activity activity, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign,
			final ValdelixListenerContainer conttainer) {
		// The status answer is an Integer, so open receives null; the screen builds its own page
		// URL from the model and location.
		getAdStatus(adModel, new OpenHandler(activity, conttainer) {
			@Override
			void open(String url) {
				new ValdelixAdViewScreen(activity, _sdkType, conttainer).open(null, null, adModel, adLocation, vAlign, 50);
			}
		});
	}

	//--------------------------------------------------------------------------------
	// ad area
	//--------------------------------------------------------------------------------
	// ネイティブ広告のテンプレートから作ったページを親ビューの中に開く
	public void openAdAreaNative(final Activity activity, final ViewGroup parent, final Rect r, final AdModel adModel,
			final String adLocation, final AdVerticalAlign vAlign, final ValdelixListenerContainer conttainer) {
		// The answer here is the page URL, which openNative loads.
		ValdelixAdViewOwn.getOpenAdAreaUrl(adModel.getAdModel(), adLocation, vAlign, new OpenHandler(activity, conttainer) {
			@Override
			void open(String url) {
				new ValdelixAdViewArea(activity, _sdkType, conttainer).openNative(parent, r, adModel, adLocation, vAlign, url);
			}
		});
	}

	public void closeAdAreaNative(Activity activity, ViewGroup parent) {
		closeAdArea(activity, parent);
	}

	//--------------------------------------------------------------------------------
	// interstitial
	//--------------------------------------------------------------------------------
	public void openInterstitialNative(final Activity activity, final String adLocation, final int alpha, final Point pos,
			final int length, final AdVerticalAlign vAlign, final ValdelixListenerContainer conttainer) {
		// vAlign follows the handler in this call; the answer is the page URL.
		ValdelixAdViewOwn.getopenInterstitialURL(adLocation, new OpenHandler(activity, conttainer) {
			@Override
			void open(String url) {
				new ValdelixAdViewInterstitial(activity, _sdkType, conttainer).openNative(alpha, adLocation, url, pos, length, vAlign);
			}
		}, vAlign);
	}

	public void openInterstitialMovieNative(final Activity activity, String adLocation, int alpha, final ValdelixListenerContainer conttainer) {
		// The answer is the video query string, played as an interstitial so closeInterstitial can
		// reach it.
		ValdelixAdViewOwn.getopenInterstitialMovie(adLocation, new OpenHandler(activity, conttainer) {
			@Override
			void open(String query) {
				openVideoActivty(activity, query, true, conttainer);
			}
		}, null);
	}

	public void closeInterstitial(Activity activity) {
		// Runs on the UI thread because closing removes views.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ValdelixAdViewCore adView;
				// Each close removes its view from the stack in closeMain, so the loop ends once
				// no interstitial is left; two stacked interstitials take two passes.
				while ((adView = ValdelixAdViewUtils.adViewStackSearch(_sdkType, ValdelixAdViewInterstitial.class)) != null) {
					adView.close();
				}
				// Then a full-screen interstitial movie, if one is showing.
				ValdelixVideoActivity.closeInterstitial();
			}
		});
	}

	public void closeInterstitialNative(Activity activity) {
		closeInterstitial(activity);
	}

	//--------------------------------------------------------------------------------
	// video
	//--------------------------------------------------------------------------------
	// 動画リンクの問い合わせ文字列の動画を、Activityの上に重ねたビューで再生する
	public void openVideoView(final Activity activity, final String videoQuery, final ValdelixListenerContainer conttainer) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// show adds the layer to the content view, so it must run on the UI thread.
				ValdelixVideoView.show(activity, videoQuery, conttainer);
			}
		});
	}

	// 動画を全画面のActivityで再生する。インタースティシャルは closeInterstitial で閉じられる
	public void openVideoActivty(final Activity activity, final String videoQuery, final boolean isInterstitial,
			final ValdelixListenerContainer conttainer) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ValdelixVideoActivity.open(activity, videoQuery, isInterstitial, conttainer);
			}
		});
	}

	//--------------------------------------------------------------------------------
	// status
	//--------------------------------------------------------------------------------
	public void clearAdStatusCache() {
		_work.clearBannerExpireDateTime();
	}

	public boolean isInstalledAppli(String packageName) {
		return Utils.isInstalledAppli(packageName);
	}

	// 未読数 (Integer)
	public void getUnreadCount(final AdModel adModel, final String adLocation, final ValdelixNetworkHandler handler) {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("ad_model", String.valueOf(adModel.getAdModel())));
		parameters.add(new BasicNameValuePair("ad_location", adLocation));
		// The answer's unread_count becomes an Integer, 0 when the key is missing, because of
		// optInt.
		getAfterLogin(ValdelixApiUrl.URL.RECOMMEND_UNREAD_COUNT.getUrl(), parameters, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object json) {
				handler.onSuccess(Integer.valueOf(((JSONObject) json).optInt("unread_count")));
			}

			@Override
			public void onFailure(Throwable error) {
				handler.onFailure(error);
			}
		});
	}

	// 表示可否と未読数 (RecommendNetwork.AdDisplayStatus)
	public void getAdDisplayStatus(final AdModel adModel, final String adLocation, final ValdelixNetworkHandler handler) {
		// The status comes first and then the unread count; a failure at either step passes that
		// error on, and after a status failure the count is never asked.
		getAdStatus(adModel, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(final Object status) {
				getUnreadCount(adModel, adLocation, new ValdelixNetworkHandler() {
					@Override
					public void onSuccess(Object count) {
						RecommendNetwork.AdDisplayStatus result = new RecommendNetwork.AdDisplayStatus();
						// The casts expect both answers to be Integers, as getAdStatus and
						// getUnreadCount give here.
						result.setBannerDisplayStatus((Integer) status);
						result.setUnreadCount((Integer) count);
						handler.onSuccess(result);
					}

					@Override
					public void onFailure(Throwable error) {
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

	public void getExternalAdStatus(ValdelixNetworkHandler handler) {
		// Needs the native ad cache that makeNativeAdDataCache marks ready; without it, an error
		// comes back at once without any request.
		if (!ValdelixAdViewOwn.IsInitialize()) {
			handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			return;
		}
		handler.onSuccess(Integer.valueOf(ValdelixAdViewOwn.getExternalAdDisplayStatus()));
	}

	//--------------------------------------------------------------------------------
	// native ad data cache: L-14 ad data, then L-15 templates, then their files
	//--------------------------------------------------------------------------------
	public void makeNativeAdDataCache() {
		// Once the cache is ready, further calls do nothing.
		if (ValdelixAdViewOwn.IsInitialize()) {
			return;
		}
		// Every failure in the chain ends here and is only logged; the cache stays unmarked, so a
		// later call starts over.
		final ValdelixNetworkHandler l15Handler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				ValdelixAdViewOwn.getTemplateFiles();
				ValdelixAdViewOwn.getVideoParts();
				ValdelixAdViewOwn.getVideoPosterImages();
				ValdelixAdViewOwn.getMovieDatas();
				ValdelixAdViewOwn.loadLotteryData();
				// Marked ready only after the five fetch and load calls are made.
				ValdelixAdViewOwn.setInitialized();
				LogUtils.debug("########## native ad data cache ready. ##########");
			}

			@Override
			public void onFailure(Throwable error) {
				LogUtils.printStackTrace(error);
			}
		};
		// Order: request L-14, parse it, request L-15, parse it, then the file steps in
		// l15Handler.
		getAfterLogin(ValdelixApiUrl.URL.RECOMMEND_L14_AD_DATA.getUrl(), new ArrayList<BasicNameValuePair>(), new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object l14) {
				ValdelixAdViewOwn.AdjsonparseL14((JSONObject) l14, new ValdelixNetworkHandler() {
					@Override
					public void onSuccess(Object result) {
						getAfterLogin(ValdelixApiUrl.URL.RECOMMEND_L15_AD_TEMPLATE.getUrl(), new ArrayList<BasicNameValuePair>(),
								new ValdelixNetworkHandler() {
									@Override
									public void onSuccess(Object l15) {
										ValdelixAdViewOwn.AdjsonparseL15((JSONObject) l15, l15Handler);
									}

									@Override
									public void onFailure(Throwable error) {
										l15Handler.onFailure(error);
									}
								});
					}

					@Override
					public void onFailure(Throwable error) {
						l15Handler.onFailure(error);
					}
				});
			}

			@Override
			public void onFailure(Throwable error) {
				l15Handler.onFailure(error);
			}
		});
	}

	//--------------------------------------------------------------------------------
	// own ads drawn by the game
	//--------------------------------------------------------------------------------
	public void showOwnAd(String adLocation, String appli_id_to, String creativeId) {
		showOwnAd(adLocation, AdModel.AREA_RECTANGLE, appli_id_to, creativeId);
	}

	// 自社広告の表示(インプレッション)を送る
	public void showOwnAd(String adLocation, AdModel adModel, String appli_id_to, String creativeId) {
		ValdelixAdViewOwn.OwnParseList opl = ValdelixAdViewOwn.getOwnParseList(appli_id_to);
		// An unknown app id is only logged, and no impression is sent.
		if (opl == null) {
			LogUtils.debug("### showOwnAd: no ad for " + appli_id_to);
			return;
		}
		// If the JSON fails to parse, the incentive type stays empty and the creative id is sent
		// unencoded, because encoding comes after parsing.
		String incentiveType = "";
		String creative = creativeId;
		try {
			incentiveType = new JSONObject(opl.getJSONData(adModel.getAdModel(), adLocation, 1, false)).optString("incentive_type");
			// URLEncoder encodes a space as '+', so "a b" is sent as "a+b".
			creative = URLEncoder.encode(creativeId, "UTF-8");
		} catch (JSONException e) {
			LogUtils.printStackTrace(e);
		} catch (UnsupportedEncodingException e) {
			LogUtils.printStackTrace(e);
		}
		// One-element lists per field, a new impression id for each call, and an install flag of
		// "1" when checkInstall is true, else "0".
		AnalysisNetwork.showOwnAd(_sdkType, "ad", opl.getAdType(), Utils.getImpressionId(), adModel.getAdModel(), adLocation,
				Collections.singletonList(appli_id_to), Collections.singletonList(creative), Collections.singletonList(incentiveType),
				Collections.singletonList(opl.checkInstall() ? "1" : "0"), new ValdelixNetworkHandler() {
					@Override
					public void onSuccess(Object result) {
						LogUtils.debug("### showOwnAd: " + result);
					}

					@Override
					public void onFailure(Throwable error) {
						LogUtils.printStackTrace(error);
					}
				});
	}

	public void touchOwnAd(Activity activity, String adLocation, String appli_id_to, String creativeId, ValdelixListenerContainer container) {
		touchOwnAd(activity, adLocation, AdModel.AREA_RECTANGLE, appli_id_to, creativeId, container);
	}

	// 自社広告のタップ: クリック(AN-3)を送り、L-5/L-6のページを全画面で開く
	public void touchOwnAd(final Activity activity, final String adLocation, final AdModel adModel, String appli_id_to, String creativeId,
			final ValdelixListenerContainer container) {
		ValdelixAdViewOwn.OwnParseList opl = ValdelixAdViewOwn.getOwnParseList(appli_id_to);
		// An unknown app id reports a parameter error through OnFailedOpen, so container must not
		// be null.
		if (opl == null) {
			container.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}
		// The link is built on the calling thread; only opening the screen moves to the UI thread.
		final String link = ValdelixAdViewOwn.CreateTargetURL(opl, adModel.getAdModel(), adLocation, 1, false);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new ValdelixAdViewScreen(activity, _sdkType, container).openOnContentView(adModel, adLocation, link);
			}
		});
	}

	//--------------------------------------------------------------------------------
	// helpers
	//--------------------------------------------------------------------------------
	// opens the ad when the answer is 1 (status) or a non-empty URL, else reports no ad or the error
	private abstract static class OpenHandler implements ValdelixNetworkHandler {
		private final Activity _activity;
		private final ValdelixListenerContainer _container;

		OpenHandler(Activity activity, ValdelixListenerContainer container) {
			_activity = activity;
			_container = container;
		}

		abstract void open(String url);

		@Override
		public void onSuccess(final Object result) {
			// Integer 1 opens with a null URL, a non-empty String opens with that String, and
			// anything else, such as 0, "" or a Long 1, reports no ad content.
			if (Integer.valueOf(1).equals(result) || (result instanceof String && !TextUtils.isEmpty((String) result))) {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// open makes views, so it runs on the activity's UI thread.
						open(result instanceof String ? (String) result : null);
					}
				});
			} else {
				_container.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
			}
		}

		@Override
		public void onFailure(Throwable error) {
			// A request error is reported as a failed open, not as a close with an error.
			_container.OnFailedOpen(error);
		}
	}
}
