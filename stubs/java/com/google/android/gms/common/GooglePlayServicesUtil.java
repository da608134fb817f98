// Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base).
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    // The same check as GoogleApiAvailability: the Play services package is installed.
    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
