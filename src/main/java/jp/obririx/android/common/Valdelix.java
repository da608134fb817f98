/*
 * Wraps the ValdelixNetwork and RecommendNetwork SDK calls for an app list, a rectangle ad area
 * shown inside a PopupWindow, and interstitials, plus polling of their status. Static onCreate
 * must run before initialize so the SANDBOX or RELEASE choice read from manifest meta-data is
 * already set, and the Activity forwards onResume and onActivityResult. The constructor records
 * the newest instance in s_instance, and SDK close callbacks use it to tear down the ad area.
 * startUpdateInformation fires six asynchronous queries, and each one clears its own bit of
 * m_isCheckingInformation when it answers. getAllData packs those flags and counts into an 11-byte
 * array for the game to read.
 */
package jp.obririx.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.valdelix.sdk.valdelix.ValdelixNetwork;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.obririx.AndroidUtil;
import jp.obririx.Logger;

/**
 * Valdelix SDKのラッパークラス。
 * Activityのライフサイクルから以下のように呼ぶこと。
 * protected void onResume() {
 *     Valdelix.onResume();
 * protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 * 		super.onActivityResult(requestCode, resultCode, data);
 * 		Valdelix.onActivityResult(requestCode, resultCode, data);
 */
public class Valdelix {
	// 初期化時に使用するコードです。
	private static final String APP_ID = "YOUR_VALDELIX_APP_ID";
	/**
	 * Put in front of every message written by LogV, LogW and LogE.
	 */
	private static final String LOG_PREFIX = "Valdelix / ";

	/**
	 * Set by the constructor, so a second construction replaces the first and logs an error;
	 * onDisappearAdArea closes the ad area through this reference.
	 */
	private static Valdelix s_instance = null;

	// ログを出力する/しない
	// MasterBuild時にはfalseになる。
	private static boolean s_outputLog = true;

	/** m_isCheckingInformation で使用する取得中フラグ
	 */
	private static final int BIT_CHECKING_APP_LIST_STATUS = 0x1;
	private static final int BIT_CHECKING_AD_STATUS_RECTANGLE = 0x2;
	private static final int BIT_CHECKING_AD_STATUS_INTERSTITIAL = 0x4;
	private static final int BIT_CHECKING_UNREAD_COUNT_APP_LIST = 0x8;
	private static final int BIT_CHECKING_UNREAD_COUNT_AD_AREA = 0x10;
	private static final int BIT_CHECKING_UNREAD_COUNT_INTERSTITIAL = 0x20;
	/**
	 * Six bits, 0x3F, one per query in startUpdateInformation; each callback clears only its own
	 * bit, so 0 means all six have answered, whether they succeeded or failed.
	 */
	private static final int BIT_CHECKING_ALL = BIT_CHECKING_APP_LIST_STATUS
			| BIT_CHECKING_AD_STATUS_RECTANGLE | BIT_CHECKING_AD_STATUS_INTERSTITIAL
			| BIT_CHECKING_UNREAD_COUNT_APP_LIST | BIT_CHECKING_UNREAD_COUNT_AD_AREA
			| BIT_CHECKING_UNREAD_COUNT_INTERSTITIAL;

	/** MasterBuildかどうか<br>
	 * true → RELEASE環境で行う<br>
	 * false → SANDBOX環境で行う<br>
	 */
	private static AtomicBoolean s_isMasterBuild = new AtomicBoolean(false);
	/** アプリイメージリンクSDKの初期化済みか<br>
	 * 初期化のonSuccess()で値がtrueに変わる<br>
	 */
	private static AtomicBoolean s_isInitialized = new AtomicBoolean(false);

	/**
	 * ログ出力関数
	 * long型とかの値もフォーマットした上でそのまま書ける
	 */
	private static void LogV(String fmt, Object... obj) {
		// Every log call returns here once onCreate has turned logging off for a master build.
		if (s_outputLog == false)
			return;
		// With no arguments the message is printed verbatim and is not passed to String.format, so
		// text containing '%' that was built by concatenation can't break formatting; LogV("%d",
		// 5) prints "5".
		Logger.v(LOG_TAG, LOG_PREFIX + (obj.length == 0 ? fmt : String.format(fmt, obj)));
	}
	private static void LogW(String fmt, Object... obj) {
		if (s_outputLog == false)
			return;
		Logger.w(LOG_TAG, LOG_PREFIX + (obj.length == 0 ? fmt : String.format(fmt, obj)));
	}
	private static void LogE(String fmt, Object... obj) {
		if (s_outputLog == false)
			return;
		Logger.e(LOG_TAG, LOG_PREFIX + (obj.length == 0 ? fmt : String.format(fmt, obj)));
	}
	private final static String LOG_TAG = "";

