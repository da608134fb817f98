/*
 * Wraps the Adjust tracking SDK around an Activity's lifecycle. onCreate reads the "MasterBuild"
 * meta-data to choose production or sandbox and whether to log, and it saves the launch intent's
 * Uri. initialize builds the Adjust configuration and queues background work on one
 * single-threaded executor: SDK startup, the saved deep link, a launch event, polling for the
 * Adjust ID, and an advertising ID lookup. The queued startup task sets the initialized flag, and
 * onResume, onPause, onNewIntent and sendEventToAdjust do nothing until it is set. Because the
 * executor has one thread, queued tasks run in the order they were submitted. The getters return
 * stored IDs, which are empty strings until each one is obtained.
 */
package jp.obririx.android.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jp.obririx.AndroidUtil;
import jp.obririx.Logger;

/**
 * @brief Adjustによるトラッキング
 */
public final class Tracking
{
	/**
	 * @brief ログに出力するタグ
	 */
	private final static String LOG_TAG = "";
	
	/**
	 * @brief ログ表示するプレフィックス
	 */
	private final static String LOG_PREFIX = "Tracking(Adjust) / ";
	
	/**
	 * @brief ログ出力する場合はtrue、しない場合はfalse
	 */
	private static boolean s_outputLog = true;
	
	/**
	 * @brief 引数が無い場合はそのまま返す（メッセージ中の%で書式エラーにならないように）
	 */
	private static String formatMessage( final String fmt, Object... obj )
	{
		// Formats only when arguments are given, so LogV("100%") with no arguments returns the
		// text as is, where String.format would throw on the lone %.
		return ( obj == null || obj.length == 0 ) ? fmt : String.format( fmt, obj );
	}
	
	/**
	 * LogV, LogW and LogE all go silent once onCreate clears s_outputLog, which happens in master
	 * builds and when the meta-data cannot be read.
	 */
	private static void LogV( final String fmt, Object... obj )
	{
		if ( !s_outputLog )
		{
			return;
		}
		Logger.v( LOG_TAG, LOG_PREFIX + formatMessage( fmt, obj ) );
	}
	
	private static void LogW( final String fmt, Object... obj )
	{
		if ( !s_outputLog )
		{
			return;
		}
		Logger.w( LOG_TAG, LOG_PREFIX + formatMessage( fmt, obj ) );
	}
	
	private static void LogE( final String fmt, Object... obj )
	{
		if ( !s_outputLog )
		{
			return;
		}
		Logger.e( LOG_TAG, LOG_PREFIX + formatMessage( fmt, obj ) );
	}
	
	/**
	 * イベントID
	 */
	private static final int EVENT_ID_USER_ID_CREATED		= 0;	// ユーザーIDが発行された
	/**
	 * These are the values callers pass to sendEventToAdjust, whose switch maps each one to a
	 * token below; any other value is logged and dropped.
	 */
	private static final int EVENT_ID_TUTORIAL_COMPLETED	= 1;	// チュートリアル完了
	
	/**
	 * Adjustから提供されたイベントトークン
	 */
	private static final String ADJUST_EVENT_CREATE_USER_ID	= "114g6p";
	private static final String ADJUST_EVENT_TUTORIAL_COMP	= "t5oeds";
	/**
	 * The launch token is sent by the startup task queued in initialize and has no event ID, so
	 * sendEventToAdjust cannot send it.
	 */
	private static final String ADJUST_EVENT_LAUNCH			= "7cci4d";

	/**
	 * Adjustから提供されたアプリトークン
	 */
	private static final String ADJUST_APP_TOKEN			= "YOUR_ADJUST_APP_TOKEN";
	
	/**
	 * @brief 初期化済みかどうか
	 */
	private static AtomicReference<Boolean> s_isInitialized = new AtomicReference<Boolean>( false );
	
	/**
	 * @brief onCreateで受け取ったインテントに含まれるUri
	 */
	private static AtomicReference<Uri> s_uriOfIntentOnCreate = new AtomicReference<Uri>();
	
	/**
	 * @brief ユーザーIDを登録したかどうか。nullの場合登録されていない。
	 */
	private static String s_openUserId = null;
	

	/**
	 * @brief マスター版でビルドされたかどうかを表すフラグ
	 *        trueの場合は稼働版ビルド、falseの場合は開発検証版ビルド
	 */
	private static AtomicReference<Boolean> s_isMasterBuild = new AtomicReference<Boolean>( false );
	
