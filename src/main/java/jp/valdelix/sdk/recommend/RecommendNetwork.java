/*
 * Static public entry point for recommend ads: opening app lists, ad screens, inline ad areas,
 * interstitials, movie interstitials and video views, closing or hiding them, touching own ads,
 * and querying ad status, unread counts, display status and external ad status. Methods that open
 * UI wrap the caller's listener in a ValdelixListenerContainer and pass it to Utils.initCheck, so
 * an unsupported OS or an uninitialized SDK reaches the listener through OnFailedOpen before
 * anything else runs. Status queries and makeNativeAdDataCache pass their ValdelixNetworkHandler
 * to initCheck instead, while close, visibility, cache-clear and install checks use the
 * argument-less check, which notifies nobody. Every method that passes its check forwards to the
 * single static RecommendNetworkCore.
 */
package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.io.Serializable;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * Serializable with a fixed serialVersionUID but no instance fields; getInstance returns the same
 * object every time, and every operation is a static method.
 */
public class RecommendNetwork implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final RecommendNetwork instance = new RecommendNetwork();

    /**
     * One core object, created when the class loads, is shared by every call from every thread.
     */
    private static RecommendNetworkCore coreInstance = new RecommendNetworkCore();

    /**
     * Plain holder for a banner display status and an unread count, both starting at 0; the
     * package-private constructor means only code in this package can create one.
     */
    public static class AdDisplayStatus {
        private int banner_display_status;
        private int unread_count;

        AdDisplayStatus() {
            banner_display_status = 0;
            unread_count = 0;
        }

        public int getBannerDisplayStatus() {
            return banner_display_status;
        }

        public void setBannerDisplayStatus(int _banner_display_status) {
            banner_display_status = _banner_display_status;
        }

        public int getUnreadCount() {
            return unread_count;
        }

        public void setUnreadCount(int _unread_count) {
            this.unread_count = _unread_count;
        }
    };

    public static RecommendNetwork getInstance() {
        return instance;
    }

    private RecommendNetwork() {
        // noop
    }

    /**
     * アプリリストを表示する。
     * 
     * @param activity
     *            広告を表示するActivity
     * @param webViewListener
     *            WebView画面遷移のリスナー
     * @deprecated Please use {@link #openAppList(Activity, String, ValdelixWebViewListener3)}
     */
    @Deprecated
    public static void openAppList(Activity activity, String adLocation,
            ValdelixWebViewListener webViewListener) {
        // The container is built before the check so that an initialization failure reaches this
        // listener through OnFailedOpen.
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(
                null, null, adLocation, webViewListener);

        // SDKの初期化をチェックする

        if (!Utils.initCheck(conttainer)) {
            return;
        }

        // The app list always uses the LIST model and MIDDLE alignment, whatever the caller's
        // location.
        coreInstance.openAdScreen(activity, AdModel.LIST, adLocation,
                AdVerticalAlign.MIDDLE, conttainer);
    }

    /**
     * アプリリストを表示する。
     * 
     * @param activity
     *            広告を表示するActivity
     * @param webViewListener
     *            WebView画面遷移のリスナー
     */
    public static void openAppList(Activity activity, String adLocation,
            ValdelixWebViewListener3 webViewListener) {
        // Same flow as the deprecated overload, with the newer listener type carried in the
        // container.
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(
                null, null, adLocation, webViewListener);

        // SDKの初期化をチェックする

        if (!Utils.initCheck(conttainer)) {
            return;
        }

        coreInstance.openAdScreen(activity, AdModel.LIST, adLocation,
                AdVerticalAlign.MIDDLE, conttainer);
    }

    /**
     * エスケープページを表示する。
     * 
     * @param activity
     *            広告を表示するActivity
     * @param adModel
     *            広告のモデル
     * @param adLocation
     *            広告の位置
     * @param webViewListener
     *            WebView画面遷移のリスナー
     */
    public static void openAdScreen(Activity activity, AdModel adModel,
            String adLocation, ValdelixWebViewListener webViewListener) {
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(
                null, adModel, adLocation, webViewListener);

        // SDKの初期化をチェックする

        if (!Utils.initCheck(null, conttainer)) {
            return;
        }

        coreInstance.openAdScreen(activity, adModel, adLocation,
                AdVerticalAlign.MIDDLE, conttainer);
    }

    /**
     * エスケープページを表示する。
     * 
     * @param activity
     *            広告を表示するActivity
     * @param adModel
     *            広告のモデル
     * @param adLocation
     *            広告の位置
     * @param webViewListener
     *            WebView画面遷移のリスナー
     */
    public static void openAdScreen(Activity activity, String adRequestCode,
            AdModel adModel, String adLocation,
            ValdelixWebViewListener2 webViewListener) {
        // The request code is carried only inside the container; the core call receives it no
        // other way.
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(
                adRequestCode, adModel, adLocation, webViewListener);

        // SDKの初期化をチェックする

        if (!Utils.initCheck(null, conttainer)) {
            return;
        }

        coreInstance.openAdScreen(activity, adModel, adLocation,
                AdVerticalAlign.MIDDLE, conttainer);
    }

    /**
     * 広告表示エリアを表示する。
     * 
     * @param activity
     * @param parent
     * @param margin
     *            上下左右の値 Rect(left, top, right, bottom)
     * @param adModel
     *            広告のモデル
     * @param adLocation
     * @param vAlign
     *            広告の垂直方向のアライン
     * @param webViewListener
     * @deprecated Please use
     *             {@link #openAdArea(Activity, ViewGroup, String, Rect, jp.valdelix.sdk.common.ValdelixConsts.AdModel, String, AdVerticalAlign, ValdelixWebViewListener2) }
     */
    @Deprecated
    public static void openAdArea(Activity activity, ViewGroup parent,
            Rect margin, AdModel adModel, String adLocation,
            AdVerticalAlign vAlign, ValdelixWebViewListener webViewListener) {
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(
                null, adModel, adLocation, webViewListener);

        // APIレベルのチェック
        if (!Utils.isSupportedAndroidVersion()) {
            return;
        }

        // SDKの初期化をチェックする

        if (!Utils.initCheck(conttainer)) {
            return;
        }

        // The margin Rect and vertical alignment go to the core unchanged, along with the
        // container for later callbacks.
        coreInstance.openAdAreaNative(activity, parent, margin, adModel,
                adLocation, vAlign, conttainer);

    }

    /**
     * 広告表示エリアを表示する。
     * 
     * @param activity
     * @param parent
     * @param adRequestCode
     *            アドリクエストコード
     * @param margin
     *            上下左右の値 Rect(left, top, right, bottom)
     * @param adModel
     *            広告のモデル
     * @param adLocation
     * @param vAlign
     *            広告の垂直方向のアライン
     * @param webViewListener2
     */
    public static void openAdArea(Activity activity, ViewGroup parent,
            String adRequestCode, Rect margin, AdModel adModel,
            String adLocation, AdVerticalAlign vAlign,
            ValdelixWebViewListener2 webViewListener2) {
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(
                adRequestCode, adModel, adLocation, webViewListener2);

        // APIレベルのチェック
        if (!Utils.isSupportedAndroidVersion()) {
            return;
        }

        // SDKの初期化をチェックする

        if (!Utils.initCheck(conttainer)) {
            return;
        }

        coreInstance.openAdAreaNative(activity, parent, margin, adModel,
                adLocation, vAlign, conttainer);

    }

    /**
     * 広告表示エリアを閉じる。
     * 
     * @param activity
     * @param parent
     */
    public static void closeAdArea(Activity activity, ViewGroup parent) {

        // SDKの初期化をチェックする
        if (!Utils.initCheck()) {
            return;
        }

        // Both the regular and the native close are called on the core, in this order, for the
        // same parent.
        coreInstance.closeAdArea(activity, parent);
        coreInstance.closeAdAreaNative(activity, parent);
    }

    /**
     * 広告表示エリアの表示・非表示を切り替える。
     * 
     * @param activity
     * @param parent
     * @param flag
     *            true：表示、false：非表示
     */
    public static void setAdAreaVisible(Activity activity, ViewGroup parent,
            boolean flag) {

        // SDKの初期化をチェックする
        if (!Utils.initCheck()) {
            return;
        }

        // flag true shows the area and false hides it; no listener is involved, so a failed check
        // is silent.
        coreInstance.setAdAreaVisible(activity, parent, flag);
    }

    /**
     * インタースティシャルを表示する。
     * 
     * @param activity
     * @param webViewListener
     * @deprecated Please use
     *             {@link #openInterstitial(Activity, String, ValdelixWebViewListener2) }
     */
    @Deprecated
    public static void openInterstitial(Activity activity, String adLocation,
            ValdelixWebViewListener webViewListener) {
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(
                null, null, adLocation, webViewListener);

        // APIレベルのチェック
        if (!Utils.isSupportedAndroidVersion()) {
            return;
        }

        // SDKの初期化をチェックする

        if (!Utils.initCheck(conttainer)) {
            return;
        }

        // Passes the fixed value 50 with a null position, length 0 and null alignment, leaving
        // placement to the core.
        coreInstance.openInterstitialNative(activity, adLocation, 50, null, 0,
                null, conttainer);

    }

    /**
     * インタースティシャルを表示する。
     * 
     * @param activity
     * @param webViewListener
     */
    public static void openInterstitial(Activity activity, String adLocation,
            ValdelixWebViewListener2 webViewListener) {
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(
                null, null, adLocation, webViewListener);

        // APIレベルのチェック
        if (!Utils.isSupportedAndroidVersion()) {
            return;
        }

        // SDKの初期化をチェックする

        if (!Utils.initCheck(conttainer)) {
            return;
        }

        // Identical call to the deprecated overload; only the listener type in the container
        // differs.
        coreInstance.openInterstitialNative(activity, adLocation, 50, null, 0,
                null, conttainer);

    }

    /**
     * インタースティシャルを表示する。
     * 
     * @param activity
     * @param webViewListener
     */
    public static void openInterstitial(Activity activity, String adLocation,
            Point pos, int length, AdVerticalAlign vAlign,
            ValdelixWebViewListener2 webViewListener) {
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(
                null, null, adLocation, webViewListener);

        // APIレベルのチェック
        if (!Utils.isSupportedAndroidVersion()) {
            return;
        }

        // SDKの初期化をチェックする

        if (!Utils.initCheck(conttainer)) {
            return;
        }

        // The caller's position, length and alignment are passed through, with the same fixed 50
        // as the other overloads.
        coreInstance.openInterstitialNative(activity, adLocation, 50, pos,
                length, vAlign, conttainer);

    }

    /**
     * 動画インタースティシャルを表示する。
     * 
     * @param activity
     * @param webViewListener
     */
    public static void openInterstitialMovie(Activity activity,
            String adLocation, ValdelixWebViewListener2 webViewListener) {
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(
                null, null, adLocation, webViewListener);

        // APIレベルのチェック
        if (!Utils.isSupportedAndroidVersion()) {
            return;
        }

        // SDKの初期化をチェックする

        if (!Utils.initCheck(conttainer)) {
            return;
        }

        // The movie variant passes the same fixed 50 and the container, with no position or
        // alignment.
        coreInstance.openInterstitialMovieNative(activity, adLocation, 50,
                conttainer);

    }

    /**
     * インタースティシャルを閉じる。
     * 
     * @param activity
     */
    public static void closeInterstitial(Activity activity) {
        // Logged before the check, so the line appears even when the SDK is not initialized.
        LogUtils.debug("### closeInterstitial");

        // SDKの初期化をチェックする
        if (!Utils.initCheck()) {
            return;
        }

        coreInstance.closeInterstitial(activity);
        // Both the regular and the native interstitial close are called, in this order.
        coreInstance.closeInterstitialNative(activity);
    }

    /**
     * アプリリストの状態を取得する
     * 
     * @param handler
     *            アプリリストの状態を返すハンドラー
     */
    public static void getAppListStatus(ValdelixNetworkHandler handler) {
        // SDKの初期化をチェックする

        if (!Utils.initCheck(handler)) {
            return;
        }

        // getAdStatus repeats the same check; because this method returns on the first failure,
        // the handler hears at most one failure per call.
        getAdStatus(AdModel.LIST, handler);
    }

    public static void getAdStatus(AdModel adModel, ValdelixNetworkHandler handler) {

        // SDKの初期化をチェックする
        if (!Utils.initCheck(handler)) {
            return;
        }

        // The handler passes to the core, which delivers the status through it.
        coreInstance.getAdStatus(adModel, handler);

    }

    /**
     * 状態取得のキャッシュデータを破棄する
     */
    public static void clearAdStatusCache() {
        // SDKの初期化をチェックする
        if (!Utils.initCheck()) {
            return;
        }

        // Discards cached status data in the core; a failed check is silent because no handler is
        // given.
        coreInstance.clearAdStatusCache();
    }

    /**
     * アプリがインストールされているかどうかを判定する
     *
     * @param packageName
     *            判定するアプリのパッケージ名
     */
    public static boolean isInstalledAppli(String packageName) {
        // SDKが初期化されているかチェックする
        if (!Utils.initCheck()) {
            // False covers both a package that is not installed and an SDK that failed the check,
            // so callers cannot tell them apart.
            return false;
        }

        return coreInstance.isInstalledAppli(packageName);
    }

    public static void getUnreadCount(AdModel adModel, String adLocation,
            ValdelixNetworkHandler handler) {
        // SDKの初期化をチェックする

        if (!Utils.initCheck(handler)) {
            return;
        }

        // Model and location go to the core together with the handler that receives the count.
        coreInstance.getUnreadCount(adModel, adLocation, handler);
    }

    public static void makeNativeAdDataCache(ValdelixNetworkHandler handler) {
        // SDKの初期化をチェックする
        if (!Utils.initCheck(handler)) {
            return;
        }

        // The handler is used only for the check; the core call does not receive it.
        coreInstance.makeNativeAdDataCache();
    }

    public static void getAdDisplayStatus(AdModel adModel, String adLocation,
            ValdelixNetworkHandler handler) {
        // SDKの初期化をチェックする

        if (!Utils.initCheck(handler)) {
            return;
        }

        // The handler receives the display status from the core.
        coreInstance.getAdDisplayStatus(adModel, adLocation, handler);
    }

    /**
     * 動画Viewを開く。
     * 
     * @param activity
     * @param videoQuery
     */
    public static void openVideoView(Activity activity, String videoQuery,
            ValdelixWebViewListener2 webViewListener) {
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(
                null, null, null, webViewListener);

        // APIレベルのチェック
        if (!Utils.isSupportedAndroidVersion()) {
            // An unsupported OS returns here without notifying the listener.
            return;
        }

        // SDKの初期化をチェックする

        if (!Utils.initCheck(conttainer)) {
            return;
        }

        // The video query string is handed to the core as given.
        coreInstance.openVideoView(activity, videoQuery, conttainer);
    }

    /**
     * 動画Activityを開く。
     *
     * @param activity
     * @param videoQuery
     */
    public static void openVideoActivty(Activity activity, String videoQuery,
            ValdelixWebViewListener2 webViewListener) {
        ValdelixListenerContainer conttainer = new ValdelixListenerContainer(
                null, null, null, webViewListener);

        // APIレベルのチェック
        if (!Utils.isSupportedAndroidVersion()) {
            return;
        }

        // SDKの初期化をチェックする

        if (!Utils.initCheck(conttainer)) {
            return;
        }

        // Same checks as openVideoView, but opens an Activity; the core call also receives a false
        // flag.
        coreInstance.openVideoActivty(activity, videoQuery, false, conttainer);
    }

    public static void showOwnAd(String adLocation, String appli_id_to,
            String creativeId) {

        // Forwards straight to the core with no OS or initialization check, and no listener is
        // involved.
        coreInstance.showOwnAd(adLocation, appli_id_to, creativeId);
    }

    public static void showOwnAd(String adLocation,
            AdModel adModel, String appli_id_to, String creativeId) {

        coreInstance.showOwnAd(adLocation, adModel, appli_id_to, creativeId);
    }

    public static void touchOwnAd(Activity activity, String adLocation, String appli_id_to, String creativeId,
            ValdelixWebViewListener2 webViewListener) {

        // This overload leaves the model null in the container; the other overload fills it.
        ValdelixListenerContainer container = new ValdelixListenerContainer(null, null, adLocation, webViewListener);

        // APIレベルのチェック
        if (!Utils.isSupportedAndroidVersion()) {
            return;
        }

        // SDKの初期化をチェックする

        if (!Utils.initCheck(container)) {
            return;
        }

        coreInstance.touchOwnAd(activity, adLocation, appli_id_to, creativeId, container);
    }

    public static void touchOwnAd(Activity activity, String adLocation,
            AdModel adModel, String appli_id_to, String creativeId,
            ValdelixWebViewListener2 webViewListener) {
        ValdelixListenerContainer container = new ValdelixListenerContainer(null, adModel, adLocation,
                webViewListener);

        // APIレベルのチェック
        if (!Utils.isSupportedAndroidVersion()) {
            return;
        }

        // SDKの初期化をチェックする

        if (!Utils.initCheck(container)) {
            return;
        }

        // The model is passed both inside the container and as its own argument to the core.
        coreInstance.touchOwnAd(activity, adLocation, adModel, appli_id_to, creativeId, container);

    }

    public static void getExternalAdStatus(ValdelixNetworkHandler handler) {
        // SDKの初期化をチェックする
        if (!Utils.initCheck(handler)) {
            return;
        }

        // The handler receives the external ad status from the core.
        coreInstance.getExternalAdStatus(handler);

    }

}
