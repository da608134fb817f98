/*
 * Keeps process-wide static state for Firebase Cloud Messaging and Crashlytics and, as a messaging
 * service, turns incoming notification payloads into local notifications. The static
 * onCreate(Context) must run first: it stores the context that the availability check needs,
 * records the token when Play Services is usable, and starts Crashlytics only for a nonzero
 * MasterBuild meta-data value. The availability flag then gates token handling and message
 * handling. Custom Crashlytics keys and logs pass through only after both Crashlytics start-up and
 * enableCustomLogging.
 */
package jp.obririx.android.common;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.obririx.AndroidUtil;
import jp.obririx.Logger;

public class FirebaseMessagingServiceDerived extends FirebaseMessagingService
{
    ///@name プライベートメンバ変数
    ///{@
    private static String TAG = "AM2 firebase";
    private static String LOG_PREFIX = "firebase / ";

    private static boolean s_isLogValid = true;
    /**
     * Starts false and is changed only by checkGpsAvailability; while it is false,
     * onMessageReceived and token refresh do nothing.
     */
    private static AtomicBoolean s_isGooglePlayServicesAvailable = new AtomicBoolean( false );
    /**
     * Set only by onCreate; until then checkGpsAvailability returns without checking.
     */
    private static Context s_context;
    /**
     * Starts as "", and onCreate and onTokenRefresh both map a null token to "" before storing it.
     */
    private static AtomicReference<String> s_token = new AtomicReference<String>("");
    /**
     * This flag and the next must both be true for setCustomKeyString and setCustomLog to reach
     * Crashlytics; neither is ever set back to false.
     */
    private static AtomicBoolean s_isInitializedCrashlytics = new AtomicBoolean( false );
    private static AtomicBoolean s_isValidCustomLogging = new AtomicBoolean( false );
    ///@}


    /// 詳細なログ出力
    public static void LogD(String str)
    {
        if( !s_isLogValid ) return;
        Logger.d( TAG, LOG_PREFIX + str) ;
    }
    /// 警告系ログ出力
    public static void LogW(String str)
    {
        if( !s_isLogValid ) return;
        Logger.w( TAG, LOG_PREFIX + str );
    }

    public static boolean isGooglePlayServicesAvailable()
    {
        return s_isGooglePlayServicesAvailable.get();
    }

    public static void setInstanceIdToken(String token)
    {
        s_token.set( token );
    }

    public static String getInstanceIdToken()
    {
        return s_token.get().toString();
    }

    // 強制クラッシュ
    public static void forceCrash()
    {
        Crashlytics.getInstance().crash();
    }

    /**
     * A static entry point that takes a context, not the Service lifecycle callback. Order matters
     * here, because the availability check needs s_context and the token is read only if that
     * check passed.
     */
    public static void onCreate( Context context )
    {
        s_context = context;

        checkGpsAvailability();

        if ( s_isGooglePlayServicesAvailable.get() )
        {
            String token = FirebaseInstanceId.getInstance().getToken();
            LogD("token by onCreate: " + (token == null? "(null)" : token) );
            if( token == null )
            {
                token = "";
            }
            setInstanceIdToken(token);
        }

        int masterBuild = 0;
        try
        {
            // Any exception from the lookup or the parse leaves masterBuild at 0, which keeps
            // Crashlytics off; for example, "1" enables it, while a missing or non-numeric value
            // does not.
            masterBuild = Integer.parseInt(AndroidUtil.getMetaData(context, "MasterBuild"));
        }
        catch( Exception e )
        {
            LogW("Failed to parseInt \"MasterBuild\".");
        }

        // Masterビルド以外は、Crashlyticsを無効にする
        if( masterBuild != 0 )
        {
            Fabric.Builder builder = new Fabric.Builder(context)
                    .kits(new Crashlytics(), new CrashlyticsNdk())
                    .debuggable(false);

            Fabric.with(builder.build());

            // 初期化したのでtrueにセット
            s_isInitializedCrashlytics.set( true );
        }
        else
        {
            LogD("Masterビルド以外はCrashlyticsを無効にします");
        }
    }

    public static void onResume()
    {
        // Refreshes the availability flag; a call made before onCreate only logs a warning and
        // leaves the flag unchanged.
        checkGpsAvailability();
    }

    public static void subscribeToTopic( String topic )
    {
        // Topic changes go straight to Firebase and are not gated by the Play Services flag.
        FirebaseMessaging.getInstance().subscribeToTopic( topic );
    }

    public static void unsubscribeFromTopic( String topic )
    {
        FirebaseMessaging.getInstance().unsubscribeFromTopic( topic );
    }

    // カスタムログ有効化
    public static void enableCustomLogging()
    {
        LogD("Crashlytics enableCustomLogging is called.");
        s_isValidCustomLogging.set( true );
    }

    // カスタムキーのセット
    public static void setCustomKeyString( String key, String value )
    {
        // The call is logged even when the guards below drop it, so the log also shows calls made
        // before Crashlytics started.
        LogD("Crashlytics setCustomKeyString(" + key + "," + value + ") is called.");

        if( s_isInitializedCrashlytics.get() == false ) return;

        if( s_isValidCustomLogging.get() == false ) return;

        Crashlytics.setString(key, value);
    }

    // カスタムログの出力
    public static void setCustomLog( String message )
    {
        LogD("Crashlytics setCustomLog(" + message + ") is called.");

        if( s_isInitializedCrashlytics.get() == false ) return;

        if( s_isValidCustomLogging.get() == false ) return;

        Crashlytics.log( message );
    }

    private static void checkGpsAvailability()
    {
        // Guards against calls made before onCreate stored a context; the flag keeps its previous
        // value.
        if(s_context == null)
        {
            LogW("context\u304cnull\u306e\u305f\u3081 Google Play Services \u306e\u78ba\u8a8d\u304c\u51fa\u6765\u307e\u305b\u3093.");
            return;
        }

        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( s_context );
        // Any result other than SUCCESS counts as unavailable, including results the user could
        // resolve.
        if ( resultCode == ConnectionResult.SUCCESS )
        {
            s_isGooglePlayServicesAvailable.set( true );
            LogD("Google Play Services \u4f7f\u7528\u53ef\u80fd");
        }
        else
        {
            s_isGooglePlayServicesAvailable.set( false );
            LogW("Google Play Services \u4f7f\u7528\u4e0d\u53ef\u306e\u305f\u3081 Firebase Messaging \u306f\u4f7f\u7528\u3067\u304d\u307e\u305b\u3093.");
        }
    }

    @Override
    public void onMessageReceived( RemoteMessage message )
    {
        LogD("onMessageReceived");
        if ( !s_isGooglePlayServicesAvailable.get() )
        {
            return;
        }

        LogD("firebase From: " + message.getFrom());

        // Only the notification body is forwarded; a data-only message is logged and shows no
        // local notification.
        String messageBody = null;
        if (message.getData().size() > 0)
        {
            LogD("Message data payload: " + message.getData());
        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null)
        {
            messageBody = message.getNotification().getBody();
            LogD("Message Notification Body: " + messageBody);
        }

        // A notification payload whose body is null shows nothing.
        if( messageBody != null )
        {
            NotificationSender.sendImmediately(getApplicationContext(), messageBody);
        }
    }

    @Override
    public void onDeletedMessages()
    {
        super.onDeletedMessages();
    }
}