	/**
	 * 広告エリアの背景色。
	 * 完全透過。
	 */
	private final static int m_adAreaBgColor = Color.argb(0, 0, 0, 0);

	/**
	 * ゲームから、アプリイメージリンクの状況をまとめて受け取るためのデータです。
	 */
	private byte[] m_allData = new byte[11];
	/** 情報取得中のフラグ（BIT_CHECKING_*）
	 */
	private int m_isCheckingInformation;
	/**
	 * Reset to false by startUpdateInformation and set to true only when the matching status query
	 * returns the Integer 1.
	 */
	private AtomicBoolean m_canDisplayAppList;
	private AtomicBoolean m_canDisplayAdArea;
	private AtomicBoolean m_canDisplayInterstitial;
	/**
	 * Filled from the getUnreadCount callbacks; getAllData caps each count at 127 when packing it.
	 */
	private int m_unreadCountAppList;
	private int m_unreadCountAdArea;
	private int m_unreadCountInterstitial;

	/**
	 * 広告エリア・インタースティシャルの表示中フラグ
	 * 多重に開かないために使用されます
	 */
	private AtomicBoolean m_isDisplayingAdArea;
	/**
	 * Set to true in the interstitial's onOpened and back to false by every failure or close
	 * callback.
	 */
	private AtomicBoolean m_isDisplayingInterstitial;

	/**
	 * 広告エリア部分のレイアウトとその親となるポップアップ。
	 */
	private LinearLayout m_linearLayoutForAdArea;
	/**
	 * Both are created on the UI thread in openAdArea and set back to null by closeAdArea.
	 */
	private PopupWindow m_popupWindowForAdArea;

	public Valdelix() {
		if (s_instance != null) {
			LogE("Appli...'s instance is not null!");
		}
		// Registers this object for the static callback path in onDisappearAdArea.
		s_instance = this;

		// 各種フラグ等の初期化
		m_isCheckingInformation = 0;
		m_canDisplayAppList = new AtomicBoolean(false);
		m_canDisplayAdArea = new AtomicBoolean(false);
		m_canDisplayInterstitial = new AtomicBoolean(false);
		m_unreadCountAppList = 0;
		m_unreadCountAdArea = 0;
		m_unreadCountInterstitial = 0;

		m_isDisplayingAdArea = new AtomicBoolean(false);
		m_isDisplayingInterstitial = new AtomicBoolean(false);
	}

	/**
	 * manifestより取得： アプリイメージリンクの動作モード<br>
	 *   0以外  RELEASE環境で動作<br>
	 *   0      SANDBOX環境で動作<br>
	 */
	public static void onCreate(Context c) {
		// MasterBuildは0(SANDBOX)か0以外(RELEASE)
		int masterBuild = 0;
		// Any exception while reading or parsing, such as missing or non-numeric meta-data, leaves
		// masterBuild at 0, which selects SANDBOX.
		try {
			masterBuild = Integer.parseInt(AndroidUtil.getMetaData(c, "MasterBuild"));
		}
		catch (Exception e) {
			LogW("Failed to parseInt \"MasterBuild\".");
		}
		// Any non-zero value, for example 1 or -1, selects RELEASE and turns logging off.
		if (masterBuild != 0) {
			s_isMasterBuild.set(true);
			// Nothing in this class turns logging back on once it is off.
			s_outputLog = false; // MasterBuildではログを出力しない
		} else {
			s_isMasterBuild.set(false);
		}

		// In a master build logging is already off here, so this line is printed only for SANDBOX.
		LogV("onCreate : MasterBuild is " + masterBuild);
	}

