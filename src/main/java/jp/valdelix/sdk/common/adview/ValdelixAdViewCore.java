/*
 * Shows a server ad page in a JavaScript-enabled WebView with a transparent background, placed
 * inside a parent layout. openAdArea builds the page URL from the user-agent parameters, udid, ad
 * model, location and optional vertical alignment. openAdAreaNative then adds this view and a
 * centred progress bar to the parent, pushes the view on the ad view stack for its SDK type, and
 * either lets the web client take the URL or loads it. close and closeWithoutCallback both go
 * through closeMain, which acts once per instance: it leaves the stack, dismisses any popup,
 * restores a saved orientation and removes the view, its progress bar and an emptied layer.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.network.ValdelixConnectionUtils;
import jp.valdelix.sdk.common.util.LogUtils;

import org.apache.http.message.BasicNameValuePair;

/**
 * <p>
 * 広告枠の基底クラスです。WebViewで広告ページを表示します。<br>
 * Area / Screen / Interstitial はこのクラスを継承し、親ビューの中に置いたレイヤーに広告を開きます。
 * </p>
 */
public class ValdelixAdViewCore extends WebView {

	protected Activity _activity;
	protected ValdelixConstsForSDK.SdkType _sdkType;
	/**
	 * Listener container of this ad; callBackOnFailedOpen and close skip their callbacks when it
	 * is null.
	 */
	protected ValdelixListenerContainer _conttainer;
	/**
	 * Dismissed and cleared by closeMain; an IllegalArgumentException from dismiss is ignored and
	 * the field is still cleared.
	 */
	protected PopupWindow _popup = null;
	protected ValdelixAdViewCore _thisInstance;

	private final ValdelixWebViewClient _client;
	/**
	 * Only when true does the key listener close the ad on the back key.
	 */
	protected boolean _closeOnBackKey = false;
	private boolean _isFullScreen = false;
	/**
	 * Until this is true, setAdVisible only records the wanted visibility in _visible.
	 */
	private boolean _loadComplete = false;
	private boolean _visible = true;
	/**
	 * Makes closeMain act once, so OnClosed is reported at most once however often close is
	 * called.
	 */
	private boolean _closed = false;
	/**
	 * Null leaves the activity's orientation as it is on close.
	 */
	private Integer _savedOrientation = null;
	/**
	 * Made in openAdAreaNative as a sibling of this view and also handed to the web client;
	 * closeMain removes it with the view.
	 */
	private ProgressBar _progressBar = null;