	/**
	 * @brief Adjustの通信をバックグラウンドで非同期にさせてUIスレッドが詰まらないようにするためのもの
	 */
	private final static ScheduledExecutorService s_executor = Executors.newSingleThreadScheduledExecutor();
	
	/**
	 * @brief Adjust.getAdidが終わるまで定期的に実行しているタスクのFuture
	 */
	private static ScheduledFuture s_adjustGetIdFuture = null;
	/**
	 * Guards s_adjustGetIdFuture so that cancelling and rescheduling in tryToStartGettingAdjustId
	 * and tryToCancelGettingAdjustId do not interleave.
	 */
	private static Object s_adjustIdFutureLockObject = new Object();
	
	/**
	 * @brief 取得したAdjustID（未取得の場合は空文字）
	 */
	private static AtomicReference<String> s_adjustAdid = new AtomicReference<String>("");
	
	/**
	 * @brief AdjustIDが取得できるかどうかのチェック回数のカウント
	 * @details 10秒ごとにチェックを行い、取得に成功または指定のカウントになったら、チェックを完了させる。
	 */
	private static int s_checkAdjustIdCount = 12;
	
	/// AdjustIDのチェック間隔（秒）
	private static final int CHECK_ADJUST_ID_INTERVAL = 10;
	
	/**
	 * @brief AndroidId
	 */
	private static AtomicReference<String> s_androidId = new AtomicReference<String>("");
	
	/// 広告ID
	private static AtomicReference<String> s_advertisingId = new AtomicReference<String>("");
	
	/**
	 * @brief ActivityのonCreateから呼び出す
	 * @param [in] activity アクティビティ
	 * @return なし
	 */
	public static void onCreate( Activity activity )
	{
		// A value that is not an integer, or any exception thrown while reading it, goes to the
		// catch block, which selects a non-master build with logging off.
		try 
		{
			String master = AndroidUtil.getMetaData( activity.getApplicationContext(), "MasterBuild"  );
			int num = Integer.parseInt(master);
			// Any nonzero value means a production build: "1" gives master build with logs off,
			// and "0" gives sandbox with logs on.
			if( num != 0 ){
				s_isMasterBuild.set( true );
				s_outputLog = false;
			}else{
				s_isMasterBuild.set( false );
			}
		}catch( Exception e ){
			s_isMasterBuild.set( false );
			s_outputLog = false;
			// Logger.e is called directly because s_outputLog was just cleared, and LogE would
			// drop this message.
			Logger.e( LOG_TAG, LOG_PREFIX + "Failed to read definition \"MasterBuild\"." );
		}
		LogV( "onCreate : activity name is " + activity.getLocalClassName() );
		Intent intent = activity.getIntent();
		Uri data = ( null != intent ) ? intent.getData() : null;
		// Saved for the startup task in initialize, which hands it to Adjust.appWillOpenUrl; if
		// onCreate never ran, that task passes null.
		s_uriOfIntentOnCreate.set( data );
		LogV( "onCreate : data of intent is " + data );
	}
	
