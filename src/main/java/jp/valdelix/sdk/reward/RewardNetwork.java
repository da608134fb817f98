/*
 * Static facade for the reward-ad feature. Each public call checks its arguments and setup through
 * Utils.initCheck and, when the check passes, forwards to one shared RewardNetworkCore. When the
 * check fails, the call returns with no further action. The ad-screen and ad-area calls first pack
 * the request code, ad location and listener into a ValdelixListenerContainer, and the deprecated
 * overloads leave the request code null. RewordDisplayStatus is a plain holder for display-status
 * values read through getters.
 */
package jp.valdelix.sdk.reward;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.io.Serializable;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

/**
 * リワード機構の初期化処理クラスです。
 *
 */
public class RewardNetwork implements Serializable {
	/**
	 * Fixed value that Serializable uses to keep the serialized form of this class compatible
	 * while the class changes.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Built once at class load, and the private constructor prevents any other instance. The class
	 * keeps no per-instance state, and all its operations are static.
	 */
	private final static RewardNetwork instance = new RewardNetwork();
	/**
	 * Assigned in the static block below, so the core exists before any static method can run.
	 */
	private static RewardNetworkCore coreInstance = null;

	static {
		coreInstance = new RewardNetworkCore();
	}
	
	/**
	 * RewardNetworkクラスインスタンスを取得します。アプリ内でのインスタンスは唯一となります。
	 *
	 * @return RewardNetworkクラスインスタンス
	 */
	public static RewardNetwork getInstance() {
		return instance;
	}

	private RewardNetwork() {
	}

	/**
	 * RewardNetworkクラスのインスタンスが行われている場合は「1」、行われていない場合は「0」が返ります。
	 *
	 * @return 成功：「1」 / 失敗：「0」が入ります。
	 */
	public static String getInitializeFlg() {
		// Unlike the other calls, this one skips Utils.initCheck and answers straight from the
		// core.
		return coreInstance.getInitializeFlg();
	}

	/**
	 * 広告画面を開くよう要求します。（Deprecated対応）
	 *
	 * @param activity
	 *            画面を開く場合の親となるActivityを指定してください
	 * @param adLocation
	 * 			  広告画面を表示する際の広告枠をdashboardにて設定してください
	 * @param webViewListener
	 *            拡張したApplilinkWebViewListenerインタフェースを設定してください。
	 * @deprecated このメソッドは非推奨できなるべくopenAdScreen(Activity, String, ValdelixWebViewListener2)をお使いください。
	 * @see #openAdScreen(Activity, String, ValdelixWebViewListener2)
	 */
	@Deprecated
	public static void openAdScreen(final Activity activity,
			final String adLocation,
			final ValdelixWebViewListener webViewListener) {
		// The first two container slots stay null because this older form has no request code.
		ValdelixListenerContainer conttainer = new ValdelixListenerContainer(null, null, adLocation, webViewListener);
		//パラメータのチェック
		if(!Utils.initCheck(conttainer)){return;}
		
		// adLocation reaches the core both directly and inside the container.
		coreInstance.openAdScreen(activity, adLocation, conttainer);
	}

	/**
	 * 広告画面を開く指示をします。<br>
	 *
	 * @param activity
	 *            画面を開く場合の親となるActivityを指定してください
	 * @param adRequestCode
	 *            ユーザーIDを設定してください。
	 * @param adLocation
	 * 			  広告画面を表示する際の広告枠をdashboardにて設定してください
	 * @param webViewListener2
	 *            拡張したApplilinkWebViewListener2インタフェースを設定してください。
	 */
	public static void openAdScreen(final Activity activity,
			final String adRequestCode,
			final String adLocation,
			final ValdelixWebViewListener2 webViewListener2) {
		// Same as the deprecated overload, except that the request code fills the container's
		// first slot and the newer listener type is used.
		ValdelixListenerContainer conttainer = new ValdelixListenerContainer(adRequestCode, null, adLocation, webViewListener2);
		//パラメータのチェック
		if(!Utils.initCheck(conttainer)){return;}
		
		coreInstance.openAdScreen(activity, adLocation, conttainer);
	}

	/**
	 * 広告エリアの生成を指示します。（Deprecarted対応）
	 *
	 * @param activity
	 * 			  ブラウザを開く際の呼び出し元のActivityインスタンスを指定してください。
	 * 			  通常は現在表示されている画面のActivityのインスタンス(thisまたはapplilinkCallback)を指定します。
	 * @param view
	 * 			  生成したビューを追加するViewGroupインスタンスを指定してください。
	 * @param rect
	 * 			  リワードエリアのサイズを指定します。
	 * @param adLocation
	 * 			  広告位置をdashboardにて設定してください。
	 * @param webViewListener　
	 * 			  拡張したApplilinkWebViewListenerインタフェースを設定してください。
	 * @deprecated このメソッドは非推奨できなるべくopenAdArea(Activity, ViewGroup, String, Rect, String, ValdelixWebViewListener2)をお使いください。
	 * @see #openAdArea(Activity, ViewGroup, String, Rect, String, ValdelixWebViewListener2)
	 */
	@Deprecated
	public static void openAdArea(final Activity activity, final ViewGroup view, final Rect rect,
			final String adLocation,
			final ValdelixWebViewListener webViewListener) {
		// As in the deprecated ad-screen form, the request code is null. rect is not part of the
		// container and is passed to the core separately.
		ValdelixListenerContainer conttainer = new ValdelixListenerContainer(null, null, adLocation, webViewListener);
		//パラメータのチェック
		if(!Utils.initCheck(conttainer)){return;}
		
		coreInstance.openAdArea(activity, view, rect, adLocation, conttainer);
	}

