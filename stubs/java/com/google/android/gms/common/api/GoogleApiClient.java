// Stand-in for Play services' GoogleApiClient (the sign-in service is not rebuilt): connecting signs in
// the one local player at once, so this stand-in never reports a connection failure.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final ConnectionCallbacks mCallbacks;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            mCallbacks = callbacks;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mCallbacks);
        }
    }

    private final ConnectionCallbacks mCallbacks;
    private boolean mConnected;

    private GoogleApiClient(ConnectionCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void connect() {
        if (!mConnected) {
            mConnected = true;
            mCallbacks.onConnected(null);
        }
    }

    public void disconnect() {
        mConnected = false;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return mConnected;
    }
}
