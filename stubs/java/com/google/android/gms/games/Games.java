// Stand-in for Play Games' Games entry point: the local player, its achievements and one-time server auth codes.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;

import java.util.UUID;

public final class Games {
    public static final Achievements Achievements = new Achievements();
    public static final Players Players = new Players();

    public static final class GetServerAuthCodeResult implements Result {
        private final Status mStatus;
        private final String mCode;

        GetServerAuthCodeResult(Status status, String code) {
            mStatus = status;
            mCode = code;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public String getCode() {
            return mCode;
        }
    }

    private Games() {
    }

    /** A new one-time code for the signed-in player; none while the client is not connected. */
    public static PendingResult<GetServerAuthCodeResult> getGamesServerAuthCode(GoogleApiClient client, String serverClientId) {
        GetServerAuthCodeResult result = client.isConnected()
                ? new GetServerAuthCodeResult(new Status(GamesStatusCodes.STATUS_OK), UUID.randomUUID().toString())
                : new GetServerAuthCodeResult(new Status(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED), null);
        return new PendingResult<>(result);
    }
}
