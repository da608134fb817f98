/*
 * Wraps one GameHelper in a process-wide singleton that also listens to its sign-in events and
 * keeps the server auth code from the last successful sign-in. create must run first, because
 * every other static method dereferences the helper it builds. authenticate posts a user-initiated
 * sign-in to the UI thread. On success the helper calls onSignInSucceeded, which fetches an auth
 * code asynchronously into mAccessToken, and signOut clears it.
 */
package jp.obririx;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;

import jp.obririx.pesactionmobile.GameHelper;

public final class GameHelperManager implements GameHelper.GameHelperListener {

	static final String LOG_TAG = "GameHelperManager";

	/**
	 * Created eagerly at class load; afterwards only its fields change.
	 */
	private static final GameHelperManager sInstance = new GameHelperManager();
	
	private GameHelper mHelper;
	private String mAccessToken = "";
	private Activity mActivity = null;
	
	public static void create(Activity activity) {
		// インスタンス生成
		if(sInstance.mHelper == null) {
			// Create the helper
			sInstance.mActivity = activity;
			// Only the first create call builds the helper. Later calls, even with another
			// activity, are ignored.
			sInstance.mHelper = new GameHelper(activity, 1);
			
			sInstance.mHelper.setup(sInstance);
			sInstance.mHelper.enableDebugLog(false);
			// With connect-on-start off, no sign-in happens until authenticate or
			// beginUserInitiatedSignIn is called.
			sInstance.mHelper.setConnectOnStart(false);
		}
	}

	public static void destroy() {
	}
	
	public static GameHelper getGameHelper() {
		return sInstance.mHelper;
	}

	public static GoogleApiClient getApiClient() {
		return sInstance.mHelper.getApiClient();
	}
	
	public static void beginUserInitiatedSignIn(final boolean showSignInUI) {
		sInstance.mHelper.beginUserInitiatedSignIn(showSignInUI);
	}

	public static void signOut() {
		sInstance.mHelper.signOut();
		// Clearing the token keeps getAccessToken from returning a code from the ended session.
		sInstance.mAccessToken = "";
	}
	
	public static void enableDebugLog(boolean enabled) {
		sInstance.mHelper.enableDebugLog(enabled);
	}
	
	public static void reconnectClient() {
		sInstance.mHelper.reconnectClient();
	}

	public static boolean hasSignInError() {
		return sInstance.mHelper.hasSignInError();
	}

	public static GameHelper.SignInFailureReason getSignInError() {
		return sInstance.mHelper.getSignInError();
	}

	public static boolean isSignedIn() {
		return sInstance.mHelper.isSignedIn();
	}

	public static String getCurrentPlayerId() {
		return sInstance.mHelper.getCurrentPlayerId();
	}

	public static String getAccessToken() {
		// Stays an empty string until the auth-code callback that follows a sign-in has run.
		return sInstance.mAccessToken;
	}


	public static boolean isSigninDialogOpen() {return sInstance.mHelper.isSigninDialogOpen();}
	public static boolean isSignInCanceled() {return sInstance.mHelper.isSignInCanceled();}

	public static void authenticate(final Activity activity, final boolean showSignInUI) {
		if (!GameHelperManager.isSignedIn()) {
			// The dialog-open flag is set on the calling thread before the sign-in task is posted,
			// so isSigninDialogOpen reflects it immediately.
			sInstance.mHelper.setSigninDialogOpen(showSignInUI);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GameHelperManager.beginUserInitiatedSignIn(showSignInUI);
				}
			});
		} else {
			Logger.d(LOG_TAG, "already signin.");
		}
	}

	@Override
	public void onSignInFailed() {
		Logger.d(LOG_TAG, "********** onSignInFailed **********");
	}

	@Override
	public void onSignInSucceeded() {
		Logger.d(LOG_TAG, "********** onSignInSucceeded **********");
		String web_client_id = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
		PendingResult<Games.GetServerAuthCodeResult> result =
				Games.getGamesServerAuthCode(GameHelperManager.getApiClient(), web_client_id);
		result.setResultCallback(new ResultCallback<Games.GetServerAuthCodeResult>() {
			@Override
			public void onResult(Games.GetServerAuthCodeResult getServerAuthCodeResult) {
				// A null code is stored as "", so getAccessToken never returns null.
				mAccessToken = getServerAuthCodeResult.getCode();
				if (mAccessToken==null) {
					mAccessToken = "";
				}
			}
		});

	}
}