	/**
	 * 広告エリアの生成を指示します。
	 *
	 * @param activity
	 * 			  ブラウザを開く際の呼び出し元のActivityインスタンスを指定してください。
	 * 			  通常は現在表示されている画面のActivityのインスタンス(thisまたはapplilinkCallback)を指定します。
	 * @param view
	 * 			  生成したビューを追加するViewGroupインスタンスを指定してください。
	 * @param adRequestCode
	 * 			  リクエストコードを設定してください。
	 * @param rect
	 * 			  リワードエリアのサイズを指定します。
	 * @param adLocation
	 * 			  広告位置をdashboardにて設定してください。
	 * @param webViewListener2　
	 * 			  拡張したApplilinkWebViewListener2インタフェースを設定してください。
	 */
	public static void openAdArea(final Activity activity, final ViewGroup view,
			final String adRequestCode, final Rect rect,
			final String adLocation,
			final ValdelixWebViewListener2 webViewListener) {
		ValdelixListenerContainer conttainer = new ValdelixListenerContainer(adRequestCode, null, adLocation, webViewListener);
		//パラメータのチェック
		if(!Utils.initCheck(conttainer)){return;}
		
		// The request code reaches the core only through the container, while rect and view are
		// passed directly.
		coreInstance.openAdArea(activity, view, rect, adLocation, conttainer);
	}

	/**
	 * 広告エリアを閉じます
	 *
	 * @param activity
	 * 			  ブラウザを開いた呼び出し元のActivityインスタンス
	 * @param view
	 * 			  ブラウザを開いたViewGroupインスタンス
	 */
	public static void closeAdArea(final Activity activity, final ViewGroup view) {
		// There is no listener or handler here, so the argument-free form of initCheck is used.
		if(!Utils.initCheck()){return;}

		coreInstance.closeAdArea(activity, view);
	}

	/**
	 * 広告エリアの表示・非表示を切り替えます
	 *
	 * @param activity
	 * 			  ブラウザを開いた呼び出し元のActivityインスタンス
	 * @param view
	 * 			  ブラウザを開いたViewGroupインスタンス
	 * @param visible
	 * 			広告を表示する場合はtrue、非表示にする場合はfalseを指定してください。
	 */
	public static void setAdAreaVisible(final Activity activity, final ViewGroup view,
			final boolean visible) {
		if(!Utils.initCheck()){return;}

		coreInstance.setAdAreaVisible(activity, view, visible);
	}

	/**
	 * The result goes to the handler, not to a return value, and a failed check means this method
	 * passes nothing to the handler.
	 */
	public static void getAllInstallFlg(final ValdelixNetworkHandler handler) {
		//パラメータチェック
		if (!Utils.initCheck(handler)) return;

		coreInstance.getAllInstallFlg(handler);
	}

	/**
	 * 広告配信状態を取得します。<br>
	 * REWARDVIEW：トータルリワード（banner）の広告配信状態を取得します。<br>
	 *
	 * @param handler
	 *            コールバックを受け取るApplilinkNetworkHandlerインスタンスです。
	 */
	public static void getAdStatus(final ValdelixNetworkHandler handler) {
		//パラメータチェック
		if (!Utils.initCheck(handler))
			return;

		// Always queries the REWARDVIEW ad model, the only model this facade reaches for status.
		coreInstance.getAdStatus(ValdelixConsts.AdModel.REWARDVIEW, handler);
	}

	/**
	 * 広告配信状態のキャッシュをクリアします。
	 */
	public static void clearAdStatusCache() {
		// パラメータチェック
		if(!Utils.initCheck())return;

		// Clears the cached status of the same REWARDVIEW model that getAdStatus queries.
		coreInstance.clearAdStatusCache(ValdelixConsts.AdModel.REWARDVIEW);
	}

	/**
	 * Same check-and-forward pattern, with the handler as the only argument.
	 */
	public static void getRewordDisplayStatus(final ValdelixNetworkHandler handler) {
        if (!Utils.initCheck(handler)) return;

        coreInstance.getRewordDisplayStatus(handler);
    }

    /**
     * Plain value holder for an expiry value, a banner status read through getBannerStatus, and
     * the all-installed flag.
     */
    public static class RewordDisplayStatus {
            private int expire;
            private int status;
            // 全ての広告をインストール済みの場合は1、未の場合は0
            private int all_install_flg;

            /**
             * Package-private, so only code in this package creates instances. It sets all three
             * fields to 0 through the setters, the same as the int defaults.
             */
            RewordDisplayStatus() {
                    // init
                    setBannerStatus(0);
                    setExpireTime(0);
                    setAllInstallFlg(0);
            }

            public int getExpireTime() {
                return expire;
            }

            public void setExpireTime(int _expire) {
                expire = _expire;
            }

            public int getBannerStatus() {
                return status;
            }

            public void setBannerStatus(int _status) {
                status = _status;
            }

            public int getAllInstallFlg() {
                return all_install_flg;
            }

            public void setAllInstallFlg(int _allFlg) {
                all_install_flg = _allFlg;
            }
    }

}