	/**
	 * コンストラクタ
	 * @param activity Activity
	 * @param sdkType SDKTypeを指定
	 * @param conttainer Listener
	 */
	public ValdelixAdViewCore(Activity activity, ValdelixConstsForSDK.SdkType sdkType, ValdelixListenerContainer conttainer) {
		super(activity);
		_activity = activity;
		_sdkType = sdkType;
		_conttainer = conttainer;
		_thisInstance = this;

		getSettings().setJavaScriptEnabled(true);
		// The view shows whatever lies behind it where the page draws no background.
		setBackgroundColor(Color.TRANSPARENT);
		// The same client later receives the progress bar and the activity-view flag, so it must
		// exist before any open method runs.
		_client = new ValdelixWebViewClient(activity, conttainer);
		setWebViewClient(_client);
		setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the release of the back key acts, and only when enabled; returning true
				// consumes it, while every other key returns false and passes on.
				if (_closeOnBackKey && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					LogUtils.debug("### ValdelixAdViewCore: closed by back-key");
					close();
					return true;
				}
				return false;
			}
		});
	}

	public void setCloseOnBackKey(boolean closeOnBackKey) {
		_closeOnBackKey = closeOnBackKey;
	}

	public void setIsFullScreen(boolean isFullScreen) {
		_isFullScreen = isFullScreen;
	}

	public boolean isFullScreen() {
		return _isFullScreen;
	}

	public ValdelixListenerContainer getValdelixListenerContainer() {
		return _conttainer;
	}

	protected void callBackOnFailedOpen(Throwable e) {
		if (_conttainer != null) {
			_conttainer.OnFailedOpen(e);
		}
	}

	/**
	 * サーバーの広告ページを開く
	 * @param parent 親ビュー
	 * @param r 余白(left,top,right,bottom)
	 * @param adModel 広告のモード
	 * @param adLocation 広告枠のID
	 * @param vAlign 垂直方向表示位置
	 */
	public void openAdArea(ViewGroup parent, Rect r, ValdelixConsts.AdModel adModel, String adLocation, ValdelixConsts.AdVerticalAlign vAlign) {
		// Copies the user-agent parameters into a new list, then adds udid, ad_model, ad_location
		// and, only when vAlign is given, vertical_align.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(ValdelixConnectionUtils.getUserAgentParameters(true));
		params.add(new BasicNameValuePair("udid", ValdelixSettings.getUdid()));
		params.add(new BasicNameValuePair("ad_model", String.valueOf(adModel.getAdModel())));
		params.add(new BasicNameValuePair("ad_location", adLocation));
		if (vAlign != null) {
			params.add(new BasicNameValuePair("vertical_align", String.valueOf(vAlign.getAlign())));
		}
		// the app list is the L-2 page, every other model the server's ad page
		ValdelixApiUrl.URL page = (adModel == ValdelixConsts.AdModel.LIST) ? ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX : ValdelixApiUrl.URL.AD_VIEW_PAGE;
		String url = ValdelixConnectionUtils.makeURL(page.getUrl(), false, params).toString();
		openAdAreaNative(parent, r, adModel, adLocation, vAlign, url);
	}

	/**
	 * 指定のURL(ネイティブ広告のテンプレート)で広告を開く
	 */
	public void openAdAreaNative(ViewGroup parent, Rect r, ValdelixConsts.AdModel adModel, String adLocation, ValdelixConsts.AdVerticalAlign vAlign, String url) {
		// The ad fills its parent; r's sides become margins, so Rect(0, 100, 0, 0) leaves 100
		// pixels above the ad and none elsewhere.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (r != null) {
			lp.setMargins(r.left, r.top, r.right, r.bottom);
		}
		// TOP aligns to the parent's top, MIDDLE centres vertically; any other value, null
		// included, adds no rule.
		if (vAlign == ValdelixConsts.AdVerticalAlign.TOP) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		} else if (vAlign == ValdelixConsts.AdVerticalAlign.MIDDLE) {
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		// RelativeLayout rules only work in a RelativeLayout parent, such as the layer
		// openActivity makes.
		parent.addView(this, lp);

		// Added after this view, so it is drawn above the page, centred in the same parent.
		_progressBar = new ProgressBar(_activity, null, android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		plp.addRule(RelativeLayout.CENTER_IN_PARENT);
		parent.addView(_progressBar, plp);
		_client.setProgressBar(_progressBar);

		// Pushed before loading; closeMain removes it, and closeInterstitial in
		// RecommendNetworkCore finds open views here by class.
		ValdelixAdViewUtils.adViewStackPush(_sdkType, this);
		LogUtils.debug("### ValdelixAdViewCore: open " + url);
		// a valdelix:// link (an own ad's tap) is handled as the page's own link would be
		if (!_client.shouldOverrideUrlLoading(this, url)) {
			loadUrl(url);
		}
	}

	/**
	 * Activityの全面に広告画面を開く
	 */
	public void openActivity(ViewGroup parent, Rect r, ValdelixConsts.AdModel adModel, String adLocation, ValdelixConsts.AdVerticalAlign vAlign) {
		// A null parent falls back to the activity's content view.
		ViewGroup p = (parent != null) ? parent : _activity.findViewById(android.R.id.content);
		// This black layer becomes the ad's parent; once closeMain removes the ad and progress bar
		// it is empty and is removed too.
		RelativeLayout bg = new RelativeLayout(_activity);
		bg.setBackgroundColor(Color.BLACK);
		p.addView(bg, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Set before openAdArea, so the client already knows the mode when the page starts
		// loading.
		_client.setIsActivityView();
		openAdArea(bg, r, adModel, adLocation, vAlign);
		// Focus lets the back-key listener receive key events while the ad is shown.
		bringAdViewToFront();
	}

	/**
	 * 閉じる前の画面の向きを保存する(閉じるときに戻す)
	 */
	public void saveOrientation(int orientation) {
		// closeMain passes this value back to setRequestedOrientation.
		_savedOrientation = orientation;
	}

	/** 広告を閉じて OnClosed を呼ぶ */
	public void close() {
		// OnClosed fires only when closeMain really closed, so a repeated close reports nothing.
		if (closeMain() && _conttainer != null) {
			_conttainer.OnClosed();
		}
	}

	/** 広告を閉じる(コールバックなし) */
	public void closeWithoutCallback() {
		closeMain();
	}

	private boolean closeMain() {
		if (_closed) {
			return false;
		}
		_closed = true;
		// Leaving the stack first lets the loop in closeInterstitial end, since a closed view is
		// no longer found there.
		ValdelixAdViewUtils.adViewStackRemove(_sdkType, this);
		if (_popup != null) {
			try {
				_popup.dismiss();
			} catch (IllegalArgumentException e) {
			}
			_popup = null;
		}
		// Restored only when an orientation was saved and an activity is known.
		if (_savedOrientation != null && _activity != null) {
			_activity.setRequestedOrientation(_savedOrientation);
		}
		stopLoading();
		// The layer that the subclass put under this view goes with it.
		ViewParent layer = getParent();
		if (layer instanceof ViewGroup) {
			((ViewGroup) layer).removeView(this);
			if (_progressBar != null) {
				((ViewGroup) layer).removeView(_progressBar);
			}
			// The layer is removed from its own parent only when nothing else is left in it; e.g.
			// openActivity's black layer holds just the ad and progress bar and goes, but a
			// caller's parent that still holds other views stays.
			ViewParent outer = layer.getParent();
			if (((ViewGroup) layer).getChildCount() == 0 && outer instanceof ViewGroup) {
				((ViewGroup) outer).removeView((View) layer);
			}
		}
		LogUtils.debug("### ValdelixAdViewCore: closed");
		return true;
	}

	public void setLoadComplete(boolean loadComplete) {
		_loadComplete = loadComplete;
	}

	/** 表示・非表示を指定する。読み込みが終わる前なら、終わったときに反映する */
	public void setAdVisible(boolean visible) {
		// The wish is stored; it is applied now only when loading is complete, otherwise a later
		// setNowVisibility call applies it.
		_visible = visible;
		if (_loadComplete) {
			setNowVisibility();
		}
	}

	public void setNowVisibility() {
		// INVISIBLE keeps the layout space; the parent gets the same value, so a black layer from
		// openActivity hides along with the ad.
		int v = _visible ? View.VISIBLE : View.INVISIBLE;
		setVisibility(v);
		ViewParent layer = getParent();
		if (layer instanceof View) {
			((View) layer).setVisibility(v);
		}
	}

	public void setProgressBarVisible() {
		if (_progressBar != null) {
			_progressBar.setVisibility(View.VISIBLE);
		}
		// The client is told as well as the bar being shown.
		_client.setProgressBarVisible();
	}

	public void setProgressBarInvisible() {
		if (_progressBar != null) {
			_progressBar.setVisibility(View.INVISIBLE);
		}
		// The client is told as well as the bar being hidden.
		_client.setProgressBarInvisible();
	}

	/** 広告(とそのレイヤー)を最前面にしてフォーカスを与える */
	public void bringAdViewToFront() {
		// The layer is raised first and the view second, so the view is on top inside a layer that
		// is on top of its siblings.
		ViewParent layer = getParent();
		if (layer instanceof View) {
			((View) layer).bringToFront();
		}
		bringToFront();
		requestFocus();
	}
}
