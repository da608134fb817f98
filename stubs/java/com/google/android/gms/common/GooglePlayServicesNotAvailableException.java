// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (play-services-basement).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
