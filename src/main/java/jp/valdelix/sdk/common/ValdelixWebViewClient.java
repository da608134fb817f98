package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetwork;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ValdelixWebViewClient extends WebViewClient {
	/**
	 * Stored by onReceivedError together with the description; only the description is read later,
	 * as the message of the failure exception.
	 */
	private int mErrorCode;
	private String mErrorDescription;

	private Activity _activity = null;
	/**
	 * May be null; every callBack helper checks it before forwarding.
	 */
	private ValdelixListenerContainer _container;
	/**
	 * Set by setIsActivityView; gates the activity-level spinner in onPageStarted and
	 * onPageFinished.
	 */
	private boolean isactivity = false;
	/**
	 * Set in onReceivedError and read in onPageFinished, which runs after the error for the same
	 * load.
	 */
	private boolean mIsFailure = false;

	/**
	 * Set at most once; see setProgressBar.
	 */
	private ProgressBar pbar = null;

	public ValdelixWebViewClient(Activity activity, ValdelixListenerContainer container) {
		_activity = activity;
		_container = container;
	}

	/**
	 * Each callBack helper forwards to the container only when it is non-null, so a client built
	 * with a null container simply skips the callback.
	 */
	protected void callBackOnOpened() {
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnOpened()");
			_container.OnOpened();
		}
	}

	protected void callBackOnFailedOpen(Throwable e) {
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnFailedOpen()");
			_container.OnFailedOpen(e);
		}
	}

	protected void callBackOnClosed() {
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnClosed()");
			_container.OnClosed();
		}
	}

	protected void callBackOnClosedWithError(int errorCode, String description) {
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnClosedWithError()");
			_container.OnClosedWithError(errorCode, description);
		}
	}

	protected void callBackOnLoaded() {
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnLoaded()");
			_container.OnLoaded();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		LogUtils.debug("### webview client: shouldOverrideUrlLoading: " + url);

		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			LogUtils.printStackTrace(e);
			// An unparseable URL is handed back to the WebView unchanged.
			return false;
		}
		String scheme = uri.getScheme(); // valdelix
		String host = uri.getHost(); // ext-app
		String query = uri.getQuery(); // url=http://example.com/
		String path = uri.getPath(); // /  , /send or /close
		// Drops the leading slash so paths compare as "close", "send" or "movie"; for store links
		// the path instead holds the encoded target URI.
		if (path != null && path.startsWith("/")) {
			path = path.substring(1, path.length());
		}
		// URI.getPort returns -1 when the URL names no port, so the ext-app branch below matches
		// only URLs that spell out ":80".
		int port = uri.getPort(); // 80

		LogUtils.debug("### webview client: scheme: " + scheme);
		LogUtils.debug("### webview client: host: " + host);
		LogUtils.debug("### webview client: query: " + query);
		LogUtils.debug("### webview client: path: " + path);
		LogUtils.debug("### webview client: port: " + port);

		// L2 app index page: refresh the cached data when the country code changes
		if (ValdelixAdViewOwn.IsInitialize() && url.indexOf(ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX.getUrl()) >= 0) {
			if (query != null) {
				String[] params = query.split("&");
				String code = null;

				for (String param : params) {
					// Matches by substring, and the value is everything after "country_code=";
					// "a=1&country_code=JP" yields "JP", and a later match overwrites an earlier
					// one.
					if (param.indexOf("country_code") >= 0) {
						int startIndex = param.indexOf("country_code") + "country_code=".length();
						param = param.substring(startIndex);
						code = param;
					}
				}
				// A missing or empty code, or one equal to the stored setting, triggers no
				// refresh.
				if (code != null && code.length() >= 1) {
					if (!code.equals(ValdelixSettings.getCountryCode())) {
						changeDest();
					}
				}
			}

			// The index page always loads normally, whether or not a refresh was started.
			return false;
		}

		// Every path in this branch returns true, except a "#changeDest" URL whose path decodes,
		// which returns false.
		if ("valdelix".equals(scheme) && "ext-app".equals(host) && port == 80) {
			// An ad view closes itself; any other WebView only gets the OnClosed callback.
			if (path.equals("close") || path.startsWith("close/")) {
				LogUtils.debug("### webview client: ext-app/close \u306b\u3088\u308a\u9589\u3058\u3089\u308c\u307e\u3059");
				if (view instanceof ValdelixAdViewCore) {
					((ValdelixAdViewCore) view).close();
				} else {
					callBackOnClosed();
				}
				return true;
			} else if (path.equals("send") && query != null) {
				// Send the AN-3 request, then open the link URL

				String[] paramArray = query.split("&");
				if (paramArray != null) {
					String _url = null;
					String _suburl = null;
					String ad_id_from = null;
					String ad_id_to = null;
					String is_sdk = null;
					String ad_type = null;
					String ad_model = null;

					String system = null;
					String impression_id = null;
					String ad_location = null;
					String appli_id_to = null;
					String creative_id = null;
					String display_number = null;
					String incentive_type = null;
					String install_flg = null;

					// Each parameter is tested against every key by substring, and the value is
					// the text after "key=".
					for (String param : paramArray) {
						// The "< 3" bound keeps "suburl=..." from also being read as url: there
						// "url" starts at index 3, while in "url=..." it starts at 0.
						if (param.indexOf("url") >= 0 && param.indexOf("url") < 3) {
							int startIndex = param.indexOf("url") + "url=".length();
							_url = param.substring(startIndex);
						}
						// suburl is the endpoint that receives the tracking post below.
						if (param.indexOf("suburl") >= 0) {
							int startIndex = param.indexOf("suburl") + "suburl=".length();
							_suburl = param.substring(startIndex);
						}
						if (param.indexOf("ad_id_from") >= 0) {
							int startIndex = param.indexOf("ad_id_from") + "ad_id_from=".length();
							ad_id_from = param.substring(startIndex);
						}
						if (param.indexOf("ad_id_to") >= 0) {
							int startIndex = param.indexOf("ad_id_to") + "ad_id_to=".length();
							ad_id_to = param.substring(startIndex);
						}
						if (param.indexOf("is_sdk") >= 0) {
							int startIndex = param.indexOf("is_sdk") + "is_sdk=".length();
							is_sdk = param.substring(startIndex);
						}
						if (param.indexOf("ad_type") >= 0) {
							int startIndex = param.indexOf("ad_type") + "ad_type=".length();
							ad_type = param.substring(startIndex);
						}
						if (param.indexOf("ad_model") >= 0) {
							int startIndex = param.indexOf("ad_model") + "ad_model=".length();
							ad_model = param.substring(startIndex);
						}
						if (param.indexOf("system") >= 0) {
							int startIndex = param.indexOf("system") + "system=".length();
							system = param.substring(startIndex);
						}
						if (param.indexOf("impression_id") >= 0) {
							int startIndex = param.indexOf("impression_id") + "impression_id=".length();
							impression_id = param.substring(startIndex);
						}
						if (param.indexOf("ad_location") >= 0) {
							int startIndex = param.indexOf("ad_location") + "ad_location=".length();
							ad_location = param.substring(startIndex);
						}
						if (param.indexOf("appli_id_to") >= 0) {
							int startIndex = param.indexOf("appli_id_to") + "appli_id_to=".length();
							appli_id_to = param.substring(startIndex);
						}
						if (param.indexOf("creative_id") >= 0) {
							int startIndex = param.indexOf("creative_id") + "creative_id=".length();
							creative_id = param.substring(startIndex);
						}
						if (param.indexOf("display_number") >= 0) {
							int startIndex = param.indexOf("display_number") + "display_number=".length();
							display_number = param.substring(startIndex);
						}
						if (param.indexOf("incentive_type") >= 0) {
							int startIndex = param.indexOf("incentive_type") + "incentive_type=".length();
							incentive_type = param.substring(startIndex);
						}
						if (param.indexOf("install_flg") >= 0) {
							int startIndex = param.indexOf("install_flg") + "install_flg=".length();
							install_flg = param.substring(startIndex);
						}

					}

					// Link URL opened once the AN-3 request has completed
					String _url1 = _url + "?ad_id_from=" + ad_id_from;
					// Values are appended without re-encoding, and Java string concatenation
					// writes a key that was absent as the literal text "null".
					_url1 += "&ad_id_to=" + ad_id_to;
					_url1 += "&is_sdk=" + is_sdk;
					_url1 += "&ad_type=" + ad_type;
					_url1 += "&ad_model=" + ad_model;
					// For AN-3 parameters.
					List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
					// The post carries a different set of parameters from the link URL; only
					// ad_type and ad_model go into both.
					parameters.add(new BasicNameValuePair("system", system));
					parameters.add(new BasicNameValuePair("ad_type", ad_type));
					parameters.add(new BasicNameValuePair("impression_id", impression_id));
					parameters.add(new BasicNameValuePair("ad_model", ad_model));
					parameters.add(new BasicNameValuePair("ad_location", ad_location));
					parameters.add(new BasicNameValuePair("appli_id_to", appli_id_to));
					parameters.add(new BasicNameValuePair("creative_id", creative_id));
					parameters.add(new BasicNameValuePair("display_number", display_number));
					parameters.add(new BasicNameValuePair("incentive_type", incentive_type));
					parameters.add(new BasicNameValuePair("install_flg", install_flg));

					// Final copy so the anonymous handler can capture it.
					final String __url = _url1;
					// The handler loads the link URL whichever way the post ends, so only the log
					// output differs between outcomes.
					ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {
						@Override
						protected void onSuccess(JSONObject responseJson) {
							try {
								// getString throws JSONException when error_code is missing, and
								// the catch below still loads the link.
								if ("100000000".equals(responseJson.getString("error_code"))) {
									LogUtils.debug("########## Success : AN-3 Success. ##########");
									LogUtils.debug(responseJson.toString(4));
								} else {
									LogUtils.debug("########## Error 1 : AN-3 Error. ##########");
									LogUtils.debug(responseJson.toString(4));
								}
								view.loadUrl(__url);
							} catch (JSONException e) {
								LogUtils.debug("########## Error 2 : AN-3 Error. ##########");
								LogUtils.printStackTrace(e);
								view.loadUrl(__url);
							}
						}

						@Override
						protected void onFailure(Throwable e, JSONObject responseJson) {
							LogUtils.debug("########## Error 3 : AN-3 Error. ##########");
							// The stack trace is printed only when a response body came back.
							if (responseJson != null) {
								LogUtils.debug(responseJson.toString());
								LogUtils.printStackTrace(e);
							}
							view.loadUrl(__url);
						}
					};

					ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
					// Nothing in this method loads __url; only the handler does, so the WebView
					// stays on its current page until the post completes.
					client.post(_suburl, parameters, jsonhandler);

					LogUtils.debug("### webview client: ext-app/send open URL : " + _url1);
					return true;
				}
			}

			// Matches "#changeDest" anywhere after the first character; if decoding the path
			// fails, handling falls through to the checks below.
			if (url.indexOf("#changeDest") > 0) {
				changeDest();
				try {
					String _subUrl = URLDecoder.decode(path, "utf-8");
					LogUtils.debug("### webview client: changeDest open URL : " + _subUrl);
					view.loadUrl(_subUrl);
					return false;
				} catch (UnsupportedEncodingException e) {
					// do nothing.
				}
			}

			// Play the video behind a video link
			if (path.equals("movie") && query != null) {
				// The whole query is the resource id: ".../movie?abc" yields "abc". _container
				// must be non-null here, because its listener is read directly.
				final String resourceId = query;
				RecommendNetwork.openVideoActivty(_activity, resourceId, _container.getwebViewListener2());
				
				return true;
			}

			// Query parameters decide between launching an installed app and recording ad ids
			// before the store is opened.
			if (query != null) {
				String[] params = query.split("&");
				if (params != null) {
					String packageName = null; // default_package
					boolean isInstalled = false;
					String adIdFrom = null;
					String countryCode = null;
					String categoryId = null;
					String adType = null;
					String launch_class = null;

					for (String param : params) {
						if (param.indexOf("default_package") >= 0) {
							int startIndex = param.indexOf("default_package") + "default_package=".length();
							packageName = param.substring(startIndex);
							// isInstalled turns true once any default_package value names an
							// installed app.
							if (Utils.isInstalledAppli(packageName)) {
								isInstalled = true;
							}
						}

						if (param.indexOf("ad_id_from") >= 0) {
							int startIndex = param.indexOf("ad_id_from") + "ad_id_from=".length();
							adIdFrom = param.substring(startIndex);
						}

						if (param.indexOf("country_code") >= 0) {
							int startIndex = param.indexOf("country_code") + "country_code=".length();
							countryCode = param.substring(startIndex);
						}

						if (param.indexOf("category_id") >= 0) {
							int startIndex = param.indexOf("category_id") + "category_id=".length();
							categoryId = param.substring(startIndex);
						}

						if (param.indexOf("ad_type") >= 0) {
							int startIndex = param.indexOf("ad_type") + "ad_type=".length();
							adType = param.substring(startIndex);
						}
						if (param.indexOf("launch_class") >= 0) {
							int startIndex = param.indexOf("launch_class") + "launch_class=".length();
							param = param.substring(startIndex);
							launch_class = param;
						}
					}

					// Launching needs a package, a launch class and an installed package;
					// otherwise, when adIdFrom and categoryId are both present, the ids are stored
					// and the store page still opens below.
					if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(launch_class) && isInstalled) {
						// Launch the already installed app
						try {
							LogUtils.debug("### webview client: \u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u6e08\u306a\u306e\u3067\u8d77\u52d5\u3057\u307e\u3059 : "
									+ launch_class);
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.setClassName(packageName, launch_class);
							// The launched activity is started with FLAG_ACTIVITY_NEW_TASK, so it
							// runs in its own task.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							_activity.startActivity(intent);

							// The ad view closes only after a successful start; when the launch
							// fails, the exception is logged, true is still returned and the view
							// stays open.
							if (view instanceof ValdelixAdViewScreen) {
								((ValdelixAdViewScreen) view).close();
							} else if (view instanceof ValdelixAdViewCore) {
								((ValdelixAdViewCore) view).close();
							}
							return true;
						} catch (ActivityNotFoundException e) {
							LogUtils.printStackTrace(e);
							return true;
						} catch (Exception e) {
							LogUtils.printStackTrace(e);
							return true;
						}
					} else if (!TextUtils.isEmpty(adIdFrom) && !TextUtils.isEmpty(categoryId)) {
						Adid adids = new Adid(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
						// countryCode and adType may be null here; only adIdFrom and categoryId
						// are checked.
						adids.writeAdId(adIdFrom, countryCode, categoryId, adType);
					}
				}
			}

			// Open the store page
			try {
				LogUtils.debug("### webview client: \u30b9\u30c8\u30a2\u306b\u79fb\u52d5\u3057\u307e\u3059" + path);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(path, "utf-8")));
				_activity.startActivity(intent);

				if (view instanceof ValdelixAdViewScreen) {
					((ValdelixAdViewScreen) view).close();
				} else if (view instanceof ValdelixAdViewCore) {
					((ValdelixAdViewCore) view).close();
				}
			} catch (Exception e) {
				LogUtils.printStackTrace(e);
			}
			return true;
		}

		// Other schemes, hosts or ports load in the WebView as usual.
		return false;
	}

	// Clears the cached ad data and rebuilds it for the new country_code
	private void changeDest() {
		LogUtils.debug("### webview client: change country_code");

		// Cached data and the JSON cache are cleared before the rebuild is requested.
		ValdelixAdViewOwn.clearAllData();
		ValdelixAdViewOwn.removeJsonCache();

		// Both handler methods are empty, so the result of the rebuild is not reported from here.
		ValdelixNetworkHandler _handler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {

			}

			@Override
			public void onFailure(Throwable e) {

			}
		};
		RecommendNetwork.makeNativeAdDataCache(_handler);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Marks an ad view as not yet loaded and shows its own spinner on the UI thread; activity
		// views also get the shared spinner, built on first use.
		super.onPageStarted(view, url, favicon);
		if (view instanceof ValdelixAdViewCore) {
			final ValdelixAdViewCore webView = (ValdelixAdViewCore) view;
			webView.setLoadComplete(false);

			_activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					webView.setProgressBarVisible();
				}
			});
		}
		if (isactivity) {
			initprogressbar();
		}
		LogUtils.debug("# onPageStarted: " + url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Hides the activity spinner whether the load succeeded or failed.
		super.onPageFinished(view, url);
		if (isactivity) {
			setProgressBarInvisible();
		}

		// The early return skips the opened and loaded callbacks and all view updates below.
		if (mIsFailure) {
			LogUtils.debug("### webview client: onPageFinished: \u30a8\u30e9\u30fc\u30da\u30fc\u30b8\u51e6\u7406\u3092\u3057\u307e\u3059: "
					+ url);
			callBackOnFailedOpen(new ValdelixException(mErrorDescription));

			LogUtils.debug("### onPageFinished: View \u3092\u9589\u3058\u307e\u3059");
			if (view instanceof ValdelixAdViewCore) {
				((ValdelixAdViewCore) view).closeWithoutCallback();
			}
			return;
		} else {
			// Custom-scheme URLs never count as an opened page. With a second listener present,
			// OnOpened is sent only when the container is not canceled.
			if (!url.startsWith("valdelix:")) {
				if (_container != null && _container.getwebViewListener2() != null) {
					if (!_container.isCanceled()) {
						callBackOnOpened();
					}
				} else {
					callBackOnOpened();
				}
			}
		}

		if (view instanceof ValdelixAdViewCore) {
			final ValdelixAdViewCore webView = (ValdelixAdViewCore) view;
			// View state and stacking are changed on the activity's UI thread.
			_activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					webView.setLoadComplete(true);
					webView.setNowVisibility();
					webView.setProgressBarInvisible();
					// An interstitial always comes to the front; any other full-screen view comes
					// forward only if the scan below allows it.
					if (webView instanceof ValdelixAdViewInterstitial) {
						webView.bringAdViewToFront();
					} else {
						if (webView.isFullScreen()) {
							boolean shouldGetFocus = true;

							// Scans the stack for full-screen views only; the first one that is
							// focused, or that is an interstitial while this view is a screen
							// view, blocks the focus.
							List<ValdelixAdViewCore> adViewList = ValdelixAdViewUtils.getAllAdViewStack();
							for (ValdelixAdViewCore adView : adViewList) {
								if (!adView.isFullScreen()) {
									continue;
								}

								// Another full screen ad view already has the focus
								if (adView.isFocused()) {
									shouldGetFocus = false;
									break;
								}

								// A screen ad view does not come before an interstitial
								if (webView instanceof ValdelixAdViewScreen && adView instanceof ValdelixAdViewInterstitial) {
									shouldGetFocus = false;
									break;
								}

							}

							if (shouldGetFocus) {
								webView.bringAdViewToFront();
							}
						}
					}

					// OnLoaded is sent only for ad views, only with a second listener, and only
					// when the container is not canceled.
					if (_container != null && _container.getwebViewListener2() != null) {
						if (!_container.isCanceled()) {
							callBackOnLoaded();
						}
					}
				}
			});
		}

		LogUtils.debug("### webview client: onPageFinished: " + url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// No callback is sent here; the failure is reported when onPageFinished runs.
		mIsFailure = true;
		mErrorCode = errorCode;
		mErrorDescription = description;

		LogUtils.debug("### webview client: onReceivedError: " + description);
	}

	/**
	 * The first bar set wins, and later calls are ignored, so initprogressbar builds the overlay
	 * only once.
	 */
	public void setProgressBar(ProgressBar pb) {
		if (pbar != null)
			return;
		pbar = pb;
	}

	public void setProgressBarVisible() {
		setProgressBarVisibility(View.VISIBLE);
	}

	public void setProgressBarInvisible() {
		setProgressBarVisibility(View.INVISIBLE);
	}

	/**
	 * Does nothing until a bar has been set.
	 */
	private void setProgressBarVisibility(int v) {
		if (pbar == null)
			return;
		pbar.setVisibility(v);
	}

	/**
	 * Without this call, onPageStarted and onPageFinished leave the activity spinner alone.
	 */
	public void setIsActivityView() {
		isactivity = true;
	}

	public void initprogressbar() {
		if (pbar != null)
			return;
		// Does nothing when a bar already exists or the activity has no content view.
		ViewGroup p = _activity.findViewById(android.R.id.content);
		if (p == null)
			return;

		// A full-size RelativeLayout on top of the content lets the spinner be centered over the
		// whole screen.
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout layout2 = new RelativeLayout(_activity);
		p.addView(layout2, layoutParam);

		ProgressBar _pbar = new ProgressBar(_activity, null, android.R.attr.progressBarStyle);
		_pbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		layout2.addView(_pbar, layoutParam);
		_pbar.bringToFront();

		// Storing the bar makes every later call return at the first check.
		setProgressBar(_pbar);

		// Shown at once because this runs from onPageStarted, and onPageFinished hides it.
		setProgressBarVisible();
	}
}
