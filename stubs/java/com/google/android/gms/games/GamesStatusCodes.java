// Stand-in for Play Games' GamesStatusCodes: the status codes that the stand-in answers with.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
}