	/**
	 * アプリイメージリンクを初期化します。
	 */
	public final void initialize(Context c) {
		// Reads the flag that onCreate set; if onCreate has not run, it stays false and SANDBOX is
		// used.
		ValdelixConsts.Environment env = ValdelixConsts.Environment.SANDBOX;
		if (s_isMasterBuild.get()) {
			env = ValdelixConsts.Environment.RELEASE;
		}
		LogV("Environment = " + env.toString());

		// Runs asynchronously; s_isInitialized becomes true only on success and is reported as
		// byte 10 of getAllData, while a failure is only logged and leaves it false.
		ValdelixNetwork.initialize(c, APP_ID, env, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object object) {
				// SDKの初期化の完了時にコールされる。
				LogV("Initialize finished successfully.");
				s_isInitialized.set(true);
			}
			@Override
			public void onFailure(Throwable error) {
				// 初期化失敗時の処理。
				LogW("Initialize failed. (" + error.getMessage() + ")");
			}
		});
	}

	/**
	 * アプリイメージリンクのレジューム処理
	 * Activity#onResumeからこの関数を呼ぶこと
	 */
	public static void onResume() {
		ValdelixNetwork.resume();
	}

	/**
	 * アプリイメージリンクのコールバック処理
	 * Activity#onActivityResultからこの関数を呼ぶこと
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		ValdelixNetwork.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * アプリイメージリンク用のUserIDを設定します。
	 *     SDKはString型にしか対応していないから、文字列に変換して渡す。
	 */
	public final void setUserId(int useId) {
		// The SDK takes only strings, so the int is converted to its decimal text, for example 42
		// becomes "42".
		String userId = "" + useId;
		ValdelixNetwork.setUserId(userId);

		LogV("Set UserID : " + userId);
	}

	/** openAppList
	 * アプリリストを開くとき（ボタン押下時とか）に呼びます。
	 * @param activity 表示元のActivity
	 */
	public final void openAppList(final Activity activity, final String tagName) {
		LogV("openAppList adLocation = " + tagName);
		// The callbacks only log and keep no state, so nothing here stops repeated calls from
		// opening the list again.
		RecommendNetwork.openAppList(activity, tagName, new ValdelixWebViewListener3() {
			@Override
			public void onSoundUseStarted(final ValdelixListenerContainer listenerContainer) {
				LogV("openAppList - onSoundUseStarted");
			}
			@Override
			public void onSoundUseFinished(final ValdelixListenerContainer listenerContainer) {
				LogV("openAppList - onSoundUseFinished");
			}
			@Override
			public void onOpened(final ValdelixListenerContainer listenerContainer) {
				LogV("openAppList - onOpened");
			}
			@Override
			public void onLoaded(final ValdelixListenerContainer listenerContainer) {
				LogV("openAppList - onLoaded");
			}
			@Override
			public void onFailedOpen(final ValdelixListenerContainer listenerContainer,
					final int errorCode, final String description, final Throwable error) {
				LogW("openAppList - onFailedOpen");
				LogW("errorCode = " + errorCode);
				LogW("description = " + description);
				LogW("Throwable = " + error.toString());
			}
			@Override
			public void onFailed(final ValdelixListenerContainer listenerContainer,
					final int errorCode, final String description, final Throwable error) {
				LogW("openAppList - onFailed");
				LogW("errorCode = " + errorCode);
				LogW("description = " + description);
				LogW("Throwable = " + error.toString());
			}
			@Override
			public void onClosedWithError(final ValdelixListenerContainer listenerContainer,
					final int errorCode, final String description) {
				LogW("openAppList - onClosedWithError");
				LogW("errorCode = " + errorCode);
				LogW("description = " + description);
			}
			@Override
			public void onClosed(final ValdelixListenerContainer listenerContainer) {
				LogV("openAppList - onClosed");
			}
		});
	}

	/**
	 * 広告エリアを開くとき（ボタン押下時とか）に呼びます。
	 * ポップアップを指定位置・サイズで表示し、その中に広告エリアを開きます。
	 * @param activity		表示元のActivity
	 */
	public final void openAdArea(final Activity activity, int x, int y, int w, int h) {
		// Stops a second popup from being created while the flag shows one is open.
		if (m_isDisplayingAdArea.get()) {
			// 既にエリアが開かれている
			return;
		}

		LogV("openAdArea (xywh = "+ x + ", " + y + ", " + w + ", " + h + ")");

		// View and popup work has to happen on the UI thread, so this runs through runOnUiThread
		// whatever thread the caller is on.
		activity.runOnUiThread(new Runnable() {
			private Activity activity;
			private int x, y;  // 表示位置
			private int w, h;  // 表示サイズ
			// Copies the arguments into the runnable's fields and returns the runnable itself, so
			// it can be created and configured in one expression.
			public Runnable set(Activity activity, int x, int y, int w, int h) {
				this.activity = activity;
				this.x = x;
				this.y = y;
				this.w = w;
				this.h = h;
				return this;
			}
			@Override
			public void run() {
				// 親レイアウトとポップアップの設定を行ってから開く。

				// 画面の高さ取得（位置合わせ用）
				WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				Point size = new Point();
				// getRealSize gives the full display height including system bars, and that height
				// is used for the offset below.
				display.getRealSize(size);
                final int screenHeight = size.y;

				m_linearLayoutForAdArea = new LinearLayout(activity);
				// The layout fills the popup, whose size is set from w and h below.
				m_linearLayoutForAdArea.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT));
				m_linearLayoutForAdArea.setBackgroundColor(m_adAreaBgColor);

				m_popupWindowForAdArea = new PopupWindow(activity);
				m_popupWindowForAdArea.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				m_popupWindowForAdArea.setContentView(m_linearLayoutForAdArea);
				m_popupWindowForAdArea.setWidth(w);
				m_popupWindowForAdArea.setHeight(h);
				// showAsDropDown places the popup below the decor view; when that view fills the
				// screen, a y-offset of -screenHeight + y moves the popup up so its top sits y
				// pixels from the top of the screen, for example screenHeight 1920 and y 100 give
				// an offset of -1820.
				m_popupWindowForAdArea.showAsDropDown(
						activity.getWindow().getDecorView(),
						x,
						-screenHeight + y);

				// The ad goes into m_linearLayoutForAdArea, which the popup has already sized and
				// placed; the tag "ADL_TOP" is the same one the unread-count query uses for the ad
				// area.
				RecommendNetwork.openAdArea (
						activity,	    //表示するエリアのあるActivity
						m_linearLayoutForAdArea,  //表示するエリアのViewGroup
						new Rect(0,0,0,0), //表示エリアの座標位置(実機上の座標系)
						ValdelixConsts.AdModel.AREA_RECTANGLE, //広告の種類(矩形エリア)
						"ADL_TOP",  //広告を表示するタグ名
						ValdelixConsts.AdVerticalAlign.MIDDLE, //縦の余白調整(上に詰める/真ん中/下に詰める)
						new ValdelixWebViewListener() {
							private Activity activity;
							// Same pattern as the outer runnable: it stores the activity so the
							// callbacks can pass it on when they close the area.
							public ValdelixWebViewListener set(Activity activity) {
								this.activity = activity;
								return this;
							}
							@Override
							public void OnOpened()  {
								LogV("openAdArea - onOpened");
							}
							@Override
							public void OnFailedOpen(Throwable error) {
								LogW("openAdArea - onFailedOpen %s", error.toString());
								// A failed open, a close and a close with error all go through
								// onDisappearAdArea, so the popup is removed and the displaying
								// flag is reset.
								onDisappearAdArea(activity);
							}
							@Override
							public void OnClosed()	{
								LogV("openAdArea - onClosed");
								onDisappearAdArea(activity);
							}
							@Override
							public void OnClosedWithError(int errorCode, String description) {
								LogW("openAdArea - onCloseWithError");
								onDisappearAdArea(activity);
							}
						}.set(activity));

			}}.set(activity, x, y, w, h));

		// The flag is set on the calling thread right after the runnable is posted, so a second
		// call is rejected even before the popup exists.
		m_isDisplayingAdArea.set(true);
	}

	/**
	 * onClosed, onCloseWithError等で呼び、エリアを閉じる。
	 */
	private static void onDisappearAdArea(Activity activity) {
		// With no instance registered there is nothing to close, and the call does nothing.
		if (s_instance != null) {
			s_instance.closeAdArea(activity);
		}
	}

	/**
	 * アプリでエリアが用済みとなったときに呼んでも
	 * いいかもしれない。
	 */
	public final void closeAdArea(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			private Activity activity;
			public Runnable set(Activity activity) {
				this.activity = activity;
				return this;
			}
			@Override
			public void run() {
				// The null checks make repeated closes harmless; closing an area that was never
				// opened only clears the flag.
				if (m_linearLayoutForAdArea != null) {
					RecommendNetwork.closeAdArea(activity, m_linearLayoutForAdArea);
					m_linearLayoutForAdArea = null;
				}
				if (m_popupWindowForAdArea != null) {
					m_popupWindowForAdArea.dismiss();
					m_popupWindowForAdArea = null;
				}
				// The flag is cleared only after teardown, on the UI thread, and from then on
				// openAdArea may open the area again.
				m_isDisplayingAdArea.set(false);
			}
		}.set(activity));
	}

	public final void setAdAreaVisible(final Activity activity, boolean canVisible) {
		// Does nothing unless openAdArea has marked the area as displayed.
		if (!m_isDisplayingAdArea.get()) {
			// そもそも開始されていない。
			return;
		}

		LogV("setAdAreaVisible(" + (canVisible ? "true)" : "false)"));
		activity.runOnUiThread(new Runnable() {
			private Activity activity;
			private boolean visible;
			public Runnable set(Activity activity, boolean visible) {
				this.activity = activity;
				this.visible = visible;
				return this;
			}
			@Override
			public void run() {
				if (m_linearLayoutForAdArea != null) {
					RecommendNetwork.setAdAreaVisible(activity, m_linearLayoutForAdArea, visible);
				}
				if (m_popupWindowForAdArea != null) {
					// 非表示中はポップアップがタッチを受け付けないようにする
					m_popupWindowForAdArea.setTouchable(visible);
					m_popupWindowForAdArea.update();
				}
			}
		}.set(activity, canVisible));
	}

	/** openInterstitial
	 * インタースティシャル広告を開くとき（ボタン押下時とか）に呼びます。
	 * @param p_activity 表示元のActivity
	 * @param pos_x      x座標
	 * @param pos_y      y座標
	 * @param width      表示する一辺の大きさ
	 */
	public final void openInterstitial(final Activity p_activity,
			final int pos_x, final int pos_y, final int width) {
		// The log comes before the guard, so calls that are ignored still log.
		LogV("openInterstitial (x=" + pos_x + ", y=" + pos_y + ", side_length=" + width + ")");
		if (m_isDisplayingInterstitial.get()) {
			// 既に開かれている
			return;
		}

		// The tag "ADL_RESULT" matches the interstitial unread-count query, and width gives the
		// length of the ad's shorter side in pixels.
		RecommendNetwork.openInterstitial(p_activity, "ADL_RESULT",
				new Point(pos_x, pos_y), //広告の表示位置(実機上の座標系)
				width, //広告の短い方の辺の長さ（単位：ピクセル）
				ValdelixConsts.AdVerticalAlign.TOP, //縦の余白調整(上に詰める/真ん中/下に詰める)
				new ValdelixWebViewListener3() {
					@Override
					public void onSoundUseStarted(
							final ValdelixListenerContainer listenerContainer) {
						LogV("openInterstitial - onSoundUseStarted");
					}
					@Override
					public void onSoundUseFinished(
							final ValdelixListenerContainer listenerContainer) {
						LogV("openInterstitial - onSoundUseFinished");
					}
					@Override
					public void onOpened(
							final ValdelixListenerContainer listenerContainer) {
						LogV("openInterstitial - onOpened");
						// The flag is set only when the SDK reports the ad as open, so calls made
						// before that are not blocked by the guard above.
						m_isDisplayingInterstitial.set(true);
					}
					@Override
					public void onLoaded(
							final ValdelixListenerContainer listenerContainer) {
						LogV("openInterstitial - onLoaded");
					}
					@Override
					public void onFailedOpen(
							final ValdelixListenerContainer listenerContainer,
							final int errorCode, final String description, final Throwable error) {
						LogW("openInterstitial - onFailedOpen");
						LogW("errorCode = " + errorCode);
						LogW("description = " + description);
						LogW("Throwable.toString = " + error.toString());
						// Every failure or close callback clears the flag, which lets
						// openInterstitial open an ad again.
						m_isDisplayingInterstitial.set(false);
					}
					@Override
					public void onFailed(
							final ValdelixListenerContainer listenerContainer,
							final int errorCode, final String description, final Throwable error) {
						LogW("openInterstitial - onFailed");
						LogW("errorCode = " + errorCode);
						LogW("description = " + description);
						LogW("Throwable.toString = " + error.toString());
						m_isDisplayingInterstitial.set(false);
					}
					@Override
					public void onClosedWithError(
							final ValdelixListenerContainer listenerContainer,
							final int errorCode, final String description) {
						LogW("openInterstitial - onClosedWithError");
						LogW("errorCode = " + errorCode);
						LogW("description = " + description);
						m_isDisplayingInterstitial.set(false);
					}
					@Override
					public void onClosed(
							final ValdelixListenerContainer listenerContainer) {
						LogV("openInterstitial - onClosed");
						m_isDisplayingInterstitial.set(false);
					}
				});
	}

	/** このタイミングで情報を取得する。
	 *  取得状況は getAllData で受け取る。
	 */
	public final void startUpdateInformation(Activity activity) {
		// 情報の用意
		m_isCheckingInformation = BIT_CHECKING_ALL;
		// Previous results are reset so stale values can't survive into this round; the six
		// requests below are all sent without waiting for one another.
		m_canDisplayAppList.set(false);
		m_canDisplayAdArea.set(false);
		m_canDisplayInterstitial.set(false);
		m_unreadCountAppList = 0;
		m_unreadCountAdArea = 0;
		m_unreadCountInterstitial = 0;

		// アプリリストの表示状況の取得
		RecommendNetwork.getAppListStatus(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object object) {
				LogV("getAppListStatus finished successfully.");
				if (object instanceof Integer) {
					Integer status = (Integer) object;
					LogV("status : " + status);
					// Only a status of 1 marks the app list as displayable; any other value, or a
					// non-Integer result, leaves it false.
					switch (status) {
					case 1:
						m_canDisplayAppList.set(true);
						break;
					default:
						break;
					}
				}
				// The bit is cleared on both success and failure, so byte 1 of getAllData can
				// reach 0 even when queries fail; for example 0x3F & ~0x1 leaves 0x3E.
				m_isCheckingInformation = m_isCheckingInformation & ~BIT_CHECKING_APP_LIST_STATUS;
			}
			@Override
			public void onFailure(Throwable error) {
				LogW("getAppListStatus failed." + error.getMessage());
				m_isCheckingInformation = m_isCheckingInformation & ~BIT_CHECKING_APP_LIST_STATUS;
			}
		});
		// アドエリアの表示状況の取得
		RecommendNetwork.getAdStatus(ValdelixConsts.AdModel.AREA_RECTANGLE, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object object) {
				LogV("getAdStatus(RECTANGLE) finished successfully.");
				if (object instanceof Integer) {
					Integer adStatus = (Integer) object;
					LogV("adStatus(RECTANGLE) " + adStatus);
					switch (adStatus) {
					case 1:
						m_canDisplayAdArea.set(true);
						break;
					default:
						break;
					}
				}
				m_isCheckingInformation = m_isCheckingInformation & ~BIT_CHECKING_AD_STATUS_RECTANGLE;
			}
			@Override
			public void onFailure(Throwable error) {
				LogW("getAdStatus(RECTANGLE) failed." + error.getMessage());
				m_isCheckingInformation = m_isCheckingInformation & ~BIT_CHECKING_AD_STATUS_RECTANGLE;
			}
		});
		// インタースティシャルの表示状況の取得
		RecommendNetwork.getAdStatus(ValdelixConsts.AdModel.INTERSTITIAL, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object object) {
				LogV("getAdStatus(INTERSTITIAL) finished successfully.");
				if (object instanceof Integer) {
					final Integer adStatus = (Integer) object;
					LogV("adStatus(INTERSTITIAL) " + adStatus);
					switch (adStatus) {
					case 1:
						m_canDisplayInterstitial.set(true);
						break;
					default:
						break;
					}
				}
				m_isCheckingInformation = m_isCheckingInformation & ~BIT_CHECKING_AD_STATUS_INTERSTITIAL;
			}
			@Override
			public void onFailure(Throwable error) {
				LogW("getAdStatus(INTERSTITIAL) failed." + error.getMessage());
				m_isCheckingInformation = m_isCheckingInformation & ~BIT_CHECKING_AD_STATUS_INTERSTITIAL;
			}
		});
		// アプリリストの未読数を取得
		RecommendNetwork.getUnreadCount(ValdelixConsts.AdModel.LIST, "ADL_OTHER",
				new ValdelixNetworkHandler() {
					@Override
					public void onSuccess(Object object) {
						LogV("getUnreadCount(AppList) finished successfully.");
						if (object instanceof Integer) {
							// A result that is not an Integer leaves the count at the 0 set when
							// the round started.
							m_unreadCountAppList = (Integer)object;
							LogV("unreadCount(AppList) : " + m_unreadCountAppList);
						}
						m_isCheckingInformation = m_isCheckingInformation & ~BIT_CHECKING_UNREAD_COUNT_APP_LIST;
					}
					@Override
					public void onFailure(Throwable error) {
						LogW("getUnreadCount(AppList) failed." + error.getMessage());
						m_isCheckingInformation = m_isCheckingInformation & ~BIT_CHECKING_UNREAD_COUNT_APP_LIST;
					}
				});
		// アドエリアの未読数を取得
		RecommendNetwork.getUnreadCount(ValdelixConsts.AdModel.AREA_RECTANGLE, "ADL_TOP",
				new ValdelixNetworkHandler() {
					@Override
					public void onSuccess(Object object) {
						LogV("getUnreadCount(AdArea) finished successfully.");
						if (object instanceof Integer) {
							m_unreadCountAdArea = (Integer)object;
							LogV("unreadCount(AdArea) : " + m_unreadCountAdArea);
						}
						m_isCheckingInformation = m_isCheckingInformation & ~BIT_CHECKING_UNREAD_COUNT_AD_AREA;
					}
					@Override
					public void onFailure(Throwable error) {
						LogW("getUnreadCount(AdArea) failed." + error.getMessage());
						m_isCheckingInformation = m_isCheckingInformation & ~BIT_CHECKING_UNREAD_COUNT_AD_AREA;
					}
				});
		// インタースティシャルの未読数を取得
		RecommendNetwork.getUnreadCount(ValdelixConsts.AdModel.INTERSTITIAL, "ADL_RESULT",
				new ValdelixNetworkHandler() {
					@Override
					public void onSuccess(Object object) {
						LogV("getUnreadCount(Interstitial) finished successfully.");
						if (object instanceof Integer) {
							m_unreadCountInterstitial = (Integer)object;
							LogV("unreadCount(Interstitial) : " + m_unreadCountInterstitial);
						}
						m_isCheckingInformation = m_isCheckingInformation & ~BIT_CHECKING_UNREAD_COUNT_INTERSTITIAL;
					}
					@Override
					public void onFailure(Throwable error) {
						LogW("getUnreadCount(Interstitial) failed." + error.getMessage());
						m_isCheckingInformation = m_isCheckingInformation & ~BIT_CHECKING_UNREAD_COUNT_INTERSTITIAL;
					}
				});
	}

	/**
	 * 現在の状況をまとめたバイト配列を返す。
	 * */
	public final byte[] getAllData() {
		// [0]      配列長
		// [1]      情報取得中
		// [2]-[4]  表示可否(AppList, AdArea, Interstitial)
		// [5]-[7]  未読数(AppList, AdArea, Interstitial) 127で頭打ち
		// [8]-[9]  表示中(AdArea, Interstitial)
		// [10]     初期化済み
		m_allData[0] = (byte) m_allData.length;  // 1byte
		{
			// Byte 1 is 1 while any of the six query bits is still set.
			m_allData[1] = (byte) (m_isCheckingInformation != 0 ? 1 : 0);
			m_allData[2] = (byte) (m_canDisplayAppList.get() ? 1 : 0);
			m_allData[3] = (byte) (m_canDisplayAdArea.get() ? 1 : 0);
			m_allData[4] = (byte) (m_canDisplayInterstitial.get() ? 1 : 0);
			// Clamps to 127, the largest positive signed byte, so for example 300 is stored as 127
			// and does not wrap.
			m_allData[5] = (byte) (m_unreadCountAppList >= 0x7F ? 0x7F : m_unreadCountAppList);
			m_allData[6] = (byte) (m_unreadCountAdArea >= 0x7F ? 0x7F : m_unreadCountAdArea);
			// The same clamp written the other way round: values below 127 are kept and anything
			// larger becomes 127.
			m_allData[7] = (byte) (m_unreadCountInterstitial < 0x7F ? m_unreadCountInterstitial : 0x7F);
			m_allData[8] = (byte) (m_isDisplayingAdArea.get() ? 1 : 0);
			m_allData[9] = (byte) (m_isDisplayingInterstitial.get() ? 1 : 0);
			m_allData[10] = (byte) (s_isInitialized.get() ? 1 : 0); // SDKの初期化が完了したか
		}
		// The same array is returned on every call and refilled each time, so a caller holding an
		// earlier result sees it change.
		return m_allData;
	}
}
