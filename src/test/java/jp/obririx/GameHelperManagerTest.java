/*
 * Exercises GameHelperManager's sign-in through its static calls against a Robolectric
 * GameActivity. It covers sign-in with its access token, and failure and cancel handling driven
 * through GameHelper's onConnectionFailed and activity results. It also covers sign-out,
 * reconnecting, and keeping a sign-in across an activity stop and start. Each test starts by
 * signing out, so that no sign-in from an earlier test carries over.
 */
package jp.obririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.epicgames.ue4.GameActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesActivityResultCodes;

import jp.obririx.android.common.Achievements;
import jp.obririx.pesactionmobile.GameHelper;
import jp.obririx.pesrtsobt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameHelperManagerTest {
    private GameActivity activity;

    @Before
    public void startSignedOut() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameHelperManager.signOut();
    }

    @Test
    public void authenticateSignsInOnceAndFetchesTheServerAuthCode() {
        GameHelperManager.authenticate(activity, true);
        assertTrue(GameHelperManager.isSignedIn());
        assertFalse(GameHelperManager.isSigninDialogOpen());
        assertNotNull(GameHelperManager.getCurrentPlayerId());
        String token = GameHelperManager.getAccessToken();
        assertFalse(token.isEmpty());

        // A second authenticate while signed in keeps the token it already has.
        GameHelperManager.authenticate(activity, true);
        assertEquals(token, GameHelperManager.getAccessToken());
    }

    @Test
    public void failedAndCanceledSignInAreReported() {
        GameHelperManager.authenticate(activity, true);
        // Signed out again, so that the connection failures below start from a player who is not
        // signed in.
        GameHelperManager.signOut();
        // The sign-in service answers the connect: sign-in required (4), with a resolution screen.
        GameHelper helper = GameHelperManager.getGameHelper();
        ConnectionResult signInRequired = new ConnectionResult(4,
                PendingIntent.getActivity(activity, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE));
        ShadowActivity shadow = shadowOf(activity);

        helper.onConnectionFailed(signInRequired);
        // A failure that carries a resolution is started as an intent sender under RC_RESOLVE.
        assertEquals(GameHelper.RC_RESOLVE, shadow.getLastIntentSenderRequest().requestCode);
        // Backing out of that screen counts as a cancel, not as an error.
        shadow.callOnActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_CANCELED, null);
        assertTrue(GameHelperManager.isSignInCanceled());
        assertFalse(GameHelperManager.hasSignInError());

        helper.onConnectionFailed(signInRequired);
        // A misconfigured-app result is kept as the sign-in error and shown as an alert with the
        // matching string.
        shadow.callOnActivityResult(GameHelper.RC_RESOLVE, GamesActivityResultCodes.RESULT_APP_MISCONFIGURED, null);
        assertEquals(GamesActivityResultCodes.RESULT_APP_MISCONFIGURED, GameHelperManager.getSignInError().getActivityResultCode());
        assertEquals(activity.getString(R.string.gamehelper_app_misconfigured),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        helper.onConnectionFailed(new ConnectionResult(7)); // network error: nothing to resolve
        // With nothing to resolve, the failure itself becomes the error, carrying service code 7.
        assertTrue(GameHelperManager.hasSignInError());
        assertEquals(7, GameHelperManager.getSignInError().getServiceErrorCode());
        assertFalse(GameHelperManager.isSignedIn());
    }

    @Test
    public void signOutSignsThePlayerOutAndEmptiesTheToken() {
        GameHelperManager.authenticate(activity, false);
        GameHelperManager.signOut();
        assertFalse(GameHelperManager.isSignedIn());
        assertNull(GameHelperManager.getCurrentPlayerId());
        // After sign-out the token reads as an empty string, not null.
        assertEquals("", GameHelperManager.getAccessToken());
    }

    @Test
    public void reconnectClientConnectsAgain() {
        // Called with no prior authenticate in this test, yet it leaves the player signed in with
        // a token.
        GameHelperManager.reconnectClient();
        assertTrue(GameHelperManager.isSignedIn());
        assertFalse(GameHelperManager.getAccessToken().isEmpty());
    }

    @Test
    public void aSignedInPlayerStaysSignedInWhenTheGameStopsAndStarts() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        GameHelperManager.authenticate(game.get(), true);
        game.pause().stop().restart().start().resume();
        assertTrue(GameHelperManager.isSignedIn());
        // Achievements count only while signed in, so a count of 2 shows that the sign-in survived
        // the cycle.
        Achievements.increment("stop-start-steps", 2);
        assertEquals(2, Achievements.getCurrentPoint("stop-start-steps"));

        GameHelperManager.signOut();
        // After sign-out the same cycle does not sign the player back in.
        game.pause().stop().restart().start().resume();
        assertFalse(GameHelperManager.isSignedIn());
    }
}
