// Stand-in for Play services' Status: the status code of a Result.
package com.google.android.gms.common.api;

public final class Status {
    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
