// Stand-in for Play Games' Players API: the one local player that connecting signs in.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.UUID;

public final class Players {
    private final String mLocalPlayerId = UUID.randomUUID().toString();

    Players() {
    }

    public String getCurrentPlayerId(GoogleApiClient client) {
        return client.isConnected() ? mLocalPlayerId : null;
    }
}
