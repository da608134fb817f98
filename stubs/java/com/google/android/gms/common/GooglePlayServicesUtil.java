// Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base).
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    // The stand-in's services are always there.
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
