/*
 * Keeps one GoogleApiClient and a record of the last sign-in attempt. onStart connects unless
 * signOut has turned that off, and onStop disconnects; connection outcomes come back through
 * onConnected and onConnectionFailed. A failure with a resolution, when UI is allowed, hands
 * control to a resolution screen. Its answer returns through onActivityResult and either connects
 * again, counts as a cancel, or gives up. Giving up stores the reason, shows a dialog when UI is
 * allowed, and tells the listener.
 */
package jp.obririx.pesactionmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

import jp.obririx.Logger;
import jp.obririx.pesrtsobt.R;

/**
 * Play Games sign-in over one GoogleApiClient. The activity forwards onStart, onStop and
 * onActivityResult. A failure that has a resolution is resolved through the activity with
 * request code RC_RESOLVE when the sign-in may show UI; any other failure is recorded as a
 * SignInFailureReason. The listener hears each success and failure.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	static final String TAG = "GameHelper";

	/** Request code of the sign-in resolution screen. */
	public static final int RC_RESOLVE = 9001;

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	/** Why sign-in failed: the service's error code and the resolution screen's result code. */
	public static class SignInFailureReason {
		/**
		 * The activity result code used when the failure came straight from the connection,
		 * without a resolution screen.
		 */
		public static final int NO_ACTIVITY_RESULT_CODE = -100;

		private final int mServiceErrorCode;
		private final int mActivityResultCode;

		SignInFailureReason(int serviceErrorCode, int activityResultCode) {
			mServiceErrorCode = serviceErrorCode;
			mActivityResultCode = activityResultCode;
		}

		public int getServiceErrorCode() {
			return mServiceErrorCode;
		}

		public int getActivityResultCode() {
			return mActivityResultCode;
		}

		@Override
		public String toString() {
			return "SignInFailureReason(serviceErrorCode=" + mServiceErrorCode + ", activityResultCode=" + mActivityResultCode + ")";
		}
	}

	private Activity mActivity;
	private GoogleApiClient mGoogleApiClient;
	private GameHelperListener mListener;
	private boolean mDebugLog = false;
	/**
	 * Cleared by signOut and set again by beginUserInitiatedSignIn; while it is false, onStart
	 * does not connect.
	 */
	private boolean mConnectOnStart = true;
	/**
	 * Set by the last beginUserInitiatedSignIn, true before any call; it gates both the resolution
	 * screen and the failure dialog.
	 */
	private boolean mShowSignInUI = true;
	private boolean mSignInCanceled = false;
	private boolean mSigninDialogOpen = false;
	/**
	 * The last failed connection, kept so that a failing resolution can report its error code.
	 */
	private ConnectionResult mConnectionResult;
	private SignInFailureReason mSignInFailureReason;

	/** clientsToUse: 1, the Games client, the only one that this helper builds. */
	public GameHelper(Activity activity, int clientsToUse) {
		// mGoogleApiClient stays null until setup runs, so every method that uses it, apart from
		// isSignedIn and getCurrentPlayerId, needs setup first.
		mActivity = activity;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
		mGoogleApiClient = new GoogleApiClient.Builder(mActivity, this, this).build();
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		mConnectOnStart = connectOnStart;
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	/** The activity that shows the resolution and error screens is the one last started. */
	public void onStart(Activity activity) {
		mActivity = activity;
		if (mConnectOnStart && !mGoogleApiClient.isConnected()) {
			debugLog("Connecting on start.");
			mGoogleApiClient.connect();
		}
	}

	public void onStop() {
		if (mGoogleApiClient.isConnected()) {
			// After onStop disconnects, the next onStart connects again unless signOut has cleared
			// mConnectOnStart.
			mGoogleApiClient.disconnect();
		}
	}

	/** showSignInUI false tries silently: a failure is then neither resolved nor shown. */
	public void beginUserInitiatedSignIn(boolean showSignInUI) {
		mShowSignInUI = showSignInUI;
		mSignInCanceled = false;
		mConnectOnStart = true;
		// If already connected, the listener hears of success at once, without a new connection.
		if (mGoogleApiClient.isConnected()) {
			notifyListener(true);
			return;
		}
		debugLog("Connecting.");
		mGoogleApiClient.connect();
	}

	public void signOut() {
		mConnectOnStart = false;
		if (mGoogleApiClient.isConnected()) {
			debugLog("Signing out.");
			mGoogleApiClient.disconnect();
		}
	}

	public void reconnectClient() {
		debugLog("Reconnecting.");
		mGoogleApiClient.reconnect();
	}

	public boolean hasSignInError() {
		return mSignInFailureReason != null;
	}

	public SignInFailureReason getSignInError() {
		return mSignInFailureReason;
	}

	public boolean isSignedIn() {
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	public String getCurrentPlayerId() {
		return isSignedIn() ? Games.Players.getCurrentPlayerId(mGoogleApiClient) : null;
	}

	public boolean isSigninDialogOpen() {
		return mSigninDialogOpen;
	}

	public void setSigninDialogOpen(boolean open) {
		mSigninDialogOpen = open;
	}

	public boolean isSignInCanceled() {
		return mSignInCanceled;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("Signed in.");
		// A success clears any earlier failure, so hasSignInError turns false.
		mConnectionResult = null;
		mSignInFailureReason = null;
		notifyListener(true);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("Connection failed: " + result.getErrorCode());
		mConnectionResult = result;
		if (mShowSignInUI && result.hasResolution()) {
			try {
				// Returns without telling the listener; the outcome arrives later through
				// onActivityResult with RC_RESOLVE.
				result.startResolutionForResult(mActivity, RC_RESOLVE);
				return;
			} catch (IntentSender.SendIntentException e) {
				debugLog("The resolution could not be started: " + e);
			}
		}
		// Also reached when the resolution screen could not be started; the activity result code
		// is then NO_ACTIVITY_RESULT_CODE.
		giveUp(new SignInFailureReason(result.getErrorCode(), SignInFailureReason.NO_ACTIVITY_RESULT_CODE));
	}

	/** Reads the answer of the resolution screen; other request codes are not the helper's. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_RESOLVE) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			debugLog("Resolved; connecting again.");
			// The user dealt with the problem on the resolution screen, so the client connects
			// again and onConnected or onConnectionFailed follows.
			mGoogleApiClient.connect();
		} else if (resultCode == Activity.RESULT_CANCELED) {
			debugLog("Sign-in canceled.");
			// A cancel sets the flag and tells the listener, but stores no failure reason and
			// shows no dialog.
			mSignInCanceled = true;
			mConnectionResult = null;
			notifyListener(false);
		} else {
			// Any other result code gives up with the error code of the connection that failed.
			giveUp(new SignInFailureReason(mConnectionResult.getErrorCode(), resultCode));
		}
	}

	private void giveUp(SignInFailureReason reason) {
		debugLog("Giving up: " + reason);
		mSignInFailureReason = reason;
		if (mShowSignInUI) {
			showFailureDialog(reason.getActivityResultCode());
		}
		notifyListener(false);
	}

	private void showFailureDialog(int activityResultCode) {
		int message;
		switch (activityResultCode) {
			// Each known Games result code picks its own message; anything else,
			// NO_ACTIVITY_RESULT_CODE included, gets the unknown-error message.
			case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
				message = R.string.gamehelper_app_misconfigured;
				break;
			case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
				message = R.string.gamehelper_license_failed;
				break;
			case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
				message = R.string.gamehelper_sign_in_failed;
				break;
			default:
				message = R.string.gamehelper_unknown_error;
				break;
		}
		new AlertDialog.Builder(mActivity).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
	}

	private void notifyListener(boolean success) {
		// Every outcome clears the sign-in dialog flag before the listener runs.
		mSigninDialogOpen = false;
		if (success) {
			mListener.onSignInSucceeded();
		} else {
			mListener.onSignInFailed();
		}
	}

	private void debugLog(String message) {
		if (mDebugLog) {
			Logger.d(TAG, message);
		}
	}
}