	/**
	 * @brief 初期化を行う
	 * @param [in] activity アクティビティ
	 * @return なし
	 */
	public static void initialize( Activity activity )
	{
		LogV( "initialize : activity name is " + activity.getLocalClassName() );
		Intent intent = activity.getIntent();
		Uri data = ( null != intent ) ? intent.getData() : null;
		LogV( "initialize : data of intent is " + data );
		
		// 既に初期化済みか―――――――――――――――
		if ( s_isInitialized.get() )
		{
			LogV( "return due to already initialized." );
			return;
		}
		
		// アプリ問い合わせ先の設定（"sandbox" or "production"）
		String adjustServer = "";
		// ログレベルの設定
		LogLevel adjustLogLevel;
		// s_isMasterBuild comes from onCreate and defaults to false, so without onCreate the
		// sandbox server and INFO logging are used.
		if ( !s_isMasterBuild.get() )
		{
			adjustServer = "sandbox";
			adjustLogLevel = LogLevel.INFO;
		}
		else
		{
			adjustServer = "production";
			adjustLogLevel = LogLevel.SUPRESS;
		}
		
		LogV("initialize (ThreadId = " + Thread.currentThread().getId() + ")");
		
		// Adjustの初期設定
		final AdjustConfig configAdjust = new AdjustConfig( activity, Tracking.ADJUST_APP_TOKEN, adjustServer );
		
		// ログレベル設定
		configAdjust.setLogLevel( adjustLogLevel );

		// Returning true lets the SDK go on to launch the deep link it received.
		OnDeeplinkResponseListener onDeeplinkResponseListener = new OnDeeplinkResponseListener()
		{
			@Override
			public boolean launchReceivedDeeplink( Uri uri )
			{
				LogV( "launchReceivedDeeplink" );
				return true;
			}
		};
		configAdjust.setOnDeeplinkResponseListener( onDeeplinkResponseListener );

		// Adjustのアプリシークレット
		final long adjust_secret_key_1 = 0;
		final long adjust_secret_key_2 = 0;
		final long adjust_secret_key_3 = 0;
		final long adjust_secret_key_4 = 0;
		final long adjust_secret_key_5 = 0;
		// The app secret is passed to the configuration as five long parts.
		configAdjust.setAppSecret
		(
			adjust_secret_key_1,
			adjust_secret_key_2,
			adjust_secret_key_3,
			adjust_secret_key_4,
			adjust_secret_key_5
		);
		
		// Adjustを起動する
		s_executor.submit( new Runnable()
			{
				private AdjustConfig configAdjust;
				
				// 引数を指定する
				public Runnable set( AdjustConfig configAdjust )
				{
					this.configAdjust = configAdjust;
					return this;
				}
				
				@Override
				public void run()
				{
					// A second initialize made before this task ran queued it twice; the later
					// one finds the flag set and does nothing.
					if ( Tracking.s_isInitialized.get() )
					{
						return;
					}
					// Runs on the executor thread, so SDK startup does not block the calling UI
					// thread.
					Adjust.onCreate( configAdjust );
					
					// 初期化を完了させる―――――――――――――――――――
					Tracking.s_isInitialized.set( true );
					LogV( "Finish initializing" );
					
					// ディープリンクの解析をさせる
					final Uri uri = s_uriOfIntentOnCreate.get();
					// This is the Uri saved by onCreate, which may be null.
					Adjust.appWillOpenUrl( uri );
					
					// Adjustへアプリをロードした旨を通知させる
					LogV( "Send launch event, eventToken = " + ADJUST_EVENT_LAUNCH );
					AdjustEvent eventLaunch = new AdjustEvent( ADJUST_EVENT_LAUNCH );
					// The flag is already set here, which tryToStartGettingAdjustId needs before
					// it will schedule polling.
					Adjust.trackEvent( eventLaunch );
					
					// AdjustIDの取得開始
					tryToStartGettingAdjustId();
				}
			}.set( configAdjust ) );
		
		
		// 広告IDの取得
		s_executor.submit(new Runnable()
		{
			private Activity activity = null;
			
			public Runnable set(final Activity activity)
			{
				this.activity = activity;
				
				return this;
			}
			
			@Override
			public void run()
			{
				try
				{
					// This is a blocking call and runs on the executor after the startup task that
					// was queued ahead of it.
					final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(this.activity.getApplicationContext());
					boolean isLAT = info.isLimitAdTrackingEnabled();
					
					// When limited ad tracking is on, s_advertisingId stays empty.
					if(!isLAT)
					{
						s_advertisingId.set(info.getId());
						LogV("広告ID取得成功 = " + s_advertisingId);
					}
					else
					{
						LogV("広告ID使用が制限されている");
					}
				}
				catch (IOException e)
				{
					LogE("広告ID取得でIOException");
				}
				catch (IllegalStateException e)
				{
					LogE("広告ID取得でIllegalStateException");
				}
				catch (GooglePlayServicesNotAvailableException e)
				{
					LogE("広告ID取得でGooglePlayServicesNotAvailableException");
				}
				catch (GooglePlayServicesRepairableException e)
				{
					LogE("広告ID取得でGooglePlayServicesRepairableException");
				}
				catch(NoClassDefFoundError e)
				{
					// Catches the error raised when the Play Services classes are absent at
					// runtime; exceptions not listed here are not caught.
					LogE("広告ID取得でNoClassDefFoundError " + e.toString());
				}
			}
		}.set(activity));
		
		// Read synchronously on the calling thread, so getAndroidId has a value when initialize
		// returns, unlike the advertising ID.
		s_androidId.set( Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID) );
		LogV("AndroidId = " + s_androidId.get().toString() );
	}

	/**
	 * @brief Activityの onResume し直した時に実行
	 * @param [in] activity アクティビティ
	 * @return なし
	 */
	public static void onResume( Activity activity, Intent intent )
	{
		LogV( "onResume" );
		// 初期化済みか確認
		if ( !s_isInitialized.get() )
		{
			// Before startup completes, the resume is not forwarded and polling is not restarted.
			LogV( "return due to uninitialized" );
			return;
		}
		
		// Queued on the executor, so it runs after any startup task still pending.
		s_executor.submit( new Runnable()
			{
				@Override
				public void run()
				{
					Adjust.onResume();
				}
			} );
		
		// AdjustIDの取得開始
		tryToStartGettingAdjustId();
	}
	
	/**
	 * @brief Activityが onPause した時に実行
	 * @return なし
	 */
	public static void onPause()
	{
		LogV( "onPause" );
		// 初期化済みか確認
		if ( !s_isInitialized.get() )
		{
			LogV( "return due to uninitialized" );
			return;
		}
		// Called directly on the caller's thread, unlike onResume; polling is then cancelled, and
		// onResume restarts it while checks remain.
		Adjust.onPause();
		
		// AdjustIDの取得停止
		tryToCancelGettingAdjustId();
	}
	
	/**
	 * @brief 起動中にインテントを受け取った時に呼び出す。
	 * @details インテントの内容を解析させる。
	 * @param [in] intent インテント
	 * @return なし
	 */
	public static void onNewIntent( Intent intent )
	{
		LogV( "onNewIntent" );
		// 初期化済みか確認
		if ( !s_isInitialized.get() )
		{
			LogV( "return due to uninitialized" );
			return;
		}
		// ディープリンクの解析をさせる
		s_executor.submit( new Runnable()
			{
				private Intent intent;
				// 引数を指定する
				public Runnable set( Intent intent )
				{
					this.intent = intent;
					return this;
				}
				
				@Override
				public void run()
				{
					// A null intent passes a null Uri on to Adjust.
					Uri uri = ( null != intent ) ? intent.getData() : null;
					Adjust.appWillOpenUrl( uri );
				}
			}.set( intent ) );
	}
	
	/**
	 * @brief AdjustIDの取得を試みる
	 * @return なし
	 */
	private static void tryToStartGettingAdjustId()
	{
		LogV( "tryToStartGettingAdjustId" );
		// 初期化済みか確認
		if ( !s_isInitialized.get() )
		{
			LogV( "return due to uninitialized" );
			return;
		}
		// 取れていない場合、一定回数までAdjustのIDを定期的に確認する（残り回数はカウントダウンで把握する）
		String adjustId = s_adjustAdid.get().toString();
		// Stops once an ID is held or the countdown is spent; the count starts at 12 and persists
		// across pause and resume, so remaining checks carry over.
		if ( ( 0 < adjustId.length() ) || ( 0 == s_checkAdjustIdCount ) )
		{
			LogV( "return because already finished/gave up getting AdjustID." );
			return;
		}
		else
		{
			// Cancels any earlier polling task first, under the same lock as the scheduling, so
			// that repeated or concurrent calls leave only one polling task scheduled.
			synchronized ( s_adjustIdFutureLockObject )
			{
				// Cancelling here re-enters the same lock, which Java monitors allow because they
				// are reentrant.
				tryToCancelGettingAdjustId();
				// The first check runs at once with zero delay, and each later check runs 10
				// seconds after the previous one finishes; 12 checks span about 110 seconds.
				s_adjustGetIdFuture = s_executor.scheduleWithFixedDelay(
					new Runnable()
					{
						@Override
						public void run()
						{
							// A null result means Adjust has not assigned an ID yet.
							String adid = Adjust.getAdid();
							if ( null != adid )
							{
								LogV( "Adjust.getAdid() = " + adid );
								s_adjustAdid.set( adid );
								// AdjustIDが取得できたので、後始末
								tryToCancelGettingAdjustId();
							}
							else
							{
								// After 12 null results the count reaches 0 and the task cancels
								// itself, and later start calls then return at the earlier check.
								--Tracking.s_checkAdjustIdCount;
								LogV( "Adjust.getAdid() = null " + Tracking.s_checkAdjustIdCount );
								// 一定回数チェックして取れなかった場合は諦める
								if ( 0 >= Tracking.s_checkAdjustIdCount )
								{
									tryToCancelGettingAdjustId();
									LogV( "Give up checking Adjust.getAidi()..." );
								}
							}
						}
					}, 0L, CHECK_ADJUST_ID_INTERVAL, TimeUnit.SECONDS );
				}
			}
	}
	
	/**
	 * @brief AdjustIDの取得をキャンセルする
	 * @details 必要のない時にキャンセルする。 
	 * @return なし
	 */
	private static void tryToCancelGettingAdjustId()
	{
		LogV( "tryToCancelGettingAdjustId" );
		synchronized ( s_adjustIdFutureLockObject )
		{
			if ( null != s_adjustGetIdFuture )
			{
				// cancel(false) lets a check that is already running finish; the reference is
				// kept, so cancelling it again does nothing more.
				s_adjustGetIdFuture.cancel( false );
			}
		}
	}

	/**
	 * @brief ユーザIDを与える。
	 * @details 以降、イベント発行をするときのCallbackパラメータに付け加える。
	 * @param [in] activity アクティビティ
     * @param [in] userId プレイヤーID
	 * @return なし
	 */
	public static void setUserId( Activity activity, String userId )
	{
		// Only stored here; sendEventToAdjust reads it at call time, so events sent before this
		// call carry no user ID.
		s_openUserId = userId;
		LogV( "setUserId : userId=" + userId);
	}
	
	/**
	 * @brief イベントが発生したことをAdjustへ通知する
	 * @param [in] activity アクティビティ
	 * @param [in] eventId 発生したイベントのID
	 * @return なし
	 */
	public static void sendEventToAdjust( Activity activity, int eventId )
	{
		LogV( "sendEventToAdjust" );
		// 初期化済みか確認
		if ( !s_isInitialized.get() )
		{
			LogV( "return due to uninitialized" );
			return;
		}
		// The user ID is captured when the task is submitted, so a later setUserId does not change
		// an event already queued.
		s_executor.submit( new Runnable()
			{
				private Activity activity;
				private int eventId;
				private String openUserId;
				// 引数を指定する
				public Runnable set( Activity activity, int eventId, String openUserId )
				{
					this.activity = activity;
					this.eventId = eventId;
					this.openUserId = openUserId;
					return this;
				}
				
				@Override
				public void run()
				{
					String eventToken = "";
					// For example, eventId 1 selects the tutorial token, while 5 logs an error and
					// sends nothing.
					switch ( eventId )
					{
					// ユーザーID発行
					case EVENT_ID_USER_ID_CREATED	: eventToken = ADJUST_EVENT_CREATE_USER_ID;	break;
					// チュートリアル完了
					case EVENT_ID_TUTORIAL_COMPLETED: eventToken = ADJUST_EVENT_TUTORIAL_COMP;	break;
					// 想定外
					default:
						LogE( "イベントトークンが無い的な" );
						return;
					}
					LogV( "eventId=" + eventId + ", eventToken = " + eventToken );
					AdjustEvent eventAdjust = new AdjustEvent( eventToken );
					// Callbackパラメータとして、ユーザーIDを登録
					if ( null != openUserId )
					{
						eventAdjust.addCallbackParameter( "open_user_id", openUserId ); //送信処理毎に追加
						LogV( "open_user_id="+openUserId );
					}
					Adjust.trackEvent( eventAdjust );
					// ユーザーID発行時は、セッションのCallbackパラメータとしてもユーザーIDを登録
					if ( eventId == EVENT_ID_USER_ID_CREATED && null != openUserId )
					{
						// Sent only with the user-ID-created event and also registered as a
						// session callback parameter, not just on this single event.
						Adjust.addSessionCallbackParameter( "open_user_id", openUserId ); //セッション単位で登録
						LogV( "send addSessionCallbackParameter "+openUserId );
					}
				}
			}.set( activity, eventId, s_openUserId ) );
	}
	
	/**
	 * Adjustから提供されたID取得する
	 * 
	 * @return Adjust Id
	 */
	public static String getAdjustId()
	{
		LogV( "getAdjustId" );
		// Empty until the polling task gets an ID from Adjust.
		return s_adjustAdid.get().toString();
	}
	
	/**
	 * @brief AndroidId取得
	 * @return AndroidId
	 */
	public static String getAndroidId()
	{
		LogV( "getAndroidId" );
		// Empty until initialize has read it.
		return s_androidId.get().toString();
	}
	
	/**
	 * @brief 広告ID取得
	 * @return 広告ID
	 */
	public static String getAdvertisingId()
	{
		LogV( "getAdvertisingId" );
		// Empty until the lookup succeeds, and it stays empty when limited ad tracking is on or
		// the lookup fails.
		return s_advertisingId.get().toString();
	}
}
